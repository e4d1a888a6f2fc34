/*
 * Carries a client request to set a history transaction's custom name and pinned flag. The name is
 * limited to 48 characters on both encode and decode. handle passes the sender, transaction id,
 * name and flag to RewindHistoryManager.updateHistoryMetadata, which decides what to change.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryMetadataRequestC2S(UUID transactionId, String customName, boolean pinned) implements CustomPacketPayload {
    public static final Type<HistoryMetadataRequestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "history_metadata_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryMetadataRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    /**
     * The compact constructor replaces a null name with an empty string. Decoded packets and
     * locally built ones alike then carry a non-null name that encode can write.
     */
    public HistoryMetadataRequestC2S {
        customName = customName == null ? "" : customName;
    }

    private static void encode(HistoryMetadataRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.transactionId);
        // The 48-character limit matches readUtf(48) in decode. A longer name makes writeUtf throw
        // instead of being cut short.
        buffer.writeUtf(packet.customName, 48);
        buffer.writeBoolean(packet.pinned);
    }

    private static HistoryMetadataRequestC2S decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads the UUID, then the name, then the pinned flag,
        // in the order encode wrote them.
        return new HistoryMetadataRequestC2S(buffer.readUUID(), buffer.readUtf(48), buffer.readBoolean());
    }

    public static void handle(HistoryMetadataRequestC2S packet, IPayloadContext context) {
        // The sender is cast to ServerPlayer because this request is handled on the server.
        RewindHistoryManager.updateHistoryMetadata((ServerPlayer) context.player(),
                packet.transactionId, packet.customName, packet.pinned);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
