package com.drarevel.rewind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The layout editor opened from a history row, as a player uses it, and the selection rules it rests on. */
class LayoutEditorTest {
    static RewindHost host;
    static int nextX;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.mode(GameType.CREATIVE);
        host.tick(1);
    }

    /** Records a 3x3x3 cube of planks as one entry and opens its layout from the history's top row. */
    static int openCube() {
        for (int i = 0; i < 3 && host.minecraft.screen != null; i++) press("ESCAPE");
        int x0 = nextX += 4;
        for (int i = 0; i < 27; i++) host.place(cubeBlock(x0, i), "minecraft:oak_planks");
        host.tick(40);
        host.key("key.rewind.history");
        host.tick(1);
        editTopRow();
        return x0;
    }

    static void editTopRow() {
        host.click("Edit layout");
        host.tick(2);
        assertInstanceOf(RewindLayoutScreen.class, host.minecraft.screen);
    }

    static BlockPos cubeBlock(int x0, int i) {
        return new BlockPos(x0 + i % 3, 65 + i / 9, i / 3 % 3);
    }

    static String text() {
        return host.screenTexts.stream().map(t -> t.text()).collect(Collectors.joining("|"));
    }

    /** "N / M" from the view's "Selected N / M" line. */
    static String selected() {
        Matcher m = Pattern.compile("Selected (\\d+ / \\d+)").matcher(text());
        return m.find() ? m.group(1) : text();
    }

    static List<String> rows() {
        return host.screenTexts.stream().map(t -> t.text()).filter(t -> t.matches("\\d+ blocks ·.*")).map(t -> t.split(" ·")[0]).toList();
    }

    /** Clicks the labels in turn; "hit" clicks the view's centre, where the cube's near top corner lies. */
    static void click(String... labels) {
        for (String label : labels) host.click(label.equals("hit") ? "296 190" : label);
    }

    static void press(String key) {
        host.press(key, false, false);
    }

    static void ctrl(String key) {
        host.press(key, true, false);
    }

    @Test
    void brushStartsFromClientConfig() {
        host.config("selection.defaultBrushSize", "5");
        host.config("selection.brushShape", "SPHERE");
        openCube();
        press("3");
        click("hit");
        // A 5-wide sphere around the corner erases 20 of the 27; the old fixed 3-wide cube erased 8.
        assertEquals("7 / 27", selected());
        host.config("selection.defaultBrushSize", "3");
        host.config("selection.brushShape", "CUBE");
        press("BACKSPACE");
        host.tick(2);
        editTopRow();
        press("3");
        click("hit");
        assertEquals("19 / 27", selected());
    }

    @Test
    void toolsShapesSizesAndViewDepth() {
        openCube();
        click("Erase");
        String[][] cases = {{"1×", "Cube", "26"}, {"3×", "Cube", "19"}, {"3×", "Sphere", "20"}, {"5×", "Sphere", "7"}, {"5×", "Cube", "0"}, {"7×", "Sphere", "0"}};
        for (String[] c : cases) {
            click(c[0], c[1], "hit");
            assertEquals(c[2] + " / 27", selected(), c[0] + c[1]);
            ctrl("Z");
            assertEquals("27 / 27", selected());
        }
        // The brush adds what erase removes; the select tool adds only the block under the cursor.
        click("Clear", "Brush", "3×", "Cube", "hit");
        assertEquals("8 / 27", selected());
        click("Clear", "7×");
        press("1");
        click("hit");
        assertEquals("1 / 27", selected());
        // At full view depth only the block farthest from the camera is left to edit.
        click("Select All");
        host.drag(440, 203, 545, 203);
        assertTrue(text().contains("100 / 100"), text());
        press("3");
        click("hit");
        assertEquals("26 / 27", selected());
    }

    @Test
    void undoAndRedoStacks() {
        openCube();
        click("Select All");
        assertTrue(text().contains("Undo steps 0"), "nothing changed, so no step");
        click("Clear");
        ctrl("Z");
        assertEquals("27 / 27", selected());
        ctrl("Y");
        assertEquals("0 / 27", selected());
        ctrl("Z");
        ctrl("Z");
        assertTrue(text().contains("Nothing to undo") && selected().equals("27 / 27"), text());
        // A new edit drops what could be redone.
        click("Erase", "hit");
        ctrl("Y");
        assertEquals("19 / 27", selected());
        for (int i = 0; i < 30; i++) click("Clear", "Select All");
        assertTrue(text().contains("Undo steps 50"), text());
    }

    @Test
    void savesInPlaceAndAsCopy() {
        openCube();
        press("2");
        click("Clear", "3×", "Cube", "hit");
        host.press("S", true, true);
        assertTrue(text().contains("Layout saved as a new entry") && text().contains("Undo steps 0"), text());
        assertEquals("8 / 8", selected());
        press("BACKSPACE");
        host.tick(2);
        assertEquals(List.of("8 blocks", "27 blocks"), rows().subList(0, 2));
        editTopRow();
        click("Clear", "Select", "hit");
        ctrl("S");
        assertTrue(text().contains("Layout saved"), text());
        assertEquals("1 / 1", selected());
        press("BACKSPACE");
        host.tick(2);
        assertEquals(List.of("1 blocks", "27 blocks"), rows().subList(0, 2));
        // An entry trimmed from history while its layout is open cannot be saved; the selection is kept.
        editTopRow();
        host.config("history.maxActions", "1");
        host.place(new BlockPos(0, 70, 9), "minecraft:stone");
        host.tick(40);
        ctrl("S");
        host.config("history.maxActions", "50");
        assertTrue(text().contains("This layout no longer exists") && selected().equals("1 / 1"), text());
    }

    @Test
    void enterRewindsOnlySelectedBlocksAndLeavesTheRestUndoable() {
        int x0 = openCube();
        click("Clear");
        press("ENTER");
        ctrl("S");
        assertTrue(host.minecraft.screen instanceof RewindLayoutScreen && !text().contains("Saving"), "an empty selection is refused");
        click("Brush", "3×", "Cube", "hit");
        press("ENTER");
        host.tick(20);
        assertTrue(host.minecraft.screen == null && air(x0) == 8, "only the 8 selected are rewound");
        host.key("key.rewind.undo");
        host.tick(1);
        press("ENTER");
        host.tick(20);
        assertEquals(27L, air(x0), "the other 19 stay undoable");
    }

    static long air(int x0) {
        return IntStream.range(0, 27).filter(i -> host.player.level().getBlockState(cubeBlock(x0, i)).isAir()).count();
    }

    @Test
    void anEditMadeWhileSavingStaysUnsaved() {
        openCube();
        press("2");
        click("Clear", "3×", "Cube", "hit");
        // Ctrl+S goes out, and Clear is clicked before the reply comes back.
        InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        host.minecraft.screen.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        click("Clear");
        assertTrue(text().contains("Layout saved") && text().contains("UNSAVED CHANGES") && selected().equals("0 / 8"), text());
        ctrl("Z");
        assertEquals("8 / 8", selected());
    }
}
