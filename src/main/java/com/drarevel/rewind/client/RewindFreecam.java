/*
 * Tracks whether freecam is on for the local client and draws its on-screen markers. toggle asks
 * the server for the opposite state and blocks further toggles until handleState brings the
 * server's answer, which sets active and shows a RewindHud message. tick resets both flags
 * whenever there is no player or level, and while active it sets the player's flying speed from
 * the configured freecam speed. renderHud draws either a centered banner or, while a preview is
 * pending, a compact top-left panel, and adds corner brackets in both cases.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.FreecamToggleC2S;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class RewindFreecam {
    /**
     * Set only from the server's answer in handleState, or cleared by tick when the world is gone.
     */
    private static boolean active;
    /**
     * True between a sent request and its handleState reply; while set, toggle does nothing, so at
     * most one request is in flight.
     */
    private static boolean transitionPending;

    private RewindFreecam() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void toggle() {
        Minecraft minecraft = Minecraft.getInstance();
        // No request is sent while one is pending, without a player or level, or while any screen
        // is open.
        if (transitionPending || minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // The server confirms the switch through handleState.
        transitionPending = true;
        // Requests the opposite of the current state; active itself is left unchanged until the
        // reply.
        RewindNetwork.sendToServer(new FreecamToggleC2S(!active));
    }

    public static void handleState(boolean enabled, boolean success, String messageKey) {
        transitionPending = false;
        // The state comes from the server's enabled flag, not from what was requested, so a
        // refused toggle leaves the old state.
        active = enabled;
        RewindHud.showMessage(Component.translatable(messageKey), success, true);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            // Without a world, freecam is dropped and a stale pending flag is cleared, so toggle
            // is not blocked in the next world.
            active = false;
            transitionPending = false;
            return;
        }

        if (active) {
            // The configured speed is scaled so 0.65 maps to 0.05, the usual flying speed; 1.3
            // gives 0.1. The clamp caps the result at 0.3 (config 3.9 and above) and floors it at
            // 0.015 (config 0.195 and below).
            float flyingSpeed = (float) (0.05D * RewindClientConfig.FREECAM_SPEED.get() / 0.65D);
            minecraft.player.getAbilities().setFlyingSpeed(Mth.clamp(flyingSpeed, 0.015F, 0.3F));
        }
    }

    public static Vec3 selectionPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the origin when no player exists.
        return minecraft.player != null ? minecraft.player.getEyePosition() : Vec3.ZERO;
    }

    public static void renderHud(GuiGraphics graphics) {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || !RewindClientConfig.HUD.get()) {
            return;
        }

        Window window = minecraft.getWindow();
        // Coordinates below are in these UI units and are turned into GUI units by the uiToGui
        // scale pushed before drawing.
        RewindUiMetrics ui = RewindUiMetrics.fit(window.getWidth(), window.getHeight(), window.getGuiScale(), 360, 160);
        Component text = Component.translatable("hud.rewind.freecam", RewindClientEvents.FREECAM.getTranslatedKeyMessage());
        // With a preview pending, the compact top-left panel replaces the centered banner.
        if (RewindPreview.hasPending()) {
            renderCompactHud(graphics, minecraft, ui);
            renderCorners(graphics, ui);
            return;
        }
        // Text width plus 44 units of padding, capped at 520 and at the UI width less 24; text 200
        // wide gives a 244-wide panel.
        int width = Math.min(Math.min(520, ui.width() - 24), minecraft.font.width(text) + 44);
        List<FormattedCharSequence> lines = minecraft.font.split(text, width - 44);
        // With the font's 9-unit line height, one line gives 14 + 12 = 26; the panel is never
        // shorter than 25.
        int height = Math.max(25, 14 + lines.size() * (minecraft.font.lineHeight + 3));
        int x = (ui.width() - width) / 2;
        int y = 7;
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0f);
        RewindWidgets.hudPanel(graphics, x, y, width, height, RewindWidgets.modern() ? 248 : 232, false);
        int accent = RewindWidgets.accent();
        // These three fills draw a small crosshair glyph left of the text.
        graphics.fill(x + 8, y + 8, x + 13, y + 13, accent);
        graphics.fill(x + 6, y + 10, x + 15, y + 11, accent);
        graphics.fill(x + 10, y + 6, x + 11, y + 15, accent);
        int textY = y + 8;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(minecraft.font, line, x + 23, textY, 0xFFEAF6F3, false);
            textY += minecraft.font.lineHeight + 3;
        }

        // Two small squares near the right edge, one in the accent and one grey.
        graphics.fill(x + width - 15, y + 9, x + width - 13, y + 11, accent);
        graphics.fill(x + width - 10, y + 9, x + width - 8, y + 11, 0xFF777D82);
        graphics.pose().popPose();
        // Drawn after popPose because renderCorners pushes its own scale.
        renderCorners(graphics, ui);
    }

    private static void renderCompactHud(GuiGraphics graphics, Minecraft minecraft, RewindUiMetrics ui) {
        Component text = Component.translatable("hud.rewind.freecam_compact",
                RewindClientEvents.FREECAM.getTranslatedKeyMessage());
        // Text width plus 28, kept between 126 and 250.
        int width = Math.min(250, Math.max(126, minecraft.font.width(text) + 28));
        int x = 9;
        int y = 9;
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0f);
        RewindWidgets.hudPanel(graphics, x, y, width, 25, RewindWidgets.modern() ? 248 : 232, false);
        graphics.drawString(minecraft.font, text, x + 12, y + 9, 0xFFEAF6F3, false);
        graphics.pose().popPose();
    }

    private static void renderCorners(GuiGraphics graphics, RewindUiMetrics ui) {
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0f);
        int screenWidth = ui.width();
        int screenHeight = ui.height();
        // Partly transparent edge color, warm in the modern style and white otherwise.
        int edge = RewindWidgets.modern() ? 0x70FFC15A : 0x70FFFFFF;
        int margin = 8;
        int length = 16;
        // Each pair of fills draws an L-shaped bracket 16 units long and 1 unit thick, inset 8
        // units from one screen corner.
        graphics.fill(margin, margin, margin + length, margin + 1, edge);
        graphics.fill(margin, margin, margin + 1, margin + length, edge);
        graphics.fill(screenWidth - margin - length, margin, screenWidth - margin, margin + 1, edge);
        graphics.fill(screenWidth - margin - 1, margin, screenWidth - margin, margin + length, edge);
        graphics.fill(margin, screenHeight - margin - 1, margin + length, screenHeight - margin, edge);
        graphics.fill(margin, screenHeight - margin - length, margin + 1, screenHeight - margin, edge);
        graphics.fill(screenWidth - margin - length, screenHeight - margin - 1, screenWidth - margin, screenHeight - margin, edge);
        graphics.fill(screenWidth - margin - 1, screenHeight - margin - length, screenWidth - margin, screenHeight - margin, edge);
        graphics.pose().popPose();
    }
}
