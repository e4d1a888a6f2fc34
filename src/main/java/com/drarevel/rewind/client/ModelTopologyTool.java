/*
 * Runs two modal mesh edits, loop cut and face extrusion, plus an immediate subdivide, against the
 * editor context's draft model. A begin method snapshots the draft into start and sets mode. While
 * a mode is set, move, wheel and click recompute a preview from that snapshot, and confirm or
 * cancel ends the mode and clears the context's dragging flag. Loop cut previews only line
 * segments, which render draws. Extrusion writes each preview into the context so the scene shows
 * it. Confirm restores start before checkpointing, so the undo point holds the geometry from
 * before the edit.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelMeshOps;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

final class ModelTopologyTool {

    private final ModelEditSelection selection;
    private final ModelEditorContext context;
    private Mode mode;
    /**
     * Index of the edge under the pointer; -1 means none, which blocks the slide phase and
     * rendering.
     */
    private int edge = -1;
    private int cuts = 1;
    /**
     * True in the second loop-cut phase, where mouse X sets slide instead of picking an edge.
     */
    private boolean sliding;
    private double anchorX;
    private double anchorY;
    private double slide;
    private double distance;
    private Vec3 normal;
    /**
     * Snapshot taken when a mode begins; every preview, confirm and cancel rebuilds from it, never
     * from the live draft.
     */
    private ModelCuboid start;
    /**
     * Latest extrusion that passed the limit check; null while the current preview is failing.
     */
    private ModelMeshOps.Result result;
    private Set<Integer> faces;
    /**
     * Empty means no error; status, click and confirm all test it.
     */
    private String error = "";
    private List<ModelMeshOps.Segment> lines = List.of();

    ModelTopologyTool(ModelEditSelection selection) {
        this(selection, ModelEditorContext.WORLD);
    }

    ModelTopologyTool(ModelEditSelection selection, ModelEditorContext context) {
        this.selection = selection;
        this.context = context;
    }

    boolean active() {
        return this.mode != null;
    }

    /**
     * Resets every loop field, then calls move once so an edge and its preview lines appear before
     * the mouse moves.
     */
    void beginLoop(double mouseX, double mouseY) {
        if (!this.ready()) {
            return;
        }
        this.mode = Mode.LOOP;
        this.start = this.context.draft();
        this.edge = -1;
        this.cuts = 1;
        this.slide = 0;
        this.sliding = false;
        this.result = null;
        this.error = "";
        this.lines = List.of();
        this.context.dragging(true);
        this.move(mouseX, mouseY);
    }

    void beginExtrude(double mouseX, double mouseY) {
        if (!this.ready()) {
            return;
        }
        this.start = this.context.draft();
        this.faces = this.selection.faces();
        this.normal = ModelMeshOps.regionNormal(this.start.mesh(), this.faces);
        // Rejects an empty selection or a nearly zero region normal, which the notice ties to
        // opposite faces cancelling out.
        if (this.faces.isEmpty() || this.normal.m_82556_() < 0.01) {
            this.context.notice("Select a face region first (3); opposite faces cannot share an extrusion.");
            return;
        }
        this.mode = Mode.EXTRUDE;
        this.anchorX = mouseX;
        this.anchorY = mouseY;
        this.distance = .05;
        this.result = null;
        this.error = "";
        this.context.dragging(true);
        this.previewExtrude();
    }

    /**
     * Refuses while this tool is already in a mode, with no selection or draft, or while the
     * context is waiting or another drag runs.
     */
    private boolean ready() {
        return !this.active() && this.selection.active() && this.context.draft() != null
                && !this.context.waiting() && !this.context.dragging();
    }

    void subdivide() {
        if (!this.ready()) {
            return;
        }
        try {
            var r = ModelMeshOps.subdivide(this.context.draft().mesh(), this.selection.faces());
            this.commitImmediate(r);
        } catch (IllegalArgumentException e) {
            this.context.notice(e.getMessage());
        }
    }

    /**
     * The limit is checked before checkpoint, so a rejected result leaves no undo entry and no
     * change.
     */
    private void commitImmediate(ModelMeshOps.Result r) {
        var m = this.context.draft().geometry(r.mesh());
        if (!this.context.fits(m)) {
            this.context.notice("Geometry limit reached; use fewer cuts.");
            return;
        }
        this.context.checkpoint();
        this.context.edit(m);
        this.selection.faces(r.faces());
    }

    void move(double mouseX, double mouseY) {
        if (!this.active()) {
            return;
        }
        if (this.mode == Mode.EXTRUDE) {
            // Screen Y grows downward, so moving up extrudes further: 50 pixels up at scale 2
            // gives .05 + 50 * .008 * 2 = .85.
            this.distance = .05 + (this.anchorY - mouseY) * .008 * Minecraft.m_91087_().m_91268_().m_85449_();
            this.previewExtrude();
            return;
        }
        int oldEdge = this.edge;
        double oldSlide = this.slide;
        if (this.sliding) {
            // Example: 100 pixels right at scale 2 gives 1.2, clamped to .45.
            this.slide = Math.max(-.45, Math.min(.45,
                    (mouseX - this.anchorX) * .006 * Minecraft.m_91087_().m_91268_().m_85449_()));
        } else this.edge = this.selection.edgeAt(mouseX, mouseY);
        // Recomputes only on a change, but an empty preview, as after an error, is retried on
        // every move.
        if (oldEdge != this.edge || oldSlide != this.slide || this.lines.isEmpty()) this.updateLines();
    }

    private void updateLines() {
        this.error = "";
        try {
            this.lines = ModelMeshOps.loopPreview(
                    this.start.mesh(), this.edge, this.cuts, this.slide);
        } catch (IllegalArgumentException e) {
            this.lines = List.of();
            this.error = e.getMessage();
        }
    }

    private void previewExtrude() {
        // Cleared first so a failed preview leaves nothing for confirm to commit; the catch also
        // puts the untouched snapshot back.
        this.result = null;
        try {
            var r = ModelMeshOps.extrude(
                    this.start.mesh(), this.faces, this.normal.m_82490_(this.distance));
            if (!this.context.fits(this.start.geometry(r.mesh())))
                throw new IllegalArgumentException("Geometry or size limit reached.");
            this.result = r;
            this.context.edit(this.start.geometry(r.mesh()));
            this.error = "";
        }
        catch (IllegalArgumentException e) { this.context.edit(this.start); this.error = e.getMessage(); }
    }

    void wheel(double delta) {
        if (!this.active()) return;
        if (this.mode == Mode.LOOP) {
            // Each wheel event steps one cut whatever its size, and a delta of 0 counts as -1; the
            // range is 1 to 8.
            this.cuts = Math.max(1, Math.min(8, this.cuts + (delta > 0 ? 1 : -1)));
            this.updateLines();
        }
    }

    /**
     * In loop mode the first click only starts sliding, and only with a valid edge and no error;
     * in extrude mode, or once sliding, a click confirms.
     */
    void click(double mouseX, double mouseY) {
        if (this.mode == Mode.LOOP && !this.sliding) {
            if (this.error.isEmpty() && this.edge >= 0) {
                this.sliding = true;
                this.anchorX = mouseX;
                this.anchorY = mouseY;
            }
            return;
        }
        this.confirm();
    }

    void confirm() {
        if (!this.active()) return;
        try {
            // Loop cut is computed fresh from start; extrusion reuses the cached preview result.
            var r = this.mode == Mode.LOOP ? ModelMeshOps.loopCut(this.start.mesh(), this.edge, this.cuts, this.slide) : this.result;
            if (r == null) throw new IllegalArgumentException(this.error.isEmpty() ? "Move the extrusion first." : this.error);
            var next = this.start.geometry(r.mesh());
            if (!this.context.fits(next)) throw new IllegalArgumentException("Geometry limit reached; use fewer cuts.");
            // Reverting to start before checkpoint makes the undo entry the geometry from before
            // the edit; on any failure the mode stays active and the error shows.
            this.context.edit(this.start);
            this.context.checkpoint();
            this.context.edit(next);
            this.selection.faces(r.faces());
            this.mode = null;
            this.context.dragging(false);
        }
        catch (IllegalArgumentException e) { this.error = e.getMessage(); }
    }

    void cancel() {
        if (!this.active()) return;
        this.context.edit(this.start);
        this.mode = null;
        this.context.dragging(false);
    }

    Component status() {
        if (!this.error.isEmpty())
            return Component.m_237113_(this.error + "  |  Esc: cancel");
        return Component.m_237113_(this.mode == Mode.EXTRUDE
                ? String.format(Locale.ROOT, "Extrude %.2f  |  Move mouse · Click/Enter: confirm · Esc: cancel", this.distance)
                : "Loop Cut: " + this.cuts + "  |  " + (this.sliding ? "Move: slide · Click/Enter: confirm" : "Point at edge · Wheel: cuts · Click: slide") + " · Esc: cancel");
    }

    void render(GuiGraphics g) {
        // Only loop mode with a picked edge draws lines.
        if (this.mode != Mode.LOOP || this.edge < 0) return;
        for (var segment : this.lines) {
            double[] a = this.context.project(this.start.world(segment.a()));
            double[] b = this.context.project(this.start.world(segment.b()));
            // A segment is dropped whole when either endpoint projects to null.
            if (a != null && b != null) clippedLine(g, a, b);
        }
    }

    /**
     * Liang–Barsky clipping to the window: the four p/q pairs test left, right, top and bottom,
     * narrowing the t range [t0, t1]. For a = (-10, y), b = (10, y), the left test gives r = -10 /
     * -20 = .5, so drawing starts at x = 0.
     */
    private static void clippedLine(GuiGraphics g, double[] a, double[] b) {
        var window = Minecraft.m_91087_().m_91268_();
        double dx = b[0] - a[0], dy = b[1] - a[1], t0 = 0, t1 = 1;
        double[] p = { -dx, dx, -dy, dy }, q = { a[0], window.m_85445_() - a[0],
                a[1], window.m_85446_() - a[1] };
        for (int i = 0; i < 4; i++) {
            // A segment parallel to a border and outside it is discarded.
            if (Math.abs(p[i]) < 1e-10) { if (q[i] < 0) return; }
            else {
                double r = q[i] / p[i];
                if (p[i] < 0) t0 = Math.max(t0, r); else t1 = Math.min(t1, r);
                if (t0 > t1) return;
            }
        }
        ModelEditorUi.line(g, a[0] + t0 * dx, a[1] + t0 * dy,
                a[0] + t1 * dx, a[1] + t1 * dy, 0xFFFFA9E6);
    }

    private enum Mode { LOOP, EXTRUDE }
}
