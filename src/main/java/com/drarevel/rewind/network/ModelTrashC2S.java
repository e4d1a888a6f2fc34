/*
 * Returns the client's accept-or-decline answer for a trash prompt identified by a token. On the
 * server thread, the answer and its sender go to ModelTrash.confirm.
 */
package com.drarevel.rewind.network;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

public record ModelTrashC2S(java.util.UUID token, boolean accepted) {
    public static void encode(ModelTrashC2S packet, net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130077_(packet.token);
        buf.writeBoolean(packet.accepted);
    }

    public static ModelTrashC2S decode(net.minecraft.network.FriendlyByteBuf buf) {
        return new ModelTrashC2S(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(ModelTrashC2S packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // The sender is checked inside the queued task, so a packet with no player is ignored
        // there but is still marked handled.
        context.enqueueWork(() -> {
            if (context.getSender() != null)
                com.drarevel.rewind.model.ModelTrash.confirm(context.getSender(), packet.token, packet.accepted);
        });
        context.setPacketHandled(true);
    }
}
