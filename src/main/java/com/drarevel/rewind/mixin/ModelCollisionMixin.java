/*
 * Replaces Level's m_186434_ from CollisionGetter, so every call, for any entity and box, is
 * answered by ModelCollisions.collisions with the level itself passed as the first argument.
 */
package com.drarevel.rewind.mixin;

import com.drarevel.rewind.model.ModelCollisions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class ModelCollisionMixin implements CollisionGetter {
  @Override
  public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
    return ModelCollisions.collisions(this, entity, box);
  }
}
