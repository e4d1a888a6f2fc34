/*
 * Lets other mods record their own block edits into Rewind history in two steps. beginCapture
 * snapshots the state and block entity of each listed position before the edit. commitCapture
 * reads those positions again afterwards, keeps only the ones that changed, and records them as
 * one external edit centred on their average position. The same player must commit the capture in
 * the same dimension. Calls made while Rewind is itself applying history are ignored.
 */
package com.drarevel.rewind.api;

import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.event.BlockHistoryEvents;
import com.drarevel.rewind.history.BlockChange;
import com.drarevel.rewind.history.RewindHistoryManager;
import com.drarevel.rewind.history.RewindTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Public API for mods that should integrate with Rewind history.
 *
 * Rewind geçmişini yazan diğer modlar bu API'yi kullanabilir:
 * önce capture al, sonra aynı oyuncu/dimension üzerinde commit et.
 */
public final class BlockEchoApi {
    private BlockEchoApi() {}

    // 1) Modifikasyondan ÖNCE bu metodu çağır. Yazılacak bloklar önceden verilmeli.
    public static Capture beginCapture(ServerPlayer player, Collection<BlockPos> affectedPositions) {
        // Captures are skipped while Rewind is applying an undo or redo for this player, so its
        // own block writes are never recorded as an external edit.
        if (!(player.level() instanceof ServerLevel level) || RewindHistoryManager.isApplying(player)) {
            return Capture.EMPTY;
        }
        // The configured limit is clamped to the range 1..1,000,000. A value of 0 gives 1, and
        // 5,000,000 gives 1,000,000.
        int maximum = Math.max(1, Math.min(1_000_000, RewindConfig.MAX_RECORDING_BLOCKS.get()));
        // The LinkedHashSet drops duplicate positions but keeps their input order. Null positions
        // and positions in unloaded chunks are skipped and do not count toward the limit.
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (BlockPos pos : affectedPositions) {
            if (unique.size() >= maximum) {
                break;
            }
            if (pos != null && level.hasChunkAt(pos)) {
                unique.add(pos.immutable());
            }
        }
        if (unique.isEmpty()) {
            return Capture.EMPTY;
        }
        List<Before> before = new ArrayList<>(unique.size());
        for (BlockPos pos : unique) {
            // The block entity is saved now, because the edit may replace or remove it.
            before.add(new Before(pos, level.getBlockState(pos), BlockChange.saveBlockEntity(level.getBlockEntity(pos))));
        }
        return new Capture(player.getUUID(), level.dimension(), List.copyOf(before));
    }

    // 2) Modifikasyondan SONRA bu metodu çağır. Bloklar zaten değişmiş olmalı.
    public static boolean commitCapture(ServerPlayer player, Capture capture, String displayName) {
        // Any mismatch makes the call return false without recording anything: an empty capture,
        // another player, another dimension, or Rewind being mid-apply. The empty Capture.EMPTY is
        // always rejected here.
        if (capture == null
                || capture.before.isEmpty()
                || !player.getUUID().equals(capture.playerId)
                || !(player.level() instanceof ServerLevel level)
                || !level.dimension().equals(capture.dimension)
                || RewindHistoryManager.isApplying(player)) {
            return false;
        }
        // Each before entry is paired with the current state, and only entries whose block state
        // or saved block entity data differ are kept.
        List<BlockChange> changes = capture.before.stream()
                .map(before -> new BlockChange(
                        before.pos,
                        before.state,
                        before.blockEntity,
                        level.getBlockState(before.pos),
                        BlockChange.saveBlockEntity(level.getBlockEntity(before.pos))))
                .filter(change -> !change.beforeState().equals(change.afterState())
                        || !Objects.equals(change.beforeBlockEntity(), change.afterBlockEntity()))
                .toList();
        // If nothing actually changed, no history entry is created and the caller gets false.
        if (changes.isEmpty()) {
            return false;
        }
        BlockHistoryEvents.recordExternalEdit(player, level, changes, centerOf(changes), RewindTransaction.Origin.EXTERNAL_MOD, displayName);
        return true;
    }

    /**
     * The fields are private, so callers cannot forge or edit a snapshot and can only pass it back
     * to commitCapture.
     */
    public static final class Capture {
        private static final Capture EMPTY = new Capture(null, Level.OVERWORLD, List.of());
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final List<Before> before;

        private Capture(UUID playerId, ResourceKey<Level> dimension, List<Before> before) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.before = before;
        }

        public int size() {
            return before.size();
        }

        public boolean isEmpty() {
            return before.isEmpty();
        }
    }

    private record Before(BlockPos pos, BlockState state, CompoundTag blockEntity) {
    }
    /**
     * Sums in long so large coordinate totals cannot overflow int. For x values 0 and 3 the mean
     * is 1.5, which Math.round turns into 2.
     */
    private static BlockPos centerOf(List<BlockChange> changes) {
        long x = 0;
        long y = 0;
        long z = 0;
        for (BlockChange change : changes) {
            x += change.pos().getX();
            y += change.pos().getY();
            z += change.pos().getZ();
        }
        // The guard against division by zero only matters for an empty list, which commitCapture
        // never passes.
        int count = Math.max(1, changes.size());
        return new BlockPos((int) Math.round((double) x / count), (int) Math.round((double) y / count), (int) Math.round((double) z / count));
    }

}
