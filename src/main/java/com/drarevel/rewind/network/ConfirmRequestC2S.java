/*
 * Carries a client-to-server confirmation of a previewed rewind operation. It holds the
 * transaction id, the operation, an animation length in ticks, an all-selected flag and the chosen
 * block positions. STREAM_CODEC delegates to encode and decode, which must handle the fields in
 * the same order. handle passes the decoded packet and the sending player to
 * RewindHistoryManager.confirm.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConfirmRequestC2S(UUID transactionId, PreviewRequestC2S.Operation operation, int animationTicks, boolean allSelected, List<BlockPos> selectedPositions)
        implements CustomPacketPayload {
    public static final Type<ConfirmRequestC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "confirm_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    /**
     * Copying makes the stored list unmodifiable and separate from the caller's list. List.copyOf
     * throws on a null list or a null position, so every packet holds only non-null positions.
     */
    public ConfirmRequestC2S {
        selectedPositions = List.copyOf(selectedPositions);
    }

    public static void encode(ConfirmRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.transactionId);
        buffer.writeEnum(packet.operation);
        buffer.writeVarInt(packet.animationTicks);
        buffer.writeBoolean(packet.allSelected);
        // The size prefix comes before the positions so that decode knows how many block positions
        // to read.
        buffer.writeVarInt(packet.selectedPositions.size());
        packet.selectedPositions.forEach(buffer::writeBlockPos);
    }

    public static ConfirmRequestC2S decode(FriendlyByteBuf buffer) {
        UUID id = buffer.readUUID();
        PreviewRequestC2S.Operation operation = buffer.readEnum(PreviewRequestC2S.Operation.class);
        int animationTicks = buffer.readVarInt();
        boolean allSelected = buffer.readBoolean();
        // The declared count is capped at 1,000,000. A declared 1,500,000 therefore reads only the
        // first 1,000,000 positions.
        int selectedCount = Math.min(buffer.readVarInt(), 1_000_000);
        List<BlockPos> selected = new ArrayList<>(selectedCount);
        for (int i = 0; i < selectedCount; i++) {
            selected.add(buffer.readBlockPos());
        }
        return new ConfirmRequestC2S(id, operation, animationTicks, allSelected, selected);
    }

    public static void handle(ConfirmRequestC2S packet, IPayloadContext context) {
        // context.player() is the client that sent the packet. It is cast to ServerPlayer because
        // this payload is handled on the server.
        RewindHistoryManager.confirm((ServerPlayer)context.player(), packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
