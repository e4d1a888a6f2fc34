/*
 * Records one undoable group of block changes in a dimension, along with the item entities and
 * item stacks tied to it, and replays that group forward or backward on a server level. Factory
 * methods stamp a random id and the level's current game time. The merge methods fold several
 * recorded transactions into one by composing changes per position, keeping each position's
 * earliest before-state and latest after-state. apply orders and writes the block states, rolls
 * back if any write fails, and then runs finishBookkeeping, which moves drops between the ground
 * and the actor's inventory depending on type and direction. save and load round-trip every field
 * through NBT, with fallbacks for unreadable values.
 */
package com.drarevel.rewind.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class RewindTransaction {
    /**
     * Coarse kind of edit; it drives refunds, drop handling and which merge rules apply. When no
     * origin is given, defaultOrigin derives one from it.
     */
    public enum Type { PLACE, BREAK, MULTI_PLACE, RECORDING, EXPLOSION }

    /**
     * Finer label for where the edit came from, stored and saved next to Type; several origins can
     * share one Type.
     */
    public enum Origin {
        SINGLE_PLACE,
        BUILD_GROUP,
        BROKEN_BLOCKS,
        RECORDING,
        TNT,
        CREEPER,
        OTHER_EXPLOSION,
        EDITED_LAYOUT,
        CREATE_WORLDSHAPER,
        EXTERNAL_MOD
    }

    private final UUID id;
    private final ResourceKey<Level> dimension;
    private final Type type;
    private final Origin origin;
    /**
     * Immutable copy made in the constructor; order is preserved and matters for effectStateId and
     * displayTranslationKey, which read the first entry.
     */
    private final List<BlockChange> changes;
    private final long gameTime;
    private final BlockPos center;
    /**
     * UUIDs of item entities linked to this edit. It is kept as a mutable ArrayList because
     * replayBreakDrops clears and refills it with the entities it drops.
     */
    private final List<UUID> spawnedItemIds;
    /**
     * Player credited with the edit; null when unknown or when merged transactions came from
     * different actors, and then no inventory is touched.
     */
    private final UUID actorId;
    /**
     * Copies of item stacks to refund or remove; empty stacks are filtered out in the constructor,
     * so every entry has a count of at least one.
     */
    private final List<ItemStack> breakDrops;
    /**
     * Always sanitized by sanitizeName, so it is never null and holds at most 48 characters; an
     * empty string means no name.
     */
    private final String customName;
    private final boolean pinned;

    /**
     * Shortest form: no spawned items, no actor and no drops; the origin comes from defaultOrigin.
     */
    public RewindTransaction(UUID id, ResourceKey<Level> dimension, Type type, List<BlockChange> changes, long gameTime, BlockPos center) {
        this(id, dimension, type, changes, gameTime, center, List.of(), null, List.of());
    }

    public RewindTransaction(UUID id, ResourceKey<Level> dimension, Type type, List<BlockChange> changes, long gameTime, BlockPos center, List<UUID> spawnedItemIds) {
        this(id, dimension, type, changes, gameTime, center, spawnedItemIds, null, List.of());
    }

    /**
     * Origin is derived from the type here, so a BREAK gets BROKEN_BLOCKS, and so on.
     */
    public RewindTransaction(UUID id, ResourceKey<Level> dimension, Type type, List<BlockChange> changes, long gameTime, BlockPos center, List<UUID> spawnedItemIds, UUID actorId, List<ItemStack> breakDrops) {
        this(id, dimension, type, defaultOrigin(type), changes, gameTime, center, spawnedItemIds, actorId, breakDrops);
    }

    /**
     * Public constructors always start unnamed and unpinned; only withMetadata, the edit and
     * subset methods, and load carry a name or pin through.
     */
    public RewindTransaction(UUID id, ResourceKey<Level> dimension, Type type, Origin origin, List<BlockChange> changes, long gameTime, BlockPos center, List<UUID> spawnedItemIds, UUID actorId, List<ItemStack> breakDrops) {
        this(id, dimension, type, origin, changes, gameTime, center, spawnedItemIds, actorId, breakDrops, "", false);
    }

    private RewindTransaction(UUID id, ResourceKey<Level> dimension, Type type, Origin origin,
                              List<BlockChange> changes, long gameTime, BlockPos center, List<UUID> spawnedItemIds,
                              UUID actorId, List<ItemStack> breakDrops, String customName, boolean pinned) {
        this.id = id;
        this.dimension = dimension;
        this.type = type;
        this.origin = origin;
        // Defensive copies so later changes to the caller's lists cannot alter a recorded
        // transaction.
        this.changes = List.copyOf(changes);
        this.gameTime = gameTime;
        // immutable() guards against being handed a mutable position that the caller later moves.
        this.center = center.immutable();
        this.spawnedItemIds = new ArrayList<>(spawnedItemIds);
        this.actorId = actorId;
        // Drops empty stacks and copies the rest, so stacks shared with the caller are never
        // shrunk by later bookkeeping.
        this.breakDrops = breakDrops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
        this.customName = sanitizeName(customName);
        this.pinned = pinned;
    }

    /**
     * Each create overload draws a fresh random id and stamps the level's current game time and
     * dimension.
     */
    public static RewindTransaction create(ServerLevel level, Type type, List<BlockChange> changes, BlockPos center) {
        return new RewindTransaction(UUID.randomUUID(), level.dimension(), type, changes, level.getGameTime(), center);
    }

    public static RewindTransaction create(ServerLevel level, Type type, List<BlockChange> changes, BlockPos center, List<UUID> spawnedItemIds) {
        return new RewindTransaction(UUID.randomUUID(), level.dimension(), type, changes, level.getGameTime(), center, spawnedItemIds);
    }

    /**
     * Used when the caller knows a specific origin; actor and drops stay empty.
     */
    public static RewindTransaction create(ServerLevel level, Type type, Origin origin, List<BlockChange> changes, BlockPos center, List<UUID> spawnedItemIds) {
        return new RewindTransaction(UUID.randomUUID(), level.dimension(), type, origin, changes, level.getGameTime(), center, spawnedItemIds, null, List.of());
    }

    public static RewindTransaction create(ServerLevel level, Type type, List<BlockChange> changes, BlockPos center, List<UUID> spawnedItemIds, UUID actorId, List<ItemStack> breakDrops) {
        return new RewindTransaction(UUID.randomUUID(), level.dimension(), type, changes, level.getGameTime(), center, spawnedItemIds, actorId, breakDrops);
    }

    public UUID id() { return id; }
    public ResourceKey<Level> dimension() { return dimension; }
    public Type type() { return type; }
    public Origin origin() { return origin; }
    public List<BlockChange> changes() { return changes; }
    public long gameTime() { return gameTime; }
    public BlockPos center() { return center; }
    public String customName() { return customName; }
    public boolean pinned() { return pinned; }

    /**
     * Keeps the id, so the returned copy replaces this entry; the name passes through sanitizeName
     * again.
     */
    public RewindTransaction withMetadata(String replacementName, boolean replacementPinned) {
        return new RewindTransaction(id, dimension, type, origin, changes, gameTime, center, spawnedItemIds,
                actorId, breakDrops, replacementName, replacementPinned);
    }

    /**
     * The origin is reset to the default for the new type, so a specific origin such as TNT is not
     * kept.
     */
    public RewindTransaction withType(Type replacementType) {
        return new RewindTransaction(id, dimension, replacementType, defaultOrigin(replacementType), changes, gameTime,
                center, spawnedItemIds, actorId, breakDrops, customName, pinned);
    }

    /**
     * Squared distance to the closest changed block; returns Double.MAX_VALUE when there are no
     * changes.
     */
    public double distanceToNearestChangeSqr(BlockPos pos) {
        double best = Double.MAX_VALUE;
        for (BlockChange change : changes) best = Math.min(best, change.pos().distSqr(pos));
        return best;
    }

    /**
     * Takes a new id and a center recomputed from the subset; spawned items and drops are left
     * behind, so rewinding a subset refunds and removes nothing.
     */
    public RewindTransaction subset(List<BlockChange> subset) {
        if (subset.isEmpty()) throw new IllegalArgumentException("A rewind subset cannot be empty");
        return new RewindTransaction(UUID.randomUUID(), dimension, type, origin, subset, gameTime,
                centerOf(subset), List.of(), actorId, List.of(), customName, pinned);
    }

    /**
     * Keeps the id so it replaces this entry, marks the origin as EDITED_LAYOUT and, like subset,
     * clears the item links and drops.
     */
    public RewindTransaction editedInPlace(List<BlockChange> editedChanges) {
        if (editedChanges.isEmpty()) throw new IllegalArgumentException("An edited layout cannot be empty");
        return new RewindTransaction(id, dimension, type, Origin.EDITED_LAYOUT, editedChanges, gameTime,
                centerOf(editedChanges), List.of(), actorId, List.of(), customName, pinned);
    }

    /**
     * A separate entry with a new id and the given save time; the name is kept but the copy always
     * starts unpinned.
     */
    public RewindTransaction editedCopy(List<BlockChange> editedChanges, long savedGameTime) {
        if (editedChanges.isEmpty()) throw new IllegalArgumentException("An edited layout cannot be empty");
        return new RewindTransaction(UUID.randomUUID(), dimension, type, Origin.EDITED_LAYOUT, editedChanges,
                savedGameTime, centerOf(editedChanges), List.of(), actorId, List.of(), customName, false);
    }

    /**
     * BREAK transactions never refund; every other type returns fresh copies so callers cannot
     * shrink the stored stacks.
     */
    public List<ItemStack> placedItemRefunds() {
        if (type != Type.PLACE && type != Type.MULTI_PLACE && type != Type.RECORDING && type != Type.EXPLOSION) return List.of();
        return breakDrops.stream().map(ItemStack::copy).toList();
    }

    /**
     * True for a placement that put down TNT or one of the redstone triggers listed in
     * isTriggerState.
     */
    public boolean isIgnitionSetup() {
        return (type == Type.PLACE || type == Type.MULTI_PLACE)
                && changes.stream().anyMatch(change -> isTriggerState(change.afterState()));
    }

    /**
     * Matches when this placement happened zero to maximumAge ticks before the explosion, in the
     * same dimension, and its center lies within radius. Example: placed at tick 100, explosion at
     * 140, maximumAge 60 gives 40, which passes; an explosion at tick 90 gives -10 and fails.
     */
    public boolean isRecentExplosionTrigger(RewindTransaction explosion, long maximumAge, double radius) {
        if (type != Type.PLACE && type != Type.MULTI_PLACE) return false;
        if (!dimension.equals(explosion.dimension)) return false;
        // Rejects negative gaps too, so an edit made after the explosion is never counted as its
        // trigger.
        if (explosion.gameTime - gameTime < 0 || explosion.gameTime - gameTime > maximumAge) return false;
        // Compares squared distances to avoid a square root; a radius of 5 allows a distSqr of up
        // to 25.
        if (center.distSqr(explosion.center) > radius * radius) return false;
        return changes.stream().anyMatch(change -> isTriggerState(change.afterState()));
    }

    /**
     * Block identity checks only; the rest of the state, such as powered or facing, is not looked
     * at.
     */
    private static boolean isTriggerState(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.TNT
                || block == Blocks.REDSTONE_BLOCK || block == Blocks.REDSTONE_WIRE
                || block == Blocks.REDSTONE_TORCH || block == Blocks.REDSTONE_WALL_TORCH
                || block == Blocks.LEVER || block == Blocks.REPEATER || block == Blocks.COMPARATOR
                || block == Blocks.OBSERVER || block == Blocks.TRIPWIRE_HOOK
                || block == Blocks.STONE_BUTTON || block == Blocks.OAK_BUTTON
                || block == Blocks.SPRUCE_BUTTON || block == Blocks.BIRCH_BUTTON
                || block == Blocks.JUNGLE_BUTTON || block == Blocks.ACACIA_BUTTON
                || block == Blocks.DARK_OAK_BUTTON || block == Blocks.MANGROVE_BUTTON
                || block == Blocks.CRIMSON_BUTTON || block == Blocks.WARPED_BUTTON
                || block == Blocks.POLISHED_BLACKSTONE_BUTTON;
    }

    /**
     * Folds the placements that set off an explosion into it, so one undo removes both the blast
     * damage and the trigger blocks. The caller's list is sorted in place, so it must be mutable.
     */
    public static RewindTransaction mergeExplosion(ServerLevel level, RewindTransaction explosion,
            List<RewindTransaction> triggerTransactions) {
        if (triggerTransactions.isEmpty()) return explosion;
        // Sorting by time lets compose keep the oldest before-state of each position.
        triggerTransactions.sort(Comparator.comparingLong(RewindTransaction::gameTime));
        Map<BlockPos, BlockChange> composed = new LinkedHashMap<>();
        List<UUID> itemIds = new ArrayList<>();
        List<ItemStack> triggerItems = new ArrayList<>();
        UUID triggerActor = null;
        boolean mixedActors = false;

        for (RewindTransaction trigger : triggerTransactions) {
            // Triggers are composed before the explosion so the explosion's changes overwrite
            // their after-states position by position.
            trigger.changes.forEach(change -> compose(composed, change));
            itemIds.addAll(trigger.spawnedItemIds);
            // Triggers without an actor add neither an actor nor refund items; only triggers that
            // have one can make the actors mixed.
            if (trigger.actorId != null) {
                if (triggerActor == null) triggerActor = trigger.actorId;
                else if (!triggerActor.equals(trigger.actorId)) mixedActors = true;
                triggerItems.addAll(trigger.breakDrops.stream().map(ItemStack::copy).toList());
            }
        }
        explosion.changes.forEach(change -> compose(composed, change));
        itemIds.addAll(explosion.spawnedItemIds);

        // After-states are read back from the level at merge time, not taken from the records, so
        // the result matches what is there now; positions that end up as they began are dropped.
        List<BlockChange> changes = composed.values().stream()
                .map(change -> new BlockChange(change.pos(), change.beforeState(), change.beforeBlockEntity(),
                        level.getBlockState(change.pos()), BlockChange.saveBlockEntity(level.getBlockEntity(change.pos()))))
                .filter(change -> !change.beforeState().equals(change.afterState())
                        || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();
        // Id, origin, time and center come from the explosion; with mixed actors there is no one
        // to refund, so both actor and drops are cleared.
        return new RewindTransaction(explosion.id, explosion.dimension, Type.EXPLOSION, explosion.origin, changes,
                explosion.gameTime, explosion.center, itemIds, mixedActors ? null : triggerActor,
                mixedActors ? List.of() : triggerItems);
    }

    /**
     * Combines a run of edits into one BREAK or MULTI_PLACE entry with a new id. The list is
     * sorted in place; a single entry is returned as it is, without changing its type.
     */
    public static RewindTransaction mergeEditGroup(List<RewindTransaction> transactions) {
        if (transactions.isEmpty()) throw new IllegalArgumentException("An edit group cannot be empty");
        if (transactions.size() == 1) return transactions.get(0);

        transactions.sort(Comparator.comparingLong(RewindTransaction::gameTime));
        RewindTransaction first = transactions.get(0);
        RewindTransaction last = transactions.get(transactions.size() - 1);
        // The first entry by time decides whether this is a break group; one entry of the other
        // kind rejects the whole list.
        boolean breakGroup = first.type == Type.BREAK;
        if (transactions.stream().anyMatch(transaction -> (transaction.type == Type.BREAK) != breakGroup)) {
            throw new IllegalArgumentException("Breaks and placements must use separate edit groups");
        }

        Map<BlockPos, BlockChange> composed = new LinkedHashMap<>();
        List<UUID> itemIds = new ArrayList<>();
        List<ItemStack> drops = new ArrayList<>();
        UUID actor = first.actorId;
        boolean mixedActors = false;
        for (RewindTransaction transaction : transactions) {
            transaction.changes.forEach(change -> compose(composed, change));
            itemIds.addAll(transaction.spawnedItemIds);
            drops.addAll(transaction.breakDrops.stream().map(ItemStack::copy).toList());
            // Unlike mergeExplosion, a null actor also counts as different, so mixing a known
            // actor with an unknown one clears both.
            if (!Objects.equals(actor, transaction.actorId)) mixedActors = true;
        }

        // Removes positions whose composed change does nothing, such as air to stone then stone to
        // air.
        List<BlockChange> changes = composed.values().stream()
                .filter(change -> !change.beforeState().equals(change.afterState())
                        || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();
        // The center averages every composed position, including those just filtered out. With no
        // positions at all, count is held at 1 and the center becomes 0, 0, 0.
        long sumX = 0L;
        long sumY = 0L;
        long sumZ = 0L;
        for (BlockPos pos : composed.keySet()) {
            sumX += pos.getX();
            sumY += pos.getY();
            sumZ += pos.getZ();
        }
        int count = Math.max(1, composed.size());
        BlockPos center = new BlockPos(
                (int) Math.round((double) sumX / count),
                (int) Math.round((double) sumY / count),
                (int) Math.round((double) sumZ / count));
        Type mergedType = breakGroup ? Type.BREAK : Type.MULTI_PLACE;
        // The merged entry is dated at the last edit, so it sorts with the newest of its parts.
        return new RewindTransaction(UUID.randomUUID(), first.dimension, mergedType, changes, last.gameTime, center,
                itemIds, mixedActors ? null : actor, mixedActors ? List.of() : drops);
    }

    /**
     * Builds one RECORDING entry from a session of edits. It sorts a copy, so the caller's list is
     * left untouched; edits in a dimension other than the earliest one's are skipped.
     */
    public static RewindTransaction mergeRecording(ServerLevel level, List<RewindTransaction> transactions) {
        if (transactions.isEmpty()) throw new IllegalArgumentException("A recording cannot be empty");
        List<RewindTransaction> ordered = new ArrayList<>(transactions);
        ordered.sort(Comparator.comparingLong(RewindTransaction::gameTime));
        RewindTransaction first = ordered.get(0);
        RewindTransaction last = ordered.get(ordered.size() - 1);

        Map<BlockPos, BlockChange> composed = new LinkedHashMap<>();
        for (RewindTransaction transaction : ordered) {
            if (!transaction.dimension.equals(first.dimension)) continue;
            transaction.changes.forEach(change -> compose(composed, change));
        }

        // As in mergeExplosion, after-states and block entities are read live from the level, and
        // net no-op positions are dropped.
        List<BlockChange> changes = composed.values().stream()
                .map(change -> new BlockChange(change.pos(), change.beforeState(), change.beforeBlockEntity(),
                        level.getBlockState(change.pos()), BlockChange.saveBlockEntity(level.getBlockEntity(change.pos()))))
                .filter(change -> !change.beforeState().equals(change.afterState())
                        || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();
        Set<BlockPos> survivingPositions = new HashSet<>();
        changes.forEach(change -> survivingPositions.add(change.pos()));
        List<UUID> itemIds = new ArrayList<>();
        List<ItemStack> refunds = new ArrayList<>();
        UUID actor = first.actorId;
        boolean mixedActors = false;

        // Only edits that touched a surviving position contribute item ids, refunds and actor
        // checks, so fully reverted edits refund nothing.
        for (RewindTransaction transaction : ordered) {
            if (!transaction.dimension.equals(first.dimension)) continue;
            if (transaction.changes.stream().noneMatch(change -> survivingPositions.contains(change.pos()))) continue;
            itemIds.addAll(transaction.spawnedItemIds);
            refunds.addAll(transaction.breakDrops.stream().map(ItemStack::copy).toList());
            if (!Objects.equals(actor, transaction.actorId)) mixedActors = true;
        }

        // If every change cancelled out, the first edit's center is used, because centerOf would
        // return 0, 0, 0 for an empty list.
        BlockPos center = changes.isEmpty() ? first.center : centerOf(changes);
        return new RewindTransaction(UUID.randomUUID(), first.dimension, Type.RECORDING, Origin.RECORDING,
                changes, last.gameTime, center, itemIds, mixedActors ? null : actor, mixedActors ? List.of() : refunds);
    }

    /**
     * Merges one change into the per-position map, keeping the first before-state and the latest
     * after-state. Example: air to stone, then stone to dirt, is stored as air to dirt. The
     * LinkedHashMap keeps first-touch order.
     */
    private static void compose(Map<BlockPos, BlockChange> changes, BlockChange next) {
        BlockChange first = changes.get(next.pos());
        changes.put(next.pos(), first == null ? next : new BlockChange(
                next.pos(),
                first.beforeState(),
                first.beforeBlockEntity(),
                next.afterState(),
                next.afterBlockEntity()));
    }

    /**
     * Rounded mean of the changed positions, using long sums so large coordinates cannot overflow.
     * Math.round rounds halves up: x values 1 and 2 give 1.5, then 2; values -1 and -2 give -1.5,
     * then -1. An empty list gives 0, 0, 0.
     */
    public static BlockPos centerOf(List<BlockChange> changes) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (BlockChange change : changes) {
            x += change.pos().getX();
            y += change.pos().getY();
            z += change.pos().getZ();
        }
        int count = Math.max(1, changes.size());
        return new BlockPos(
                (int) Math.round((double) x / count),
                (int) Math.round((double) y / count),
                (int) Math.round((double) z / count));
    }

    /**
     * True only if every change matches the level for the chosen direction; an empty transaction
     * is always applicable.
     */
    public boolean canApply(ServerLevel level, boolean undo) {
        return changes.stream().allMatch(change -> change.matches(level, undo));
    }

    /**
     * Shorthand that also runs finishBookkeeping after a successful apply.
     */
    public boolean apply(ServerLevel level, boolean undo) {
        return apply(level, undo, true);
    }

    public boolean apply(ServerLevel level, boolean undo, boolean manageDrops) {
        List<BlockChange> ordered = new ArrayList<>(changes);
        // Undo writes from the lowest Y up, and redo from the highest Y down, so blocks that rest
        // on others get their support in the right order.
        ordered.sort(Comparator.comparingInt(change -> change.pos().getY()));
        if (!undo) {
            ordered.sort(Comparator.comparingInt((BlockChange change) -> change.pos().getY()).reversed());
        }

        // Snapshot of every position before anything is written. Each entry has identical before
        // and after states, so applying it with undo true restores what was there.
        List<BlockChange> rollback = ordered.stream()
                .map(change -> {
                    BlockState state = level.getBlockState(change.pos());
                    CompoundTag entity = BlockChange.saveBlockEntity(level.getBlockEntity(change.pos()));
                    return new BlockChange(change.pos(), state, entity, state, entity);
                })
                .toList();
        for (BlockChange change : ordered) {
            if (!BlockChange.applyState(level, change, undo)) {
                // Restores every position in reverse order, including ones not yet written, then
                // reports failure with no bookkeeping done.
                for (int index = rollback.size() - 1; index >= 0; index--) {
                    BlockChange.applyState(level, rollback.get(index), true);
                }
                return false;
            }
        }
        // Updates are sent only after all states are written, so clients and neighbours see the
        // final layout, not a half-applied one.
        for (BlockChange change : changes) {
            BlockState state = level.getBlockState(change.pos());
            level.sendBlockUpdated(change.pos(), state, state, Block.UPDATE_ALL);
            level.updateNeighborsAt(change.pos(), state.getBlock());
        }
        // Callers that pass false must call finishBookkeeping themselves if drops should move.
        if (!manageDrops) return true;
        finishBookkeeping(level, undo);
        return true;
    }

    /**
     * Undoing an explosion discards the items it spawned and hands back trigger refunds; redoing
     * it takes those refunds back. Undoing a break takes back its drops and redoing gives them
     * again; placement and recording types do the reverse.
     */
    public void finishBookkeeping(ServerLevel level, boolean undo) {
        if (undo && type == Type.EXPLOSION) {
            for (UUID itemId : spawnedItemIds) {
                if (level.getEntity(itemId) instanceof ItemEntity item) item.discard();
            }
            if (!breakDrops.isEmpty()) replayBreakDrops(level);
        } else if (!undo && type == Type.EXPLOSION && !breakDrops.isEmpty()) {
            removeBreakDrops(level);
        }

        if (type == Type.BREAK) {
            if (undo) removeBreakDrops(level);
            else replayBreakDrops(level);
        } else if (type == Type.PLACE || type == Type.MULTI_PLACE || type == Type.RECORDING) {
            if (undo) replayBreakDrops(level);
            else removeBreakDrops(level);
        }
    }

    /**
     * Takes back stored drops, first from the tracked item entities on the ground and then from
     * the actor's inventory. Example: 10 stone stored and an entity holding 4 stone: the entity is
     * discarded, and 6 stone are then taken from inventory slots.
     */
    private void removeBreakDrops(ServerLevel level) {
        List<ItemStack> remaining = breakDrops.stream().map(ItemStack::copy).toList();
        for (UUID itemId : List.copyOf(spawnedItemIds)) {
            if (!(level.getEntity(itemId) instanceof ItemEntity item)) continue;
            int consumed = consumeMatching(remaining, item.getItem());
            if (consumed <= 0) continue;
            // A partly used entity is shrunk rather than discarded, so items not owed stay on the
            // ground.
            if (consumed >= item.getItem().getCount()) item.discard();
            else item.getItem().shrink(consumed);
        }

        // With an unknown or offline actor, whatever was not found on the ground is left
        // unrecovered.
        ServerPlayer actor = actorId == null ? null : level.getServer().getPlayerList().getPlayer(actorId);
        if (actor == null) return;
        for (ItemStack wanted : remaining) {
            int left = wanted.getCount();
            // Each stored stack is taken from matching slots in slot order until its count is met
            // or the slots run out; a shortfall is ignored.
            for (int slot = 0; slot < actor.getInventory().getContainerSize() && left > 0; slot++) {
                ItemStack present = actor.getInventory().getItem(slot);
                if (!ItemStack.isSameItemSameComponents(wanted, present)) continue;
                int taken = Math.min(left, present.getCount());
                present.shrink(taken);
                left -= taken;
            }
        }
        actor.inventoryMenu.broadcastChanges();
    }

    /**
     * Shrinks matching wanted stacks, which are the caller's copies, by up to the present count
     * and returns the total used. Example: wanted 3 and 5 of one item, present 6: uses 3 then 3,
     * leaving the second at 2.
     */
    private static int consumeMatching(List<ItemStack> wanted, ItemStack present) {
        int available = present.getCount();
        int consumed = 0;
        for (ItemStack stack : wanted) {
            if (available <= 0 || stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, present)) continue;
            int used = Math.min(available, stack.getCount());
            stack.shrink(used);
            available -= used;
            consumed += used;
        }
        return consumed;
    }

    /**
     * Gives the stored drops to the online actor; anything that does not fit is dropped at the
     * actor and its entity id is recorded, so a later removeBreakDrops can find it.
     */
    private void replayBreakDrops(ServerLevel level) {
        ServerPlayer actor = actorId == null ? null : level.getServer().getPlayerList().getPlayer(actorId);
        if (actor == null) return;
        // Old ids are cleared because those entities belong to an earlier replay.
        spawnedItemIds.clear();
        for (ItemStack stored : breakDrops) {
            ItemStack stack = stored.copy();
            // addItem fills what it can; when only part fits, the rest is dropped, and an emptied
            // stack is skipped.
            if (actor.addItem(stack) || stack.isEmpty()) continue;
            ItemEntity dropped = actor.drop(stack, false);
            if (dropped != null) spawnedItemIds.add(dropped.getUUID());
        }
        actor.inventoryMenu.broadcastChanges();
    }

    /**
     * Raw block-state id of the first change's target for this direction, or 0 when there are no
     * changes.
     */
    public int effectStateId(boolean undo) {
        return changes.isEmpty() ? 0 : Block.getId(changes.get(0).targetState(undo));
    }

    /**
     * Names the edit by its first change's target block; explosions use a fixed key, and an empty
     * edit falls back to the air block's key.
     */
    public String displayTranslationKey(boolean undo) {
        if (type == Type.EXPLOSION) return "message.rewind.explosion";
        if (changes.isEmpty()) return "block.minecraft.air";
        return changes.get(0).targetState(undo).getBlock().getDescriptionId();
    }

    /**
     * Name, pinned flag and actor are written only when set; load reads them back as empty, false
     * or null when missing.
     */
    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("dimension", dimension.location().toString());
        tag.putString("type", type.name());
        tag.putString("origin", origin.name());
        tag.putLong("gameTime", gameTime);
        tag.putLong("center", center.asLong());
        if (!customName.isEmpty()) tag.putString("customName", customName);
        if (pinned) tag.putBoolean("pinned", true);
        ListTag list = new ListTag();
        changes.forEach(change -> list.add(change.save()));
        tag.put("changes", list);
        ListTag items = new ListTag();
        // Each UUID is stored as an int array, which is the tag type load asks for.
        spawnedItemIds.forEach(id -> items.add(NbtUtils.createUUID(id)));
        tag.put("spawnedItems", items);
        if (actorId != null) tag.putUUID("actor", actorId);
        ListTag drops = new ListTag();
        breakDrops.forEach(stack -> drops.add(stack.saveOptional(provider)));
        tag.put("breakDrops", drops);
        return tag;
    }

    /**
     * Tolerant read: a bad dimension becomes the overworld, an unknown type becomes BREAK, an
     * unknown origin becomes the type's default, and a missing id gets a fresh random one.
     */
    public static RewindTransaction load(CompoundTag tag, HolderLookup.Provider provider) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        if (dimensionId == null) dimensionId = Level.OVERWORLD.location();
        List<BlockChange> changes = new ArrayList<>();
        ListTag list = tag.getList("changes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) changes.add(BlockChange.load(list.getCompound(i)));
        Type type;
        try {
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException ex) {
            type = Type.BREAK;
        }
        Origin origin;
        try {
            origin = Origin.valueOf(tag.getString("origin"));
        } catch (IllegalArgumentException ex) {
            origin = defaultOrigin(type);
        }
        List<UUID> spawnedItems = new ArrayList<>();
        ListTag itemList = tag.getList("spawnedItems", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < itemList.size(); i++) spawnedItems.add(NbtUtils.loadUUID(itemList.get(i)));
        List<ItemStack> breakDrops = new ArrayList<>();
        ListTag dropList = tag.getList("breakDrops", Tag.TAG_COMPOUND);
        for (int i = 0; i < dropList.size(); i++) {
            // Unreadable stacks parse as empty, and the constructor then filters them out.
            breakDrops.add(ItemStack.parseOptional(provider, dropList.getCompound(i)));
        }
        return new RewindTransaction(
                tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID(),
                ResourceKey.create(Registries.DIMENSION, dimensionId), type, origin, changes,
                tag.getLong("gameTime"), BlockPos.of(tag.getLong("center")), spawnedItems,
                tag.hasUUID("actor") ? tag.getUUID("actor") : null, breakDrops,
                tag.getString("customName"), tag.getBoolean("pinned"));
    }

    /**
     * Removes control characters, trims whitespace and caps the result at 48 characters, trimming
     * again after the cut. Example: "  Tower\n" becomes "Tower"; null becomes an empty string.
     */
    private static String sanitizeName(String value) {
        if (value == null) return "";
        String cleaned = value.replaceAll("[\\p{Cntrl}]", "").strip();
        return cleaned.length() <= 48 ? cleaned : cleaned.substring(0, 48).stripTrailing();
    }

    /**
     * Exhaustive switch over Type, so adding a constant without a case here fails to compile.
     */
    private static Origin defaultOrigin(Type type) {
        return switch (type) {
            case PLACE -> Origin.SINGLE_PLACE;
            case BREAK -> Origin.BROKEN_BLOCKS;
            case MULTI_PLACE -> Origin.BUILD_GROUP;
            case RECORDING -> Origin.RECORDING;
            case EXPLOSION -> Origin.OTHER_EXPLOSION;
        };
    }
}
