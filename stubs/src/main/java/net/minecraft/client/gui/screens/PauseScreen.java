// Stand-in for Minecraft's PauseScreen: the game menu other mods add buttons to.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's pause menu, it adds no buttons of its own and draws no title when the menu is
 * hidden.
 */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (showPauseMenu) {
            graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFFFF);
        }
    }
}
