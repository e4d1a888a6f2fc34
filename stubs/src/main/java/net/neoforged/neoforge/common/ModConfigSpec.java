// Stand-in for NeoForge's ModConfigSpec: config values defined by a builder, with defaults, ranges and validators.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** True once the loader has read the config file into this spec. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Host plumbing, what the loader does once the config file is read: from now on values can be
     * read and set. Values hold their defaults until set or read from file text (acceptText).
     */
    public void load() {
        loaded = true;
    }

    /** Every value by its dotted path, e.g. "history.maxActions" (host plumbing). */
    public Map<String, ConfigValue<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<ConfigValue<?>> pending = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            return push(List.of(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            // This stub drops the pending comment; NeoForge attaches it to the pushed section.
            comment = "";
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = String.join(".", value.getPath());
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate config value " + key);
            values.put(key, value);
            pending.add(value);
            comment = "";
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(List.of(path.split("\\."))), defaultValue, comment));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(List.of(path.split("\\."))), defaultValue, value -> value != null
                    && defaultValue.getClass().isInstance(value), comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(List.of(path.split("\\."))), defaultValue, min, max, comment));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(List.of(path.split("\\."))), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(List.of(path.split("\\."))), defaultValue, min, max, comment));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(fullPath(List.of(path.split("\\."))), defaultValue, comment));
        }

        /** A list value whose elements each pass the validator; an empty list is allowed. */
        @Deprecated
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                                                                       Predicate<Object> elementValidator) {
            List<? extends T> defaultValue = defaultSupplier.get();
            return add(new ConfigValue<>(fullPath(path), defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator), comment));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier,
                                                                       Predicate<Object> elementValidator) {
            return defineListAllowEmpty(List.of(path.split("\\.")), defaultSupplier, elementValidator);
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to build config with an unbalanced push/pop: " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values));
            pending.forEach(value -> value.spec = spec);
            pending.clear();
            return spec;
        }
    }

    /** One config entry: its path, default, current value and a check for values read from the file. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The loaded value; as in NeoForge, reading before the config is loaded is an error. */
        @Override
        public T get() {
            checkLoaded("get");
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Stores the value as given (no clamping), as NeoForge does; needs a loaded config. */
        public void set(T value) {
            checkLoaded("set");
            this.value = value;
        }

        /**
         * The body is empty in this stub; NeoForge's save writes the config back to its file.
         */
        public void save() {
        }

        private void checkLoaded(String action) {
            if (spec == null) throw new NullPointerException("Cannot " + action + " config value before spec is built");
            if (!spec.loaded) throw new IllegalStateException("Cannot " + action + " config value before config is loaded.");
        }

        /** Whether a value read from the file is acceptable (type, range, elements). */
        public boolean test(Object candidate) {
            return validator.test(candidate);
        }

        /** Parses file text for this entry's type, or returns null when it cannot. */
        protected Object parse(String text) {
            if (defaultValue instanceof String) return text;
            if (defaultValue instanceof List<?>) {
                String body = text.trim();
                if (body.startsWith("[")) body = body.substring(1);
                if (body.endsWith("]")) body = body.substring(0, body.length() - 1);
                List<String> items = new ArrayList<>();
                for (String item : body.split(",")) {
                    String trimmed = item.trim();
                    // TOML strings: basic "..." or literal '...'.
                    if (trimmed.length() >= 2 && (trimmed.startsWith("\"") && trimmed.endsWith("\"")
                            || trimmed.startsWith("'") && trimmed.endsWith("'"))) {
                        trimmed = trimmed.substring(1, trimmed.length() - 1);
                    }
                    if (!trimmed.isEmpty()) items.add(trimmed);
                }
                return items;
            }
            return null;
        }

        /**
         * Host plumbing, what reloading an edited config file does to this entry: the text is parsed
         * for the entry's type; an unreadable or invalid value is corrected to the default, as
         * NeoForge corrects config files. Returns whether the text was accepted as written.
         */
        @SuppressWarnings("unchecked")
        public boolean acceptText(String text) {
            Object parsed = parse(text);
            boolean valid = parsed != null && test(parsed);
            // Here an out-of-range number falls back to the default; NeoForge's range correction
            // clamps it to min or max instead.
            this.value = valid ? (T) parsed : defaultValue;
            return valid;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, value -> value instanceof Boolean, comment);
        }

        @Override
        protected Object parse(String text) {
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }

    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, value -> value instanceof Integer number && number >= min && number <= max, comment);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        protected Object parse(String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max, String comment) {
            super(path, defaultValue, value -> value instanceof Long number && number >= min && number <= max, comment);
        }

        @Override
        protected Object parse(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, value -> value instanceof Double number && number >= min && number <= max, comment);
            this.min = min;
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        protected Object parse(String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> enumClass;

        @SuppressWarnings("unchecked")
        EnumValue(List<String> path, E defaultValue, String comment) {
            super(path, defaultValue, value -> defaultValue.getDeclaringClass().isInstance(value), comment);
            this.enumClass = (Class<E>) defaultValue.getDeclaringClass();
        }

        @Override
        protected Object parse(String text) {
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(text.trim())) return constant;
            }
            return null;
        }
    }
}
