// Stand-in for Minecraft's KeyMapping (NeoForge-patched): named key + modifier bindings that count presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping ever constructed, by name, as the game keeps them. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Key to mappings lookup; rebuilt by resetMapping, so a changed key takes effect only then. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext keyConflictContext;
    private InputConstants.Key key;
    private final KeyModifier keyModifier;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String description, IKeyConflictContext keyConflictContext, InputConstants.Type inputType,
            int keyCode, String category) {
        this(description, keyConflictContext, KeyModifier.NONE, inputType, keyCode, category);
    }

    public KeyMapping(String description, IKeyConflictContext keyConflictContext, KeyModifier keyModifier,
            InputConstants.Type inputType, int keyCode, String category) {
        this.name = description;
        this.key = inputType.getOrCreate(keyCode);
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.keyModifier = keyModifier;
        ALL.put(description, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /**
     * One press of a key. Mappings bound to it with the held modifier count a click; with none of
     * those, the unmodified ones do. Only mappings whose conflict context is active answer.
     */
    public static void click(InputConstants.Key key) {
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        KeyModifier active = KeyModifier.getActiveModifier();
        List<KeyMapping> matched = active.matches(key) ? List.of() : bound(key, active);
        if (matched.isEmpty()) {
            matched = bound(key, KeyModifier.NONE);
        }
        for (KeyMapping mapping : matched) {
            ++mapping.clickCount;
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key, KeyModifier modifier) {
        List<KeyMapping> result = new ArrayList<>();
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            if (mapping.key.equals(key) && mapping.keyModifier == modifier && mapping.keyConflictContext.isActive()) {
                result.add(mapping);
            }
        }
        return result;
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /**
     * Host plumbing: presses the named mapping's key as a player would, holding its modifier key
     * for the press. Returns false when no mapping has that name.
     */
    public static boolean press(String name) {
        KeyMapping mapping = ALL.get(name);
        if (mapping == null) {
            return false;
        }
        int modifierKey = switch (mapping.keyModifier) {
            case CONTROL -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case SHIFT -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case ALT -> GLFW.GLFW_KEY_LEFT_ALT;
            case NONE -> -1;
        };
        boolean wasHeld = modifierKey < 0 || InputConstants.isKeyDown(com.mojang.blaze3d.platform.Window.HANDLE, modifierKey);
        if (!wasHeld) {
            InputConstants.setHeld(modifierKey, true);
        }
        click(mapping.key);
        if (!wasHeld) {
            InputConstants.setHeld(modifierKey, false);
        }
        return true;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        --clickCount;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    /** The key's name with its modifier, e.g. "H", "F6", "Ctrl + Z"; "Not Bound" when unbound. */
    public Component getTranslatedKeyMessage() {
        return keyModifier.getCombinedName(key, key::getDisplayName);
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
