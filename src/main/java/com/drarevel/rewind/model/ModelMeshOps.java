/*
 * Applies mesh edits to a ModelMesh, including subdividing faces, extruding a face region, cutting
 * loops along a ring of quads with a preview, selecting edge loops and regenerating a primitive at
 * a new detail level. Each editing operation copies the vertex list and adds new vertices through
 * vertex(). It builds a new face list through face(), and both helpers enforce the mesh limits. It
 * then passes everything to finish(), which renumbers and validates the result. Subdivide and loop
 * cut record inserted vertices per edge in a split map, and stitchBoundary uses that map so faces
 * next to a cut stay connected to the new vertices.
 */
package com.drarevel.rewind.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class ModelMeshOps {
    private ModelMeshOps() { }

    /**
     * Edited mesh plus the face indices, in the new mesh, that the operation leaves selected.
     */
    public record Result(ModelMesh mesh, Set<Integer> faces) { }
    /**
     * Line segment between two points, used to preview loop cuts.
     */
    public record Segment(Vec3 a, Vec3 b) { }

    // Order-independent key for the undirected edge between two vertex indices.
    private static long key(int a, int b) {
        // Smaller index goes in the high 32 bits, so key(5, 2) and key(2, 5) both give 2 << 32 |
        // 5.
        return (long) Math.min(a, b) << 32 | Math.max(a, b);
    }

    /**
     * Averages the positions of the given vertex indices.
     */
    private static Vec3 center(List<Vec3> vertices, List<Integer> indices) {
        Vec3 p = Vec3.f_82478_;
        for (int i : indices) p = p.m_82549_(vertices.get(i));
        return p.m_82490_(1D / indices.size());
    }

    /**
     * Uses only the first three corners, taking the normalized cross product of the edges from
     * corner 0, so a bent quad reports the normal of that triangle.
     */
    public static Vec3 normal(ModelMesh mesh, ModelMesh.Face face) {
        var i = face.indices();
        return mesh.vertices().get(i.get(1)).m_82546_(mesh.vertices().get(i.get(0)))
                .m_82537_(mesh.vertices().get(i.get(2)).m_82546_(mesh.vertices().get(i.get(0))))
                .m_82541_();
    }

    /**
     * Sums the unit normals of the selected faces, skipping out-of-range indices, then normalizes,
     * so opposite-facing faces cancel each other out.
     */
    public static Vec3 regionNormal(ModelMesh mesh, Set<Integer> selected) {
        Vec3 n = Vec3.f_82478_;
        for (int i : selected) if (i >= 0 && i < mesh.faces().size()) n = n.m_82549_(normal(mesh, mesh.faces().get(i)));
        return n.m_82541_();
    }

    /**
     * Rejects an empty selection or any index that is not a face of the mesh.
     */
    private static void requireSelection(ModelMesh mesh, Set<Integer> selected) {
        if (selected.isEmpty() || selected.stream().anyMatch(i -> i < 0 || i >= mesh.faces().size()))
            throw new IllegalArgumentException("Select one or more faces first (3).");
    }

    /**
     * Appends the point and returns its new index, refusing once the vertex limit is reached.
     */
    private static int vertex(List<Vec3> v, Vec3 p) {
        if (v.size() >= ModelMesh.MAX_VERTICES) throw new IllegalArgumentException("Vertex limit reached; use fewer cuts.");
        v.add(p); return v.size() - 1;
    }

    private static void face(List<ModelMesh.Face> f, ModelMesh.Surface surface, Integer... ids) {
        face(f, surface, List.of(ids));
    }

    private static void face(List<ModelMesh.Face> f, ModelMesh.Surface surface, List<Integer> ids) {
        if (f.size() >= ModelMesh.MAX_FACES) throw new IllegalArgumentException("Face limit reached; use fewer cuts.");
        f.add(new ModelMesh.Face(ids, surface));
    }

    /**
     * Rebuilds the vertex list so it holds only the vertices that faces reference, in order of
     * first use; faces keep their order, so selected face indices stay valid.
     */
    private static Result finish(ModelMesh original, List<Vec3> vertices, List<ModelMesh.Face> faces, Set<Integer> selected) {
        Map<Integer, Integer> mapping = new LinkedHashMap<>();
        var v = new ArrayList<Vec3>(); var f = new ArrayList<ModelMesh.Face>();
        for (ModelMesh.Face item : faces) {
            var ids = new ArrayList<Integer>();
            // Example: a single face [4, 7, 2] becomes [0, 1, 2], and any vertex no face uses,
            // such as one left behind by a replaced face, is dropped.
            for (int i : item.indices()) ids.add(mapping.computeIfAbsent(i, k -> { v.add(vertices.get(k)); return v.size() - 1; }));
            f.add(new ModelMesh.Face(ids, item.surface()));
        }
        var mesh = original.edited(v, f);
        if (!mesh.valid()) throw new IllegalArgumentException("This operation would create invalid geometry.");
        return new Result(mesh, Set.copyOf(selected));
    }

    /**
     * Splits each selected triangle into four triangles and each other selected face into four
     * quads around a new centre vertex, and selects all the pieces.
     */
    public static Result subdivide(ModelMesh mesh, Set<Integer> selected) {
        requireSelection(mesh, selected);
        var v = new ArrayList<>(mesh.vertices()); var out = new ArrayList<ModelMesh.Face>();
        var selection = new LinkedHashSet<Integer>(); Map<Long, List<Integer>> splits = new HashMap<>();
        // First pass creates one midpoint per edge of the selected faces; the key makes two
        // selected faces sharing an edge reuse the same midpoint.
        for (int index : selected) {
            var ids = mesh.faces().get(index).indices();
            for (int j = 0; j < ids.size(); j++) { int a = ids.get(j), b = ids.get((j + 1) % ids.size());
                splits.computeIfAbsent(key(a, b), k -> List.of(vertex(v, v.get(a).m_165921_(v.get(b), .5D)))); }
        }
        for (int index = 0; index < mesh.faces().size(); index++) {
            var old = mesh.faces().get(index);
            var ids = old.indices();
            var s = old.surface();
            // Unselected faces are kept as they are, or fanned if a selected neighbour split one
            // of their edges.
            if (!selected.contains(index)) stitchBoundary(old, v, out, splits);
            else {
                int start = out.size();
                var mids = new ArrayList<Integer>();
                for (int j = 0; j < ids.size(); j++) mids.add(splits.get(key(ids.get(j), ids.get((j + 1) % ids.size()))).get(0));
                // Midpoint j lies on the edge from corner j to corner j+1, and (j + 2) % 3 is the
                // previous edge, so each corner triangle uses the two midpoints beside it and a
                // fourth triangle joins the three midpoints. For other faces, quad j joins corner
                // j, its two adjacent midpoints and the centre.
                if (ids.size() == 3) { for (int j = 0; j < 3; j++) face(out, s, ids.get(j), mids.get(j), mids.get((j + 2) % 3)); face(out, s, mids); }
                else { int c = vertex(v, center(v, ids)); for (int j = 0; j < 4; j++) face(out, s, ids.get(j), mids.get(j), c, mids.get((j + 3) % 4)); }
                for (int i = start; i < out.size(); i++) selection.add(i);
            }
        }
        return finish(mesh, v, out, selection);
    }

    /**
     * Rewrites a face whose edges received split vertices so it shares them, fanning the enlarged
     * polygon into triangles around a new centre vertex.
     */
    private static void stitchBoundary(ModelMesh.Face old, List<Vec3> v, List<ModelMesh.Face> out, Map<Long, List<Integer>> splits) {
        var polygon = new ArrayList<Integer>();
        var ids = old.indices();
        boolean changed = false;
        for (int j = 0; j < ids.size(); j++) {
            int a = ids.get(j), b = ids.get((j + 1) % ids.size());
            polygon.add(a);
            var inserted = splits.get(key(a, b));
            if (inserted != null) {
                changed = true;
                // Split vertices are stored in order from the lower to the higher vertex index, so
                // they are read backwards when the face walks the edge the other way.
                if (a < b) polygon.addAll(inserted);
                else for (int k = inserted.size() - 1; k >= 0; k--) polygon.add(inserted.get(k));
            }
        }
        // With no split edges the face is copied unchanged. Otherwise, for example, a quad with
        // one split edge becomes a five-corner polygon and then five triangles.
        if (!changed) { face(out, old.surface(), ids); return; }
        int c = vertex(v, center(v, ids));
        for (int j = 0; j < polygon.size(); j++) face(out, old.surface(), polygon.get(j), polygon.get((j + 1) % polygon.size()), c);
    }

    /**
     * Moves the selected region by the offset, replacing each selected face with a moved cap and
     * adding a side quad along each edge on the region's boundary.
     */
    public static Result extrude(ModelMesh mesh, Set<Integer> selected, Vec3 offset) {
        requireSelection(mesh, selected);
        // Rejects a non-finite offset or one of almost zero length.
        if (!ModelCuboid.finite(offset) || offset.m_82556_() < 1.0E-8D)
            throw new IllegalArgumentException("Move the extrusion away from its starting face.");
        // Counts how many selected faces use each edge; a count of 1 marks a boundary edge of the
        // selection.
        Map<Long, Integer> uses = new HashMap<>(); Set<Integer> source = new LinkedHashSet<>();
        for (int i : selected) {
            var ids = mesh.faces().get(i).indices(); source.addAll(ids);
            for (int j = 0; j < ids.size(); j++) uses.merge(key(ids.get(j), ids.get((j + 1) % ids.size())), 1, Integer::sum);
        }
        // A region with no boundary, such as every face of a closed box, would have no side walls.
        if (uses.values().stream().noneMatch(n -> n == 1)) throw new IllegalArgumentException("Select a face region with an open boundary.");
        var v = new ArrayList<>(mesh.vertices()); Map<Integer, Integer> moved = new HashMap<>();
        for (int i : source) moved.put(i, vertex(v, v.get(i).m_82549_(offset)));
        var out = new ArrayList<ModelMesh.Face>(); var caps = new LinkedHashSet<Integer>();
        for (int i = 0; i < mesh.faces().size(); i++) {
            var f = mesh.faces().get(i);
            if (!selected.contains(i)) face(out, f.surface(), f.indices());
            else {
                // The cap replaces the original face, so original vertices used only inside the
                // region become unreferenced and finish drops them.
                caps.add(out.size()); face(out, f.surface(), f.indices().stream().map(moved::get).toList());
                for (int j = 0; j < f.indices().size(); j++) {
                    int a = f.indices().get(j), b = f.indices().get((j + 1) % f.indices().size());
                    // Side quad a, b, moved b, moved a follows the face's own edge direction.
                    if (uses.get(key(a, b)) == 1) face(out, f.surface(), a, b, moved.get(b), moved.get(a));
                }
            }
        }
        return finish(mesh, v, out, caps);
    }

    /**
     * Ring of quads to cut: face index to corners [a, b, b', a'], where a-b is the edge the ring
     * entered by and a'-b' the opposite edge, plus each ring edge key mapped to its oriented pair.
     */
    private record Strip(Map<Integer, int[]> quads, Map<Long, int[]> edges) { }

    /**
     * Walks breadth-first from the chosen edge across quad faces to each quad's opposite edge,
     * recording every ring edge with a consistent direction.
     */
    private static Strip strip(ModelMesh mesh, int edgeIndex) {
        var edges = mesh.edges();
        if (edgeIndex < 0 || edgeIndex >= edges.size()) throw new IllegalArgumentException("Point at an edge of a quad face.");
        Map<Long, List<Integer>> adjacent = new HashMap<>();
        for (int i = 0; i < mesh.faces().size(); i++) {
            var ids = mesh.faces().get(i).indices();
            for (int j = 0; j < ids.size(); j++) adjacent.computeIfAbsent(key(ids.get(j), ids.get((j + 1) % ids.size())), k -> new ArrayList<>()).add(i);
        }
        Map<Long, int[]> oriented = new LinkedHashMap<>(); Map<Integer, int[]> quads = new LinkedHashMap<>();
        var queue = new ArrayDeque<int[]>(); queue.add(edges.get(edgeIndex));
        while (!queue.isEmpty()) {
            var e = queue.removeFirst(); long k = key(e[0], e[1]);
            int[] prior = oriented.get(k);
            if (prior != null) {
                // Reaching an edge again in the same direction just closes the ring; reaching it
                // reversed means the ring twists, and the cut is refused.
                if (prior[0] == e[0]) continue;
                throw new IllegalArgumentException("Twisted edge ring cannot be cut safely.");
            }
            oriented.put(k, e);
            var neighbors = adjacent.get(k);
            if (neighbors.size() > 2) throw new IllegalArgumentException("Non-manifold edge ring cannot be cut safely.");
            for (int f : neighbors) {
                var ids = mesh.faces().get(f).indices();
                // Triangles and faces already visited end the walk on this side.
                if (ids.size() != 4 || quads.containsKey(f)) continue;
                int a = ids.indexOf(e[0]), b = ids.indexOf(e[1]); int[] q;
                // Orders the quad so its first two corners follow the entering edge's direction
                // and the last two are the corners adjacent to them.
                if ((a + 1) % 4 == b) q = new int[]{ids.get(a), ids.get(b), ids.get((b + 1) % 4), ids.get((a + 3) % 4)};
                else q = new int[]{ids.get(b), ids.get(a), ids.get((a + 1) % 4), ids.get((b + 3) % 4)};
                quads.put(f, q);
                // Queues the opposite edge oriented parallel to the entering edge, for example
                // q[3] to q[2] when the entering edge runs q[0] to q[1].
                queue.add(e[0] == q[0] ? new int[]{q[3], q[2]} : new int[]{q[2], q[3]});
            }
        }
        if (quads.isEmpty()) throw new IllegalArgumentException("Loop Cut needs a quad face, not a triangle or pole.");
        return new Strip(quads, oriented);
    }

    // Evenly spaced cut position along an edge, shifted by the clamped slide amount.
    private static double fraction(int cut, int count, double slide) {
        // With no slide, one cut sits at 0.5 and two cuts sit at 1/3 and 2/3; with one cut, a
        // slide of 0.45 or more moves it to 0.5 + 0.45 / 2 = 0.725.
        return (cut + 1D) / (count + 1) + Math.max(-0.45D, Math.min(0.45D, slide)) / (count + 1);
    }

    /**
     * Returns the segments a loop cut would add to each quad in the ring without changing the
     * mesh, after the same count and limit checks as loopCut.
     */
    public static List<Segment> loopPreview(ModelMesh mesh, int edge, int count, double slide) {
        if (count < 1 || count > 8) throw new IllegalArgumentException("Choose 1 to 8 cuts.");
        var strip = strip(mesh, edge); var result = new ArrayList<Segment>();
        // Estimates the growth from count new faces per quad and count new vertices per ring edge.
        if (mesh.faces().size() + strip.quads.size() * count > ModelMesh.MAX_FACES || mesh.vertices().size() + strip.edges.size() * count > ModelMesh.MAX_VERTICES)
            throw new IllegalArgumentException("Geometry limit reached; use fewer cuts.");
        for (var q : strip.quads.values()) {
            // Flips t when the stored ring direction runs b to a, so the preview matches loopCut,
            // which interpolates from each edge's stored first vertex.
            boolean reverse = strip.edges.get(key(q[0], q[1]))[0] != q[0];
            for (int j = 0; j < count; j++) {
                double t = fraction(j, count, slide); if (reverse) t = 1D - t;
                result.add(new Segment(mesh.vertices().get(q[0]).m_165921_(mesh.vertices().get(q[1]), t),
                        mesh.vertices().get(q[3]).m_165921_(mesh.vertices().get(q[2]), t)));
            }
        }
        return result;
    }

    /**
     * Inserts count vertices on every ring edge and splits each quad in the ring into count + 1
     * quads, which become the selection; faces beside the ring are fanned by stitchBoundary.
     */
    public static Result loopCut(ModelMesh mesh, int edge, int count, double slide) {
        if (count < 1 || count > 8) throw new IllegalArgumentException("Choose 1 to 8 cuts.");
        var strip = strip(mesh, edge);
        var v = new ArrayList<>(mesh.vertices()); Map<Long, List<Integer>> splits = new HashMap<>();
        for (var entry : strip.edges.entrySet()) {
            var e = entry.getValue(); var ids = new ArrayList<Integer>();
            for (int j = 0; j < count; j++) ids.add(vertex(v, v.get(e[0]).m_165921_(v.get(e[1]), fraction(j, count, slide))));
            // Reversing when the stored direction runs from the higher index keeps the
            // lower-to-higher order that chain and stitchBoundary expect.
            if (e[0] > e[1]) Collections.reverse(ids); splits.put(entry.getKey(), ids);
        }
        var out = new ArrayList<ModelMesh.Face>(); var selection = new LinkedHashSet<Integer>();
        for (int i = 0; i < mesh.faces().size(); i++) {
            var old = mesh.faces().get(i); var q = strip.quads.get(i);
            if (q == null) stitchBoundary(old, v, out, splits);
            else {
                var top = chain(q[0], q[1], splits); var bottom = chain(q[3], q[2], splits);
                // Each new quad joins two neighbouring points of the top chain to the matching
                // points of the bottom chain.
                for (int j = 0; j < top.size() - 1; j++) { selection.add(out.size()); face(out, old.surface(), top.get(j), top.get(j + 1), bottom.get(j + 1), bottom.get(j)); }
            }
        }
        return finish(mesh, v, out, selection);
    }

    /**
     * Lists a, the split vertices of edge a-b in order from a to b, then b.
     */
    private static List<Integer> chain(int a, int b, Map<Long, List<Integer>> splits) {
        var out = new ArrayList<Integer>(); out.add(a); var mid = splits.get(key(a, b));
        if (a < b) out.addAll(mid); else for (int i = mid.size() - 1; i >= 0; i--) out.add(mid.get(i));
        out.add(b); return out;
    }

    /**
     * Collects the edge indices of the loop through the seed edge, extending it from both ends of
     * the seed; an out-of-range seed gives an empty set.
     */
    public static Set<Integer> edgeLoop(ModelMesh mesh, int seed) {
        var edges = mesh.edges();
        if (seed < 0 || seed >= edges.size()) return Set.of();
        var result = new LinkedHashSet<Integer>(); result.add(seed);
        var queue = new ArrayDeque<int[]>(); queue.add(new int[]{seed, edges.get(seed)[0]}); queue.add(new int[]{seed, edges.get(seed)[1]});
        while (!queue.isEmpty()) {
            var walk = queue.removeFirst(); int edge = walk[0], vertex = walk[1];
            var incident = new ArrayList<Integer>();
            for (int i = 0; i < edges.size(); i++) if (edges.get(i)[0] == vertex || edges.get(i)[1] == vertex) incident.add(i);
            // The loop continues only through vertices with exactly four edges, so it stops at
            // boundaries and poles.
            if (incident.size() != 4) continue;
            int[] source = edges.get(edge); var candidates = new ArrayList<Integer>();
            for (int i : incident) {
                if (i == edge) continue; int[] next = edges.get(i);
                // An edge sharing a face with the current edge is a side branch, and the edge left
                // over is the one straight across the vertex.
                boolean sharesFace = mesh.faces().stream().anyMatch(f -> f.indices().contains(source[0]) && f.indices().contains(source[1]) && f.indices().contains(next[0]) && f.indices().contains(next[1]));
                if (!sharesFace) candidates.add(i);
            }
            // Stops on any ambiguity, and when add returns false the loop has closed on itself.
            if (candidates.size() == 1 && result.add(candidates.get(0))) {
                var e = edges.get(candidates.get(0)); queue.add(new int[]{candidates.get(0), e[0] == vertex ? e[1] : e[0]});
            }
        }
        return result;
    }

    /**
     * Rebuilds an unedited rounded primitive at a new detail level and keeps its smooth setting.
     */
    public static ModelMesh detail(ModelMesh mesh, int detail) {
        if (!mesh.canRetessellate()) throw new IllegalArgumentException("Edited geometry: use Subdivide to keep your changes.");
        ModelPrimitives.Kind kind;
        try { kind = ModelPrimitives.Kind.valueOf(mesh.primitive()); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException("This object has no primitive detail setting."); }
        if (kind == ModelPrimitives.Kind.CUBE || kind == ModelPrimitives.Kind.PLANE)
            throw new IllegalArgumentException("Use Subdivide for cubes and planes.");
        var surface = mesh.faces().get(0).surface();
        var original = ModelPrimitives.create(kind, mesh.detail(), surface);
        // Geometry must exactly match a fresh primitive at the stored detail and the first face's
        // surface; any edit fails this check.
        if (!original.vertices().equals(mesh.vertices()) || !original.faces().equals(mesh.faces()))
            throw new IllegalArgumentException("Edited geometry: use Subdivide to keep your changes.");
        return ModelPrimitives.create(kind, detail, surface).shading(mesh.smooth());
    }
}
