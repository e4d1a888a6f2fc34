/*
 * Lets a client push new server-side rewind settings, which are written into the config after a
 * permission check and range clamping. The handler ignores the packet unless the sender has
 * permission level 2 or owns the singleplayer world. It then stores each value and trims stored
 * history to the new limit.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.history.RewindHistoryManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerSettingsC2S(
        boolean recordExplosions,
        boolean requireSurvivalBlocks,
        boolean worldChangeProtection,
        boolean allowFreecam,
        double breakGroupSeconds,
        int maxHistory,
        int maxBlocks) implements CustomPacketPayload {

    public static final Type<ServerSettingsC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "server_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSettingsC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> encode(packet, buffer),
                    buffer -> decode(buffer));

    public static void encode(ServerSettingsC2S packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.recordExplosions);
        buffer.writeBoolean(packet.requireSurvivalBlocks);
        buffer.writeBoolean(packet.worldChangeProtection);
        buffer.writeBoolean(packet.allowFreecam);
        buffer.writeDouble(packet.breakGroupSeconds);
        buffer.writeVarInt(packet.maxHistory);
        buffer.writeVarInt(packet.maxBlocks);
    }

    public static ServerSettingsC2S decode(FriendlyByteBuf buffer) {
        return new ServerSettingsC2S(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    public static void handle(ServerSettingsC2S packet, IPayloadContext context) {
        ServerPlayer sender = (ServerPlayer) context.player();
        // Senders without permission are dropped silently, with no reply and no config change.
        if (!sender.hasPermissions(2) && !sender.server.isSingleplayerOwner(sender.getGameProfile())) {
            return;
        }

        RewindConfig.RECORD_EXPLOSIONS.set(packet.recordExplosions);
        RewindConfig.REQUIRE_SURVIVAL_BLOCKS.set(packet.requireSurvivalBlocks);
        RewindConfig.WORLD_CHANGE_PROTECTION.set(packet.worldChangeProtection);
        RewindConfig.ALLOW_FREECAM.set(packet.allowFreecam);
        // Math.max and Math.min pass NaN through, so any non-finite input is replaced with 1.5
        // first. The clamp then maps 20.0 to 10.0 and 0.1 to 0.25.
        double breakGroupSeconds = Double.isFinite(packet.breakGroupSeconds) ? packet.breakGroupSeconds : 1.5D;
        RewindConfig.BREAK_GROUP_SECONDS.set(Math.max(0.25D, Math.min(10.0D, breakGroupSeconds)));
        // Clamped to the range 1 to 1000, so 0 becomes 1 and 5000 becomes 1000.
        RewindConfig.MAX_HISTORY.set(Math.max(1, Math.min(1000, packet.maxHistory)));
        // One clamped limit, from 64 to 1,000,000, sets both the recording and explosion caps, so
        // a request of 10 stores 64 in each.
        int blockLimit = Math.max(64, Math.min(1_000_000, packet.maxBlocks));
        RewindConfig.MAX_RECORDING_BLOCKS.set(blockLimit);
        RewindConfig.MAX_EXPLOSION_BLOCKS.set(blockLimit);
        // Reads MAX_HISTORY back after setting it, so trimming uses the clamped limit rather than
        // the raw packet value.
        RewindHistoryManager.trimHistory(sender.server, RewindConfig.MAX_HISTORY.get());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
