/*
 * Plays block edits, blasts, recordings and API captures through the host, then reads the saved
 * history to check how edits group into entries. Groups close 30 ticks after the last edit, or
 * sooner on a change of type or on TNT. Blasts merge by time and distance or when TNT follows TNT,
 * and a nearby recent TNT placement is folded into its blast. One host is shared across tests, and
 * each test starts from creative mode and 40 idle ticks.
 */
package com.drarevel.rewind.event;

import static org.junit.jupiter.api.Assertions.*;

import com.drarevel.rewind.history.*;
import com.drarevel.rewind.history.RewindTransaction.Origin;
import com.drarevel.rewind.history.RewindTransaction.Type;
import host.RewindHost;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Recording jobs played through the host, and the grouping and merging rules they rest on. */
class RecordingJobsTest {
    static final String STONE = "minecraft:stone", TNT = "minecraft:tnt", PLANKS = "minecraft:oak_planks";
    static RewindHost host;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @BeforeEach
    void settle() {
        host.mode(GameType.CREATIVE);
        // Forty idle ticks outlast the 30-tick grouping window, so no group from the previous test
        // is still open.
        host.tick(40);
    }

    static PlayerHistory mine() { return RewindSavedData.get(host.server).history(host.player.getUUID()); }
    /**
     * Returns the player's newest undoable entry.
     */
    static RewindTransaction last() { return mine().peekUndo(); }
    static PlayerHistory blasts() { return RewindSavedData.get(host.server).explosions(); }
    static void place(int x, int z, String id) { host.place(new BlockPos(x, 65, z), id); }
    static void boom(int x, int z, String source, int ticks) { host.explode(x, 65, z, 3, source); host.tick(ticks); }
    /**
     * The box covers x 8 to 14 and z 8 to 12, around the broken row at x 10 to 12, z 10.
     */
    static int drops() { return host.player.level().getEntitiesOfClass(ItemEntity.class, new AABB(8, 60, 8, 14, 70, 12)).size(); }
    static boolean hud(String text) { return host.hudTexts.stream().anyMatch(drawn -> drawn.text().startsWith(text)); }

    static List<RewindTransaction> entries(PlayerHistory history) {
        List<RewindTransaction> list = new ArrayList<>();
        history.undoNewest(1000).forEach(list::add);
        return list;
    }

    @Test
    void breaksAreOneEntryWhoseUndoTakesTheDropsBack() {
        host.mode(GameType.SURVIVAL);
        host.op(true);
        host.config("history.requireSurvivalBlocks", "false");
        for (int x = 10; x <= 12; x++) {
            host.breakBlock(new BlockPos(x, 64, 10));
            host.tick(10);
        }
        host.tick(21);
        assertEquals(List.of(Type.BREAK, 3), List.of(last().type(), last().changes().size()));
        assertEquals(3, drops());
        host.look(new Vec3(11, 64, 10));
        host.key("key.rewind.undo");
        host.tick(1);
        host.key("key.rewind.confirm");
        host.tick(70);
        // The config is restored before the assertions, so a failed check cannot leave it changed
        // for later tests.
        host.config("history.requireSurvivalBlocks", "true");
        assertTrue(host.player.level().getBlockState(new BlockPos(11, 64, 10)).is(Blocks.STONE));
        assertEquals(0, drops());
    }

    @Test
    void placementsAreOneEntryAndADoorOneMultiPlace() {
        for (int x = 10; x <= 12; x++) place(x, 14, PLANKS);
        host.tick(31);
        assertEquals(3, last().changes().size());
        place(14, 14, "minecraft:oak_door");
        host.tick(31);
        RewindTransaction door = last();
        assertEquals(Type.MULTI_PLACE, door.type());
        // A door occupies two blocks, so its one placement records two door states.
        assertEquals(2, door.changes().stream().filter(change -> change.afterState().is(Blocks.OAK_DOOR)).count());
    }

    @Test
    void groupExpiresThirtyTicksAfterLastEditOrOnATypeOrIgnitionChange() {
        RewindTransaction before = last();
        place(10, 18, STONE);
        host.tick(20);
        place(11, 18, STONE);
        host.tick(30);
        // The second stone was placed 30 ticks ago, so the group is still open. One more tick,
        // making 31, closes it with two changes.
        assertSame(before, last());
        host.tick(1);
        assertEquals(2, last().changes().size());
        place(12, 18, STONE);
        place(13, 18, TNT);
        host.breakBlock(new BlockPos(10, 65, 18));
        host.tick(31);
        // Stone, TNT and a break with no ticks between them still give three entries. The TNT
        // starts a new one because of ignition, and the break because of type.
        assertEquals(List.of(Type.BREAK, Type.PLACE, Type.PLACE), entries(mine()).subList(0, 3).stream().map(RewindTransaction::type).toList());
    }

