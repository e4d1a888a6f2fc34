// Stand-in for NeoForge's BlockSnapshot: a block's state and block entity data captured before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flags;
    private final BlockState state;
    // nullable
    private final CompoundTag nbt;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flags) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag nbt = null;
        if (blockEntity != null && level instanceof Level realLevel) {
            nbt = blockEntity.saveWithFullMetadata(realLevel.registryAccess());
        }
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), nbt, flags);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state captured (the block that was there before the change). */
    public BlockState getState() {
        return state;
    }

    /** The block entity data captured, or null when there was none. */
    // nullable
    public CompoundTag getTag() {
        return nbt;
    }

    /** The state the level holds now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Puts the captured state (and block entity data) back. */
    public boolean restore(int flags) {
        if (!level.setBlock(pos, state, flags) && level.getBlockState(pos) != state) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (nbt != null && blockEntity != null && level instanceof Level realLevel) {
            blockEntity.loadWithComponents(nbt, realLevel.registryAccess());
            blockEntity.setChanged();
        }
        return true;
    }
}
