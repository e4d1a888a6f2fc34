// Stand-in for Minecraft's ShulkerBoxBlockEntity: a 27-slot container of a shulker box.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
    // nullable
    private final DyeColor color;

    public ShulkerBoxBlockEntity(DyeColor color, BlockPos pos, BlockState state) {
        super(BlockEntityType.SHULKER_BOX, pos, state, 27);
        this.color = color;
    }

    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        // The colour stays null here; the game takes it from the shulker box block of the state.
        this(null, pos, state);
    }

    // nullable
    public DyeColor getColor() {
        return color;
    }
}
