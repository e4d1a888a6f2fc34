// Stand-in for Minecraft's Component: chat text (literal or translated), resolved through Language.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** The resolved text of this component and its siblings. */
    @Override
    String getString();

    Style getStyle();

    java.util.List<Component> getSiblings();

    MutableComponent copy();

    MutableComponent plainCopy();

    /**
     * Draws the whole resolved text, siblings included, in this component's own style, whereas the
     * game keeps each sibling's own style.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.translatableOf(key, fallback, args);
    }
}
