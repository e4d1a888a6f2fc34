/*
 * Runs the server side of an editor that copies or moves a box of blocks, optionally rotated by
 * quarter turns and scaled. Each client request goes through handle, which keeps one Session per
 * player. CAPTURE snapshots the box, PREVIEW builds and validates a plan of BlockChange entries
 * from that snapshot, and APPLY hands that exact plan to RewindHistoryManager. Rejections travel
 * as Rejected exceptions whose reason becomes the error message key. Sessions and request times
 * live in shared static maps, pruned on server ticks, logout and server stop.
 */
package com.drarevel.rewind.history;

import com.drarevel.rewind.Rewind;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.event.BlockHistoryEvents;
import com.drarevel.rewind.freecam.RewindSpectatorManager;
import com.drarevel.rewind.network.RewindNetwork;
import com.drarevel.rewind.network.WorldLayoutRequestC2S;
import com.drarevel.rewind.network.WorldLayoutStateS2C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "rewind")
public final class WorldLayoutManager {
    /**
     * Keyed by player UUID. There is at most one session per player, and each CAPTURE replaces it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Server tick of each player's latest rate-limited request, used to refuse requests fewer than
     * 2 ticks apart.
     */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();
    /**
     * Largest allowed block distance from the player, compared squared in checkPosition.
     */
    private static final int RANGE = 128;

    private WorldLayoutManager() {}

    /**
     * Requires the config switch, then one of two player conditions (being an editor counts), then
     * one of two permission checks.
     */
    public static boolean permitted(ServerPlayer player) {
        return RewindConfig.ALLOW_WORLD_LAYOUT.get()
                && (player.m_7500_() || RewindSpectatorManager.isEditor(player))
                && (player.m_20310_(2) || player.f_8924_.m_7779_(player.m_36316_()));
    }

