// Stand-in for Minecraft's DoubleTag: an NBT double.
package net.minecraft.nbt;

/**
 * Unlike the game, 0.0 and -0.0 tags are not equal here.
 */
public final class DoubleTag extends NumericTag {
    private DoubleTag(double data) {
        super(data);
    }

    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public long getAsLong() {
        return (long) Math.floor(getAsDouble());
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(getAsDouble());
    }
}
