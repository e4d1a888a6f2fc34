/*
 * Reports the state of a World Layout session from the server to the client: a stage, the session
 * UUID and revision, a message, a min and a max position, and a list of cells that pair a position
 * with an int state id. The record copies the cell list. encode writes the header and then each
 * cell; decode bounds the count by WorldLayoutTransform.MAX_VOLUME before reading the cells back.
 * handle gives the packet to WorldLayoutClient on the client thread.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.WorldLayoutClient;
import com.drarevel.rewind.history.WorldLayoutTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorldLayoutStateS2C(Stage stage, UUID session, int revision, String message, BlockPos min,
                                  BlockPos max, List<Cell> cells) {
    public enum Stage {CAPTURED, READY, APPLIED, ERROR, OPENED, CLOSED}

    /**
     * Each cell is written as its position followed by its stateId, and decode reads them in that
     * same order.
     */
    public record Cell(BlockPos pos, int stateId) {
    }

    public WorldLayoutStateS2C {
        // List.copyOf makes the list unmodifiable and rejects null cells.
        cells = List.copyOf(cells);
    }

    public static void encode(WorldLayoutStateS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.stage);
        buffer.m_130077_(packet.session);
        buffer.m_130130_(packet.revision);
        // decode reads the message with the same 128 limit.
        buffer.m_130072_(packet.message, 128);
        buffer.m_130064_(packet.min);
        buffer.m_130064_(packet.max);
        buffer.m_130130_(packet.cells.size());
        for (Cell cell : packet.cells) {
            buffer.m_130064_(cell.pos);
            buffer.m_130130_(cell.stateId);
        }
    }

    public static WorldLayoutStateS2C decode(FriendlyByteBuf buffer) {
        Stage stage = buffer.m_130066_(Stage.class);
        UUID session = buffer.m_130259_();
        int revision = buffer.m_130242_();
        String message = buffer.m_130136_(128);
        BlockPos min = buffer.m_130135_();
        BlockPos max = buffer.m_130135_();
        int count = buffer.m_130242_();
        // The count is checked before the list is allocated, because ArrayList(count) reserves
        // that capacity at once. A negative count would otherwise fail inside the ArrayList
        // constructor with a less specific error.
        if (count < 0 || count > WorldLayoutTransform.MAX_VOLUME)
            throw new IllegalArgumentException("World Layout packet size");
        List<Cell> cells = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            cells.add(new Cell(buffer.m_130135_(), buffer.m_130242_()));
        }
        return new WorldLayoutStateS2C(stage, session, revision, message, min, max, cells);
    }

    public static void handle(WorldLayoutStateS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // unsafeRunWhenOn runs WorldLayoutClient.receive only on the client, after enqueueWork
        // moves it onto the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorldLayoutClient.receive(packet)));
        context.setPacketHandled(true);
    }
}
