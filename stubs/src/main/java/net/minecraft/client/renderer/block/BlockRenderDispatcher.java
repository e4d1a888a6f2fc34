// Stand-in for Minecraft's BlockRenderDispatcher: draws a block as a unit-cube model, or its block entity when animated.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws every block whose render shape is MODEL as the same white 0..1 cube in the block atlas's
 * solid entity type, where the game draws the block's own baked model; for that shape packedLight
 * and packedOverlay are ignored.
 */
public class BlockRenderDispatcher {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    /** The six faces of the unit cube: outward normal, then the four corners (x, y, z digits). */
    private static final String[] CUBE_FACES = {"0-10 000 100 101 001", "010 010 011 111 110", "00-1 010 110 100 000",
            "001 001 101 111 011", "-100 000 001 011 010", "100 100 110 111 101"};

    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;

    public BlockRenderDispatcher(BlockEntityRenderDispatcher blockEntityRenderDispatcher) {
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
    }

    /** Block models draw into the block atlas's solid entity type; animated shapes go through their block entity. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        RenderShape shape = state.getRenderShape();
        if (shape == RenderShape.MODEL) {
            renderUnitCube(poseStack.last(), bufferSource.getBuffer(RenderType.entitySolid(BLOCK_ATLAS)));
        } else if (shape == RenderShape.ENTITYBLOCK_ANIMATED && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
            BlockEntityRenderer<BlockEntity> renderer = blockEntity == null ? null : blockEntityRenderDispatcher.getRenderer(blockEntity);
            if (renderer != null) {
                renderer.render(blockEntity, 0.0F, poseStack, bufferSource, packedLight, packedOverlay);
            }
        }
    }

    /** Stand-in plumbing: the stand-in's models are the 0..1 cube, four vertices a face. */
    public static void renderUnitCube(PoseStack.Pose pose, VertexConsumer consumer) {
        for (String face : CUBE_FACES) {
            String[] parts = face.split(" ");
            float[] normal = parseNormal(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                // Each vertex here gets only a position, a colour and a normal, where the game's
                // entity vertex format also carries texture coordinates, overlay and light.
                consumer.addVertex(pose, parts[i].charAt(0) - '0', parts[i].charAt(1) - '0', parts[i].charAt(2) - '0')
                        .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                        .setNormal(pose, normal[0], normal[1], normal[2]);
            }
        }
    }

    private static float[] parseNormal(String text) {
        float[] normal = new float[3];
        int axis = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '-') {
                normal[axis++] = -(text.charAt(++i) - '0');
            } else {
                normal[axis++] = text.charAt(i) - '0';
            }
        }
        return normal;
    }
}
