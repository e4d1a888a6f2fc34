/*
 * Screen-space transform gizmo that moves, rotates or scales either a whole model cuboid or the
 * points of an active edit selection. render() projects the pivot and axes through the editor
 * context and caches handle ends and ring points, and hit() tests the cursor only against those
 * caches, so render must run before begin(). begin() records the starting model, the pivot and the
 * pixel-to-world rates, and runs the checkpoint once. drag()/dragBy() then rebuild the result from
 * that start on every call, sending it to the edit consumer or to the selection. finish() ends the
 * drag and, when cancelling, restores the start.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.model.ModelCuboid;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelGizmo {
    private final Supplier<ModelCuboid> modelSource;
    private final Consumer<ModelCuboid> modelEdit;
    private final Runnable checkpoint;
    private final Function<ModelCuboid, Vec3> objectPivot;
    private final ModelEditorContext context;
    /**
     * When set and active, drags transform the selection's points instead of the whole model.
     */
    private ModelEditSelection selection;

    public ModelGizmo() {
        this(ModelClient::draft, ModelClient::edit, ModelClient::checkpoint);
    }

    public ModelGizmo(Supplier<ModelCuboid> source, Consumer<ModelCuboid> edit, Runnable checkpoint) {
        this(source, edit, checkpoint, ModelCuboid::position);
    }

    public ModelGizmo(Supplier<ModelCuboid> source, Consumer<ModelCuboid> edit, Runnable checkpoint,
                      Function<ModelCuboid, Vec3> pivot) {
        this(source, edit, checkpoint, pivot, ModelEditorContext.WORLD);
    }

    public ModelGizmo(ModelEditorContext context) {
        this(context::draft, context::edit, context::checkpoint, ModelCuboid::position, context);
    }

    public ModelGizmo(Supplier<ModelCuboid> source, Consumer<ModelCuboid> edit, Runnable checkpoint,
                      Function<ModelCuboid, Vec3> pivot, ModelEditorContext context) {
        this.modelSource = source;
        this.modelEdit = edit;
        this.checkpoint = checkpoint;
        this.objectPivot = pivot;
        this.context = context;
    }

    public void selection(ModelEditSelection value) {
        selection = value;
    }

    private boolean editing() {
        return selection != null && selection.active();
    }

    private Vec3 origin(ModelCuboid model) {
        return editing() ? selection.pivot(model) : objectPivot.apply(model);
    }

    private static final Vec3[] UNIT = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
    private static final int[] COLORS = {0xFFFF7777, 0xFF98DD82, 0xFF87B5FF};
    /**
     * Per axis {endX, endY, unitX, unitY, pixels per world unit}, or null when the axis was not
     * drawn this frame.
     */
    private final double[][] handles = new double[3][];
    /**
     * Per axis, 65 projected ring points; point 64 repeats point 0 so the ring closes.
     */
    private final double[][][] rings = new double[3][65][];
    /**
     * Projected screen position of the pivot; null stops begin() from starting a drag.
     */
    private double[] center;
    private WorldLayoutGizmo.Tool tool = WorldLayoutGizmo.Tool.MOVE;
    /**
     * -1 when idle, 0 to 2 for the dragged axis, 3 for the center handle.
     */
    private int axis = -1;
    private ModelCuboid start;
    private Vec3 pivot;
    private Vec3 direction;
    /**
     * Accumulated world offset for move and axis-scale drags, in world units.
     */
    private Vec3 offset = Vec3.f_82478_;
    private Vec3 moveDX;
    private Vec3 moveDY;
    private double screenX;
    private double screenY;
    /**
     * Pixels per world unit along the dragged axis, never below 0.2, so the division in dragBy
     * stays bounded.
     */
    private double pixels;
    /**
     * Total rotation in degrees since begin().
     */
    private double angle;
    private double lastX;
    private double lastY;
    /**
     * Natural log of the scale factor, so equal drags grow and shrink by equal ratios.
     */
    private double scaleLog;
    private double rotationDX;
    private double rotationDY;

    // Grows handle sizes on tall windows while cancelling out the GUI scale.
    private static double uiScale() {
        Window window = Minecraft.m_91087_().m_91268_();
        // For example, a 2160-pixel-tall window at GUI scale 2 gives max(1, 2) / 2 = 1.0.
        return Math.max(1.0, window.m_85442_() / 1080.0) / window.m_85449_();
    }

    public boolean dragging() {
        return axis >= 0;
    }

    public WorldLayoutGizmo.Tool tool() {
        return tool;
    }

    /**
     * An active drag is cancelled first, so the previous tool's partial edit is rolled back.
     */
    public void tool(WorldLayoutGizmo.Tool value) {
        if (dragging()) {
            finish(true);
        }
        tool = value;
    }

    private static Vec3 rotated(Quaternionf q, Vec3 vector) {
        Vector3f v = q.transform(new Vector3f((float) vector.f_82479_, (float) vector.f_82480_, (float) vector.f_82481_));
        return new Vec3(v.x, v.y, v.z).m_82541_();
    }

    /**
     * Move and selection edits use world axes, and scale uses the model's own oriented axes.
     * Rotate uses gimbal axes: X unrotated, Y turned by the X angle, Z turned by the X and then
     * the Y angle, so each ring turns only its own rotation component.
     */
    private Vec3 axis(ModelCuboid model, int index) {
        if (tool == WorldLayoutGizmo.Tool.MOVE || editing()) {
            return UNIT[index];
        }
        if (tool == WorldLayoutGizmo.Tool.SCALE) {
            return rotated(model.orientation(), UNIT[index]);
        }
        Quaternionf parent = new Quaternionf();
        if (index > 0) {
            parent.rotateX((float) Math.toRadians(model.rotation().f_82479_));
        }
        if (index > 1) {
            parent.rotateY((float) Math.toRadians(model.rotation().f_82480_));
        }
        return rotated(parent, UNIT[index]);
    }

    public void render(GuiGraphics g, double mx, double my) {
        // Caches are cleared every frame, so hidden or skipped handles cannot be hit using stale
        // positions.
        Arrays.fill(handles, null);
        for (double[][] ring : rings) {
            Arrays.fill(ring, null);
        }
        center = null;
        ModelCuboid model = modelSource.get();
        if (model == null) {
            return;
        }
        Vec3 origin = origin(model);
        if (origin == null) {
            return;
        }
        center = context.project(origin);
        if (center == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (tool == WorldLayoutGizmo.Tool.SCALE && context.uniformScaleOnly()) {
                continue;
            }
            Vec3 direction = axis(model, i);
            int color = axis == i ? 0xFFFFE3A1 : COLORS[i];
            if (tool == WorldLayoutGizmo.Tool.ROTATE) {
                Vec3 u = perpendicular(direction);
                Vec3 v = direction.m_82537_(u).m_82541_();
                double[] a = context.project(origin.m_82549_(u));
                double[] b = context.project(origin.m_82549_(v));
                if (a == null || b == null) {
                    continue;
                }
                // Picks a world radius so the ring spans about 65 + 6i scaled pixels: the target
                // size is divided by the larger projected length of the unit vectors u and v,
                // floored at 0.2. For example, if a unit vector projects to 50 px at scale 1, axis
                // 0 gets radius 1.3 and a ring about 65 px wide.
                double radius = (65 + i * 6) * uiScale() / Math.max(0.2, Math.max(
                        Math.hypot(a[0] - center[0], a[1] - center[1]),
                        Math.hypot(b[0] - center[0], b[1] - center[1])));
                for (int n = 0; n <= 64; n++) {
                    // 64 steps of pi/32 go fully around; each point may be null if its projection
                    // fails, and the segments next to it are then skipped.
                    double angle = n * Math.PI / 32.0;
                    rings[i][n] = context.project(origin.m_82549_(u.m_82490_(Math.cos(angle) * radius)).m_82549_(v.m_82490_(Math.sin(angle) * radius)));
                }
                for (int n = 1; n <= 64; n++) {
                    double[] a1 = rings[i][n - 1];
                    double[] b1 = rings[i][n];
                    if (a1 != null && b1 != null) {
                        line(g, a1[0], a1[1], b1[0], b1[1], color, 2);
                    }
                }
                // Point 8 sits at 45 degrees around the ring.
                double[] textPoint = rings[i][8];
                if (textPoint != null) {
                    label(g, i, textPoint[0], textPoint[1] - 10.0 * uiScale(), color);
                }
                continue;
            }
            double[] end = context.project(origin.m_82549_(direction));
            if (end == null) {
                continue;
            }
            double dx = end[0] - center[0];
            double dy = end[1] - center[1];
            double len = Math.hypot(dx, dy);
            // An axis pointing almost straight at the camera projects to under 0.2 px and gets no
            // handle.
            if (len < 0.2) {
                continue;
            }
            double size = uiScale();
            double unitX = dx / len;
            double unitY = dy / len;
            // The arrow length is fixed on screen, while handles[i][4] keeps the true projected
            // length of one world unit so drags convert to world distance.
            double endX = center[0] + unitX * 75.0 * size;
            double endY = center[1] + unitY * 75.0 * size;
            handles[i] = new double[]{endX, endY, unitX, unitY, len};
            line(g, center[0] + unitX * 10.0 * size, center[1] + unitY * 10.0 * size, endX, endY, color, 1);
            if (tool == WorldLayoutGizmo.Tool.SCALE) {
                square(g, endX, endY, Math.max(2, (int) (4.0 * size)), color);
            } else {
                // Arrow head drawn as widening cross strokes
                for (int n = 0; n < 10; n++) {
                    // Stroke n sits n pixels back from the tip with half-width 0.55n, giving a
                    // 10-pixel head.
                    double h = n * 0.55 * size;
                    double d = n * size;
                    line(g, endX - unitX * d - unitY * h, endY - unitY * d + unitX * h, endX - unitX * d + unitY * h, endY - unitY * d - unitX * h, color, 1);
                }
            }
            label(g, i, endX + unitX * 12.0 * size, endY + unitY * 12.0 * size - 5.0 * size, color);
        }
        if (tool != WorldLayoutGizmo.Tool.ROTATE) {
            square(g, center[0], center[1], Math.max(2, (int) (5.0 * uiScale())), 0xFFF5F5F5);
        }
    }

    private static void label(GuiGraphics g, int axis, double x, double y, int color) {
        double s = uiScale();
        String name = "XYZ".substring(axis, axis + 1);
        g.m_280168_().m_85836_();
        // Coordinates are divided by the scale so the text, drawn scaled, is centered horizontally
        // on x.
        g.m_280168_().m_85841_((float) s, (float) s, 1f);
        ModelEditorUi.text(g, name, (float) (x / s) - ModelEditorUi.width(name) / 2f, (float) (y / s) - 8f, color);
        g.m_280168_().m_85849_();
    }

    // Returns the axis under the cursor, 3 for the center handle, or -1.
    private int hit(double x, double y) {
        // Rotate mode finds the nearest ring segment within 7 scaled px, checking all axes; t is
        // the cursor's projection onto the segment, clamped to its ends.
        if (tool == WorldLayoutGizmo.Tool.ROTATE) {
            int best = -1;
            double nearest = 7.0 * uiScale();
            for (int axis = 0; axis < 3; axis++) {
                for (int i = 1; i < 65; i++) {
                    double[] a = rings[axis][i - 1];
                    double[] b = rings[axis][i];
                    if (a == null || b == null) {
                        continue;
                    }
                    double dx = b[0] - a[0];
                    double dy = b[1] - a[1];
                    double d = dx * dx + dy * dy;
                    double t = d == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / d));
                    double distance = Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy);
                    if (distance < nearest) {
                        nearest = distance;
                        best = axis;
                    }
                }
            }
            return best;
        }
        // The center handle is checked before the arrows, so it wins where they overlap.
        if (Math.hypot(x - center[0], y - center[1]) < 8.0 * uiScale()) {
            return 3;
        }
        if (tool == WorldLayoutGizmo.Tool.SCALE && context.uniformScaleOnly()) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            double[] h = handles[i];
            if (h == null) {
                continue;
            }
            double dx = x - center[0];
            double dy = y - center[1];
            double along = dx * h[2] + dy * h[3];
            // An arrow's hit area is a strip 10 to 85 scaled px along its screen direction and 7
            // px to either side, measured by the dot and cross products with its unit vector.
            if (along >= 10.0 * uiScale() && along <= 85.0 * uiScale()
                    && Math.abs(dx * h[3] - dy * h[2]) <= 7.0 * uiScale()) {
                return i;
            }
        }
        return -1;
    }

    public boolean begin(double x, double y) {
        if (center == null || modelSource.get() == null || context.waiting()) {
            return false;
        }
        int selected = hit(x, y);
        if (selected < 0) {
            return false;
        }
        WorldLayoutClient.Ray ray = context.ray(x, y);
        if (ray == null) {
            return false;
        }
        start = modelSource.get();
        pivot = origin(start);
        if (pivot == null) {
            return false;
        }
        lastX = x;
        lastY = y;
        angle = 0;
        scaleLog = 0;
        offset = Vec3.f_82478_;
        if (tool == WorldLayoutGizmo.Tool.ROTATE) {
            direction = axis(start, selected);
            Vec3 point = WorldLayoutGizmo.planePoint(ray, pivot, direction);
            // Default rate: the cursor offset turned 90 degrees, divided by its squared length, so
            // moving s pixels along the tangent at radius r gives s/r radians, converted to
            // degrees.
            double dx = -(y - center[1]);
            double dy = x - center[0];
            double length = dx * dx + dy * dy;
            rotationDX = dx * 180.0 / Math.PI / Math.max(1.0, length);
            rotationDY = dy * 180.0 / Math.PI / Math.max(1.0, length);
            if (point != null) {
                // Screen-space motion of the grabbed point for a one-degree turn
                Vec3 radial = point.m_82546_(pivot);
                Vector3f step = new Quaternionf().rotationAxis((float) Math.toRadians(1.0), (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_)
                        .transform(new Vector3f((float) radial.f_82479_, (float) radial.f_82480_, (float) radial.f_82481_));
                double[] a = context.project(point);
                double[] b = context.project(pivot.m_82520_(step.x, step.y, step.z));
                if (a != null && b != null) {
                    dx = b[0] - a[0];
                    dy = b[1] - a[1];
                    length = dx * dx + dy * dy;
                    // Replaces the default with the real screen motion of a 1-degree turn when it
                    // exceeds 0.05 px. For example, if 1 degree moves the point 2 px right,
                    // rotationDX is 2/4 = 0.5, so a 10 px drag right turns 5 degrees.
                    if (length > 0.0025) {
                        rotationDX = dx / length;
                        rotationDY = dy / length;
                    }
                }
            }
        } else if (selected == 3) {
            // The center handle moves in the plane through the pivot that faces along the camera
            // ray through the center. moveDX and moveDY are the world offsets for one pixel right
            // and one pixel down.
            WorldLayoutClient.Ray middle = context.ray(center[0], center[1]);
            if (middle == null) {
                return false;
            }
            Vec3 normal = middle.direction();
            Vec3 point = WorldLayoutGizmo.planePoint(ray, pivot, normal);
            if (point == null) {
                return false;
            }
            Vec3 right = WorldLayoutGizmo.planePoint(context.ray(x + 1.0, y), pivot, normal);
            Vec3 down = WorldLayoutGizmo.planePoint(context.ray(x, y + 1.0), pivot, normal);
            if (right == null || down == null) {
                return false;
            }
            moveDX = right.m_82546_(point);
            moveDY = down.m_82546_(point);
        } else {
            direction = axis(start, selected);
            screenX = handles[selected][2];
            screenY = handles[selected][3];
            pixels = Math.max(0.2, handles[selected][4]);
        }
        axis = selected;
        // The checkpoint runs once, before any edit of this drag is applied.
        checkpoint.run();
        context.dragging(true);
        return true;
    }

    public void drag(double x, double y) {
        // Turns absolute cursor positions into deltas; lastX and lastY come from begin().
        dragBy(x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    public void dragBy(double dx, double dy) {
        if (!dragging() || !Double.isFinite(dx + dy)) {
            return;
        }
        // The value returned by Screen's modifier check slows every drag to a fifth.
        double precision = Screen.m_96638_() ? 0.2 : 1.0;
        if (editing()) {
            if (tool == WorldLayoutGizmo.Tool.ROTATE) {
                angle += (dx * rotationDX + dy * rotationDY) * precision;
                Quaternionf q = new Quaternionf().rotationAxis((float) Math.toRadians(angle), (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
                // Each call transforms from start with the total angle, so rounding does not build
                // up over many small drags.
                selection.transform(start, p -> {
                    Vec3 v = p.m_82546_(pivot);
                    var r = q.transform(new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
                    return pivot.m_82520_(r.x, r.y, r.z);
                });
            } else if (tool == WorldLayoutGizmo.Tool.SCALE) {
                // The center handle grows with drags right or up, per 120 px; an axis handle uses
                // motion along its screen direction, per 75 px. The log is clamped to ±4, which
                // caps the factor near 54.6.
                scaleLog += ((axis == 3 ? (dx - dy) / (120.0 * uiScale()) : (dx * screenX + dy * screenY) / (75.0 * uiScale())) * precision);
                double factor = Math.exp(Math.max(-4.0, Math.min(4.0, scaleLog)));
                selection.transform(start, p -> {
                    Vec3 v = p.m_82546_(pivot);
                    // An axis scale stretches only the component of each point along the axis, v +
                    // d(v·d)(factor − 1).
                    return pivot.m_82549_(axis == 3 ? v.m_82490_(factor) : v.m_82549_(direction.m_82490_(v.m_82526_(direction) * (factor - 1.0))));
                });
            } else {
                Vec3 delta = axis == 3 ? moveDX.m_82490_(dx).m_82549_(moveDY.m_82490_(dy)) : direction.m_82490_((dx * screenX + dy * screenY) / pixels);
                offset = offset.m_82549_(delta.m_82490_(precision));
                // The movement is whatever the context returns for the pivot and the accumulated
                // offset, measured relative to the pivot.
                Vec3 movement = context.move(pivot, offset, axis).m_82546_(pivot);
                selection.transform(start, p -> p.m_82549_(movement));
            }
            return;
        }
        if (tool == WorldLayoutGizmo.Tool.ROTATE) {
            angle += (dx * rotationDX + dy * rotationDY) * precision;
            // The rotated component is clamped to ±36000 degrees.
            Vec3 rotation = component(start.rotation(), axis, Math.max(-36000.0, Math.min(36000.0, component(start.rotation(), axis) + angle)));
            modelEdit.accept(aroundPivot(rotation, start.size()));
        } else if (tool == WorldLayoutGizmo.Tool.SCALE && axis == 3) {
            scaleLog += ((dx - dy) / (120.0 * uiScale())) * precision;
            // min and max are the factors that keep the smallest and largest sides within MIN_SIZE
            // and MAX_SIZE.
            double min = ModelCuboid.MIN_SIZE / Math.min(start.size().f_82479_, Math.min(start.size().f_82480_, start.size().f_82481_));
            double max = ModelCuboid.MAX_SIZE / Math.max(start.size().f_82479_, Math.max(start.size().f_82480_, start.size().f_82481_));
            double factor = Math.max(min, Math.min(max, Math.exp(scaleLog)));
            // The log is reset to the clamped factor, so dragging back from past a limit responds
            // at once instead of first undoing the overshoot.
            scaleLog = Math.log(factor);
            modelEdit.accept(aroundPivot(start.rotation(), start.size().m_82490_(factor)));
        } else {
            Vec3 delta = axis == 3 ? moveDX.m_82490_(dx).m_82549_(moveDY.m_82490_(dy)) : direction.m_82490_((dx * screenX + dy * screenY) / pixels);
            offset = offset.m_82549_(delta.m_82490_(precision));
            if (tool == WorldLayoutGizmo.Tool.MOVE) {
                // Each offset component is limited to 128 units from the start position.
                Vec3 movement = new Vec3(clamp(offset.f_82479_, -128, 128), clamp(offset.f_82480_, -128, 128), clamp(offset.f_82481_, -128, 128));
                modelEdit.accept(start.transform(start.position().m_82549_(context.move(pivot, movement, axis).m_82546_(pivot)), start.rotation(), start.size()));
            } else {
                // The offset along the axis is doubled because aroundPivot keeps the pivot fixed,
                // so with a centered pivot both faces move by the offset.
                double size = clamp(component(start.size(), axis) + 2.0 * offset.m_82526_(direction), ModelCuboid.MIN_SIZE, ModelCuboid.MAX_SIZE);
                modelEdit.accept(aroundPivot(start.rotation(), component(start.size(), axis, size)));
            }
        }
    }

    // Applies the new rotation and size while keeping the pivot fixed in world space.
    private ModelCuboid aroundPivot(Vec3 rotation, Vec3 size) {
        // Finds the pivot in the start model's local coordinates, applies the new transform, then
        // shifts the position so that local point maps back onto the pivot.
        Vec3 local = start.local(pivot);
        ModelCuboid next = start.transform(start.position(), rotation, size);
        return next.transform(next.position().m_82549_(pivot.m_82546_(next.world(local))), rotation, size);
    }

    public void finish(boolean cancel) {
        if (!dragging()) {
            return;
        }
        // The drag ends before any restore; without cancel, the last edit stays.
        axis = -1;
        if (cancel) {
            modelEdit.accept(start);
        }
        context.dragging(false);
    }

    private static double component(Vec3 v, int index) {
        return index == 0 ? v.f_82479_ : index == 1 ? v.f_82480_ : v.f_82481_;
    }

    private static Vec3 component(Vec3 v, int i, double n) {
        return new Vec3(i == 0 ? n : v.f_82479_, i == 1 ? n : v.f_82480_, i == 2 ? n : v.f_82481_);
    }

    private static double clamp(double n, double min, double max) {
        return Math.max(min, Math.min(max, n));
    }

    private static Vec3 perpendicular(Vec3 normal) {
        // Crosses with Y, or with X when the normal is within about 25 degrees of Y, so the cross
        // product is never near zero.
        return normal.m_82537_(Math.abs(normal.f_82480_) < 0.9 ? UNIT[1] : UNIT[0]).m_82541_();
    }

    private static void square(GuiGraphics g, double x, double y, int r, int color) {
        g.m_280509_((int) x - r, (int) y - r, (int) x + r + 1, (int) y + r + 1, color);
        // The dark inner fill leaves a 2-pixel colored outline.
        g.m_280509_((int) x - r + 2, (int) y - r + 2, (int) x + r - 1, (int) y + r - 1, 0xFF25282C);
    }

    public static void line(GuiGraphics g, double ax, double ay, double bx, double by, int color, int weight) {
        if (!Double.isFinite(ax + ay + bx + by)) {
            return;
        }
        Window window = Minecraft.m_91087_().m_91268_();
        double dx = bx - ax;
        double dy = by - ay;
        double lo = 0.0;
        double hi = 1.0;
        // Clip the segment to the screen before stepping along it
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {ax, window.m_85445_() - ax, ay, window.m_85446_() - ay};
        for (int edge = 0; edge < 4; edge++) {
            if (Math.abs(p[edge]) < 1.0e-9) {
                if (q[edge] < 0.0) {
                    return;
                }
            } else {
                double t = q[edge] / p[edge];
                if (p[edge] < 0.0) {
                    lo = Math.max(lo, t);
                } else {
                    hi = Math.min(hi, t);
                }
                if (lo > hi) {
                    return;
                }
            }
        }
        // The far end is computed before ax and ay are moved, because it must use the original
        // start point.
        bx = ax + hi * dx;
        by = ay + hi * dy;
        ax += lo * dx;
        ay += lo * dy;
        // Stamps a weight-sized square about every pixel along the clipped segment; a weight of 2
        // covers x − 1 to x + 1.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay)));
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(ax + (bx - ax) * i / steps);
            int y = (int) Math.round(ay + (by - ay) * i / steps);
            g.m_280509_(x - weight / 2, y - weight / 2, x + (weight + 1) / 2, y + (weight + 1) / 2, color);
        }
    }
}
