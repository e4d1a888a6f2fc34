/*
 * Drives the history screen through the host's clicks, keys and typing, on three entries recorded
 * fresh for each test. The tests cover renaming, pinning, filter tabs, search, two-step deletion,
 * the limits for non-operators, and a settings preview. One JUnit test checks the history packet's
 * codec on its own. The host and the column counter are static and shared, so each test records in
 * a new column and clears the player's history before it starts.
 */
package com.drarevel.rewind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.history.RewindHistoryManager;
import com.drarevel.rewind.history.RewindTransaction;
import com.drarevel.rewind.network.HistoryDataS2C;

import host.RewindHost;

import io.netty.buffer.Unpooled;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The history screen (H) as a player uses it, on entries recorded in the host. */
class HistoryScreenTest {
    static RewindHost host;
    /**
     * This is incremented by 8 before each use, so the first fresh() builds at x = -20, the next
     * at -12, and so on. No two tests touch the same blocks.
     */
    static int column = -28;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.tick(1);
    }

    /** An empty history, then a placed block, a broken one and a blast (rows: blast, break, place), opened with H. */
    static void fresh(boolean operator) {
        // Any screen left open by an earlier test is closed first, so the later H press opens the
        // history screen.
        host.minecraft.setScreen(null);
        host.op(true);
        RewindHistoryManager.clearHistory(host.player);
        int x = column += 8;
        host.give("minecraft:oak_planks", 1);
        host.place(new BlockPos(x, 65, -20), "minecraft:oak_planks");
        // Each 40-tick wait is longer than the 30-tick grouping window that RecordingJobsTest
        // checks, so the place, the break and the blast become three separate rows.
        host.tick(40);
        host.breakBlock(new BlockPos(x, 64, -10));
        host.tick(40);
        host.explode(x, 65, 10, 2, "");
        host.tick(40);
        host.op(operator);
        host.key("key.rewind.history");
        host.tick(2);
    }

    static boolean shows(String text) {
        // Rendering first means screenTexts reflects the screen's current state, not the previous
        // frame.
        host.render();
        return host.screenTexts.stream().anyMatch(t -> t.visible() && t.text().equals(text));
    }

    static void search(String query) {
        // The click focuses the search field at those coordinates. Ctrl+A followed by Backspace
        // then empties any earlier query before the new one is typed.
        host.click("427 95");
        host.press("a", true, false);
        host.press("backspace", false, false);
        host.type(query);
    }

    @Test
    void renameAndPinARow() {
        fresh(true);
        host.click("Rename");
        host.type("Crater");
        host.press("enter", false, false);
        host.tick(2);
        assertTrue(shows("Crater"), "the typed name, saved with Enter, heads the row");
        host.click("Rename");
        host.type("Other");
        // Escape after typing must drop the pending rename and leave the screen open with the old
        // name.
        host.press("escape", false, false);
        assertTrue(host.minecraft.screen instanceof RewindHistoryScreen && shows("Crater"), "Esc only cancels");
        // Clicking the hollow star pins the row, and it then draws as a filled star.
        host.click("☆");
        host.tick(2);
        assertTrue(shows("★"));
    }

    @Test
    void tabsAndSearchNarrowTheRows() {
        fresh(true);
        host.click("Builds");
        assertTrue(shows("Entries: 1") && shows("Placed block"));
        host.click("Broken");
        assertTrue(shows("Entries: 1") && shows("Broken blocks"));
        host.click("Explosions");
        assertTrue(shows("Entries: 1") && shows("Explosion"));
        host.click("Pinned");
        // The Pinned tab is empty because fresh() recreates the entries without pins.
        assertTrue(shows("Entries: 0") && shows("No history yet"));
        host.click("All");
        search("OAK");
        assertTrue(shows("Entries: 1") && shows("Placed block"), "item names, any case");
        search("broken");
        assertTrue(shows("Entries: 1") && shows("Broken blocks"), "source titles");
        search("overworld");
        assertTrue(shows("Entries: 3"), "the dimension's path");
        search("minecraft");
        // "overworld" matches but "minecraft" does not, so search looks at the dimension id's path
        // and not at its namespace.
        assertTrue(shows("Entries: 0"), "not its namespace");
    }

    @Test
    void deleteAndClearAllTakeASecondClick() {
        fresh(true);
        // The click at y 173 lands one row below the blast row at y 137 (36 pixels apart), which
        // is the break row deleted further down.
        host.click("112 173");
        host.click("Delete selected (1)");
        // The first click only arms the delete, so all three entries are still there.
        assertTrue(shows("Confirm delete (1)") && shows("Entries: 3"));
        host.click("Refresh");
        host.tick(2);
        assertTrue(shows("Delete selected (1)"), "a refresh disarms");
        host.click("Delete selected (1)");
        host.click("Confirm delete (1)");
        host.tick(2);
        assertTrue(shows("Entries: 2") && !shows("Broken blocks"));
        host.click("Clear all");
        assertTrue(shows("Click again to clear all") && shows("Entries: 2"));
        host.click("Click again to clear all");
        host.tick(2);
        assertTrue(shows("Entries: 0") && shows("No history yet"));
    }

    @Test
    void aNonOperatorKeepsExplosionsAndServerSettings() {
        // Without operator rights, the blast row cannot be selected, Clear all keeps the
        // explosion, and the server toggle is not saved.
        fresh(false);
        assertTrue(host.screenTexts.stream().anyMatch(t -> t.text().startsWith("Only operators can change")));
        host.click("112 137");
        assertTrue(shows("Delete selected (0)"), "the blast cannot be selected");
        host.click("Record explosions: ON");
        host.click("Clear all");
        host.click("Click again to clear all");
        host.tick(2);
        assertTrue(shows("Entries: 1") && shows("Explosion"));
        host.click("Done");
        host.tick(2);
        // Clicking Record explosions did not change the server value, which stays true.
        assertEquals(true, RewindConfig.RECORD_EXPLOSIONS.get());
    }

    @Test
    void aRowsPreviewSendsTheChangedSettings() {
        fresh(true);
        // This drag sets the row's max-history slider to 1 before the preview is sent.
        host.drag(480, 139, 425, 139);
        host.click("Preview");
        host.press("BACKSPACE", false, false);
        // The setting is put back to 50 before the screen is reopened, yet only two entries are
        // shown. That means the trim to one personal entry had already happened on the server.
        host.config("history.maxActions", "50");
        host.key("key.rewind.history");
        host.tick(2);
        // Max history 1 reached the server, which kept one personal entry and one blast.
        assertTrue(shows("Entries: 2"));
    }

    @Test
    void anEntryWithManyItemTypesCrossesTheWire() {
        // Sixty-five item types, each with a count of 1, are used for the round trip.
        List<HistoryDataS2C.ItemCount> items = IntStream.range(0, 65).mapToObj(id -> new HistoryDataS2C.ItemCount(id, 1)).toList();
        HistoryDataS2C packet = new HistoryDataS2C(List.of(new HistoryDataS2C.Entry(UUID.randomUUID(), RewindTransaction.Type.EXPLOSION,
                RewindTransaction.Origin.SINGLE_PLACE, true, false, true, "minecraft:overworld", BlockPos.ZERO, 1L, 65, items, "", false)));
        // A null registry access is enough here, because this codec round trip reads and writes
        // without it.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        HistoryDataS2C.STREAM_CODEC.encode(buffer, packet);
        assertEquals(packet, HistoryDataS2C.STREAM_CODEC.decode(buffer));
        // No bytes may be left over, so the encoder writes exactly what the decoder reads.
        assertEquals(0, buffer.readableBytes());
    }
}
