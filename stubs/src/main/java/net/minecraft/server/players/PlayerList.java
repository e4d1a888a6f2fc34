// Stand-in for Minecraft's PlayerList: online players, the op list, and each player's saved data.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /** The "playerdata" files: each player's saved tag by UUID. */
    private final Map<UUID, CompoundTag> playerData = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    // nullable
    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public void op(GameProfile profile) {
        ops.put(profile.getId(), server.getOperatorUserPermissionLevel());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** The op level of the profile, or -1 when it is not an op. */
    public int getOpLevel(GameProfile profile) {
        Integer level = ops.get(profile.getId());
        return level == null ? -1 : level;
    }

    /**
     * A player logs in: its saved data (if any) is read, it enters its level, then
     * PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = playerData.get(player.getUUID());
        ServerLevel level = player.serverLevel();
        if (saved != null) {
            player.load(saved);
            ServerLevel savedLevel = server.getLevel(ServerPlayer.savedDimension(saved));
            level = savedLevel != null ? savedLevel : server.overworld();
            player.setLevel(level);
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player logs out: PlayerLoggedOutEvent first, then its data is saved and it leaves. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    protected void save(ServerPlayer player) {
        playerData.put(player.getUUID(), player.saveWithoutId(new CompoundTag()));
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    /** Copies of the saved player files (host plumbing: keep them to start a later server from). */
    public Map<UUID, CompoundTag> getSavedPlayerData() {
        Map<UUID, CompoundTag> copy = new LinkedHashMap<>();
        playerData.forEach((id, tag) -> copy.put(id, tag.copy()));
        return copy;
    }

    /** Puts player files saved earlier in place, before anyone logs in (host plumbing for a restart). */
    public void loadSavedPlayerData(Map<UUID, CompoundTag> saved) {
        playerData.clear();
        saved.forEach((id, tag) -> playerData.put(id, tag.copy()));
    }
}
