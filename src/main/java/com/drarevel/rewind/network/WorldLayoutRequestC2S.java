/*
 * Carries a client's World Layout command to the server: an action, a session UUID and revision,
 * two corner positions, an anchor, a turns count, a copy flag and a scale. encode and decode move
 * these fields in one fixed order. handle passes the packet and its sending player to
 * WorldLayoutManager on the server thread.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.history.WorldLayoutManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorldLayoutRequestC2S(Action action, UUID session, int revision, BlockPos first, BlockPos second,
                                    BlockPos anchor, int turns, boolean copy, int scale) {
    public enum Action {CAPTURE, PREVIEW, APPLY, CANCEL, OPEN, CLOSE, CLOSE_HERE}

    public static final UUID NONE = new UUID(0L, 0L);

    /**
     * Defaults scale to 1 for callers that don't set it.
     */
    public WorldLayoutRequestC2S(Action action, UUID session, int revision, BlockPos first, BlockPos second,
                                 BlockPos anchor, int turns, boolean copy) {
        this(action, session, revision, first, second, anchor, turns, copy, 1);
    }

    public static void encode(WorldLayoutRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.m_130077_(packet.session);
        buffer.m_130130_(packet.revision);
        buffer.m_130064_(packet.first);
        buffer.m_130064_(packet.second);
        buffer.m_130064_(packet.anchor);
        // turns and scale go out as single bytes and come back through readUnsignedByte, so only
        // 0..255 survive the trip. For example, a turns of -1 arrives as 255, and 257 arrives as
        // 1.
        buffer.writeByte(packet.turns);
        buffer.writeBoolean(packet.copy);
        buffer.writeByte(packet.scale);
    }

    public static WorldLayoutRequestC2S decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the three positions come back as first, second
        // and anchor, in the order encode wrote them.
        return new WorldLayoutRequestC2S(buffer.m_130066_(Action.class), buffer.m_130259_(),
                buffer.m_130242_(), buffer.m_130135_(), buffer.m_130135_(), buffer.m_130135_(),
                buffer.readUnsignedByte(), buffer.readBoolean(), buffer.readUnsignedByte());
    }

    public static void handle(WorldLayoutRequestC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Packets with no sending player are dropped but still marked handled.
        if (player != null) context.enqueueWork(() -> WorldLayoutManager.handle(player, packet));
        context.setPacketHandled(true);
    }
}
