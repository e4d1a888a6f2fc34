/*
 * Sends a token and an item stack from the server to the client, where handle opens
 * ModelTrashScreen with the packet.
 */
package com.drarevel.rewind.network;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ModelTrashS2C(java.util.UUID token, net.minecraft.world.item.ItemStack stack) {
    public static void encode(ModelTrashS2C packet, net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130077_(packet.token);
        buf.m_130055_(packet.stack);
    }

    public static ModelTrashS2C decode(net.minecraft.network.FriendlyByteBuf buf) {
        // Reads the token first and then the stack, matching the order encode writes them.
        return new ModelTrashS2C(buf.m_130259_(), buf.m_130267_());
    }

    public static void handle(ModelTrashS2C packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // unsafeRunWhenOn runs the inner supplier only on the client, so the screen class is not
        // reached when this handler runs on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.drarevel.rewind.client.ModelTrashScreen.open(packet)));
        context.setPacketHandled(true);
    }
}
