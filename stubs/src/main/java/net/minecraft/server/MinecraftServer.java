// Stand-in for Minecraft's MinecraftServer: levels by dimension, the player list, the tick loop and shutdown.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private int tickCount;
    private boolean running = true;
    // nullable: a dedicated server has no owner
    private GameProfile singleplayerProfile;

    /** A server with an (empty) overworld; more dimensions come from createLevel. */
    public MinecraftServer() {
        Bootstrap.bootStrap();
        this.playerList = new PlayerList(this);
        createLevel(Level.OVERWORLD);
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    // nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public int getTickCount() {
        return tickCount;
    }

    public GameType getDefaultGameType() {
        return GameType.SURVIVAL;
    }

    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    public boolean isDedicatedServer() {
        return singleplayerProfile == null;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    /** The op level from the op list, 4 for the singleplayer owner, otherwise 0. */
    public int getProfilePermissions(GameProfile profile) {
        int level = playerList.getOpLevel(profile);
        if (level >= 0) return level;
        return isSingleplayerOwner(profile) ? 4 : 0;
    }

    /** One server tick: ServerTickEvent.Pre, tick count +1, every level ticks, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /**
     * Shuts down as the game does: ServerStoppingEvent, every player logs out (and is saved), the
     * levels' saved data is written, then ServerStoppedEvent.
     */
    public void stopServer() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
