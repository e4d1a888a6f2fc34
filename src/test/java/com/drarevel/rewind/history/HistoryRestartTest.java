/*
 * Runs its own host: places glass, breaks stone, renames and pins the newest entry through the
 * network message the history screen sends, then restarts the server. After the restart it checks
 * that the ids, changes, name and pin survived, that the screen shows them, and that an undo moves
 * the entry to redo with its id and name unchanged.
 */
package com.drarevel.rewind.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.network.HistoryMetadataRequestC2S;
import com.drarevel.rewind.network.RewindNetwork;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Recorded entries, with the name and pin the client sets, survive a restart and still undo. */
class HistoryRestartTest {
    @Test
    void entriesNamesAndPinsSurviveARestartAndStillUndo() {
        RewindHost host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.tick(1);
        host.mode(GameType.CREATIVE);
        BlockPos hole = new BlockPos(3, 64, 3);
        host.place(new BlockPos(1, 65, 1), "minecraft:glass");
        host.tick(40);
        host.breakBlock(hole);
        host.tick(40);
        List<RewindTransaction> before = undoList(host);
        // undoNewest lists newest first, so the break precedes the place.
        assertEquals(List.of(RewindTransaction.Type.BREAK, RewindTransaction.Type.PLACE), before.stream().map(RewindTransaction::type).toList());

        // As the history screen's rename and pin send it.
        RewindNetwork.sendToServer(new HistoryMetadataRequestC2S(before.get(0).id(), "Dug hole", true));
        // One tick lets the server handle the metadata packet before the restart.
        host.tick(1);
        host.restart();
        host.tick(1);

        List<RewindTransaction> after = undoList(host);
        assertEquals(before.stream().map(RewindTransaction::id).toList(), after.stream().map(RewindTransaction::id).toList());
        // The reloaded change list must compare equal to the recorded one.
        assertEquals(before.get(0).changes(), after.get(0).changes());
        assertEquals("Dug hole", after.get(0).customName());
        assertTrue(after.get(0).pinned() && !after.get(1).pinned());
        host.key("key.rewind.history");
        host.tick(2);
        List<String> texts = host.screenTexts.stream().map(GuiGraphics.DrawnText::text).toList();
        // The star marks the pinned entry.
        assertTrue(texts.contains("Dug hole") && texts.contains("★"), texts.toString());

        // Closing the screen lets the undo key reach the game instead of the history screen.
        host.minecraft.setScreen(null);
        host.key("key.rewind.undo");
        host.tick(2);
        // The confirm key binding rewinds here in place of Enter.
        host.key("key.rewind.confirm");
        host.tick(30);
        // The hole was stone before it was broken, so undo writes stone back.
        assertEquals(Blocks.STONE.defaultBlockState(), host.player.level().getBlockState(hole));
        // The undone entry is now the newest on the redo list and keeps its id and custom name.
        RewindTransaction redone = RewindSavedData.get(host.server).history(host.player.getUUID()).redoNewest(1).iterator().next();
        assertEquals(List.of(after.get(0).id(), "Dug hole"), List.of(redone.id(), redone.customName()));
    }

    private static List<RewindTransaction> undoList(RewindHost host) {
        List<RewindTransaction> list = new ArrayList<>();
        // A limit of 10 exceeds the two entries, so the whole undo list is returned.
        RewindSavedData.get(host.server).history(host.player.getUUID()).undoNewest(10).forEach(list::add);
        return list;
    }
}
