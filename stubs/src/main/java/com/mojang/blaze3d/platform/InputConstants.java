// Stand-in for Minecraft's InputConstants: named keys by GLFW code, and a held-key set the host controls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    /** Keys currently held down, by GLFW key code; the host presses and releases them. */
    private static final Set<Integer> HELD = new HashSet<>();

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** Looks a key up by its translation name, such as "key.keyboard.z". */
    public static Key getKey(String name) {
        // Only names already created are found; Minecraft also parses a numbered name such as
        // key.keyboard.290, creating its key, before it throws.
        Key key = Key.NAME_MAP.get(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return key;
    }

    public static boolean isKeyDown(long window, int key) {
        // Reads the host's held set and ignores the window, where Minecraft asks GLFW whether the
        // key is down in that window.
        return HELD.contains(key);
    }

    /** Host plumbing: marks a GLFW key as held or released. */
    public static void setHeld(int key, boolean held) {
        if (held) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        static {
            KEYSYM.add("unknown", -1, "Not Bound");
            for (char c = 'a'; c <= 'z'; c++) {
                KEYSYM.add(String.valueOf(c), Character.toUpperCase(c), String.valueOf(Character.toUpperCase(c)));
            }
            for (int digit = 0; digit <= 9; digit++) {
                KEYSYM.add(String.valueOf(digit), '0' + digit, String.valueOf(digit));
            }
            for (int f = 1; f <= 25; f++) {
                KEYSYM.add("f" + f, 289 + f, "F" + f);
            }
            for (int digit = 0; digit <= 9; digit++) {
                KEYSYM.add("keypad." + digit, 320 + digit, "Keypad " + digit);
            }
            String[] printable = {"space:32: ", "apostrophe:39:'", "comma:44:,", "minus:45:-", "period:46:.",
                    "slash:47:/", "semicolon:59:;", "equal:61:=", "left.bracket:91:[", "backslash:92:\\",
                    "right.bracket:93:]", "grave.accent:96:`"};
            for (String entry : printable) {
                String[] parts = entry.split(":", 3);
                KEYSYM.add(parts[0], Integer.parseInt(parts[1]), parts[0].equals("space") ? "Space" : parts[2]);
            }
            String[] named = {"escape:256", "enter:257", "tab:258", "backspace:259", "insert:260", "delete:261",
                    "right:262", "left:263", "down:264", "up:265", "page.up:266", "page.down:267", "home:268",
                    "end:269", "caps.lock:280", "scroll.lock:281", "num.lock:282", "print.screen:283", "pause:284",
                    "keypad.decimal:330", "keypad.divide:331", "keypad.multiply:332", "keypad.subtract:333",
                    "keypad.add:334", "keypad.enter:335", "keypad.equal:336", "left.shift:340", "left.control:341",
                    "left.alt:342", "left.win:343", "right.shift:344", "right.control:345", "right.alt:346",
                    "right.win:347", "menu:348"};
            for (String entry : named) {
                String[] parts = entry.split(":");
                KEYSYM.add(parts[0], Integer.parseInt(parts[1]), displayName(parts[0]));
            }
            MOUSE.add("left", 0, "Left Button");
            MOUSE.add("right", 1, "Right Button");
            MOUSE.add("middle", 2, "Middle Button");
        }

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        /**
         * Mouse codes get zero-based numbered names here, where Minecraft names mouse code 3
         * key.mouse.4.
         */
        public Key getOrCreate(int keyCode) {
            // Codes without a name get a numbered one, as the game does for unnamed keys.
            return map.computeIfAbsent(keyCode, code -> new Key(defaultPrefix + "." + code, this, code, defaultPrefix + "." + code));
        }

        private void add(String suffix, int keyCode, String display) {
            map.put(keyCode, new Key(defaultPrefix + "." + suffix, this, keyCode, display));
        }

        /** "page.up" becomes "Page Up"; arrow keys read "Right Arrow" as in the game's language file. */
        private static String displayName(String suffix) {
            if (suffix.equals("right") || suffix.equals("left") || suffix.equals("up") || suffix.equals("down")) {
                suffix = suffix + ".arrow";
            }
            StringBuilder out = new StringBuilder();
            for (String word : suffix.split("\\.")) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return out.toString();
        }
    }

    public static final class Key {
        private static final Map<String, Key> NAME_MAP = new HashMap<>();

        private final String name;
        private final Type type;
        private final int value;
        private final String display;

        private Key(String name, Type type, int value, String display) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.display = display;
            NAME_MAP.put(name, this);
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            // A fixed English literal, where Minecraft gives a translatable name or, for printable
            // keys, the keyboard layout's name from GLFW.
            return Component.literal(display);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
