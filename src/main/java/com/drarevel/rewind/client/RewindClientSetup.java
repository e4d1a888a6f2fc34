package com.drarevel.rewind.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only setup run from the mod constructor. Rewind calls it only on the physical client, so
 * a dedicated server never loads the screen classes it names.
 */
public final class RewindClientSetup {
    private RewindClientSetup() {
    }

    /**
     * Registers the settings screen as the mod's config screen, so the mod list's "Config" button
     * opens RewindSettingsScreen with the mod list as its parent.
     */
    public static void registerConfigScreen(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (modContainer, parent) -> new RewindSettingsScreen(parent));
    }
}
