/*
 * Client-to-server request with no fields that asks the server to send the sending player's
 * history back. The codec writes nothing and decodes a new empty record, so receiving the payload
 * is the request. Handle passes the sender to RewindHistoryManager.sendHistory.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryRequestC2S() implements CustomPacketPayload {
    public static final Type<HistoryRequestC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rewind", "history_request")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {},
            buffer -> new HistoryRequestC2S()
    );

    public static void handle(HistoryRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.sendHistory((ServerPlayer) context.player());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
