/*
 * Client-to-server request asking the server to preview an operation for the sending player, with
 * a freecam flag, a selection point and a selection range. Encode writes the fields in record
 * order: the enum, the boolean, then four doubles. Decode reads them back in that same order, so
 * the two methods must change together. Handle passes the whole decoded record to
 * RewindHistoryManager.preview.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.RewindHistoryManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PreviewRequestC2S(
        Operation operation,
        boolean freecam,
        Vec3 selectionPosition,
        double selectionRange
) implements CustomPacketPayload {
    /**
     * writeEnum sends each constant by its ordinal, so reordering or inserting constants changes
     * which operation the receiver decodes.
     */
    public enum Operation {
        UNDO,
        SELECTIVE,
        HISTORY
    }

    public static final Type<PreviewRequestC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rewind", "preview_request")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewRequestC2S> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    public static void encode(PreviewRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.operation);
        buffer.writeBoolean(packet.freecam);
        // The Vec3 is flattened into its x, y and z doubles. After the enum and the boolean, the
        // payload is four doubles, which is 32 bytes.
        buffer.writeDouble(packet.selectionPosition.x);
        buffer.writeDouble(packet.selectionPosition.y);
        buffer.writeDouble(packet.selectionPosition.z);
        buffer.writeDouble(packet.selectionRange);
    }

    /**
     * Java evaluates constructor arguments left to right. The three readDouble calls inside new
     * Vec3 therefore consume x, y and z in order, and the range is read after them.
     */
    public static PreviewRequestC2S decode(FriendlyByteBuf buffer) {
        return new PreviewRequestC2S(
                buffer.readEnum(Operation.class),
                buffer.readBoolean(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readDouble()
        );
    }

    public static void handle(PreviewRequestC2S packet, IPayloadContext context) {
        RewindHistoryManager.preview((ServerPlayer) context.player(), packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
