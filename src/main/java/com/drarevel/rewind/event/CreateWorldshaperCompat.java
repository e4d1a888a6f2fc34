package com.drarevel.rewind.event;

import com.drarevel.rewind.history.BlockChange;
import com.drarevel.rewind.history.RewindTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Records edits made with Create's handheld worldshaper, which changes blocks without firing any
 * block event. While a player has one in the hotbar or offhand, the cube around them is snapshotted
 * as each server tick ends and compared with the world as the next one starts. What changed in
 * between, where players act (redstone, growth and machines change blocks while the levels tick),
 * counts if the worldshaper was in hand at either end, except positions that block events or
 * explosions reported, since other history code records those. The changes gather into a batch
 * that goes to history once a tick passes without a new one. Nothing runs when Create is absent.
 */
@EventBusSubscriber(modid = "rewind")
public final class CreateWorldshaperCompat {
    private static final ResourceLocation WORLDSHAPER = ResourceLocation.fromNamespaceAndPath("create", "handheld_worldshaper");
    /**
     * Half the side of the watched cube around the player's feet: 17 x 17 x 17 positions. Edits
     * farther out are not seen, and one that crosses the cube's border is recorded only inside it.
     */
    private static final int RADIUS = 8;
    private static final Map<UUID, Tracker> TRACKERS = new HashMap<>();
    /** Positions reported by block events or explosions since the last snapshot. */
    private static final Set<Spot> EVENT_SPOTS = new HashSet<>();

    private CreateWorldshaperCompat() {
    }

    /** Before the levels tick: collects what changed since the snapshot and hands quiet batches over. */
    @SubscribeEvent
    public static void onServerTickStart(ServerTickEvent.Pre event) {
        TRACKERS.forEach((id, tracker) -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player != null && !((tracker.held || holds(player)) && collect(tracker))) {
                flush(player, tracker);
            }
        });
    }

    /**
     * Called by BlockHistoryEvents after the levels tick: starts a watch for a player who has the
     * worldshaper within reach, and ends it (handing its batch over) when it leaves reach or the
     * player changes dimension, since a batch never spans two levels.
     */
    public static void serverTick(MinecraftServer server) {
        if (!ModList.get().isLoaded("create")) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Tracker tracker = TRACKERS.get(player.getUUID());
            boolean watched = inReach(player) && player.level() instanceof ServerLevel;
            if (tracker != null && (!watched || tracker.level != player.level())) {
                flush(player, TRACKERS.remove(player.getUUID()));
                tracker = null;
            }
            if (watched) {
                if (tracker == null) {
                    tracker = new Tracker((ServerLevel) player.level());
                    TRACKERS.put(player.getUUID(), tracker);
                }
                tracker.held = holds(player);
                tracker.center = player.blockPosition().immutable();
            }
        }
    }

    /**
     * Lowest priority, so the snapshot is taken after BlockHistoryEvents' tick handler has run the
     * due rewinds: a rewind applied while holding the worldshaper is never recorded as an edit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTickEnd(ServerTickEvent.Post event) {
        TRACKERS.values().forEach(Tracker::refresh);
        EVENT_SPOTS.clear();
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        skip(event.getLevel(), List.of(event.getPos()));
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        skip(event.getLevel(), event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots().stream().map(BlockSnapshot::getPos).toList()
                : List.of(event.getPos()));
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        skip(event.getLevel(), event.getAffectedBlocks());
    }

    /** On logout: the last changes are collected and handed to history, then the state is dropped. */
    public static void clearPlayer(ServerPlayer player) {
        Tracker tracker = TRACKERS.remove(player.getUUID());
        if (tracker != null) {
            if (tracker.held || holds(player)) collect(tracker);
            flush(player, tracker);
        }
    }

    /** On server stop: every state is dropped, since there is no history left to write to. */
    public static void clear() {
        TRACKERS.clear();
        EVENT_SPOTS.clear();
    }

    private static void skip(LevelAccessor level, List<BlockPos> positions) {
        if (!TRACKERS.isEmpty()) positions.forEach(pos -> EVENT_SPOTS.add(new Spot(level, pos.immutable())));
    }

    private static boolean holds(ServerPlayer player) {
        return isWorldshaper(player.getMainHandItem()) || isWorldshaper(player.getOffhandItem());
    }

    /** One key from the hand (hotbar or offhand), so a use right after switching to it is seen. */
    private static boolean inReach(ServerPlayer player) {
        for (int slot = 0; Inventory.isHotbarSlot(slot); slot++) {
            if (isWorldshaper(player.getInventory().getItem(slot))) return true;
        }
        return isWorldshaper(player.getOffhandItem());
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
            if (state.equals(before.state) || EVENT_SPOTS.contains(new Spot(tracker.level, pos))) {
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
        BlockHistoryEvents.recordWorldshaper(player, tracker.level, changes, RewindTransaction.centerOf(changes));
    }

    private record Cell(BlockState state, CompoundTag data) {
    }

    private record Spot(LevelAccessor level, BlockPos pos) {
    }

    /**
     * One watched player: the level, the centre and contents of the last snapshot, whether the
     * worldshaper was in hand then, and the changes not yet handed to history, in the order found.
     */
    private static final class Tracker {
        private final ServerLevel level;
        private final Map<BlockPos, BlockChange> pending = new LinkedHashMap<>();
        private Map<BlockPos, Cell> snapshot = Map.of();
        private BlockPos center = BlockPos.ZERO;
        private boolean held;

        private Tracker(ServerLevel level) {
            this.level = level;
        }

        /** Snapshots the loaded positions of the cube around center. */
        private void refresh() {
            Map<BlockPos, Cell> cells = new HashMap<>();
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RADIUS, -RADIUS, -RADIUS), center.offset(RADIUS, RADIUS, RADIUS))) {
                if (!level.hasChunkAt(pos)) continue;
                cells.put(pos.immutable(), new Cell(level.getBlockState(pos), BlockChange.saveBlockEntity(level.getBlockEntity(pos))));
            }
            snapshot = cells;
        }
    }
}
