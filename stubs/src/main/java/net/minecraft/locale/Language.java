// Stand-in for Minecraft's Language: en_us strings from each loaded mod's lang file, plus a few vanilla ones.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public class Language {
    private static Language instance;
    private final Map<String, String> storage;

    private Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = loadDefault();
        return instance;
    }

    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        map.put("gui.done", "Done");
        map.put("gui.cancel", "Cancel");
        map.put("gui.back", "Back");
        map.put("gui.yes", "Yes");
        map.put("gui.no", "No");
        map.put("gui.none", "None");
        map.put("options.on", "ON");
        map.put("options.off", "OFF");
        map.put("menu.returnToGame", "Back to Game");
        map.put("menu.options", "Options...");
        map.put("menu.game", "Game Menu");
        map.put("menu.paused", "Game Paused");
        map.put("key.categories.misc", "Miscellaneous");
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        namespaces.addAll(ModList.get().getModIds());
        for (String namespace : namespaces) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) map.putAll(parseJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), path));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
        return new Language(map);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = storage.get(key);
        if (value != null) return value;
        // A missing block or item key of a registered block gets a derived name here, where the
        // game gives the fallback for any key its lang data lacks.
        String derived = vanillaName(key);
        return derived != null ? derived : fallback;
    }

    public boolean has(String key) {
        // The game checks only its lang data, while here a block or item name that vanillaName can
        // derive also counts as present.
        return storage.containsKey(key) || vanillaName(key) != null;
    }

    /**
     * The English name of a stand-in block or item ("block.minecraft.oak_planks" is "Oak Planks"),
     * which is how the game's own lang file names nearly all of them.
     */
    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft")) return null;
        ResourceLocation id = ResourceLocation.tryParse("minecraft:" + parts[2]);
        if (id == null) return null;
        boolean known = parts[0].equals("block") ? BuiltInRegistries.BLOCK.containsKey(id)
                : parts[0].equals("item") && BuiltInRegistries.ITEM.containsKey(id);
        if (!known) return null;
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Reads a flat JSON object of string values. */
    static Map<String, String> parseJson(String json, String source) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {0};
        skipSpace(json, pos);
        expect(json, pos, '{', source);
        skipSpace(json, pos);
        if (peek(json, pos) == '}') return map;
        while (true) {
            skipSpace(json, pos);
            String key = readString(json, pos, source);
            skipSpace(json, pos);
            expect(json, pos, ':', source);
            skipSpace(json, pos);
            // Values must be JSON strings here, so a number or boolean value throws, where the
            // game's loader takes any primitive as text. %d and %f specifiers are also kept as
            // they are, where the game rewrites them to %s.
            map.put(key, readString(json, pos, source));
            skipSpace(json, pos);
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') return map;
            if (c != ',') throw new IllegalStateException("Bad JSON in " + source + " at " + (pos[0] - 1));
        }
    }

    private static char peek(String json, int[] pos) {
        if (pos[0] >= json.length()) throw new IllegalStateException("Unexpected end of JSON");
        return json.charAt(pos[0]);
    }

    private static void skipSpace(String json, int[] pos) {
        while (pos[0] < json.length() && Character.isWhitespace(json.charAt(pos[0]))) pos[0]++;
    }

    private static void expect(String json, int[] pos, char wanted, String source) {
        if (peek(json, pos) != wanted) throw new IllegalStateException("Expected '" + wanted + "' in " + source + " at " + pos[0]);
        pos[0]++;
    }

    private static String readString(String json, int[] pos, String source) {
        expect(json, pos, '"', source);
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = peek(json, pos);
            pos[0]++;
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escaped = peek(json, pos);
            pos[0]++;
            switch (escaped) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(json.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                }
                default -> out.append(escaped);
            }
        }
    }
}
