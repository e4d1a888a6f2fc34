/*
 * Turns player model requests into checked edits on a level's model data and pushes the resulting
 * model list back to each player. The request handler throttles each player, then applies a
 * create, update, delete or undo; that path runs every rule check before it changes anchors or
 * saved data, and any failed check is reported to the client as a reason key. A server tick hook
 * later replays edits held back by the throttle, and every ten ticks resends the state to players
 * whose last snapshot is out of date. Four static per-player maps carry this state between calls
 * and are emptied on logout and on server stop.
 */
package com.drarevel.rewind.model;

import com.drarevel.rewind.Rewind;
import com.drarevel.rewind.freecam.RewindSpectatorManager;
import com.drarevel.rewind.history.RewindHistoryManager;
import com.drarevel.rewind.history.WorldLayoutManager;
import com.drarevel.rewind.network.ModelRequestC2S;
import com.drarevel.rewind.network.ModelStateS2C;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Applies model edits against the current revision, rejecting stale revisions and
 * non-editor players before SavedData changes, and replicates the resulting state.
 */
@Mod.EventBusSubscriber(modid = "rewind")
public final class ModelManager {
    /**
     * Tick of each player's last accepted edit; the pending-edit replay also reads it.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /**
     * Tick of each player's last accepted sync, throttled separately so syncs and edits do not
     * block each other.
     */
    private static final Map<UUID, Integer> LAST_SYNC = new HashMap<>();
    /**
     * Dimension id plus ":" plus revision of the last snapshot sent to each player; the periodic
     * resync compares against it.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();
    /**
     * One held-back edit per player, kept until the throttle allows it.
     */
    private static final Map<UUID, ModelRequestC2S> PENDING = new HashMap<>();

    private ModelManager() {}

    /**
     * Handles a model request and answers with the current state.
     * Edits from one player are throttled to one every two ticks and syncs to one
     * per second; the first throttled edit is retained for later application.
     */
    public static void handle(ServerPlayer player, ModelRequestC2S request) {
        // Example: with the last edit at tick 100, an edit at tick 101 gives 101 - 100 = 1, which
        // is under the interval of 2, so it is held back; at tick 102 it passes.
        int tick = player.f_8924_.m_129921_();
        Map<UUID, Integer> rate = request.action() == ModelRequestC2S.Action.SYNC ? LAST_SYNC : LAST;
        int interval = request.action() == ModelRequestC2S.Action.SYNC ? 20 : 2;
        Integer last = rate.get(player.m_20148_());
        if (last != null && tick - last < interval) {
            // putIfAbsent keeps the first throttled edit and drops later ones, and a throttled
            // sync is dropped without any reply.
            if (request.action() != ModelRequestC2S.Action.SYNC) PENDING.putIfAbsent(player.m_20148_(), request);
            return;
        }
        // The time is recorded before the edit runs, so a rejected edit also counts toward the
        // throttle.
        rate.put(player.m_20148_(), tick);
        ModelSavedData data = ModelSavedData.get(player.m_284548_());
        if (request.action() == ModelRequestC2S.Action.SYNC) {
            // A plain sync has no request number (0), no message and no focus.
            send(player, data, 0, true, "", ModelCuboid.NONE);
            return;
        }
        try {
            UUID focus = apply(player, data, request);
            send(player, data, request.request(), true, request.action() == ModelRequestC2S.Action.UNDO ? "model.undone" : "model.saved", focus);
        } catch (Rejected error) {
            send(player, data, request.request(), false, "model." + error.getMessage(), request.id());
        } catch (RuntimeException error) {
            Rewind.LOGGER.error("Model edit failed", error);
            send(player, data, request.request(), false, "model.failed", request.id());
        }
    }

