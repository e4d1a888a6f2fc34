/*
 * Carries a server-to-client report of freecam state: whether freecam is active, whether the
 * request succeeded, and a message key. encode and decode keep the fixed order active, success,
 * messageKey, and handle forwards the three values to RewindFreecam.handleState.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindFreecam;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FreecamStateS2C(boolean active, boolean success, String messageKey) implements CustomPacketPayload {
    public static final Type<FreecamStateS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "freecam_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FreecamStateS2C> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    public static void encode(FreecamStateS2C packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.writeBoolean(packet.success);
        // No length limit is passed, so writeUtf here and readUtf in decode both use the buffer's
        // default maximum string length.
        buffer.writeUtf(packet.messageKey);
    }

    public static FreecamStateS2C decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first boolean read is active and the
        // second is success, which matches the write order.
        return new FreecamStateS2C(buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf());
    }

    public static void handle(FreecamStateS2C packet, IPayloadContext context) {
        RewindFreecam.handleState(packet.active, packet.success, packet.messageKey);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
