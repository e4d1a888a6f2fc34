// Stand-in for Minecraft's EditBox: a one-line text field with cursor, selection, typing and deletion.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /** First character shown; the field scrolls so the cursor stays visible. */
    private int displayPos;
    private int cursorPos;
    /** The other end of the selection; equal to cursorPos when nothing is selected. */
    private int highlightPos;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        // Any text is taken here, cut to the maximum length, unlike the game, which keeps it only
        // if the box's filter accepts it.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /** Replaces the selection with the text, cut to what the maximum length leaves room for. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String filtered = filterText(text);
        if (filtered.length() > room) {
            filtered = filtered.substring(0, Math.max(0, room));
        }
        // The game makes no change when room is zero or less, and it checks the result against its
        // filter. Here a full box with nothing selected still rebuilds the same value and calls
        // the responder.
        value = new StringBuilder(value).replace(start, end, filtered).toString();
        setCursorPosition(start + filtered.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int count) {
        if (!value.isEmpty()) {
            if (highlightPos != cursorPos) {
                insertText("");
            } else {
                deleteCharsToPos(getWordPosition(count));
            }
        }
    }

    /** Deletes count characters from the cursor (negative: backwards); a selection is deleted instead. */
    public void deleteChars(int count) {
        // This steps by char, but the game steps by code point, so a surrogate pair is deleted
        // whole there and only half here.
        deleteCharsToPos(cursorPos + count);
    }

    private void deleteCharsToPos(int position) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int clamped = Math.max(0, Math.min(value.length(), position));
        int start = Math.min(clamped, cursorPos);
        int end = Math.max(clamped, cursorPos);
        if (start != end) {
            value = new StringBuilder(value).delete(start, end).toString();
            moveCursorTo(start, false);
            onValueChange(value);
        }
    }

    /** Position after moving count words from the cursor; words are separated by spaces. */
    public int getWordPosition(int count) {
        int position = cursorPos;
        boolean backwards = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (!backwards) {
                int space = value.indexOf(' ', position);
                position = space == -1 ? value.length() : space;
                while (position < value.length() && value.charAt(position) == ' ') {
                    position++;
                }
            } else {
                while (position > 0 && value.charAt(position - 1) == ' ') {
                    position--;
                }
                while (position > 0 && value.charAt(position - 1) != ' ') {
                    position--;
                }
            }
        }
        return position;
    }

    public void moveCursorTo(int position, boolean select) {
        // The game also passes the value to the responder on every cursor move; this stub does
        // not, so responders here hear only edits.
        setCursorPosition(position);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
        scrollTo(highlightPos);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        boolean shift = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        // Copy, paste and cut are not handled here and return false; the game handles them through
        // the clipboard before this switch.
        switch (keyCode) {
            case 259 -> {
                deleteText(-1);
                return true;
            }
            case 261 -> {
                deleteText(1);
                return true;
            }
            case 262 -> {
                moveCursorTo(Screen.hasControlDown() ? getWordPosition(1) : cursorPos + 1, shift);
                return true;
            }
            case 263 -> {
                moveCursorTo(Screen.hasControlDown() ? getWordPosition(-1) : cursorPos - 1, shift);
                return true;
            }
            case 268 -> {
                moveCursorToStart(shift);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        // The game also requires the box to be editable; this stub has no such flag.
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (isAllowedChatCharacter(codePoint)) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /** Places the cursor at the clicked character; Shift extends the selection. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(ResourceLocation.withDefaultNamespace(isFocused() ? "widget/text_field_highlighted" : "widget/text_field"),
                getX(), getY(), getWidth(), getHeight());
        int color = 0xFFE0E0E0;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int textX = getX() + 4;
        int textY = getY() + (height - 8) / 2;
        if (!shown.isEmpty()) {
            graphics.drawString(font, shown, textX, textY, color, true);
        }
        if (isFocused()) {
            // Cursor as a thin bar; the selection as a filled box behind the selected characters.
            int cursorX = textX + font.width(value.substring(displayPos, Math.max(displayPos, Math.min(cursorPos, displayPos + shown.length()))));
            // The cursor is drawn on every frame while focused, whereas the game blinks it.
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
            if (highlightPos != cursorPos) {
                int from = Math.max(displayPos, Math.min(cursorPos, highlightPos));
                int to = Math.min(displayPos + shown.length(), Math.max(cursorPos, highlightPos));
                if (to > from) {
                    int left = textX + font.width(value.substring(displayPos, from));
                    graphics.fill(left, textY - 1, left + font.width(value.substring(from, to)), textY + 10, 0xFF0000FF);
                }
            }
        }
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    public int getInnerWidth() {
        return width - 8;
    }

    /** Keeps the cursor inside the shown part of the text. */
    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        int innerWidth = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        int lastShown = shown.length() + displayPos;
        if (position == displayPos) {
            displayPos -= font.plainSubstrByWidth(value, innerWidth, true).length();
        }
        if (position > lastShown) {
            displayPos += position - lastShown;
        } else if (position <= displayPos) {
            displayPos -= displayPos - position;
        }
        displayPos = Math.max(0, Math.min(value.length(), displayPos));
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
