/*
 * Shows rewind results and batch progress as panels stacked at the top right of the HUD. show
 * turns a result packet into a title (a count, a skipped-blocks detail, or a failure text with
 * position or missing-block data) and stores it as the notification; showMessage stores a plain
 * message. showProgress and clearProgress manage the progress panel, which render draws first at
 * the y from RewindPreview.nextTopRightHudY, with the notification below it. The notification
 * slides in from the right, fades near its end and is discarded by render once its display time
 * has passed.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.RewindProgressS2C;
import com.drarevel.rewind.network.RewindResultS2C;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds at most one notification; each new show or showMessage replaces the current one and
 * restarts its timer. While a batched rewind runs, its progress panel sits above the notification.
 */
public final class RewindHud {
    /**
     * Total life of a notification; the fade covers the last 350 ms, starting at 1450 ms.
     */
    private static final long DISPLAY_TIME_MS = 1800L;
    /**
     * The slide-in takes the first 220 ms.
     */
    private static final long SLIDE_TIME_MS = 220L;
    private static final long FADE_TIME_MS = 350L;

    private static Notification notification;
    private static Progress progress;

    private RewindHud() {
    }

    public static void show(RewindResultS2C packet) {
        Component title;
        if (packet.success()) {
            // A non-empty detail wins over the count, so a success with skipped blocks uses the
            // skipped message even for one block.
            if (!packet.detail().isEmpty()) {
                title = Component.translatable("message.rewind.undo_many_skipped", packet.blockCount(),
                        Component.translatable(packet.blockTranslationKey()), packet.detail());
            } else if (packet.blockCount() > 1) {
                title = Component.translatable("message.rewind.undo_many", packet.blockCount(),
                        Component.translatable(packet.blockTranslationKey()));
            } else {
                // A single block uses the packet's own message key with the block name.
                title = Component.translatable(packet.messageKey(), Component.translatable(packet.blockTranslationKey()));
            }
        } else {
            title = failureTitle(packet);
        }

        // A block icon is allowed for successes and for the two failures that carry a position;
        // other failures get a glyph.
        notification = new Notification(
                title,
                packet.success(),
                packet.undo(),
                packet.stateId(),
                packet.success() || "message.rewind.blocked_rule".equals(packet.messageKey())
                        || "message.rewind.conflict_detail".equals(packet.messageKey()),
                System.currentTimeMillis()
        );
    }

    private static Component failureTitle(RewindResultS2C packet) {
        if ("message.rewind.blocked_rule".equals(packet.messageKey())
                || "message.rewind.conflict_detail".equals(packet.messageKey())) {
            // The position is passed as a plain "x, y, z" string argument.
            String position = packet.pos().getX() + ", " + packet.pos().getY() + ", " + packet.pos().getZ();
            return Component.translatable(packet.messageKey(), Component.literal(packet.detail()), position);
        }

        if ("message.rewind.missing_blocks_detail".equals(packet.messageKey())) {
            // This message receives the detail text, the state id and the block count, in that
            // order.
            return Component.translatable(packet.messageKey(), Component.literal(packet.detail()),
                    packet.stateId(), packet.blockCount());
        }

        return Component.translatable(packet.messageKey());
    }

    public static void showMessage(Component title, boolean success, boolean undo) {
        // State id -1 and no icon flag, so notificationIcon returns empty and a glyph is drawn.
        notification = new Notification(title, success, undo, -1, false, System.currentTimeMillis());
    }

    /**
     * Keeps the latest phase and count of a batched rewind until its result arrives. The first
     * packet of a run starts the slide-in; later ones only update the text.
     */
    public static void showProgress(RewindProgressS2C packet) {
        // The slide-in replays only if clearProgress ran before the next run's first packet.
        long startedAt = progress == null ? System.currentTimeMillis() : progress.startedAt();
        progress = new Progress(packet.phase(), packet.processed(), packet.total(), startedAt);
    }

    public static void clearProgress() {
        progress = null;
    }

