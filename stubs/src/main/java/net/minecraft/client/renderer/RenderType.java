// Stand-in for Minecraft's RenderType: a named vertex format, mode and state set that buffers group vertices by.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Render types keep only a name and their shards' setup and clear actions; the format, mode,
 * buffer size and flags passed to the constructor are dropped, whereas the game's keeps them.
 */
public abstract class RenderType extends RenderStateShard {
    /**
     * Sets fewer shards than the game's lines type, which also sets line width, layering,
     * transparency and output target.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_LINES_SHADER).setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setCullState(NO_CULL).createCompositeState(false));
    private static final RenderType DEBUG_FILLED_BOX = create("debug_filled_box", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLE_STRIP, 131072, false, true, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .createCompositeState(false));
    private static final Map<ResourceLocation, RenderType> ENTITY_SOLID = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new LinkedHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    /** Opaque entity and block-model quads on the given texture. */
    public static RenderType entitySolid(ResourceLocation texture) {
        // The texture only keys the cache: no texture or shader shard is set, so each texture's
        // type looks alike, unlike the game's, which binds the texture.
        return ENTITY_SOLID.computeIfAbsent(texture, t -> create("entity_solid", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder()
                        .setTransparencyState(NO_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true)));
    }

    /** Entity quads with cut-out transparency on the given texture. */
    public static RenderType entityCutout(ResourceLocation texture) {
        // Built like entitySolid except for its name; the game's cutout type also has its own
        // shader.
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> create("entity_cutout", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder()
                        .setTransparencyState(NO_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        private CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.values().forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.values().forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    /** The shards a composite render type sets up, by slot. */
    public static final class CompositeState {
        private final Map<String, RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(Map<String, RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + shards.values() + (outline ? ", outline" : "") + "]";
        }

        public static final class CompositeStateBuilder {
            private final Map<String, RenderStateShard> shards = new LinkedHashMap<>();

            private CompositeStateBuilder set(String slot, RenderStateShard shard) {
                shards.put(slot, shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard shard) {
                return set("shader", shard);
            }

            public CompositeStateBuilder setTextureState(RenderStateShard shard) {
                return set("texture", shard);
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) {
                return set("transparency", shard);
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard shard) {
                return set("depth_test", shard);
            }

            public CompositeStateBuilder setCullState(RenderStateShard shard) {
                return set("cull", shard);
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard shard) {
                return set("lightmap", shard);
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard shard) {
                return set("overlay", shard);
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) {
                return set("write_mask", shard);
            }

            public CompositeStateBuilder setOutputState(RenderStateShard shard) {
                return set("output", shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(new LinkedHashMap<>(shards), outline);
            }
        }
    }
}
