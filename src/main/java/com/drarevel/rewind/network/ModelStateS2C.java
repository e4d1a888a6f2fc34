/*
 * Delivers a dimension's full model snapshot from the server to the client, together with the
 * outcome of one request: its revision, request number, success flag, message and a focus UUID.
 * The record copies the model list on construction. encode writes the header and then each cuboid;
 * decode reads them back while enforcing a count limit and running face and animation-key limits.
 * handle forwards the packet to ModelClient on the client thread.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.ModelClient;
import com.drarevel.rewind.model.ModelAnimation;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ModelStateS2C(
        String dimension,
        long revision,
        int request,
        boolean success,
        String message,
        UUID focus,
        List<ModelCuboid> models
) {
    public ModelStateS2C {
        // List.copyOf yields an unmodifiable list and rejects null elements.
        models = List.copyOf(models);
    }

    public static void encode(ModelStateS2C packet, FriendlyByteBuf buffer) {
        // Both the dimension and the message use the same 128 limit that decode passes when
        // reading them.
        buffer.m_130072_(packet.dimension, 128);
        buffer.writeLong(packet.revision);
        buffer.m_130130_(packet.request);
        buffer.writeBoolean(packet.success);
        buffer.m_130072_(packet.message, 128);
        buffer.m_130077_(packet.focus);
        // The count precedes the cuboids so that decode knows how many to read.
        buffer.m_130130_(packet.models.size());
        packet.models.forEach(model -> model.write(buffer));
    }

    public static ModelStateS2C decode(FriendlyByteBuf buffer) {
        String dimension = buffer.m_130136_(128);
        long revision = buffer.readLong();
        int request = buffer.m_130242_();
        boolean success = buffer.readBoolean();
        String message = buffer.m_130136_(128);
        UUID focus = buffer.m_130259_();
        int count = buffer.m_130242_();
        // MAX_MODELS only bounds how many cuboids follow; the running sums below bound what they
        // contain.
        if (count < 0 || count > ModelCuboid.MAX_MODELS)
            throw new IllegalArgumentException("Model snapshot size");
        List<ModelCuboid> models = new ArrayList<>(count);

        // Total faces and animation keys across the snapshot are capped
        int faces = 0, keys = 0;
        for (int index = 0; index < count; index++) {
            ModelCuboid model = ModelCuboid.read(buffer);
            faces += model.mesh().faces().size();
            keys += model.animation().keys();
            // The check runs after each cuboid is read. Decoding therefore stops at the first
            // model that pushes either running total past its world limit, even if the earlier
            // models were within it.
            if (faces > ModelMesh.WORLD_FACES || keys > ModelAnimation.WORLD_KEYS)
                throw new IllegalArgumentException("Model snapshot budget");
            models.add(model);
        }
        return new ModelStateS2C(dimension, revision, request, success, message, focus, models);
    }

    public static void handle(ModelStateS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ModelClient.receive(packet)));
        context.setPacketHandled(true);
    }
}
