// Stand-in for Minecraft's Explosion: the game's ray-marched blast, Detonate event, block removal and drops.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    // nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    // nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    // nullable
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof PrimedTnt tnt) return tnt.getOwner();
        return source instanceof LivingEntity living ? living : null;
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /**
     * Casts the game's 16x16x16 grid of rays from the centre; each loses strength with distance and
     * with the blast resistance of the blocks it crosses, and blocks it still reaches are blown.
     * Then posts ExplosionEvent.Detonate with the entities within twice the radius.
     */
    public void explode() {
        Set<BlockPos> blown = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0F * 2.0F - 1.0F;
                    double dy = j / 15.0F * 2.0F - 1.0F;
                    double dz = k / 15.0F * 2.0F - 1.0F;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x;
                    double py = y;
                    double pz = z;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (level.isOutsideBuildHeight(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir()) {
                            // Only the block's own resistance is taken. The game also counts the
                            // fluid in that position, so water stops a blast there but not here.
                            strength -= (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F;
                        }
                        if (strength > 0.0F && !state.isAir()) blown.add(pos);
                        px += dx * 0.3F;
                        py += dy * 0.3F;
                        pz += dz * 0.3F;
                    }
                }
            }
        }
        toBlow.addAll(blown);
        double reach = radius * 2.0;
        List<Entity> affected = new ArrayList<>();
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box)) {
            if (entity != source) affected.add(entity);
        }
        // The entities are only gathered for the event; unlike the game, this stub hurts and
        // pushes none of them.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
    }

    /**
     * Removes the blown blocks. With decay each block's drops survive with chance 1/radius, as the
     * game's loot condition does; blown TNT is primed with a short fuse.
     */
    public void finalizeExplosion(boolean spawnParticles) {
        // The fire flag and spawnParticles are ignored, so no fire is set and no sound or
        // particles are made, unlike the game.
        if (!interactsWithBlocks() || level.isClientSide) return;
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            if (state.is(Blocks.TNT)) {
                PrimedTnt primed = new PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, getIndirectSourceEntity());
                int fuse = primed.getFuse();
                primed.setFuse((short) (level.random.nextInt(fuse / 4) + fuse / 8));
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.addFreshEntity(primed);
                continue;
            }
            // Under TRIGGER_BLOCK, blocks other than TNT are left as they are, while in the game
            // such a blast presses buttons and similar blocks.
            if (blockInteraction != BlockInteraction.TRIGGER_BLOCK && level instanceof ServerLevel serverLevel) {
                boolean decay = blockInteraction == BlockInteraction.DESTROY_WITH_DECAY;
                for (ItemStack drop : Block.getDrops(state, serverLevel, pos, level.getBlockEntity(pos), source, ItemStack.EMPTY)) {
                    // Each drop is popped on its own, where the game first merges the drops of all
                    // blown blocks into combined stacks.
                    if (!decay || level.random.nextFloat() < 1.0F / radius) Block.popResource(level, pos, drop);
                }
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
