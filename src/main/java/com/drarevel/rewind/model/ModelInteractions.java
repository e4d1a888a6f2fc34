/*
 * Serves server-side use of model cuboids, sending a rate-limited, reach-checked request to a
 * handler chosen by the model's function kind: chest, drawer, crafting, furnace, seat and lying
 * spot, bed, door, switch, jukebox or trash. Seats live in a static map keyed by rider UUID, and
 * the server tick and logout handler release them once rider, level, seat entity or model kind
 * stop matching. Door and drawer motion is kept as ModelDoorState in ModelSavedData. Each toggle
 * checks twelve poses along the path with clearDoor, and the tick freezes a moving door whose
 * current pose has become blocked. Door state goes to each player again whenever their
 * "dimension:revision" key differs from the last one sent.
 */
package com.drarevel.rewind.model;

import com.mojang.datafixers.util.Either;
import com.drarevel.rewind.freecam.RewindSpectatorManager;
import com.drarevel.rewind.network.ModelRuntimeS2C;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Server-authoritative Minecraft-feeling use: vanilla beds, seats, chests, containers, lights, doors, furnace, crafting, music, trash. */
@Mod.EventBusSubscriber(modid = "rewind")
public final class ModelInteractions {
    /**
     * Used as the look-ray length when picking a target and as the distance a player may stray
     * from a crafting model's bounds.
     */
    public static final double REACH = 5.0;
    /**
     * Subtracted from the anchor height when a sitting (not lying) seat entity is placed, along
     * with the rider's own offset from m_6049_.
     */
    public static final double SEATED_HIP_HEIGHT = 0.7040624999999999;
    /**
     * Tag put on every spawned seat entity; joined() discards tagged entities loaded from disk, so
     * a seat never outlives the session that made it.
     */
    private static final String SEAT_TAG = "blockecho_temporary_seat";
    /**
     * returnTo is where the rider stood before mounting; release moves them back there if the
     * space is free.
     */
    private record Seat(ServerLevel level, UUID model, UUID rider, ModelRestEntity entity, Vec3 returnTo) {}
    /**
     * Keyed by rider UUID, so a player holds at most one seat entry.
     */
    private static final Map<UUID, Seat> SEATS = new HashMap<>();
    /**
     * Server tick of each player's last use attempt, for the 8-tick cooldown in use().
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /**
     * Last "dimension:revision" key sent to each player; the tick compares it to decide whether to
     * resend door state.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();
    /**
     * Persistent flag marking that this class forced the sleeping pose, so only poses it set get
     * reset.
     */
    private static final String LYING = "blockecho_lying_pose";
    private ModelInteractions() {}

