/*
 * Tracks which vertices, edges or faces of the context's draft model are selected, as a set of
 * integer indices whose meaning depends on the current Kind, and turns screen clicks into those
 * indices. Picking, loop selection, select-all and rendering call sync() first, which drops the
 * selection when the draft's id changes, so indices do not carry over to another model. Picking
 * projects mesh geometry through the context, keeps the closest candidate under a screen-distance
 * threshold and rejects points hidden behind a face via visible(). vertices() turns any selection
 * into vertex indices, which pivot() averages and transform() moves, handing the rebuilt mesh to
 * context.edit().
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelMesh;
import com.drarevel.rewind.model.ModelMeshOps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

public final class ModelEditSelection {
    public enum Kind { VERTEX, EDGE, FACE }
    private final ModelEditorContext context;
    private Kind kind = Kind.VERTEX;
    private boolean active;
    private UUID object;
    /**
     * Indices into the draft mesh's vertex, edge or face list depending on kind; the LinkedHashSet
     * keeps insertion order and stores each index once.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();
    /**
     * Cache for visible(): world vertices of the last model tested, reused while the same
     * ModelCuboid instance, compared by reference, is passed in.
     */
    private ModelCuboid cachedModel;
    private List<Vec3> cachedWorld;
    public ModelEditSelection() {
        this(ModelEditorContext.WORLD);
    }
    public ModelEditSelection(ModelEditorContext context) {
        this.context = context;
    }

    public boolean active() {
        return active;
    }

    public Kind kind() {
        return kind;
    }

    public void toggle() {
        active = !active;
        selected.clear();
        sync();
    }

    /**
     * Indices from one kind mean nothing in another, so changing kind empties the selection.
     */
    public void kind(Kind k) {
        kind = k;
        selected.clear();
    }

    /**
     * Objects.equals lets a null draft count too: moving to no draft or to a different id clears
     * the selection and records the new id.
     */
    public void sync() {
        ModelCuboid m = context.draft();
        UUID id = m == null ? null : m.id();
        if (!Objects.equals(id, object)) {
            object = id;
            selected.clear();
        }
    }

    public Set<Integer> faces() {
        return active && kind == Kind.FACE ? Set.copyOf(selected) : Set.of();
    }

    public void clear() {
        selected.clear();
    }

    /**
     * Forces FACE mode and stores the given indices without checking them against the mesh;
     * vertices() later skips any that are out of range.
     */
    public void faces(Set<Integer> ids) {
        sync();
        kind = Kind.FACE;
        selected.clear();
        selected.addAll(ids);
    }

    /**
     * Returns the edge whose projected segment lies nearest the screen point, or -1 when there is
     * no draft, no ray, or no visible edge under the threshold.
     */
    public int edgeAt(double x, double y) {
        ModelCuboid m = context.draft();
        if (m == null) {
            return -1;
        }
        WorldLayoutClient.Ray ray = context.ray(x, y);
        if (ray == null) {
            return -1;
        }
        List<int[]> edges = m.mesh().edges();
        List<Vec3> w = m.worldVertices();
        // Threshold of 18 projected units, divided by the same window scale that point()
        // multiplies by.
        double best = 18.0 / Minecraft.m_91087_().m_91268_().m_85449_();
        int found = -1;
        for (int i = 0; i < edges.size(); i++) {
            int[] e = edges.get(i);
            Vec3 a = w.get(e[0]), b = w.get(e[1]);
            double[] pa = context.project(a), pb = context.project(b);
            if (pa == null || pb == null) {
                continue;
            }
            double dx = pb[0] - pa[0], dy = pb[1] - pa[1];
            // Clamped projection of the click onto the segment; the 0.0001 floor avoids dividing
            // by zero when both ends project to one spot. Example: pa (0,0), pb (10,0), click
            // (4,3) gives t 0.4, nearest point (4,0) and d 3.
            double t = Math.max(0, Math.min(1,
                    ((x - pa[0]) * dx + (y - pa[1]) * dy) / Math.max(0.0001, dx * dx + dy * dy)));
            double d = Math.hypot(x - pa[0] - dx * t, y - pa[1] - dy * t);
            // best shrinks with each accepted edge, so the nearest visible edge wins and a tie
            // keeps the lower index.
            if (d < best && visible(m, ray.origin(), a.m_165921_(b, t))) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /**
     * Adds the loop ModelMeshOps.edgeLoop returns for the edge under the cursor; a miss leaves the
     * selection untouched.
     */
    public void loop(double x, double y, boolean add) {
        sync();
        int edge = edgeAt(x, y);
        if (edge < 0) {
            return;
        }
        // Vertex or face indices mean nothing as edges, so an additive pick keeps only edges.
        if (!add || kind != Kind.EDGE) {
            selected.clear();
        }
        kind = Kind.EDGE;
        selected.addAll(ModelMeshOps.edgeLoop(context.draft().mesh(), edge));
    }

    /**
     * Expands the selection into vertex indices: vertices as they are, both ends of each edge,
     * every index of each face, skipping indices past the current list sizes. Example: EDGE kind
     * with selected {2} and edge 2 = [4, 7] gives {4, 7}.
     */
    public Set<Integer> vertices(ModelCuboid m) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (m == null) {
            return ids;
        }
        List<int[]> edges = m.mesh().edges();
        for (int i : selected) {
            if (kind == Kind.VERTEX && i < m.mesh().vertices().size()) {
                ids.add(i);
            } else if (kind == Kind.EDGE && i < edges.size()) {
                ids.add(edges.get(i)[0]);
                ids.add(edges.get(i)[1]);
            } else if (kind == Kind.FACE && i < m.mesh().faces().size()) {
                ids.addAll(m.mesh().faces().get(i).indices());
            }
        }
        return ids;
    }

    /**
     * Mean world position of the selected vertices, or null when none resolve. Example: vertices
     * at (0,0,0) and (2,0,0) give (1,0,0).
     */
    public Vec3 pivot(ModelCuboid m) {
        Set<Integer> ids = vertices(m);
        if (ids.isEmpty()) {
            return null;
        }
        Vec3 p = Vec3.f_82478_;
        for (int i : ids) {
            p = p.m_82549_(m.world(m.mesh().vertices().get(i)));
        }
        return p.m_82490_(1.0 / ids.size());
    }

    public void all() {
        sync();
        ModelCuboid m = context.draft();
        if (m == null) {
            return;
        }
        selected.clear();
        int count = kind == Kind.VERTEX ? m.mesh().vertices().size()
                : kind == Kind.EDGE ? m.mesh().edges().size() : m.mesh().faces().size();
        for (int i = 0; i < count; i++) {
            selected.add(i);
        }
    }

    /**
     * Copies start's local vertices, maps each selected one to world space, applies operation,
     * maps it back, and sends a mesh with the same faces to context.edit. Because it reads start
     * rather than the live draft, repeated calls with one start recompute from that base instead
     * of compounding.
     */
    public void transform(ModelCuboid start, UnaryOperator<Vec3> operation) {
        List<Vec3> result = new ArrayList<>(start.mesh().vertices());
        for (int i : vertices(start)) {
            result.set(i, start.local(operation.apply(start.world(result.get(i)))));
        }
        context.edit(start.geometry(start.mesh().edited(result, start.mesh().faces())));
    }

    public void pick(double x, double y, boolean add) {
        sync();
        ModelCuboid m = context.draft();
        if (m == null) {
            return;
        }
        WorldLayoutClient.Ray ray = context.ray(x, y);
        if (ray == null) {
            return;
        }
        List<Vec3> w = m.worldVertices();
        // Vertex and edge picks use a threshold of 12 projected units; face picks replace it with
        // infinity and compare ray hit distances instead.
        double best = 12.0 / Minecraft.m_91087_().m_91268_().m_85449_();
        int found = -1;
        if (kind == Kind.FACE) {
            best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < m.mesh().faces().size(); i++) {
                ModelMesh.Face f = m.mesh().faces().get(i);
                // Each face is split into a fan of triangles (0, j, j+1), so a quad tests two
                // triangles.
                for (int j = 1; j < f.indices().size() - 1; j++) {
                    double d = ModelMesh.rayTriangle(ray.origin(), ray.direction(),
                            w.get(f.indices().get(0)), w.get(f.indices().get(j)), w.get(f.indices().get(j + 1)));
                    if (d < best) {
                        best = d;
                        found = i;
                    }
                }
            }
        } else if (kind == Kind.VERTEX) {
            for (int i = 0; i < w.size(); i++) {
                double[] p = context.project(w.get(i));
                if (p == null) {
                    continue;
                }
                double d = Math.hypot(p[0] - x, p[1] - y);
                if (d < best && visible(m, ray.origin(), w.get(i))) {
                    best = d;
                    found = i;
                }
            }
        } else {
            List<int[]> edges = m.mesh().edges();
            for (int i = 0; i < edges.size(); i++) {
                Vec3 a = w.get(edges.get(i)[0]), b = w.get(edges.get(i)[1]);
                double[] pa = context.project(a), pb = context.project(b);
                if (pa == null || pb == null) {
                    continue;
                }
                double dx = pb[0] - pa[0], dy = pb[1] - pa[1];
                double t = Math.max(0, Math.min(1,
                        ((x - pa[0]) * dx + (y - pa[1]) * dy) / Math.max(0.0001, dx * dx + dy * dy)));
                double d = Math.hypot(x - pa[0] - dx * t, y - pa[1] - dy * t);
                if (d < best && visible(m, ray.origin(), a.m_165921_(b, t))) {
                    best = d;
                    found = i;
                }
            }
        }
        // A plain click replaces the selection, and empties it on a miss; an additive click
        // toggles the picked index in or out.
        if (!add) {
            selected.clear();
        }
        if (found >= 0) {
            if (add && selected.contains(found)) {
                selected.remove(found);
            } else {
                selected.add(found);
            }
        }
    }

    /**
     * A point counts as visible when no face triangle is hit on the ray from eye before reaching
     * it; the .035 margin stops the faces the point lies on from hiding it.
     */
    private boolean visible(ModelCuboid m, Vec3 eye, Vec3 point) {
        if (cachedModel != m) {
            cachedModel = m;
            cachedWorld = m.worldVertices();
        }
        Vec3 delta = point.m_82546_(eye);
        Vec3 direction = delta.m_82541_();
        double max = delta.m_82553_() - .035;
        for (ModelMesh.Face f : m.mesh().faces()) {
            for (int i = 1; i < f.indices().size() - 1; i++) {
                if (ModelMesh.rayTriangle(eye, direction, cachedWorld.get(f.indices().get(0)),
                        cachedWorld.get(f.indices().get(i)), cachedWorld.get(f.indices().get(i + 1))) < max) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws dots for visible vertices in VERTEX mode and for face centroids in FACE mode,
     * highlighting selected ones; EDGE mode draws nothing here.
     */
    public void render(GuiGraphics g) {
        sync();
        ModelCuboid m = context.draft();
        if (!active || m == null) {
            return;
        }
        List<Vec3> w = m.worldVertices();
        Set<Integer> ids = vertices(m);
        Vec3 eye = context.eye();
        if (kind == Kind.VERTEX) {
            for (int i = 0; i < w.size(); i++) {
                double[] p = context.project(w.get(i));
                if (p != null && visible(m, eye, w.get(i))) {
                    point(g, p, ids.contains(i) ? 0xFFFFC66C : 0xFFE1E4E8);
                }
            }
        }
        if (kind == Kind.FACE) {
            for (int i = 0; i < m.mesh().faces().size(); i++) {
                Vec3 mid = Vec3.f_82478_;
                ModelMesh.Face face = m.mesh().faces().get(i);
                for (int index : face.indices()) {
                    mid = mid.m_82549_(w.get(index));
                }
                mid = mid.m_82490_(1.0 / face.indices().size());
                double[] p = context.project(mid);
                if (p != null && visible(m, eye, mid)) {
                    point(g, p, selected.contains(i) ? 0xFFFFC66C : 0xFFE1E4E8);
                }
            }
        }
    }
    /**
     * Scales the pose by 1/scale and multiplies the position by scale, so the dot stays a 3 by 3
     * square at the projected point whatever the scale.
     */
    private static void point(GuiGraphics g, double[] p, int color) {
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_((float)(1 / scale), (float)(1 / scale), 1);
        int x = (int)(p[0] * scale), y = (int)(p[1] * scale);
        g.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
        g.m_280168_().m_85849_();
    }
}
