// Stand-in for Minecraft's DataComponentType: a typed item component key, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    /**
     * Uses plain functions here; Minecraft's component types use a Codec and StreamCodec.
     */
    private final Function<T, Tag> writer;
    private final Function<Tag, T> reader;

    DataComponentType(ResourceLocation id, Function<T, Tag> writer, Function<Tag, T> reader) {
        this.id = id;
        this.writer = writer;
        this.reader = reader;
    }

    public ResourceLocation id() {
        return id;
    }

    public Tag write(T value) {
        return writer.apply(value);
    }

    // nullable
    public T read(Tag tag) {
        return reader.apply(tag);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
