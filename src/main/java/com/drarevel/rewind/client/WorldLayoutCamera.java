/*
 * Drives the local player as an eased free camera. turn, lookAt and orbit set target yaw and
 * pitch, and offset queues a position delta. frame, called each frame, blends the player toward
 * these by 1 - e^(-20 dt). The first non-pan orbit call fixes a focus and distance, and frame then
 * holds the eye that far from the focus until endOrbit or a pan clears it.
 */
package com.drarevel.rewind.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** World layout camera adapter: interpolated spectator flight and editor orbit. */
final class WorldLayoutCamera {
    private float yaw, pitch;
    private Vec3 velocity = Vec3.f_82478_, pending = Vec3.f_82478_;
    private Vec3 orbitFocus;
    private double orbitDistance;

    WorldLayoutCamera() { this.reset(); }

    void reset() {
        var p = Minecraft.m_91087_().f_91074_;
        if (p != null) { this.yaw = p.m_146908_(); this.pitch = p.m_146909_(); }
        this.velocity = this.pending = Vec3.f_82478_;
        this.orbitFocus = null;
    }

    void turn(double dx, double dy) {
        // 0.3 degrees per unit of mouse delta; pitch stays within ±89.5.
        this.yaw += (float) dx * .3F;
        this.pitch = Mth.m_14036_(this.pitch + (float) dy * .3F, -89.5F, 89.5F);
    }

    /** Aim at a world-space point using Minecraft's yaw/pitch convention. */
    void lookAt(Vec3 target) {
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        var d = target.m_82546_(p.m_146892_()).m_82541_();
        // Applied as a difference from the player's current yaw.
        this.yaw = p.m_146908_() + Mth.m_14177_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)) - p.m_146908_());
        this.pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(d.f_82480_, -1, 1)));
    }

    /** Queue a position offset; frames apply it gradually. */
    void offset(Vec3 delta) { this.pending = this.pending.m_82549_(delta); }

    void orbit(double dx, double dy, boolean pan, Vec3 pivot) {
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // At least 2, so pan speed never drops to nothing near the pivot; at distance 10, 100
        // units of dx pan 2 blocks.
        double distance = Math.max(2, p.m_146892_().m_82554_(pivot));
        if (pan) {
            this.orbitFocus = null;
            Vec3 right = this.right();
            var up = right.m_82537_(p.m_20154_()).m_82541_();
            this.offset(right.m_82490_(-dx * distance * .002)
                    .m_82549_(up.m_82490_(dy * distance * .002)));
        } else {
            // Focus and distance are captured once per orbit gesture, so later drags keep the
            // first pivot.
            if (this.orbitFocus == null) {
                this.orbitFocus = pivot;
                this.orbitDistance = distance;
                this.lookAt(pivot);
            }
            this.turn(dx, dy);
        }
    }

    void endOrbit() { this.orbitFocus = null; }

    Vec3 right() {
        double angle = Math.toRadians(Minecraft.m_91087_().f_91074_.m_146908_());
        return new Vec3(-Math.cos(angle), 0, -Math.sin(angle));
    }

    void frame(double dt, Vec3 desired) {
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null || !p.m_5833_()) return;
        // Clamped to 0..0.1 so a stalled frame cannot overshoot; dt = .05 gives blend = 1 - e^-1 ≈
        // .632.
        dt = Math.max(0, Math.min(.1, dt));
        double blend = 1 - Math.exp(-20 * dt);
        p.m_146922_(p.m_146908_() + Mth.m_14177_(this.yaw - p.m_146908_()) * (float) blend);
        p.m_146926_(Mth.m_14179_((float) blend, p.m_146909_(), this.pitch));
        // Ease velocity toward the desired velocity and move by the eased amount.
        var displacement = desired.m_82490_(dt).m_82549_(this.velocity.m_82546_(desired).m_82490_(blend / 20));
        this.velocity = this.velocity.m_82549_(desired.m_82546_(this.velocity).m_82490_(blend));
        var eased = this.pending.m_82490_(blend);
        // Each frame consumes the blend fraction of what is pending, so the queued offset shrinks
        // geometrically toward zero.
        this.pending = this.pending.m_82546_(eased);
        p.m_146884_(p.m_20182_().m_82549_(displacement).m_82549_(eased));
        if (this.orbitFocus != null) {
            // Overrides the position set above, keeping the eye at orbitDistance from the focus.
            var eye = this.orbitFocus.m_82546_(p.m_20154_().m_82490_(this.orbitDistance));
            p.m_6034_(eye.f_82479_, eye.f_82480_ - p.m_20192_(), eye.f_82481_);
        }
        p.m_20256_(Vec3.f_82478_);
        // Copies the current position and rotation into these fields so they match this frame's
        // values.
        p.f_19854_ = p.m_20185_(); p.f_19855_ = p.m_20186_(); p.f_19856_ = p.m_20189_();
        p.f_19790_ = p.m_20185_(); p.f_19791_ = p.m_20186_(); p.f_19792_ = p.m_20189_();
        p.f_19859_ = p.m_146908_(); p.f_19860_ = p.m_146909_();
    }
}
