// Stand-in for Minecraft's RenderSystem: GL state calls do nothing; the model-view stack is a real JOML stack.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);

    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void applyModelViewMatrix() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    /**
     * Stores nothing, unlike Minecraft, which keeps this projection for the shaders.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }
}
