/*
 * Builds simple unit-sized meshes, each fitting inside a box from -0.5 to 0.5 on every axis, as a
 * vertex list plus faces that index into it. Every face of one mesh gets the same surface, and
 * cube() is a shortcut that wraps a numeric material code via legacy().
 */
package com.drarevel.rewind.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class ModelPrimitives {

    public enum Kind {CUBE, SPHERE, CYLINDER, CONE, PLANE, TORUS}

    public static ModelMesh cube(int material) {
        return create(Kind.CUBE, 8, legacy(material));
    }

    /**
     * Codes 1 to 5 pick a block name and any other code falls back to stone.
     */
    public static ModelMesh.Surface legacy(int material) {
        return new ModelMesh.Surface(switch (material) {
            case 1 -> "minecraft:oak_planks";
            case 2 -> "minecraft:bricks";
            case 3 -> "minecraft:white_concrete";
            case 4 -> "minecraft:black_concrete";
            case 5 -> "minecraft:glass";
            default -> "minecraft:stone";
        }, 6, 1.0);
    }

    /**
     * For example, segments 10 becomes 12, segments 20 becomes 16, and zero or negative counts
     * become 8.
     */
    public static ModelMesh create(Kind kind, int segments, ModelMesh.Surface material) {
        // segment count is snapped to 8, 12 or 16
        int n = segments <= 8 ? 8 : segments <= 12 ? 12 : 16;
        List<Vec3> v = new ArrayList<>();
        List<ModelMesh.Face> f = new ArrayList<>();

        if (kind == Kind.CUBE) {
            // A corner's index is x*4 + y*2 + z, which is the numbering the six quads below rely
            // on.
            for (int x = 0; x < 2; x++)
                for (int y = 0; y < 2; y++)
                    for (int z = 0; z < 2; z++) v.add(new Vec3(x - 0.5, y - 0.5, z - 0.5));
            for (int[] ids : new int[][]{
                    {1, 5, 7, 3}, {4, 0, 2, 6}, {5, 4, 6, 7},
                    {0, 1, 3, 2}, {3, 7, 6, 2}, {0, 4, 5, 1}})
                face(f, material, ids);

        } else if (kind == Kind.PLANE) {
            v.addAll(List.of(
                    new Vec3(-.5, 0, -.5),
                    new Vec3(-.5, 0, .5),
                    new Vec3(.5, 0, .5),
                    new Vec3(.5, 0, -.5)));
            face(f, material, 0, 1, 2, 3);

        } else if (kind == Kind.SPHERE) {
            // With n = 8 there are 4 rings: pole 0, three latitude rings of 8 at indices 1 to 24,
            // and the bottom pole at 25.
            int rings = n / 2;
            v.add(new Vec3(0, .5, 0));
            for (int j = 1; j < rings; j++)
                for (int i = 0; i < n; i++) {
                    double p = j * Math.PI / rings, a = i * 2 * Math.PI / n;
                    v.add(new Vec3(.5 * Math.sin(p) * Math.cos(a), .5 * Math.cos(p), .5 * Math.sin(p) * Math.sin(a)));
                }
            int bottom = v.size();
            v.add(new Vec3(0, -.5, 0));
            // Each column gets a top fan triangle, rings - 2 quads between latitude rings, and a
            // bottom triangle, so n = 8 gives 32 faces.
            for (int i = 0; i < n; i++) {
                int next = (i + 1) % n;
                face(f, material, 0, 1 + next, 1 + i);
                for (int j = 0; j < rings - 2; j++) {
                    int a = 1 + j * n + i, b = 1 + j * n + next;
                    face(f, material, a, b, b + n, a + n);
                }
                face(f, material, bottom, 1 + (rings - 2) * n + i, 1 + (rings - 2) * n + next);
            }

        } else if (kind == Kind.TORUS) {
            // The tube centre sits at radius 0.35 with tube radius 0.15, so the outer edge reaches
            // 0.5. Vertex (i, j) is stored at i * ring + j.
            int ring = n / 2;
            for (int i = 0; i < n; i++)
                for (int j = 0; j < ring; j++) {
                    double a = i * 2 * Math.PI / n, b = j * 2 * Math.PI / ring, r = .35 + .15 * Math.cos(b);
                    v.add(new Vec3(r * Math.cos(a), .15 * Math.sin(b), r * Math.sin(a)));
                }
            // Both indices wrap with modulo so the last quads join back to the first row and
            // column.
            for (int i = 0; i < n; i++)
                for (int j = 0; j < ring; j++)
                    face(f, material, i * ring + j, i * ring + (j + 1) % ring,
                            (i + 1) % n * ring + (j + 1) % ring, (i + 1) % n * ring + j);

        } else {
            // cylinder and cone share the bottom ring and the two centre points
            for (int i = 0; i < n; i++) {
                double a = i * 2 * Math.PI / n;
                v.add(new Vec3(.5 * Math.cos(a), -.5, .5 * Math.sin(a)));
            }
            if (kind == Kind.CYLINDER)
                for (int i = 0; i < n; i++) {
                    Vec3 p = v.get(i);
                    v.add(new Vec3(p.f_82479_, .5, p.f_82481_));
                }
            // top is n for a cone and 2n for a cylinder, and bottom always follows it.
            int top = v.size();
            v.add(new Vec3(0, .5, 0));
            int bottom = v.size();
            v.add(new Vec3(0, -.5, 0));
            for (int i = 0; i < n; i++) {
                int next = (i + 1) % n;
                // The bottom cap fan comes first, then either cone triangles to the apex or
                // cylinder side quads plus top cap triangles, so an 8-sided cylinder has 18
                // vertices and 24 faces.
                face(f, material, bottom, i, next);
                if (kind == Kind.CONE) face(f, material, i, top, next);
                else {
                    face(f, material, i, i + n, next + n, next);
                    face(f, material, top, next + n, i + n);
                }
            }
        }

        return new ModelMesh(v, f);
    }

    /**
     * Boxes the vertex indices into a list, in the order given, for one face.
     */
    private static void face(List<ModelMesh.Face> f, ModelMesh.Surface s, int... ids) {
        f.add(new ModelMesh.Face(Arrays.stream(ids).boxed().toList(), s));
    }
}
