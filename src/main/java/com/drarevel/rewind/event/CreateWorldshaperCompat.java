package com.drarevel.rewind.event;

import com.drarevel.rewind.history.BlockChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Records edits made with Create's handheld worldshaper, which changes blocks without firing any
 * block event. While a player holds one, the blocks around them are snapshotted; each server tick
 * the world is compared with the snapshot, and the changed positions gather into a batch that goes
 * to history once a tick passes without a new change. Nothing runs when Create is not loaded.
 */
@EventBusSubscriber(modid = "rewind")
public final class CreateWorldshaperCompat {
    private static final ResourceLocation WORLDSHAPER = ResourceLocation.fromNamespaceAndPath("create", "handheld_worldshaper");
    /**
     * Half the side of the watched cube around the player, taken as the worldshaper's working
     * reach. A radius of 8 watches 17 x 17 x 17 positions.
     */
    private static final int RADIUS = 8;
    private static final Map<UUID, Tracker> TRACKERS = new HashMap<>();

    private CreateWorldshaperCompat() {
    }

    /**
     * Called first in every server tick, before anything else writes blocks in that tick. Compares
     * each holder's snapshot with the world, hands quiet batches to history, and drops the state
     * of players who put the worldshaper away (after handing over their batch).
     */
    public static void serverTick(MinecraftServer server) {
        if (!ModList.get().isLoaded("create")) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Tracker tracker = TRACKERS.get(player.getUUID());
            boolean holding = holdsWorldshaper(player) && player.level() instanceof ServerLevel;
            // A batch never spans two dimensions, so a level change hands the old one over.
            if (tracker != null && (!holding || tracker.level != player.level())) {
                collect(tracker);
                flush(player, tracker);
                TRACKERS.remove(player.getUUID());
                tracker = null;
            }
            if (!holding) {
                continue;
            }
            if (tracker == null) {
                tracker = new Tracker((ServerLevel) player.level());
                TRACKERS.put(player.getUUID(), tracker);
            } else if (!collect(tracker)) {
                flush(player, tracker);
            }
            tracker.refresh(player.blockPosition());
        }
    }

    /**
     * Lowest priority, so it runs after BlockHistoryEvents' tick handler has run the due rewinds:
     * the snapshot then already holds what a rewind wrote in this tick, and a rewind applied
     * while holding the worldshaper is never recorded as a worldshaper edit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTickEnd(ServerTickEvent.Post event) {
        TRACKERS.values().forEach(tracker -> tracker.refresh(tracker.center));
    }

    /** On logout: the last changes are collected and handed to history, then the state is dropped. */
    public static void clearPlayer(ServerPlayer player) {
        Tracker tracker = TRACKERS.remove(player.getUUID());
        if (tracker != null) {
            collect(tracker);
            flush(player, tracker);
        }
    }

    /** On server stop: every state is dropped, since there is no history left to write to. */
    public static void clear() {
        TRACKERS.clear();
    }

    private static boolean holdsWorldshaper(ServerPlayer player) {
        return isWorldshaper(player.getMainHandItem()) || isWorldshaper(player.getOffhandItem());
    }

    private static boolean isWorldshaper(ItemStack stack) {
        return !stack.isEmpty() && WORLDSHAPER.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Adds every snapshot position whose block state differs from the world to the pending batch
     * and returns whether there was any. Changes to block-entity data alone are left out: the
     * worldshaper always changes the state, while furnaces, hoppers and chests change their data on
     * their own every tick. A position changed twice keeps its first before side, and one that is
     * back where it started leaves the batch.
     */
    private static boolean collect(Tracker tracker) {
        boolean changed = false;
        for (Map.Entry<BlockPos, Cell> entry : tracker.snapshot.entrySet()) {
            BlockPos pos = entry.getKey();
            Cell before = entry.getValue();
            BlockState state = tracker.level.getBlockState(pos);
            if (state.equals(before.state)) {
                continue;
            }
            changed = true;
            CompoundTag data = BlockChange.saveBlockEntity(tracker.level.getBlockEntity(pos));
            BlockChange earlier = tracker.pending.get(pos);
            BlockChange change = earlier == null
                    ? new BlockChange(pos, before.state, before.data, state, data)
                    : new BlockChange(pos, earlier.beforeState(), earlier.beforeBlockEntity(), state, data);
            if (change.beforeState().equals(state) && Objects.equals(change.beforeBlockEntity(), data)) {
                tracker.pending.remove(pos);
            } else {
                tracker.pending.put(pos, change);
            }
        }
        return changed;
    }

    /** Hands the pending batch to history, centred on the rounded mean of its positions. */
    private static void flush(ServerPlayer player, Tracker tracker) {
        if (tracker.pending.isEmpty()) {
            return;
        }
        List<BlockChange> changes = new ArrayList<>(tracker.pending.values());
        tracker.pending.clear();
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (BlockChange change : changes) {
            x += change.pos().getX();
            y += change.pos().getY();
            z += change.pos().getZ();
        }
        int count = changes.size();
        BlockPos center = new BlockPos(
                (int) Math.round((double) x / count),
                (int) Math.round((double) y / count),
                (int) Math.round((double) z / count));
        BlockHistoryEvents.recordWorldshaper(player, tracker.level, changes, center);
    }

    private record Cell(BlockState state, CompoundTag data) {
    }

    /**
     * One holder's watch: the level, the centre and contents of the last snapshot, and the
     * changes not yet handed to history, in the order they were found.
     */
    private static final class Tracker {
        private final ServerLevel level;
        private final Map<BlockPos, BlockChange> pending = new LinkedHashMap<>();
        private Map<BlockPos, Cell> snapshot = Map.of();
        private BlockPos center = BlockPos.ZERO;

        private Tracker(ServerLevel level) {
            this.level = level;
        }

        /** Snapshots the loaded positions of the cube around center. */
        private void refresh(BlockPos center) {
            this.center = center.immutable();
            Map<BlockPos, Cell> cells = new HashMap<>();
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RADIUS, -RADIUS, -RADIUS), center.offset(RADIUS, RADIUS, RADIUS))) {
                if (!level.hasChunkAt(pos)) continue;
                cells.put(pos.immutable(), new Cell(level.getBlockState(pos), BlockChange.saveBlockEntity(level.getBlockEntity(pos))));
            }
            snapshot = cells;
        }
    }
}
