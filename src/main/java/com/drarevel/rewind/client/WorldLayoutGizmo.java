/*
 * Draws a screen-space transform gizmo around the pivot that WorldLayoutClient projects: axis
 * arrows for MOVE, a horizontal ring for ROTATE, or a diagonal handle for SCALE. It turns mouse
 * drags on the gizmo into calls to WorldLayoutClient.visualTransform. render must run before
 * begin, because render rebuilds the projected center, handle and ring caches that hit testing
 * reads, and begin returns false while center is null. begin records the start state and sets
 * axis. Each drag recomputes the transform from that start state, and finish either cancels or
 * commits.
 */
package com.drarevel.rewind.client;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.phys.Vec3;

public final class WorldLayoutGizmo {
    public enum Tool { MOVE, ROTATE, SCALE }
    /**
     * Index i of AXES matches handles[i] and COLORS[i]; COLORS[1] is also the idle ring colour.
     */
    private static final Vec3[] AXES = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
    private static final int[] COLORS = {0xFFFF7777, 0xFF98DD82, 0xFF87B5FF};
    /**
     * Per axis, {endX, endY, unitX, unitY, pixels per block}; an entry stays null when the axis
     * could not be projected or is foreshortened below .35 px per block.
     */
    private final double[][] handles = new double[3][];
    /**
     * 65 points so that entry 64 lands back at angle 0 and closes the circle; entries are null
     * where projection failed.
     */
    private final double[][] ring = new double[65][];
    private double[] center;
    private Tool tool = Tool.MOVE;
    // 0-2: axis handles, 3: free move, 4: rotation ring, 5: scale handle, -1: idle
    private int axis = -1;
    private Vec3 pivot, planeNormal, planeStart;
    private double startParameter, mouseX, mouseY, screenX, screenY, pixelsPerBlock;
    private double startAngle, startScale, lastAngle, accumulated;
    private Vec3 lastOffset = Vec3.f_82478_, appliedOffset = Vec3.f_82478_;
    private double scaleMouseX, scaleMouseY, scaleLog;

    public boolean dragging() { return axis >= 0; }
    public Tool tool() { return tool; }
    public void tool(Tool value) { if (dragging()) finish(true); tool = value; }

