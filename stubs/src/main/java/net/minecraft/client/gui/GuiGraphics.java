// Stand-in for Minecraft's GuiGraphics: records each text and item drawn this frame at its on-screen position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    /** Active scissor rectangles in GUI coordinates (minX, minY, maxX, maxY), innermost last. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null || text.isEmpty()) {
            return x;
        }
        record(text, font.width(text), x, y, color, font.lineHeight);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        int[] box = transformedBox(x, y, 16, 16);
        items.add(new DrawnItem(stack.copy(), box[0], box[1], isVisible(box)));
    }

    /** Clips to the rectangle (GUI coordinates), intersected with any enclosing scissor. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] rect = {minX, minY, maxX, maxY};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            rect = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]),
                    Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        scissors.pollLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] rect = scissors.peekLast();
        return rect == null || (x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3]);
    }

    /** Host plumbing: the texts drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** Host plumbing: the items drawn so far, in drawing order. */
    public List<DrawnItem> items() {
        return Collections.unmodifiableList(items);
    }

    private void record(String text, int width, int x, int y, int color, int lineHeight) {
        int[] box = transformedBox(x, y, width, lineHeight);
        texts.add(new DrawnText(text, box[0], box[1], box[2] - box[0], color, isVisible(box)));
    }

    /** The rectangle after the pose: top-left and bottom-right corners, rounded to GUI pixels. */
    private int[] transformedBox(int x, int y, int width, int height) {
        Vector3f topLeft = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        Vector3f bottomRight = pose.last().pose().transformPosition(x + width, y + height, 0.0F, new Vector3f());
        return new int[] {Math.round(Math.min(topLeft.x, bottomRight.x)), Math.round(Math.min(topLeft.y, bottomRight.y)),
                Math.round(Math.max(topLeft.x, bottomRight.x)), Math.round(Math.max(topLeft.y, bottomRight.y))};
    }

    /** Whether any of the rectangle shows: inside the window and the active scissor. */
    private boolean isVisible(int[] box) {
        int[] clip = scissors.peekLast();
        int minX = Math.max(0, clip == null ? 0 : clip[0]);
        int minY = Math.max(0, clip == null ? 0 : clip[1]);
        int maxX = Math.min(guiWidth(), clip == null ? guiWidth() : clip[2]);
        int maxY = Math.min(guiHeight(), clip == null ? guiHeight() : clip[3]);
        return box[0] < maxX && box[2] > minX && box[1] < maxY && box[3] > minY;
    }

    /** A text as drawn: its top-left corner and width in GUI pixels, ARGB colour, and whether any of it shows. */
    public record DrawnText(String text, int x, int y, int width, int color, boolean visible) {
    }

    /** An item icon as drawn: its top-left corner in GUI pixels and whether it shows. */
    public record DrawnItem(ItemStack stack, int x, int y, boolean visible) {
    }
}
