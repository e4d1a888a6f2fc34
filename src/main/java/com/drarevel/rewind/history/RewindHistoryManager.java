/*
 * Keeps per-player and shared explosion rewind histories, and runs a preview, confirm and
 * delayed-apply flow against them on the server. Recorded transactions go into RewindSavedData. A
 * preview filters one chosen transaction through protection rules and world-conflict checks and
 * caches it in SELECTIONS. A confirm turns that cached selection, possibly narrowed to picked
 * positions, into a PendingApply. tick starts each due apply: small transactions are written in
 * one call, and large ones go to an ActiveApply that snapshots, writes and, if needed, rolls back
 * in time-bounded batches. In survival-cost mode, items are checked and consumed before writing,
 * refunded on success and returned on failure.
 */
package com.drarevel.rewind.history;

import com.drarevel.rewind.Rewind;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.event.BlockHistoryEvents;
import com.drarevel.rewind.event.ExplosionHistoryEvents;
import com.drarevel.rewind.freecam.RewindSpectatorManager;
import com.drarevel.rewind.network.ConfirmRequestC2S;
import com.drarevel.rewind.network.HistoryDataS2C;
import com.drarevel.rewind.network.LayoutSaveResultS2C;
import com.drarevel.rewind.network.PreviewDataS2C;
import com.drarevel.rewind.network.PreviewRequestC2S;
import com.drarevel.rewind.network.RewindProgressS2C;
import com.drarevel.rewind.network.RewindResultS2C;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only manager. Its runtime state lives in the unsynchronized static collections below, all
 * keyed by player UUID, and those collections are shared by the preview, confirm, tick and cleanup
 * paths.
 */
public final class RewindHistoryManager {
    /**
     * Players whose world writes are in progress. record ignores transactions from these players,
     * so the rewind's own block changes are not stored as new history. An entry stays for the
     * whole synchronous apply, or for the whole life of an ActiveApply.
     */
    private static final Set<UUID> APPLYING = new HashSet<>();
    /**
     * The last preview per player. confirm only accepts a request that matches this entry. The
     * entry is dropped whenever the history behind it changes, so a stale preview cannot be
     * applied.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();
    /**
     * Confirmed selections that wait until their server tick count is reached. This gives the
     * client a delay of 4 to 60 ticks before any block changes.
     */
    private static final Map<UUID, PendingApply> PENDING = new HashMap<>();
    /**
     * Batched applies in progress. There is at most one per player, because confirm refuses while
     * an entry exists.
     */
    private static final Map<UUID, ActiveApply> ACTIVE = new HashMap<>();
    /**
     * Transactions with at least this many changes go through ActiveApply. For example, 4095
     * changes are written in one call, while 4096 changes are batched.
     */
    private static final int BATCH_THRESHOLD = 4096;
    /**
     * Per-tick batch budget. The loop in ActiveApply.tick stops at whichever limit comes first:
     * 2048 processed changes or 4,000,000 ns (4 ms). With 4096 changes, preparing and restoring
     * each take at least two ticks.
     */
    private static final int MAX_BLOCKS_PER_TICK = 2048;
    private static final long MAX_BATCH_NANOS = 4_000_000L;

    private RewindHistoryManager() {
    }

    /**
     * Stores a player's finished edit as the newest undo entry, trimmed to MAX_HISTORY. Empty
     * transactions are skipped. So are transactions made while that player's rewind is writing
     * blocks, which would otherwise record the rewind itself.
     */
    public static void record(ServerPlayer player, RewindTransaction transaction) {
        if (isApplying(player) || transaction.changes().isEmpty()) {
            return;
        }

        RewindSavedData data = RewindSavedData.get(player.server);
        data.history(player.getUUID()).record(transaction, RewindConfig.MAX_HISTORY.get());
        data.setDirty();
        // The new entry changes which transaction is newest, so the cached preview no longer
        // describes the current undo.
        SELECTIONS.remove(player.getUUID());
    }

    /**
     * Records an explosion in the shared history. Before that, it pulls the matching recent
     * trigger entries out of every player's undo history and merges them into one transaction. If
     * the dimension is not loaded, or the merge leaves no changes, nothing is stored.
     */
    public static void recordExplosion(MinecraftServer server, RewindTransaction transaction) {
        if (transaction.changes().isEmpty()) {
            return;
        }

        RewindSavedData data = RewindSavedData.get(server);
        // An alias is needed because transaction is reassigned below, and the lambda passed to
        // takeRecentUndo may only capture an effectively final variable.
        RewindTransaction explosion = transaction;
        List<RewindTransaction> triggers = new ArrayList<>();
        for (PlayerHistory history : data.playerHistories()) {
            // Candidates are tested with isRecentExplosionTrigger, using 200 and 8.0 as its
            // limits. Matches from all players are collected into one list.
            triggers.addAll(history.takeRecentUndo(candidate -> candidate.isRecentExplosionTrigger(explosion, 200L, 8.0D)));
        }

        ServerLevel level = server.getLevel(explosion.dimension());
        if (level == null) {
            return;
        }
        transaction = RewindTransaction.mergeExplosion(level, explosion, triggers);
        if (transaction.changes().isEmpty()) {
            return;
        }

        data.explosions().record(transaction, RewindConfig.MAX_HISTORY.get());
        data.setDirty();
        // The explosion history is shared, so every player's cached preview may now point at a
        // stale head. All selections are therefore dropped, not just one.
        SELECTIONS.clear();
    }

    public static boolean isApplying(ServerPlayer player) {
        return APPLYING.contains(player.getUUID());
    }

    /**
     * True while the player is in any stage of a rewind: waiting in PENDING, batching in ACTIVE,
     * or writing in APPLYING. Metadata edits, previews, deletes and layout saves refuse during any
     * of these stages.
     */
    private static boolean operationBusy(ServerPlayer player) {
        UUID playerId = player.getUUID();
        return APPLYING.contains(playerId) || PENDING.containsKey(playerId) || ACTIVE.containsKey(playerId);
    }

