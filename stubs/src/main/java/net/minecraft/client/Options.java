// Stand-in for Minecraft's Options: the registered key mappings, saved as options.txt lines in memory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.client.settings.KeyModifier;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyPickItem};
    /** What the last save wrote, one entry per options.txt line. */
    private final Map<String, String> saved = new LinkedHashMap<>();

    public void save() {
        saved.clear();
        for (KeyMapping mapping : keyMappings) {
            String value = mapping.getKey().getName();
            if (mapping.getKeyModifier() != KeyModifier.NONE) {
                value += ":" + mapping.getKeyModifier();
            }
            saved.put("key_" + mapping.getName(), value);
        }
    }

}
