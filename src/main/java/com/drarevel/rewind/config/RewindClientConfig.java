/*
 * Builds one NeoForge ModConfigSpec when the class loads: a static initializer defines every
 * client setting on a single builder, grouped into preview, freecam and selection sections, and
 * then freezes them into SPEC. Each public static handle is assigned exactly once while its
 * section is pushed, so a setting's key path is its section plus its key, such as preview.opacity.
 * Other code reads values through these handles, which reflect the file only once SPEC has been
 * registered and loaded.
 */
package com.drarevel.rewind.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side presentation settings: previews, effects, HUD, freecam and
 * selection brush.
 */
public final class RewindClientConfig {
    /**
     * Built last, after every pop, so it contains all three sections.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue SHOW_PREVIEW;
    public static final ModConfigSpec.DoubleValue PREVIEW_OPACITY;
    public static final ModConfigSpec.IntValue MAX_PREVIEW_BLOCKS;
    public static final ModConfigSpec.DoubleValue ANIMATION_SECONDS;
    public static final ModConfigSpec.BooleanValue PARTICLES;
    public static final ModConfigSpec.DoubleValue EFFECT_INTENSITY;
    public static final ModConfigSpec.BooleanValue SOUNDS;
    public static final ModConfigSpec.BooleanValue HUD;
    public static final ModConfigSpec.DoubleValue UI_SCALE;
    public static final ModConfigSpec.EnumValue<UiStyle> UI_STYLE;

    public static final ModConfigSpec.DoubleValue FREECAM_SPEED;
    public static final ModConfigSpec.DoubleValue FREECAM_RANGE;
    public static final ModConfigSpec.BooleanValue DETAILED_HOLOGRAMS;
    public static final ModConfigSpec.BooleanValue SELECT_HIDDEN_BLOCKS;
    public static final ModConfigSpec.IntValue BRUSH_SIZE;
    public static final ModConfigSpec.EnumValue<BrushShape> BRUSH_SHAPE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Everything defined until the matching pop lands in the preview table, so an unbalanced
        // push or pop would nest the following sections under it.
        builder.comment("Client-only preview and feedback settings").push("preview");
        SHOW_PREVIEW = builder.define("enabled", true);
        // The default of 0.42 lies inside the allowed 0.10 to 0.90 range, so a fresh file passes
        // the range check.
        PREVIEW_OPACITY = builder.defineInRange("opacity", 0.42D, 0.10D, 0.90D);
        // The range allows 64 to 1,000,000 with a default of 4096, well under the 32768 level that
        // the comment warns about.
        MAX_PREVIEW_BLOCKS = builder
                .comment("Maximum blocks rendered in previews and Layout Editor. Values above 32768 may heavily reduce performance.")
                .defineInRange("maxRenderedBlocks", 4096, 64, 1_000_000);
        ANIMATION_SECONDS = builder
                .comment("Restore animation duration. The supplied Blockbench animation is 0.60 seconds.")
                .defineInRange("animationSeconds", 0.60D, 0.20D, 3.00D);
        PARTICLES = builder.define("particles", true);
        EFFECT_INTENSITY = builder.defineInRange("effectIntensity", 0.85D, 0.25D, 1.50D);
        SOUNDS = builder.define("sounds", true);
        HUD = builder.define("hud", true);
        UI_SCALE = builder
                .comment("Physical size of BlockEcho menus and HUD. It is still reduced automatically when it would not fit.")
                .defineInRange("uiScale", 1.85D, 0.85D, 2.25D);
        // The enum is stored in the file by constant name, so only CLASSIC or MODERN are accepted.
        UI_STYLE = builder
                .comment("CLASSIC uses Minecraft's textured interface. MODERN uses BlockEcho's graphite-and-amber dark interface.")
                .defineEnum("uiStyle", UiStyle.CLASSIC);
        builder.pop();

        builder.comment("Client freecam controls").push("freecam");
        FREECAM_SPEED = builder.defineInRange("speed", 0.65D, 0.10D, 4.00D);
        FREECAM_RANGE = builder.defineInRange("selectionRange", 64.0D, 8.0D, 128.0D);
        builder.pop();

        builder.comment("Selective rewind brush and detailed hologram controls").push("selection");
        DETAILED_HOLOGRAMS = builder.define("detailedHologramsByDefault", false);
        SELECT_HIDDEN_BLOCKS = builder.define("selectHiddenBlocks", true);
        // A default brush size of 3 sits inside the allowed span of 1 to 7.
        BRUSH_SIZE = builder.defineInRange("defaultBrushSize", 3, 1, 7);
        BRUSH_SHAPE = builder.defineEnum("brushShape", BrushShape.CUBE);
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * These constant names are the exact strings accepted in the file, so renaming a constant
     * invalidates saved values.
     */
    public enum BrushShape { CUBE, SPHERE }
    public enum UiStyle { CLASSIC, MODERN }

    /**
     * Not instantiable, because the class only holds static handles.
     */
    private RewindClientConfig() {
    }
}
