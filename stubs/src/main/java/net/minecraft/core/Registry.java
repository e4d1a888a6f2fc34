// Stand-in for Minecraft's Registry: id <-> value <-> numeric id lookups.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    // nullable
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    // nullable
    T byId(int id);

    // nullable
    T get(ResourceLocation id);

    // nullable
    T get(ResourceKey<T> key);

    Optional<T> getOptional(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    int size();

    /** Whether the value is listed in the tag (the stand-in keeps tag members in the registry). */
    boolean isInTag(TagKey<T> tag, T value);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    HolderLookup.RegistryLookup<T> asLookup();

    Holder<T> wrapAsHolder(T value);
}
