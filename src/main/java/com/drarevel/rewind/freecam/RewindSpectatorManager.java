/*
 * Lends players a spectator-mode freecam and returns them to where they started. Enabling captures
 * the player's dimension, position, rotation and game mode into an in-memory session keyed by
 * UUID, and also saves it to the player's persistent data. Disabling, logging out and server
 * shutdown restore the player from the session. A persisted copy found at login is restored as
 * well, which covers sessions that ended without any of those paths running. restore always
 * deletes the persisted copy, so each saved return point is used once.
 */
package com.drarevel.rewind.freecam;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.network.FreecamStateS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "rewind")
public final class RewindSpectatorManager {
    /**
     * Key in the player's persistent data for the saved copy of a session, which survives
     * restarts.
     */
    private static final String RETURN_TAG = "rewind_spectator_return";
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private RewindSpectatorManager() {
    }

    public static boolean isActive(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /** Freecam lends spectator mode: the rewind rules read the game mode the player returns to. */
    public static boolean isCreative(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? player.isCreative() : session.gameType == GameType.CREATIVE;
    }

    public static void setEnabled(ServerPlayer player, boolean enabled) {
        Session current = SESSIONS.get(player.getUUID());
        if (enabled) {
            if (current != null) {
                send(player, true, true, "message.rewind.freecam_on");
                return;
            }
            // Freecam requires the ALLOW_FREECAM setting, plus either creative mode or permission
            // level 2.
            if (!RewindConfig.ALLOW_FREECAM.get() || (!player.isCreative() && !player.hasPermissions(2))) {
                send(player, false, false, "message.rewind.freecam_denied");
                return;
            }
            Session session = Session.capture(player);
            SESSIONS.put(player.getUUID(), session);
            // The session is saved before the game mode changes, so a crash during freecam still
            // leaves a return point for onLogin.
            player.getPersistentData().put(RETURN_TAG, session.save());
            player.setGameMode(GameType.SPECTATOR);
            send(player, true, true, "message.rewind.freecam_on");
            return;
        }
        if (current != null) {
            SESSIONS.remove(player.getUUID());
            restore(player, current);
        }
        // The off message is sent even when no session was active.
        send(player, false, true, "message.rewind.freecam_off");
    }

    /**
     * Falls back to the overworld when the saved dimension is not loaded.
     */
    private static void restore(ServerPlayer player, Session session) {
        player.setGameMode(session.gameType);
        ServerLevel target = player.server.getLevel(session.dimension);
        if (target == null) target = player.server.overworld();
        player.teleportTo(target, session.x, session.y, session.z, session.yaw, session.pitch);
        player.getPersistentData().remove(RETURN_TAG);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag persistent = player.getPersistentData();
        // A persisted tag at login is restored directly, without ever being entered in SESSIONS.
        if (persistent.contains(RETURN_TAG, Tag.TAG_COMPOUND)) {
            restore(player, Session.load(persistent.getCompound(RETURN_TAG), player));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Restoring before logout means the player's saved position and game mode are the original
        // ones, not the spectator ones.
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            restore(player, session);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Players missing from the player list are skipped, but their persisted tag stays in place
        // for onLogin.
        for (Map.Entry<UUID, Session> entry : Map.copyOf(SESSIONS).entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) restore(player, entry.getValue());
        }
        SESSIONS.clear();
    }

    private static void send(ServerPlayer player, boolean active, boolean success, String messageKey) {
        PacketDistributor.sendToPlayer(player, new FreecamStateS2C(active, success, messageKey));
    }

    private record Session(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch, GameType gameType) {
        private static Session capture(ServerPlayer player) {
            return new Session(
                    player.level().dimension(),
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    player.getYRot(),
                    player.getXRot(),
                    player.gameMode.getGameModeForPlayer()
            );
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", dimension.location().toString());
            tag.putDouble("x", x);
            tag.putDouble("y", y);
            tag.putDouble("z", z);
            tag.putFloat("yaw", yaw);
            tag.putFloat("pitch", pitch);
            tag.putString("gameType", gameType.getName());
            return tag;
        }

        /**
         * Missing coordinates read as 0. An unparseable dimension falls back to the player's
         * current dimension, and an unknown game-type name falls back to CREATIVE.
         */
        private static Session load(CompoundTag tag, ServerPlayer fallback) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
            ResourceKey<Level> dimension = id == null ? fallback.level().dimension() : ResourceKey.create(Registries.DIMENSION, id);
            GameType gameType = GameType.byName(tag.getString("gameType"), GameType.CREATIVE);
            return new Session(dimension, tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
                    tag.getFloat("yaw"), tag.getFloat("pitch"), gameType);
        }
    }
}
