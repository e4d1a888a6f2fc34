// Stand-in for Minecraft's PrimedTnt: lit TNT that explodes (radius 4) when its fuse runs out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    public static final int DEFAULT_FUSE_TIME = 80;
    // nullable
    private final LivingEntity owner;
    private int fuse = DEFAULT_FUSE_TIME;

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(level);
        setPos(x, y, z);
        this.owner = owner;
    }

    // nullable
    public LivingEntity getOwner() {
        return owner;
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("fuse", fuse);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        fuse = tag.getInt("fuse");
    }

    @Override
    public void tick() {
        // Only the fuse counts down here; the game's primed TNT also falls, moves and gives off
        // smoke on each tick.
        int left = fuse - 1;
        setFuse(left);
        if (left <= 0) {
            discard();
            if (!level().isClientSide) explode();
        }
    }

    protected void explode() {
        level().explode(this, getX(), getY() + 0.0625, getZ(), 4.0F, Level.ExplosionInteraction.TNT);
    }
}
