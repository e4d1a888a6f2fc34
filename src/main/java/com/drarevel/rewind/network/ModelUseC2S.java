/*
 * Tells the server that the sending player used the model with the given UUID. handle runs
 * ModelInteractions.use on the server thread and ignores packets that have no sending player.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.model.ModelInteractions;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ModelUseC2S(UUID id) {
    public static void encode(ModelUseC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.id);
    }

    public static ModelUseC2S decode(FriendlyByteBuf buffer) {
        return new ModelUseC2S(buffer.m_130259_());
    }

    public static void handle(ModelUseC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read before queuing, so the queued task captures this player object rather
        // than looking it up again.
        ServerPlayer player = context.getSender();
        if (player != null)
            context.enqueueWork(() -> ModelInteractions.use(player, packet.id));
        context.setPacketHandled(true);
    }
}