    public void render(GuiGraphics g, double mx, double my) {
        // Clearing the caches first means a frame that returns early leaves nothing stale for
        // begin or the hover checks to hit.
        Arrays.fill(handles, null);
        Arrays.fill(ring, null);
        center = null;
        if (!WorldLayoutClient.hasCapture()) return;
        Vec3 p = WorldLayoutClient.pivot();
        center = WorldLayoutClient.project(p);
        if (center == null) return;
        if (tool == Tool.ROTATE) {
            double[] x = WorldLayoutClient.project(p.m_82520_(1, 0, 0)), z = WorldLayoutClient.project(p.m_82520_(0, 0, 1));
            if (x == null || z == null) return;
            // Radius in blocks is chosen so the ring spans about 54 px on screen. If one block
            // along x projects to 18 px, the radius is 3 blocks. The floor of 1 caps the radius at
            // 54 blocks when the pivot is far away.
            double radius = 54.0 / Math.max(1, Math.max(Math.hypot(x[0] - center[0], x[1] - center[1]), Math.hypot(z[0] - center[0], z[1] - center[1])));
            for (int i = 0; i <= 64; i++) ring[i] = WorldLayoutClient.project(p.m_82520_(Math.cos(i * Math.PI / 32) * radius, 0, Math.sin(i * Math.PI / 32) * radius));
            boolean hovered = hitRing(mx, my);
            for (int i = 1; i < ring.length; i++) if (ring[i - 1] != null && ring[i] != null) line(g, ring[i-1][0], ring[i-1][1], ring[i][0], ring[i][1], dragging() || hovered ? 0xFFFFDF95 : COLORS[1], 2);
            g.m_280137_(Minecraft.m_91087_().f_91062_, Math.round(WorldLayoutClient.visualAngle()) + "°", (int) center[0], (int) center[1] - 5, 0xFFF4F4F4);
            return;
        }
        if (tool == Tool.SCALE) {
            int color = WorldLayoutClient.maxScale() > 1 ? 0xFFFFD17D : 0xFF999999;
            line(g, center[0] + 8, center[1] - 8, center[0] + 46, center[1] - 46, color, 2);
            square(g, center[0] + 48, center[1] - 48, 5, color); square(g, center[0], center[1], 6, color);
            g.m_280137_(Minecraft.m_91087_().f_91062_, String.format(Locale.ROOT, "%.2fx", WorldLayoutClient.visualScale()), (int) center[0], (int) center[1] + 12, color);
            return;
        }
        for (int i = 0; i < 3; i++) {
            double[] end = WorldLayoutClient.project(p.m_82549_(AXES[i])); if (end == null) continue;
            double dx = end[0] - center[0], dy = end[1] - center[1], length = Math.hypot(dx, dy);
            // An axis shorter than .35 px per block points almost at the camera, so its screen
            // direction is unreliable and it gets no handle.
            if (length < .35) continue;
            // Arrows are a fixed 60 px long whatever the perspective, so length is stored to
            // convert pixels back to blocks during a drag.
            double ux = dx / length, uy = dy / length, ex = center[0] + ux * 60, ey = center[1] + uy * 60;
            handles[i] = new double[]{ex, ey, ux, uy, length};
            // && binds tighter than ||, so the highlight shows for the active axis, or for a
            // hovered axis only while nothing is dragging.
            int color = axis == i || hitAxis(i, mx, my) && !dragging() ? 0xFFFFDF95 : COLORS[i];
            line(g, center[0] + ux * 10, center[1] + uy * 10, ex, ey, color, 2);
            // arrow head built from widening cross strokes
            for (int n = 0; n < 10; n++) { double half = n * .55; line(g, ex - ux * n - uy * half, ey - uy * n + ux * half, ex - ux * n + uy * half, ey - uy * n - ux * half, color, 1); }
            g.m_280137_(Minecraft.m_91087_().f_91062_, new String[]{"X", "Y", "Z"}[i], (int) (ex + ux * 10), (int) (ey + uy * 10) - 4, color);
        }
        square(g, center[0], center[1], 6, axis == 3 ? 0xFFFFDF95 : 0xFFF4F4F4);
    }

    /**
     * Fills a (2r+1)-pixel square in the colour, then fills it again inset by 2 px in a dark
     * colour, leaving a 2 px frame.
     */
    private static void square(GuiGraphics g, double x, double y, int r, int color) { g.m_280509_((int)x-r, (int)y-r, (int)x+r+1, (int)y+r+1, color); g.m_280509_((int)x-r+2, (int)y-r+2, (int)x+r-1, (int)y+r-1, 0xFF25282C); }

    private boolean hitAxis(int i, double x, double y) {
        double[] h = handles[i]; if (h == null || center == null) return false;
        double dx = x - center[0], dy = y - center[1], along = dx * h[2] + dy * h[3];
        // along is the distance along the handle direction and the other term is the perpendicular
        // distance. The hit band runs 10 to 70 px, which is the shaft plus a margin beyond the
        // tip, and is 7 px wide on each side.
        return along >= 10 && along <= 70 && Math.abs(dx * h[3] - dy * h[2]) <= 7;
    }

