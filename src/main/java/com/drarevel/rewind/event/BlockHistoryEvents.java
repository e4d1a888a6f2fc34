/*
 * Records player block breaks and placements, and edits from other sources, as rewindable
 * transactions. Event handlers snapshot the affected blocks into PENDING, and each server tick
 * turns due snapshots into before/after changes. Changes that still differ are either added to the
 * player's active recording session or merged into a per-player edit group that is committed to
 * RewindHistoryManager once it expires or a non-matching edit arrives. All three static
 * collections are keyed or filtered by player UUID and are emptied when the server stops.
 */
package com.drarevel.rewind.event;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.history.BlockChange;
import com.drarevel.rewind.history.RewindHistoryManager;
import com.drarevel.rewind.history.RewindTransaction;
import com.drarevel.rewind.network.RecordingStateS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "rewind")
public final class BlockHistoryEvents {
    /**
     * Captured "before" snapshots waiting for the end-of-tick pass; captureAtTick decides when
     * each one is compared with the world.
     */
    private static final List<PendingPlayerChange> PENDING = new ArrayList<>();
    /**
     * At most one open edit group per player, holding transactions that will be merged into a
     * single history entry.
     */
    private static final Map<UUID, PendingEditGroup> EDIT_GROUPS = new HashMap<>();
    /**
     * A player has an entry here only while recording; its presence redirects non-break edits away
     * from edit groups.
     */
    private static final Map<UUID, RecordingSession> RECORDINGS = new HashMap<>();

    private BlockHistoryEvents() {
    }

    /**
     * LOWEST priority with receiveCanceled=false means the handler runs after other listeners and
     * skips events they cancelled, so only breaks that go ahead are captured.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player) || shouldIgnore(player)) {
            return;
        }

        List<PendingBefore> before = new ArrayList<>(27);
        BlockPos origin = event.getPos();
        // Unpacking the loot table first makes the container's contents concrete, so both the drop
        // list and the saved block entity tag include them.
        if (level.getBlockEntity(origin) instanceof RandomizableContainerBlockEntity container) {
            container.unpackLootTable(player);
        }
        // Drops are copied so later changes to the returned stacks cannot alter what is used to
        // match item entities in onItemJoined.
        List<ItemStack> drops = Block.getDrops(level.getBlockState(origin), level, origin, level.getBlockEntity(origin), player, player.getMainHandItem())
                .stream()
                .map(ItemStack::copy)
                .toList();
        // Snapshot the surrounding 3x3x3 area so neighbours changed by the break are captured too
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-1, -1, -1), origin.offset(1, 1, 1))) {
            // Each position becomes 27 entries (origin plus 26 neighbours); unchanged ones are
            // filtered out later in recordCaptured.
            before.add(new PendingBefore(pos.immutable(), level.getBlockState(pos), BlockChange.saveBlockEntity(level.getBlockEntity(pos))));
        }
        // captureAtTick is the current tick, so the post-tick pass of this same tick reads the
        // after-state once the break has been applied.
        PENDING.add(new PendingPlayerChange(player.getUUID(), level, RewindTransaction.Type.BREAK, before, origin.immutable(), level.getServer().getTickCount(), drops, new java.util.LinkedHashSet<>()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Multi-place events are also delivered here as the subtype, so they are skipped and left
        // to onBlocksPlaced to avoid recording them twice.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player) || shouldIgnore(player)) {
            return;
        }

        BlockSnapshot snapshot = event.getBlockSnapshot();
        PendingBefore before = new PendingBefore(snapshot.getPos().immutable(), snapshot.getState(), copy(snapshot.getTag()));
        // Creative players consume no item, so their placements carry an empty item list;
        // otherwise one stack of the placed block is stored.
        PENDING.add(new PendingPlayerChange(player.getUUID(), level, RewindTransaction.Type.PLACE, List.of(before), snapshot.getPos().immutable(), level.getServer().getTickCount(), player.isCreative() ? List.of() : List.of(new ItemStack(event.getPlacedBlock().getBlock())), new java.util.LinkedHashSet<>()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onBlocksPlaced(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player) || shouldIgnore(player)) {
            return;
        }

        // Every replaced position from the multi-place becomes a before entry, while the event
        // position serves as the transaction centre.
        List<PendingBefore> before = event.getReplacedBlockSnapshots().stream()
                .map(snapshot -> new PendingBefore(snapshot.getPos().immutable(), snapshot.getState(), copy(snapshot.getTag())))
                .toList();
        PENDING.add(new PendingPlayerChange(player.getUUID(), level, RewindTransaction.Type.MULTI_PLACE, before, event.getPos().immutable(), level.getServer().getTickCount(), player.isCreative() ? List.of() : List.of(new ItemStack(event.getPlacedBlock().getBlock())), new java.util.LinkedHashSet<>()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onItemJoined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }

        // Attribute the dropped item to the most recent matching break nearby
        ListIterator<PendingPlayerChange> iterator = PENDING.listIterator(PENDING.size());
        while (iterator.hasPrevious()) {
            PendingPlayerChange pending = iterator.previous();
            if (pending.type != RewindTransaction.Type.BREAK || pending.level != level || pending.center.distSqr(item.blockPosition()) > 9.0) {
                continue;
            }
            // The item must match one of the predicted drops by item and components, so unrelated
            // items landing nearby are not linked.
            if (pending.breakDrops.stream().noneMatch(stack -> ItemStack.isSameItemSameComponents(stack, item.getItem()))) {
                continue;
            }
            pending.spawnedItemIds.add(item.getUUID());
            // Only the first qualifying break claims the item, so a single item entity is never
            // attached to two transactions.
            break;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The compat tick runs before pending captures so its work for this tick is done first.
        CreateWorldshaperCompat.serverTick(event.getServer());
        int now = event.getServer().getTickCount();
        Iterator<PendingPlayerChange> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            PendingPlayerChange pending = iterator.next();
            // Entries from the current or earlier ticks are due; anything scheduled later waits
            // for a future tick.
            if (pending.captureAtTick > now) {
                continue;
            }
            iterator.remove();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(pending.playerId);
            // If the player is no longer online, the entry has already been removed and is dropped
            // without being recorded.
            if (player == null) {
                continue;
            }
            recordCaptured(player, pending, now);
        }
        flushExpiredEditGroups(event.getServer(), now);
        ExplosionHistoryEvents.tick(event.getServer());
        RewindHistoryManager.tick(event.getServer());
    }

    /**
     * Pending captures are turned into transactions first so that they join the open group before
     * it is committed; otherwise they would start a new group afterwards.
     */
    public static void flushEditGroup(ServerPlayer player) {
        int now = player.server.getTickCount();
        Iterator<PendingPlayerChange> pendingIterator = PENDING.iterator();
        while (pendingIterator.hasNext()) {
            PendingPlayerChange pending = pendingIterator.next();
            if (!pending.playerId.equals(player.getUUID())) {
                continue;
            }
            pendingIterator.remove();
            recordCaptured(player, pending, now);
        }
        PendingEditGroup group = EDIT_GROUPS.remove(player.getUUID());
        if (group != null) {
            commitEditGroup(player, group);
        }
    }

