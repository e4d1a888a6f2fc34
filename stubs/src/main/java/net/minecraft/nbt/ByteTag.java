// Stand-in for Minecraft's ByteTag: an NBT byte (booleans are 0/1).
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    private ByteTag(byte data) {
        super(data);
    }

    public static ByteTag valueOf(byte data) {
        // This is not cached here, unlike the game's per-value cache.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }
}