    /**
     * Validates and applies a create, update, delete or undo request and returns
     * the id of the model to focus.  The request is accepted only after the
     * permission, range, placement, limit and live collision checks succeed.
     */
    public static UUID apply(ServerPlayer player, ModelSavedData data, ModelRequestC2S request) {
        // The permission, busy and revision checks come first, so a stale or unauthorised request
        // fails before any data is read for the edit.
        require(WorldLayoutManager.permitted(player) && RewindSpectatorManager.isEditor(player), "denied");
        require(!RewindHistoryManager.isBusy(player), "busy");
        require(request.revision() == data.revision(), "conflict");
        if (request.action() == ModelRequestC2S.Action.CREATE
                || request.action() == ModelRequestC2S.Action.UPDATE) {
            require(request.function().kind().supported(), "retired_function");
        }
        if (request.action() == ModelRequestC2S.Action.UNDO) {
            // The undo entry is read but not removed here; it is consumed only at data.undo once
            // every check has passed.
            ModelSavedData.Edit edit = data.undoEntry(player.m_20148_());
            require(edit != null, "undo_empty");
            require(data.canUndo(player.m_20148_()), "conflict");
            require(edit.before() == null || edit.before().function().kind().supported(),
                    "retired_function");
            require(data.canReplace(edit.id(), edit.before()), "storage_not_empty");
            require(!ModelInteractions.occupied(player.m_284548_(), edit.id()), "seat_occupied");
            // Both sides of the undo are checked, because undoing affects where the model is now
            // and where it will be restored.
            if (edit.before() != null) validatePlacement(player, edit.before());
            if (edit.after() != null) validatePlacement(player, edit.after());
            // Restoring a deleted object needs free capacity.
            require(edit.before() == null || edit.after() != null || data.models().size() < ModelCuboid.MAX_MODELS,
                    "limit");
            if (edit.before() != null) {
                validateOccupancy(player, edit.before());
                validateBudget(data, edit.before());
            }
            // Order matters: anchors are checked, the outgoing model's interactions are told of
            // the change, anchors are swapped, and only then is the saved data undone.
            ModelAnchors.validate(player, edit.after(), edit.before());
            ModelInteractions.changed(player.m_284548_(), edit.after());
            ModelAnchors.replace(player.m_284548_(), edit.after(), edit.before());
            UUID id = data.undo(player.m_20148_());
            require(!id.equals(ModelCuboid.NONE), "conflict");
            return id;
        }
        // For a create, old is expected to be null; for update and delete it must exist.
        ModelCuboid old = data.get(request.id());
        if (request.action() == ModelRequestC2S.Action.DELETE) {
            require(old != null, "missing");
            require(data.canReplace(old.id(), null), "storage_not_empty");
            require(!ModelInteractions.occupied(player.m_284548_(), old.id()), "seat_occupied");
            validatePlacement(player, old);
            ModelAnchors.validate(player, old, null);
            ModelAnchors.replace(player.m_284548_(), old, null);
            data.delete(player.m_20148_(), old.id());
            return ModelCuboid.NONE;
        }
        boolean create = request.action() == ModelRequestC2S.Action.CREATE;
        // Any other action that reaches this point is rejected as "failed".
        require(create || request.action() == ModelRequestC2S.Action.UPDATE, "failed");
        require(create || old != null, "missing");
        if (create) {
            require(data.models().size() < ModelCuboid.MAX_MODELS, "limit");
            // A create must bring a fresh id that is not already stored and is not the NONE id.
            require(old == null && !request.id().equals(ModelCuboid.NONE), "conflict");
        } else {
            // An update also has to pass placement at the model's current location, not only at
            // its new one.
            validatePlacement(player, old);
        }
        // A create makes the requesting player the owner; an update keeps the existing id and
        // owner.
        ModelCuboid proposed = new ModelCuboid(create ? request.id() : old.id(),
                create ? player.m_20148_() : old.owner(), 0L,
                request.position(), request.rotation(), request.size(),
                request.material(), request.mesh(), request.collision(),
                request.function(), request.animation());
        require(proposed.valid(), "invalid");
        validatePlacement(player, proposed);
        require(data.canReplace(proposed.id(), proposed), "storage_not_empty");
        require(!ModelInteractions.occupied(player.m_284548_(), proposed.id()), "seat_occupied");
        if (proposed.function().kind() == ModelFunction.Kind.SEAT
                || proposed.function().kind() == ModelFunction.Kind.LIE
                || proposed.function().kind() == ModelFunction.Kind.BED) {
            // A sit/lie/sleep anchor must lie within one block of the model bounds.
            require(proposed.bounds().m_82400_(1.0).m_82390_(proposed.world(proposed.function().anchor())), "seat_position");
        }
        // Moving models are limited to 256 faces and a largest extent of 8 blocks.
        if (proposed.function().kind().moving()) {
            AABB b = proposed.bounds();
            require(proposed.mesh().faces().size() <= 256
                    && Math.max(b.m_82362_(), Math.max(b.m_82376_(), b.m_82385_())) <= 8.0, "door_limit");
            // Every quarter step of the opening motion must also be placeable.
            for (int i = 1; i <= 4; i++) validatePlacement(player, ModelDoorState.poseAt(proposed, i / 4.0));
        }
        // Id and owner are not compared, so an update that repeats every editable field is
        // rejected as "unchanged".
        if (!create) {
            require(!old.position().equals(proposed.position()) || !old.rotation().equals(proposed.rotation())
                    || !old.size().equals(proposed.size()) || old.material() != proposed.material()
                    || !old.mesh().equals(proposed.mesh()) || old.collision() != proposed.collision()
                    || !old.function().equals(proposed.function())
                    || !old.animation().equals(proposed.animation()), "unchanged");
        }
        // Budget and occupancy are checked last, after the cheaper shape checks, and before
        // anchors and saved data change.
        validateBudget(data, proposed);
        validateOccupancy(player, proposed);
        ModelAnchors.validate(player, old, proposed);
        ModelInteractions.changed(player.m_284548_(), old);
        ModelAnchors.replace(player.m_284548_(), old, proposed);
        // The model id that was stored is returned as the client's focus.
        return data.put(player.m_20148_(), proposed).id();
    }

