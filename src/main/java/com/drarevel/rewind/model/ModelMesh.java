/*
 * Keeps a small polygon mesh with a block surface on each face, checks that it is well formed, and
 * converts it to and from NBT and network buffers. Both loaders cap the counts before building
 * lists and accept only meshes that pass valid(), so stored and received data obey the same rules.
 * Copy-style methods return new meshes with changed surfaces, shading or geometry, and a
 * ray-triangle test supports hit checks against faces.
 */
package com.drarevel.rewind.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Polygon mesh of vertices and triangle or quad faces, each face carrying its own
 * block surface.
 */
public record ModelMesh(List<Vec3> vertices, List<Face> faces, boolean smooth, String primitive, int detail) {
    /**
     * Per-mesh caps; both loaders enforce them before reading entries.
     */
    public static final int MAX_VERTICES = 2_048;
    public static final int MAX_FACES = 2_048;
    // Total face budget shared by all models in a level.
    public static final int WORLD_FACES = 8_192;

    /**
     * Builds a flat-shaded mesh with no primitive name and detail 0.
     */
    public ModelMesh(List<Vec3> vertices, List<Face> faces) {
        this(vertices, faces, false, "", 0);
    }

    /**
     * side must be 0 to 6, and repeat must be finite and between 0.125 and 16.
     */
    public record Surface(String block, int side, double repeat) {
        public static final Surface NONE = new Surface("rewind:untextured", 6, 1.0D);
        /**
         * Only the block name is compared, so a surface with side 0 and that block still counts as
         * untextured.
         */
        public boolean untextured() { return block.equals(NONE.block); }
        public boolean valid() {
            return block != null && block.length() <= 128 && ResourceLocation.m_135820_(block) != null
                    && side >= 0 && side <= 6 && Double.isFinite(repeat) && repeat >= 0.125D && repeat <= 16.0D;
        }
    }

    public record Face(List<Integer> indices, Surface surface) {
        /**
         * Copies the indices into an unmodifiable list, which fails on null entries.
         */
        public Face { indices = List.copyOf(indices); }
    }

    public ModelMesh {
        vertices = List.copyOf(vertices);
        faces = List.copyOf(faces);
    }

    /**
     * The count, primitive-length and detail checks run before any vertex or face is looked at.
     */
    public boolean valid() {
        if (vertices.size() < 3 || vertices.size() > MAX_VERTICES || faces.isEmpty() || faces.size() > MAX_FACES
                || primitive == null || primitive.length() > 16 || detail < 0 || detail > 64) return false;
        // Every coordinate must be finite and within 4 of the origin on each axis.
        for (Vec3 v : vertices) if (v == null || !ModelCuboid.finite(v) || Math.max(Math.abs(v.f_82479_), Math.max(Math.abs(v.f_82480_), Math.abs(v.f_82481_))) > 4.0D) return false;
        Set<Integer> used = new HashSet<>();
        for (Face f : faces) {
            // A face needs 3 or 4 distinct indices and a valid surface.
            if (f == null || f.surface == null || !f.surface.valid() || f.indices.size() < 3 || f.indices.size() > 4
                    || new HashSet<>(f.indices).size() != f.indices.size()) return false;
            for (int i : f.indices) { if (i < 0 || i >= vertices.size()) return false; used.add(i); }
            Vec3 a = vertices.get(f.indices.get(0));
            // The face is split into a fan from its first vertex; a quad 0,1,2,3 tests the
            // triangles (0,1,2) and (0,2,3), and a triangle whose cross product has squared length
            // below 1e-14 is degenerate and rejects the mesh.
            for (int i = 1; i < f.indices.size() - 1; i++) {
                if (vertices.get(f.indices.get(i)).m_82546_(a).m_82537_(vertices.get(f.indices.get(i + 1)).m_82546_(a)).m_82556_() < 1.0E-14D) return false;
            }
        }
        // Each vertex must be used by at least one face, so stray vertices make the mesh invalid.
        return used.size() == vertices.size();
    }

    /** Undirected unique mesh edges in first-seen order. */
    public List<int[]> edges() {
        // The key puts the smaller index in the high 32 bits and the larger in the low bits, so
        // edges 3-5 and 5-3 share a key; the stored pair keeps the direction seen first.
        Map<Long, int[]> result = new LinkedHashMap<>();
        for (Face f : faces) for (int j = 0; j < f.indices.size(); j++) {
            int a = f.indices.get(j);
            int b = f.indices.get((j + 1) % f.indices.size());
            result.putIfAbsent((long) Math.min(a, b) << 32 | Math.max(a, b), new int[] {a, b});
        }
        return List.copyOf(result.values());
    }

