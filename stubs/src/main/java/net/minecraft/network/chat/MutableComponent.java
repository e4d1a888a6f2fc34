// Stand-in for Minecraft's MutableComponent: literal or translatable contents plus appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** The game's format pattern: %s, %n$s and %%; any other conversion letter is unsupported. */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    // null for literal text
    private final String key;
    // literal text, or the translation fallback
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    static MutableComponent translatableOf(String key, String fallback, Object[] args) {
        return new MutableComponent(key, fallback, args == null ? new Object[0] : args.clone());
    }

    /**
     * The game's MutableComponent has no such method, and its key is read from the
     * TranslatableContents that getContents() returns. Here a literal gives null.
     */
    public String getKey() {
        return key;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(key, text, args.clone());
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : resolve());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * Formats the translation with the arguments as the game does; a malformed format or a missing
     * argument shows the whole translation unformatted.
     */
    private String resolve() {
        Language language = Language.getInstance();
        String format = text != null ? language.getOrDefault(key, text) : language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT_PATTERN.matcher(format);
        int position = 0;
        int implicitIndex = 0;
        try {
            while (matcher.find(position)) {
                out.append(format, position, matcher.start());
                position = matcher.end();
                String conversion = matcher.group(2);
                if ("%".equals(conversion) && matcher.group(1) == null) {
                    out.append('%');
                    continue;
                }
                if (!"s".equals(conversion)) {
                    throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
                }
                String index = matcher.group(1);
                int argIndex = index != null ? Integer.parseInt(index) - 1 : implicitIndex++;
                if (argIndex < 0 || argIndex >= args.length) throw new IllegalArgumentException("Invalid index " + argIndex);
                Object arg = args[argIndex];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
            out.append(format.substring(position));
            return out.toString();
        } catch (IllegalArgumentException e) {
            return format;
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && java.util.Objects.equals(key, other.key)
                && java.util.Objects.equals(text, other.text) && Arrays.equals(args, other.args)
                && siblings.equals(other.siblings) && style.equals(other.style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, text, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        // Shows only the contents, whereas the game's toString also lists a non-empty style and
        // the siblings in brackets.
        return key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
