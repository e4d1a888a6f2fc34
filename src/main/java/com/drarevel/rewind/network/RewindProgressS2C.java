/*
 * Carries rewind progress from the server to the client: which phase is running and how many of
 * the total items are done. On arrival the packet is handed straight to the HUD.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RewindProgressS2C(Phase phase, int processed, int total) implements CustomPacketPayload {

    public static final Type<RewindProgressS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "rewind_progress"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RewindProgressS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> encode(packet, buffer),
                    buffer -> decode(buffer));

    private static void encode(RewindProgressS2C packet, FriendlyByteBuf buffer) {
        // writeEnum sends the constant's ordinal, so reordering or inserting Phase constants
        // changes which phase the other side decodes.
        buffer.writeEnum(packet.phase);
        // VarInt keeps small counts to one or two bytes. decode must read the fields in exactly
        // this order.
        buffer.writeVarInt(packet.processed);
        buffer.writeVarInt(packet.total);
    }

    private static RewindProgressS2C decode(FriendlyByteBuf buffer) {
        return new RewindProgressS2C(
                buffer.readEnum(Phase.class),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    public static void handle(RewindProgressS2C packet, IPayloadContext context) {
        RewindHud.showProgress(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Declaration order is the wire format, because encode sends ordinals.
     */
    public enum Phase {
        PREPARING,
        RESTORING,
        BLOCK_DATA,
        ROLLING_BACK
    }
}
