// Stand-in for NeoForge's PacketDistributor: encodes each sent payload at once and queues it for the host's loopback connection.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Packets sent and not yet delivered, oldest first; the host drains it each tick. */
    public static final ArrayDeque<Outgoing> QUEUE = new ArrayDeque<>();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(PacketFlow.SERVERBOUND, null, payload);
        for (CustomPacketPayload more : payloads) send(PacketFlow.SERVERBOUND, null, more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(PacketFlow.CLIENTBOUND, player.getUUID(), payload);
        for (CustomPacketPayload more : payloads) send(PacketFlow.CLIENTBOUND, player.getUUID(), more);
    }

    /** Refuses a payload that is unregistered or registered for the other direction, as NeoForge does. */
    private static void send(PacketFlow flow, UUID target, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered");
        }
        if (registration.flow() != flow) {
            throw new UnsupportedOperationException("Payload " + id + " may only be sent " + registration.flow());
        }
        byte[] bytes = registration.encode(payload, RegistryAccess.BUILTIN);
        synchronized (QUEUE) {
            QUEUE.add(new Outgoing(flow, target, id, bytes));
        }
    }

    /** One queued packet: direction, target player (null towards the server), payload id and encoded bytes. */
    public record Outgoing(PacketFlow flow, UUID target, ResourceLocation type, byte[] bytes) {
    }
}
