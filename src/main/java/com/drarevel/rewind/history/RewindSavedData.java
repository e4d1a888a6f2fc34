package com.drarevel.rewind.history;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All rewind history of a world: one history per player, online or not, and the shared explosion
 * history. It lives in the overworld's data storage as "rewind_history", so it survives restarts;
 * callers mark it dirty after each change so the game writes it at its next save.
 */
public final class RewindSavedData extends SavedData {
    private static final String NAME = "rewind_history";

    private final Map<UUID, PlayerHistory> players = new HashMap<>();
    private PlayerHistory explosions = new PlayerHistory();

    private RewindSavedData() {
    }

    /** The server's single instance, loaded from the world on first use or created empty. */
    public static RewindSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RewindSavedData::new, RewindSavedData::load, null), NAME);
    }

    /** The player's history, created empty on first use. */
    public PlayerHistory history(UUID playerId) {
        return players.computeIfAbsent(playerId, id -> new PlayerHistory());
    }

    /** The shared history of recorded explosions. */
    public PlayerHistory explosions() {
        return explosions;
    }

    /** Every player's history, including players who are offline. */
    public Collection<PlayerHistory> playerHistories() {
        return players.values();
    }

    /**
     * Player histories go in a list keyed by UUID; each history keeps its undo and redo lists, and
     * each transaction its name and pin.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        players.forEach((playerId, history) -> {
            CompoundTag entry = history.save(provider);
            entry.putUUID("player", playerId);
            list.add(entry);
        });
        tag.put("players", list);
        tag.put("explosions", explosions.save(provider));
        return tag;
    }

    private static RewindSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        RewindSavedData data = new RewindSavedData();
        ListTag list = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // An entry without a player id cannot be given back to anyone, so it is skipped.
            if (entry.hasUUID("player")) data.players.put(entry.getUUID("player"), PlayerHistory.load(entry, provider));
        }
        data.explosions = PlayerHistory.load(tag.getCompound("explosions"), provider);
        return data;
    }
}