    /**
     * Recording is not toggled while history is being applied for this player.
     */
    public static void toggleRecording(ServerPlayer player) {
        if (RewindHistoryManager.isApplying(player)) {
            return;
        }
        RecordingSession existing = RECORDINGS.get(player.getUUID());
        if (existing == null) {
            // Earlier edits are committed as normal history first so they are not absorbed into
            // the new recording.
            flushEditGroup(player);
            RECORDINGS.put(player.getUUID(), new RecordingSession());
            sendRecordingState(player, true, 0, "message.rewind.recording_started", true);
        } else {
            finishRecording(player, true, "message.rewind.recording_stopped");
        }
    }

    public static boolean isRecording(ServerPlayer player) {
        return RECORDINGS.containsKey(player.getUUID());
    }

    /**
     * Changes from the compat integration are recorded with no display name.
     */
    public static void recordWorldshaper(ServerPlayer player, ServerLevel level, List<BlockChange> changes, BlockPos center) {
        recordExternalEdit(player, level, changes, center, RewindTransaction.Origin.CREATE_WORLDSHAPER, "");
    }

    /**
     * Records changes made outside the block events as one MULTI_PLACE transaction; an empty list
     * or a player whose history is being applied produces nothing.
     */
    public static void recordExternalEdit(
            ServerPlayer player,
            ServerLevel level,
            List<BlockChange> changes,
            BlockPos center,
            RewindTransaction.Origin origin,
            String displayName
    ) {
        if (changes.isEmpty() || shouldIgnore(player)) {
            return;
        }

        // Flushing first keeps history ordered: the player's earlier block edits are committed
        // before this external edit.
        flushEditGroup(player);

        RewindTransaction transaction = new RewindTransaction(
                UUID.randomUUID(),
                level.dimension(),
                RewindTransaction.Type.MULTI_PLACE,
                origin,
                changes,
                level.getGameTime(),
                center,
                List.of(),
                player.getUUID(),
                List.of()
        ).withMetadata(displayName, false);

        RecordingSession recording = RECORDINGS.get(player.getUUID());
        if (recording != null) {
            recording.transactions.add(transaction);
            changes.forEach(change -> recording.positions.add(change.pos()));
            sendRecordingState(player, true, recording.positions.size(), "", true);
            // The limit applies to both distinct positions and transaction count; for example with
            // a limit of 500, either 500 distinct blocks or 500 separate edits end the recording.
            if (!recording.finishing
                    && (recording.positions.size() >= RewindConfig.MAX_RECORDING_BLOCKS.get()
                    || recording.transactions.size() >= RewindConfig.MAX_RECORDING_BLOCKS.get())) {
                finishRecording(player, true, "message.rewind.recording_limit");
            }
        } else {
            RewindHistoryManager.record(player, transaction);
        }
    }

