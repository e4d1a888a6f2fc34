// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

/**
 * Unlike the game, 0.0f and -0.0f are not equal here.
 */
public final class FloatTag extends NumericTag {
    private FloatTag(float data) {
        super(data);
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(getAsFloat());
    }
}
