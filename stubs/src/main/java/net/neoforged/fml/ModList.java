// Stand-in for NeoForge's ModList: which mod ids are loaded (the host can mark more).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(List.of("minecraft", "neoforge", "rewind"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public int size() {
        return loaded.size();
    }

    public List<String> getModIds() {
        return List.copyOf(loaded);
    }

    /** Host plumbing: pretend another mod (such as "create") is installed, or remove it again. */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) loaded.add(modId);
        else loaded.remove(modId);
    }
}