    /**
     * Each sum leaves out the model with the proposed id, so an update replaces its old cost
     * instead of counting it twice. Example: other models holding 8,000 faces plus a 200-face
     * proposal gives 8,200, which is over WORLD_FACES (8,192), so "mesh_limit" is thrown.
     */
    private static void validateBudget(ModelSavedData data, ModelCuboid proposed) {
        require(data.models().stream().filter(m -> !m.id().equals(proposed.id()))
                .mapToInt(m -> m.mesh().faces().size()).sum() + proposed.mesh().faces().size()
                <= ModelMesh.WORLD_FACES, "mesh_limit");
        // Animation runtime work is bounded independently from total mesh work.
        require(data.models().stream().filter(m -> !m.id().equals(proposed.id()))
                .mapToInt(m -> m.animation().keys()).sum() + proposed.animation().keys()
                <= ModelAnimation.WORLD_KEYS, "animation_limit");
    }

    /**
     * Rejects an edit that would place a living entity inside a collidable shape.
     * Non-colliding models remain decorative and therefore do not reserve space.
     */
    private static void validateOccupancy(ServerPlayer player, ModelCuboid model) {
        if (!model.collision()) return;
        // Entities are collected from the model bounds grown by 0.04, keeping only living entities
        // that pass the two flag checks in the filter.
        List<Entity> entities = player.m_284548_().m_6249_((Entity) null,
                model.bounds().m_82400_(0.04),
                entity -> entity instanceof LivingEntity && !entity.m_5833_() && !entity.f_19794_);
        // With no candidate entities, the per-box collision shapes are never built.
        if (entities.isEmpty()) return;
        // Each collision box is tested against each entity box grown by 0.001; the first overlap
        // throws "occupied".
        for (AABB box : ModelCollisions.boxes(player.m_284548_(), model))
            for (Entity entity : entities)
                require(!box.m_82381_(entity.m_20191_().m_82406_(0.001)), "occupied");
    }