    @Test
    void blastsMergeWithinWindowAndRadiusOrTntAfterTntAndOffRecordsNothing() {
        int count = entries(blasts()).size();
        boom(-20, -20, "", 5);
        boom(-20, 20, "", 31);
        boom(-20, 26, "", 31);
        // Blasts 5 ticks apart but 40 blocks apart stay separate, as do blasts 6 blocks apart but
        // 31 ticks apart, which adds 3.
        assertEquals(count + 3, entries(blasts()).size());
        boom(-26, -26, "creeper", 10);
        boom(-26, -20, "", 31);
        // A plain blast 6 blocks away and 10 ticks later merges into the creeper entry and keeps
        // its origin.
        assertEquals(Origin.OTHER_EXPLOSION, blasts().peekUndo().origin());
        boom(-26, -6, "tnt", 10);
        boom(-20, 30, "tnt", 31);
        // The second TNT blast, 36 blocks away along z, still joins the first TNT entry, so only
        // one entry is added.
        assertEquals(List.of(count + 5, Origin.TNT), List.of(entries(blasts()).size(), blasts().peekUndo().origin()));
        host.config("explosions.recordExplosions", "false");
        boom(-10, -26, "", 31);
        host.config("explosions.recordExplosions", "true");
        // With recording off, a blast adds nothing.
        assertEquals(count + 5, entries(blasts()).size());
    }

    @Test
    void onlyATriggerWithinEightBlocksAndTwoHundredTicksIsFoldedIn() {
        place(24, -28, TNT);
        host.tick(250);
        place(20, -20, STONE);
        place(20, -22, TNT);
        host.tick(31);
        place(30, -20, TNT);
        host.tick(31);
        // Newest first, this holds: the far TNT, the near TNT, the stone, and the old TNT. The
        // stone and near TNT are separate entries because of the ignition split.
        List<RewindTransaction> placed = entries(mine()).subList(0, 4);
        host.explode(20, 65, -22, 4, "tnt");
        host.tick(31);
        // Folded: the near TNT. Kept: the far one (10 blocks), the stone (no trigger), the old TNT (280 ticks).
        assertEquals(List.of(false, true, false, false), placed.stream().map(entry -> mine().findUndoAny(entry.id()) == null).toList());
        assertEquals(Origin.TNT, blasts().peekUndo().origin());
    }

    @Test
    void recordingCountsOnTheHudAndStopsAtTheLimit() {
        host.key("key.rewind.recording");
        host.tick(2);
        for (int x = 10; x <= 11; x++) place(x, 22, PLANKS);
        host.tick(2);
        assertTrue(hud("Recording · 2 blocks"));
        host.key("key.rewind.recording");
        host.tick(3);
        assertEquals(List.of(Type.RECORDING, 2), List.of(last().type(), last().changes().size()));
        host.config("history.maxRecordingBlocks", "64");
        host.key("key.rewind.recording");
        host.tick(2);
        for (int i = 0; i < 64; i++) {
            // 64 stones form an 8 by 8 grid at x 10 to 17, z 24 to 31, one per tick.
            place(10 + i % 8, 24 + i / 8, STONE);
            host.tick(1);
        }
        host.tick(2);
        host.config("history.maxRecordingBlocks", "32768");
        // Recording has stopped by itself at the 64-block limit, before the toggle key is pressed
        // again.
        assertFalse(BlockHistoryEvents.isRecording(host.player));
        assertTrue(hud("Recording limit reached · 64 blocks saved"));
        assertEquals(64, last().changes().size());
    }

    @Test
    void apiCaptureIsOneExternalEntryAndAnUnchangedOneNothing() {
        BlockPos from = new BlockPos(20, 65, 20), to = new BlockPos(21, 66, 21);
        // The box from (20,65,20) to (21,66,21) is 2 by 2 by 2, which is 8 blocks of planks in one
        // capture.
        assertTrue(host.api("TerrainTool", from, to, PLANKS));
        RewindTransaction entry = last();
        assertEquals(List.of(Origin.EXTERNAL_MOD, "TerrainTool", 8), List.of(entry.origin(), entry.customName(), entry.changes().size()));
        // A second identical capture changes no block, so it returns false and the newest entry
        // stays the same.
        assertFalse(host.api("TerrainTool", from, to, PLANKS));
        assertSame(entry, last());
    }
}
