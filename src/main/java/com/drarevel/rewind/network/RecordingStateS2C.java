/*
 * Carries a server-to-client update of recording state: whether recording is active, a block
 * count, a message key and a success flag. encode and decode keep the order active, blockCount,
 * messageKey, success, and handle passes the whole packet to RewindRecording.receive.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindRecording;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RecordingStateS2C(boolean active, int blockCount, String messageKey, boolean success) implements CustomPacketPayload {
    public static final Type<RecordingStateS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "recording_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RecordingStateS2C> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    public static void encode(RecordingStateS2C packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        // blockCount is written as a varint, which takes fewer bytes for small non-negative
        // counts.
        buffer.writeVarInt(packet.blockCount);
        buffer.writeUtf(packet.messageKey);
        buffer.writeBoolean(packet.success);
    }

    public static RecordingStateS2C decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads the two booleans, the count and the key back
        // into the fields they were written from.
        return new RecordingStateS2C(buffer.readBoolean(), buffer.readVarInt(), buffer.readUtf(), buffer.readBoolean());
    }

    public static void handle(RecordingStateS2C packet, IPayloadContext context) {
        // Unlike FreecamStateS2C, this passes the whole packet rather than separate values.
        RewindRecording.receive(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
