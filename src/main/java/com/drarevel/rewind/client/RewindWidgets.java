/*
 * Draws Rewind's buttons, toggles, sliders and bordered panels in one of two looks, picked from
 * the client config on every call. The modern look is built from filled rectangles in fixed
 * colours. The classic look reuses vanilla button rendering through one shared off-screen button.
 * The colour accessors also answer for the current style at call time, so a style change shows on
 * the next draw. Callers supply positions, enabled and hovered flags, and slider positions.
 * Nothing here handles input, and labels too wide for their space are cut short with "...".
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.config.RewindClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Low-level widget rendering helpers shared by Rewind's custom screens. */
public final class RewindWidgets {
    /**
     * One shared button reused for every classic draw. Each draw overwrites its position, size,
     * flags and message, and it is never added to a screen.
     */
    private static final SkinButton SKIN = new SkinButton();

    private RewindWidgets() {}

    public static void button(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        Component label,
        boolean enabled,
        boolean highlighted
    ) {
        // The style is read from the config on each call.
        if (modern()) {
            modernButton(graphics, x, y, width, height, label, enabled, highlighted);
        } else {
            SKIN.draw(graphics, x, y, width, height, label, enabled, highlighted);
        }
    }

    public static boolean modern() {
        return RewindClientConfig.UI_STYLE.get() == RewindClientConfig.UiStyle.MODERN;
    }

    /**
     * Colours are ARGB. The panel, fill and divider variants return the caller's classic colour
     * unchanged unless the style is modern.
     */
    public static int accent() { return modern() ? 0xFFFFC15A : 0xFFFFFFFF; }
    public static int accentDark() { return modern() ? 0xFFC4872E : 0xFF888888; }
    public static int success() { return modern() ? 0xFF9BC66B : 0xFF80FF20; }
    public static int panelBorder(int classic) { return modern() ? 0xFF565D63 : classic; }
    public static int panelFill(int classic) { return modern() ? 0xED11161B : classic; }
    public static int divider(int classic) { return modern() ? 0xFF50565B : classic; }

    /** Draws a bordered HUD background using the given alpha. */
    public static void hudPanel(GuiGraphics graphics, int x, int y, int width, int height, int alpha, boolean accentBar) {
        // Clamps alpha to 0..255 and moves it into the top byte, to be OR-ed with each RGB colour.
        // For example, 300 becomes 0xFF000000 and -5 becomes 0.
        int a = Math.max(0, Math.min(255, alpha)) << 24;
        if (modern()) {
            // Modern panels use a dark fill with lighter top and left edges and darker bottom and
            // right edges.
            graphics.fill(x, y, x + width, y + height, a | 0x151A1F);
            graphics.fill(x, y, x + width, y + 1, a | 0x5A6167);
            graphics.fill(x, y + height - 1, x + width, y + height, a | 0x3D4348);
            graphics.fill(x, y, x + 1, y + height, a | 0x5A6167);
            graphics.fill(x + width - 1, y, x + width, y + height, a | 0x3D4348);
            return;
        }
        // Classic panels use a grey fill with white top and left edges and near-black bottom and
        // right edges, giving a bevel.
        graphics.fill(x, y, x + width, y + height, a | 0x3F3F3F);
        graphics.fill(x, y, x + width, y + 1, a | 0xFFFFFF);
        graphics.fill(x, y, x + 1, y + height, a | 0xFFFFFF);
        graphics.fill(x, y + height - 1, x + width, y + height, a | 0x181818);
        graphics.fill(x + width - 1, y, x + width, y + height, a | 0x181818);
    }

