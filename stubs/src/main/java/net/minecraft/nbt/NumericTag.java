// Stand-in for Minecraft's NumericTag: a number tag readable as any primitive.
package net.minecraft.nbt;

/**
 * Holds the number once; the primitive readers convert it as the game does (floating tags
 * round down to whole numbers in their own overrides). Two numeric tags are equal when they are
 * of the same type and hold the same value.
 */
public abstract class NumericTag implements Tag {
    private final Number data;

    protected NumericTag(Number data) {
        this.data = data;
    }

    public long getAsLong() {
        return data.longValue();
    }

    public int getAsInt() {
        return data.intValue();
    }

    public byte getAsByte() {
        return (byte) getAsInt();
    }

    public double getAsDouble() {
        return data.doubleValue();
    }

    public float getAsFloat() {
        return data.floatValue();
    }

    public Number getAsNumber() {
        return data;
    }

    /** Numbers are immutable, so a numeric tag is its own copy. */
    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data.toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
