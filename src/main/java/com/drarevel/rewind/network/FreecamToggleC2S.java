/*
 * Client-to-server message carrying one boolean that is passed, with the sending player, to
 * RewindSpectatorManager.setEnabled. The codec writes and reads that boolean through encode and
 * decode, and handle applies the decoded flag on the server.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.freecam.RewindSpectatorManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FreecamToggleC2S(boolean enabled) implements CustomPacketPayload {
    public static final Type<FreecamToggleC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "freecam_toggle"));
    /**
     * The lambda swaps the codec's (buffer, packet) argument order to match encode's (packet,
     * buffer) signature. Decode must read exactly what encode writes, which is a single boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FreecamToggleC2S> STREAM_CODEC = StreamCodec.of((buffer, packet) -> encode(packet, buffer), FreecamToggleC2S::decode);

    public static void encode(FreecamToggleC2S packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled);
    }

    public static FreecamToggleC2S decode(FriendlyByteBuf buffer) {
        return new FreecamToggleC2S(buffer.readBoolean());
    }

    public static void handle(FreecamToggleC2S packet, IPayloadContext context) {
        // The cast relies on this handler running on the server, where the context player is a
        // ServerPlayer.
        RewindSpectatorManager.setEnabled((ServerPlayer) context.player(), packet.enabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
