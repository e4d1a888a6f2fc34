/*
 * Defines the translucent render type for preview holograms; extending RenderType gives access to
 * its protected create method and state constants.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class RewindRenderTypes extends RenderType {

    /**
     * A 1536-byte quad buffer with crumbling and sorting on upload. Depth testing is off and only
     * colour is written, so holograms show through terrain and leave the depth buffer untouched.
     * Culling is also off, so back faces are drawn too.
     */
    static final RenderType HOLOGRAM = create(
            "blockecho_hologram",
            DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS,
            1536,
            true,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                    .setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setOutputState(TRANSLUCENT_TARGET)
                    .createCompositeState(true)
    );

    /**
     * Exists only so the class can extend RenderType; it just passes every argument to the super
     * constructor.
     */
    private RewindRenderTypes(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