    private static void modernButton(GuiGraphics graphics, int x, int y, int width, int height, Component label, boolean enabled, boolean hovered) {
        Font font = Minecraft.getInstance().font;
        // Disabled takes priority over hovered for border, fill and text colour.
        int border = !enabled ? 0xFF30353A : hovered ? accent() : 0xFF5A6167;
        int fill = !enabled ? 0xFF111418 : hovered ? 0xFF24282C : 0xFF1A1E22;
        panel(graphics, x, y, width, height, border, fill);
        // Draws a one-pixel accent underline two pixels in from each side. The size check keeps
        // the rectangle from inverting on tiny buttons.
        if (enabled && hovered && width > 4 && height > 3) graphics.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, accentDark());
        int color = !enabled ? 0xFF777D82 : hovered ? 0xFFFFE0A6 : 0xFFF2F2F2;
        // Leaves 4 pixels of padding per side and centres the text vertically, treating it as 8
        // pixels tall.
        Component text = clipped(font, label, width - 8);
        graphics.drawCenteredString(font, text, x + width / 2, y + (height - 8) / 2, color);
    }

    public static void toggle(GuiGraphics graphics, int x, int y, int width, int height, Component label, boolean value, boolean enabled, boolean hovered) {
        // Builds "label: On" or "label: Off" from the vanilla option keys. Classic style draws it
        // as a plain button.
        Component text = label.copy().append(": ").append(Component.translatable(value ? "options.on" : "options.off"));
        if (!modern()) {
            button(graphics, x, y, width, height, text, enabled, hovered);
            return;
        }
        Font font = Minecraft.getInstance().font;
        int border = !enabled ? 0xFF30353A : hovered ? accent() : 0xFF555C62;
        int fill = enabled ? 0xFF1A1E22 : 0xFF111418;
        panel(graphics, x, y, width, height, border, fill);
        // The switch width is a seventh of the width clamped to 28..38, and its height is height
        // minus 14 clamped to 12..16. At 200x30 the switch is 28x16, starting 163 pixels in.
        int switchWidth = Math.min(38, Math.max(28, width / 7));
        int switchHeight = Math.min(16, Math.max(12, height - 14));
        int switchX = x + width - switchWidth - 9;
        int switchY = y + (height - switchHeight) / 2;
        int textColor = enabled ? 0xFFF2F2F2 : 0xFF777D82;
        // The label gets the space left of the switch minus 16 pixels, which covers the 10-pixel
        // left inset and a gap.
        graphics.drawString(font, clipped(font, text, switchX - x - 16), x + 10, y + (height - 8) / 2, textColor, false);
        int switchBorder = enabled && value ? accentDark() : 0xFF4C5358;
        panel(graphics, switchX, switchY, switchWidth, switchHeight, switchBorder, 0xFF101316);
        // The knob is a third of the switch width, at least 8. It sits 2 pixels in from the right
        // when on and from the left when off.
        int knobWidth = Math.max(8, switchWidth / 3);
        int knobX = value ? switchX + switchWidth - knobWidth - 2 : switchX + 2;
        int knobColor = !enabled ? 0xFF666B6F : value ? accent() : 0xFFB8BDC1;
        graphics.fill(knobX, switchY + 2, knobX + knobWidth, switchY + switchHeight - 2, knobColor);
    }

    /**
     * Puts the label on the left and the value on the right of one text line, with a track below.
     * Modern style insets both and starts the track 25 pixels down; classic starts it 13 pixels
     * down.
     */
    public static void slider(GuiGraphics graphics, int x, int y, int width, int height, Component label, Component value, double position, boolean enabled, boolean hovered) {
        Font font = Minecraft.getInstance().font;
        int color = enabled ? 0xFFF2F2F2 : 0xFF858A8E;
        int valueWidth = font.width(value);
        if (modern()) {
            panel(graphics, x, y, width, height, hovered && enabled ? accent() : 0xFF555C62, enabled ? 0xFF1A1E22 : 0xFF111418);
            // The label is clipped to leave room for the value, the 10-pixel side insets and a
            // gap.
            graphics.drawString(font, clipped(font, label, width - valueWidth - 30), x + 10, y + 7, color, false);
            graphics.drawString(font, value, x + width - valueWidth - 10, y + 7, color, false);
            sliderTrack(graphics, x + 10, y + 25, width - 20, Math.max(10, height - 31), position, enabled, hovered);
            return;
        }
        graphics.drawString(font, clipped(font, label, width - valueWidth - 10), x, y, color, true);
        graphics.drawString(font, value, x + width - valueWidth, y, color, true);
        sliderTrack(graphics, x, y + 13, width, height - 13, position, enabled, hovered);
    }

    public static void sliderTrack(GuiGraphics graphics, int x, int y, int width, int height, double position, boolean enabled, boolean hovered) {
        if (modern()) {
            int trackHeight = Math.max(4, Math.min(8, height));
            int trackY = y + (height - trackHeight) / 2;
            panel(graphics, x, trackY, width, trackHeight, 0xFF4F565C, 0xFF101316);
            int knobWidth = Math.min(9, Math.max(6, width));
            // Clamps position to 0..1 and spreads it over width minus knob width. For width 100
            // and knob 9, position 0.5 gives round(45.5) = 46.
            int knobX = x + (int) Math.round(Math.max(0.0D, Math.min(1.0D, position)) * Math.max(0, width - knobWidth));
            // Fills the track from its left edge to the knob's centre, kept inside the track
            // border.
            graphics.fill(x + 1, trackY + 1, Math.max(x + 1, Math.min(x + width - 1, knobX + knobWidth / 2)), trackY + trackHeight - 1, enabled ? accent() : 0xFF5D6266);
            // The knob spans the full height, while the track is at most 8 pixels tall.
            panel(graphics, knobX, y, knobWidth, height, hovered && enabled ? 0xFFFFFFFF : 0xFFBFC4C7, enabled ? 0xFF777D82 : 0xFF4E5357);
            return;
        }
        // Classic style draws the groove as a disabled empty button and the knob as a button at
        // most 8 wide.
        button(graphics, x, y, width, height, Component.empty(), false, false);
        int knobWidth = Math.min(8, width);
        int knobX = x + (int) Math.round(Math.max(0.0D, Math.min(1.0D, position)) * (width - knobWidth));
        button(graphics, knobX, y, knobWidth, height, Component.empty(), enabled, hovered);
    }

    /** Draws a filled rectangle with a one-pixel border. */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height, int border, int fill) {
        // Zero or negative sizes draw nothing. The fill is skipped when there is no interior, and
        // the side edges exclude the corners already drawn.
        if (width <= 0 || height <= 0) return;
        if (width > 2 && height > 2) graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        graphics.fill(x, y, x + width, y + 1, border);
        graphics.fill(x, y + height - 1, x + width, y + height, border);
        graphics.fill(x, y + 1, x + 1, y + height - 1, border);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, border);
    }

    /**
     * Returns empty text when no space is available and the text unchanged when it fits. Otherwise
     * it returns plain text trimmed so the "..." fits, which drops any styling.
     */
    private static Component clipped(Font font, Component text, int available) {
        if (available <= 0) return Component.empty();
        if (font.width(text) <= available) return text;
        return Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(0, available - font.width("..."))) + "...");
    }

    private static final class SkinButton extends AbstractButton {
        private SkinButton() {
            super(0, 0, 20, 20, Component.empty());
        }

        private void draw(GuiGraphics graphics, int x, int y, int width, int height, Component label, boolean enabled, boolean hovered) {
            // The hovered flag is set directly rather than from the mouse. The x and y passed to
            // renderWidget stand in for mouse coordinates, with partial tick 0.
            setX(x);
            setY(y);
            this.width = width;
            this.height = height;
            this.active = enabled;
            this.isHovered = hovered;
            setMessage(label);
            super.renderWidget(graphics, x, y, 0.0F);
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            // Draws the message clipped and centred instead of using the default text drawing.
            Component text = RewindWidgets.clipped(font, getMessage(), width - 8);
            graphics.drawCenteredString(font, text, getX() + width / 2, getY() + (height - 8) / 2, color);
        }

        /**
         * Pressing and narration do nothing, because this button is only used for drawing.
         */
        @Override public void onPress() {}
        @Override protected void updateWidgetNarration(NarrationElementOutput output) {}
    }
}