    /**
     * Renames or pins an entry. The player's own history is tried first. Explosion entries are
     * changed only when the personal lookup fails and the player has permission level 2 or owns
     * the singleplayer world. Every path ends by resending the history, so the client view resyncs
     * even when nothing changed.
     */
    public static void updateHistoryMetadata(
            ServerPlayer player,
            UUID transactionId,
            String customName,
            boolean pinned
    ) {
        if (operationBusy(player)) {
            sendHistory(player);
            return;
        }
        RewindSavedData data = RewindSavedData.get(player.server);
        boolean changed = data.history(player.getUUID()).updateMetadata(transactionId, customName, pinned);
        if (!changed && (player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile()))) {
            changed = data.explosions().updateMetadata(transactionId, customName, pinned);
        }
        if (changed) {
            data.setDirty();
        }
        sendHistory(player);
    }

    /**
     * Builds a preview for the newest undo, or for the nearest undo in freecam mode. Edit groups
     * and pending explosions are flushed first, so the transaction picked includes the player's
     * latest changes.
     */
    public static void preview(ServerPlayer player, PreviewRequestC2S request) {
        if (operationBusy(player)) {
            send(player, PreviewDataS2C.failure(request.operation(), "message.rewind.busy"));
            return;
        }
        BlockHistoryEvents.flushEditGroup(player);
        ExplosionHistoryEvents.flushPending(player.server);
        if (request.operation() == PreviewRequestC2S.Operation.HISTORY) {
            // History rows must name a concrete transaction so this path
            // cannot silently turn into a newer/nearest operation.
            send(player, PreviewDataS2C.failure(request.operation(), "message.rewind.preview_expired"));
            return;
        }

        // In the normal case, the selection point is the player's own block position and the range
        // stays 0. Only freecam uses a point and a range.
        BlockPos selectionPos = player.blockPosition();
        double range = 0.0D;
        if (request.freecam()) {
            if (!RewindConfig.ALLOW_FREECAM.get() || !RewindSpectatorManager.isActive(player)) {
                send(player, PreviewDataS2C.failure(request.operation(), "message.rewind.freecam_denied"));
                return;
            }
            double maxDistance = RewindConfig.MAX_FREECAM_DISTANCE.get();
            // The distance check compares squared values, so no square root is needed. For
            // example, with a maximum distance of 32, any point more than 32 blocks away is
            // refused because its squared distance exceeds 1024.
            if (player.position().distanceToSqr(request.selectionPosition()) > maxDistance * maxDistance) {
                send(player, PreviewDataS2C.failure(request.operation(), "message.rewind.freecam_too_far"));
                return;
            }
            selectionPos = BlockPos.containing(request.selectionPosition());
            // Range is clamped to the interval from 8 to the maximum distance. With a maximum of
            // 32, a request of 4 becomes 8, and a request of 50 becomes 32. If the maximum is
            // below 8, the maximum wins.
            range = Math.min(Math.max(8.0D, request.selectionRange()), maxDistance);
        }

        RewindSavedData data = RewindSavedData.get(player.server);
        PlayerHistory personal = data.history(player.getUUID());
        PlayerHistory explosions = data.explosions();
        RewindTransaction personalTransaction;
        RewindTransaction explosionTransaction;
        if (request.freecam()) {
            personalTransaction = personal.nearestUndo(player.level().dimension(), selectionPos, range);
            explosionTransaction = explosions.nearestUndo(player.level().dimension(), selectionPos, range);
        } else {
            personalTransaction = personal.peekUndo();
            explosionTransaction = explosions.peekUndo();
        }
        // Picks between the shared explosion entry and the personal entry. Freecam prefers
        // whichever has a change closer to the point. Otherwise the newer entry wins. Both
        // comparisons give ties to the explosion entry.
        boolean global = request.freecam()
                ? nearer(explosionTransaction, personalTransaction, selectionPos)
                : newer(explosionTransaction, personalTransaction);
        RewindTransaction transaction = global ? explosionTransaction : personalTransaction;
        PlayerHistory source = global ? explosions : personal;
        if (transaction == null) {
            send(player, PreviewDataS2C.failure(request.operation(), "message.rewind.empty"));
            return;
        }
        previewTransaction(player, source, transaction, request.operation());
    }

    /**
     * Previews one named history entry. The id is looked up among the player's own entries, then
     * among the shared explosion entries. The entry that is found keeps track of its source, so a
     * later apply moves it in the correct history.
     */
    public static void previewHistory(ServerPlayer player, UUID transactionId) {
        if (operationBusy(player)) {
            send(player, PreviewDataS2C.failure(PreviewRequestC2S.Operation.HISTORY, "message.rewind.busy"));
            return;
        }
        BlockHistoryEvents.flushEditGroup(player);
        ExplosionHistoryEvents.flushPending(player.server);
        RewindSavedData data = RewindSavedData.get(player.server);
        PlayerHistory personal = data.history(player.getUUID());
        RewindTransaction transaction = personal.findUndoAny(transactionId);
        PlayerHistory source = personal;
        if (transaction == null) {
            source = data.explosions();
            transaction = source.findUndoAny(transactionId);
        }
        if (transaction == null) {
            send(player, PreviewDataS2C.failure(PreviewRequestC2S.Operation.HISTORY, "message.rewind.history_unavailable"));
            return;
        }
        previewTransaction(player, source, transaction, PreviewRequestC2S.Operation.HISTORY);
    }

    /**
     * Sends the history list. Up to limit undo entries and limit redo entries are taken from each
     * of the two histories, so there are at most four times limit candidates. The candidates are
     * sorted newest first by game time and cut to limit.
     */
    public static void sendHistory(ServerPlayer player) {
        BlockHistoryEvents.flushEditGroup(player);
        ExplosionHistoryEvents.flushPending(player.server);
        RewindSavedData data = RewindSavedData.get(player.server);
        List<HistoryRecord> records = new ArrayList<>();
        // MAX_HISTORY is clamped to the interval from 1 to 1000. For example, a setting of 5000
        // sends at most 1000 rows, and a setting of 0 still sends 1.
        int limit = Math.max(1, Math.min(1_000, RewindConfig.MAX_HISTORY.get()));
        addHistory(records, data.history(player.getUUID()), limit, false);
        addHistory(records, data.explosions(), limit, true);
        records.sort(Comparator.<HistoryRecord>comparingLong(record -> record.transaction.gameTime()).reversed());

        List<HistoryDataS2C.Entry> entries = records.stream()
                .limit(limit)
                .map(record -> historyEntry(player, record))
                .toList();
        send(player, new HistoryDataS2C(entries));
    }

    /**
     * Deletes up to 100 requested ids. Duplicates collapse in the LinkedHashSet, and the request
     * order is kept. Personal entries are always eligible. Explosion entries are eligible only for
     * operators or the singleplayer owner.
     */
    public static void deleteHistory(ServerPlayer player, List<UUID> transactionIds) {
        if (operationBusy(player)) {
            sendHistory(player);
            return;
        }
        LinkedHashSet<UUID> requested = transactionIds.stream()
                .limit(100L)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (requested.isEmpty()) {
            sendHistory(player);
            return;
        }
        RewindSavedData data = RewindSavedData.get(player.server);
        int removed = data.history(player.getUUID()).removeAny(requested);
        boolean canDeleteGlobal = player.hasPermissions(2)
                || player.server.isSingleplayerOwner(player.getGameProfile());
        if (canDeleteGlobal) {
            removed += data.explosions().removeAny(requested);
        }
        if (removed > 0) {
            data.setDirty();
            // Only a real removal invalidates the cached preview and marks the data dirty. A
            // request that matched nothing leaves both alone.
            SELECTIONS.remove(player.getUUID());
        }
        sendHistory(player);
    }

    /**
     * Empties the player's own history, plus the shared explosion history when the player has
     * permission level 2 or owns the singleplayer world. The selection is dropped only if at least
     * one entry was removed.
     */
    public static void clearHistory(ServerPlayer player) {
        if (operationBusy(player)) {
            sendHistory(player);
            return;
        }
        RewindSavedData data = RewindSavedData.get(player.server);
        int removed = data.history(player.getUUID()).clear();
        boolean canDeleteGlobal = player.hasPermissions(2)
                || player.server.isSingleplayerOwner(player.getGameProfile());
        if (canDeleteGlobal) {
            removed += data.explosions().clear();
        }
        if (removed > 0) {
            data.setDirty();
            SELECTIONS.remove(player.getUUID());
        }
        sendHistory(player);
    }

    /**
     * Trims every player history and the explosion history to the same bound, clamped to the
     * interval from 1 to 1000. The data is marked dirty even when nothing was trimmed.
     */
    public static void trimHistory(MinecraftServer server, int maximum) {
        int bounded = Math.max(1, Math.min(1_000, maximum));
        RewindSavedData data = RewindSavedData.get(server);
        data.playerHistories().forEach(history -> history.trim(bounded));
        data.explosions().trim(bounded);
        data.setDirty();
    }

    /**
     * Saves a rearranged layout of an entry, keeping only the changes at the selected positions
     * together with their linked partners. The result either replaces the entry or is stored as a
     * new copy in the same history. On success the saved entry is previewed again.
     */
    public static void saveLayout(
            ServerPlayer player,
            UUID transactionId,
            List<BlockPos> selectedPositions,
            boolean saveAsCopy
    ) {
        if (operationBusy(player)) {
            send(player, LayoutSaveResultS2C.failure("message.rewind.busy"));
            return;
        }
        BlockHistoryEvents.flushEditGroup(player);
        ExplosionHistoryEvents.flushPending(player.server);
        RewindSavedData data = RewindSavedData.get(player.server);
        PlayerHistory personal = data.history(player.getUUID());
        PlayerHistory source = personal;
        RewindTransaction original = personal.findUndoAny(transactionId);
        boolean global = false;
        if (original == null) {
            source = data.explosions();
            original = source.findUndoAny(transactionId);
            // global records whether the entry came from the shared explosion history, because
            // that decides the permission check below.
            global = original != null;
        }
        if (original == null) {
            send(player, LayoutSaveResultS2C.failure("message.rewind.layout_missing"));
            return;
        }
        if (global && !player.hasPermissions(2)
                && !player.server.isSingleplayerOwner(player.getGameProfile())) {
            // Only operators and the singleplayer owner may rearrange
            // explosion layouts.
            send(player, LayoutSaveResultS2C.failure("message.rewind.layout_denied"));
            return;
        }
        // Rearranging one physical part of a two-block object must not
        // silently leave its partner behind.
        Set<BlockPos> expanded = expandLinked(original,
                selectedPositions.stream().limit(1_000_000L).collect(Collectors.toCollection(LinkedHashSet::new)));
        List<BlockChange> editedChanges = original.changes().stream()
                .filter(change -> expanded.contains(change.pos()))
                .toList();
        if (editedChanges.isEmpty()) {
            send(player, LayoutSaveResultS2C.failure("message.rewind.selective_empty"));
            return;
        }
        // A copy gets the current game time and is recorded as the newest entry in the history the
        // original came from. An in-place edit keeps its place through replaceUndo. A false result
        // from replaceUndo is reported as layout_missing.
        RewindTransaction saved = saveAsCopy
                ? original.editedCopy(editedChanges, player.level().getGameTime())
                : original.editedInPlace(editedChanges);
        boolean stored;
        if (saveAsCopy) {
            source.record(saved, RewindConfig.MAX_HISTORY.get());
            stored = true;
        } else {
            stored = source.replaceUndo(original, saved);
        }
        if (!stored) {
            send(player, LayoutSaveResultS2C.failure("message.rewind.layout_missing"));
            return;
        }
        data.setDirty();
        SELECTIONS.remove(player.getUUID());
        send(player, new LayoutSaveResultS2C(true,
                saveAsCopy ? "message.rewind.layout_saved_copy" : "message.rewind.layout_saved",
                saved.id(), saveAsCopy));
        // Re-previewing the saved id replaces the selection dropped above, and shows the client
        // the new layout right away.
        previewHistory(player, saved.id());
    }

    /**
     * Common preview step. The dimension must match the player's current dimension. Protected
     * changes are filtered out, and the remaining changes must match the world. The cached
     * Selection keeps both the filtered transaction and the untouched original, and the packet
     * carries the original's id, which confirm compares later.
     */
    private static void previewTransaction(
            ServerPlayer player,
            PlayerHistory source,
            RewindTransaction transaction,
            PreviewRequestC2S.Operation operation
    ) {
        // Previews here are only ever for undo.
        boolean undo = true;
        if (!transaction.dimension().equals(player.level().dimension())) {
            send(player, PreviewDataS2C.failure(operation, "message.rewind.wrong_dimension"));
            return;
        }
        ServerLevel level = player.server.getLevel(transaction.dimension());
        if (level == null) {
            send(player, PreviewDataS2C.failure(operation, "message.rewind.dimension_missing"));
            return;
        }
        RewindProtectionRules.Result protection = RewindProtectionRules.filter(transaction, level, undo);
        if (protection.allBlocked()) {
            rejectRule(player, undo, protection.firstViolation());
            return;
        }
        // When nothing is blocked, the original object is reused instead of building a subset with
        // identical changes.
        RewindTransaction previewTransaction = protection.blockedCount() == 0
                ? transaction : transaction.subset(protection.allowed());
        Optional<Conflict> conflict = firstConflict(previewTransaction, level, undo);
        if (conflict.isPresent()) {
            rejectConflict(player, undo, conflict.get());
            return;
        }

        Selection selection = new Selection(source, previewTransaction, transaction, null, undo, operation,
                protection.blockedCount());
        SELECTIONS.put(player.getUUID(), selection);
        List<PreviewDataS2C.PreviewBlock> blocks = previewTransaction.changes().stream()
                .map(change -> {
                    BlockState target = change.targetState(undo);
                    // A change that removes a block has an air target, so the client is also sent
                    // the state currently expected at that position. This lets it draw the block
                    // that will disappear.
                    BlockState display = target.isAir() ? change.expectedState(undo) : target;
                    return new PreviewDataS2C.PreviewBlock(
                            change.pos(), Block.getId(target), Block.getId(display)
                    );
                })
                .toList();
        // Survival cost is measured against the current world. The same check runs again at apply
        // time, because the world can change in between.
        boolean survivalCost = requiresSurvivalBlocks(player);
        List<ItemStack> requiredStacks = survivalCost
                ? structuralItems(level, previewTransaction, undo)
                : List.of();
        List<PreviewDataS2C.RequiredItem> required = requiredItemView(player, requiredStacks);
        send(player, new PreviewDataS2C(
                true, "message.rewind.preview_ready", transaction.id(), operation, previewTransaction.type(),
                blocks, survivalCost, required
        ));
    }

    /**
     * Accepts a confirm only when it matches the cached selection: the same original id, undo
     * direction and operation. An UNDO or HISTORY confirm may narrow the selection to picked
     * positions. The request is then queued in PENDING, to be started by tick after the animation
     * delay.
     */
    public static void confirm(ServerPlayer player, ConfirmRequestC2S request) {
        Selection selection = SELECTIONS.get(player.getUUID());
        boolean undo = true;
        if (selection == null || !selection.originalTransaction.id().equals(request.transactionId())
                || selection.undo != undo || selection.operation != request.operation()) {
            send(player, RewindResultS2C.failure(undo, "message.rewind.preview_expired"));
            return;
        }
        if (selection.operation == PreviewRequestC2S.Operation.UNDO
                || selection.operation == PreviewRequestC2S.Operation.HISTORY) {
            // An all-selected request must not also carry positions. A mismatch is treated as an
            // expired preview instead of guessing the client's intent.
            if (request.allSelected()) {
                if (!request.selectedPositions().isEmpty()) {
                    send(player, RewindResultS2C.failure(true, "message.rewind.preview_expired"));
                    return;
                }
            } else {
                // Picked positions are expanded to linked halves, such as a door's other half or a
                // bed's other part, and matched against the filtered transaction. This means
                // protected positions cannot be picked.
                Set<BlockPos> expanded = expandLinked(selection.transaction,
                        new LinkedHashSet<>(request.selectedPositions()));
                List<BlockChange> selected = selection.transaction.changes().stream()
                        .filter(change -> expanded.contains(change.pos()))
                        .toList();
                if (selected.isEmpty()) {
                    send(player, RewindResultS2C.failure(true, "message.rewind.selective_empty"));
                    return;
                }
                // A partial pick builds both the subset to apply and the remainder from the
                // original transaction. The remainder is every change outside the expanded set,
                // including protection-blocked ones, so the entry can be split in history after a
                // successful apply.
                if (selected.size() < selection.transaction.changes().size()) {
                    List<BlockChange> remainderChanges = selection.originalTransaction.changes().stream()
                            .filter(change -> !expanded.contains(change.pos()))
                            .toList();
                    RewindTransaction applied = selection.originalTransaction.subset(selected);
                    RewindTransaction remainder = selection.originalTransaction.subset(remainderChanges);
                    selection = new Selection(
                            selection.history, applied, selection.originalTransaction, remainder, true,
                            selection.operation, selection.skippedProtected
                    );
                }
            }
        }
        // This is checked after narrowing, so a rejected confirm leaves the cached selection in
        // place, and the player can retry once the running apply ends.
        if (PENDING.containsKey(player.getUUID()) || ACTIVE.containsKey(player.getUUID())) {
            send(player, RewindResultS2C.failure(true, "message.rewind.busy"));
            return;
        }

        // The client animation length is clamped to the interval from 4 to 60 ticks. For example,
        // 0 becomes 4, and 100 becomes 60.
        int delay = Math.max(4, Math.min(60, request.animationTicks()));
        PENDING.put(player.getUUID(), new PendingApply(selection, player.server.getTickCount() + delay));
    }

    /**
     * Runs once per server tick. It starts every pending apply whose tick has arrived, then
     * advances each batched apply. A runtime exception in one batch starts that batch's rollback
     * instead of stopping the others.
     */
    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        // Due entries are collected into a list first, so PENDING is not modified while it is
        // being streamed. The pending entry of a player who is offline is dropped without being
        // applied.
        List<Map.Entry<UUID, PendingApply>> ready = PENDING.entrySet().stream()
                .filter(candidate -> candidate.getValue().applyAtTick <= now)
                .toList();
        for (Map.Entry<UUID, PendingApply> entry : ready) {
            UUID playerId = entry.getKey();
            PendingApply pending = entry.getValue();
            PENDING.remove(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                startApply(player, pending.selection);
            }
        }
        // The values are iterated over a copy, because an ActiveApply removes itself from ACTIVE
        // when it finishes.
        for (ActiveApply active : List.copyOf(ACTIVE.values())) {
            try {
                active.tick(server);
            } catch (RuntimeException error) {
                active.beginRollback("message.rewind.failed");
            }
        }
    }

    /**
     * Re-checks everything at apply time: dimension, protection, conflicts and items. Small
     * transactions are then written immediately. Large ones are handed to ActiveApply. After a
     * successful write, the entry is moved in its history, and if that move fails the write is
     * reversed.
     */
    private static void startApply(ServerPlayer player, Selection selection) {
        RewindTransaction transaction = selection.transaction;
        ServerLevel level = player.server.getLevel(transaction.dimension());

        if (level == null) {
            SELECTIONS.remove(player.getUUID());
            send(player, RewindResultS2C.failure(selection.undo, "message.rewind.dimension_missing"));
            logRejection(player, "dimension unavailable", transaction.dimension().location().toString());
            return;
        }
        RewindProtectionRules.Result protection =
                RewindProtectionRules.filter(transaction, level, selection.undo);
        if (protection.allBlocked()) {
            SELECTIONS.remove(player.getUUID());
            rejectRule(player, selection.undo, protection.firstViolation());
            return;
        }
        // Changes that became protected during the delay are removed here. Their count is added to
        // those skipped at preview time, so the result message reports both.
        if (protection.blockedCount() > 0) {
            transaction = transaction.subset(protection.allowed());
            selection = new Selection(
                    selection.history, transaction, selection.originalTransaction,
                    selection.remainder, selection.undo, selection.operation,
                    selection.skippedProtected + protection.blockedCount()
            );
        }
        if (selection.skippedProtected > 0) {
            logRejection(player, "protected blocks skipped", selection.skippedProtected + " block(s) omitted from the rewind");
        }

        Optional<Conflict> conflict = firstConflict(transaction, level, selection.undo);
        if (conflict.isPresent()) {
            SELECTIONS.remove(player.getUUID());
            rejectConflict(player, selection.undo, conflict.get());
            return;
        }

        boolean creativeMode = RewindSpectatorManager.isCreative(player);
        boolean resourceMode = requiresSurvivalBlocks(player);
        List<ItemStack> required = resourceMode ? structuralItems(level, transaction, selection.undo) : List.of();
        // Refunds are the blocks and contents the rewind removes, valued against the world as it
        // is now.
        List<ItemStack> refunds = resourceMode
                ? structuralRemovedItems(level, transaction, selection.undo)
                : List.of();
        Optional<MissingItem> missing = resourceMode
                ? firstMissingItem(player, required)
                : Optional.empty();
        if (missing.isPresent()) {
            SELECTIONS.remove(player.getUUID());
            rejectMissing(player, selection.undo, missing.get());
            return;
        }

        // Batched applies do not consume items here. ActiveApply re-checks and consumes them only
        // after every position has been snapshotted, so an early conflict costs the player
        // nothing.
        if (transaction.changes().size() >= BATCH_THRESHOLD) {
            // Managed drops apply only when the player neither pays with items nor is in creative
            // mode. This value becomes the third argument of apply for small transactions, and
            // finishBookkeeping for batched ones.
            boolean manageDrops = !resourceMode && !creativeMode;
            ActiveApply active = new ActiveApply(
                    player, selection, level, required, refunds, resourceMode, manageDrops
            );
            ACTIVE.put(player.getUUID(), active);
            APPLYING.add(player.getUUID());
            send(player, new RewindProgressS2C(
                    RewindProgressS2C.Phase.PREPARING, 0, transaction.changes().size()
            ));
            return;
        }

        if (resourceMode) {
            consumeItems(player, required);
        }

        // The player is marked as applying only for the duration of the write, and finally clears
        // the mark even if apply throws. This keeps the rewind's own block edits out of record.
        APPLYING.add(player.getUUID());
        final boolean applied;
        try {
            applied = transaction.apply(
                    level,
                    selection.undo,
                    !resourceMode && !creativeMode
            );
        } finally {
            APPLYING.remove(player.getUUID());
        }
        SELECTIONS.remove(player.getUUID());

        if (!applied) {
            if (resourceMode) {
                giveItems(player, required);
            }
            send(player, RewindResultS2C.failure(selection.undo, "message.rewind.failed"));
            return;
        }

        // A partial apply splits the history entry into the applied part and the remainder. A full
        // apply moves the whole entry.
        boolean moved = selection.remainder != null
                ? selection.history.movePartialUndo(
                        selection.originalTransaction, selection.remainder, transaction)
                : selection.history.moveSpecific(selection.originalTransaction, selection.undo);
        if (!moved) {
            // If the history move fails, the inverse direction is applied to restore the world.
            // Consumed items are returned only when that restore succeeds.
            boolean rolledBack = transaction.apply(level, !selection.undo, false);
            if (resourceMode && rolledBack) {
                giveItems(player, required);
            }
            send(player, RewindResultS2C.failure(selection.undo, "message.rewind.failed"));
            return;
        }
        if (resourceMode) {
            giveItems(player, refunds);
        }
        RewindSavedData.get(player.server).setDirty();
        send(player, RewindResultS2C.success(
                selection.undo, transaction.displayTranslationKey(selection.undo),
                transaction.center(), transaction.effectStateId(selection.undo), transaction.changes().size(),
                selection.skippedProtected
        ));
    }

    /**
     * Drops one player's runtime state. A batch that is still preparing fails without touching the
     * world. A batch that has started writing is switched into rollback, which tick then carries
     * out.
     */
    public static void clearRuntime(ServerPlayer player) {
        UUID id = player.getUUID();
        APPLYING.remove(id);
        SELECTIONS.remove(id);
        PENDING.remove(id);
        // A large transaction may be partway through its snapshot or write
        // batches; it is rolled back rather than left half applied.
        ActiveApply active = ACTIVE.get(id);
        if (active != null) {
            active.requestRollback();
        }
    }

    /** Rolls back every active batch and drops all runtime state. */
    public static void clearRuntime() {
        // Every batch is rolled back synchronously, and then all four collections are emptied.
        List.copyOf(ACTIVE.values()).forEach(ActiveApply::rollbackNow);
        APPLYING.clear();
        SELECTIONS.clear();
        PENDING.clear();
        ACTIVE.clear();
    }

    /**
     * Creative players never pay. Players below permission level 2 always pay. Operators pay only
     * when REQUIRE_SURVIVAL_BLOCKS is on.
     */
    private static boolean requiresSurvivalBlocks(ServerPlayer player) {
        if (RewindSpectatorManager.isCreative(player)) {
            return false;
        }
        return !player.hasPermissions(2) || RewindConfig.REQUIRE_SURVIVAL_BLOCKS.get();
    }

    /**
     * Totals the items a rewind would place. A block is charged only when its type changes to a
     * non-air block. A shulker box is charged as one box item carrying the target's data. Other
     * blocks are charged by restoredItemCount. Contents are charged by the surplus of the target's
     * contents over the current contents, even when the block type does not change.
     */
    private static List<ItemStack> structuralItems(ServerLevel level, RewindTransaction transaction, boolean undo) {
        List<ItemStack> totals = new ArrayList<>();
        for (BlockChange change : transaction.changes()) {
            BlockState from = level.getBlockState(change.pos());
            BlockState to = change.targetState(undo);
            boolean portableBlock = false;
            if (from.getBlock() != to.getBlock() && !to.isAir()) {
                ItemStack portable = portableBlockItem(to, change.targetBlockEntity(undo));
                portableBlock = !portable.isEmpty();
                if (portableBlock) {
                    addStack(totals, portable, 1);
                } else {
                    // Secondary parts of multi-block objects count as zero
                    // so they are not charged twice.
                    Item item = to.getBlock().asItem();
                    int itemCount = restoredItemCount(to);
                    if (item != Items.AIR && itemCount > 0) {
                        addStack(totals, new ItemStack(item), itemCount);
                    }
                }
            }
            if (!portableBlock) {
                // Stored block entity contents are charged for whatever the
                // target holds beyond the current contents.
                List<ItemStack> targetContents = storedBlockEntityItems(
                        change.targetBlockEntity(undo), level.registryAccess()
                );
                List<ItemStack> currentContents = storedBlockEntityItems(
                        BlockChange.saveBlockEntity(level.getBlockEntity(change.pos())),
                        level.registryAccess()
                );
                // For example, if the target chest holds 10 cobblestone and the chest in the world
                // holds 4, then 6 are charged. If the world chest holds 12, nothing is charged.
                addPositiveDifference(totals, targetContents, currentContents);
            }
        }
        return List.copyOf(totals);
    }

    /**
     * The mirror of structuralItems: totals what the rewind removes, so it can be refunded. A
     * current non-air block of a different type is refunded. Contents are refunded by the surplus
     * of the current contents over the target's contents.
     */
    private static List<ItemStack> structuralRemovedItems(
            ServerLevel level,
            RewindTransaction transaction,
            boolean undo
    ) {
        List<ItemStack> totals = new ArrayList<>();
        for (BlockChange change : transaction.changes()) {
            BlockState from = level.getBlockState(change.pos());
            BlockState to = change.targetState(undo);
            boolean portableBlock = false;
            if (!from.isAir() && from.getBlock() != to.getBlock()) {
                CompoundTag currentTag = BlockChange.saveBlockEntity(level.getBlockEntity(change.pos()));
                // The current block entity is saved so that a shulker box being replaced is
                // refunded with its contents inside the item.
                ItemStack portable = portableBlockItem(from, currentTag);
                portableBlock = !portable.isEmpty();
                if (portableBlock) {
                    addStack(totals, portable, 1);
                } else {
                    Item item = from.getBlock().asItem();
                    int itemCount = restoredItemCount(from);
                    if (item != Items.AIR && itemCount > 0) {
                        addStack(totals, new ItemStack(item), itemCount);
                    }
                }
            }
            if (!portableBlock) {
                // Stored contents removed by the rewind are refunded even
                // when no block itself is refunded.
                List<ItemStack> currentContents = storedBlockEntityItems(
                        BlockChange.saveBlockEntity(level.getBlockEntity(change.pos())),
                        level.registryAccess()
                );
                List<ItemStack> targetContents = storedBlockEntityItems(
                        change.targetBlockEntity(undo), level.registryAccess()
                );
                addPositiveDifference(totals, currentContents, targetContents);
            }
        }
        return List.copyOf(totals);
    }

    /**
     * Only shulker boxes count as portable. Their item carries the saved block-entity data, minus
     * the id and x, y and z keys, so the stack does not depend on where the block stood. For every
     * other block, EMPTY is returned, which callers read as not portable.
     */
    private static ItemStack portableBlockItem(BlockState state, CompoundTag savedBlockEntity) {
        if (state.getBlock() instanceof ShulkerBoxBlock
                && state.getBlock().asItem() != Items.AIR) {
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            if (savedBlockEntity == null) {
                return stack;
            }
            CompoundTag itemData = savedBlockEntity.copy();
            itemData.remove("id");
            itemData.remove("x");
            itemData.remove("y");
            itemData.remove("z");
            BlockItem.setBlockEntityData(stack, BlockEntityType.SHULKER_BOX, itemData);
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Reads item contents from a saved block-entity tag. It takes stacks from an Items list and
     * from the single-stack keys item, Item, Book and RecordItem. Equal stacks are merged through
     * addStack. A null tag gives an empty list.
     */
    private static List<ItemStack> storedBlockEntityItems(
            CompoundTag tag,
            HolderLookup.Provider provider
    ) {
        List<ItemStack> result = new ArrayList<>();
        if (tag == null) {
            return result;
        }
        if (tag.contains("Items", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag items = tag.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int index = 0; index < items.size(); index++) {
                ItemStack stack = ItemStack.parseOptional(provider, items.getCompound(index));
                if (!stack.isEmpty()) {
                    addStack(result, stack, stack.getCount());
                }
            }
        }
        addStoredSingle(result, tag, "item", provider);
        addStoredSingle(result, tag, "Item", provider);
        addStoredSingle(result, tag, "Book", provider);
        addStoredSingle(result, tag, "RecordItem", provider);
        return result;
    }

    private static void addStoredSingle(
            List<ItemStack> result,
            CompoundTag tag,
            String key,
            HolderLookup.Provider provider
    ) {
        if (!tag.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return;
        }
        ItemStack stack = ItemStack.parseOptional(provider, tag.getCompound(key));
        if (!stack.isEmpty()) {
            addStack(result, stack, stack.getCount());
        }
    }

    /**
     * Adds the surplus of each stack in added over the total matching count in removed. Both lists
     * come from storedBlockEntityItems and are already merged, so each kind of item is compared
     * once. For example, 5 glass added against 2 glass removed adds 3.
     */
    private static void addPositiveDifference(
            List<ItemStack> destination,
            List<ItemStack> added,
            List<ItemStack> removed
    ) {
        for (ItemStack stack : added) {
            int difference = stack.getCount() - stackCount(removed, stack);
            if (difference > 0) {
                addStack(destination, stack, difference);
            }
        }
    }

    private static int stackCount(List<ItemStack> stacks, ItemStack wanted) {
        return stacks.stream()
                .filter(stack -> sameCostItem(stack, wanted))
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    /**
     * Merges count into the first stack that sameCostItem matches, using grow. Otherwise it
     * appends a copy of the template, so the caller's stack is never changed. Totals may exceed
     * the maximum stack size, and giveItems splits them later.
     */
    private static void addStack(List<ItemStack> stacks, ItemStack template, int count) {
        if (template.isEmpty() || count <= 0) {
            return;
        }
        for (ItemStack existing : stacks) {
            if (sameCostItem(existing, template)) {
                existing.grow(count);
                return;
            }
        }
        ItemStack copy = template.copy();
        copy.setCount(count);
        stacks.add(copy);
    }

    /**
     * Adds linked partners to the requested positions. A lower half links to the block above it,
     * and an upper half to the block below. A bed foot links one step in its facing direction, and
     * a bed head one step the opposite way. Requested positions outside the transaction are
     * ignored, and a partner is added only if it is also part of the transaction.
     */
    private static Set<BlockPos> expandLinked(RewindTransaction transaction, Set<BlockPos> requested) {
        Map<BlockPos, BlockChange> byPosition = new LinkedHashMap<>();
        transaction.changes().forEach(change -> byPosition.put(change.pos(), change));
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        ArrayList<BlockPos> queue = new ArrayList<>();
        for (BlockPos pos : requested) {
            if (byPosition.containsKey(pos) && result.add(pos)) {
                queue.add(pos);
            }
        }
        // The list works as a queue read by index. result.add returns false for positions already
        // seen, so each position is processed once and the loop ends.
        for (int index = 0; index < queue.size(); index++) {
            BlockPos pos = queue.get(index);
            BlockChange change = byPosition.get(pos);
            // The undo-expected state is used, or the target state where the expected state is
            // air. This keeps a shape to inspect whether the rewind places or removes the block.
            BlockState state = change.expectedState(true).isAir()
                    ? change.targetState(true) : change.expectedState(true);
            BlockPos linked = null;
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                linked = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                        ? pos.above() : pos.below();
            } else if (state.hasProperty(BlockStateProperties.BED_PART)
                    && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                linked = state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                        ? pos.relative(facing) : pos.relative(facing.getOpposite());
            }
            if (linked != null && byPosition.containsKey(linked) && result.add(linked)) {
                queue.add(linked);
            }
        }
        return result;
    }

    /**
     * The number of items one block state is worth. Upper halves and bed heads count as 0, so a
     * door or bed is charged once. A double slab counts as 2. Layers, candles, pickles and eggs
     * count as their property value, so 3 snow layers count as 3. Everything else counts as 1.
     */
    private static int restoredItemCount(BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER) {
            return 0;
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) != BedPart.FOOT) {
            return 0;
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            // Double slabs have both halves in one block state; breaking the
            // block returns two slab items, not a single double slab.
            return 2;
        }
        if (state.hasProperty(BlockStateProperties.LAYERS)) {
            return state.getValue(BlockStateProperties.LAYERS);
        }
        if (state.hasProperty(BlockStateProperties.CANDLES)) {
            return state.getValue(BlockStateProperties.CANDLES);
        }
        if (state.hasProperty(BlockStateProperties.PICKLES)) {
            return state.getValue(BlockStateProperties.PICKLES);
        }
        if (state.hasProperty(BlockStateProperties.EGGS)) {
            return state.getValue(BlockStateProperties.EGGS);
        }
        return 1;
    }

    /**
     * Sums the counts of every inventory slot that matches under sameCostItem.
     */
    private static int inventoryCount(ServerPlayer player, ItemStack wanted) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (sameCostItem(stack, wanted)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Reports only the first shortfall, with the item's registry id, the amount held and the
     * amount needed. For example, holding 3 of 10 required gives 3 and 10.
     */
    private static Optional<MissingItem> firstMissingItem(ServerPlayer player, List<ItemStack> required) {
        for (ItemStack stack : required) {
            int available = inventoryCount(player, stack);
            if (available < stack.getCount()) {
                return Optional.of(new MissingItem(
                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), available, stack.getCount()
                ));
            }
        }
        return Optional.empty();
    }

    /**
     * Removes each required amount from matching slots in slot order. It relies on
     * firstMissingItem having passed just before. broadcastChanges then sends the changed slots to
     * the client.
     */
    private static void consumeItems(ServerPlayer player, List<ItemStack> required) {
        for (ItemStack wanted : required) {
            int remaining = wanted.getCount();
            for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
                ItemStack present = player.getInventory().getItem(slot);
                if (sameCostItem(present, wanted)) {
                    int taken = Math.min(remaining, present.getCount());
                    present.shrink(taken);
                    remaining -= taken;
                }
            }
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Items match when they are the same item with equal components. Shulker boxes also match when
     * their normalized block-entity data is equal.
     */
    private static boolean sameCostItem(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) {
            return false;
        }
        if (ItemStack.isSameItemSameComponents(first, second)) {
            return true;
        }
        // Shulker boxes may differ only by the presence of an empty "Items"
        // list, so their block entity data is compared in normalized form.
        return Block.byItem(first.getItem()) instanceof ShulkerBoxBlock
                && normalizedShulkerTag(first).equals(normalizedShulkerTag(second));
    }

    /**
     * Copies the block-entity data, or starts from an empty tag when there is none. It strips the
     * id and position keys and drops an empty Items list, so a box that was never filled and an
     * emptied box compare equal.
     */
    private static CompoundTag normalizedShulkerTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        CompoundTag entity = data == null ? new CompoundTag() : data.copyTag();
        entity.remove("id");
        entity.remove("x");
        entity.remove("y");
        entity.remove("z");
        if (entity.contains("Items", net.minecraft.nbt.Tag.TAG_LIST)
                && entity.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND).isEmpty()) {
            entity.remove("Items");
        }
        return entity;
    }

    /**
     * Hands stacks back in parts no larger than the maximum stack size. For example, 130
     * cobblestone with a maximum of 64 is given as 64, 64 and 2. A part that does not fit in the
     * inventory is dropped at the player.
     */
    private static void giveItems(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stored : stacks) {
            int remaining = stored.getCount();
            while (remaining > 0) {
                int amount = Math.min(remaining, stored.getMaxStackSize());
                ItemStack part = stored.copy();
                part.setCount(amount);
                if (!player.addItem(part) && !part.isEmpty()) {
                    player.drop(part, false);
                }
                remaining -= amount;
            }
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Groups required stacks by Item only, ignoring components, for the preview list. view[0] is
     * the total needed. view[1] is how many the player has, capped per stack, so for example
     * needing 4 while holding 9 shows 4 of 4.
     */
    private static List<PreviewDataS2C.RequiredItem> requiredItemView(ServerPlayer player, List<ItemStack> required) {
        Map<Item, int[]> totals = new LinkedHashMap<>();
        for (ItemStack stack : required) {
            int[] view = totals.computeIfAbsent(stack.getItem(), ignored -> new int[2]);
            view[0] += stack.getCount();
            view[1] += Math.min(stack.getCount(), inventoryCount(player, stack));
        }
        return totals.entrySet().stream()
                .map(entry -> new PreviewDataS2C.RequiredItem(
                        BuiltInRegistries.ITEM.getId(entry.getKey()), entry.getValue()[0], entry.getValue()[1]
                ))
                .toList();
    }

    /**
     * Returns true when first exists and second is absent or not newer. Equal game times go to
     * first.
     */
    private static boolean newer(RewindTransaction first, RewindTransaction second) {
        return first != null && (second == null || first.gameTime() >= second.gameTime());
    }

    /**
     * Returns true when first has a change closer to pos than second. A tie in distance goes to
     * the newer entry, and equal times go to first. A missing first returns false, and a missing
     * second with first present returns true.
     */
    private static boolean nearer(
            RewindTransaction first,
            RewindTransaction second,
            BlockPos pos
    ) {
        if (first == null) {
            return false;
        }
        if (second == null) {
            return true;
        }
        double firstDistance = first.distanceToNearestChangeSqr(pos);
        double secondDistance = second.distanceToNearestChangeSqr(pos);
        return firstDistance < secondDistance
                || firstDistance == secondDistance && first.gameTime() >= second.gameTime();
    }

    private static void addHistory(
            List<HistoryRecord> records,
            PlayerHistory history,
            int limit,
            boolean global
    ) {
        // Only the newest entries are taken from each history.
        history.undoNewest(limit).forEach(transaction ->
                records.add(new HistoryRecord(transaction, true, global)));
        history.redoNewest(limit).forEach(transaction ->
                records.add(new HistoryRecord(transaction, false, global)));
    }

    /**
     * Builds one history row. Only undoable rows are checked for conflicts, and an unloaded
     * dimension counts as a conflict. The item summary counts the before state, or the after state
     * where the before state is air, and lists at most 12 distinct items in first-seen order.
     * Explosion rows are deletable only by operators or the singleplayer owner.
     */
    private static HistoryDataS2C.Entry historyEntry(ServerPlayer player, HistoryRecord record) {
        RewindTransaction transaction = record.transaction;
        ServerLevel level = player.server.getLevel(transaction.dimension());
        boolean conflict = record.active && (level == null || !canApplySafely(transaction, level, true));
        Map<Item, Integer> totals = new LinkedHashMap<>();
        for (BlockChange change : transaction.changes()) {
            // Count the before state, or the after state where nothing
            // stood before.
            BlockState state = change.beforeState().isAir() ? change.afterState() : change.beforeState();
            if (state.isAir()) {
                continue;
            }
            Item item = state.getBlock().asItem();
            if (item == Items.AIR) {
                continue;
            }
            int count = restoredItemCount(state);
            if (count > 0) {
                totals.merge(item, count, Integer::sum);
            }
        }
        List<HistoryDataS2C.ItemCount> items = totals.entrySet().stream()
                .limit(12)
                .map(entry -> new HistoryDataS2C.ItemCount(
                        BuiltInRegistries.ITEM.getId(entry.getKey()), entry.getValue()
                ))
                .toList();
        boolean deletable = !record.global || player.hasPermissions(2)
                || player.server.isSingleplayerOwner(player.getGameProfile());
        return new HistoryDataS2C.Entry(
                transaction.id(), transaction.type(), transaction.origin(), record.active, conflict, deletable,
                transaction.dimension().location().toString(), transaction.center(), transaction.gameTime(),
                transaction.changes().size(), items, transaction.customName(), transaction.pinned()
        );
    }

    private static void send(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /** The safety gate can be disabled in the config. */
    private static boolean canApplySafely(RewindTransaction transaction, ServerLevel level, boolean undo) {
        return !RewindConfig.WORLD_CHANGE_PROTECTION.get() || transaction.canApply(level, undo);
    }

    /**
     * Returns the first change whose position no longer matches what the rewind expects. The
     * result carries the current block id, position and state id, so the client can highlight the
     * conflict. When WORLD_CHANGE_PROTECTION is off, no conflict is ever reported.
     */
    private static Optional<Conflict> firstConflict(
            RewindTransaction transaction,
            ServerLevel level,
            boolean undo
    ) {
        if (!RewindConfig.WORLD_CHANGE_PROTECTION.get()) {
            return Optional.empty();
        }
        for (BlockChange change : transaction.changes()) {
            if (!change.matches(level, undo)) {
                BlockState state = level.getBlockState(change.pos());
                return Optional.of(new Conflict(
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                        change.pos().immutable(),
                        Block.getId(state)
                ));
            }
        }
        return Optional.empty();
    }

    /**
     * Sends the blocked result for a protection rule and logs which rule stopped it, with the
     * block and its position.
     */
    private static void rejectRule(
            ServerPlayer player,
            boolean undo,
            RewindProtectionRules.Violation violation
    ) {
        send(player, RewindResultS2C.blocked(
                undo, "message.rewind.blocked_rule", violation.blockId(), violation.pos(), violation.stateId()
        ));
        logRejection(player, "modpack rule " + violation.rule(),
                violation.blockId() + " at " + formatPos(violation.pos()));
    }

    private static void rejectConflict(ServerPlayer player, boolean undo, Conflict conflict) {
        send(player, RewindResultS2C.blocked(
                undo, "message.rewind.conflict_detail", conflict.blockId(), conflict.pos(), conflict.stateId()
        ));
        logRejection(player, "world changed", conflict.blockId() + " at " + formatPos(conflict.pos()));
    }

    /**
     * Sends the shortfall as a missing-items result, with the amount held and the amount required.
     */
    private static void rejectMissing(ServerPlayer player, boolean undo, MissingItem missing) {
        send(player, RewindResultS2C.missing(undo, missing.itemId(), missing.available(), missing.required()));
        logRejection(player, "missing items", missing.itemId() + " have " + missing.available()
                + " required " + missing.required());
    }

    private static String formatPos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Rejections are written to the log only when DIAGNOSTIC_LOGGING is on.
     */
    private static void logRejection(ServerPlayer player, String reason, String detail) {
        if (!RewindConfig.DIAGNOSTIC_LOGGING.get()) {
            return;
        }
        Rewind.LOGGER.warn("BlockEcho rejected rewind for {} ({}): {}",
                player.getGameProfile().getName(), reason, detail);
    }

    /**
     * transaction is what will be written. originalTransaction is the history entry, used to match
     * ids and to move the entry in history. remainder is set only for a partial pick.
     * skippedProtected counts protected changes left out.
     */
    private record Selection(
            PlayerHistory history,
            RewindTransaction transaction,
            RewindTransaction originalTransaction,
            RewindTransaction remainder,
            boolean undo,
            PreviewRequestC2S.Operation operation,
            int skippedProtected
    ) {}
    private record HistoryRecord(RewindTransaction transaction, boolean active, boolean global) {}
    /**
     * applyAtTick is compared against the server tick count in tick.
     */
    private record PendingApply(Selection selection, int applyAtTick) {}
    private record Conflict(String blockId, BlockPos pos, int stateId) {}
    private record MissingItem(String itemId, int available, int required) {}

    /**
     * A large apply spread over ticks. PREPARING checks each change against the world and
     * snapshots its current state, then checks and consumes items. RESTORING writes each change
     * after checking it again. ROLLING_BACK restores snapshots in reverse, from the last written
     * index down to 0.
     */
    private static final class ActiveApply {
        private enum Stage { PREPARING, RESTORING, ROLLING_BACK }

        private final UUID playerId;
        private final ServerPlayer player;
        private final Selection selection;
        private final ServerLevel level;
        /**
         * Changes in write order. rollback is filled in the same order, so rollback[i] restores
         * the position of ordered[i].
         */
        private final List<BlockChange> ordered;
        private final List<BlockChange> rollback;
        private final List<ItemStack> required;
        private final List<ItemStack> refunds;
        private final boolean resourceMode;
        private final boolean manageDrops;
        private Stage stage = Stage.PREPARING;
        private int prepareIndex;
        private int applyIndex;
        /**
         * The index of the next snapshot to restore. -1 means there is nothing left to roll back.
         */
        private int rollbackIndex = -1;
        /**
         * Set only once items are taken, so failure paths return items only when they were
         * actually consumed.
         */
        private boolean resourcesConsumed;
        private String failureKey = "message.rewind.failed";
        private String failureDetail = "";
        private BlockPos failurePos = BlockPos.ZERO;
        /**
         * For a missing-items failure, failureDetail holds the item id, failureStateId the amount
         * held and failureCount the amount required. sendFailure reads them back in that order.
         */
        private int failureStateId;
        private int failureCount;

        private ActiveApply(
                ServerPlayer player,
                Selection selection,
                ServerLevel level,
                List<ItemStack> required,
                List<ItemStack> refunds,
                boolean resourceMode,
                boolean manageDrops
        ) {
            this.playerId = player.getUUID();
            this.player = player;
            this.selection = selection;
            this.level = level;
            // The item lists are copied stack by stack, so the items returned or refunded later
            // are independent of the caller's lists.
            this.required = required.stream().map(ItemStack::copy).toList();
            this.refunds = refunds.stream().map(ItemStack::copy).toList();
            this.resourceMode = resourceMode;
            this.manageDrops = manageDrops;
            this.ordered = new ArrayList<>(selection.transaction.changes());
            // List.sort is stable, so changes at the same height keep their order from the
            // transaction.
            this.ordered.sort(Comparator.comparingInt((BlockChange change) -> change.pos().getY()));
            // Undo applies changes bottom-up; redo applies them top-down.
            if (!selection.undo) {
                this.ordered.sort(Comparator.comparingInt((BlockChange change) -> change.pos().getY()).reversed());
            }
            this.rollback = new ArrayList<>(ordered.size());
            // The apply now owns this selection, so the cached preview is dropped and cannot be
            // confirmed again.
            SELECTIONS.remove(playerId);
        }

        /**
         * Advances the current stage within the per-tick budget. If the level for the
         * transaction's dimension is no longer this level, rollback starts first. A stage change
         * inside the loop uses continue, so the next stage can begin in the same tick.
         */
        private void tick(MinecraftServer server) {
            if (server.getLevel(selection.transaction.dimension()) != level) {
                beginRollback("message.rewind.dimension_missing");
            }
            long deadline = System.nanoTime() + MAX_BATCH_NANOS;
            int processed = 0;
            while (processed < MAX_BLOCKS_PER_TICK && System.nanoTime() < deadline) {
                if (stage == Stage.PREPARING) {
                    if (prepareIndex >= ordered.size()) {
                        // Items are checked only after every position has been verified and
                        // snapshotted. A failure here, or a conflict found while preparing, ends
                        // the batch before any block is written.
                        Optional<MissingItem> missing = resourceMode
                                ? RewindHistoryManager.firstMissingItem(player, required)
                                : Optional.empty();
                        if (missing.isPresent()) {
                            MissingItem item = missing.get();
                            failWithoutWorldChange("message.rewind.missing_blocks_detail",
                                    item.itemId(), BlockPos.ZERO, item.available(), item.required());
                            RewindHistoryManager.logRejection(player, "missing items", item.itemId()
                                    + " have " + item.available() + " required " + item.required());
                            return;
                        }
                        if (resourceMode) {
                            RewindHistoryManager.consumeItems(player, required);
                            resourcesConsumed = true;
                        }
                        stage = Stage.RESTORING;
                        RewindHistoryManager.send(player, new RewindProgressS2C(
                                RewindProgressS2C.Phase.RESTORING, 0, ordered.size()
                        ));
                        continue;
                    }
                    BlockChange change = ordered.get(prepareIndex);
                    if (RewindConfig.WORLD_CHANGE_PROTECTION.get() && !change.matches(level, selection.undo)) {
                        BlockState state = level.getBlockState(change.pos());
                        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                        failWithoutWorldChange("message.rewind.conflict_detail",
                                blockId, change.pos(), Block.getId(state), 0);
                        RewindHistoryManager.logRejection(player, "world changed", blockId + " at " + formatPos(change.pos()));
                        return;
                    }
                    BlockState state = level.getBlockState(change.pos());
                    CompoundTag entity = BlockChange.saveBlockEntity(level.getBlockEntity(change.pos()));
                    // The snapshot uses the current state on both sides, so applying it in either
                    // direction puts this position back as it was before the batch.
                    rollback.add(new BlockChange(change.pos(), state, entity, state, entity));
                    prepareIndex++;
                    processed++;
                } else if (stage == Stage.RESTORING) {
                    if (applyIndex >= ordered.size()) {
                        finishSuccess();
                        return;
                    }
                    BlockChange change = ordered.get(applyIndex);
                    // Each change is checked again before it is written, because other edits can
                    // land between ticks. A conflict switches to rollback, and continue lets the
                    // rollback begin in this tick.
                    if (RewindConfig.WORLD_CHANGE_PROTECTION.get() && !change.matches(level, selection.undo)) {
                        BlockState state = level.getBlockState(change.pos());
                        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                        beginRollback("message.rewind.conflict_detail",
                                blockId, change.pos(), Block.getId(state), 0);
                        RewindHistoryManager.logRejection(player, "world changed", blockId + " at " + formatPos(change.pos()));
                        continue;
                    }
                    if (!BlockChange.applyState(level, change, selection.undo)) {
                        beginRollback("message.rewind.failed");
                        continue;
                    }
                    // Each written position is announced to clients and neighbors, so the world
                    // updates as it goes.
                    notifyChanged(change.pos());
                    applyIndex++;
                    processed++;
                } else {
                    // Once every written snapshot has been restored, the failure is reported and
                    // any items are returned.
                    if (rollbackIndex < 0) {
                        finishFailure();
                        return;
                    }
                    BlockChange snapshot = rollback.get(rollbackIndex--);
                    BlockChange.applyState(level, snapshot, true);
                    notifyChanged(snapshot.pos());
                    processed++;
                }
            }
            // Progress is sent once per tick. Paths that finish or fail return before this and
            // send their own result.
            sendProgress();
        }

        /**
         * Sends a full block update to clients and notifies the neighbors of the block now at pos.
         */
        private void notifyChanged(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
        }

        private void beginRollback(String messageKey) {
            beginRollback(messageKey, "", BlockPos.ZERO, 0, 0);
        }

        /**
         * Records the failure and switches to restoring snapshots. A second call while already
         * rolling back is ignored, so the first cause is kept. Only the first applyIndex changes
         * were written, so the rollback starts at applyIndex minus 1. From PREPARING this is -1,
         * and the next step reports the failure at once. The total is at least 1.
         */
        private void beginRollback(String messageKey, String detail, BlockPos pos, int stateId, int count) {
            if (stage == Stage.ROLLING_BACK) {
                return;
            }
            failureKey = messageKey;
            failureDetail = detail;
            failurePos = pos.immutable();
            failureStateId = stateId;
            failureCount = count;
            rollbackIndex = applyIndex - 1;
            stage = Stage.ROLLING_BACK;
            RewindHistoryManager.send(player, new RewindProgressS2C(
                    RewindProgressS2C.Phase.ROLLING_BACK, 0, Math.max(1, applyIndex)
            ));
        }

        /**
         * Before anything is written, the batch can stop outright. After that, written blocks must
         * be restored first.
         */
        private void requestRollback() {
            if (stage == Stage.PREPARING) {
                failWithoutWorldChange("message.rewind.failed");
            } else {
                beginRollback("message.rewind.failed");
            }
        }

        /**
         * Splits or moves the history entry, and if that fails, rolls back the fully written
         * world. It then runs drop bookkeeping when managed and hands out refunds. cleanup runs
         * before the success packet, so the player is no longer busy when the client hears the
         * result.
         */
        private void finishSuccess() {
            RewindHistoryManager.send(player, new RewindProgressS2C(
                    RewindProgressS2C.Phase.BLOCK_DATA, ordered.size(), ordered.size()
            ));
            boolean moved = selection.remainder != null
                    ? selection.history.movePartialUndo(selection.originalTransaction, selection.remainder, selection.transaction)
                    : selection.history.moveSpecific(selection.originalTransaction, selection.undo);
            if (!moved) {
                beginRollback("message.rewind.failed");
                return;
            }
            if (manageDrops) {
                selection.transaction.finishBookkeeping(level, selection.undo);
            }
            if (resourceMode) {
                RewindHistoryManager.giveItems(player, refunds);
            }
            RewindSavedData.get(player.server).setDirty();
            cleanup();
            RewindTransaction transaction = selection.transaction;
            RewindHistoryManager.send(player, RewindResultS2C.success(
                    selection.undo, transaction.displayTranslationKey(selection.undo),
                    transaction.center(), transaction.effectStateId(selection.undo),
                    transaction.changes().size(), selection.skippedProtected
            ));
        }

        /**
         * Ends a batch that has written nothing. Items are consumed only as the stage leaves
         * PREPARING, so there is nothing to return here.
         */
        private void failWithoutWorldChange(String messageKey) {
            failWithoutWorldChange(messageKey, "", BlockPos.ZERO, 0, 0);
        }

        private void failWithoutWorldChange(String messageKey, String detail, BlockPos pos, int stateId, int count) {
            this.failureKey = messageKey;
            this.failureDetail = detail;
            this.failurePos = pos.immutable();
            this.failureStateId = stateId;
            this.failureCount = count;
            cleanup();
            sendFailure();
        }

        private void finishFailure() {
            if (resourcesConsumed) {
                RewindHistoryManager.giveItems(player, required);
            }
            cleanup();
            sendFailure();
        }

        /**
         * Chooses the packet from the recorded fields. The missing-blocks key sends a
         * missing-items result. Any detail text sends a blocked result with position and state.
         * Otherwise a plain failure is sent.
         */
        private void sendFailure() {
            if ("message.rewind.missing_blocks_detail".equals(failureKey)) {
                RewindHistoryManager.send(player, RewindResultS2C.missing(
                        selection.undo, failureDetail, failureStateId, failureCount
                ));
            } else if (!failureDetail.isEmpty()) {
                RewindHistoryManager.send(player, RewindResultS2C.blocked(
                        selection.undo, failureKey, failureDetail, failurePos, failureStateId
                ));
            } else {
                RewindHistoryManager.send(player, RewindResultS2C.failure(selection.undo, failureKey));
            }
        }

        /**
         * Removes the player from the three runtime collections, so new previews and confirms are
         * accepted again.
         */
        private void cleanup() {
            ACTIVE.remove(playerId);
            APPLYING.remove(playerId);
            SELECTIONS.remove(playerId);
        }

        private void sendProgress() {
            if (stage == Stage.PREPARING) {
                RewindHistoryManager.send(player, new RewindProgressS2C(
                        RewindProgressS2C.Phase.PREPARING, prepareIndex, ordered.size()
                ));
            } else if (stage == Stage.RESTORING) {
                RewindHistoryManager.send(player, new RewindProgressS2C(
                        RewindProgressS2C.Phase.RESTORING, applyIndex, ordered.size()
                ));
            } else {
                // Rollback progress counts snapshots already restored. For example, with
                // applyIndex 10 and rollbackIndex 6, positions 9, 8 and 7 are done, giving 3 of
                // 10.
                RewindHistoryManager.send(player, new RewindProgressS2C(
                        RewindProgressS2C.Phase.ROLLING_BACK,
                        Math.max(0, applyIndex - rollbackIndex - 1), Math.max(1, applyIndex)
                ));
            }
        }

        /**
         * Restores every written snapshot at once, from applyIndex minus 1 down to 0, then returns
         * consumed items. This is used when all runtime state is cleared and no further ticks will
         * come.
         */
        private void rollbackNow() {
            for (int index = applyIndex - 1; index >= 0; index--) {
                BlockChange snapshot = rollback.get(index);
                BlockChange.applyState(level, snapshot, true);
                notifyChanged(snapshot.pos());
            }
            if (resourcesConsumed) {
                RewindHistoryManager.giveItems(player, required);
            }
        }
    }
}
