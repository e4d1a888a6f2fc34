// Stand-in for Minecraft's Creeper: a mob whose explosion is the creeper blast (radius 3).
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int explosionRadius = 3;

    public Creeper(Level level) {
        super(level);
    }

    /** Blows up at once, as when its swell timer runs out, and is gone. */
    public void explodeCreeper() {
        if (level().isClientSide) return;
        discard();
        level().explode(this, getX(), getY(), getZ(), explosionRadius, Level.ExplosionInteraction.MOB);
    }

    @Override
    public float getEyeHeight() {
        return 1.445F;
    }
}
