/*
 * Describes what a part does when used, as a Kind, an anchor in unit local coordinates and an
 * angle in degrees. The Kind predicates group kinds, and defaults supplies starting values.
 * valid() guards both load paths.
 */
package com.drarevel.rewind.model;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record ModelFunction(ModelFunction.Kind kind, Vec3 anchor, double angle) {
    public enum Kind { NONE, SEAT, CHEST, DOOR, LIE, BED, CRAFTING, FURNACE, JUKEBOX, LAMP, BUTTON, LEVER, SLIDING_DOOR, DRAWER, TRASH;
        public boolean storage() { return this == CHEST || this == DRAWER; }
        public boolean moving() { return this == DOOR || this == SLIDING_DOOR || this == DRAWER; }
        public boolean anchored() { return this == SEAT || this == LIE || this == BED || moving(); }
        public boolean core() { return this == BED || this == FURNACE || this == LAMP || this == BUTTON || this == LEVER; }
        public boolean supported() { return this == NONE || this == SEAT || this == CHEST || this == DOOR || this == BED; }
    }
    /**
     * Lists exactly the kinds for which supported() returns true, in declaration order.
     */
    public static final java.util.List<Kind> AVAILABLE = List.of(Kind.NONE, Kind.SEAT, Kind.CHEST, Kind.DOOR, Kind.BED);
    public static final ModelFunction NONE = new ModelFunction(Kind.NONE, Vec3.f_82478_, 0.0D);
    /**
     * Anchors are fractions of size, and kinds without a case get the origin. Only DOOR gets a
     * nonzero angle, 90 degrees.
     */
    public static ModelFunction defaults(Kind kind) { return new ModelFunction(kind, switch (kind) { case SEAT -> new Vec3(0, .5, 0); case LIE, BED -> new Vec3(0, .5, .4); case DOOR -> new Vec3(-.5, 0, 0); case SLIDING_DOOR -> new Vec3(1, 0, 0); case DRAWER -> new Vec3(0, 0, .75); default -> Vec3.f_82478_; }, kind == Kind.DOOR ? 90.0D : 0.0D); }
    /**
     * Each anchor component must stay within 4 in magnitude, and the angle must stay within 180
     * degrees either way.
     */
    public boolean valid() { return kind != null && anchor != null && ModelCuboid.finite(anchor) && Math.max(Math.abs(anchor.f_82479_), Math.max(Math.abs(anchor.f_82480_), Math.abs(anchor.f_82481_))) <= 4.0D && Double.isFinite(angle) && Math.abs(angle) <= 180.0D; }
    public CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128359_("kind", kind.name()); t.m_128347_("x", anchor.f_82479_); t.m_128347_("y", anchor.f_82480_); t.m_128347_("z", anchor.f_82481_); t.m_128347_("angle", angle); return t; }
    /**
     * A kind name that matches no constant makes valueOf throw, which is caught and returns null,
     * as any invalid function does. The first check returns NONE before any field is read.
     */
    public static ModelFunction load(CompoundTag t) { if (t.m_128456_()) return NONE; try { ModelFunction f = new ModelFunction(Kind.valueOf(t.m_128461_("kind")), new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z")), t.m_128459_("angle")); return f.valid() ? f : null; } catch (IllegalArgumentException e) { return null; } }
    public void write(FriendlyByteBuf b) { b.m_130068_(kind); ModelCuboid.writeVector(b, anchor); b.writeDouble(angle); }
    /**
     * Reads the fields in the order write() emits them, and throws rather than returning null.
     */
    public static ModelFunction read(FriendlyByteBuf b) { ModelFunction f = new ModelFunction(b.m_130066_(Kind.class), ModelCuboid.readVector(b), b.readDouble()); if (!f.valid()) throw new IllegalArgumentException("Invalid model function"); return f; }
}
