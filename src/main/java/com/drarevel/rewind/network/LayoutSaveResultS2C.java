/*
 * Carries the server's result for a layout save back to the client: whether it succeeded, a
 * message key, the transaction id and whether it was saved as a copy. The inline codec writes and
 * reads these four fields in the same order. handle passes the packet to
 * RewindLayoutScreen.receiveSaveResult.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindLayoutScreen;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LayoutSaveResultS2C(boolean success, String messageKey, UUID transactionId, boolean savedAsCopy)
        implements CustomPacketPayload {
    public static final Type<LayoutSaveResultS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "layout_save_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LayoutSaveResultS2C> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeBoolean(packet.success);
        buffer.writeUtf(packet.messageKey);
        buffer.writeUUID(packet.transactionId);
        buffer.writeBoolean(packet.savedAsCopy);
    }, buffer -> new LayoutSaveResultS2C(buffer.readBoolean(), buffer.readUtf(), buffer.readUUID(), buffer.readBoolean()));

    /**
     * Builds an unsuccessful result from just a message key. The UUID is fixed from two zero longs
     * and savedAsCopy is false, so every field is non-null and can be encoded.
     */
    public static LayoutSaveResultS2C failure(String messageKey) {
        return new LayoutSaveResultS2C(false, messageKey, new UUID(0L, 0L), false);
    }

    public static void handle(LayoutSaveResultS2C packet, IPayloadContext context) {
        RewindLayoutScreen.receiveSaveResult(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
