/*
 * Gathers every text the host draws on the pause menu, the history screen, the scrolled settings
 * screen and the HUD. It then asserts that none looks like an untranslated rewind key or contains
 * a percent sign, and that chosen English strings did appear. The host is set up so the settings
 * screen also shows its warning rows.
 */
package com.drarevel.rewind.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.Test;

/** Every text the mod draws comes from its lang file: no raw rewind key and no unformatted placeholder. */
class TranslationsTest {
    /**
     * This matches rewind lang keys such as a dotted id with a rewind segment, the key category
     * id, and any percent sign, so a literal % in drawn text would also fail.
     */
    private static final Pattern RAW = Pattern.compile("[a-z_]+\\.rewind\\.[a-z_.]+|key\\.categories\\.rewind|%");

    /**
     * The list is an instance field, and JUnit makes a new instance for each test method, so it
     * starts empty.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    void pauseMenuScreensAndHudShowEnglishText() throws InterruptedException {
        RewindHost host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        // An operator's settings screen warns that protection is off and the block limit is high.
        host.config("history.worldChangeProtection", "false");
        // 500000 is set here to bring up the high-limit warning checked below.
        host.config("history.maxRecordingBlocks", "500000");
        host.tick(1);

        host.pause();
        collect(host.screenTexts);
        host.click("Rewind History");
        host.tick(1);
        assertInstanceOf(RewindHistoryScreen.class, host.minecraft.screen);
        collect(host.screenTexts);
        host.press("ESCAPE", false, false);

        // The operator flag is set before the settings screen is opened, so it draws the server
        // rows and their warnings.
        host.op(true);
        host.pause();
        host.click("Rewind Settings");
        host.tick(1);
        assertInstanceOf(RewindSettingsScreen.class, host.minecraft.screen);
        // The settings list eases towards its scroll target over real frames: draw them all the way down.
        for (int frame = 0; frame < 40; frame++) {
            // Forty frames with three notches every fourth frame makes ten scroll steps. With a 15
            // ms sleep per frame, this gives about 600 ms for the easing to reach the bottom.
            if (frame % 4 == 0) host.scroll(320, 200, -3);
            host.render();
            collect(host.screenTexts);
            Thread.sleep(15);
        }
        host.press("ESCAPE", false, false);
        assertInstanceOf(PauseScreen.class, host.minecraft.screen);
        host.press("ESCAPE", false, false);

        host.key("key.rewind.undo");
        host.tick(2);
        collect(host.hudTexts);
        host.key("key.rewind.recording");
        host.tick(2);
        collect(host.hudTexts);

        // distinct() reports each raw text once, even though many frames repeat it.
        List<String> raw = seen.stream().filter(s -> RAW.matcher(s).find()).distinct().toList();
        assertTrue(raw.isEmpty(), raw::toString);
        for (String text : List.of("Rewind History", "Rewind Settings", "No history yet", "Entries: 0", "History key: H",
                "These settings apply to everyone on the server.", "Freecam range", "Max blocks per action",
                "High limits use more memory and may slow the game.",
                "Nothing to rewind nearby", "Recording · 0 blocks · F7 to stop")) {
            assertTrue(seen.contains(text), text);
        }
    }

    private void collect(List<GuiGraphics.DrawnText> texts) {
        for (GuiGraphics.DrawnText text : texts) seen.add(text.text());
    }
}
