/*
 * Client-to-server signal with no data that asks the server to toggle block-history recording for
 * the sending player through BlockHistoryEvents.toggleRecording. Encode writes nothing and decode
 * returns a new empty record, so the packet's arrival is the whole request. Unlike the boolean in
 * FreecamToggleC2S, this packet names no target state.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.event.BlockHistoryEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RecordingToggleC2S() implements CustomPacketPayload {
    public static final Type<RecordingToggleC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "recording_toggle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RecordingToggleC2S> STREAM_CODEC = StreamCodec.of((buffer, packet) -> encode(packet, buffer), buffer -> decode(buffer));

    /**
     * The body is empty because the record has no fields, and decode correspondingly reads no
     * bytes.
     */
    public static void encode(RecordingToggleC2S packet, FriendlyByteBuf buffer) {
    }

    public static RecordingToggleC2S decode(FriendlyByteBuf buffer) {
        return new RecordingToggleC2S();
    }

    public static void handle(RecordingToggleC2S packet, IPayloadContext context) {
        // The cast relies on this handler running on the server, where the context player is a
        // ServerPlayer.
        BlockHistoryEvents.toggleRecording((ServerPlayer) context.player());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
