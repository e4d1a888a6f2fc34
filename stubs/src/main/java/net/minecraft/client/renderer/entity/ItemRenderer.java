// Stand-in for Minecraft's ItemRenderer: draws an item's model, a cube centred on the pose origin.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Draws every non-empty stack as one cube centred on the origin, ignoring display context, light,
 * overlay, level and seed.
 */
public class ItemRenderer {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight, int combinedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        BlockRenderDispatcher.renderUnitCube(poseStack.last(), bufferSource.getBuffer(RenderType.entityCutout(BLOCK_ATLAS)));
        poseStack.popPose();
    }
}
