/*
 * Carries a client request to save a layout for a transaction from the chosen block positions,
 * optionally as a copy. The codec is written inline and sends the id, the copy flag, a position
 * count and then the positions. handle forwards the sender and the three fields to
 * RewindHistoryManager.saveLayout.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LayoutSaveRequestC2S(UUID transactionId, List<BlockPos> selectedPositions, boolean saveAsCopy)
        implements CustomPacketPayload {
    public static final Type<LayoutSaveRequestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "layout_save_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LayoutSaveRequestC2S> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeUUID(packet.transactionId);
        buffer.writeBoolean(packet.saveAsCopy);
        // The sender writes at most 1,000,000 positions and only that many. The count prefix
        // therefore always equals the number of positions that follow: a list of 1,200,000 sends
        // 1,000,000.
        int count = Math.min(1_000_000, packet.selectedPositions.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buffer.writeBlockPos(packet.selectedPositions.get(i));
        }
    }, buffer -> {
        UUID transactionId = buffer.readUUID();
        boolean saveAsCopy = buffer.readBoolean();
        // Math.max turns a negative declared count into 0, and Math.min caps it at 1,000,000. The
        // ArrayList capacity and the loop bound are therefore never negative.
        int count = Math.min(1_000_000, Math.max(0, buffer.readVarInt()));
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buffer.readBlockPos());
        }
        return new LayoutSaveRequestC2S(transactionId, positions, saveAsCopy);
    });

    /**
     * The compact constructor runs for decoded packets too. The list is copied into an
     * unmodifiable one, and a null list or null position throws.
     */
    public LayoutSaveRequestC2S {
        selectedPositions = List.copyOf(selectedPositions);
    }

    public static void handle(LayoutSaveRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.saveLayout((ServerPlayer)context.player(), packet.transactionId(), packet.selectedPositions(), packet.saveAsCopy());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
