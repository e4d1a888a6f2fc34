/*
 * Keeps a shared horizontal grid plane for the model editor: its visibility, snapping flag and
 * spacing live in RewindClientConfig, while its height is a static field held only here. begin or
 * height(double) sets that height, and snap, move and render all read it, so the height stays 0
 * until one of them has run. move adds a drag delta and, when snapping is on, passes the result
 * through snap, which rounds X and Z to multiples of the step but rounds Y to steps measured from
 * the grid height. render draws a fading square of lines centred on the camera at that height.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.drarevel.rewind.config.RewindClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

final class ModelGrid {
    /**
     * Shared by snap and render; only begin and a successful height(double) change it.
     */
    private static double height;

    /**
     * These accessors read and write the config on every call, so nothing is cached here.
     */
    static boolean visible() { return RewindClientConfig.MODEL_GRID.get(); }
    static boolean snapping() { return RewindClientConfig.MODEL_SNAP.get(); }
    static double step() { return RewindClientConfig.MODEL_GRID_STEP.get(); }
    static double height() { return height; }
    static void visible(boolean value) { RewindClientConfig.MODEL_GRID.set(value); }
    static void snapping(boolean value) { RewindClientConfig.MODEL_SNAP.set(value); }

    /**
     * Picks the first listed step above the current one; the 1e-8 margin stops a stored value that
     * equals a list entry from selecting itself. Example: 0.5 gives 1, and 3, which is not listed,
     * gives 4.
     */
    static void nextStep() {
        double current = step();
        double next = 4;
        for (double value : new double[] { .125, .25, .5, 1, 2, 4 }) {
            if (value > current + 1.0e-8) { next = value; break; }
        }
        // At 4 the loop finds nothing larger and leaves next at 4, so this wraps back to the
        // smallest step; 5 wraps the same way.
        if (current >= 4) next = .125;
        RewindClientConfig.MODEL_GRID_STEP.set(next);
    }

    /**
     * Returns false and keeps the old height when the value is NaN or infinite, when there is no
     * level, or when it lies outside the level's m_141937_ to m_151558_ range.
     */
    static boolean height(double value) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!Double.isFinite(value) || level == null || value < level.m_141937_() || value > level.m_151558_())
            return false;
        height = value;
        return true;
    }

    /** Picks the grid height from the first block below the player's eyes, or two blocks below the feet. */
    static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level the previous height is kept.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Vec3 eye = mc.f_91074_.m_146892_();
        // The ray runs from the eyes 128 blocks straight down and ignores fluids, so it can stop
        // on a block under water.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82520_(0, -128, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        // Used when the ray hits no block: feet Y 70.4 gives floor(68.4) = 68.
        double fallback = Math.floor(mc.f_91074_.m_20186_() - 2);
        // The chosen value is clamped into the same range that height(double) enforces.
        height = Math.max(mc.f_91073_.m_141937_(), Math.min(mc.f_91073_.m_151558_(),
                hit.m_6662_() == HitResult.Type.BLOCK
                        ? hit.m_82450_().f_82480_ : fallback));
    }

    /** Axis 0, 1 or 2 snaps only that coordinate; axis 3 snaps all three. */
    static Vec3 snap(Vec3 point, int axis) {
        double step = step();
        // Y is snapped relative to the grid plane: height 64.5, step 1 and y 66.2 give 64.5 +
        // round(1.7) = 66.5, whereas X and Z snap to multiples of the step from zero.
        return new Vec3(
                (axis == 0 || axis == 3) ? round(point.f_82479_, step) : point.f_82479_,
                (axis == 1 || axis == 3) ? height + round(point.f_82480_ - height, step)
                        : point.f_82480_,
                (axis == 2 || axis == 3) ? round(point.f_82481_, step) : point.f_82481_);
    }

    /**
     * Rounds halves upward: 2.5 gives 3, and -1.5 gives floor(-1) = -1 rather than -2.
     */
    private static double round(double value, double step) {
        return Math.floor(value / step + .5) * step;
    }

    /**
     * An axis outside 0 to 3 leaves the moved point unsnapped even with snapping on.
     */
    static Vec3 move(Vec3 origin, Vec3 delta, int axis) {
        // The delta is added before snapping, so the result lands on the grid even when the origin
        // was off it.
        Vec3 result = origin.m_82549_(delta);
        return snapping() ? snap(result, axis) : result;
    }

    static void render(RenderLevelStageEvent event) {
        if (!visible()) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        final int half = 32;
        double step = step();
        // Lines reach 32 steps to each side of the grid origin; with step 0.5 that is 16 blocks
        // each way.
        double visual = half * step;
        // The grid origin is the camera position rounded down to a multiple of the step, so the
        // lines stay at the same world positions as the camera moves.
        double minX = Math.floor(camera.f_82479_ / step) * step;
        double minZ = Math.floor(camera.f_82481_ / step) * step;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Drawing happens relative to the camera; the small lift puts the lines just above the
        // plane at height.
        pose.m_85837_(minX - camera.f_82479_, height + .006 - camera.f_82480_, minZ - camera.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose last = pose.m_85850_();
        // 65 lines are drawn in each direction, indices -32 to 32.
        for (int index = -half; index <= half; index++) {
            double x = minX + index * step;
            double z = minZ + index * step;
            // Alpha falls off with distance from the middle: index 0 gives 0.45, and index 32
            // gives (1 - 32/33) * 0.45, about 0.014.
            float fade = (float) (1 - Math.abs(index) / (half + 1.)) * .45F;
            // Every fifth grid line, counted from world zero, is a major line at full fade; the
            // others are scaled by 0.55.
            boolean majorX = Math.floorMod(Math.round(x / step), 5) == 0;
            boolean majorZ = Math.floorMod(Math.round(z / step), 5) == 0;
            // Lines run along Z at a fixed X; the line at world X = 0 gets its own colour.
            line(vertices, last, index * step, 0, -visual, index * step, 0, visual,
                    Math.abs(x) < 1.0e-6 ? 0x77AA77 : 0xBCC0C5, fade * (majorX ? 1 : .55F));
            // Lines run along X at a fixed Z; the line at world Z = 0 gets a different colour.
            line(vertices, last, -visual, 0, index * step, visual, 0, index * step,
                    Math.abs(z) < 1.0e-6 ? 0xC47777 : 0xBCC0C5, fade * (majorZ ? 1 : .55F));
        }
        // Uses the same render type as the vertex consumer above, before the pose pushed at the
        // start is popped.
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }

    /**
     * Emits one segment as two vertices sharing a colour and a normal. The normal is the unit
     * direction from start to end.
     */
    private static void line(VertexConsumer vertices, PoseStack.Pose pose, double x, double y, double z,
                             double ex, double ey, double ez, int color, float alpha) {
        Vec3 normal = new Vec3(ex - x, ey - y, ez - z).m_82541_();
        // Splits a 0xRRGGBB int into 0..1 channels: 0xBCC0C5 gives red 188/255, about 0.737.
        float red = ((color >> 16) & 0xFF) / 255F;
        float green = ((color >> 8) & 0xFF) / 255F;
        float blue = (color & 0xFF) / 255F;
        vertices.m_252986_(pose.m_252922_(), (float) x, (float) y, (float) z).m_85950_(red, green, blue, alpha)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
        vertices.m_252986_(pose.m_252922_(), (float) ex, (float) ey, (float) ez).m_85950_(red, green, blue, alpha)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
    }
}
