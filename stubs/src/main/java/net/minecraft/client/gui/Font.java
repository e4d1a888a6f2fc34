// Stand-in for Minecraft's Font: fixed-width text metrics (6 px a character, 9 px a line) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with tail, end) of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int count = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return tail ? text.substring(text.length() - count) : text.substring(0, count);
    }

    /**
     * Wraps at spaces so no line is wider than maxWidth; a word longer than a line is broken, and
     * a newline always starts a new line.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String content = text.getString();
        if (content.isEmpty()) {
            return lines;
        }
        for (String paragraph : content.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(sequence(line));
                }
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    int fits = Math.max(1, plainSubstrByWidth(line, maxWidth).length());
                    lines.add(sequence(line.substring(0, fits)));
                    line = line.substring(fits);
                }
            }
            lines.add(sequence(line));
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    /** The characters of a sequence as a string. */
    static String plain(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