    public static void handle(ServerPlayer player, WorldLayoutRequestC2S request) {
        // Closing and cancelling are handled before the permission, busy and rate checks, so a
        // player who has lost access can still leave or cancel.
        if (request.action() == WorldLayoutRequestC2S.Action.CLOSE || request.action() == WorldLayoutRequestC2S.Action.CLOSE_HERE) {
            // If endEditorHere refuses, the session is kept and exit_blocked is reported. CLOSE
            // instead ends the editor unconditionally once the maps are cleared.
            if (request.action() == WorldLayoutRequestC2S.Action.CLOSE_HERE
                    && !RewindSpectatorManager.endEditorHere(player)) {
                send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.ERROR,
                        request.session(), request.revision(), "worldlayout.exit_blocked",
                        BlockPos.f_121853_, BlockPos.f_121853_, List.of()));
                return;
            }
            SESSIONS.remove(player.m_20148_());
            LAST_REQUEST.remove(player.m_20148_());
            if (request.action() == WorldLayoutRequestC2S.Action.CLOSE) {
                RewindSpectatorManager.endEditor(player);
            }
            send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.CLOSED,
                    request.session(), request.revision(), "worldlayout.closed",
                    BlockPos.f_121853_, BlockPos.f_121853_, List.of()));
            return;
        }
        // CANCEL drops only the session and sends nothing back. The rate timestamp is kept.
        if (request.action() == WorldLayoutRequestC2S.Action.CANCEL) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        try {
            require(permitted(player), "denied");
            require(!RewindHistoryManager.isBusy(player)
                            && !BlockHistoryEvents.isRecording(player),
                    "busy");
            // OPEN is exempt from the rate limit and leaves any session untouched.
            if (request.action() == WorldLayoutRequestC2S.Action.OPEN) {
                require(RewindSpectatorManager.isEditor(player)
                        || RewindSpectatorManager.beginEditor(player), "denied");
                send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.OPENED,
                        request.session(), request.revision(), "worldlayout.select",
                        BlockPos.f_121853_, BlockPos.f_121853_, List.of()));
                return;
            }
            int now = player.f_8924_.m_129921_();
            // The timestamp is stored before the check, so a rejected request also restarts the
            // wait. Requests at ticks 100, 101 and 102 are accepted, rejected, then rejected
            // again, because 102 - 101 is 1.
            Integer last = LAST_REQUEST.put(player.m_20148_(), now);
            require(last == null || now - last >= 2, "rate");
            // The previous session is discarded first, so a failed capture leaves no session at
            // all.
            if (request.action() == WorldLayoutRequestC2S.Action.CAPTURE) {
                SESSIONS.remove(player.m_20148_());
                checkRegion(player, request.first(), request.second());
                Snapshot snapshot = capture(player.m_284548_(),
                        request.first(), request.second());
                // A fresh random id makes later requests that still carry an older session id fail
                // as expired.
                Session session = new Session(UUID.randomUUID(),
                        player.m_9236_().m_46472_(), snapshot, request.copy(), now);
                SESSIONS.put(player.m_20148_(), session);
                // Only non-air cells are sent, each as its position and the numeric id of its
                // block state.
                send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.CAPTURED,
                        session.id, request.revision(), "worldlayout.captured",
                        snapshot.min, snapshot.max,
                        snapshot.cells.entrySet().stream().filter(e -> !e.getValue().state.m_60795_())
                                .map(e -> new WorldLayoutStateS2C.Cell(
                                        e.getKey(), Block.m_49956_(e.getValue().state))).toList()));
                return;
            }
            Session session = SESSIONS.get(player.m_20148_());
            // The session must match the request's id and the player's current dimension, and must
            // have been used within 6000 ticks. Passing refreshes the timer even if a later check
            // fails.
            require(session != null && session.id.equals(request.session())
                    && session.dimension.equals(player.m_9236_().m_46472_())
                    && now - session.touched <= 6000, "expired");
            session.touched = now;
            // Turns are quarter turns from 0 to 3, and the copy flag is fixed at capture time.
            require(request.turns() >= 0 && request.turns() < 4
                    && request.copy() == session.copy, "expired");
            require(request.scale() >= 1 && request.scale() <= WorldLayoutTransform.MAX_SCALE, "scale_limit");
            // The source box is checked again against the player's current position and access,
            // which can differ from capture time.
            checkRegion(player, session.snapshot.min, session.snapshot.max);
            if (request.action() == WorldLayoutRequestC2S.Action.PREVIEW) {
                // The old plan is dropped first, so a preview that fails leaves nothing to apply.
                session.plan = null;
                BlockPos size = WorldLayoutTransform.size(session.snapshot.min,
                        session.snapshot.max, request.turns(), request.scale());
                // The box spans size cells from the anchor. For a 3 x 2 x 4 result at anchor (10,
                // 64, 10), end is (12, 65, 13).
                BlockPos end = request.anchor().m_121955_(size.m_7918_(-1, -1, -1));
                checkRegion(player, request.anchor(), end);
                List<BlockChange> plan = plan(player.m_284548_(), session.snapshot,
                        request.anchor(), request.turns(), session.copy,
                        request.scale());
                require(!plan.isEmpty(), "no_change");
                validateRules(player.m_284548_(), plan, false);
                session.plan = plan;
                session.anchor = request.anchor();
                session.turns = request.turns();
                session.scale = request.scale();
                // These values are stored with the plan so APPLY can prove it confirms exactly
                // this preview.
                session.revision = request.revision();
                send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.READY,
                        session.id, request.revision(), "worldlayout.ready",
                        session.snapshot.min, session.snapshot.max, List.of()));
                return;
            }
            if (request.action() == WorldLayoutRequestC2S.Action.APPLY) {
                // APPLY must repeat the preview's revision, anchor, turns and scale, otherwise it
                // is treated as stale.
                require(session.plan != null && session.revision == request.revision()
                        && request.anchor().equals(session.anchor)
                        && session.turns == request.turns()
                        && session.scale == request.scale(), "expired");
                List<BlockChange> plan = session.plan;
                // The plan is taken out of the session before the checks, so a rejected apply
                // needs a new preview before it can be tried again.
                session.plan = null;
                // Each cell is checked again against the world, since blocks may have changed
                // between preview and apply.
                for (BlockChange c : plan) {
                    checkPosition(player, c.pos());
                    require(WorldLayoutEdits.matches(player.m_284548_(), c, false), "changed");
                }
                validateRules(player.m_284548_(), plan, false);
                // A move also requires the whole source box to still equal the snapshot, including
                // cells the plan leaves untouched.
                if (!session.copy) requireSnapshot(player.m_284548_(), session.snapshot);
                require(RewindHistoryManager.applyWorldLayout(player, plan,
                        session.anchor, session.copy), "failed");
                // Only a successful apply ends the session.
                SESSIONS.remove(player.m_20148_());
                send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.APPLIED,
                        session.id, request.revision(), "worldlayout.applied",
                        session.snapshot.min, session.snapshot.max, List.of()));
            }
        } catch (Rejected rejected) {
            // A rejection leaves the session as earlier steps left it and reports the reason
            // prefixed with worldlayout. as the message key.
            send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.ERROR,
                    request.session(), request.revision(), "worldlayout." + rejected.getMessage(),
                    BlockPos.f_121853_, BlockPos.f_121853_, List.of()));
        } catch (RuntimeException e) {
            // Any other runtime failure drops the session, so the next attempt must start from a
            // new capture.
            SESSIONS.remove(player.m_20148_());
            Rewind.LOGGER.error("World Layout request failed safely", e);
            send(player, new WorldLayoutStateS2C(WorldLayoutStateS2C.Stage.ERROR,
                    request.session(), request.revision(), "worldlayout.failed",
                    BlockPos.f_121853_, BlockPos.f_121853_, List.of()));
        }
    }

    /**
     * Reads every cell of the box into an insertion-ordered map. It refuses a box that is too big,
     * partly unloaded or beyond build height, or holds an unsupported block. It also refuses
     * block-entity tags totalling over 2,000,000 bytes, a box that is all air, a two-part block
     * split by the box edge, or a box the protection rules block.
     */
    static Snapshot capture(ServerLevel level, BlockPos first, BlockPos second) {
        require(WorldLayoutTransform.volume(first, second) <= WorldLayoutTransform.MAX_VOLUME,
                "too_large");
        BlockPos min = WorldLayoutTransform.min(first, second);
        BlockPos max = WorldLayoutTransform.max(first, second);
        Map<BlockPos, Cell> cells = new LinkedHashMap<>();
        int content = 0;
        int bytes = 0;
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            BlockPos pos = p.m_7949_();
            require(level.m_46805_(pos) && !level.m_151570_(pos), "unloaded");
            BlockState state = level.m_8055_(pos);
            BlockEntity blockEntity = level.m_7702_(pos);
            require(supported(state, blockEntity), "unsupported");
            CompoundTag tag = BlockChange.saveBlockEntity(blockEntity);
            // The limit applies to the running total of all tag sizes, so capture stops as soon as
            // the sum passes it.
            if (tag != null) { bytes += tag.m_263179_(); require(bytes <= 2_000_000, "too_large"); }
            cells.put(pos, new Cell(state, tag));
            if (!state.m_60795_()) content++;
        }
        require(content > 0, "empty");
        // Beds, doors and double chests must be captured with their other half.
        for (var entry : cells.entrySet()) {
            // linked gives the partner cell of a two-part block, or null for a one-cell block. The
            // partner must lie inside the box.
            BlockPos linked = linked(entry.getKey(), entry.getValue().state);
            require(linked == null || cells.containsKey(linked), "incomplete");
        }
        // Each cell becomes a change whose before equals its after, so the protection rules can
        // test the source box itself.
        List<BlockChange> check = cells.entrySet().stream().map(e -> new BlockChange(e.getKey(),
                e.getValue().state, e.getValue().tag, e.getValue().state, e.getValue().tag)).toList();
        validateRules(level, check, false);
        return new Snapshot(min, max, Collections.unmodifiableMap(cells));
    }

    static List<BlockChange> plan(ServerLevel level, Snapshot source, BlockPos anchor,
                                  int turns, boolean copy) {
        return plan(level, source, anchor, turns, copy, 1);
    }

    /**
     * Collects the desired content of every affected cell in a map, then compares it with the
     * world. Only cells whose state or tag actually differ become BlockChange entries, and the
     * result is an unmodifiable list.
     */
    static List<BlockChange> plan(ServerLevel level, Snapshot source, BlockPos anchor,
                                  int turns, boolean copy, int scale) {
        require(scale >= 1 && scale <= WorldLayoutTransform.MAX_SCALE, "scale_limit");
        // Scaling multiplies the volume by scale cubed, so a 10 x 10 x 10 box at scale 2 counts as
        // 8000 blocks against MAX_VOLUME.
        require(WorldLayoutTransform.volume(source.min, source.max)
                * scale * scale * scale <= WorldLayoutTransform.MAX_VOLUME, "too_large");
        // A scaled plan accepts only air or blocks that WorldLayoutTransform.scalable allows.
        if (scale > 1) require(source.cells.values().stream()
                .allMatch(c -> c.state.m_60795_() || WorldLayoutTransform.scalable(c.state)),
                "scale_special");
        if (!copy) requireSnapshot(level, source);
        Map<BlockPos, Cell> desired = new LinkedHashMap<>();
        // A move clears the source cells first; the destination entries may overwrite them.
        if (!copy) source.cells.forEach((pos, cell) -> { if (!cell.state.m_60795_())
            desired.put(pos, new Cell(Blocks.f_50016_.m_49966_(), null)); });
        for (var entry : source.cells.entrySet()) {
            Cell cell = entry.getValue();
            if (cell.state.m_60795_()) continue;
            // destination gives the corner for this source cell. At scale s the cell fills an s x
            // s x s cube starting there.
            BlockPos base = WorldLayoutTransform.destination(entry.getKey(),
                    source.min, source.max, anchor, turns, scale);
            for (int x = 0; x < scale; x++) for (int y = 0; y < scale; y++)
                for (int z = 0; z < scale; z++) { BlockPos destination = base.m_7918_(x, y, z);
                require(level.m_46805_(destination) && !level.m_151570_(destination)
                        && level.m_6857_().m_61937_(destination), "unloaded");
                // In a move, a destination inside the source box is allowed because the move
                // clears it. Any other destination must already be air.
                boolean ownSource = !copy && source.cells.containsKey(destination);
                require(ownSource || level.m_8055_(destination).m_60795_(), "collision");
                BlockState rotated = cell.state.m_60717_(WorldLayoutTransform.rotation(turns));
                // A move carries a copy of the block-entity tag with its coordinates rewritten. A
                // copy carries no tag from the source.
                CompoundTag tag = copy ? null : cell.tag == null ? null : cell.tag.m_6426_();
                if (tag != null) {
                    tag.m_128405_("x", destination.m_123341_());
                    tag.m_128405_("y", destination.m_123342_());
                    tag.m_128405_("z", destination.m_123343_());
                }
                // A copy instead gets the default tag of a newly created block entity, so the
                // source block entity's data is not duplicated.
                if (copy && rotated.m_155947_()) {
                    BlockEntity fresh = ((EntityBlock) rotated.m_60734_())
                            .m_142194_(destination, rotated);
                    tag = BlockChange.saveBlockEntity(fresh);
                }
                // A later put for the same position replaces the earlier one, which is how
                // destinations override the move's clearing entries.
                desired.put(destination, new Cell(rotated, tag)); } }
        List<BlockChange> changes = new ArrayList<>();
        // Cells that already match the world are left out. If every cell matches, the list is
        // empty and PREVIEW rejects it as no_change.
        desired.forEach((pos, cell) -> { BlockState before = level.m_8055_(pos);
            CompoundTag tag = BlockChange.saveBlockEntity(level.m_7702_(pos));
            if (!before.equals(cell.state) || !Objects.equals(tag, cell.tag))
                changes.add(new BlockChange(pos, before, tag, cell.state, cell.tag)); });
        validateRules(level, changes, false);
        return List.copyOf(changes);
    }

    /**
     * Every snapshot cell, air included, must be loaded and still hold its captured state and tag.
     */
    private static void requireSnapshot(ServerLevel level, Snapshot s) {
        for (var entry : s.cells.entrySet())
            require(level.m_46805_(entry.getKey()) && level.m_8055_(entry.getKey()).equals(entry.getValue().state)
                    && Objects.equals(BlockChange.saveBlockEntity(level.m_7702_(entry.getKey())),
                    entry.getValue().tag), "changed");
    }

    /**
     * Wraps the changes in a MULTI_PLACE transaction anchored at the first change's position. It
     * rejects the list if the protection filter blocks even one change, and an empty list passes
     * without building a transaction.
     */
    static void validateRules(ServerLevel level, List<BlockChange> changes, boolean undo) {
        if (changes.isEmpty()) return;
        RewindTransaction transaction = RewindTransaction.create(level,
                RewindTransaction.Type.MULTI_PLACE, changes, changes.get(0).pos());
        require(RewindProtectionRules.filter(transaction, level, undo).blockedCount() == 0, "protected");
    }

    /**
     * Refuses a piston base whose f_60153_ property is true, plus six specific blocks. A cell
     * without a block entity passes only if its state reports none. A cell with one passes only if
     * its block is in the minecraft namespace and the block entity is a container, bed, sign,
     * banner, skull or ender chest.
     */
    private static boolean supported(BlockState state, BlockEntity blockEntity) {
        if (state.m_60734_() instanceof PistonBaseBlock && state.m_61143_(PistonBaseBlock.f_60153_))
            return false;
        if (state.m_60713_(Blocks.f_50110_) || state.m_60713_(Blocks.f_50040_)
                || state.m_60713_(Blocks.f_50142_) || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50446_) || state.m_60713_(Blocks.f_50752_)) return false;
        if (blockEntity == null) return !state.m_155947_();
        if (!BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_().equals("minecraft"))
            return false;
        return blockEntity instanceof BaseContainerBlockEntity
                || blockEntity instanceof BedBlockEntity
                || blockEntity instanceof SignBlockEntity
                || blockEntity instanceof BannerBlockEntity
                || blockEntity instanceof SkullBlockEntity
                || blockEntity instanceof EnderChestBlockEntity;
    }

    /**
     * For example, a bed foot at (0, 64, 0) facing north links to (0, 64, -1). A lower door half
     * links to the cell above, and a non-single chest links in its connected direction.
     */
    private static BlockPos linked(BlockPos pos, BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61391_)) {
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            return pos.m_121945_(state.m_61143_(BlockStateProperties.f_61391_) == BedPart.FOOT
                    ? facing : facing.m_122424_());
        }
        if (state.m_61138_(BlockStateProperties.f_61401_))
            return state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_();
        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE)
            return pos.m_121945_(ChestBlock.m_51584_(state));
        return null;
    }

    /**
     * The volume cap is tested before the loop, because the loop checks every position in the box
     * one by one.
     */
    private static void checkRegion(ServerPlayer player, BlockPos a, BlockPos b) {
        require(WorldLayoutTransform.volume(a, b) <= WorldLayoutTransform.MAX_VOLUME, "too_large");
        for (BlockPos p : BlockPos.m_121940_(WorldLayoutTransform.min(a, b), WorldLayoutTransform.max(a, b)))
            checkPosition(player, p);
    }

    private static void checkPosition(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        // Squared distance against RANGE squared limits positions to 128 blocks from the player's
        // block position.
        require(player.m_20183_().m_123331_(pos) <= RANGE * RANGE, "too_far");
        require(!level.m_151570_(pos) && level.m_46805_(pos)
                && level.m_6857_().m_61937_(pos), "unloaded");
        require(level.m_7966_(player, pos), "denied");
    }

    private static void send(ServerPlayer player, WorldLayoutStateS2C packet) {
        RewindNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Every validation failure in this class goes through here as a Rejected whose message is the
     * reason suffix.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new Rejected(reason);
    }
    /**
     * Caught before the general RuntimeException handler in handle, so a rejection reports its own
     * reason and is not logged as a failure.
     */
    static final class Rejected extends RuntimeException { Rejected(String reason) { super(reason); } }

    /**
     * Mutable per-player editor state. touched is the tick of last use, while plan, anchor, turns,
     * scale and revision describe the latest successful preview.
     */
    private static final class Session {
        final UUID id; final ResourceKey<Level> dimension; final Snapshot snapshot; final boolean copy;
        int touched, revision, turns, scale = 1; BlockPos anchor; List<BlockChange> plan;
        Session(UUID id, ResourceKey<Level> dimension, Snapshot snapshot, boolean copy, int touched) {
            this.id = id; this.dimension = dimension; this.snapshot = snapshot;
            this.copy = copy; this.touched = touched;
        }
    }

    /**
     * The tag is null when the cell has no saved block entity.
     */
    record Cell(BlockState state, CompoundTag tag) {}
    /**
     * min and max are the box corners, and cells maps every position in the box, air included, in
     * iteration order.
     */
    record Snapshot(BlockPos min, BlockPos max, Map<BlockPos, Cell> cells) {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int now = event.getServer().m_129921_();
        SESSIONS.entrySet().removeIf(e -> now - e.getValue().touched > 6000);
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_())
            if (RewindSpectatorManager.isActive(player) && !permitted(player)) {
                RewindSpectatorManager.endEditor(player);
                SESSIONS.remove(player.m_20148_());
            }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().m_20148_());
        LAST_REQUEST.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear(); LAST_REQUEST.clear();
    }
}