    /**
     * The finishing flag guards against re-entry: flushPending can reach queueEdit, which may try
     * to finish the same session on reaching the limit.
     */
    private static void finishRecording(ServerPlayer player, boolean notify, String messageKey) {
        RecordingSession current = RECORDINGS.get(player.getUUID());
        if (current == null || current.finishing) {
            return;
        }

        current.finishing = true;
        // Captures still pending for the player are added to the session before it is merged, so
        // last-moment edits are included.
        flushPending(player, player.server.getTickCount());

        RecordingSession session = RECORDINGS.remove(player.getUUID());
        if (session == null) {
            return;
        }

        RewindTransaction recording = null;
        if (!session.transactions.isEmpty()) {
            // The merge uses the dimension of the first transaction; if that level is not loaded,
            // nothing is recorded and the count reported is 0.
            ServerLevel level = player.server.getLevel(session.transactions.get(0).dimension());
            if (level != null) {
                recording = RewindTransaction.mergeRecording(level, session.transactions);
                RewindHistoryManager.record(player, recording);
            }
        }

        int recordedBlocks = recording == null ? 0 : recording.changes().size();
        if (notify) {
            // success is false when the session captured no transactions at all.
            sendRecordingState(player, false, recordedBlocks, messageKey, !session.transactions.isEmpty());
        }
    }

    private static void flushPending(ServerPlayer player, int now) {
        Iterator<PendingPlayerChange> pendingIterator = PENDING.iterator();
        while (pendingIterator.hasNext()) {
            PendingPlayerChange pending = pendingIterator.next();
            if (!pending.playerId.equals(player.getUUID())) {
                continue;
            }
            pendingIterator.remove();
            recordCaptured(player, pending, now);
        }
    }

