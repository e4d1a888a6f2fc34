// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds the renderer for a block entity.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /**
     * The stand-in's block entities (chests, shulker boxes, beds) all have renderers in the game;
     * here each draws its model as the unit cube in the entity cut-out render type.
     */
    private static final RenderType MODEL_TYPE = RenderType.entityCutout(
            ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"));
    private static final BlockEntityRenderer<BlockEntity> MODEL_RENDERER = (blockEntity, partialTick, poseStack,
            bufferSource, packedLight, packedOverlay) -> BlockRenderDispatcher.renderUnitCube(poseStack.last(),
            bufferSource.getBuffer(MODEL_TYPE));

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) MODEL_RENDERER;
    }
}