    /**
     * Checks the model's bounds (including the swept animation bounds when it
     * autoplays): build height, and for all eight corners the player's range,
     * the world border and interaction permission, then that every covered chunk is loaded.
     */
    public static void validatePlacement(ServerPlayer player, ModelCuboid model) {
        // Autoplaying animation is allowed only on non-colliding models with function kind NONE.
        require(!model.animation().autoplay() || (!model.collision()
                && model.function().kind() == ModelFunction.Kind.NONE), "animation_decorative");
        require(model.valid(), "invalid");
        // For autoplay the box is the model bounds joined with the selected animation's swept
        // bounds, so every animated pose is checked.
        AABB box = model.animation().autoplay()
                ? model.bounds().m_82367_(model.animation().selected().sweptBounds(model))
                : model.bounds();
        ServerLevel level = player.m_284548_();
        // The vertical range is checked once for the whole box, before the per-corner loop.
        require(box.f_82289_ >= level.m_141937_() && box.f_82292_ <= level.m_151558_(), "bounds");
        for (double x : new double[] {box.f_82288_, box.f_82291_})
            for (double y : new double[] {box.f_82289_, box.f_82292_})
                for (double z : new double[] {box.f_82290_, box.f_82293_}) {
                    // Each of the eight corners must be within 16384.0 of the player's position,
                    // as measured by the call here.
                    require(player.m_20182_().m_82557_(new Vec3(x, y, z)) <= 16384.0, "range");
                    // Y is clamped to one below the upper limit used at the previous check, so a
                    // corner lying exactly on that limit still gives a block inside it.
                    BlockPos pos = BlockPos.m_274561_(x, Math.min(y, level.m_151558_() - 1), z);
                    require(level.m_6857_().m_61937_(pos), "bounds");
                    require(level.m_7966_(player, pos), "denied");
                }
        // Floor division turns block coordinates into chunk coordinates, including negatives: x =
        // -0.5 gives chunk -1, not 0. Every chunk between the min and max chunk must pass the
        // loaded check.
        for (int x = (int) Math.floor(box.f_82288_ / 16.0); x <= (int) Math.floor(box.f_82291_ / 16.0); x++)
            for (int z = (int) Math.floor(box.f_82290_ / 16.0); z <= (int) Math.floor(box.f_82293_ / 16.0); z++)
                require(level.m_7232_(x, z), "unloaded");
    }

    private static void send(ServerPlayer player, ModelSavedData data, int request, boolean success, String message, UUID focus) {
        // The dimension id is sent with the state and is also part of the SENT key.
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        RewindNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ModelStateS2C(dimension,
                data.revision(), request, success, message, focus, List.copyOf(data.models())));
        // Recording what was sent stops the next periodic check from sending the same snapshot
        // again.
        SENT.put(player.m_20148_(), dimension + ":" + data.revision());
        ModelInteractions.send(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        int tick = event.getServer().m_129921_();
        // The key set is copied because handle can add or remove PENDING entries during the loop.
        for (UUID id : List.copyOf(PENDING.keySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
            if (player == null) {
                PENDING.remove(id);
            } else if (tick - LAST.getOrDefault(id, tick - 2) >= 2) {
                handle(player, PENDING.remove(id));
            }
        }
        // Resync runs every tenth tick; the pending replay above runs on every tick.
        if (tick % 10 != 0)
            return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ModelSavedData data = ModelSavedData.get(player.m_284548_());
            String version = player.m_9236_().m_46472_().m_135782_() + ":" + data.revision();
            // Resync players whose dimension or revision differs from the last snapshot sent.
            if (!version.equals(SENT.get(player.m_20148_())))
                send(player, data, 0, true, "", ModelCuboid.NONE);
        }
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All per-player entries are dropped so the maps do not grow across sessions.
        UUID id = event.getEntity().m_20148_();
        LAST.remove(id);
        LAST_SYNC.remove(id);
        SENT.remove(id);
        PENDING.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static and outlive one server run in the same process, so they are emptied
        // when the server stops.
        LAST.clear();
        LAST_SYNC.clear();
        SENT.clear();
        PENDING.clear();
    }

    /**
     * Every rule failure goes through here, and the reason string becomes the Rejected message.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) throw new Rejected(reason);
    }

    /**
     * Unchecked so the validators can abort deep in apply; handle turns it into a failure reply.
     */
    public static final class Rejected extends RuntimeException {
        Rejected(String message) {
            super(message);
        }
    }
}
