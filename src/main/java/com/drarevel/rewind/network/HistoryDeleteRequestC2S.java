/*
 * Client-to-server request that lists history transaction UUIDs for the server to delete for the
 * sending player. The codec sends a VarInt count followed by that many UUIDs, and caps the count
 * at MAX_BATCH_SIZE when writing and when reading. The compact constructor stores an immutable
 * copy of the list, and handle then passes it to RewindHistoryManager.deleteHistory.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryDeleteRequestC2S(List<UUID> transactionIds) implements CustomPacketPayload {
    // Most ids written or read in one request
    private static final int MAX_BATCH_SIZE = 100;

    public static final Type<HistoryDeleteRequestC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rewind", "history_delete_request")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryDeleteRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                // Ids past the first 100 are dropped without notice. For example, a list of 150
                // ids writes a count of 100 and sends only indexes 0 to 99.
                int size = Math.min(MAX_BATCH_SIZE, packet.transactionIds.size());
                buffer.writeVarInt(size);

                for (int index = 0; index < size; index++) {
                    buffer.writeUUID(packet.transactionIds.get(index));
                }
            },
            buffer -> {
                // A negative count reads as 0 and any count above 100 reads as 100, so the list
                // allocation and the loop stay bounded whatever count arrives.
                int size = Math.min(MAX_BATCH_SIZE, Math.max(0, buffer.readVarInt()));
                List<UUID> ids = new ArrayList<>(size);

                for (int index = 0; index < size; index++) {
                    ids.add(buffer.readUUID());
                }

                return new HistoryDeleteRequestC2S(ids);
            }
    );

    public HistoryDeleteRequestC2S {
        // List.copyOf makes the stored list unmodifiable and throws on a null list or a null
        // element, so later changes to the caller's list do not reach this record.
        transactionIds = List.copyOf(transactionIds);
    }

    public static void handle(HistoryDeleteRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.deleteHistory((ServerPlayer) context.player(), packet.transactionIds());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
