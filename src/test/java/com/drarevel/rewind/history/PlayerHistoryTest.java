/*
 * Unit tests of PlayerHistory with no running host, built on entries from placed(x), each one
 * stone placement at (x, 65, 0). They cover recording with a size limit, trimming, moving entries
 * between the undo and redo lists by identity or id, partial undo, metadata updates and the
 * nearest-entry search. Each test builds a fresh history and traces the list order after every
 * step.
 */
package com.drarevel.rewind.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The list rules undo rests on: newest first, trim, moves between undo and redo, found by id. */
class PlayerHistoryTest {
    /**
     * One overworld level for every entry, so all entries here are in the overworld.
     */
    private static final ServerLevel LEVEL = new MinecraftServer().overworld();

    private static RewindTransaction placed(int x) {
        BlockPos pos = new BlockPos(x, 65, 0);
        // Each change turns air into stone at a single position.
        BlockChange change = new BlockChange(pos, Blocks.AIR.defaultBlockState(), null, Blocks.STONE.defaultBlockState(), null);
        return RewindTransaction.create(LEVEL, RewindTransaction.Type.PLACE, List.of(change), pos);
    }

    private static List<RewindTransaction> list(Iterable<RewindTransaction> entries) {
        List<RewindTransaction> list = new ArrayList<>();
        entries.forEach(list::add);
        return list;
    }

    private static List<RewindTransaction> undo(PlayerHistory history) {
        // 100 is larger than any list here, so the whole list comes back.
        return list(history.undoNewest(100));
    }

    private static List<RewindTransaction> redo(PlayerHistory history) {
        return list(history.redoNewest(100));
    }

    @Test
    void recordPutsNewestFirstClearsRedoAndTrimsTheOldest() {
        PlayerHistory history = new PlayerHistory();
        RewindTransaction a = placed(0), b = placed(1), c = placed(2), d = placed(3).withMetadata("pinned", true), e = placed(4);
        // A limit of 3 keeps all three entries, newest first.
        List.of(a, b, c).forEach(t -> history.record(t, 3));
        assertEquals(List.of(c, b, a), undo(history));
        assertTrue(history.moveSpecific(c, true));
        // Recording d clears redo (c), and the limit of 2 drops the oldest, a, leaving d and b.
        history.record(d, 2);
        assertEquals(List.of(d, b), undo(history));
        assertEquals(List.of(), redo(history), "a new edit clears redo");

        // Trace: after e is recorded, undo is e, d, b; after both moves, undo is b and redo is d,
        // e; trim(1) then leaves b in undo and d in redo.
        history.record(e, 10);
        history.moveSpecific(e, true);
        history.moveSpecific(d, true);
        history.trim(1);
        assertEquals(List.of(b), undo(history));
        assertEquals(List.of(d), redo(history), "trim keeps the newest redo entry");
    }

    @Test
    void moveSpecificGoesToTheFrontOfTheOtherListAndBack() {
        PlayerHistory history = new PlayerHistory();
        RewindTransaction a = placed(0), b = placed(1), c = placed(2);
        List.of(a, b, c).forEach(t -> history.record(t, 10));
        assertTrue(history.moveSpecific(b, true));
        // Each move puts the entry at the front of redo, giving c, b.
        assertTrue(history.moveSpecific(c, true));
        assertEquals(List.of(a), undo(history));
        assertEquals(List.of(c, b), redo(history));
        assertFalse(history.moveSpecific(b, true), "b is not in the undo list");

        // Moving back puts b at the front of undo.
        assertTrue(history.moveSpecific(b, false));
        assertEquals(List.of(b, a), undo(history));
        assertEquals(List.of(c), redo(history));
        assertEquals(b, history.peekUndo());
    }

    @Test
    void renamedCopiesAreStillFoundByIdInEitherList() {
        PlayerHistory history = new PlayerHistory();
        RewindTransaction a = placed(0), b = placed(1);
        history.record(a, 10);
        history.record(b, 10);
        // b is now in redo, where updateMetadata still finds it by id.
        history.moveSpecific(b, true);
        assertTrue(history.updateMetadata(b.id(), "wall", true));
        assertTrue(history.updateMetadata(a.id(), "floor", false));
        // The moves match by id, so b's original unnamed object still moves its renamed copy.
        assertTrue(history.moveSpecific(b, false), "the stale object still names the renamed entry");
        assertEquals(List.of("wall", "floor"), undo(history).stream().map(RewindTransaction::customName).toList());
        assertTrue(history.peekUndo().pinned());
        assertEquals("floor", history.findUndoAny(a.id()).customName());
        // An id not in either list returns false.
        assertFalse(history.updateMetadata(placed(9).id(), "x", true));
    }

    @Test
    void partialUndoKeepsTheRemainderInPlaceAndMakesTheAppliedPartNewestRedo() {
        PlayerHistory history = new PlayerHistory();
        RewindTransaction a = placed(0), c = placed(2), d = placed(3);
        // b holds two changes, at x 1 and x 5.
        List<BlockChange> two = List.of(placed(1).changes().get(0), placed(5).changes().get(0));
        RewindTransaction b = RewindTransaction.create(LEVEL, RewindTransaction.Type.MULTI_PLACE, two, BlockPos.ZERO);
        List.of(a, b, c, d).forEach(t -> history.record(t, 10));
        // d sits in redo before the partial move, to show where applied lands.
        history.moveSpecific(d, true);
        RewindTransaction applied = b.subset(two.subList(0, 1)), remainder = b.subset(two.subList(1, 2));
        // The remainder replaces b at its own position in undo, and the applied part goes to the
        // front of redo.
        assertTrue(history.movePartialUndo(b, remainder, applied));
        assertEquals(List.of(c, remainder, a), undo(history));
        assertEquals(List.of(applied, d), redo(history));
        assertFalse(history.movePartialUndo(b, b, b), "b was replaced by its remainder");
        assertEquals(List.of(applied, d), redo(history), "a failed move leaves redo alone");

        // The applied part returns to the top of undo as an entry separate from the remainder.
        assertTrue(history.moveSpecific(applied, false), "the applied part comes back as its own entry");
        assertEquals(List.of(applied, c, remainder, a), undo(history));
    }

    @Test
    void nearestUndoStaysInTheDimensionAndRangeAndPrefersTheNewerOnATie() {
        PlayerHistory history = new PlayerHistory();
        RewindTransaction left = placed(-2), right = placed(2), far = placed(20);
        // right is recorded last, so it is the newest.
        List.of(far, left, right).forEach(t -> history.record(t, 10));
        BlockPos middle = new BlockPos(0, 65, 0);
        // left and right are both 2 blocks from the middle; the tie goes to the newer entry,
        // right.
        assertEquals(right, history.nearestUndo(Level.OVERWORLD, middle, 2.0));
        // From (18, 65, 0), far is exactly 2 away.
        assertEquals(far, history.nearestUndo(Level.OVERWORLD, new BlockPos(18, 65, 0), 2.0));
        // A range of 1.9 is below the 2-block distance, so nothing is found.
        assertNull(history.nearestUndo(Level.OVERWORLD, middle, 1.9));
        // Every entry is in the overworld, so the nether finds none at any range.
        assertNull(history.nearestUndo(Level.NETHER, middle, 50.0));
    }
}