    /**
     * Each before snapshot is paired with the block's current state and block entity tag;
     * positions where both are equal are dropped, so breaking one block in a 27-block snapshot
     * usually leaves one change.
     */
    private static void recordCaptured(ServerPlayer player, PendingPlayerChange pending, int now) {
        List<BlockChange> changes = pending.before.stream()
                .map(before -> new BlockChange(before.pos, before.state, before.blockEntity, pending.level.getBlockState(before.pos), BlockChange.saveBlockEntity(pending.level.getBlockEntity(before.pos))))
                .filter(change -> !change.beforeState().equals(change.afterState()) || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();

        if (changes.isEmpty()) {
            return;
        }

        RewindTransaction transaction = RewindTransaction.create(pending.level, pending.type, changes, pending.center, List.copyOf(pending.spawnedItemIds), pending.playerId, pending.breakDrops);
        queueEdit(player, transaction, now);
    }

    private static void queueEdit(ServerPlayer player, RewindTransaction transaction, int now) {
        UUID playerId = player.getUUID();
        RecordingSession recording = RECORDINGS.get(playerId);
        // Breaks are never added to a recording; they always go through the edit-group path below.
        if (recording != null && transaction.type() != RewindTransaction.Type.BREAK) {
            recording.transactions.add(transaction);
            transaction.changes().forEach(change -> recording.positions.add(change.pos()));
            sendRecordingState(player, true, recording.positions.size(), "", true);
            if (!recording.finishing
                    && (recording.positions.size() >= RewindConfig.MAX_RECORDING_BLOCKS.get()
                    || recording.transactions.size() >= RewindConfig.MAX_RECORDING_BLOCKS.get())) {
                // After finishing, the session is gone, but this transaction has already been
                // added to it, so returning here is correct.
                finishRecording(player, true, "message.rewind.recording_limit");
            }
            return;
        }

        // MULTI_PLACE is folded into PLACE, so single and multi placements can share a group while
        // breaks stay separate.
        RewindTransaction.Type groupType = editGroupType(transaction.type());

        // An open group is committed once it expires or the new edit no longer fits it
        PendingEditGroup group = EDIT_GROUPS.get(playerId);
        // A group is committed early if it has expired, or the new edit is in another dimension,
        // of the other group type, or differs in its ignition-setup flag.
        if (group != null && (now >= group.expiresAtTick || !group.dimension.equals(transaction.dimension()) || group.type != groupType || group.ignitionSetup != transaction.isIgnitionSetup())) {
            EDIT_GROUPS.remove(playerId);
            commitEditGroup(player, group);
            group = null;
        }

        // Seconds are converted at 20 ticks per second and rounded up, with a minimum of 1; for
        // example 1.5 seconds gives 30 ticks and 0 gives 1.
        int delayTicks = Math.max(1, (int) Math.ceil(RewindConfig.BREAK_GROUP_SECONDS.get() * 20.0));
        if (group == null) {
            group = new PendingEditGroup(transaction.dimension(), groupType, transaction.isIgnitionSetup());
            EDIT_GROUPS.put(playerId, group);
        }

        group.transactions.add(transaction);
        // Each added edit pushes the expiry forward, so a steady run of edits keeps extending one
        // group.
        group.expiresAtTick = now + delayTicks;
    }

    private static RewindTransaction.Type editGroupType(RewindTransaction.Type type) {
        return type == RewindTransaction.Type.BREAK ? RewindTransaction.Type.BREAK : RewindTransaction.Type.PLACE;
    }

    /**
     * Groups whose expiry tick has been reached are removed; those belonging to players who are
     * offline are discarded instead of committed.
     */
    private static void flushExpiredEditGroups(MinecraftServer server, int now) {
        Iterator<Map.Entry<UUID, PendingEditGroup>> iterator = EDIT_GROUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingEditGroup> entry = iterator.next();
            PendingEditGroup group = entry.getValue();
            if (group.expiresAtTick > now) {
                continue;
            }
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                commitEditGroup(player, group);
            }
        }
    }

    /**
     * The group's transactions are merged into one history entry; an empty group records nothing.
     */
    private static void commitEditGroup(ServerPlayer player, PendingEditGroup group) {
        if (!group.transactions.isEmpty()) {
            RewindHistoryManager.record(player, RewindTransaction.mergeEditGroup(group.transactions));
        }
    }

    private static void sendRecordingState(ServerPlayer player, boolean active, int count, String messageKey, boolean success) {
        // Tells the client whether recording is active, the block count, a translation key (empty
        // for silent count updates), and whether the operation succeeded.
        PacketDistributor.sendToPlayer(player, new RecordingStateS2C(active, count, messageKey, success));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recording is finished without notifying, since the player is leaving; its result is
            // still written to history.
            finishRecording(player, false, "");
            flushEditGroup(player);
            PENDING.removeIf(pending -> pending.playerId.equals(player.getUUID()));
            CreateWorldshaperCompat.clearPlayer(player);
            RewindHistoryManager.clearRuntime(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        RewindHistoryManager.clearRuntime();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing all static state keeps snapshots that refer to levels or players of the stopped
        // server from carrying over into the next server run in the same process.
        PENDING.clear();
        EDIT_GROUPS.clear();
        RECORDINGS.clear();
        CreateWorldshaperCompat.clear();
        ExplosionHistoryEvents.clear();
        RewindHistoryManager.clearRuntime();
    }

    private static boolean shouldIgnore(ServerPlayer player) {
        return RewindHistoryManager.isApplying(player);
    }

    /**
     * Null-safe copy, so the stored tag is separate from the snapshot's own tag.
     */
    private static CompoundTag copy(CompoundTag tag) {
        return tag == null ? null : tag.copy();
    }

    /**
     * A block's state and saved block entity tag before an edit; blockEntity is null when no block
     * entity was present.
     */
    private record PendingBefore(BlockPos pos, BlockState state, CompoundTag blockEntity) {
    }

    /**
     * A captured edit waiting for its after-state; spawnedItemIds is a mutable set filled by
     * onItemJoined until the capture runs.
     */
    private record PendingPlayerChange(
            UUID playerId,
            ServerLevel level,
            RewindTransaction.Type type,
            List<PendingBefore> before,
            BlockPos center,
            int captureAtTick,
            List<ItemStack> breakDrops,
            Set<UUID> spawnedItemIds
    ) {
    }

    /**
     * Open group of one player's edits, limited to a single dimension, group type and
     * ignition-setup flag; expiresAtTick is moved forward on every addition.
     */
    private static final class PendingEditGroup {
        private final ResourceKey<Level> dimension;
        private final RewindTransaction.Type type;
        private final boolean ignitionSetup;
        private final List<RewindTransaction> transactions = new ArrayList<>();
        private int expiresAtTick;

        private PendingEditGroup(ResourceKey<Level> dimension, RewindTransaction.Type type, boolean ignitionSetup) {
            this.dimension = dimension;
            this.type = type;
            this.ignitionSetup = ignitionSetup;
        }
    }

    /**
     * positions is a set, so blocks edited several times count once toward the limit and the
     * reported count, while transactions keeps every edit in order.
     */
    private static final class RecordingSession {
        private final List<RewindTransaction> transactions = new ArrayList<>();
        private final Set<BlockPos> positions = new java.util.LinkedHashSet<>();
        private boolean finishing;
    }
}
