/*
 * Client-to-server request with no fields that asks the server to clear the sending player's
 * rewind history. The codec writes no bytes and always decodes a fresh empty record, so the
 * payload type is the whole message. Handle forwards the sender to
 * RewindHistoryManager.clearHistory.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryClearRequestC2S() implements CustomPacketPayload {
    public static final Type<HistoryClearRequestC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rewind", "history_clear_request")
    );
    /**
     * Both sides of the codec touch no bytes. Adding a field later means changing the encoder and
     * the decoder together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryClearRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {},
            buffer -> new HistoryClearRequestC2S()
    );

    public static void handle(HistoryClearRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.clearHistory((ServerPlayer) context.player());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
