/*
 * Moves the cursor to the opposite side of the window when it comes within a few units of an edge.
 * queue computes the target now, and flush performs the jump later. Only the latest queued target
 * is kept.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Moves the cursor to the opposite side of the window when it reaches an edge. */
final class ModelCursorWrap {
    private double[] pending;

    static double[] destination(double x, double y, double width, double height) {
        // With a width of 800, x of 2 or less goes to 792 and x of 797 or more goes to 8; null
        // means no wrap is needed.
        double nx = x <= 2.0 ? width - 8.0 : x >= width - 3.0 ? 8.0 : x;
        double ny = y <= 2.0 ? height - 8.0 : y >= height - 3.0 ? 8.0 : y;
        return nx == x && ny == y ? null : new double[]{nx, ny};
    }

    void queue(double x, double y) {
        Window w = Minecraft.m_91087_().m_91268_();
        pending = destination(x, y, w.m_85445_(), w.m_85446_());
    }

    void flush() {
        Minecraft mc = Minecraft.m_91087_();
        if (pending == null || !mc.m_91302_()) return;
        double[] target = pending;
        pending = null;
        Window w = mc.m_91268_();
        mc.f_91067_.m_91599_();
        // The queued target is rescaled by the ratio of the two window sizes before being passed
        // to GLFW.
        GLFW.glfwSetCursorPos(w.m_85439_(), target[0] * w.m_85443_() / w.m_85445_(),
            target[1] * w.m_85444_() / w.m_85446_());
    }

    void clear() { pending = null; }
}
