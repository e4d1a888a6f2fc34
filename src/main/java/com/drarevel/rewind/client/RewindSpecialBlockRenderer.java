/*
 * Draws a recorded block state at its position relative to an origin, scaled and raised by a
 * vertical offset. It uses the block entity or item renderers instead of the block model, and its
 * return value tells the caller whether it claimed the block. Beds are rebuilt as a head-part bed
 * entity and drawn once per bed. Blocks in the "create" namespace that have an item form are drawn
 * as their fixed-display item model. Other states with the animated-entity render shape are drawn
 * through a fresh block entity and its registered renderer.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

public final class RewindSpecialBlockRenderer {
    private RewindSpecialBlockRenderer() {
    }

    /**
     * Returns true once a block is claimed, even if nothing ends up drawn because no entity or
     * renderer exists. It returns false for states with none of the special forms below, and when
     * the item stack comes out empty. recordedPositions is only consulted for beds.
     */
    public static boolean render(
        BlockState state,
        BlockPos pos,
        Set<BlockPos> recordedPositions,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay,
        Vec3 origin,
        float sceneScale,
        float verticalOffset
    ) {
        // Beds are tested first, so a bed from any namespace always takes the bed path.
        if (state.getBlock() instanceof BedBlock bedBlock) {
            return renderBed(state, pos, recordedPositions, poseStack, bufferSource, packedLight, packedOverlay, origin, sceneScale, verticalOffset, bedBlock);
        }
        // Blocks whose item is AIR have no item model, so they fall through to the render-shape
        // check instead.
        if ("create".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())
            && state.getBlock().asItem() != Items.AIR) {
            return renderItemModel(
                state,
                pos,
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay,
                origin,
                sceneScale,
                verticalOffset
            );
        }
        // Ordinary model-rendered states are not handled here and return false.
        if (state.getRenderShape() != RenderShape.ENTITYBLOCK_ANIMATED) {
            return false;
        }

        // An animated-shape block is claimed even when it has no entity or no renderer, so the
        // caller skips it and nothing is drawn.
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return true;
        }
        // The entity is newly built from the state and position, so the renderer sees default
        // contents rather than any saved world data.
        BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
        if (blockEntity == null) {
            return true;
        }

        blockEntity.setBlockState(state);
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance()
            .getBlockEntityRenderDispatcher()
            .getRenderer(blockEntity);
        if (renderer == null) {
            return true;
        }

        poseStack.pushPose();
        // Moves to the block's bottom centre, scales around it, then steps back half a block on x
        // and z so the renderer's 0..1 space sits centred. With x 10, origin 8.0 and scale 0.5,
        // the block spans 2.25 to 2.75.
        poseStack.translate(pos.getX() - origin.x + 0.5D, pos.getY() - origin.y + verticalOffset, pos.getZ() - origin.z + 0.5D);
        poseStack.scale(sceneScale, sceneScale, sceneScale);
        poseStack.translate(-0.5D, 0.0D, -0.5D);
        // Renders with partial tick 0, so animations are drawn at their base frame.
        renderer.render(blockEntity, 0.0f, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
        return true;
    }

    private static boolean renderItemModel(
        BlockState state,
        BlockPos pos,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay,
        Vec3 origin,
        float sceneScale,
        float verticalOffset
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        if (stack.isEmpty()) {
            return false;
        }
        poseStack.pushPose();
        // The FIXED item display is drawn around its own centre, so the pose targets the block's
        // centre, including +0.5 on y.
        poseStack.translate(
            pos.getX() - origin.x + 0.5D,
            pos.getY() - origin.y + verticalOffset + 0.5D,
            pos.getZ() - origin.z + 0.5D
        );
        // Shrinks the item to 0.88 of the scene scale.
        poseStack.scale(sceneScale * 0.88F, sceneScale * 0.88F, sceneScale * 0.88F);
        minecraft.getItemRenderer().renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            packedLight,
            packedOverlay,
            poseStack,
            bufferSource,
            minecraft.level,
            state.hashCode() ^ pos.hashCode()
        );
        poseStack.popPose();
        return true;
    }

    private static boolean renderBed(
        BlockState state,
        BlockPos pos,
        Set<BlockPos> recordedPositions,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay,
        Vec3 origin,
        float sceneScale,
        float verticalOffset,
        BedBlock bedBlock
    ) {
        Direction facing = state.getValue(BedBlock.FACING);
        // The head lies one step along facing from the foot, so logicalPos is always the head's
        // position for either part.
        boolean headPart = state.getValue(BedBlock.PART) == BedPart.HEAD;
        BlockPos logicalPos = headPart ? pos : pos.relative(facing);
        // A foot whose head was also recorded draws nothing, so the bed is drawn once by its head.
        // A foot without its head still draws the whole bed at the head position.
        if (!headPart && recordedPositions.contains(logicalPos)) {
            return true;
        }

        // The bed renderer is given a head-part state and the block's colour regardless of which
        // half was passed in.
        BlockState headState = state.setValue(BedBlock.PART, BedPart.HEAD);
        BedBlockEntity blockEntity = new BedBlockEntity(logicalPos, headState, bedBlock.getColor());
        BlockEntityRenderer<BedBlockEntity> renderer = Minecraft.getInstance()
            .getBlockEntityRenderDispatcher()
            .getRenderer(blockEntity);
        if (renderer == null) {
            return true;
        }

        poseStack.pushPose();
        poseStack.translate(
            logicalPos.getX() - origin.x + 0.5D,
            logicalPos.getY() - origin.y + verticalOffset + 0.5D,
            logicalPos.getZ() - origin.z + 0.5D
        );
        poseStack.scale(sceneScale, sceneScale, sceneScale);
        // Rotates about the block centre by the negated facing angle, then moves to the corner on
        // all three axes for the renderer's 0..1 space.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5D, -0.5D, -0.5D);
        renderer.render(blockEntity, 0.0f, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
        return true;
    }
}
