/*
 * Changes the Direction a player returns from m_21259_. While its m_20202_ result is a
 * ModelRestEntity whose lying() is true, the value comes from Direction.m_122364_ of that entity's
 * m_146908_. In every other case the LivingEntity result is kept.
 */
package com.drarevel.rewind.mixin;

import com.drarevel.rewind.model.ModelRestEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class ModelRestPlayerMixin extends LivingEntity {
  protected ModelRestPlayerMixin(EntityType<? extends LivingEntity> type, Level level) {
    super(type, level);
  }

  @Override
  public Direction m_21259_() {
    return m_20202_() instanceof ModelRestEntity rest && rest.lying() ? Direction.m_122364_(rest.m_146908_()) : super.m_21259_();
  }
}
