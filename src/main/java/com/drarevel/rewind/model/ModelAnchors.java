/*
 * Keeps the one real block behind a model cuboid with a core function in step with that model.
 * validate runs before a change and throws ModelManager.Rejected with a short code at the first
 * failed check. replace then removes, keeps or places the block at the anchor, carrying furnace
 * contents and the ACTIVE value across when the function kind is unchanged. safeStand searches
 * cells around a position for a spot where an entity type can stand.
 */
package com.drarevel.rewind.model;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ModelAnchors {
  private ModelAnchors() {
  }

  public static BlockPos position(ModelCuboid m) {
    return BlockPos.m_274446_(m.position());
  }

  public static boolean owns(ServerLevel l, ModelCuboid m) {
    // A block without a ModelBlocks.Owned entity, or one owned by another id, counts as not owned.
    return l.m_7702_(position(m)) instanceof ModelBlocks.Owned owned && owned.owner().equals(m.id());
  }

  public static boolean occupied(ServerLevel l, ModelCuboid m) {
    BlockState s = l.m_8055_(position(m));
    // owns is checked first, and the property test then guards against states that lack OCCUPIED.
    return owns(l, m) && s.m_61138_(ModelBlocks.OCCUPIED) && s.m_61143_(ModelBlocks.OCCUPIED);
  }

  public static void validate(ServerPlayer p, ModelCuboid before, ModelCuboid after) {
    ServerLevel l = p.m_284548_();
    // Checks on the old anchor run only for a core kind. A non-empty furnace may go only when the
    // new model is also a furnace, because replace then carries its tag along, even to a new
    // position.
    if (before != null && before.function().kind().core()) {
      require(l.m_46805_(position(before)), "unloaded");
      require(!occupied(l, before), "seat_occupied");
      if (owns(l, before) && l.m_7702_(position(before)) instanceof ModelBlocks.FurnaceEntity f) {
        require(
            f.m_7983_() || after != null && after.function().kind() == ModelFunction.Kind.FURNACE,
            "storage_not_empty"
        );
      }
    }
    if (after != null && after.function().kind().core()) {
      BlockPos pos = position(after);
      require(l.m_46805_(pos) && !l.m_151570_(pos), "unloaded");
      require(l.m_6857_().m_61937_(pos), "bounds");
      // Distance is compared squared against RANGE squared, so no root is taken.
      require(p.m_20182_().m_82557_(after.position()) <= ModelCuboid.RANGE * ModelCuboid.RANGE, "range");
      require(l.m_7966_(p, pos), "denied");
      // The target must satisfy m_60795_ unless it is the old model's own anchor at the same
      // position.
      require(l.m_8055_(pos).m_60795_() || before != null && pos.equals(position(before)) && owns(l, before), "anchor_blocked");
    }
  }

  public static void replace(ServerLevel l, ModelCuboid before, ModelCuboid after) {
    CompoundTag furnace = null;
    boolean active = false;
    // The tag and ACTIVE value are kept only when both kinds match. The old block is removed when
    // the new model drops, moves or re-kinds it, and otherwise it is updated in place.
    if (before != null && before.function().kind().core() && owns(l, before)) {
      BlockPos pos = position(before);
      BlockState state = l.m_8055_(pos);
      if (after != null && before.function().kind() == after.function().kind()) {
        if (l.m_7702_(pos) instanceof ModelBlocks.FurnaceEntity f) {
          furnace = f.m_187482_();
        }
        if (state.m_61138_(ModelBlocks.ACTIVE)) {
          active = state.m_61143_(ModelBlocks.ACTIVE);
        }
      }
      if (
          after == null
              || !after.function().kind().core()
              || !position(after).equals(pos)
              || before.function().kind() != after.function().kind()
      ) {
        l.m_7471_(pos, false);
      }
    }
    if (after != null && after.function().kind().core()) {
      BlockPos pos = position(after);
      ModelFunction.Kind kind = after.function().kind();
      Direction facing = Direction.m_122364_(after.rotation().f_82480_ + after.function().angle());
      // MODE encodes BED as 0, LAMP as 1, BUTTON as 2 and any other core kind as 3; ACTIVE is
      // never carried for a button.
      final BlockState state = kind == ModelFunction.Kind.FURNACE
          ? ModelBlocks.FURNACE.get().m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_, facing)
          : ModelBlocks.ANCHOR.get().m_49966_()
          .m_61124_(
              ModelBlocks.MODE,
              switch (kind) {
                case BED -> 0;
                case LAMP -> 1;
                case BUTTON -> 2;
                default -> 3;
              }
          )
          .m_61124_(ModelBlocks.FACING, facing)
          .m_61124_(ModelBlocks.ACTIVE, active && kind != ModelFunction.Kind.BUTTON);
      // This runs after the old block was removed, so a moved or re-kinded anchor finds its old
      // spot free, and anything else there aborts.
      if (!l.m_8055_(pos).m_60795_() && !owns(l, after)) {
        throw new IllegalStateException("Functional cell changed");
      }
      l.m_7731_(pos, state, 3);
      BlockEntity entity = l.m_7702_(pos);
      if (entity instanceof ModelBlocks.FurnaceEntity f && furnace != null) {
        f.m_142466_(furnace);
        // The saved BurnTime decides whether the furnace is set again with f_48684_ true, since
        // the state built above sets only the facing.
        if (furnace.m_128448_("BurnTime") > 0) {
          l.m_7731_(pos, state.m_61124_(AbstractFurnaceBlock.f_48684_, true), 3);
        }
      }
      if (entity instanceof ModelBlocks.Owned owned) {
        owned.model(after);
      } else {
        throw new IllegalStateException("Missing functional cell");
      }
    }
  }

  public static Optional<Vec3> safeStand(ServerLevel l, BlockPos p, EntityType<?> type) {
    // Layer offsets are tried in the order 0, 1, -1, 2, and within each layer the rings at radius
    // 1 to 3, with 8, 16 and 24 cells, so at most 192 spots are tried. The centre column is never
    // tried.
    for (var y : new int[] {0, 1, -1, 2}) {
      for (var radius = 1; radius <= 3; radius++) {
        for (var x = -radius; x <= radius; x++) {
          for (var z = -radius; z <= radius; z++) {
            // Only the ring at this radius; inner cells were checked at smaller radii.
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
              continue;
            }
            Vec3 feet = Vec3.m_82539_(p.m_7918_(x, y, z));
            AABB box = type.m_20680_().m_20393_(feet);
            if (
                l.m_46805_(BlockPos.m_274446_(feet))
                    && l.m_6857_().m_61935_(box)
                    && !(feet.f_82480_ < l.m_141937_())
                    && l.m_45756_(null, box)
            ) {
              // A spot counts only if the box lowered by 0.1 meets some shape for which m_83281_
              // is false.
              for (VoxelShape support : l.m_186434_(null, box.m_82386_(0.0, -0.1, 0.0))) {
                if (!support.m_83281_()) {
                  return Optional.of(feet);
                }
              }
            }
          }
        }
      }
    }
    return Optional.empty();
  }

  private static void require(boolean ok, String message) {
    if (!ok) {
      throw new ModelManager.Rejected(message);
    }
  }
}
