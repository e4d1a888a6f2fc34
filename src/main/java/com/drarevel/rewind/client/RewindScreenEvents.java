/*
 * Adds two side-by-side buttons to the pause menu each time it finishes initialising: one opens
 * the history screen and one opens the settings screen. Both screens get the pause screen so they
 * can return to it. The history button switches screens directly inside its press handler. The
 * settings button passes the switch through openAfterClick, which only opens the new screen if the
 * pause screen is still the current one.
 */
package com.drarevel.rewind.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "rewind", value = Dist.CLIENT)
public final class RewindScreenEvents {
    private RewindScreenEvents() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only pause screens get the buttons; every other screen's init passes through untouched.
        if (!(event.getScreen() instanceof PauseScreen pauseScreen)) {
            return;
        }

        // Puts the row a quarter of the way down plus 188, but never closer than 26 to the bottom.
        // At height 240 this is min(214, 248) = 214; at height 480 it is min(454, 308) = 308.
        int rowY = Math.min(pauseScreen.height - 26, pauseScreen.height / 4 + 188);
        int halfWidth = 98;
        int gap = 4;
        int totalWidth = halfWidth * 2 + gap;
        // The row is 200 wide (98 + 4 + 98), centred. At width 427, left = 213 - 100 = 113 and
        // rightX = 113 + 98 + 4 = 215.
        int left = pauseScreen.width / 2 - totalWidth / 2;
        int rightX = left + halfWidth + gap;

        PauseMenuButton history = new PauseMenuButton(left, rowY, halfWidth, 20,
                Component.translatable("menu.rewind.history"),
                button -> Minecraft.getInstance().setScreen(new RewindHistoryScreen(pauseScreen)), true);

        // Passing false makes this button skip its own press sound.
        PauseMenuButton settings = new PauseMenuButton(rightX, rowY, halfWidth, 20,
                Component.translatable("menu.rewind.settings"),
                // Defer the screen change until the current click has been handled.
                button -> openAfterClick(new RewindSettingsScreen(pauseScreen), pauseScreen), false);

        event.addListener(history);
        event.addListener(settings);
    }

    /**
     * Runs the switch through Minecraft.execute. When it runs, it opens next only if source is
     * still the current screen, so a screen shown in the meantime is not replaced.
     */
    private static void openAfterClick(Screen next, PauseScreen source) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.screen == source) {
                minecraft.setScreen(next);
            }
        });
    }

    // Button that runs a callback and can skip its own click sound.
    private static final class PauseMenuButton extends AbstractButton {
        /**
         * Receives the pressed button itself when onPress fires.
         */
        private final Consumer<PauseMenuButton> action;
        /**
         * When false, playDownSound does nothing, so pressing the button is silent.
         */
        private final boolean localClickSound;

        private PauseMenuButton(int x, int y, int width, int height, Component message,
                Consumer<PauseMenuButton> action, boolean localClickSound) {
            super(x, y, width, height, message);
            this.action = action;
            this.localClickSound = localClickSound;
        }

        @Override public void onPress() { action.accept(this); }
        @Override public void playDownSound(SoundManager soundManager) {
            if (localClickSound) super.playDownSound(soundManager);
        }
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }
        /**
         * Narrates the message using the standard button narration text.
         */
        @Override protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
