package com.drarevel.rewind.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** F6 as a player presses it: the spectator camera, its undo, who may use it and how it ends. */
class FreecamTest {
    static RewindHost host;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        host.tick(1);
    }

    @AfterEach
    void leaveFreecam() {
        if (RewindSpectatorManager.isActive(host.player)) f6();
    }

    static void f6() {
        host.key("key.rewind.freecam");
        host.tick(1);
    }

    static String hud() {
        return host.hud().stream().map(text -> text.text()).collect(Collectors.joining("|"));
    }

    static void assertBack(Vec3 at, GameType mode) {
        assertEquals(at, host.player.position());
        assertEquals(mode, host.player.gameMode.getGameModeForPlayer());
        assertFalse(hud().contains("Freecam active") || host.handHidden, hud());
    }

    /** A creative non-operator with an empty inventory: the undo restores the entry nearest the camera at no cost. */
    @Test
    void freecamUndoesTheNearestEntryFreeAndF6ReturnsThePlayer() {
        host.op(false);
        host.mode(GameType.CREATIVE);
        BlockPos near = new BlockPos(12, 64, 0), far = new BlockPos(-12, 64, 0);
        host.breakBlock(near);
        host.tick(40);
        host.breakBlock(far);
        host.tick(40);
        Vec3 start = new Vec3(0.5, 65, 0.5);
        host.tp(start.x, start.y, start.z);

        f6();
        assertEquals(GameType.SPECTATOR, host.player.gameMode.getGameModeForPlayer());
        assertTrue(hud().contains("Freecam active · Press F6 to exit") && host.handHidden, hud());
        // What the game asks before an attack or a use reaches the world (as the host's break and place do).
        for (KeyMapping key : List.of(host.minecraft.options.keyAttack, host.minecraft.options.keyUse)) {
            assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, key, InteractionHand.MAIN_HAND)).isCanceled());
        }

        // The camera flies near the older entry; Ctrl+Z picks it over the newer, farther one.
        host.tp(12.5, 66, 0.5);
        host.key("key.rewind.undo");
        host.tick(1);
        host.press("ENTER", false, false);
        host.tick(16);
        assertEquals(Blocks.STONE, host.player.level().getBlockState(near).getBlock(), hud());
        assertTrue(host.player.level().getBlockState(far).isAir());
        assertTrue(host.player.getInventory().isEmpty() && !hud().contains("Not enough"), hud());

        f6();
        assertBack(start, GameType.CREATIVE);
    }

    @Test
    void survivalNonOperatorsAndTheConfigSwitchRefuse() {
        host.op(false);
        host.mode(GameType.SURVIVAL);
        f6();
        assertTrue(hud().contains("Freecam is not allowed here"), hud());
        assertBack(host.player.position(), GameType.SURVIVAL);

        host.mode(GameType.CREATIVE);
        host.config("freecam.allow", "false");
        f6();
        assertTrue(hud().contains("Freecam is not allowed here"), hud());
        assertBack(host.player.position(), GameType.CREATIVE);
        host.config("freecam.allow", "true");
    }

    /** Logging out or a server restart while the camera is away puts the player back where freecam began. */
    @Test
    void relogAndRestartInFreecamRestoreTheReturnPoint() {
        host.op(false);
        host.mode(GameType.CREATIVE);
        Vec3 start = new Vec3(3.5, 65, 4.5);
        host.tp(start.x, start.y, start.z);
        f6();
        host.tp(20.5, 70, 20.5);
        host.relog();
        host.tick(1);
        assertBack(start, GameType.CREATIVE);

        // A survival operator, with the camera in another dimension.
        host.mode(GameType.SURVIVAL);
        host.op(true);
        f6();
        host.tp(-20.5, 70, -20.5, "minecraft:the_nether");
        host.restart();
        host.tick(1);
        assertEquals(host.server.overworld(), host.player.level());
        assertBack(start, GameType.SURVIVAL);
        // The return point was used up: freecam starts afresh from where the player is now.
        f6();
        host.tp(7.5, 66, 7.5);
        f6();
        assertBack(start, GameType.SURVIVAL);
        host.op(false);
    }
}
