// Stand-in for Minecraft's DimensionDataStorage: keeps saved data by name; its files are CompoundTags the host carries across a restart.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /** The "files" on disk: name to {"data": ...}. */
    private final Map<String, CompoundTag> files = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** The kept instance, else the one read from its file, else a new one (which is kept). */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    // nullable
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            CompoundTag file = files.get(name);
            cached = file == null ? null : factory.deserializer().apply(file.getCompound("data").copy(), registries);
            cache.put(name, cached);
        }
        @SuppressWarnings("unchecked")
        T data = (T) cached;
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty instance to its file and marks it clean, as the game does when it saves. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null && data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), registries));
                files.put(name, file);
                data.setDirty(false);
            }
        });
    }

    /** Saves, then returns copies of all files (host plumbing: keep them to start a later server from). */
    public Map<String, CompoundTag> saveAll() {
        save();
        Map<String, CompoundTag> copy = new LinkedHashMap<>();
        files.forEach((name, tag) -> copy.put(name, tag.copy()));
        return copy;
    }

    /** Puts files saved earlier in place, before any data is read (host plumbing for a restart). */
    public void loadAll(Map<String, CompoundTag> saved) {
        cache.clear();
        files.clear();
        saved.forEach((name, tag) -> files.put(name, tag.copy()));
    }
}
