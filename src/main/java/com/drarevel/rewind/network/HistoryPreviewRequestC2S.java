/*
 * Client-to-server request asking the server to preview one history transaction, identified by
 * UUID, for the sending player. The codec writes and reads only that UUID, and handle passes the
 * sender and the id to RewindHistoryManager.previewHistory.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryPreviewRequestC2S(UUID transactionId) implements CustomPacketPayload {
    public static final Type<HistoryPreviewRequestC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rewind", "history_preview_request")
    );
    /**
     * writeUUID puts the id on the wire as two longs, so the payload is a fixed 16 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryPreviewRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeUUID(packet.transactionId),
            buffer -> new HistoryPreviewRequestC2S(buffer.readUUID())
    );

    public static void handle(HistoryPreviewRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.previewHistory((ServerPlayer) context.player(), packet.transactionId());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
