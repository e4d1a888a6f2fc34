// Stand-in for Minecraft's Lighting: the item light setups, which change nothing without a GPU.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }
}
