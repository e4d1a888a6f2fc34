/*
 * Carries the server's list of history entries to the client. Each Entry summarises one
 * transaction: its type and origin, three status flags, dimension, centre position, game time,
 * block count, item totals, custom name and pinned flag. encode writes an entry count and then
 * each entry's fields. decode reads them back in exactly that order. handle hands the result to
 * RewindHistoryScreen.receive.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.client.RewindHistoryScreen;
import com.drarevel.rewind.history.RewindTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HistoryDataS2C(List<Entry> entries) implements CustomPacketPayload {
    public static final Type<HistoryDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rewind", "history_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryDataS2C> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    /**
     * Copying leaves the packet with an unmodifiable list that changes to the caller's list cannot
     * reach.
     */
    public HistoryDataS2C {
        entries = List.copyOf(entries);
    }

    private static void encode(HistoryDataS2C packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.entries.size());
        // The field order inside this loop is the wire format. Any change must be matched in
        // decode, or every later field is misread.
        for (Entry entry : packet.entries) {
            buffer.writeUUID(entry.transactionId);
            buffer.writeEnum(entry.type);
            buffer.writeEnum(entry.origin);
            buffer.writeBoolean(entry.active);
            buffer.writeBoolean(entry.conflict);
            buffer.writeBoolean(entry.deletable);
            buffer.writeUtf(entry.dimension);
            buffer.writeBlockPos(entry.center);
            buffer.writeLong(entry.gameTime);
            buffer.writeVarInt(entry.blockCount);
            // The item list is written as a count followed by one itemId and count varint pair per
            // item.
            buffer.writeVarInt(entry.items.size());
            for (ItemCount item : entry.items) {
                buffer.writeVarInt(item.itemId);
                buffer.writeVarInt(item.count);
            }
            // Names are limited to 48 characters, the same limit decode and
            // HistoryMetadataRequestC2S use. A longer name makes writeUtf throw rather than
            // truncate.
            buffer.writeUtf(entry.customName, 48);
            buffer.writeBoolean(entry.pinned);
        }
    }

    private static HistoryDataS2C decode(FriendlyByteBuf buffer) {
        // Every declared entry is read. The preallocation is capped at 1000, so a large declared
        // count cannot request a huge array.
        int entryCount = buffer.readVarInt();
        List<Entry> entries = new ArrayList<>(Math.min(entryCount, 1_000));
        for (int i = 0; i < entryCount; i++) {
            UUID id = buffer.readUUID();
            RewindTransaction.Type type = buffer.readEnum(RewindTransaction.Type.class);
            RewindTransaction.Origin origin = buffer.readEnum(RewindTransaction.Origin.class);
            boolean active = buffer.readBoolean();
            boolean conflict = buffer.readBoolean();
            boolean deletable = buffer.readBoolean();
            // The dimension string is read with a 256-character limit. A longer string makes the
            // read fail.
            String dimension = buffer.readUtf(256);
            BlockPos center = buffer.readBlockPos();
            long gameTime = buffer.readLong();
            int blockCount = buffer.readVarInt();
            // Item preallocation per entry is capped at 64 for the same reason.
            int itemCount = buffer.readVarInt();
            List<ItemCount> items = new ArrayList<>(Math.min(itemCount, 64));
            for (int j = 0; j < itemCount; j++) {
                // Arguments are evaluated left to right, so the first varint becomes itemId and
                // the second becomes count, matching encode.
                items.add(new ItemCount(buffer.readVarInt(), buffer.readVarInt()));
            }
            String customName = buffer.readUtf(48);
            boolean pinned = buffer.readBoolean();
            // The Entry constructor copies items again, so the list built here is not kept
            // directly.
            entries.add(new Entry(id, type, origin, active, conflict, deletable, dimension, center, gameTime,
                    blockCount, items, customName, pinned));
        }
        return new HistoryDataS2C(entries);
    }

    public static void handle(HistoryDataS2C packet, IPayloadContext context) {
        RewindHistoryScreen.receive(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Pairs an item's numeric id with a count. Both travel as varints.
     */
    public record ItemCount(int itemId, int count) {
    }

    public record Entry(UUID transactionId, RewindTransaction.Type type, RewindTransaction.Origin origin,
                        boolean active, boolean conflict, boolean deletable, String dimension,
                        BlockPos center, long gameTime, int blockCount, List<ItemCount> items,
                        String customName, boolean pinned) {
        /**
         * items is copied into an unmodifiable list. A null customName becomes an empty string, so
         * encode never passes null to writeUtf.
         */
        public Entry {
            items = List.copyOf(items);
            customName = customName == null ? "" : customName;
        }
    }
}