    /**
     * Level is compared by identity; a seat whose entity has lost its passengers no longer counts
     * as occupied.
     */
    public static boolean occupied(ServerLevel level, UUID id) {
        return SEATS.values().stream().anyMatch(s -> s.level == level && s.model.equals(id) && !s.entity.m_20197_().isEmpty());
    }
    /**
     * Casts a block ray up to REACH, then keeps the model whose intersect distance beats the
     * nearest hit so far, so a wall in front hides models behind it. Example: block hit at 3.2,
     * models at 2.5 and 4.0, gives the 2.5 model; with none closer than 3.2 it returns null.
     * Models in unloaded chunks are skipped, and a cheap box test against the eye-to-hit segment
     * (bounds grown by 0.01) runs before the exact intersect.
     */
    public static ModelCuboid target(ServerPlayer player) {
        Vec3 eye = player.m_146892_(); Vec3 direction = player.m_20154_(); ServerLevel level = player.m_284548_();
        BlockHitResult block = level.m_45547_(new ClipContext(eye, eye.m_82549_(direction.m_82490_(REACH)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double near = block.m_6662_() == HitResult.Type.BLOCK ? eye.m_82554_(block.m_82450_()) : REACH;
        ModelCuboid found = null; ModelSavedData data = ModelSavedData.get(level);
        for (ModelCuboid original : data.models()) {
            if (!level.m_46805_(BlockPos.m_274446_(original.position()))) continue;
            // The test uses the model's state at the current game time, so a moving door is hit
            // where it is now, but the stored original is returned.
            ModelCuboid model = data.effective(original, level.m_46467_());
            if (!model.bounds().m_82400_(0.01).m_82381_(new AABB(eye, eye.m_82549_(direction.m_82490_(near))))) continue;
            double d = model.intersect(eye, direction); if (d < near) { near = d; found = original; }
        }
        return found;
    }

    /**
     * The model must be the one currently aimed at, have a function other than NONE, and pass the
     * level's interaction check at its position; dead, spectating and editor players are refused.
     */
    public static boolean usable(ServerPlayer player, UUID id) {
        if (!player.m_6084_() || player.m_5833_() || RewindSpectatorManager.isEditor(player)) return false;
        ModelCuboid target = target(player);
        return target != null && target.id().equals(id) && target.function().kind() != ModelFunction.Kind.NONE
                && player.m_284548_().m_7966_(player, BlockPos.m_274446_(target.position()));
    }

    /**
     * Cooldown: a request at tick 105 after one accepted at 100 is dropped (5 < 8), one at 108
     * passes. The default of now - 8 lets a first use through. LAST is written before usable(), so
     * refused attempts also restart the cooldown.
     */
    public static void use(ServerPlayer player, UUID id) {
        int now = player.f_8924_.m_129921_();
        if (now - LAST.getOrDefault(player.m_20148_(), now - 8) < 8) return;
        LAST.put(player.m_20148_(), now); if (!usable(player, id)) return;
        ServerLevel level = player.m_284548_(); ModelSavedData data = ModelSavedData.get(level); ModelCuboid model = data.get(id);
        // Kinds that are no longer supported get a message instead of reaching the switch.
        if (!model.function().kind().supported()) { message(player, "retired_function"); return; }
        switch (model.function().kind()) {
            // The container comes from the saved data, so everyone who opens the same chest sees
            // the same inventory.
            case CHEST -> { SimpleContainer inventory = data.inventory(id);
                player.m_5893_(new SimpleMenuProvider((sync, inv, p) -> ChestMenu.m_39237_(sync, inv, inventory), Component.m_237115_("model.chest_title"))); }
            case SEAT, LIE -> sit(player, model);
            case BED -> sleep(player, model);
            case DOOR, SLIDING_DOOR -> toggleDoor(player, model, data);
            // The three-row menu opens only when the drawer is already opening or the open path is
            // clear.
            case DRAWER -> { if (openDrawer(player, model, data)) {
                player.m_5893_(new SimpleMenuProvider((sync, inv, p) -> new ChestMenu(MenuType.f_39959_, sync, inv, data.inventory(id), 3) {
                    // On close, the drawer starts closing from its present progress, but only if
                    // it is still a drawer, no viewers remain and the closed pose is clear;
                    // otherwise it stays open.
                    @Override public void m_6877_(Player p) { super.m_6877_(p); ModelCuboid current = data.get(id);
                        if (current != null && current.function().kind() == ModelFunction.Kind.DRAWER && data.viewers(id) == 0 && clearDoor(level, ModelDoorState.poseAt(current, 0))) {
                            ModelDoorState s = data.doors().get(id); data.door(id, new ModelDoorState(s == null ? 0 : s.progress(level.m_46467_()), 0, level.m_46467_())); broadcast(level, data);
                        }
                    } }, Component.m_237115_("model.function.drawer"))); } }
            // The validity override closes the menu once the model stops being a crafting model,
            // or the player leaves REACH of its bounds, changes level, becomes a spectator or
            // dies.
            case CRAFTING -> { player.m_5893_(new SimpleMenuProvider((sync, inv, p) -> new CraftingMenu(sync, inv,
                ContainerLevelAccess.m_39289_(level, ModelAnchors.position(model))) {
                    @Override public boolean m_6875_(Player p) {
                        ModelCuboid m = data.get(id);
                        return m != null && m.function().kind() == ModelFunction.Kind.CRAFTING
                            && m.bounds().m_82400_(REACH).m_82390_(p.m_20182_()) && p.m_9236_() == level && !p.m_5833_() && p.m_6084_();
                    } }, Component.m_237115_("model.function.crafting"))); }
            // Opens the furnace block entity's own menu only when the anchor block is owned by
            // this model and holds that entity.
            case FURNACE -> { if (ModelAnchors.owns(level, model) && level.m_7702_(ModelAnchors.position(model)) instanceof ModelBlocks.FurnaceEntity f) player.m_5893_(f); else message(player, "core_missing"); }
            case LAMP, BUTTON, LEVER -> switchCore(player, model);
            case JUKEBOX -> music(player, model, data);
            case TRASH -> ModelTrash.ask(player, model);
            default -> {}
        }
    }
    /**
     * The seat point is the function anchor in world space; it must lie within the model bounds
     * grown by 1 and within 5 blocks of the player (squared distance 25). Sitting uses a 0.56-wide
     * body box from 0.04 to 1.05 above the point, lying uses restBounds, and either must be free
     * of collisions for the player.
     */
    private static void sit(ServerPlayer player, ModelCuboid model) {
        ServerLevel level = player.m_284548_();
        if (player.m_20159_() || occupied(level, model.id())) { message(player, "seat_occupied"); return; }
        Vec3 point = model.world(model.function().anchor());
        if (!model.bounds().m_82400_(1).m_82390_(point) || point.m_82557_(player.m_20182_()) > 25) { message(player, "seat_position"); return; }
        boolean lying = model.function().kind() == ModelFunction.Kind.LIE;
        float yaw = (float)(model.rotation().f_82480_ + model.function().angle());
        AABB seatedBody = lying
            ? restBounds(point, yaw)
            : new AABB(point.f_82479_ - 0.28, point.f_82480_ + 0.04, point.f_82481_ - 0.28,
                point.f_82479_ + 0.28, point.f_82480_ + 1.05, point.f_82481_ + 0.28);
        if (!level.m_45756_(player, seatedBody)) { message(player, "seat_position"); return; }
        ModelRestEntity seat = new ModelRestEntity(ModelRestEntity.TYPE.get(), level); seat.lying(lying); seat.m_20049_(SEAT_TAG);
        // Lying seats sit 0.125 above the point and sitting seats SEATED_HIP_HEIGHT below it, both
        // also lowered by the player's m_6049_ value.
        seat.m_6034_(point.f_82479_, point.f_82480_ + (lying ? 0.125 : -SEATED_HIP_HEIGHT) - player.m_6049_(), point.f_82481_); seat.m_146922_(yaw);
        // If spawning fails nothing has changed; the return position is captured only after the
        // seat exists.
        if (!level.m_7967_(seat)) return; Vec3 returnTo = player.m_20182_();
        // A failed mount discards the just-spawned seat so no riderless seat remains.
        if (!player.m_7998_(seat, true)) { seat.m_146870_(); return; }
        player.m_146922_(seat.m_146908_()); player.m_5616_(seat.m_146908_()); SEATS.put(player.m_20148_(), new Seat(level, model.id(), player.m_20148_(), seat, returnTo)); message(player, "seat_exit");
    }
    /**
     * Body box for a lying player: from the head point back 1.6 opposite the facing given by yaw,
     * grown 0.28 to each side horizontally, 0.55 tall and lifted 0.04. Example: a facing normal of
     * (0,0,1) gives z from head.z-1.6 to head.z, x ±0.28, y from +0.04 to +0.59.
     */
    private static AABB restBounds(Vec3 head, float yaw) {
        Vec3 end = head.m_82546_(Vec3.m_82528_(Direction.m_122364_(yaw).m_122436_()).m_82490_(1.6));
        return new AABB(head, end).m_82377_(0.28, 0, 0.28).m_82363_(0, 0.55, 0).m_82386_(0, 0.04, 0);
    }
    /**
     * Needs an owned anchor, a free bed and a clear lying box before handing off to vanilla bed
     * sleeping at the anchor; any refusal reason with a message is shown on the action bar.
     */
    private static void sleep(ServerPlayer player, ModelCuboid model) {
        ServerLevel l = player.m_284548_(); BlockPos pos = ModelAnchors.position(model);
        if (!ModelAnchors.owns(l, model)) { message(player, "core_missing"); return; }
        if (ModelAnchors.occupied(l, model) || player.m_20159_()) { message(player, "seat_occupied"); return; }
        if (!l.m_45756_(player, restBounds(model.world(model.function().anchor()),
                (float) (model.rotation().f_82480_ + model.function().angle())))) {
            message(player, "seat_position"); return; }
        Either<Player.BedSleepingProblem, Unit> result = player.m_7720_(pos);
        result.left().ifPresent(reason -> { if (reason.m_36423_() != null) player.m_5661_(reason.m_36423_(), true); });
        if (player.m_5803_()) alignBed(player);
    }
    /**
     * Moves a sleeper to the anchor's point when their sleeping position holds an AnchorEntity
     * whose MODE is 0.
     */
    private static void alignBed(Player p) {
        p.m_21257_().ifPresent(pos -> {
            if (p.m_9236_().m_7702_(pos) instanceof ModelBlocks.AnchorEntity a && a.m_58900_().m_61143_(ModelBlocks.MODE) == 0) p.m_146884_(a.point());
        });
    }
    /**
     * Runs at the end of each player tick: riding a lying rest entity sets the flag and forces the
     * sleeping pose; on the first tick after leaving, the flag is cleared and the pose reset only
     * if it is still forced to sleeping. Sleepers are also re-aligned every tick.
     */
    @SubscribeEvent public static void pose(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; Player p = event.player;
        if (p.m_20202_() instanceof ModelRestEntity rest && rest.lying()) { p.getPersistentData().m_128379_(LYING, true);
            p.setForcedPose(Pose.SLEEPING); p.m_20124_(Pose.SLEEPING); }
        else if (p.getPersistentData().m_128471_(LYING)) { p.getPersistentData().m_128473_(LYING);
            if (p.getForcedPose() == Pose.SLEEPING) { p.setForcedPose(null); p.m_20124_(Pose.STANDING); } }
        if (p.m_5803_()) alignBed(p);
    }
    /**
     * Buttons always set ACTIVE to true and schedule a block tick 20 ticks later on the core;
     * lamps and levers flip ACTIVE. Flag 3 is passed to the block update.
     */
    private static void switchCore(ServerPlayer player, ModelCuboid model) {
        ServerLevel l = player.m_284548_(); BlockPos pos = ModelAnchors.position(model);
        if (!ModelAnchors.owns(l, model)) { message(player, "core_missing"); return; }
        BlockState state = l.m_8055_(pos); boolean button = model.function().kind() == ModelFunction.Kind.BUTTON;
        l.m_7731_(pos, state.m_61124_(ModelBlocks.ACTIVE, button || !state.m_61143_(ModelBlocks.ACTIVE)), 3);
        if (button) l.m_186460_(pos, state.m_60734_(), 20);
    }
    /**
     * A stored disc is ejected first: the record is cleared, level event 1010 fires with data 0,
     * and the disc goes to the inventory or is dropped if it does not fit. Otherwise the main hand
     * must hold a record, which is stored, announced with its item id, and taken from the hand
     * unless the player has instant-build abilities.
     */
    private static void music(ServerPlayer player, ModelCuboid model, ModelSavedData data) {
        BlockPos pos = ModelAnchors.position(model); ItemStack disc = data.record(model.id());
        if (!disc.m_41619_()) { data.record(model.id(), ItemStack.f_41583_); player.m_284548_().m_46796_(1010, pos, 0);
            if (!player.m_150109_().m_36054_(disc)) player.m_36176_(disc, false); return; }
        ItemStack hand = player.m_21205_(); if (!(hand.m_41720_() instanceof RecordItem)) { message(player, "record_needed"); return; }
        data.record(model.id(), hand); player.m_284548_().m_46796_(1010, pos, Item.m_41393_(hand.m_41720_()));
        if (!player.m_150110_().f_35937_) hand.m_41774_(1);
    }
    /**
     * When a jukebox model holding a disc changes, event 1010 with data 0 fires at its old anchor
     * position.
     */
    public static void changed(ServerLevel level, ModelCuboid before) {
        if (before != null && before.function().kind() == ModelFunction.Kind.JUKEBOX && !ModelSavedData.get(level).record(before.id()).m_41619_())
            level.m_46796_(1010, ModelAnchors.position(before), 0);
    }
    /**
     * An open target (1) counts as success without toggling, so opening an open drawer does not
     * shut it.
     */
    private static boolean openDrawer(ServerPlayer player, ModelCuboid model, ModelSavedData data) {
        ModelDoorState previous = data.doors().get(model.id()); if (previous != null && previous.target() == 1) return true;
        return toggleDoor(player, model, data);
    }
    /**
     * Flips the target (none or below 0.5 goes to 1, else 0) and checks twelve evenly spaced poses
     * from the current progress. Example: progress 0.4 toward 0 checks 0.367, 0.333, … 0. The
     * first blocked pose shows a message and leaves the state unchanged; on success the new state
     * starts at current progress and is broadcast.
     */
    private static boolean toggleDoor(ServerPlayer player, ModelCuboid model, ModelSavedData data) {
        ServerLevel level = player.m_284548_(); ModelDoorState previous = data.doors().get(model.id());
        double current = previous == null ? 0 : previous.progress(level.m_46467_());
        double target = previous == null || previous.target() < 0.5 ? 1 : 0;
        for (int i = 1; i <= 12; i++) {
            ModelCuboid pose = ModelDoorState.poseAt(model, current + (target - current) * i / 12.0);
            if (!clearDoor(level, pose)) { message(player, "door_blocked"); return false; }
        }
        data.door(model.id(), new ModelDoorState(current, target, level.m_46467_())); broadcast(level, data); return true;
    }
    /**
     * A pose fails if it leaves the build height or any bottom corner is unloaded or outside the
     * world border. Non-colliding poses pass after that. Colliding ones must also avoid living,
     * non-spectator entities without the f_19794_ flag, vanilla block shapes and other colliding
     * models' boxes; the pose's own id is skipped so a door never blocks itself.
     */
    public static boolean clearDoor(ServerLevel level, ModelCuboid pose) {
        AABB bounds = pose.bounds();
        if (bounds.f_82289_ < level.m_141937_() || bounds.f_82292_ > level.m_151558_()) return false;
        for (double x : new double[]{bounds.f_82288_, bounds.f_82291_})
            for (double z : new double[]{bounds.f_82290_, bounds.f_82293_})
                if (!level.m_46805_(BlockPos.m_274561_(x, bounds.f_82289_, z)) ||
                    !level.m_6857_().m_61937_(BlockPos.m_274561_(x, bounds.f_82289_, z))) return false;
        if (!pose.collision()) return true; List<Entity> entities = level.m_6249_((Entity) null,
            bounds.m_82400_(0.01), e -> e instanceof LivingEntity && !e.m_5833_() && !e.f_19794_);
        ModelSavedData data = ModelSavedData.get(level);
        List<AABB> obstacles = new ArrayList<>();
        // Block shapes are gathered in the bounds shrunk by 0.015, and each pose box is also
        // shrunk before the overlap test, so merely touching neighbours do not count.
        for (BlockCollisions<VoxelShape> vanilla = new BlockCollisions<>(level, null, bounds.m_82406_(0.015),
            false, (p, shape) -> shape); vanilla.hasNext();) obstacles.addAll(vanilla.next().m_83299_());
        for (ModelCuboid other : data.models()) if (other.collision() && !other.id().equals(pose.id())) {
            ModelCuboid effective = data.effective(other, level.m_46467_());
            if (effective.bounds().m_82381_(bounds)) obstacles.addAll(ModelCollisions.boxes(level, effective));
        }
        for (AABB box : ModelCollisions.boxes(level, pose)) {
            for (Entity entity : entities) if (box.m_82381_(entity.m_20191_().m_82406_(0.01))) return false;
            for (AABB obstacle : obstacles) if (obstacle.m_82381_(box.m_82406_(0.015))) return false;
        }
        return true;
    }
    /**
     * Sends the whole door map with the dimension id to one player and records the key that was
     * sent.
     */
    public static void send(ServerPlayer player) {
        ModelSavedData data = ModelSavedData.get(player.m_284548_());
        RewindNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ModelRuntimeS2C(
            player.m_9236_().m_46472_().m_135782_().toString(), data.doors()));
        SENT.put(player.m_20148_(), player.m_9236_().m_46472_().m_135782_() + ":" + data.runtimeRevision());
    }
    private static void broadcast(ServerLevel level, ModelSavedData data) { for (ServerPlayer p : level.m_6907_()) send(p); }
    /**
     * Translation keys get the "model." prefix and show on the action bar.
     */
    private static void message(ServerPlayer player, String key) { player.m_5661_(Component.m_237115_("model." + key), true); }

    /**
     * Bed occupancy is cleaned every 20 game ticks: an OCCUPIED anchor with no player sleeping at
     * that position is reset.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) { ModelSavedData data = ModelSavedData.get(level); long now = level.m_46467_();
            if (now % 20 == 0) for (ModelCuboid m : data.models()) if (m.function().kind() == ModelFunction.Kind.BED
                    && level.m_46805_(ModelAnchors.position(m)) && ModelAnchors.occupied(level, m)) {
                BlockPos pos = ModelAnchors.position(m); if (level.m_6907_().stream().noneMatch(p -> p.m_5803_() && p.m_21257_().filter(pos::equals).isPresent()))
                    level.m_7731_(pos, level.m_8055_(pos).m_61124_(ModelBlocks.OCCUPIED, false), 3);
            }
            // Entries are copied because data.door changes the map inside the loop; entries for
            // missing or non-moving models are removed.
            for (var entry : List.copyOf(data.doors().entrySet())) { ModelCuboid model = data.get(entry.getKey()); ModelDoorState state = entry.getValue();
                if (model != null && model.function().kind().moving()) {
                    if (state.from() != state.target() && now <= state.started() + ModelDoorState.DURATION
                            && !clearDoor(level, state.pose(model, now))) { double safe = state.progress(now - 1);
                        data.door(model.id(), new ModelDoorState(safe, safe, now)); broadcast(level, data); }
                } else data.door(entry.getKey(), null);
            }
        }
        // Copied because release removes entries from SEATS.
        for (Seat seat : List.copyOf(SEATS.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(seat.rider); ModelCuboid model = ModelSavedData.get(seat.level).get(seat.model);
            if (player == null || player.m_9236_() != seat.level || !player.m_6084_()
                    || seat.entity.m_213877_() || player.m_20202_() != seat.entity || model == null
                    || model.function().kind() != (seat.entity.lying() ? ModelFunction.Kind.LIE : ModelFunction.Kind.SEAT)) release(seat, player);
        }
        // Every 10 server ticks each player is resent door state only if their dimension or the
        // runtime revision differs from what was sent.
        if (event.getServer().m_129921_() % 10 == 0) for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ModelSavedData data = ModelSavedData.get(player.m_284548_()); String key = player.m_9236_().m_46472_().m_135782_() + ":" + data.runtimeRevision();
            if (!key.equals(SENT.get(player.m_20148_()))) send(player);
        }
    }
    /**
     * Dismounts only if still riding this seat, discards the entity and undoes a forced lying
     * pose. The player goes back to returnTo only when alive, in the same level, with that chunk
     * loaded and their box at returnTo (shrunk 0.01) free.
     */
    private static void release(Seat seat, ServerPlayer player) { SEATS.remove(seat.rider); if (player != null && player.m_20202_() == seat.entity) player.m_8127_(); seat.entity.m_146870_();
        if (player != null && player.getPersistentData().m_128471_(LYING)) { player.getPersistentData().m_128473_(LYING);
            if (player.getForcedPose() == Pose.SLEEPING) { player.setForcedPose(null); player.m_20124_(Pose.STANDING); } }
        if (player != null && player.m_6084_() && player.m_9236_() == seat.level) { AABB box = player.m_20191_().m_82383_(seat.returnTo.m_82546_(player.m_20182_()));
            if (seat.level.m_46805_(BlockPos.m_274446_(seat.returnTo)) && seat.level.m_45756_(player, box.m_82406_(0.01)))
                player.m_6021_(seat.returnTo.f_82479_, seat.returnTo.f_82480_, seat.returnTo.f_82481_); } }
    /**
     * On the server, tagged seat entities loaded from disk are cancelled and discarded instead of
     * joining.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) { if (!event.getLevel().f_46443_ && event.loadedFromDisk() && event.getEntity().m_19880_().contains(SEAT_TAG)) { event.setCanceled(true); event.getEntity().m_146870_(); } }
    /**
     * Releases any seat and forgets the player's cooldown and sent key.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { UUID id = event.getEntity().m_20148_(); Seat seat = SEATS.get(id); if (seat != null) release(seat, event.getEntity() instanceof ServerPlayer p ? p : null); LAST.remove(id); SENT.remove(id); }
    /**
     * Static maps outlive a server, so seats are discarded and all state cleared when the server
     * stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SEATS.values().forEach(seat -> seat.entity.m_146870_()); SEATS.clear(); LAST.clear(); SENT.clear(); }
}
