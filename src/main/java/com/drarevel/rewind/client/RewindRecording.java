/*
 * Mirrors the server's recording state on the client and draws a small pulsing recording indicator
 * on the HUD. receive copies the active flag and block count from RecordingStateS2C and posts its
 * message when the key is not empty, reset clears both, and render reads them every frame.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.RecordingStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class RewindRecording {

    private static boolean active;
    private static int blockCount;

    private RewindRecording() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void receive(RecordingStateS2C packet) {
        active = packet.active();
        // Negative counts from the packet are shown as 0.
        blockCount = Math.max(0, packet.blockCount());

        if (!packet.messageKey().isEmpty()) {
            RewindHud.showMessage(
                    Component.translatable(packet.messageKey(), blockCount),
                    packet.success(),
                    true
            );
        }
    }

    public static void reset() {
        active = false;
        blockCount = 0;
    }

    public static void render(GuiGraphics graphics) {
        if (!active || !RewindClientConfig.HUD.get()) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        Window window = minecraft.getWindow();
        RewindUiMetrics ui = RewindUiMetrics.fit(window.getWidth(), window.getHeight(), window.getGuiScale(), 250, 100);

        Component text = Component.translatable(
                "hud.rewind.recording",
                blockCount,
                RewindClientEvents.RECORDING.getTranslatedKeyMessage()
        );
        // The panel fits the text plus 34 for padding and the dot, kept between 156 and 250 wide.
        int panelWidth = Math.min(250, Math.max(156, minecraft.font.width(text) + 34));
        int x = 9;
        // With freecam active the panel moves down, to 40 when a preview is pending and 122
        // otherwise; without freecam it sits at 9.
        int y = RewindFreecam.isActive() ? (RewindPreview.hasPending() ? 40 : 122) : 9;
        // The dot alternates every 420 ms by the parity of the time divided by 420: 0 to 419 ms is
        // bright, 420 to 839 ms dark.
        int pulse = (int) ((System.currentTimeMillis() / 420L) & 1L);
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0F);
        RewindWidgets.hudPanel(graphics, x, y, panelWidth, 27, RewindWidgets.modern() ? 248 : 232, false);
        graphics.fill(x + 9, y + 9, x + 17, y + 17, pulse == 0 ? 0xFFFF5C65 : 0xFFB83943);
        graphics.drawString(minecraft.font, text, x + 25, y + 10, 0xFFF1F6F8, false);
        graphics.pose().popPose();
    }
}
