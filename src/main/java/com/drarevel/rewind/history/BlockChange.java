package com.drarevel.rewind.history;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One position of a history entry: the block state and block-entity data before and after the
 * edit. A null block-entity tag means the position held no block entity on that side. Undo moves
 * the position from the after side back to the before side; redo goes the other way.
 */
public record BlockChange(
        BlockPos pos,
        BlockState beforeState,
        CompoundTag beforeBlockEntity,
        BlockState afterState,
        CompoundTag afterBlockEntity
) {
    /**
     * UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE | UPDATE_SUPPRESS_DROPS (50): the write reaches clients,
     * but neighbours are neither updated nor reshaped and nothing drops. Callers send block
     * updates and neighbour updates themselves once every position is written.
     */
    private static final int WRITE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;

    /**
     * The full saved data of a block entity, or null when there is none. The registries come from
     * the block entity's own level, since callers have no provider at hand. The result is compared
     * with Objects.equals to detect changes, so it must be the same for unchanged data.
     */
    public static CompoundTag saveBlockEntity(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return null;
        }
        return blockEntity.saveWithFullMetadata(blockEntity.getLevel().registryAccess());
    }

    /** The state this change writes: the before side for undo, the after side for redo. */
    public BlockState targetState(boolean undo) {
        return undo ? beforeState : afterState;
    }

    /** The state the world must hold before this change is applied: after for undo, before for redo. */
    public BlockState expectedState(boolean undo) {
        return undo ? afterState : beforeState;
    }

    /** The block-entity data this change writes, on the same side as targetState. */
    public CompoundTag targetBlockEntity(boolean undo) {
        return undo ? beforeBlockEntity : afterBlockEntity;
    }

    /**
     * True only when the position is loaded and holds the state and block-entity data this change
     * starts from. Both sides go through saveBlockEntity, so two missing block entities compare
     * equal.
     */
    public boolean matches(ServerLevel level, boolean undo) {
        return level.hasChunkAt(pos)
                && level.getBlockState(pos).equals(expectedState(undo))
                && Objects.equals(saveBlockEntity(level.getBlockEntity(pos)), undo ? afterBlockEntity : beforeBlockEntity);
    }

    /**
     * Writes the target state and block-entity data without neighbour updates or drops. When the
     * block itself changes, the old block entity is removed first, so a replaced container does
     * not spill its items. A state that is already in place is not written again, which lets a
     * rollback snapshot (before equal to after) be applied over an untouched position. The stored
     * tag is copied and pointed at this position before it is loaded. Returns false when the
     * position is unloaded, the write is refused, or data is given for a block without a block
     * entity.
     */
    public static boolean applyState(ServerLevel level, BlockChange change, boolean undo) {
        BlockPos pos = change.pos();
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState target = change.targetState(undo);
        BlockState current = level.getBlockState(pos);
        if (!current.equals(target)) {
            if (current.getBlock() != target.getBlock() && level.getBlockEntity(pos) != null) {
                level.removeBlockEntity(pos);
            }
            if (!level.setBlock(pos, target, WRITE_FLAGS)) {
                return false;
            }
        }
        CompoundTag data = change.targetBlockEntity(undo);
        if (data != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null) {
                return false;
            }
            CompoundTag tag = data.copy();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            blockEntity.loadWithComponents(tag, level.registryAccess());
            blockEntity.setChanged();
        }
        return true;
    }

    /** Block-entity tags are written only when present; load reads a missing one as null. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("pos", pos.asLong());
        tag.put("before", NbtUtils.writeBlockState(beforeState));
        tag.put("after", NbtUtils.writeBlockState(afterState));
        if (beforeBlockEntity != null) tag.put("beforeBlockEntity", beforeBlockEntity.copy());
        if (afterBlockEntity != null) tag.put("afterBlockEntity", afterBlockEntity.copy());
        return tag;
    }

    /**
     * Block states are read against the built-in block registry, since no provider is passed. An
     * unknown block reads as air, as NbtUtils does.
     */
    public static BlockChange load(CompoundTag tag) {
        return new BlockChange(
                BlockPos.of(tag.getLong("pos")),
                NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("before")),
                tag.contains("beforeBlockEntity", Tag.TAG_COMPOUND) ? tag.getCompound("beforeBlockEntity") : null,
                NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("after")),
                tag.contains("afterBlockEntity", Tag.TAG_COMPOUND) ? tag.getCompound("afterBlockEntity") : null);
    }
}
