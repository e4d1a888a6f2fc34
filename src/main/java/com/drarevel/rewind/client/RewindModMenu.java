package com.drarevel.rewind.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu integration: supplies the settings screen as the config screen.
 */
public final class RewindModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor takes the parent screen, which is the factory's single argument.
        return RewindSettingsScreen::new;
    }
}