    /**
     * For each segment, t clamps the cursor's projection to the segment ends, so the distance to
     * the nearest point on the segment is tested against 7 px.
     */
    private boolean hitRing(double x, double y) { for (int i = 1; i < ring.length; i++) { double[] a = ring[i - 1], b = ring[i]; if (a == null || b == null) continue; double dx = b[0] - a[0], dy = b[1] - a[1], d = dx*dx + dy*dy, t = d == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / d)); if (Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy) <= 7) return true; } return false; }

    public boolean begin(double x, double y) {
        if (center == null || !WorldLayoutClient.hasCapture() || WorldLayoutClient.applying()) return false;
        int hit = -1;
        // The scale handle counts only while maxScale exceeds 1. It hits within 10 px of the
        // center, or near the up-right diagonal where dx + dy is about 0 (screen y grows
        // downward), from the center to 56 px right.
        if (tool == Tool.ROTATE) { if (hitRing(x, y)) hit = 4; } else if (tool == Tool.SCALE) { if (WorldLayoutClient.maxScale() > 1 && (Math.hypot(x-center[0], y-center[1]) < 10 || Math.abs(x-center[0]+(y-center[1])) < 12 && x >= center[0] && x <= center[0] + 56)) hit = 5; }
        else { hit = Math.hypot(x - center[0], y - center[1]) < 10 ? 3 : -1; if (hit < 0) for (int i = 0; i < 3; i++) if (hitAxis(i, x, y)) { hit = i; break; } }
        if (hit < 0) return false;
        WorldLayoutClient.Ray ray = WorldLayoutClient.ray(x, y); if (ray == null) return false;
        // Every drag starts from zero offset and scale log, and from the current visual angle and
        // scale.
        pivot = WorldLayoutClient.pivot(); mouseX = x; mouseY = y; lastOffset = appliedOffset = Vec3.f_82478_; scaleMouseX = x; scaleMouseY = y; scaleLog = 0;
        startAngle = WorldLayoutClient.visualAngle(); startScale = WorldLayoutClient.visualScale(); accumulated = 0;
        // Free move uses a plane through the pivot facing along the camera ray through the center;
        // later offsets are measured from where the click ray meets it. An axis hit instead stores
        // its start parameter, screen direction, and pixels per block (at least .35) for the
        // screen fallback in drag.
        if (hit == 3) { WorldLayoutClient.Ray c = WorldLayoutClient.ray(center[0], center[1]); if (c == null) return false; planeNormal = c.direction(); planeStart = planePoint(ray, pivot, planeNormal); if (planeStart == null) return false; }
        else if (hit < 3) { startParameter = axisParameter(ray, pivot, AXES[hit]); screenX = handles[hit][2]; screenY = handles[hit][3]; pixelsPerBlock = Math.max(.35, handles[hit][4]); }
        else if (hit == 4) { planeNormal = AXES[1]; planeStart = planePoint(ray, pivot, planeNormal); lastAngle = rotationAngle(ray, x, y); }
        axis = hit; WorldLayoutClient.setDragging(true); return true;
    }

    /**
     * Angle around the pivot in the horizontal plane. A drag that did not start on that plane uses
     * the screen-space angle around the centre; one that did keeps its last angle while the plane
     * is missed, so the measure never switches mid-drag.
     */
    private double rotationAngle(WorldLayoutClient.Ray ray, double x, double y) {
        Vec3 point = planePoint(ray, pivot, AXES[1]);
        if (planeStart == null) return Math.atan2(y - center[1], x - center[0]);
        if (point == null) return lastAngle;
        // The angle is measured in the x–z plane, with x as the reference axis.
        return Math.atan2(point.f_82481_ - pivot.f_82481_, point.f_82479_ - pivot.f_82479_);
    }

    public void drag(double x, double y) {
        if (!dragging()) return;
        WorldLayoutClient.Ray ray = WorldLayoutClient.ray(x, y); if (ray == null) return;
        // Wrapping through atan2(sin, cos) keeps each delta within ±π, so crossing the ±180° seam
        // counts as a small step: from 179° to -179° adds +2°, not -358°. While Screen's check
        // holds, each step counts for a fifth.
        if (axis == 4) { double angle = rotationAngle(ray, x, y), delta = Math.atan2(Math.sin(angle - lastAngle), Math.cos(angle - lastAngle)); accumulated += Math.toDegrees(delta) * (Screen.m_96638_() ? .2 : 1); lastAngle = angle; WorldLayoutClient.visualTransform(pivot, startAngle + accumulated, startScale); return; }
        // Moving right or up grows the scale: 120 px of combined travel multiplies it by e. After
        // clamping to [1, maxScale], scaleLog is recomputed from the clamped factor, so dragging
        // past a limit builds no slack. With startScale 1 and maxScale 2, a 120 px drag gives a
        // factor of 2 and a scaleLog of ln 2.
        if (axis == 5) { scaleLog += ((x - scaleMouseX) - (y - scaleMouseY)) / 120.0 * (Screen.m_96638_() ? .2 : 1); scaleMouseX = x; scaleMouseY = y; double factor = Math.max(1, Math.min(WorldLayoutClient.maxScale(), startScale * Math.exp(scaleLog))); scaleLog = Math.log(factor / startScale); WorldLayoutClient.visualTransform(pivot, startAngle, factor); return; }
        // Free move uses the plane hit minus planeStart. An axis drag uses the change in
        // closest-point parameter, or, if either parameter is NaN, the mouse travel along the
        // handle's screen direction divided by pixels per block (30 px at 15 px per block gives 2
        // blocks).
        Vec3 offset;
        if (axis == 3) { Vec3 point = planePoint(ray, pivot, planeNormal); if (point == null) return; offset = point.m_82546_(planeStart); }
        else { double parameter = axisParameter(ray, pivot, AXES[axis]), distance = Double.isFinite(parameter) && Double.isFinite(startParameter) ? parameter - startParameter : ((x - mouseX) * screenX + (y - mouseY) * screenY) / pixelsPerBlock; offset = AXES[axis].m_82490_(distance); }
        // Only the change since the previous event is scaled, so toggling the slow factor mid-drag
        // does not make the result jump.
        appliedOffset = appliedOffset.m_82549_(offset.m_82546_(lastOffset).m_82490_(Screen.m_96638_() ? .2 : 1)); lastOffset = offset;
        // Each component of the total offset is limited to ±128 blocks.
        appliedOffset = new Vec3(clamp(appliedOffset.f_82479_), clamp(appliedOffset.f_82480_), clamp(appliedOffset.f_82481_));
        WorldLayoutClient.visualTransform(pivot.m_82549_(appliedOffset), startAngle, startScale);
    }

    /**
     * A cancel only clears the dragging flag; otherwise the visual transform is handed to
     * commitVisual.
     */
    public void finish(boolean cancel) { if (!dragging()) return; axis = -1; if (cancel) WorldLayoutClient.setDragging(false); else WorldLayoutClient.commitVisual(); }
    private static double clamp(double n) { return Math.max(-128, Math.min(128, n)); }

    // Closest point parameter along the axis line through pivot; NaN when the ray is nearly parallel
    static double axisParameter(WorldLayoutClient.Ray ray, Vec3 pivot, Vec3 axis) {
        // For unit vectors, denominator is the squared sine of the angle between ray and axis;
        // below .015 the ray is within about 7° of parallel.
        double dot = ray.direction().m_82526_(axis), denominator = 1 - dot * dot; if (denominator < .015) return Double.NaN;
        Vec3 difference = ray.origin().m_82546_(pivot);
        // This is the closest-point parameter between two lines, measured from the pivot along the
        // axis.
        return (axis.m_82526_(difference) - dot * ray.direction().m_82526_(difference)) / denominator;
    }

    /**
     * Returns null when the ray runs parallel to the plane or meets it behind the ray origin (t <
     * 0).
     */
    static Vec3 planePoint(WorldLayoutClient.Ray ray, Vec3 pivot, Vec3 normal) { double dot = normal.m_82526_(ray.direction()); if (Math.abs(dot) < 1.0E-6) return null; double t = normal.m_82526_(pivot.m_82546_(ray.origin())) / dot; return t < 0 ? null : ray.origin().m_82549_(ray.direction().m_82490_(t)); }

    /**
     * Stamps a weight-sized square about once per pixel along the segment. steps is at least 1, so
     * a zero-length line still draws a dot.
     */
    private static void line(GuiGraphics g, double ax, double ay, double bx, double by, int color, int weight) { int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay))); for (int i = 0; i <= steps; i++) { int x = (int) Math.round(ax + (bx - ax) * i / steps), y = (int) Math.round(ay + (by - ay) * i / steps); g.m_280509_(x - weight/2, y - weight/2, x + (weight + 1) / 2, y + (weight + 1) / 2, color); } }
}
