/*
 * Checks that Create worldshaper edits reach history only while a worldshaper is in the player's
 * inventory, as one entry with origin CREATE_WORLDSHAPER. Placing, breaking and explosions near a
 * holder must not produce a second entry. One RewindHost is started for the whole class, and the
 * player's hands are emptied before each test. Blocks and history entries therefore carry over
 * between tests, so each test works at its own coordinates.
 */
package com.drarevel.rewind.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.history.PlayerHistory;
import com.drarevel.rewind.history.RewindSavedData;
import com.drarevel.rewind.history.RewindTransaction;
import com.drarevel.rewind.history.RewindTransaction.Origin;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Create's worldshaper changes blocks with no block events; the compat still puts its edits in history. */
class WorldshaperTest {
    /**
     * Shared by every test, so world blocks and the history lists persist from one test to the
     * next.
     */
    static RewindHost host;

    @BeforeAll
    static void start() {
        // Host output goes to a null stream; only the assertions report anything.
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.tick(1);
    }

    @BeforeEach
    void emptyHands() {
        // Clearing the inventory removes a worldshaper given by an earlier test, since the first
        // shape in each test must see no holder.
        host.player.getInventory().clearContent();
        host.player.getInventory().selected = 0;
        host.tick(1);
    }

    /**
     * The host player's history, read from the server's saved data.
     */
    static PlayerHistory history() {
        return RewindSavedData.get(host.server).history(host.player.getUUID());
    }

    static boolean isAir(int x, int y, int z) {
        return host.player.level().getBlockState(new BlockPos(x, y, z)).isAir();
    }

    @Test
    void aWorldshaperEditIsOneEntryThatUndoRestoresAndOtherSilentChangesAreNot() {
        // Nobody holds a worldshaper yet, so this silent shape must leave the very same newest
        // entry in place.
        RewindTransaction before = history().peekUndo();
        host.shape(new BlockPos(2, 65, -4), new BlockPos(4, 66, -2), "minecraft:oak_planks");
        host.tick(5);
        assertSame(before, history().peekUndo());

        host.give(RewindHost.WORLDSHAPER, 1);
        host.tick(1);
        host.shape(new BlockPos(2, 65, 2), new BlockPos(4, 66, 4), "minecraft:oak_planks");
        host.tick(5);
        RewindTransaction entry = history().peekUndo();
        assertEquals(Origin.CREATE_WORLDSHAPER, entry.origin());
        // The box from (2,65,2) to (4,66,4) is 3 × 2 × 3 = 18 blocks, all in the one entry.
        assertEquals(18, entry.changes().size());
        host.key("key.rewind.history");
        host.tick(1);
        // The history screen labels the entry "Create Worldshaper".
        assertTrue(host.screenTexts.stream().anyMatch(text -> text.text().equals("Create Worldshaper")));

        // Escape closes the history screen so the undo key reaches the game.
        host.press("ESCAPE", false, false);
        host.key("key.rewind.undo");
        host.tick(1);
        host.press("ENTER", false, false);
        host.tick(20);
        assertTrue(isAir(2, 65, 2) && isAir(4, 66, 4));
        // The first box was never recorded, so undo leaves its planks standing.
        assertTrue(!isAir(2, 65, -4));
    }

    @Test
    void switchingToTheWorldshaperFromTheHotbarAndUsingItAtOnceIsRecorded() {
        // Stone lands in slot 0 and the worldshaper in slot 1, while slot 0 stays selected.
        host.give("minecraft:stone", 1);
        host.give(RewindHost.WORLDSHAPER, 1);
        host.tick(2);
        RewindTransaction before = history().peekUndo();
        host.shape(new BlockPos(-4, 65, 2), new BlockPos(-3, 65, 3), "minecraft:oak_planks");
        host.tick(5);
        assertSame(before, history().peekUndo());

        // The slot changes with no tick before the shape, and the edit must still be recorded.
        host.player.getInventory().selected = 1;
        host.shape(new BlockPos(-4, 66, 2), new BlockPos(-3, 66, 3), "minecraft:oak_planks");
        host.tick(5);
        RewindTransaction entry = history().peekUndo();
        assertEquals(Origin.CREATE_WORLDSHAPER, entry.origin());
        // The 2 × 1 × 2 box at y 66 gives 4 changes; the unrecorded layer at y 65 is not included.
        assertEquals(4, entry.changes().size());
        assertTrue(entry.changes().stream().allMatch(change -> change.pos().getY() == 66));
    }

    @Test
    void placingBreakingAndExplosionsNearAHolderAreNotRecordedAgainAsWorldshaperEdits() {
        host.mode(GameType.CREATIVE);
        host.give(RewindHost.WORLDSHAPER, 1);
        host.tick(1);
        host.place(new BlockPos(-2, 65, -2), "minecraft:stone");
        host.tick(60);
        assertEquals(RewindTransaction.Type.PLACE, history().peekUndo().type());
        host.breakBlock(new BlockPos(-2, 64, 2));
        host.tick(60);
        assertEquals(RewindTransaction.Type.BREAK, history().peekUndo().type());

        RewindTransaction before = history().peekUndo();
        // An explosion near the holder goes to the explosions list as OTHER_EXPLOSION, not to the
        // player's history.
        host.explode(5.5, 65, -5.5, 3f, "");
        host.tick(40);
        assertSame(before, history().peekUndo());
        assertEquals(Origin.OTHER_EXPLOSION, RewindSavedData.get(host.server).explosions().peekUndo().origin());
        // Survival is restored because the next test shares this host.
        host.mode(GameType.SURVIVAL);
    }
}