    public static void render(GuiGraphics graphics) {
        if (!RewindClientConfig.HUD.get()) {
            return;
        }
        if (notification == null && progress == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen hides both panels, yet the notification's wall-clock timer keeps
        // running, so it can expire unseen.
        if (minecraft.screen != null) {
            return;
        }
        // The progress panel has no timer: it stays until clearProgress, and a notification
        // stacks below it.
        int y = RewindPreview.nextTopRightHudY(minecraft);
        if (progress != null) {
            // Moves y below the progress panel plus a 6-unit gap.
            y = renderProgress(graphics, minecraft, y);
        }
        if (notification == null) {
            return;
        }

        Window window = minecraft.getWindow();
        RewindUiMetrics ui = RewindUiMetrics.fitHud(window.getWidth(), window.getHeight(), window.getGuiScale(), 300, 150);
        Font font = minecraft.font;
        int screenWidth = ui.width();
        long elapsed = System.currentTimeMillis() - notification.startedAt();
        // Expiry is checked only here, so a notification is dropped on the first frame after 1800
        // ms.
        if (elapsed >= DISPLAY_TIME_MS) {
            notification = null;
            return;
        }

        // Narrower cap while a preview is pending, matching the progress panel's 250.
        int maximumWidth = RewindPreview.hasPending() ? 250 : 360;
        // A title 150 wide gives max(154, 192) = 192, within the cap; 42 units leave room for the
        // icon and padding.
        int panelWidth = Math.min(Math.min(maximumWidth, screenWidth - 24), Math.max(154, font.width(notification.title()) + 42));
        List<FormattedCharSequence> lines = font.split(notification.title(), panelWidth - 42);
        // Each line takes lineHeight + 3 plus 20 of padding; one 9-unit line gives 32, raised to
        // the 34 minimum.
        int panelHeight = Math.max(34, lines.size() * (font.lineHeight + 3) + 20);
        float slideProgress = Mth.clamp(elapsed / (float) SLIDE_TIME_MS, 0.0f, 1.0f);
        // Cubic ease-out: at 110 ms the raw progress 0.5 becomes 0.875.
        float easedSlide = 1.0f - (float) Math.pow(1.0f - slideProgress, 3.0D);
        // Full opacity until 1450 ms, then linear to zero; at 1625 ms, (1800 - 1625) / 350 = 0.5.
        float fade = elapsed < DISPLAY_TIME_MS - FADE_TIME_MS
                ? 1.0f
                : Mth.clamp((DISPLAY_TIME_MS - elapsed) / (float) FADE_TIME_MS, 0.0f, 1.0f);
        // The panel enters from the right edge and settles with its right side 10 units from the
        // screen edge.
        int x = screenWidth - 10 - Math.round(panelWidth * easedSlide);
        int alpha = Math.round((RewindWidgets.modern() ? 248.0f : 225.0f) * fade);
        int textAlpha = Math.round(255.0f * fade);
        // The success color is reduced to RGB so the fade alpha can be placed on top; failures use
        // a fixed red.
        int accentRgb = notification.success() ? RewindWidgets.success() & 0x00FFFFFF : 0x00FF6B6B;
        int accent = (textAlpha << 24) | accentRgb;
        int textColor = (textAlpha << 24) | 0x00F2F6FA;

        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0f);
        RewindWidgets.hudPanel(graphics, x, y, panelWidth, panelHeight, alpha, true);

        ItemStack blockIcon = notificationIcon(notification);
        int textX;
        if (!blockIcon.isEmpty()) {
            // The 16-unit item is centered vertically but never closer than 8 units to the top.
            graphics.renderItem(blockIcon, x + 9, y + Math.max(8, (panelHeight - 16) / 2));
            textX = x + 31;
        } else {
            String icon = notification.success() ? "↶" : "!";
            graphics.drawString(font, icon, x + 11, y + 12, accent, false);
            textX = x + 29;
        }

        int lineY = y + 12;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, textX, lineY, textColor, false);
            lineY += font.lineHeight + 3;
        }
        graphics.pose().popPose();
    }

    /**
     * Draws the progress panel in the notification's style (slide-in from the right, glyph, one
     * line of text, plus a bar of processed over total) and returns the y below it.
     */
    private static int renderProgress(GuiGraphics graphics, Minecraft minecraft, int y) {
        Window window = minecraft.getWindow();
        RewindUiMetrics ui = RewindUiMetrics.fitHud(window.getWidth(), window.getHeight(), window.getGuiScale(), 300, 150);
        Font font = minecraft.font;
        // The phase name is lowercased into a key suffix, e.g. ROLLING_BACK becomes
        // "rolling_back".
        Component title = Component.translatable("hud.rewind.progress",
                Component.translatable("hud.rewind.progress." + progress.phase().name().toLowerCase(Locale.ROOT)),
                progress.processed(), progress.total());
        int panelWidth = Math.min(Math.min(250, ui.width() - 24), Math.max(154, font.width(title) + 42));
        int panelHeight = 38;
        float slide = Mth.clamp((System.currentTimeMillis() - progress.startedAt()) / (float) SLIDE_TIME_MS, 0.0f, 1.0f);
        // Same ease-out slide as the notification, but the panel never fades.
        int x = ui.width() - 10 - Math.round(panelWidth * (1.0f - (float) Math.pow(1.0f - slide, 3.0D)));
        // A total of zero or less gives an empty bar instead of dividing by zero.
        float fraction = progress.total() <= 0 ? 0.0f : Mth.clamp(progress.processed() / (float) progress.total(), 0.0f, 1.0f);
        // Rolling back is a failure path, so it takes the failure accent.
        int accent = progress.phase() == RewindProgressS2C.Phase.ROLLING_BACK ? 0xFFFF6B6B : RewindWidgets.success() | 0xFF000000;

        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0f);
        RewindWidgets.hudPanel(graphics, x, y, panelWidth, panelHeight, RewindWidgets.modern() ? 248 : 225, true);
        graphics.drawString(font, "↶", x + 11, y + 12, accent, false);
        graphics.drawString(font, title, x + 29, y + 12, 0xFFF2F6FA, false);
        // The bar runs from the text's left edge to 12 units before the panel's right side.
        int barWidth = panelWidth - 29 - 12;
        graphics.fill(x + 29, y + 26, x + 29 + barWidth, y + 29, 0xFF2A3036);
        graphics.fill(x + 29, y + 26, x + 29 + Math.round(barWidth * fraction), y + 29, accent);
        graphics.pose().popPose();
        return y + panelHeight + 6;
    }

    private static ItemStack notificationIcon(Notification notification) {
        // A negative state id means there is no block to show.
        if (!notification.showStateIcon() || notification.stateId() < 0) {
            return ItemStack.EMPTY;
        }
        BlockState state = Block.stateById(notification.stateId());
        // Air, or a block with no item form, falls back to the text glyph.
        if (state.isAir() || state.getBlock().asItem() == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(state.getBlock().asItem());
    }

    private record Progress(RewindProgressS2C.Phase phase, int processed, int total, long startedAt) {
    }

    /**
     * startedAt is wall-clock milliseconds and drives slide, fade and expiry in render.
     */
    private record Notification(
            Component title,
            boolean success,
            boolean undo,
            int stateId,
            boolean showStateIcon,
            long startedAt
    ) {
    }
}
