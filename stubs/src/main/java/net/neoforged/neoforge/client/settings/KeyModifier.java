// Stand-in for NeoForge's KeyModifier: Ctrl/Shift/Alt held with a key, read from the held-key set.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public enum KeyModifier {
    /**
     * This stub always uses the Ctrl keys, while NeoForge's CONTROL checks the Command keys on
     * macOS.
     */
    CONTROL("Ctrl", GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT("Shift", GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT("Alt", GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE("", -1, -1);

    private final String label;
    private final int leftKey;
    private final int rightKey;

    KeyModifier(String label, int leftKey, int rightKey) {
        this.label = label;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    /** The first held modifier in declaration order, or NONE. */
    public static KeyModifier getActiveModifier() {
        for (KeyModifier modifier : values()) {
            if (modifier != NONE && modifier.isActive(null)) {
                return modifier;
            }
        }
        return NONE;
    }

    public boolean matches(InputConstants.Key key) {
        return this != NONE && key.getType() == InputConstants.Type.KEYSYM
                && (key.getValue() == leftKey || key.getValue() == rightKey);
    }

    public boolean isActive(IKeyConflictContext conflictContext) {
        if (this == NONE) {
            return getActiveModifier() == NONE;
        }
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, leftKey) || InputConstants.isKeyDown(window, rightKey);
    }

    /** "Ctrl + Z" for a modified key, the plain key name otherwise. */
    public Component getCombinedName(InputConstants.Key key, java.util.function.Supplier<Component> defaultLogic) {
        if (this == NONE) {
            return defaultLogic.get();
        }
        // This stub builds a literal English label; NeoForge uses a translatable key.
        return Component.literal(label + " + ").append(defaultLogic.get());
    }
}
