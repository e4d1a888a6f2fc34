/*
 * Immutable model piece: identity, owner, stamp, a transform (position, rotation in degrees,
 * per-axis size), material, mesh, collision flag, function and animation. The copy methods each
 * replace one part. The geometry methods map the unit local mesh vertices through size scaling,
 * the orientation quaternion and position. valid() holds every range check. NBT load returns null
 * when it fails, while the buffer read throws.
 */
package com.drarevel.rewind.model;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record ModelCuboid(UUID id, UUID owner, long stamp, Vec3 position, Vec3 rotation, Vec3 size, int material, ModelMesh mesh, boolean collision, ModelFunction function, ModelAnimation animation) {
    /**
     * load rejects any cuboid whose id equals this UUID.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * valid() accepts material indices 0 to MATERIALS - 1, and materialKey wraps any other index
     * into that range.
     */
    public static final int MATERIALS = 6, MAX_MODELS = 512;
    public static final double MIN_SIZE = .05D, MAX_SIZE = 32D, RANGE = 128D;
    /**
     * Shortest form: it builds a cube mesh from the material and sets no collision, then the
     * chained constructors add function NONE and animation NONE.
     */
    public ModelCuboid(UUID id, UUID owner, long stamp, Vec3 p, Vec3 r, Vec3 s, int m) { this(id, owner, stamp, p, r, s, m, ModelPrimitives.cube(m), false); }
    public ModelCuboid(UUID id, UUID owner, long stamp, Vec3 p, Vec3 r, Vec3 s, int m, ModelMesh mesh, boolean collision) { this(id, owner, stamp, p, r, s, m, mesh, collision, ModelFunction.NONE); }
    public ModelCuboid(UUID id, UUID owner, long stamp, Vec3 p, Vec3 r, Vec3 s, int m, ModelMesh mesh, boolean collision, ModelFunction function) { this(id, owner, stamp, p, r, s, m, mesh, collision, function, ModelAnimation.NONE); }
    public ModelCuboid transform(Vec3 nextPosition, Vec3 nextRotation, Vec3 nextSize) { return new ModelCuboid(id, owner, stamp, nextPosition, nextRotation, nextSize, material, mesh, collision, function, animation); }
    public ModelCuboid texture(int next) { return new ModelCuboid(id, owner, stamp, position, rotation, size, next, mesh.material(null, ModelPrimitives.legacy(next)), collision, function, animation); }
    public ModelCuboid geometry(ModelMesh next) { return new ModelCuboid(id, owner, stamp, position, rotation, size, material, next, collision, function, animation); }
    /**
     * Enabling collision rebuilds the animation with its third component forced to false and keeps
     * the other four components. Disabling it keeps the animation as is. behavior() applies the
     * same rule whenever the new kind is not NONE.
     */
    public ModelCuboid hitbox(boolean next) { return new ModelCuboid(id, owner, stamp, position, rotation, size, material, mesh, next, function, next ? new ModelAnimation(animation.clips(), animation.active(), false, animation.speed(), animation.epoch()) : animation); }
    public ModelCuboid behavior(ModelFunction next) { return new ModelCuboid(id, owner, stamp, position, rotation, size, material, mesh, collision, next, next.kind() != ModelFunction.Kind.NONE ? new ModelAnimation(animation.clips(), animation.active(), false, animation.speed(), animation.epoch()) : animation); }
    public ModelCuboid animate(ModelAnimation next) { return new ModelCuboid(id, owner, stamp, position, rotation, size, material, mesh, collision, function, next); }
    public Vec3 world(Vec3 local) { return world(local, orientation()); }
    /**
     * Scales the point per axis by size, rotates it by q, then applies it to position. For
     * example, local (0.5, 0, 0) with size (4, 1, 1) and zero rotation lands 2 units along the
     * first axis. Callers pass q in so a loop builds it once.
     */
    private Vec3 world(Vec3 local, Quaternionf q) { Vector3f v = q.transform(new Vector3f((float) (local.f_82479_ * size.f_82479_), (float) (local.f_82480_ * size.f_82480_), (float) (local.f_82481_ * size.f_82481_))); return position.m_82520_(v.x, v.y, v.z); }
    /**
     * Inverse of world: it undoes the rotation of the offset from position with the conjugate,
     * then divides by size per axis, which valid() keeps at MIN_SIZE or above.
     */
    public Vec3 local(Vec3 value) { Vec3 d = value.m_82546_(position); Vector3f p = orientation().conjugate().transform(new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_)); return new Vec3(p.x / size.f_82479_, p.y / size.f_82480_, p.z / size.f_82481_); }
    public List<Vec3> worldVertices() { Quaternionf q = orientation(); return mesh.vertices().stream().map(v -> world(v, q)).toList(); }
    /**
     * Rotation is in degrees and is applied in XYZ order, and door posing reads angles back with
     * getEulerAnglesXYZ to match.
     */
    public Quaternionf orientation() { return new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.f_82479_), (float) Math.toRadians(rotation.f_82480_), (float) Math.toRadians(rotation.f_82481_)); }
    public static boolean finite(Vec3 value) { return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_); }
    /**
     * The second position component gets a looser bound than the other two, and rotation may reach
     * 36,000 degrees per axis. Scaled geometry must fit MAX_SIZE. With size 32, a vertex at 0.5
     * gives 16 and passes, while 1.5 gives 48 and fails. An anchor of 4 with size 10 gives 40 and
     * fails.
     */
    public boolean valid() { return id != null && owner != null && finite(position) && finite(rotation) && finite(size) && Math.abs(position.f_82479_) <= 29_999_984 && Math.abs(position.f_82481_) <= 29_999_984 && Math.abs(position.f_82480_) <= 30_000_000 && Math.abs(rotation.f_82479_) <= 36_000 && Math.abs(rotation.f_82480_) <= 36_000 && Math.abs(rotation.f_82481_) <= 36_000 && size.f_82479_ >= MIN_SIZE && size.f_82480_ >= MIN_SIZE && size.f_82481_ >= MIN_SIZE && size.f_82479_ <= MAX_SIZE && size.f_82480_ <= MAX_SIZE && size.f_82481_ <= MAX_SIZE && material >= 0 && material < MATERIALS && mesh != null && mesh.valid() && function != null && function.valid() && animation != null && animation.valid() && Math.abs(function.anchor().f_82479_ * size.f_82479_) <= MAX_SIZE && Math.abs(function.anchor().f_82480_ * size.f_82480_) <= MAX_SIZE && Math.abs(function.anchor().f_82481_ * size.f_82481_) <= MAX_SIZE && mesh.vertices().stream().allMatch(v -> Math.abs(v.f_82479_ * size.f_82479_) <= MAX_SIZE && Math.abs(v.f_82480_ * size.f_82480_) <= MAX_SIZE && Math.abs(v.f_82481_ * size.f_82481_) <= MAX_SIZE); }
    /**
     * The first world vertex seeds both corners, so the mesh needs at least one vertex.
     */
    public AABB bounds() { Quaternionf q = orientation(); Vec3 low = world(mesh.vertices().get(0), q), high = low; for (Vec3 vertex : mesh.vertices()) { Vec3 p = world(vertex, q); low = new Vec3(Math.min(low.f_82479_, p.f_82479_), Math.min(low.f_82480_, p.f_82480_), Math.min(low.f_82481_, p.f_82481_)); high = new Vec3(Math.max(high.f_82479_, p.f_82479_), Math.max(high.f_82480_, p.f_82480_), Math.max(high.f_82481_, p.f_82481_)); } return new AABB(low, high); }
    /**
     * Faces are fanned from their first index, so [a, b, c, d] tests (a, b, c) and (a, c, d), and
     * faces under three indices test nothing. The result is the smallest rayTriangle value, or
     * positive infinity if no triangle is tested.
     */
    public double intersect(Vec3 origin, Vec3 direction) { List<Vec3> vertices = worldVertices(); double near = Double.POSITIVE_INFINITY; for (ModelMesh.Face face : mesh.faces()) for (int i = 1; i < face.indices().size() - 1; i++) near = Math.min(near, ModelMesh.rayTriangle(origin, direction, vertices.get(face.indices().get(0)), vertices.get(face.indices().get(i)), vertices.get(face.indices().get(i + 1)))); return near; }
    /**
     * Material 0 and any index outside 1 to 5 fall to the default block state.
     */
    public static BlockState block(int material) { return switch (material) { case 1 -> Blocks.f_50705_.m_49966_(); case 2 -> Blocks.f_50076_.m_49966_(); case 3 -> Blocks.f_50542_.m_49966_(); case 4 -> Blocks.f_50505_.m_49966_(); case 5 -> Blocks.f_50058_.m_49966_(); default -> Blocks.f_50069_.m_49966_(); }; }
    /**
     * floorMod keeps the key in range for any int, so -1 maps to 5 and 7 maps to 1.
     */
    public static String materialKey(int material) { return "model.material." + Math.floorMod(material, MATERIALS); }
    public CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128362_("id", id); t.m_128362_("owner", owner); t.m_128356_("stamp", stamp); put(t, "p", position); put(t, "r", rotation); put(t, "s", size); t.m_128405_("material", material); t.m_128365_("mesh", mesh.save()); t.m_128379_("collision", collision); t.m_128365_("function", function.save()); t.m_128365_("animation", animation.save()); return t; }
    private static void put(CompoundTag t, String key, Vec3 v) { t.m_128347_(key + "x", v.f_82479_); t.m_128347_(key + "y", v.f_82480_); t.m_128347_(key + "z", v.f_82481_); }
    private static Vec3 get(CompoundTag t, String key) { return new Vec3(t.m_128459_(key + "x"), t.m_128459_(key + "y"), t.m_128459_(key + "z")); }
    /**
     * Returns null if the id or owner check fails, if valid() fails, or if the id is NONE. A null
     * from ModelFunction.load or ModelAnimation.load also ends in null, because valid() requires
     * both.
     */
    public static ModelCuboid load(CompoundTag t) { if (!t.m_128403_("id") || !t.m_128403_("owner")) return null; ModelMesh mesh = t.m_128441_("mesh") ? ModelMesh.load(t.m_128469_("mesh")) : ModelPrimitives.cube(t.m_128451_("material")); ModelCuboid m = new ModelCuboid(t.m_128342_("id"), t.m_128342_("owner"), t.m_128454_("stamp"), get(t, "p"), get(t, "r"), get(t, "s"), t.m_128451_("material"), mesh, t.m_128471_("collision"), ModelFunction.load(t.m_128469_("function")), ModelAnimation.load(t.m_128469_("animation"))); return m.valid() && !m.id.equals(NONE) ? m : null; }
    public static void writeVector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
    public static Vec3 readVector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    /**
     * The field order must match read() exactly.
     */
    public void write(FriendlyByteBuf b) { b.m_130077_(id); b.m_130077_(owner); b.writeLong(stamp); writeVector(b, position); writeVector(b, rotation); writeVector(b, size); b.m_130130_(material); mesh.write(b); b.writeBoolean(collision); function.write(b); animation.write(b); }
    /**
     * An invalid cuboid throws IllegalArgumentException here, but a NONE id is not rejected.
     */
    public static ModelCuboid read(FriendlyByteBuf b) { ModelCuboid m = new ModelCuboid(b.m_130259_(), b.m_130259_(), b.readLong(), readVector(b), readVector(b), readVector(b), b.m_130242_(), ModelMesh.read(b), b.readBoolean(), ModelFunction.read(b), ModelAnimation.read(b)); if (!m.valid()) throw new IllegalArgumentException("Invalid model transform"); return m; }
}
