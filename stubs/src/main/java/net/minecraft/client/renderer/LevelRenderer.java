// Stand-in for Minecraft's LevelRenderer: the static box helpers that emit line and filled-box vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class LevelRenderer {
    /** The 12 edges of a box, each as two corners; a corner's digits pick min (0) or max (1) for x, y, z. */
    private static final String[] BOX_EDGES = {"000-100", "000-010", "000-001", "100-110", "110-010", "010-011",
            "011-001", "001-101", "101-100", "011-111", "101-111", "110-111"};
    /** Corners of the filled box's triangle strip, with repeated corners joining the faces. */
    private static final String FILLED_BOX_STRIP = "000 000 000 001 010 011 011 001 111 101 101 100 111 110 110 100 "
            + "010 000 000 100 001 101 101 010 010 011 110 111 111 111";

    /** Two vertices per edge, 24 in all, each with the edge direction as its normal. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
            float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.last();
        double[][] bounds = {{box.minX, box.maxX}, {box.minY, box.maxY}, {box.minZ, box.maxZ}};
        for (String edge : BOX_EDGES) {
            String from = edge.substring(0, 3);
            String to = edge.substring(4);
            float nx = to.charAt(0) - from.charAt(0);
            float ny = to.charAt(1) - from.charAt(1);
            float nz = to.charAt(2) - from.charAt(2);
            for (String corner : new String[] {from, to}) {
                consumer.addVertex(pose, corner(bounds, corner, 0), corner(bounds, corner, 1), corner(bounds, corner, 2))
                        .setColor(red, green, blue, alpha)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    public static void addChainedFilledBoxVertices(PoseStack poseStack, VertexConsumer consumer,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        double[][] bounds = {{minX, maxX}, {minY, maxY}, {minZ, maxZ}};
        for (String corner : FILLED_BOX_STRIP.split(" ")) {
            consumer.addVertex(matrix, corner(bounds, corner, 0), corner(bounds, corner, 1), corner(bounds, corner, 2))
                    .setColor(red, green, blue, alpha);
        }
    }

    private static float corner(double[][] bounds, String corner, int axis) {
        return (float) bounds[axis][corner.charAt(axis) - '0'];
    }
}
