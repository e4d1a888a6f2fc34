/*
 * Exercises the settings screen the way a player uses it: toggles, sliders, key rebinding,
 * scrolling and reset, each followed through to what changes in play. It also sends
 * ServerSettingsC2S packets straight to the server and reads back the server config, to check the
 * operator rule and clamping. The single host is shared by all tests, and every config value is
 * reset before each one.
 */
package com.drarevel.rewind.client;

import static com.drarevel.rewind.config.RewindConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.RewindNetwork;
import com.drarevel.rewind.network.ServerSettingsC2S;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings screen's jobs as a player does them, and the server's checks on the packet it sends. */
class SettingsScreenTest {
    /**
     * The host is shared by every test in this class. It is created once, in creative mode.
     */
    static RewindHost host;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.mode(GameType.CREATIVE);
    }

    @BeforeEach
    void defaults() {
        host.minecraft.setScreen(null);
        host.op(true);
        // Each value of both specs goes back to its default, so a test does not depend on settings
        // left by the test before it.
        for (ModConfigSpec spec : List.of(SPEC, RewindClientConfig.SPEC)) spec.getValues().values().forEach(v -> reset(v));
    }
    /**
     * The generic method captures the wildcard type of each ConfigValue, which lets
     * set(getDefault()) type-check.
     */
    static <T> void reset(ModConfigSpec.ConfigValue<T> value) { value.set(value.getDefault()); }

    /** From the pause menu: layout at 1280x720 puts GUI pixels equal to the screen's units. */
    static void open() {
        // The settings screen is reached through its pause-menu button, the way a player opens it.
        host.pause();
        host.click("Rewind Settings");
        assertInstanceOf(RewindSettingsScreen.class, host.minecraft.screen);
    }
    static void press(String key) { host.press(key, false, false); }
    static String hud() { return host.hud().stream().map(t -> t.text()).collect(Collectors.joining("|")); }
    static boolean shown(String text) { return host.screenTexts.stream().anyMatch(t -> t.visible() && t.text().equals(text)); }
    /**
     * Reads the block currently at a position in the player's level.
     */
    static Block at(BlockPos pos) { return host.player.level().getBlockState(pos).getBlock(); }

    static void undo() {
        // Pressing the undo key starts a rewind preview. Enter then confirms it.
        host.key("key.rewind.undo");
        host.tick(1);
    }

    @Test
    void hudSoundsAndAnimationLengthChangeWhatAnUndoDoes() {
        open();
        host.click("Show HUD");
        host.click("Sounds");
        host.drag(324, 280, 443, 280); // animation length 1.50 s
        press("ESCAPE"); // and the pause menu
        press("ESCAPE");
        BlockPos pos = new BlockPos(2, 65, 2);
        host.place(pos, "minecraft:stone");
        host.tick(40);
        undo();
        host.minecraft.getSoundManager().drainPlayed();
        press("ENTER");
        host.tick(20);
        // At 20 ticks per second, 1.50 s is 30 ticks. The block is still stone after 20 ticks and
        // has turned to air by 32.
        assertEquals(Blocks.STONE, at(pos), "Enter sends a 30-tick delay");
        host.tick(12);
        assertEquals(Blocks.AIR, at(pos));
        assertEquals("", hud());
        // Sounds were drained just before Enter, so an empty list means the confirmed rewind
        // played none.
        assertEquals(List.of(), host.minecraft.getSoundManager().drainPlayed());
        RewindClientConfig.HUD.set(true);
        assertTrue(hud().contains("Rewound"), "the notification was only hidden");
    }

    @Test
    void reboundKeysWorkAndFreecamUsesTheSpeedAndRange() {
        host.place(new BlockPos(20, 65, 0), "minecraft:stone");
        host.tick(40);
        open();
        host.scroll(300, 200, -5);
        host.settle();
        host.click("Freecam key");
        host.click("History key");
        press("ESCAPE");
        // This locks in the bindings left after clicking both key rows and pressing Escape:
        // Freecam is still F6 and History is unbound.
        assertTrue(shown("Freecam key: F6") && shown("History key: Not Bound"));
        host.click("Freecam key");
        press("G");
        // Dragging from x 44 to 320 sets freecam speed to 4.00, which the player sees as a flying
        // speed of 0.3.
        host.drag(44, 280, 320, 280); // freecam speed 4.00
        host.drag(324, 280, 300, 280); // freecam range 8 m
        press("ESCAPE");
        press("ESCAPE");
        press("H");
        press("F6");
        host.tick(3);
        // With History unbound and freecam moved to G, neither H nor F6 has any effect.
        assertNull(host.minecraft.screen);
        assertFalse(RewindFreecam.isActive());
        press("G");
        host.tick(3);
        assertTrue(RewindFreecam.isActive());
        assertEquals(0.3f, host.minecraft.player.getAbilities().getFlyingSpeed(), 1e-6);
        undo();
        // The stone placed at x 20 is outside the 8 m freecam range but within 64 m, so the second
        // undo finds it.
        assertTrue(hud().contains("Nothing to rewind nearby"), hud());
        RewindClientConfig.FREECAM_RANGE.set(64.0);
        undo();
        assertTrue(hud().contains("Rewind preview · 1 blocks"), hud());
        press("BACKSPACE");
        press("G");
        host.tick(3);
    }

    @Test
    void anOperatorsServerRowsAreAppliedByTheServerWhenTheScreenCloses() {
        for (int x = -20; x <= -18; x++) {
            // The three stones are placed 40 ticks apart, so each becomes its own entry, at x -20,
            // -19 and -18.
            host.place(new BlockPos(x, 65, -20), "minecraft:stone");
            host.tick(40);
        }
        open();
        press("END");
        host.settle();
        host.click("Record explosions");
        host.drag(400, 230, 200, 230); // max history 1
        host.click("Done");
        press("ESCAPE");
        host.explode(-20, 64, 20, 3, "");
        host.tick(40);
        undo();
        press("ENTER");
        host.tick(16);
        // Only the newest stone, at x -18, is rewound.
        assertEquals(Blocks.AIR, at(new BlockPos(-18, 65, -20)));
        undo();
        assertTrue(hud().contains("Nothing to rewind nearby"), "the server kept one entry and no blast");
    }

    @Test
    void aNonOperatorSeesTheServerRowsLockedAndTheServerIgnoresTheirPacket() {
        host.op(false);
        // The screen is opened from the mod list here, not from the pause menu.
        host.modList();
        press("END");
        host.settle();
        host.click("Record explosions");
        assertTrue(shown("Only operators can change server settings."));
        assertTrue(RECORD_EXPLOSIONS.get());
        host.click("Done");
        assertNull(host.minecraft.screen);
        // Even a direct packet from a non-operator leaves every server value at its default: true,
        // 1.5, 50, 32768, 8192.
        send(false, Double.NaN, 0, 10);
        assertEquals(List.of(true, 1.5, 50, 32768, 8192), server());
    }

    @Test
    void theServerClampsWhatAnOperatorSends() {
        send(false, Double.NaN, 0, 10);
        // NaN leaves the break group at 1.5, max history 0 becomes 1, and 10 blocks is raised to
        // 64.
        assertEquals(List.of(false, 1.5, 1, 64, 64), server());
        send(true, 20, 5000, 2_000_000);
        // The upper bounds are 10.0 seconds, 1000 entries and 1,000,000 blocks.
        assertEquals(List.of(true, 10.0, 1000, 1_000_000, 1_000_000), server());
        send(true, 0.1, -3, 500);
        // The lower bounds are 0.25 seconds and 1 entry. A block limit of 500 is inside the range,
        // so it stays 500.
        assertEquals(List.of(true, 0.25, 1, 500, 500), server());
    }

    static void send(boolean flag, double breakGroup, int maxHistory, int maxBlocks) {
        // All four boolean fields get the same flag, and one block limit fills both block
        // settings.
        RewindNetwork.sendToServer(new ServerSettingsC2S(flag, flag, flag, flag, breakGroup, maxHistory, maxBlocks));
        host.deliver();
    }

    static List<Object> server() {
        // This order is the order the assertions compare against.
        return List.of(RECORD_EXPLOSIONS.get(), BREAK_GROUP_SECONDS.get(), MAX_HISTORY.get(),
                MAX_RECORDING_BLOCKS.get(), MAX_EXPLOSION_BLOCKS.get());
    }

    @Test
    void resetRestoresTheDefaultsAndTheWheelKeysAndBarScroll() {
        open();
        host.click("Show HUD");
        host.click("UI style");
        host.click("Reset");
        // Reset undoes both toggles just made, bringing back HUD on and the CLASSIC style.
        assertEquals(List.of(true, RewindClientConfig.UiStyle.CLASSIC), List.of(RewindClientConfig.HUD.get(), RewindClientConfig.UI_STYLE.get()));
        assertEquals(98, clientY());
        host.scroll(300, 200, -1);
        // One wheel notch scrolls 48 pixels: 98 goes to 50.
        assertEquals(50, clientY());
        press("PAGE_DOWN");
        // Page Down scrolls a further 192.
        assertEquals(50 - 192, clientY());
        press("END");
        int end = clientY();
        press("HOME");
        assertEquals(98, clientY());
        host.drag(610, 100, 610, 340);
        // Dragging the scrollbar from y 100 to y 340 reaches the same end position as the End key.
        assertEquals(end, clientY());
        assertTrue(end < 50 - 192);
    }

    /** Where the Client heading is drawn once the scroll has settled. */
    static int clientY() {
        // The list eases towards its scroll target, so the position is read only after it settles.
        host.settle();
        return host.screenTexts.stream().filter(t -> t.text().equals("Client")).findFirst().orElseThrow().y();
    }
}
