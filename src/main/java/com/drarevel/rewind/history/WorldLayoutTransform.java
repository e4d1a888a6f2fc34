/*
 * Maps a box of blocks, given by two corners, to a new place after whole quarter turns about the
 * vertical axis and an integer scale. min and max normalise the corners, size gives the resulting
 * extent and destination maps each cell, so size and destination must be given the same turns and
 * scale to agree. volume and scalable are checks a caller can run before copying.
 */
package com.drarevel.rewind.history;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class WorldLayoutTransform {
  public static final int MAX_VOLUME = 8192;
  public static final int MAX_SCALE = 4;

  private WorldLayoutTransform() {}

  /**
   * Works component by component, so the two inputs may be any pair of opposite corners.
   */
  public static BlockPos min(BlockPos a, BlockPos b) {
    return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
  }

  public static BlockPos max(BlockPos a, BlockPos b) {
    return new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
  }

  // Returns Long.MAX_VALUE when any side is too long, so the product cannot overflow.
  public static long volume(BlockPos a, BlockPos b) {
    // Sides are inclusive and computed in long. For example, corners 0 and 3 give a side of 4.
    // With each side at most 8192, the product is at most 2^39, well inside long.
    long x = Math.abs((long) a.m_123341_() - b.m_123341_()) + 1, y = Math.abs((long) a.m_123342_() - b.m_123342_()) + 1, z = Math.abs((long) a.m_123343_() - b.m_123343_()) + 1;
    return x <= MAX_VOLUME && y <= MAX_VOLUME && z <= MAX_VOLUME ? x * y * z : Long.MAX_VALUE;
  }

  public static Rotation rotation(int turns) {
    // floorMod wraps negative turns, so -1 picks index 3 and 5 picks index 1; this relies on
    // Rotation having four constants.
    return Rotation.values()[Math.floorMod(turns, 4)];
  }

  public static BlockPos size(BlockPos min, BlockPos max, int turns, int scale) {
    // Extents are inclusive and multiplied by scale, and any odd turn count swaps x and z. For
    // example, min (0,0,0), max (2,0,4), scale 2 and turns 1 give (10,2,6).
    int x = (max.m_123341_() - min.m_123341_() + 1) * scale, y = (max.m_123342_() - min.m_123342_() + 1) * scale, z = (max.m_123343_() - min.m_123343_() + 1) * scale;
    return turns % 2 == 0 ? new BlockPos(x, y, z) : new BlockPos(z, y, x);
  }

  public static boolean scalable(BlockState state) {
    try {
      // All five conditions must hold. A RuntimeException from any lookup, such as the shape query
      // against the empty getter, yields false instead of propagating.
      return !state.m_155947_()
          && state.m_60819_().m_76178_()
          && Block.m_49916_(state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_))
          && !state.m_61138_(BlockStateProperties.f_61401_)
          && !state.m_61138_(BlockStateProperties.f_61391_);
    } catch (RuntimeException unsupportedShape) {
      return false;
    }
  }

  public static BlockPos destination(BlockPos pos, BlockPos min, BlockPos max, BlockPos anchor, int turns, int scale) {
    // Rotation is applied to the unscaled offset with a zero anchor, and only then is each
    // component multiplied by scale. For example, offset (1,0,2) with scale 3 becomes (3,0,6)
    // before it is passed to anchor.m_7918_.
    BlockPos local = destination(pos, min, max, BlockPos.f_121853_, turns);
    return anchor.m_7918_(local.m_123341_() * scale, local.m_123342_() * scale, local.m_123343_() * scale);
  }

  // Rotates the offset from min by quarter turns around the vertical axis, keeping it inside the rotated box.
  public static BlockPos destination(BlockPos pos, BlockPos min, BlockPos max, BlockPos anchor, int turns) {
    // For example, with min (0,0,0) and max (2,0,4), sx is 2 and sz is 4, and pos (1,0,0) at one
    // turn becomes (4,0,1), inside the swapped footprint.
    int x = pos.m_123341_() - min.m_123341_(), y = pos.m_123342_() - min.m_123342_(), z = pos.m_123343_() - min.m_123343_(), sx = max.m_123341_() - min.m_123341_(), sz = max.m_123343_() - min.m_123343_();
    return switch (Math.floorMod(turns, 4)) {
      case 1 -> anchor.m_7918_(sz - z, y, x);
      case 2 -> anchor.m_7918_(sx - x, y, sz - z);
      case 3 -> anchor.m_7918_(z, y, sx - x);
      default -> anchor.m_7918_(x, y, z);
    };
  }
}
