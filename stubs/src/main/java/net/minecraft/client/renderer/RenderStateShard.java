// Stand-in for Minecraft's RenderStateShard: named pieces of GL state that render types are built from.
package net.minecraft.client.renderer;

/**
 * Every named shard here has empty setup and clear actions, so setting one up changes no GL state,
 * unlike the game's shards.
 */
public abstract class RenderStateShard {
    protected static final RenderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new Shard("rendertype_translucent_shader");
    protected static final RenderStateShard RENDERTYPE_LINES_SHADER = new Shard("rendertype_lines_shader");
    protected static final RenderStateShard POSITION_COLOR_SHADER = new Shard("position_color_shader");
    protected static final RenderStateShard BLOCK_SHEET_MIPPED = new Shard("block_sheet_mipped");
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new Shard("translucent_transparency");
    protected static final RenderStateShard NO_TRANSPARENCY = new Shard("no_transparency");
    protected static final RenderStateShard NO_DEPTH_TEST = new Shard("depth_test_always");
    protected static final RenderStateShard NO_CULL = new Shard("no_cull");
    protected static final RenderStateShard LIGHTMAP = new Shard("lightmap");
    protected static final RenderStateShard OVERLAY = new Shard("overlay");
    protected static final RenderStateShard COLOR_WRITE = new Shard("write_mask_color");
    protected static final RenderStateShard COLOR_DEPTH_WRITE = new Shard("write_mask_color_depth");
    protected static final RenderStateShard TRANSLUCENT_TARGET = new Shard("translucent_target");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Shard extends RenderStateShard {
        private Shard(String name) {
            super(name, () -> { }, () -> { });
        }
    }
}
