// Stand-in for Minecraft's IdMapper: a dense value <-> int table (the global block state ids).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    public static final int DEFAULT = -1;
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();

    public void add(T value) {
        tToId.put(value, idToT.size());
        idToT.add(value);
    }

    public int getId(T value) {
        Integer id = tToId.get(value);
        return id == null ? DEFAULT : id;
    }

    // nullable
    public T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    public int size() {
        return idToT.size();
    }

    @Override
    public Iterator<T> iterator() {
        // A null that was added is returned here, while the game's IdMapper skips null entries
        // when iterating.
        return idToT.iterator();
    }
}
