// Stand-in for Minecraft's Style: text colour (the only style the stand-in keeps).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null);
    // nullable: no colour set
    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    // nullable
    public Integer getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb);
    }

    public boolean isEmpty() {
        return color == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && Objects.equals(color, other.color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }
}
