/*
 * Drives undo the way a player does, with the undo key, V, Backspace and Enter, through one shared
 * creative host. It covers the preview rendering, large undos spread over several ticks, the
 * choice between personal and explosion entries, door and bed halves, rollback after a failed
 * write, and a preview larger than 32768 blocks. Some tests inject entries straight into
 * PlayerHistory to force a write that fails.
 */
package com.drarevel.rewind.history;

import static net.minecraft.world.level.block.Blocks.AIR;
import static net.minecraft.world.level.block.Blocks.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.client.RewindPreview;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ctrl+Z, V, Backspace and Enter as a player presses them, and the rules the apply rests on. */
class UndoJobsTest {
    /**
     * Shared by every test, so each test builds at its own coordinates.
     */
    static RewindHost host;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.mode(GameType.CREATIVE);
    }

    static String hud() {
        return host.hudTexts.stream().map(text -> text.text()).collect(Collectors.joining("|"));
    }

    static BlockPos p(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    static List<Block> at(BlockPos... positions) {
        return Stream.of(positions).map(pos -> host.player.level().getBlockState(pos).getBlock()).toList();
    }

    /** Ctrl+Z previews the newest entry; Enter rewinds it once the animation (12 ticks) has run. */
    static void undo(boolean confirm) {
        host.key("key.rewind.undo");
        host.tick(1);
        if (confirm) confirm();
    }

    static void confirm() {
        host.press("ENTER", false, false);
        // 16 ticks outlast the 12-tick rewind animation.
        host.tick(16);
    }

    @Test
    void previewShowsBoxesOrHologramsBackspaceCancelsAndEnterRestores() {
        host.place(p(2, 65, 3), "minecraft:stone");
        host.place(p(3, 65, 3), "minecraft:stone");
        host.tick(40);
        undo(false);
        assertTrue(hud().contains("Rewind preview · 2 blocks|Detailed holograms [V]: Off"), hud());
        // Keys are the render types drawn: filled boxes plus outlines in the default view.
        assertEquals(Set.of("debug_filled_box", "lines"), host.drawn.keySet());
        host.key("key.rewind.hologram_view");
        host.tick(1);
        // Detailed holograms draw through terrain in their own render type.
        assertEquals(Set.of("blockecho_hologram", "lines"), host.drawn.keySet());
        host.press("BACKSPACE", false, false);
        host.tick(1);
        assertTrue(hud().contains("Preview cancelled") && !host.drawn.containsKey("blockecho_hologram"), hud());

        undo(true);
        assertEquals(List.of(AIR, AIR), at(p(2, 65, 3), p(3, 65, 3)));
        assertTrue(hud().contains("Rewound 2 blocks"), hud());
    }

    @Test
    void aLargeUndoShowsPhaseAndCountOverSeveralTicksUntilTheResult() {
        // The region from (-10,65,6) to (10,74,26) is 21 × 10 × 21 = 4410 glass blocks.
        assertTrue(host.api("Big", p(-10, 65, 6), p(10, 74, 26), "minecraft:glass"));
        List<String> phases = largeUndo();
        // The "Restoring blocks" phase showing on more than one tick proves the work was split
        // across ticks.
        assertTrue(Collections.frequency(phases, "Restoring blocks") > 1, phases::toString);
        assertTrue(hud().contains("Rewound 4410 blocks"), hud());
        assertEquals(List.of(AIR), at(p(0, 70, 16)));
    }

    /** Enter on the newest preview; the phase the HUD shows each tick until its panel goes. */
    static List<String> largeUndo() {
        undo(false);
        host.press("ENTER", false, false);
        // Matches HUD text such as "Phase · n/m" and captures the phase name.
        Pattern progress = Pattern.compile("([A-Z][a-z ]+) · \\d+/\\d+");
        List<String> phases = new ArrayList<>();
        // Ticks until a phase has been seen and the progress text is gone, with a cap of 2000
        // ticks.
        for (int tick = 0; tick < 2000 && (phases.isEmpty() || progress.matcher(hud()).find()); tick++) {
            host.tick(1);
            progress.matcher(hud()).results().forEach(shown -> phases.add(shown.group(1)));
        }
        assertFalse(progress.matcher(hud()).find(), hud());
        return phases;
    }

    @Test
    void theNewestEntryIsUndoneWhetherItIsPersonalOrAnExplosion() {
        host.explode(-24, 64, -24, 4, "");
        host.tick(40);
        host.place(p(-24, 65, -10), "minecraft:stone");
        host.tick(40);
        // The placement is newer than the explosion, so only it is undone; the crater stays air.
        undo(true);
        assertEquals(List.of(AIR, AIR), at(p(-24, 65, -10), p(-24, 64, -24)));

        host.place(p(-24, 65, -10), "minecraft:stone");
        host.tick(40);
        host.explode(-24, 64, 8, 4, "");
        host.tick(40);
        // Now the explosion is newest: its crater is restored while the placed stone stays.
        undo(true);
        assertEquals(List.of(STONE, STONE), at(p(-24, 65, -10), p(-24, 64, 8)));
    }

    @Test
    void aPartOfADoorOrBedTakesItsOtherHalfAndTheRestStaysUndoable() {
        // One build group: a door (lower, upper), a bed facing north (foot, head at z - 1) and a stone.
        host.place(p(12, 65, 12), "minecraft:oak_door");
        host.place(p(14, 65, 12), "minecraft:red_bed");
        host.place(p(16, 65, 12), "minecraft:stone");
        host.tick(40);
        undo(false);
        // Selecting the door's lower half and the bed's head also takes the upper half and the
        // foot.
        RewindPreview.confirmSelection(List.of(p(12, 65, 12), p(14, 65, 11)));
        host.tick(16);
        assertEquals(List.of(AIR, AIR, AIR, AIR, STONE), at(p(12, 65, 12), p(12, 66, 12), p(14, 65, 12), p(14, 65, 11), p(16, 65, 12)));
        undo(false);
        // The stone remains as a 1-block entry.
        assertTrue(hud().contains("Rewind preview · 1 blocks"), hud());
        confirm();
        assertEquals(List.of(AIR), at(p(16, 65, 12)));
    }

    @Test
    void aFailedWriteRollsBackWhatWasWrittenAndKeepsTheEntry() {
        // Undo writes stone back above the build height: that fails after the changes below it are written.
        host.shape(p(20, 65, 20), p(20, 65, 20), "minecraft:stone");
        // Undo writes air at y 65, then fails writing stone at y 400; rollback restores the stone.
        UUID small = inject(List.of(change(p(20, 65, 20), AIR, STONE), change(p(20, 400, 20), STONE, AIR)));
        undo(true);
        assertEquals(List.of(STONE), at(p(20, 65, 20)));
        assertTrue(hud().contains("Rewind failed"), hud());
        // The failed entry stays newest in undo.
        assertEquals(small, history().peekUndo().id());

        // The same over several ticks: 4096 written changes are rolled back as the HUD shows.
        host.shape(p(8, 65, -30), p(23, 80, -15), "minecraft:stone");
        List<BlockChange> changes = new ArrayList<>();
        BlockPos.betweenClosed(p(8, 65, -30), p(23, 80, -15)).forEach(pos -> changes.add(change(pos.immutable(), AIR, STONE)));
        changes.add(change(p(20, 400, 20), STONE, AIR));
        UUID large = inject(changes);
        // The HUD must have passed through the "Rolling back" phase.
        assertTrue(largeUndo().contains("Rolling back"));
        assertTrue(hud().contains("Rewind failed"), hud());
        assertEquals(List.of(STONE, STONE), at(p(8, 65, -30), p(23, 80, -15)));
        assertEquals(large, history().peekUndo().id());
    }

    static BlockChange change(BlockPos pos, Block before, Block after) {
        return new BlockChange(pos, before.defaultBlockState(), null, after.defaultBlockState(), null);
    }

    static PlayerHistory history() {
        return RewindSavedData.get(host.server).history(host.player.getUUID());
    }

    static UUID inject(List<BlockChange> changes) {
        UUID id = UUID.randomUUID();
        history().record(new RewindTransaction(id, host.player.level().dimension(), RewindTransaction.Type.PLACE, changes,
                host.player.level().getGameTime(), p(20, 65, 20)), 50);
        return id;
    }

    @Test
    void aPreviewOfMoreThan32768BlocksArrivesWhole() {
        // The limit is raised so the 33 × 33 × 33 = 35937-block region records, then set back to
        // 32768.
        host.config("history.maxRecordingBlocks", "40000");
        host.api("Big", p(-40, 65, 40), p(-8, 97, 72), "minecraft:glass");
        host.config("history.maxRecordingBlocks", "32768");
        undo(false);
        assertTrue(hud().contains("Rewind preview · 35937 blocks"), hud());
        // Backspace cancels the preview, so no preview is left open for later tests.
        host.press("BACKSPACE", false, false);
        host.tick(1);
    }
}
