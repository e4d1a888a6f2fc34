package com.drarevel.rewind.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The undo and redo lists of one player, or of the shared explosion history. Both lists keep the
 * newest entry first. Undoing an entry moves it to the redo list; a new record clears that list.
 * Entries are found by id, because a rename replaces the stored object with a copy of the same id.
 */
public final class PlayerHistory {
    private final List<RewindTransaction> undo = new ArrayList<>();
    private final List<RewindTransaction> redo = new ArrayList<>();

    /**
     * Pushes the entry as the newest undo entry, clears the redo list as any new edit does, then
     * drops the oldest entries beyond maximum. Pinned entries are trimmed like any other.
     */
    public void record(RewindTransaction transaction, int maximum) {
        undo.add(0, transaction);
        redo.clear();
        trim(maximum);
    }

    /** Removes the matching undo entries and returns them, newest first. */
    public Collection<RewindTransaction> takeRecentUndo(Predicate<RewindTransaction> filter) {
        List<RewindTransaction> taken = new ArrayList<>();
        undo.removeIf(transaction -> filter.test(transaction) && taken.add(transaction));
        return taken;
    }

    /**
     * Replaces the entry with that id, in either list, by a copy carrying the new name and pin.
     * False when no entry has that id.
     */
    public boolean updateMetadata(UUID id, String customName, boolean pinned) {
        for (List<RewindTransaction> list : List.of(undo, redo)) {
            int index = indexOf(list, id);
            if (index >= 0) {
                list.set(index, list.get(index).withMetadata(customName, pinned));
                return true;
            }
        }
        return false;
    }

    /**
     * The undo entry in that dimension whose nearest change lies within range of pos, the nearest
     * one first and the newest one on a tie. Null when none is in range.
     */
    public RewindTransaction nearestUndo(ResourceKey<Level> dimension, BlockPos pos, double range) {
        RewindTransaction best = null;
        double bestDistance = range * range;
        for (RewindTransaction transaction : undo) {
            if (!transaction.dimension().equals(dimension)) continue;
            double distance = transaction.distanceToNearestChangeSqr(pos);
            // Strictly nearer only, so an older entry at the same distance never replaces a newer one.
            if (distance <= bestDistance && (best == null || distance < bestDistance)) {
                best = transaction;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The newest undo entry, or null when there is none. */
    public RewindTransaction peekUndo() {
        return undo.isEmpty() ? null : undo.get(0);
    }

    /** The undo entry with that id at any depth, or null. */
    public RewindTransaction findUndoAny(UUID id) {
        int index = indexOf(undo, id);
        return index < 0 ? null : undo.get(index);
    }

    /** Removes every undo and redo entry whose id is listed and returns how many went. */
    public int removeAny(Collection<UUID> ids) {
        int before = undo.size() + redo.size();
        undo.removeIf(transaction -> ids.contains(transaction.id()));
        redo.removeIf(transaction -> ids.contains(transaction.id()));
        return before - undo.size() - redo.size();
    }

    /** Removes everything and returns how many entries there were. */
    public int clear() {
        int count = undo.size() + redo.size();
        undo.clear();
        redo.clear();
        return count;
    }

    /** Drops the oldest entries so that neither list holds more than maximum. */
    public void trim(int maximum) {
        int bounded = Math.max(0, maximum);
        while (undo.size() > bounded) undo.remove(undo.size() - 1);
        while (redo.size() > bounded) redo.remove(redo.size() - 1);
    }

    /**
     * Puts replacement in the undo slot of the entry with original's id, keeping its place in the
     * list. False when that entry is no longer there.
     */
    public boolean replaceUndo(RewindTransaction original, RewindTransaction replacement) {
        int index = indexOf(undo, original.id());
        if (index < 0) return false;
        undo.set(index, replacement);
        return true;
    }

    /** Up to limit undo entries, newest first, as a copy. */
    public Iterable<RewindTransaction> undoNewest(int limit) {
        return List.copyOf(undo.subList(0, Math.min(Math.max(0, limit), undo.size())));
    }

    /** Up to limit redo entries, newest first, as a copy. */
    public Iterable<RewindTransaction> redoNewest(int limit) {
        return List.copyOf(redo.subList(0, Math.min(Math.max(0, limit), redo.size())));
    }

    /**
     * After a partial undo: the remainder takes the original's place in the undo list and the
     * applied part becomes the newest redo entry. False when the original is no longer there.
     */
    public boolean movePartialUndo(RewindTransaction original, RewindTransaction remainder, RewindTransaction applied) {
        int index = indexOf(undo, original.id());
        if (index < 0) return false;
        undo.set(index, remainder);
        redo.add(0, applied);
        return true;
    }

    /**
     * Moves the entry with original's id from undo to the front of redo (undo true), or from redo
     * to the front of undo (undo false). False when it is not in the source list.
     */
    public boolean moveSpecific(RewindTransaction original, boolean undo) {
        List<RewindTransaction> from = undo ? this.undo : redo;
        List<RewindTransaction> to = undo ? redo : this.undo;
        int index = indexOf(from, original.id());
        if (index < 0) return false;
        to.add(0, from.remove(index));
        return true;
    }

    /** Both lists, newest first, as the transactions' own tags. */
    CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.put("undo", saveList(undo, provider));
        tag.put("redo", saveList(redo, provider));
        return tag;
    }

    static PlayerHistory load(CompoundTag tag, HolderLookup.Provider provider) {
        PlayerHistory history = new PlayerHistory();
        loadList(tag.getList("undo", Tag.TAG_COMPOUND), history.undo, provider);
        loadList(tag.getList("redo", Tag.TAG_COMPOUND), history.redo, provider);
        return history;
    }

    private static ListTag saveList(List<RewindTransaction> transactions, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        transactions.forEach(transaction -> list.add(transaction.save(provider)));
        return list;
    }

    private static void loadList(ListTag list, List<RewindTransaction> into, HolderLookup.Provider provider) {
        for (int i = 0; i < list.size(); i++) into.add(RewindTransaction.load(list.getCompound(i), provider));
    }

    private static int indexOf(List<RewindTransaction> list, UUID id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) return i;
        }
        return -1;
    }
}
