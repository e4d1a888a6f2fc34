/*
 * Sends the server's door states for one dimension to the client, keyed by model UUID. The compact
 * constructor copies the map, so later changes by the caller do not reach the packet. decode
 * rebuilds the map with a size limit and a duplicate check, and handle passes the packet to
 * ModelFunctionClient on the client thread.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.ModelFunctionClient;
import com.drarevel.rewind.model.ModelDoorState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ModelRuntimeS2C(String dimension, Map<UUID, ModelDoorState> doors) {
    public ModelRuntimeS2C {
        // Map.copyOf rejects null keys or values and gives no fixed iteration order, so encode may
        // write doors in any order.
        doors = Map.copyOf(doors);
    }

    public static void encode(ModelRuntimeS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.dimension, 128);
        buffer.m_130130_(packet.doors.size());
        packet.doors.forEach((id, state) -> {
            buffer.m_130077_(id);
            state.write(buffer);
        });
    }

    public static ModelRuntimeS2C decode(FriendlyByteBuf buffer) {
        String dimension = buffer.m_130136_(128);
        int count = buffer.m_130242_();
        // Counts outside 0..512 stop decoding before any entry is read.
        if (count < 0 || count > 512)
            throw new IllegalArgumentException("Door snapshot size");
        Map<UUID, ModelDoorState> doors = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            UUID id = buffer.m_130259_();
            // A repeated UUID aborts decoding instead of letting a later entry overwrite the
            // earlier one.
            if (doors.put(id, ModelDoorState.read(buffer)) != null) throw new IllegalArgumentException("Duplicate door");
        }
        return new ModelRuntimeS2C(dimension, doors);
    }

    public static void handle(ModelRuntimeS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ModelFunctionClient.receive(packet)));
        context.setPacketHandled(true);
    }
}
