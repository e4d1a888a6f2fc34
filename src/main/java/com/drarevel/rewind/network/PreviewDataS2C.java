/*
 * Carries the server's answer to a preview request back to the client. The answer has a success
 * flag, a message key, the transaction and operation, and a list of blocks, each with a position
 * and two block-state ids. It also holds a survival-cost flag and the required items with their
 * needed and available counts. encode writes the fields in a fixed order, decode reads them back,
 * and handle passes the packet to RewindPreview.receive.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindPreview;
import com.drarevel.rewind.history.RewindTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PreviewDataS2C(boolean success, String messageKey, UUID transactionId, PreviewRequestC2S.Operation operation,
                             RewindTransaction.Type transactionType, List<PreviewBlock> blocks,
                             boolean survivalCost, List<RequiredItem> requiredItems)
        implements CustomPacketPayload {
    public static final Type<PreviewDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "preview_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewDataS2C> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    /**
     * Builds an unsuccessful preview for the given operation with fixed filler values. These are a
     * UUID made of two zero longs, type BREAK, empty lists and no survival cost, so encode never
     * meets a null field.
     */
    public static PreviewDataS2C failure(PreviewRequestC2S.Operation operation, String messageKey) {
        return new PreviewDataS2C(false, messageKey, new UUID(0L, 0L), operation, RewindTransaction.Type.BREAK, List.of(),
                false, List.of());
    }

    public static void encode(PreviewDataS2C packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.success);
        buffer.writeUtf(packet.messageKey);
        buffer.writeUUID(packet.transactionId);
        buffer.writeEnum(packet.operation);
        buffer.writeEnum(packet.transactionType);
        // Each block is written as a position followed by its target and display state ids. decode
        // reads these three in the same order.
        buffer.writeVarInt(packet.blocks.size());
        for (PreviewBlock block : packet.blocks) {
            buffer.writeBlockPos(block.pos);
            buffer.writeVarInt(block.targetStateId);
            buffer.writeVarInt(block.displayStateId);
        }
        buffer.writeBoolean(packet.survivalCost);
        // Each required item is written as three varints: itemId, count and available.
        buffer.writeVarInt(packet.requiredItems.size());
        for (RequiredItem required : packet.requiredItems) {
            buffer.writeVarInt(required.itemId);
            buffer.writeVarInt(required.count);
            buffer.writeVarInt(required.available);
        }
    }

    public static PreviewDataS2C decode(FriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        String messageKey = buffer.readUtf();
        UUID transactionId = buffer.readUUID();
        PreviewRequestC2S.Operation operation = buffer.readEnum(PreviewRequestC2S.Operation.class);
        RewindTransaction.Type transactionType = buffer.readEnum(RewindTransaction.Type.class);
        // Every declared block and item is read. Caps of 32768 blocks and 1024 required items
        // bound only the preallocation a large declared count could request.
        int blockCount = buffer.readVarInt();
        List<PreviewBlock> blocks = new ArrayList<>(Math.min(blockCount, 32768));
        for (int i = 0; i < blockCount; i++) {
            // Arguments are evaluated left to right, so the values fill pos, targetStateId and
            // displayStateId in write order.
            blocks.add(new PreviewBlock(buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarInt()));
        }
        boolean survivalCost = buffer.readBoolean();
        int requiredCount = buffer.readVarInt();
        List<RequiredItem> requiredItems = new ArrayList<>(Math.min(requiredCount, 1024));
        for (int i = 0; i < requiredCount; i++) {
            // The three varints fill itemId, count and available in the order encode wrote them.
            requiredItems.add(new RequiredItem(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));
        }
        // The record has no compact constructor, so the unmodifiable copies here are what keep
        // decoded packets immutable. Lists passed to the constructor elsewhere are stored as
        // given.
        return new PreviewDataS2C(success, messageKey, transactionId, operation, transactionType, List.copyOf(blocks),
                survivalCost, List.copyOf(requiredItems));
    }

    public static void handle(PreviewDataS2C packet, IPayloadContext context) {
        RewindPreview.receive(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Holds one previewed block: where it is and two block-state ids, one for the target and one
     * for display.
     */
    public record PreviewBlock(BlockPos pos, int targetStateId, int displayStateId) {
    }

    /**
     * Holds one item requirement: the item id, how many are needed and how many are available.
     */
    public record RequiredItem(int itemId, int count, int available) {
    }
}
