// Stand-in for Minecraft's Window: a fixed 1280x720 framebuffer at GUI scale 2 (640x360 GUI units).
package com.mojang.blaze3d.platform;

public final class Window {
    /** Handle passed to InputConstants.isKeyDown; the stand-in has one window. */
    public static final long HANDLE = 1L;

    private final int width;
    private final int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return HANDLE;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
