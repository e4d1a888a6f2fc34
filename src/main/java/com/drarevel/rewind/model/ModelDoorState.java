/*
 * Eases a moving part between two progress values in 0 to 1, starting at a tick, and poses a
 * ModelCuboid at any tick. poseAt leaves kinds that don't move unchanged, slides SLIDING_DOOR and
 * DRAWER toward their anchor, and swings DOOR about its hinge.
 */
package com.drarevel.rewind.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record ModelDoorState(double from, double target, long started) {
    public static final int DURATION = 12;
    public boolean valid() { return Double.isFinite(from) && Double.isFinite(target) && from >= 0.0D && from <= 1.0D && target >= 0.0D && target <= 1.0D && started >= 0L; }
    // Smoothstep-eased interpolation from the start value to the target over DURATION ticks
    public double progress(double tick) { double t = Math.max(0.0D, Math.min(1.0D, (tick - started) / DURATION)); t = t * t * (3.0D - 2.0D * t); return from + (target - from) * t; }
    public ModelCuboid pose(ModelCuboid m, double tick) { return poseAt(m, progress(tick)); }
    public static ModelCuboid poseAt(ModelCuboid m, double progress) {
        // Progress 0 returns the stored pose untouched, so a closed part keeps its exact
        // transform.
        if (!m.function().kind().moving() || progress == 0.0D) return m;
        // Sliding kinds move along the offset from position to the anchor's world point, scaled by
        // progress. For example, anchor (1, 0, 0), size (2, 1, 1), no rotation and progress 0.5
        // move the part 1 unit.
        if (m.function().kind() != ModelFunction.Kind.DOOR) return m.transform(m.position().m_82549_(m.world(m.function().anchor()).m_82546_(m.position()).m_82490_(progress)), m.rotation(), m.size());
        // Doors swing around the anchor (hinge), which stays fixed in world space
        Quaternionf q = m.orientation().rotateY((float) Math.toRadians(m.function().angle() * progress));
        Vector3f angles = q.getEulerAnglesXYZ(new Vector3f());
        Vec3 rotation = new Vec3(Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z));
        Vec3 anchor = m.function().anchor();
        Vector3f offset = q.transform(new Vector3f((float) (anchor.f_82479_ * m.size().f_82479_), (float) (anchor.f_82480_ * m.size().f_82480_), (float) (anchor.f_82481_ * m.size().f_82481_)));
        // The new position is the hinge point minus the rotated, scaled anchor, so world(anchor)
        // in the new pose stays on the hinge.
        return m.transform(m.world(anchor).m_82492_(offset.x, offset.y, offset.z), rotation, m.size());
    }
    public CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128347_("from", from); t.m_128347_("target", target); t.m_128356_("started", started); return t; }
    public static ModelDoorState load(CompoundTag t) { ModelDoorState s = new ModelDoorState(t.m_128459_("from"), t.m_128459_("target"), t.m_128454_("started")); return s.valid() ? s : null; }
    public void write(FriendlyByteBuf b) { b.writeDouble(from); b.writeDouble(target); b.writeLong(started); }
    public static ModelDoorState read(FriendlyByteBuf b) { ModelDoorState s = new ModelDoorState(b.readDouble(), b.readDouble(), b.readLong()); if (!s.valid()) throw new IllegalArgumentException("Door state"); return s; }
}
