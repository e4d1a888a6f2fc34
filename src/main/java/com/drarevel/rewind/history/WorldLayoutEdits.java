/*
 * Writes a list of block changes into a server level as one all-or-nothing edit, in either
 * direction. apply first requires every change's cell to still hold the state and block-entity tag
 * it expects, then write performs the edit, then the edited cells and their six neighbours are
 * checked for support. Any failure writes the list back the other way. Block updates go out only
 * after the whole list has succeeded.
 */
package com.drarevel.rewind.history;

import com.drarevel.rewind.Rewind;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldLayoutEdits {
    private static final int FLAGS = 50;

    private WorldLayoutEdits() {
    }

    /**
     * True only when the cell is loaded, its state equals the state expected for this direction,
     * and its saved block-entity tag equals the after tag on undo or the before tag otherwise. A
     * null expected tag matches only when saveBlockEntity also returns null.
     */
    public static boolean matches(ServerLevel level, BlockChange c, boolean undo) {
        return level.m_46805_(c.pos())
                && level.m_8055_(c.pos()).equals(c.expectedState(undo))
                && Objects.equals(BlockChange.saveBlockEntity(
                level.m_7702_(c.pos())), undo ? c.afterBlockEntity()
                : c.beforeBlockEntity());
    }

    public static boolean apply(ServerLevel level, List<BlockChange> changes, boolean undo) {
        // A list of more than 16384 changes, or any cell that no longer matches, is rejected
        // before anything is written.
        if (changes.size() > 16384 || changes.stream().anyMatch(c -> !matches(level, c, undo)))
            return false;
        try {
            write(level, changes, undo);
            // Each changed cell and its six neighbours go into one set, so duplicates are checked
            // once and a block next to the edit that lost its support is caught too.
            Set<BlockPos> check = new HashSet<>();
            for (BlockChange c : changes) {
                check.add(c.pos());
                for (Direction d : Direction.values()) check.add(c.pos().m_121945_(d));
            }
            for (BlockPos p : check) {
                // Neighbours beyond build height hold nothing to support. Any other neighbour that
                // cannot be checked aborts the whole list rather than being skipped.
                if (level.m_151570_(p)) continue;
                if (!level.m_46805_(p)) throw new IllegalStateException("Unloaded neighbour");
                BlockState s = level.m_8055_(p);
                if (!s.m_60795_() && !s.m_60710_(level, p)) throw new IllegalStateException("Unsupported block at " + p);
            }
        } catch (RuntimeException e) {
            // Rollback writes the same list in the opposite direction. If that also throws, the
            // error is only logged and false is still returned.
            try { write(level, changes, !undo); } catch (RuntimeException rollback) {
                Rewind.LOGGER.error("World Layout rollback failed", rollback);
            }
            Rewind.LOGGER.warn("World Layout edit rolled back: {}", e.getMessage());
            return false;
        }
        // Updates run only after every cell passed, so clients and neighbours never react to a
        // state that is about to be rolled back.
        for (BlockChange c : changes) {
            BlockState s = level.m_8055_(c.pos());
            level.m_7260_(c.pos(), s, s, 3);
            level.m_46672_(c.pos(), s.m_60734_());
        }
        return true;
    }

    private static void write(ServerLevel level, List<BlockChange> changes, boolean undo) {
        // Drop old block entities, clear every cell to air, then place the target states and data.
        for (BlockChange c : changes) level.m_46747_(c.pos());
        // A cell that is already air is not written. Any other clearing write that returns false
        // aborts the pass.
        for (BlockChange c : changes) {
            if (!level.m_8055_(c.pos()).m_60795_()
                    && !level.m_7731_(c.pos(), Blocks.f_50016_.m_49966_(), FLAGS))
                throw new IllegalStateException("Cannot clear " + c.pos());
        }
        for (BlockChange c : changes) {
            BlockState state = c.targetState(undo);
            // Air targets are skipped because the previous pass already cleared every cell.
            if (!state.m_60795_() && !level.m_7731_(c.pos(), state, FLAGS))
                throw new IllegalStateException("Cannot place " + c.pos());
            CompoundTag blockEntity = c.targetBlockEntity(undo);
            if (blockEntity != null) {
                BlockEntity target = level.m_7702_(c.pos());
                if (target == null) throw new IllegalStateException("Missing block entity");
                // The tag's x, y and z are replaced with this cell's position before it is
                // applied. This writes into the tag held by the change itself.
                blockEntity.m_128405_("x", c.pos().m_123341_());
                blockEntity.m_128405_("y", c.pos().m_123342_());
                blockEntity.m_128405_("z", c.pos().m_123343_());
                target.m_142466_(blockEntity);
                target.m_6596_();
            }
        }
    }
}
