/*
 * Records explosion damage as undoable history. Each explosion is recorded at detonation, before
 * its blocks are removed, and explosions close in time are collected into one pending batch per
 * dimension. The ItemEntity join handler tags items that appear next to a pending batch's blocks.
 * Batches are completed by tick once they have gone quiet, by flushPending, or when a
 * non-mergeable explosion arrives. Completing a batch compares each captured block with the world
 * as it is then, and records only the blocks that changed as one EXPLOSION transaction.
 */
package com.drarevel.rewind.event;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.history.BlockChange;
import com.drarevel.rewind.history.RewindHistoryManager;
import com.drarevel.rewind.history.RewindTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "rewind")
public final class ExplosionHistoryEvents {
    /**
     * Holds at most one open batch per dimension. Insertion order fixes the order in which
     * flushPending completes the batches.
     */
    private static final Map<ResourceKey<Level>, PendingExplosion> PENDING = new LinkedHashMap<>();

    private ExplosionHistoryEvents() {
    }

    /**
     * Lowest priority lets other handlers edit the affected-block list first, so the recorded
     * positions match what the explosion will actually destroy.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!RewindConfig.RECORD_EXPLOSIONS.get() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Each player's pending edit group is flushed before this explosion's before-state is
        // captured.
        for (ServerPlayer player : level.players()) {
            BlockHistoryEvents.flushEditGroup(player);
        }
        int now = level.getServer().getTickCount();
        Vec3 center = event.getExplosion().center();
        // A primed TNT source gives TNT, a creeper gives CREEPER, and any other source, including
        // none, gives OTHER_EXPLOSION.
        RewindTransaction.Origin origin = event.getExplosion().getDirectSourceEntity() instanceof PrimedTnt
                ? RewindTransaction.Origin.TNT
                : event.getExplosion().getDirectSourceEntity() instanceof Creeper
                ? RewindTransaction.Origin.CREEPER
                : RewindTransaction.Origin.OTHER_EXPLOSION;
        PendingExplosion batch = PENDING.get(level.dimension());
        // A batch that can't absorb this explosion is completed and dropped here, so the new
        // explosion starts a fresh batch for the dimension.
        if (batch != null && !batch.canMerge(center, now, origin)) {
            finish(level.getServer(), batch);
            PENDING.remove(level.dimension());
            batch = null;
        }
        if (batch == null) {
            batch = new PendingExplosion(level, center, now, origin);
            PENDING.put(level.dimension(), batch);
        }
        // This also runs for a batch that was just created, which captures the first explosion's
        // blocks and refreshes lastTick.
        batch.add(event.getAffectedBlocks(), center, now, origin);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ItemEntity item)) return;
        PendingExplosion batch = PENDING.get(level.dimension());
        // Only items appearing while a batch is still open are tagged, which covers drops from
        // blocks the batch captured.
        if (batch != null && batch.nearAffected(item.position())) {
            batch.spawnedItems.add(item.getUUID());
        }
    }

    /**
     * A batch is completed once no explosion has joined it for mergeDelayTicks. With a 30-tick
     * delay, a batch last touched at tick 100 is completed on the first call at tick 130 or later.
     */
    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        List<ResourceKey<Level>> finished = new ArrayList<>();
        PENDING.forEach((dimension, batch) -> {
            if (now - batch.lastTick >= mergeDelayTicks()) {
                finish(server, batch);
                finished.add(dimension);
            }
        });
        // Keys are removed after the forEach pass so the map isn't changed while it is being
        // iterated.
        finished.forEach(PENDING::remove);
    }

    public static void flushPending(MinecraftServer server) {
        List<PendingExplosion> batches = new ArrayList<>(PENDING.values());
        // The map is emptied before any batch is completed, so no batch in this call is completed
        // twice.
        PENDING.clear();
        batches.forEach(batch -> finish(server, batch));
    }

    public static void clear() {
        PENDING.clear();
    }

    /**
     * Converts BREAK_GROUP_SECONDS to ticks at 20 per second, rounding up, with a floor of 1. For
     * example, 1.5 gives 30, 0.01 gives 1, and 0 gives 1.
     */
    public static int mergeDelayTicks() {
        return Math.max(1, (int) Math.ceil(RewindConfig.BREAK_GROUP_SECONDS.get() * 20.0D));
    }

    /**
     * The after-state is read from the level when the batch is completed, not at detonation.
     * Positions whose state and block-entity tag both match the captured values are dropped, such
     * as blocks that survived. Nothing is recorded if every position is unchanged.
     */
    private static void finish(MinecraftServer server, PendingExplosion batch) {
        List<BlockChange> changes = batch.before.values().stream()
                .map(before -> new BlockChange(
                        before.pos,
                        before.state,
                        before.blockEntity,
                        batch.level.getBlockState(before.pos),
                        BlockChange.saveBlockEntity(batch.level.getBlockEntity(before.pos))
                ))
                .filter(change -> !change.beforeState().equals(change.afterState())
                        || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();
        if (!changes.isEmpty()) {
            // The transaction is anchored at the first explosion's center, because center is never
            // updated when later explosions merge in.
            RewindHistoryManager.recordExplosion(server, RewindTransaction.create(
                    batch.level,
                    RewindTransaction.Type.EXPLOSION,
                    batch.origin,
                    changes,
                    BlockPos.containing(batch.center),
                    List.copyOf(batch.spawnedItems)
            ));
        }
    }

    private static final class PendingExplosion {
        private final ServerLevel level;
        private final Vec3 center;
        private Vec3 lastCenter;
        private final Map<BlockPos, Before> before = new LinkedHashMap<>();
        private int lastTick;
        private RewindTransaction.Origin origin;
        private final Set<UUID> spawnedItems = new LinkedHashSet<>();

        private PendingExplosion(ServerLevel level, Vec3 center, int now, RewindTransaction.Origin origin) {
            this.level = level;
            this.center = center;
            this.lastCenter = center;
            this.lastTick = now;
            this.origin = origin;
        }

        /**
         * A gap of exactly mergeDelayTicks still merges here. Two TNT explosions merge at any
         * distance. All other pairs merge only when the new center lies within
         * EXPLOSION_MERGE_RADIUS of the most recent center, not the first one.
         */
        private boolean canMerge(Vec3 nextCenter, int now, RewindTransaction.Origin nextOrigin) {
            if (now - lastTick > mergeDelayTicks()) return false;
            if (origin == RewindTransaction.Origin.TNT && nextOrigin == RewindTransaction.Origin.TNT) return true;
            double radius = RewindConfig.EXPLOSION_MERGE_RADIUS.get();
            return lastCenter.distanceToSqr(nextCenter) <= radius * radius;
        }

        /**
         * A batch that mixes origins, such as TNT followed by a creeper, is relabelled
         * OTHER_EXPLOSION and never changes back.
         */
        private void add(List<BlockPos> positions, Vec3 nextCenter, int now, RewindTransaction.Origin nextOrigin) {
            lastTick = now;
            lastCenter = nextCenter;
            if (origin != nextOrigin) {
                origin = RewindTransaction.Origin.OTHER_EXPLOSION;
            }
            int maximum = RewindConfig.MAX_EXPLOSION_BLOCKS.get();
            for (BlockPos pos : positions) {
                // MAX_EXPLOSION_BLOCKS caps the total across the whole batch. Once the cap is
                // reached, the rest of this explosion's blocks and every later explosion's blocks
                // are left out.
                if (before.size() >= maximum) break;
                // A position already captured keeps its earliest state, so a block hit by two
                // merged explosions restores to how it was before the first one.
                if (before.containsKey(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                // Unpacking the loot table fills the container now, so the saved tag holds real
                // items rather than a loot table that would roll again on restore.
                if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container) {
                    container.unpackLootTable(null);
                }
                // Keys are stored as immutable copies because the incoming positions may be
                // mutable.
                before.put(pos.immutable(), new Before(
                        pos.immutable(),
                        state,
                        BlockChange.saveBlockEntity(level.getBlockEntity(pos))
                ));
            }
        }

        /**
         * Tests every captured block in a 7×7×7 cube around the item's block and accepts one
         * within squared distance 9. For example, an offset of (2,2,1) gives 9 and passes, while
         * (3,1,0) gives 10 and fails.
         */
        private boolean nearAffected(Vec3 position) {
            BlockPos itemPos = BlockPos.containing(position);
            for (BlockPos pos : BlockPos.betweenClosed(itemPos.offset(-3, -3, -3), itemPos.offset(3, 3, 3))) {
                if (pos.distSqr(itemPos) <= 9.0D && before.containsKey(pos)) return true;
            }
            return false;
        }
    }

    private record Before(BlockPos pos, BlockState state, CompoundTag blockEntity) {
    }
}
