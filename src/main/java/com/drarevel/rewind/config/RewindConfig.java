/*
 * Builds the server-side NeoForge ModConfigSpec in a static initializer, defining history,
 * explosion, freecam and protection sections on one builder and then freezing them into SPEC.
 * Numeric settings are range-checked by the spec. Entries in the three protection lists are
 * checked one at a time by the two private validators at the bottom, which run when the file is
 * loaded or corrected. Those validators share no state, so they depend only on each entry's value.
 */
package com.drarevel.rewind.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server configuration for a modpack.
 */
public final class RewindConfig {
    /**
     * Assigned after the last pop, so it holds all four sections.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue MAX_HISTORY;
    public static final ModConfigSpec.DoubleValue BREAK_GROUP_SECONDS;
    public static final ModConfigSpec.BooleanValue REQUIRE_SURVIVAL_BLOCKS;
    public static final ModConfigSpec.BooleanValue WORLD_CHANGE_PROTECTION;
    public static final ModConfigSpec.IntValue MAX_RECORDING_BLOCKS;

    public static final ModConfigSpec.BooleanValue RECORD_EXPLOSIONS;
    public static final ModConfigSpec.IntValue MAX_EXPLOSION_BLOCKS;
    public static final ModConfigSpec.IntValue EXPLOSION_MERGE_TICKS;
    public static final ModConfigSpec.DoubleValue EXPLOSION_MERGE_RADIUS;

    public static final ModConfigSpec.BooleanValue ALLOW_FREECAM;
    public static final ModConfigSpec.DoubleValue MAX_FREECAM_DISTANCE;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_BLOCKS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_BLOCK_TAGS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_MODS;
    public static final ModConfigSpec.BooleanValue DIAGNOSTIC_LOGGING;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // The history table is opened here and closed by the pop below, so maxActions and the
        // following keys resolve as history.maxActions and so on.
        builder.comment("Server-side BlockEcho settings").push("history");
        MAX_HISTORY = builder.comment("Maximum number of remembered block actions per player. High values use more memory and may reduce performance.")
                .defineInRange("maxActions", 50, 1, 1000);
        BREAK_GROUP_SECONDS = builder.comment("Seconds without another placed or broken block before consecutive edits become one undo transaction.")
                .defineInRange("breakGroupSeconds", 1.5D, 0.25D, 10.0D);
        REQUIRE_SURVIVAL_BLOCKS = builder.comment("Require the blocks restored by Ctrl+Z from survival players. Creative players never pay.")
                .define("requireSurvivalBlocks", true);
        WORLD_CHANGE_PROTECTION = builder.comment("Stop a rewind when one of its recorded positions now contains a different block. Disable only if overwriting later world changes is intentional.")
                .define("worldChangeProtection", true);
        MAX_RECORDING_BLOCKS = builder.comment("Safety limit for one action/manual recording. Very high values can cause long pauses and high memory use.")
                .defineInRange("maxRecordingBlocks", 32768, 64, 1_000_000);
        builder.pop();

        builder.comment("Explosion transaction settings").push("explosions");
        RECORD_EXPLOSIONS = builder.comment("Remember blocks destroyed by explosions so the whole blast can be restored as one transaction.")
                .define("recordExplosions", true);
        MAX_EXPLOSION_BLOCKS = builder.comment("Maximum unique blocks kept in one merged explosion transaction.")
                .defineInRange("maxBlocks", 8192, 1, 1_000_000);
        // A count of game ticks from 1 to 200, so the default of 30 is 1.5 seconds at the standard
        // 20 ticks per second.
        EXPLOSION_MERGE_TICKS = builder.comment("Explosions in the same area within this many ticks are merged (useful for TNT chains).")
                .defineInRange("mergeTicks", 30, 1, 200);
        EXPLOSION_MERGE_RADIUS = builder.comment("Maximum distance in blocks between explosion centers when merging a chain.")
                .defineInRange("mergeRadius", 32.0D, 1.0D, 128.0D);
        builder.pop();

        builder.comment("Server validation for the BlockEcho spectator camera").push("freecam");
        ALLOW_FREECAM = builder.comment("Allow creative players/operators to select BlockEcho history from the spectator-camera position.")
                .define("allow", true);
        MAX_FREECAM_DISTANCE = builder.comment("Maximum freecam selection distance from the real player.")
                .defineInRange("maxDistance", 128.0D, 8.0D, 512.0D);
        builder.pop();

        builder.comment("Server-enforced modpack safety rules. Clients cannot bypass these lists.").push("protection");
        // The key path is given as a one-element list, the default supplier yields an empty list,
        // and each element must pass the validator with the hash prefix disallowed.
        EXCLUDED_BLOCKS = builder.comment("Exact block IDs that BlockEcho must never change, for example minecraft:bedrock.")
                .defineListAllowEmpty(List.of("excludedBlocks"), List::of,
                        value -> validResourceLocation(value, false));
        // Same shape as the block list, but tag entries may start with a leading hash, as in the
        // usual tag notation.
        EXCLUDED_BLOCK_TAGS = builder.comment("Block tag IDs that BlockEcho must never change, for example forge:ores.")
                .defineListAllowEmpty(List.of("excludedBlockTags"), List::of,
                        value -> validResourceLocation(value, true));
        EXCLUDED_MODS = builder.comment("Mod namespaces whose blocks BlockEcho must never change, for example create.")
                .defineListAllowEmpty(List.of("excludedMods"), List::of, RewindConfig::validNamespace);
        DIAGNOSTIC_LOGGING = builder.comment("Log rejected rewinds and their exact reason. Logs only decisions, never per-tick scanning.")
                .define("diagnosticLogging", false);
        builder.pop();

        SPEC = builder.build();
    }

    private RewindConfig() {
    }

    /**
     * Rejects any element that is not a String and otherwise accepts it only when
     * ResourceLocation.tryParse succeeds on the possibly stripped text.
     */
    private static boolean validResourceLocation(final Object value, final boolean allowHashPrefix) {
        if (!(value instanceof String text)) {
            return false;
        }
        // At most one leading hash is removed and only for tag lists, so "#forge:ores" is checked
        // as "forge:ores". In the block list the hash stays in place, and that entry fails to
        // parse.
        String normalized = allowHashPrefix && text.startsWith("#") ? text.substring(1) : text;
        return ResourceLocation.tryParse(normalized) != null;
    }

    private static boolean validNamespace(final Object value) {
        // The whole string must match, so it needs at least one character. For example, "create"
        // and "my_mod.addon" pass, while an empty string, "Create" or "create:foo" fail.
        return value instanceof String text && text.matches("[a-z0-9_.-]+");
    }
}
