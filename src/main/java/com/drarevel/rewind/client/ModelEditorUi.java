/*
 * Draws HUD text and small line icons for the editor. On first use prepare() renders characters 32
 * to 383 with an AWT font into a 1024 square image, converts it to a NativeImage and registers it
 * as a dynamic texture; width() and text() then lay glyphs out from that atlas with per-character
 * advances. If building the atlas throws, texture stays null and both fall back to the Minecraft
 * font scaled by 1.2 times TEXT_SCALE. Icons are built from box(), line() and arrow() calls
 * centred on the given point.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.drarevel.rewind.Rewind;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Generated glyph atlas and vector icons for the compact world editor HUD. */
final class ModelEditorUi {
    static final int TEXT = 0xFFE0E1E3,
            MUTED = 0xFFADB1B7,
            PANEL = 0xF22B2E32,
            BORDER = 0xFF4B4F55;
    static final float TEXT_SCALE = 2;
    static final int TEXT_HEIGHT = 30;
    enum Icon { ADD, SELECT, MOVE, ROTATE, SCALE, COPY, DELETE, FOCUS, EXTRUDE, LOOP, SUBDIVIDE }

    /**
     * Each glyph gets a 40 by 40 cell; 1024 / 40 gives 25 cells per row, so the 352 characters
     * need 15 rows, 600 pixels, which fits.
     */
    private static final int CELL = 40;
    private static final int ATLAS = 1024;
    private static final int FIRST = 32, LAST = 383;
    /**
     * Half the AWT advance of each character, indexed by char value; width() and text() multiply
     * by TEXT_SCALE 2 to get the full width back.
     */
    private static final float[] advances = new float[LAST + 1];
    private static ResourceLocation texture;
    /**
     * Set before the attempt, so a failed build is not retried and later calls use the fallback.
     */
    private static boolean attempted;
    private static void prepare() {
        if (attempted) {
            return;
        }
        attempted = true;
        try {
            BufferedImage image = new BufferedImage(ATLAS, ATLAS, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setFont(new Font(Font.DIALOG, Font.PLAIN, 24));
            graphics.setColor(Color.WHITE);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            FontMetrics metrics = graphics.getFontMetrics();
            for (int c = FIRST; c <= LAST; c++) {
                int slot = c - FIRST;
                // Column is slot % 25 and row slot / 25, with the baseline an ascent below a 2
                // pixel inset. Example: 'A' (65) is slot 33, column 8, row 1, drawn at x 322.
                graphics.drawString(String.valueOf((char) c), slot % (ATLAS / CELL) * CELL + 2,
                        slot / (ATLAS / CELL) * CELL + 2 + metrics.getAscent());
                advances[c] = metrics.charWidth((char) c) / 2F;
            }
            graphics.dispose();
            NativeImage pixels = new NativeImage(ATLAS, ATLAS, false);
            for (int y = 0; y < ATLAS; y++) {
                for (int x = 0; x < ATLAS; x++) {
                    int argb = image.getRGB(x, y);
                    // ARGB to ABGR: swap the red and blue channels
                    pixels.m_84988_(x, y, argb & 0xFF00FF00 | (argb >>> 16 & 255)
                            | (argb & 255) << 16);
                }
            }
            DynamicTexture dynamic = new DynamicTexture(pixels);
            dynamic.m_117960_(true, false);
            texture = Minecraft.m_91087_().m_91097_()
                    .m_118490_("blockecho_editor_font", dynamic);
        } catch (Throwable error) {
            Rewind.LOGGER.warn("Compact editor font unavailable; using Minecraft font", error);
        }
    }
    static float width(String text) {
        prepare();
        if (texture == null) {
            return Minecraft.m_91087_().f_91062_.m_92895_(text) * 1.2F * TEXT_SCALE;
        }
        float w = 0;
        for (char c : text.toCharArray()) {
            // Characters below space or above 383 are measured as '?', matching how text() draws
            // them.
            w += advances[c < ' ' || c > LAST ? '?' : c];
        }
        return w * TEXT_SCALE;
    }
    /**
     * Drops characters from the end one at a time until the prefix fits; may return an empty
     * string, and remeasures the whole prefix each step.
     */
    static String fit(String text, int space) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > space) {
            end--;
        }
        return text.substring(0, end);
    }
    static void text(GuiGraphics g, String text, float x, float y, int color) {
        prepare();
        if (texture == null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(1.2F * TEXT_SCALE, 1.2F * TEXT_SCALE, 1);
            g.m_280056_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, false);
            g.m_280168_().m_85849_();
            return;
        }
        VertexConsumer buffer = Minecraft.m_91087_().m_91269_().m_110104_()
                .m_6299_(RenderType.m_110497_(texture));
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        for (char raw : text.toCharArray()) {
            char c = raw < ' ' || raw > LAST ? '?' : raw;
            int slot = c - FIRST;
            // Texture coordinates of the glyph's cell, from the same column and row formula as
            // prepare(); the quad is CELL units wide and shifted up and left by 2 to undo the
            // drawing inset.
            float u = slot % (ATLAS / CELL) * CELL / (float) ATLAS,
                    v = slot / (ATLAS / CELL) * CELL / (float) ATLAS, span = CELL / (float) ATLAS,
                    left = x - 2, top = y - 2, size = CELL;
            // Corners run bottom-left, bottom-right, top-right, top-left, with v + span on the
            // bottom edge.
            buffer.m_252986_(matrix, left, top + size, 0).m_193479_(color).m_7421_(u, v + span)
                    .m_85969_(15728880).m_5752_();
            buffer.m_252986_(matrix, left + size, top + size, 0).m_193479_(color)
                    .m_7421_(u + span, v + span).m_85969_(15728880).m_5752_();
            buffer.m_252986_(matrix, left + size, top, 0).m_193479_(color).m_7421_(u + span, v)
                    .m_85969_(15728880).m_5752_();
            buffer.m_252986_(matrix, left, top, 0).m_193479_(color).m_7421_(u, v)
                    .m_85969_(15728880).m_5752_();
            // Stored half width times 2 moves the pen by the glyph's full AWT width.
            x += advances[c] * TEXT_SCALE;
        }
    }
    /**
     * Fills the whole rectangle with border, then the rectangle inset by one on each side with
     * fill, leaving a one-unit frame.
     */
    static void box(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.m_280509_(x, y, x + w, y + h, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }
    /**
     * Plots one-unit squares at ceil(length) + 1 evenly spaced points, at least two. Example:
     * (0,0) to (3,4) has length 5 and plots 6 points.
     */
    static void line(GuiGraphics g, double x, double y, double endX, double endY, int color) {
        int count = Math.max(1, (int) Math.ceil(Math.hypot(endX - x, endY - y)));
        for (int i = 0; i <= count; i++) {
            int px = (int) Math.round(x + (endX - x) * i / count),
                    py = (int) Math.round(y + (endY - y) * i / count);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }
    /**
     * Shaft plus two 3-unit head strokes built from the signs of dx and dy; for dx 8, dy 0 they
     * run from the tip to (ex - 3, ey + 3) and (ex - 3, ey - 3).
     */
    private static void arrow(GuiGraphics g, int x, int y, int dx, int dy, int color) {
        line(g, x, y, x + dx, y + dy, color);
        int ex = x + dx, ey = y + dy, sx = Integer.signum(dx), sy = Integer.signum(dy);
        line(g, ex, ey, ex - sx * 3 - sy * 3, ey - sy * 3 + sx * 3, color);
        line(g, ex, ey, ex - sx * 3 + sy * 3, ey - sy * 3 - sx * 3, color);
    }
    /**
     * Each icon is drawn around (x, y), reaching about 8 units in each direction.
     */
    static void icon(GuiGraphics g, Icon icon, int x, int y, int color) {
        switch (icon) {
            case ADD -> {
                line(g, x - 7, y, x + 7, y, color);
                line(g, x, y - 7, x, y + 7, color);
            }
            case SELECT -> {
                line(g, x - 5, y - 8, x + 6, y + 1, color);
                line(g, x - 5, y - 8, x - 3, y + 8, color);
                line(g, x - 3, y + 8, x, y + 3, color);
                line(g, x, y + 3, x + 4, y + 8, color);
                line(g, x + 4, y + 8, x + 6, y + 6, color);
                line(g, x + 6, y + 6, x + 3, y + 1, color);
                line(g, x + 3, y + 1, x + 6, y + 1, color);
            }
            case MOVE -> {
                arrow(g, x, y, 8, 0, color);
                arrow(g, x, y, -8, 0, color);
                arrow(g, x, y, 0, 8, color);
                arrow(g, x, y, 0, -8, color);
            }
            case ROTATE -> {
                // 26 steps of 0.2 radians cover about 5.2 of a circle's 6.28 radians at radius 7,
                // leaving a gap near where the arrow is drawn.
                for (int i = 0; i < 26; i++) {
                    double a = i * 0.2;
                    line(g, x + Math.cos(a) * 7, y + Math.sin(a) * 7, x + Math.cos(a + 0.2) * 7,
                            y + Math.sin(a + 0.2) * 7, color);
                }
                arrow(g, x + 3, y - 7, 4, 2, color);
            }
            case SCALE -> {
                g.m_280637_(x - 7, y + 2, 5, 5, color);
                g.m_280637_(x + 2, y - 7, 5, 5, color);
                line(g, x - 2, y + 2, x + 2, y - 2, color);
                arrow(g, x, y, 5, -5, color);
            }
            case COPY -> {
                g.m_280637_(x - 7, y - 7, 11, 12, color);
                // The filled box comes second, so its PANEL fill covers the part of the first
                // shape it overlaps.
                box(g, x - 3, y - 3, 11, 12, PANEL, color);
            }
            case DELETE -> {
                g.m_280637_(x - 5, y - 4, 10, 12, color);
                line(g, x - 7, y - 6, x + 7, y - 6, color);
                line(g, x - 2, y - 8, x + 2, y - 8, color);
                line(g, x - 2, y - 1, x - 2, y + 5, color);
                line(g, x + 2, y - 1, x + 2, y + 5, color);
            }
            case FOCUS -> {
                g.m_280637_(x - 7, y - 7, 14, 14, color);
                line(g, x - 3, y, x + 3, y, color);
                line(g, x, y - 3, x, y + 3, color);
            }
            case EXTRUDE -> {
                g.m_280637_(x - 8, y + 1, 12, 7, color);
                g.m_280637_(x - 4, y - 4, 12, 7, color);
                line(g, x - 8, y + 1, x - 4, y - 4, color);
                line(g, x - 8, y + 7, x - 4, y + 2, color);
                line(g, x + 3, y + 7, x + 7, y + 2, color);
                arrow(g, x + 1, y - 5, 0, -5, color);
            }
            case LOOP -> {
                g.m_280637_(x - 8, y - 4, 12, 12, color);
                line(g, x - 8, y - 4, x - 3, y - 8, color);
                line(g, x + 3, y - 4, x + 8, y - 8, color);
                line(g, x - 3, y - 8, x + 8, y - 8, color);
                line(g, x + 8, y - 8, x + 8, y + 3, color);
                line(g, x + 3, y + 7, x + 8, y + 3, color);
                // These two strokes use a fixed colour rather than color.
                line(g, x - 3, y - 4, x - 3, y + 7, 0xFFE6C177);
                line(g, x - 3, y - 4, x + 2, y - 8, 0xFFE6C177);
            }
            case SUBDIVIDE -> {
                g.m_280637_(x - 8, y - 8, 17, 17, color);
                line(g, x, y - 8, x, y + 8, color);
                line(g, x - 8, y, x + 8, y, color);
                // Nine 3 by 3 dots at the corners, edge midpoints and centre of the grid.
                for (int dx : new int[] { -8, 0, 8 }) {
                    for (int dy : new int[] { -8, 0, 8 }) {
                        g.m_280509_(x + dx - 1, y + dy - 1, x + dx + 2, y + dy + 2, color);
                    }
                }
            }
        }
    }
}
