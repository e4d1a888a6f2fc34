/*
 * Boots the mod inside the test host and checks what its loading left behind: two config specs,
 * the network payload table, seven key bindings, the event subscribers, and the two entry points
 * to the settings screen. Host output is discarded, so only the assertions report problems.
 */
package com.drarevel.rewind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.client.RewindClientEvents;
import com.drarevel.rewind.client.RewindScreenEvents;
import com.drarevel.rewind.client.RewindSettingsScreen;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.event.BlockHistoryEvents;
import com.drarevel.rewind.event.ExplosionHistoryEvents;
import com.drarevel.rewind.freecam.RewindSpectatorManager;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The host loads the mod through its own code, as NeoForge would. */
class ModLoadTest {
    /**
     * Console output goes to a null stream, so a fresh host with no log noise is made for each
     * call.
     */
    static RewindHost host() {
        return new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    void hostLoadsTheModThroughItsOwnCode() {
        RewindHost host = host();
        // One tick is run before anything is inspected, so the checks see the host after its first
        // tick.
        host.tick(1);

        List<ModConfig> configs = host.container.getConfigs();
        // Order matters: the server spec must be registered before the client spec.
        assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT), configs.stream().map(ModConfig::getType).toList());
        assertTrue(RewindConfig.SPEC.isLoaded() && RewindClientConfig.SPEC.isLoaded());

        var payloads = PayloadRegistrar.registrations().values();
        // Of the 18 payloads, 11 go to the server, which leaves 7 in the client-bound direction.
        assertEquals(18, payloads.size());
        assertEquals(11, payloads.stream().filter(p -> p.flow() == PacketFlow.SERVERBOUND).count());
        // Every payload id must sit under the rewind namespace.
        assertTrue(payloads.stream().allMatch(p -> p.type().id().getNamespace().equals("rewind")));

        List<KeyMapping> keys = Arrays.asList(host.minecraft.options.keyMappings);
        for (KeyMapping key : List.of(RewindClientEvents.UNDO, RewindClientEvents.CONFIRM, RewindClientEvents.CANCEL, RewindClientEvents.FREECAM,
                RewindClientEvents.RECORDING, RewindClientEvents.HISTORY, RewindClientEvents.HOLOGRAM_VIEW)) {
            // The key's name is the failure message, so a missing binding is named.
            assertTrue(keys.contains(key), key.getName());
        }

        // containsAll allows the host to hold other subscribers besides these six classes.
        assertTrue(host.subscribers.containsAll(List.of(BlockHistoryEvents.class, ExplosionHistoryEvents.class, RewindSpectatorManager.class,
                RewindScreenEvents.class, RewindClientEvents.ModBusEvents.class, RewindClientEvents.ForgeBusEvents.class)));
        // The game-bus screen subscriber adds its two buttons to the pause menu.
        host.pause();
        assertInstanceOf(PauseScreen.class, host.minecraft.screen);
        // The pause screen here has exactly two children, which are taken to be the mod's two
        // buttons.
        assertEquals(2, host.minecraft.screen.children().size());

        // Opening the mod from the mod list must land on the mod's own settings screen.
        host.modList();
        assertInstanceOf(RewindSettingsScreen.class, host.minecraft.screen);
    }
}
