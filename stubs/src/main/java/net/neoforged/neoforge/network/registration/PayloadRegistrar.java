// Stand-in for NeoForge's PayloadRegistrar: records each payload registration in a static table the host reads.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, PacketFlow.SERVERBOUND);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, PacketFlow.CLIENTBOUND);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
        synchronized (REGISTRATIONS) {
            if (REGISTRATIONS.containsKey(type.id())) {
                throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
            }
            REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, flow, version));
        }
        return this;
    }

    /** Every registration so far, by payload id (host plumbing). */
    public static Map<ResourceLocation, Registration<?>> registrations() {
        synchronized (REGISTRATIONS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(REGISTRATIONS));
        }
    }

    // nullable
    public static Registration<?> registration(ResourceLocation id) {
        synchronized (REGISTRATIONS) {
            return REGISTRATIONS.get(id);
        }
    }

    /** Forgets every registration, so a fresh mod instance can register again (host plumbing). */
    public static void clearRegistrations() {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.clear();
        }
    }

    /** One registered payload: its type, codec, handler, the direction it may travel and the protocol version. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler, PacketFlow flow, String version) {
        /** Writes the payload with its codec and returns the bytes. */
        public byte[] encode(CustomPacketPayload payload, RegistryAccess registryAccess) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            codec.encode(buffer, typed);
            byte[] bytes = new byte[buffer.unwrap().readableBytes()];
            buffer.unwrap().readBytes(bytes);
            return bytes;
        }

        /** Reads a payload back from bytes; leftover bytes mean the codecs disagree, as the game reports. */
        public T decode(byte[] bytes, RegistryAccess registryAccess) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registryAccess);
            T payload = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + type.id() + " was larger than its decoder read (" + buffer.readableBytes() + " bytes extra)");
            }
            return payload;
        }

        /** Runs the registered handler with the payload. */
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            handler.handle(typed, context);
        }
    }
}
