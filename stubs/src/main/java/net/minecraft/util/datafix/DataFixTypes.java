// Stand-in for Minecraft's DataFixTypes: the data-fixer kind of a saved file; the mod passes none, so no constants.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