    /**
     * A null selection retextures every face; indices are positions in the face list.
     */
    public ModelMesh material(Set<Integer> selected, Surface value) {
        List<Face> result = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            result.add(selected == null || selected.contains(i) ? new Face(f.indices, value) : f);
        }
        return new ModelMesh(vertices, result, smooth, primitive, detail);
    }

    public ModelMesh shading(boolean value) { return new ModelMesh(vertices, faces, value, primitive, detail); }
    /**
     * Editing clears the primitive name and detail, so the result no longer counts as a generated
     * primitive.
     */
    public ModelMesh edited(List<Vec3> v, List<Face> f) { return new ModelMesh(v, f, smooth, "", 0); }
    /**
     * Regenerating a shape needs a primitive name and one shared surface on all faces.
     */
    public boolean canRetessellate() { return !primitive.isEmpty()
            && faces.stream().allMatch(f -> f.surface.equals(faces.get(0).surface)); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag vs = new ListTag(); ListTag fs = new ListTag();
        for (Vec3 v : vertices) { CompoundTag p = new CompoundTag(); p.m_128347_("x", v.f_82479_); p.m_128347_("y", v.f_82480_); p.m_128347_("z", v.f_82481_); vs.add(p); }
        for (Face f : faces) {
            CompoundTag p = new CompoundTag();
            p.m_128385_("v", f.indices.stream().mapToInt(i -> i).toArray());
            p.m_128359_("block", f.surface.block); p.m_128405_("side", f.surface.side); p.m_128347_("repeat", f.surface.repeat);
            fs.add(p);
        }
        t.m_128365_("vertices", vs); t.m_128365_("faces", fs); t.m_128379_("smooth", smooth);
        t.m_128359_("primitive", primitive); t.m_128405_("detail", detail); return t;
    }

    public static ModelMesh load(CompoundTag t) {
        ListTag vs = t.m_128437_("vertices", 10); ListTag fs = t.m_128437_("faces", 10);
        // Counts are capped before any entries are read; an over-limit or invalid mesh loads as
        // null.
        if (vs.size() > MAX_VERTICES || fs.size() > MAX_FACES) return null;
        List<Vec3> vertices = new ArrayList<>(); List<Face> faces = new ArrayList<>();
        for (int i = 0; i < vs.size(); i++) { CompoundTag v = vs.m_128728_(i); vertices.add(new Vec3(v.m_128459_("x"), v.m_128459_("y"), v.m_128459_("z"))); }
        for (int i = 0; i < fs.size(); i++) { CompoundTag f = fs.m_128728_(i); faces.add(new Face(Arrays.stream(f.m_128465_("v")).boxed().toList(), new Surface(f.m_128461_("block"), f.m_128451_("side"), f.m_128459_("repeat")))); }
        ModelMesh result = new ModelMesh(vertices, faces, t.m_128471_("smooth"), t.m_128461_("primitive"), t.m_128451_("detail"));
        if (!result.valid()) return null;
        // Data saved without a "primitive" key is passed to ModelPrimitives.identifyLegacy.
        return t.m_128441_("primitive") ? result : ModelPrimitives.identifyLegacy(result);
    }

    /**
     * The field order here must match read exactly.
     */
    public void write(FriendlyByteBuf b) {
        b.m_130130_(vertices.size()); for (Vec3 v : vertices) ModelCuboid.writeVector(b, v);
        b.m_130130_(faces.size());
        for (Face f : faces) {
            b.m_130130_(f.indices.size()); for (int i : f.indices) b.m_130130_(i);
            b.m_130072_(f.surface.block, 128); b.writeByte(f.surface.side); b.writeDouble(f.surface.repeat);
        }
        b.writeBoolean(smooth); b.m_130072_(primitive, 16); b.m_130130_(detail);
    }

    /**
     * Rejects negative or oversized counts before a list is sized from them.
     */
    private static int count(FriendlyByteBuf b, int max) {
        int n = b.m_130242_();
        if (n < 0 || n > max) throw new IllegalArgumentException("Mesh allocation limit");
        return n;
    }

    public static ModelMesh read(FriendlyByteBuf b) {
        int n = count(b, MAX_VERTICES); List<Vec3> vs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) vs.add(ModelCuboid.readVector(b));
        n = count(b, MAX_FACES); List<Face> fs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Up to 4 indices are read here; faces with fewer than 3 are rejected later by
            // valid().
            int k = count(b, 4); List<Integer> ids = new ArrayList<>(k);
            for (int j = 0; j < k; j++) ids.add(b.m_130242_());
            // The side is read as an unsigned byte (0 to 255), and valid() then narrows it to 0 to
            // 6.
            fs.add(new Face(ids, new Surface(b.m_130136_(128), b.readUnsignedByte(), b.readDouble())));
        }
        // Java evaluates the arguments left to right, reading smooth, primitive and detail in the
        // order write used.
        ModelMesh mesh = new ModelMesh(vs, fs, b.readBoolean(), b.m_130136_(16), b.m_130242_());
        if (!mesh.valid()) throw new IllegalArgumentException("Invalid model mesh");
        return mesh;
    }

    /**
     * Returns the distance along direction to the hit, scaled by direction's length, or positive
     * infinity if the ray is parallel (|det| < 1e-10), passes outside the triangle by its
     * barycentric u and v, or hits behind the origin (t < 0).
     */
    public static double rayTriangle(Vec3 origin, Vec3 direction, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 e1 = b.m_82546_(a), e2 = c.m_82546_(a), h = direction.m_82537_(e2);
        double det = e1.m_82526_(h);
        if (Math.abs(det) < 1.0E-10D) return Double.POSITIVE_INFINITY;
        Vec3 s = origin.m_82546_(a); double u = s.m_82526_(h) / det;
        if (u < 0.0D || u > 1.0D) return Double.POSITIVE_INFINITY;
        Vec3 q = s.m_82537_(e1); double v = direction.m_82526_(q) / det;
        if (v < 0.0D || u + v > 1.0D) return Double.POSITIVE_INFINITY;
        double t = e2.m_82526_(q) / det; return t >= 0.0D ? t : Double.POSITIVE_INFINITY;
    }
}
