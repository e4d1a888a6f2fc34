/*
 * Reports the outcome of a rewind or undo from server to client, where the packet is passed to the
 * client effects handler. Four factories fill the same eight fields with different meanings in
 * each case, so readers must check success and messageKey before interpreting detail, stateId and
 * blockCount.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindClientEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RewindResultS2C(
        boolean success,
        boolean undo,
        String messageKey,
        String blockTranslationKey,
        String detail,
        BlockPos pos,
        int stateId,
        int blockCount) implements CustomPacketPayload {

    public static final Type<RewindResultS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "rewind_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RewindResultS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> encode(packet, buffer),
                    buffer -> decode(buffer));

    /**
     * Always uses the fixed undo message key. detail holds the skipped protected count as text: 3
     * gives "3", and 0 gives an empty string.
     */
    public static RewindResultS2C success(boolean undo, String blockTranslationKey, BlockPos pos, int stateId, int blockCount, int skippedProtected) {
        return new RewindResultS2C(
                true,
                undo,
                "message.rewind.undo",
                blockTranslationKey,
                skippedProtected > 0 ? Integer.toString(skippedProtected) : "",
                pos.immutable(),
                stateId,
                blockCount);
    }

    public static RewindResultS2C failure(boolean undo, String messageKey) {
        return new RewindResultS2C(false, undo, messageKey, "", "", BlockPos.ZERO, 0, 0);
    }

    /**
     * Stores the block id in detail and the state id, with blockCount set to 0. immutable()
     * detaches the position from any mutable BlockPos the caller keeps reusing.
     */
    public static RewindResultS2C blocked(boolean undo, String messageKey, String blockId, BlockPos pos, int stateId) {
        return new RewindResultS2C(false, undo, messageKey, "", blockId, pos.immutable(), stateId, 0);
    }

    /**
     * Repurposes the numeric fields: stateId carries the available count and blockCount the
     * required one. For example, 5 available of 12 needed arrives as stateId 5 and blockCount 12,
     * with the item id in detail.
     */
    public static RewindResultS2C missing(boolean undo, String itemId, int available, int required) {
        return new RewindResultS2C(false, undo, "message.rewind.missing_blocks_detail", "", itemId, BlockPos.ZERO, available, required);
    }

    public static void encode(RewindResultS2C packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.success);
        buffer.writeBoolean(packet.undo);
        // writeUtf rejects strings longer than 32767 characters. The factories supply empty
        // strings for fields they leave unused.
        buffer.writeUtf(packet.messageKey);
        buffer.writeUtf(packet.blockTranslationKey);
        buffer.writeUtf(packet.detail);
        buffer.writeBlockPos(packet.pos);
        buffer.writeVarInt(packet.stateId);
        buffer.writeVarInt(packet.blockCount);
    }

    public static RewindResultS2C decode(FriendlyByteBuf buffer) {
        return new RewindResultS2C(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBlockPos(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    public static void handle(RewindResultS2C packet, IPayloadContext context) {
        RewindClientEffects.handle(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
