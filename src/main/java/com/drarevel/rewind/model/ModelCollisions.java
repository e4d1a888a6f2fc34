/*
 * Adds collision boxes for stored model cuboids after the ordinary block collisions. append
 * gathers a level's models, from ModelSavedData on a server and from clientModels otherwise. It
 * keeps those with collision turned on whose bounds come near the query, then appends the boxes
 * that touch it. build rasterizes each model's triangles into column boxes. entry and boxes cache
 * those boxes per level and model id until the model's geometry changes.
 */
package com.drarevel.rewind.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ModelCollisions {
    /** Model lookup for levels that are not server levels; empty by default. */
    public static Function<Level, Collection<ModelCuboid>> clientModels = level -> List.of();

    /**
     * boxes stays null until boxes() builds it; bounds is taken when the entry is created.
     */
    private record Entry(ModelCuboid model, AABB bounds, List<AABB> boxes) {
    }

    /**
     * Levels are weak keys, so a level that is no longer referenced can drop its map.
     */
    private static final Map<Level, Map<UUID, Entry>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    public static Iterable<VoxelShape> collisions(CollisionGetter getter, Entity entity, AABB query) {
        // The lambda creates a new BlockCollisions on each iteration, so the result can be walked
        // more than once.
        Iterable<VoxelShape> vanilla = () -> new BlockCollisions(getter, entity, query, false, (pos, shape) -> shape);
        return append(getter, entity, query, vanilla);
    }

    public static Iterable<VoxelShape> append(Object source, Entity entity, AABB query, Iterable<VoxelShape> vanilla) {
        // Non-level sources, and entities for which either flag checked here is set, get only the
        // vanilla shapes, with no model lookup.
        if (!(source instanceof Level level) || entity != null && (entity.m_5833_() || entity.f_19794_)) return vanilla;
        Collection<ModelCuboid> saved = level instanceof ServerLevel server
                ? ModelSavedData.get(server).models()
                : clientModels.apply(level);
        if (saved.isEmpty()) return vanilla;
        List<VoxelShape> dynamic = new ArrayList<>();
        for (ModelCuboid stored : saved) {
            // On a server each model is resolved for the current game time before testing; clients
            // use the model as given.
            ModelCuboid resolved = level instanceof ServerLevel server ? ModelSavedData.get(server).effective(stored, server.m_46467_()) : stored;
            // Bounds grown by 0.04 give a cheap rejection before any boxes are fetched or built.
            if (!resolved.collision() || !entry(level, resolved).bounds().m_82400_(0.04D).m_82381_(query)) continue;
            for (AABB box : boxes(level, resolved)) if (box.m_82381_(query)) dynamic.add(Shapes.m_83064_(box));
        }
        if (dynamic.isEmpty()) return vanilla;
        // Vanilla shapes come first, then model shapes. Each iterator() call restarts both, but
        // the model list was computed once when append ran.
        return () -> new Iterator<>() {
            private final Iterator<VoxelShape> a = vanilla.iterator();
            private final Iterator<VoxelShape> b = dynamic.iterator();
            @Override public boolean hasNext() { return a.hasNext() || b.hasNext(); }
            @Override public VoxelShape next() { return a.hasNext() ? a.next() : b.next(); }
        };
    }

    /**
     * entry() guarantees that the level map and a current entry exist. The built list then
     * replaces that entry, so a model builds at most once until its geometry changes and entry()
     * returns one with null boxes.
     */
    public static List<AABB> boxes(Level level, ModelCuboid model) {
        Entry entry = entry(level, model);
        if (entry.boxes() != null) return entry.boxes();
        List<AABB> built = build(model);
        CACHE.get(level).put(model.id(), new Entry(model, entry.bounds(), built));
        return built;
    }

    private static Entry entry(Level level, ModelCuboid model) {
        Map<UUID, Entry> map = CACHE.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        Entry old = map.get(model.id());
        // A reference check covers the common case before the structural comparison.
        if (old != null && (old.model() == model || old.model().position().equals(model.position())
                && old.model().rotation().equals(model.rotation()) && old.model().size().equals(model.size())
                && old.model().mesh().vertices().equals(model.mesh().vertices())
                && old.model().mesh().faces().equals(model.mesh().faces()))) return old;
        // Reaching 512 entries clears the whole level map, so every model rebuilds its boxes on
        // next use.
        if (map.size() >= 512) map.clear();
        Entry entry = new Entry(model, model.bounds(), null);
        map.put(model.id(), entry);
        return entry;
    }

    /**
     * Rasterizes the mesh into footprint cells, each holding the vertical spans occupied by
     * geometry, so collision follows the visible shape.
     */
    public static List<AABB> build(ModelCuboid cuboid) {
        AABB bounds = cuboid.bounds();
        List<Vec3> vertices = cuboid.worldVertices();
        // Faces are fan-triangulated from their first index: [0,1,2,3] gives (0,1,2) and (0,2,3);
        // a face with fewer than three indices adds nothing.
        List<Vec3[]> triangles = new ArrayList<>();
        for (ModelMesh.Face face : cuboid.mesh().faces()) {
            for (int i = 1; i < face.indices().size() - 1; i++) {
                triangles.add(new Vec3[]{
                        vertices.get(face.indices().get(0)),
                        vertices.get(face.indices().get(i)),
                        vertices.get(face.indices().get(i + 1))});
            }
        }
        // Cell edge is the larger of 1/16 and the longer horizontal side divided by 32. Example: a
        // 4 by 2 footprint gives 0.125, so 32 by 16 cells; a 1 by 1 footprint gives 0.0625, so 16
        // by 16 cells.
        double target = Math.max(1D / 16D, Math.max(bounds.m_82362_(), bounds.m_82385_()) / 32D);
        int cellsX = Math.max(1, (int) Math.ceil(bounds.m_82362_() / target));
        int cellsZ = Math.max(1, (int) Math.ceil(bounds.m_82385_() / target));
        // A zero-length side is treated as 0.02, so a flat model still gets one cell.
        double sizeX = Math.max(0.02D, bounds.m_82362_()) / cellsX;
        double sizeZ = Math.max(0.02D, bounds.m_82385_()) / cellsZ;
        List<AABB> raw = new ArrayList<>();
        for (int cx = 0; cx < cellsX; cx++) {
            for (int cz = 0; cz < cellsZ; cz++) {
                double minX = bounds.f_82288_ + cx * sizeX;
                double minZ = bounds.f_82290_ + cz * sizeZ;
                List<double[]> spans = new ArrayList<>();
                // Only the cell centre is sampled, with a ray pointing straight up from 0.1 below
                // the bounds.
                for (double u : new double[]{0.5D}) {
                    for (double v : new double[]{0.5D}) {
                        Vec3 origin = new Vec3(minX + sizeX * u, bounds.f_82289_ - 0.1D, minZ + sizeZ * v);
                        List<Double> hits = new ArrayList<>();
                        for (Vec3[] tri : triangles) {
                            double hit = ModelMesh.rayTriangle(origin, new Vec3(0D, 1D, 0D), tri[0], tri[1], tri[2]);
                            if (Double.isFinite(hit)) hits.add(origin.f_82480_ + hit);
                        }
                        hits.sort(Double::compare);
                        List<Double> unique = new ArrayList<>();
                        for (double h : hits) {
                            // Hits within 1e-6 of the last kept hit are dropped, so a ray through
                            // a shared edge counts once.
                            if (unique.isEmpty() || h - unique.get(unique.size() - 1) > 1.0e-6D) unique.add(h);
                        }
                        // Hits pair up as entry and exit heights, and an odd last hit spans only
                        // itself. Each span is lowered by 0.005 and made at least 0.025 tall; hits
                        // 1.0 and 1.01 give [0.995, 1.025].
                        for (int i = 0; i < unique.size(); i += 2) {
                            double a = unique.get(i);
                            double b = i + 1 < unique.size() ? unique.get(i + 1) : a;
                            spans.add(new double[]{a - 0.005D, Math.max(a + 0.025D, b)});
                        }
                    }
                }
                // Add the vertical extent of each triangle clipped to this cell.
                for (Vec3[] tri : triangles) {
                    // Clipping to the four side planes keeps the triangle's part inside this
                    // column; its y range becomes a span padded like the ray spans.
                    List<Vec3> poly = List.of(tri);
                    poly = clip(poly, 0, minX, true);
                    poly = clip(poly, 0, minX + sizeX, false);
                    poly = clip(poly, 2, minZ, true);
                    poly = clip(poly, 2, minZ + sizeZ, false);
                    if (poly.isEmpty()) continue;
                    double a = Double.POSITIVE_INFINITY, b = Double.NEGATIVE_INFINITY;
                    for (Vec3 p : poly) {
                        a = Math.min(a, p.f_82480_);
                        b = Math.max(b, p.f_82480_);
                    }
                    spans.add(new double[]{a - 0.005D, Math.max(a + 0.025D, b)});
                }
                // Sorted spans merge when one starts within 0.001 of the current top. Example:
                // [0,1], [1.0005,2] and [3,4] give boxes 0 to 2 and 3 to 4.
                spans.sort(Comparator.comparingDouble(span -> span[0]));
                double a = Double.NaN, b = 0D;
                for (double[] span : spans) {
                    if (Double.isNaN(a)) { a = span[0]; b = span[1]; continue; }
                    if (span[0] <= b + 0.001D) { b = Math.max(b, span[1]); continue; }
                    raw.add(new AABB(minX, a, minZ, minX + sizeX, b, minZ + sizeZ));
                    a = span[0]; b = span[1];
                }
                if (!Double.isNaN(a)) raw.add(new AABB(minX, a, minZ, minX + sizeX, b, minZ + sizeZ));
            }
        }
        // Coalesce identical vertical runs across neighboring cells into fewer, larger AABBs.
        List<AABB> merged = new ArrayList<>();
        // raw is filled X outer and Z inner, so boxes along one Z column arrive in sequence. A box
        // extends the last merged one only when the X edges match, the two meet in Z and both Y
        // limits agree within 1e-6. A cell with several spans breaks the run.
        for (AABB box : raw) {
            if (!merged.isEmpty()) {
                AABB last = merged.get(merged.size() - 1);
                if (last.f_82288_ == box.f_82288_ && last.f_82291_ == box.f_82291_ && Math.abs(last.f_82293_ - box.f_82290_) < 1.0e-6D
                        && Math.abs(last.f_82289_ - box.f_82289_) < 1.0e-6D && Math.abs(last.f_82292_ - box.f_82292_) < 1.0e-6D) {
                    merged.set(merged.size() - 1, new AABB(last.f_82288_, last.f_82289_, last.f_82290_, last.f_82291_, last.f_82292_, box.f_82293_));
                    continue;
                }
            }
            merged.add(box);
        }
        // The cached list is unmodifiable, so callers cannot change it.
        return List.copyOf(merged);
    }

    /** Keeps the part of a convex polygon on one side of an axis plane. */
    private static List<Vec3> clip(List<Vec3> input, int axis, double bound, boolean above) {
        // Axis 0 tests X and any other value tests Z; points within 1e-7 of the plane count as
        // inside.
        if (input.isEmpty()) return input;
        List<Vec3> result = new ArrayList<>();
        Vec3 a = input.get(input.size() - 1);
        double av = (axis == 0 ? a.f_82479_ : a.f_82481_) - bound;
        boolean ai = above ? av >= -1.0e-7D : av <= 1.0e-7D;
        for (Vec3 b : input) {
            double bv = (axis == 0 ? b.f_82479_ : b.f_82481_) - bound;
            boolean bi = above ? bv >= -1.0e-7D : bv <= 1.0e-7D;
            // An edge that crosses the plane adds its crossing point at t = av/(av-bv); av -0.5
            // and bv 0.5 give the midpoint. Inside states differ, so the denominator is never
            // zero.
            if (ai != bi) result.add(a.m_165921_(b, av / (av - bv)));
            if (bi) result.add(b);
            a = b; av = bv; ai = bi;
        }
        return result;
    }
}
