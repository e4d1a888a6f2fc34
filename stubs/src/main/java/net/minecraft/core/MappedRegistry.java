// Stand-in for Minecraft's MappedRegistry: the one registry implementation (ids, keys, numeric ids, tags).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.TagKey;

/**
 * Serves as both the plain and the defaulted registry: with a null default key, unknown lookups
 * give null or -1, otherwise the default entry, where the game uses separate classes for the two.
 * It never freezes, and most lookups first call Bootstrap.bootStrap(), which the game's registry
 * does not.
 */
public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // nullable
    private final ResourceLocation defaultKey;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> toLocation = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** Adds a value under an id; the next numeric id is its id. */
    public T register(ResourceLocation id, T value) {
        // Only the id is checked for duplicates, so registering one value under a second id
        // overwrites its numeric id, location and holder here, where the game rejects the
        // duplicate value.
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        toId.put(value, byId.size());
        byId.add(value);
        byLocation.put(id, value);
        toLocation.put(value, id);
        holders.put(value, new Holder.Reference<>(this, ResourceKey.create(key, id), value));
        return value;
    }

    /** Adds values to a tag (the stand-in's replacement for tag data files). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        // Tags only grow here, each call adding to the members already bound, where the game binds
        // each tag's whole member list at once.
        Set<T> members = tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
        Collections.addAll(members, values);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    // nullable
    private T defaultValue() {
        return defaultKey == null ? null : byLocation.get(defaultKey);
    }

    @Override
    // nullable
    public ResourceLocation getKey(T value) {
        Bootstrap.bootStrap();
        ResourceLocation id = toLocation.get(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Bootstrap.bootStrap();
        ResourceLocation id = toLocation.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    @Override
    public int getId(T value) {
        Bootstrap.bootStrap();
        Integer id = value == null ? null : toId.get(value);
        if (id != null) return id;
        T fallback = defaultValue();
        return fallback == null ? -1 : toId.get(fallback);
    }

    @Override
    // nullable
    public T byId(int id) {
        Bootstrap.bootStrap();
        return id >= 0 && id < byId.size() ? byId.get(id) : defaultValue();
    }

    @Override
    // nullable
    public T get(ResourceLocation id) {
        Bootstrap.bootStrap();
        T value = id == null ? null : byLocation.get(id);
        return value == null ? defaultValue() : value;
    }

    @Override
    // nullable
    public T get(ResourceKey<T> resourceKey) {
        return get(resourceKey == null ? null : resourceKey.location());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Bootstrap.bootStrap();
        return Optional.ofNullable(id == null ? null : byLocation.get(id));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        Bootstrap.bootStrap();
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        Bootstrap.bootStrap();
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public int size() {
        Bootstrap.bootStrap();
        return byId.size();
    }

    public Stream<T> stream() {
        Bootstrap.bootStrap();
        return byId.stream();
    }

    @Override
    public Iterator<T> iterator() {
        Bootstrap.bootStrap();
        return Collections.unmodifiableList(byId).iterator();
    }

    @Override
    public boolean isInTag(TagKey<T> tag, T value) {
        Bootstrap.bootStrap();
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Bootstrap.bootStrap();
        Set<T> members = tags.get(tag);
        if (members == null) return Optional.empty();
        List<Holder<T>> list = new ArrayList<>();
        for (T value : byId) if (members.contains(value)) list.add(holders.get(value));
        return Optional.of(new HolderSet.Named<>(tag, list));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Bootstrap.bootStrap();
        Holder.Reference<T> holder = holders.get(value);
        return holder != null ? holder : new Holder.Direct<>(value);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key;
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> resourceKey) {
                Bootstrap.bootStrap();
                T value = byLocation.get(resourceKey.location());
                return value == null ? Optional.empty() : Optional.of(holders.get(value));
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return registry.getTag(tag);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                Bootstrap.bootStrap();
                return byId.stream().map(holders::get);
            }
        };
    }
}
