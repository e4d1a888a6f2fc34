/*
 * Keeps the client's copy of the placed models in the current level and the editor state for
 * changing them. The editor holds one selected draft, plus staged drafts for other models, and
 * sends them to the server one request at a time. receive replaces the model list from each server
 * snapshot and matches the reply to the one outstanding request number. A matched reply either
 * sends the next queued draft or finishes closing the editor. The tick handler resets everything
 * when the client level changes and gives up on a request after 200 ticks. previewModels overlays
 * local drafts on the saved models; the face and animation-key budget checks and rendering both
 * use it.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.drarevel.rewind.model.ModelAnimation;
import com.drarevel.rewind.model.ModelCollisions;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelFunction;
import com.drarevel.rewind.model.ModelMesh;
import com.drarevel.rewind.model.ModelPrimitives;
import com.drarevel.rewind.network.ModelRequestC2S;
import com.drarevel.rewind.network.ModelStateS2C;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "rewind", value = Dist.CLIENT)
public final class ModelClient {
    /**
     * Last server snapshot keyed by model id. It is replaced whole in receive, and its insertion
     * order follows the packet, so previews and rendering keep that order.
     */
    private static final Map<UUID, ModelCuboid> MODELS = new LinkedHashMap<>();
    private static ClientLevel level;
    /**
     * -1 means no snapshot yet, which is what loaded() tests. baseRevision is the revision local
     * edits started from; it is sent with every request, and apply refuses with "conflict" when it
     * differs from revision.
     */
    private static long revision = -1L;
    private static long baseRevision = -1L;
    /**
     * requestSequence only grows, and pending holds the number of the single outstanding request,
     * 0 meaning none; receive treats a packet as a reply only when its number equals pending.
     */
    private static int requestSequence;
    private static int pending;
    private static int ticks;
    /**
     * Value of ticks when the outstanding request was sent, used for the 200-tick timeout.
     */
    private static int sentTick;
    private static boolean mode;
    private static boolean dirty;
    private static boolean creating;
    private static boolean dragging;
    /**
     * Set after a timeout; it blocks apply and closing. Because pending is then 0 and replies need
     * a non-zero match, only discard or a level change clears it.
     */
    private static boolean uncertain;
    private static boolean closeAfterSave;
    /**
     * draft is the selected model with any local edits. original is its saved copy, or null for a
     * model not yet on the server, which makes applyNext send CREATE instead of UPDATE.
     */
    private static ModelCuboid draft;
    private static ModelCuboid original;

    /**
     * An edit set aside when another model is selected, kept with its saved original and a copy of
     * its undo history so choose can restore all three.
     */
    private record LocalDraft(ModelCuboid model, ModelCuboid original, List<ModelCuboid> undo) {}
    /**
     * Insertion ordered, so apply sends staged drafts in the order they were first staged, and
     * undo reaches the newest-inserted one first.
     */
    private static final Map<UUID, LocalDraft> STAGED = new LinkedHashMap<>();
    /**
     * Drafts waiting to be sent; applying is the one currently in flight.
     */
    private static final Deque<LocalDraft> APPLY_QUEUE = new ArrayDeque<>();
    private static LocalDraft applying;
    /**
     * Snapshots of the selected draft, oldest first, capped at 64.
     */
    private static final Deque<ModelCuboid> LOCAL_UNDO = new ArrayDeque<>();

    /**
     * Adds the current draft as an undo point, skipping it when it equals the newest entry so
     * repeated checkpoints without a change add nothing, then drops the oldest entries beyond 64.
     */
    public static void checkpoint() {
        if (draft == null) return;
        if (LOCAL_UNDO.isEmpty() || !LOCAL_UNDO.peekLast().equals(draft)) {
            LOCAL_UNDO.addLast(draft);
        }
        while (LOCAL_UNDO.size() > 64) LOCAL_UNDO.removeFirst();
    }

    private static Component status = text("intro");

    private ModelClient() {}
    /**
     * Builds a component from the key prefixed with "model.", so "timeout" becomes
     * "model.timeout".
     */
    public static Component text(String key, Object... args) {
        return Component.m_237110_("model." + key, args);
    }
    public static boolean mode() { return mode; }
    /**
     * Unlike the field, this also counts staged drafts; pendingChanges counts the same way, for
     * example 2 staged plus a dirty selection gives 3.
     */
    public static boolean dirty() { return dirty || !STAGED.isEmpty(); }
    public static int pendingChanges() { return STAGED.size() + (dirty ? 1 : 0); }
    public static boolean waiting() { return pending != 0 || WorldLayoutClient.closing(); }
    public static boolean dragging() { return dragging; }
    public static boolean creating() { return creating; }
    public static boolean loaded() { return revision >= 0L; }
    public static ModelCuboid draft() { return draft; }
    public static Component status() { return status; }
    public static void notice(String message) { status = Component.m_237113_(message); }
    /**
     * Leaves out any previewed model with the same id, so the old version of the model being
     * edited is not counted twice. For example, if other models use 900 faces and value has 100,
     * the total is 1000, which must not exceed WORLD_FACES; animation keys are summed the same way
     * against WORLD_KEYS.
     */
    public static boolean fits(ModelCuboid value) {
        return value != null && value.valid()
            && previewModels().stream().filter(m -> !m.id().equals(value.id()))
            .mapToInt(m -> m.mesh().faces().size()).sum() + value.mesh().faces().size()
            <= ModelMesh.WORLD_FACES
            && previewModels().stream().filter(m -> !m.id().equals(value.id()))
            .mapToInt(m -> m.animation().keys()).sum() + value.animation().keys()
            <= ModelAnimation.WORLD_KEYS;
    }
    public static int count() { return MODELS.size(); }
    public static long revision() { return revision; }
    /**
     * Saved models only, without local drafts.
     */
    public static Collection<ModelCuboid> models() { return List.copyOf(MODELS.values()); }

    /**
     * discard runs before the screen opens so no leftovers from an earlier session survive, and
     * sync then asks for fresh state.
     */
    public static void begin() {
        if (!WorldLayoutClient.active() || WorldLayoutClient.applying()) return;
        WorldLayoutClient.newSelection();
        mode = true;
        discard();
        ModelGrid.begin();
        Minecraft.m_91087_().m_91152_(new ModelLayoutScreen());
        sync();
    }

    /**
     * Clears only editing state; the snapshot, revisions, pending and uncertain stay as they are.
     */
    public static void end() {
        mode = false;
        original = null;
        draft = null;
        closeAfterSave = false;
        dragging = false;
        creating = false;
        dirty = false;
        LOCAL_UNDO.clear();
        STAGED.clear();
        APPLY_QUEUE.clear();
        applying = null;
    }

    /**
     * The checks run in a fixed order. A drag must finish first. While a request is out, an
     * in-flight apply sets closeAfterSave so receive calls this again after the last reply. After
     * a timeout closing is refused. Unsaved work is applied, and closing waits for it; if apply
     * sends nothing, the editor stays open with apply's status.
     */
    public static void closeEditor() {
        if (!mode) return;
        if (dragging) { status = text("finish_tool"); return; }
        if (waiting()) {
            if (applying != null) closeAfterSave = true;
            status = text(closeAfterSave ? "saving_exit" : "waiting");
            return;
        }
        if (uncertain) { status = text("timeout"); return; }
        if (dirty()) {
            apply();
            closeAfterSave = pending != 0;
            if (closeAfterSave) status = text("saving_exit");
            return;
        }
        WorldLayoutClient.finish();
    }

    /**
     * Sends request number 0, which receive never treats as a reply, so the answer goes through
     * the unsolicited-update branch.
     */
    public static void sync() {
        if (Minecraft.m_91087_().m_91403_() != null) send(ModelRequestC2S.Action.SYNC, null, 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so ticks rises once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        // Rebound every tick; it yields collision models only for the level tracked here and an
        // empty list for any other.
        ModelCollisions.clientModels = world -> world == level
            ? ModelFunctionClient.collisionModels() : List.of();
        // A new or absent level invalidates the snapshot and all edits; a sync is requested only
        // when a level exists.
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            MODELS.clear();
            baseRevision = revision = -1L;
            pending = 0;
            uncertain = false;
            end();
            if (level != null) sync();
        }
        // Give up on an unanswered request after 200 ticks and resync from the server.
        if (pending != 0 && ticks - sentTick > 200) {
            // Drafts not yet confirmed stay in STAGED or in the dirty selection, so local work is
            // kept; uncertain then blocks apply.
            pending = 0;
            APPLY_QUEUE.clear();
            applying = null;
            closeAfterSave = false;
            uncertain = true;
            status = text("timeout");
            sync();
        }
    }

    public static void receive(ModelStateS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Snapshots for another dimension are ignored; dimensions are compared as strings.
        if (mc.f_91073_ == null || !packet.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString())) return;
        // Same reset as the tick handler, without a sync because this packet is already the state.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            MODELS.clear();
            baseRevision = revision = -1L;
            pending = 0;
            uncertain = false;
            end();
        }
        // Older snapshots are dropped; an equal revision is still taken.
        if (packet.revision() < revision) return;
        MODELS.clear();
        packet.models().forEach(m -> MODELS.put(m.id(), m));
        revision = packet.revision();
        // Only a reply to the outstanding request changes the selection and pending.
        if (packet.request() != 0 && packet.request() == pending) {
            pending = 0;
            uncertain = false;
            status = Component.m_237115_(packet.message());
            // Reply to a draft sent by apply or applyNext.
            if (applying != null) {
                LocalDraft completed = applying;
                applying = null;
                // A failure stops the batch. The failed and remaining drafts are still in STAGED
                // or the dirty selection, so they can be retried.
                if (!packet.success()) {
                    APPLY_QUEUE.clear();
                    closeAfterSave = false;
                    status = text("batch_failed", Component.m_237115_(packet.message()));
                    return;
                }
                // If the saved draft was the selection, it is reloaded from the snapshot, so
                // original becomes non-null and the next save is an UPDATE.
                STAGED.remove(completed.model().id());
                if (draft != null && draft.id().equals(completed.model().id())) {
                    draft = original = MODELS.get(draft.id());
                    dragging = false;
                    dirty = false;
                    creating = false;
                    LOCAL_UNDO.clear();
                }
                // Each success moves baseRevision forward, so the next queued request carries the
                // revision this reply produced and apply's conflict check passes.
                baseRevision = revision;
                if (!APPLY_QUEUE.isEmpty()) applyNext();
                else if (closeAfterSave) { closeAfterSave = false; closeEditor(); }
                return;
            }
            // Reply to a delete or undo; on success the server's focus id becomes the selection.
            if (packet.success()) {
                draft = MODELS.get(packet.focus());
                dragging = false;
                dirty = false;
                creating = false;
                baseRevision = revision;
                LOCAL_UNDO.clear();
            }
            original = draft;
        } else if (!dirty() && !dragging && !waiting()) {
            if (draft != null) draft = original = MODELS.get(draft.id());
            baseRevision = revision;
        }
    }

    public static void create() { create(ModelPrimitives.Kind.CUBE, 8); }

    /**
     * Places a new unit-size model 5 blocks along the player's look direction from the eye, with
     * material 1 and its hitbox on. An IllegalArgumentException from the primitive builder is
     * shown as the status.
     */
    public static void create(ModelPrimitives.Kind kind, int segments) {
        if (!mode || waiting() || dragging) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !loaded()) return;
        ModelMesh mesh;
        try { mesh = ModelPrimitives.create(kind, segments, ModelMesh.Surface.NONE); }
        catch (IllegalArgumentException e) { notice(e.getMessage()); return; }
        if (!roomFor(mesh)) return;
        // baseRevision is recorded only when the first local change begins.
        if (!dirty()) baseRevision = revision;
        // The current dirty draft is staged before the selection is replaced, so its edits are not
        // lost.
        stash();
        draft = new ModelCuboid(UUID.randomUUID(), player.m_20148_(), 0L,
            player.m_146892_().m_82549_(player.m_20154_().m_82490_(5.0)),
            Vec3.f_82478_, new Vec3(1.0, 1.0, 1.0), 1);
        draft = draft.geometry(mesh).hitbox(true);
        if (ModelGrid.snapping()) draft = draft.transform(ModelGrid.snap(draft.position(), 3),
            draft.rotation(), draft.size());
        // A null original marks the draft as new, so it is sent as CREATE.
        original = null;
        LOCAL_UNDO.clear();
        dirty = true;
        creating = true;
        previewStatus();
    }

    /**
     * Copies the selection one block along +x with a new id, owned by the current player, and
     * treats it as a new model.
     */
    public static void duplicate() {
        if (draft == null || waiting() || dragging) return;
        if (!roomFor(draft.mesh())) return;
        if (!dirty()) baseRevision = revision;
        stash();
        draft = new ModelCuboid(UUID.randomUUID(),
            Minecraft.m_91087_().f_91074_.m_20148_(), 0L,
            draft.position().m_82520_(1.0, 0.0, 0.0),
            draft.rotation(), draft.size(), draft.material(), draft.mesh(),
            draft.collision(), draft.function(), draft.animation());
        LOCAL_UNDO.clear();
        original = null;
        dirty = true;
        creating = true;
        previewStatus();
    }

    /**
     * Throws away all unsent local work and reloads the selection from the snapshot, or clears it
     * if its id is gone. It refuses while waiting so an in-flight request's bookkeeping stays
     * intact.
     */
    public static void discard() {
        if (waiting()) return;
        STAGED.clear();
        APPLY_QUEUE.clear();
        applying = null;
        closeAfterSave = false;
        draft = original = draft == null ? null : MODELS.get(draft.id());
        uncertain = false;
        dragging = false;
        dirty = false;
        creating = false;
        baseRevision = revision;
        status = text("intro");
        LOCAL_UNDO.clear();
    }

    /**
     * Only a dirty draft is staged; the undo history is copied because LOCAL_UNDO is cleared or
     * refilled right after.
     */
    private static void stash() {
        if (draft != null && dirty) STAGED.put(draft.id(),
            new LocalDraft(draft, original, List.copyOf(LOCAL_UNDO)));
    }

    private static void previewStatus() {
        status = dirty() ? text("pending_models", pendingChanges())
            : text(draft == null ? "intro" : "selected");
    }

    /**
     * Checks the model count and total faces including the current preview. Animation keys are not
     * checked here; fits checks them when edits are made.
     */
    private static boolean roomFor(ModelMesh mesh) {
        Collection<ModelCuboid> preview = previewModels();
        if (preview.size() >= ModelCuboid.MAX_MODELS) {
            status = text("limit");
            return false;
        }
        if (preview.stream().mapToInt(m -> m.mesh().faces().size()).sum()
            + mesh.faces().size() > ModelMesh.WORLD_FACES) {
            status = text("mesh_limit");
            return false;
        }
        return true;
    }

    /**
     * Later layers replace earlier ones with the same id: saved models, then staged drafts, then
     * the selection, and new ids are appended at the end. Outside editor mode only saved models
     * are returned.
     */
    public static Collection<ModelCuboid> previewModels() {
        LinkedHashMap<UUID, ModelCuboid> result = new LinkedHashMap<>(MODELS);
        if (mode) {
            STAGED.forEach((id, local) -> result.put(id, local.model()));
            if (draft != null) result.put(draft.id(), draft);
        }
        return List.copyOf(result.values());
    }

    /**
     * Stages the current draft, then restores id's staged draft with its undo history if there is
     * one; otherwise it takes the saved model, clean. A restored draft with no original is still a
     * new model.
     */
    public static void choose(UUID id) {
        if (waiting() || dragging) return;
        if (!dirty()) baseRevision = revision;
        stash();
        LocalDraft local = STAGED.remove(id);
        LOCAL_UNDO.clear();
        draft = local == null ? MODELS.get(id) : local.model();
        original = local == null ? draft : local.original();
        dirty = local != null;
        creating = dirty && original == null;
        if (local != null) LOCAL_UNDO.addAll(local.undo());
        previewStatus();
    }

    public static void selectAt(double x, double y) {
        if (!mode || waiting() || dragging) return;
        WorldLayoutClient.Ray ray = WorldLayoutClient.ray(x, y);
        if (ray == null) return;
        Minecraft mc = Minecraft.m_91087_();
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(ray.origin(),
            ray.origin().m_82549_(ray.direction().m_82490_(128.0)),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        // A block hit caps the search distance, so models behind blocks cannot be picked; with no
        // block hit the ray reaches 128.
        double distance = hit.m_6662_() == HitResult.Type.BLOCK
            ? ray.origin().m_82554_(hit.m_82450_()) : 128.0;
        UUID nearest = ModelCuboid.NONE;
        for (ModelCuboid m : previewModels()) {
            double d = m.intersect(ray.origin(), ray.direction());
            if (d < distance) {
                distance = d;
                nearest = m.id();
            }
        }
        // Runs even when nothing was hit, passing NONE to choose.
        choose(nearest);
    }

    /**
     * Edits are rejected unless they target the selected id and stay within budgets. dirty is
     * recomputed against original, so editing back to the saved state clears it, while a new model
     * stays dirty.
     */
    public static void edit(ModelCuboid value) {
        if (draft == null || waiting() || value == null
            || !value.id().equals(draft.id()) || !fits(value)) return;
        draft = value;
        dirty = creating || !draft.equals(original);
        previewStatus();
    }

    public static void texture(int delta) {
        if (draft == null || waiting() || dragging) return;
        // floorMod wraps in both directions; for example, with 16 materials, material 0 and delta
        // -1 give 15.
        edit(draft.texture(Math.floorMod(draft.material() + delta, ModelCuboid.MATERIALS)));
    }
    public static void dragging(boolean value) { dragging = value; }
    public static boolean canApply() {
        return dirty() && (draft == null || draft.valid()) && !waiting()
            && !dragging && !uncertain && loaded();
    }

    /**
     * The selection is staged so it joins the queue in STAGED order, then removed from STAGED so
     * it remains the selected draft. Other drafts stay staged until their own successful replies.
     */
    public static void apply() {
        if (!canApply()) return;
        if (baseRevision != revision) { status = text("conflict"); return; }
        stash();
        APPLY_QUEUE.addAll(STAGED.values());
        if (draft != null) STAGED.remove(draft.id());
        applyNext();
    }

    /**
     * The queue is never empty here: canApply needs dirty(), so STAGED has entries or stash has
     * just added the draft.
     */
    private static void applyNext() {
        applying = APPLY_QUEUE.removeFirst();
        request(applying.original() == null ? ModelRequestC2S.Action.CREATE
            : ModelRequestC2S.Action.UPDATE, applying.model());
    }

    /**
     * Drops only the selection's edits, leaving other staged drafts alone.
     */
    private static void discardSelected() {
        if (draft != null) STAGED.remove(draft.id());
        draft = original = draft == null ? null : MODELS.get(draft.id());
        dirty = false;
        creating = false;
        LOCAL_UNDO.clear();
        // baseRevision moves only when nothing else is pending and no timeout is unresolved.
        if (!dirty() && !uncertain) baseRevision = revision;
        previewStatus();
    }

    /**
     * A new, unsaved model is only dropped locally. A saved model can be deleted only when no
     * local changes exist at all.
     */
    public static void delete() {
        if (draft == null || waiting() || dragging) return;
        if (creating) { discardSelected(); return; }
        if (dirty()) { status = text("discard_first"); return; }
        request(ModelRequestC2S.Action.DELETE, draft);
    }

    /**
     * Steps back in this order: local snapshots, then the selection's unsaved edits, then the
     * newest-staged draft, which is selected and undone through the recursion, and finally a
     * server-side undo. The recursion ends because the draft restored from STAGED is dirty.
     */
    public static void undo() {
        if (waiting() || dragging) return;
        // The snapshot is popped even if edit rejects it for exceeding the budgets.
        if (!LOCAL_UNDO.isEmpty()) { edit(LOCAL_UNDO.removeLast()); return; }
        if (dirty) { discardSelected(); return; }
        if (!STAGED.isEmpty()) {
            UUID last = null;
            for (UUID id : STAGED.keySet()) last = id;
            choose(last);
            undo();
            return;
        }
        baseRevision = revision;
        request(ModelRequestC2S.Action.UNDO, draft);
    }

    /**
     * Each request gets a fresh number and start tick; nothing is sent outside editor mode or
     * before the first snapshot.
     */
    private static void request(ModelRequestC2S.Action action, ModelCuboid model) {
        if (!mode || !loaded()) return;
        pending = ++requestSequence;
        sentTick = ticks;
        status = text("waiting");
        send(action, model, pending);
    }

    /**
     * With no model, placeholder values fill the packet: NONE id, zero position and rotation, unit
     * size, a cube mesh.
     */
    private static void send(ModelRequestC2S.Action action, ModelCuboid m, int request) {
        RewindNetwork.sendToServer(new ModelRequestC2S(action, request, baseRevision,
            m == null ? ModelCuboid.NONE : m.id(),
            m == null ? Vec3.f_82478_ : m.position(),
            m == null ? Vec3.f_82478_ : m.rotation(),
            m == null ? new Vec3(1.0, 1.0, 1.0) : m.size(),
            m == null ? 0 : m.material(),
            m == null ? ModelPrimitives.cube(0) : m.mesh(),
            m != null && m.collision(),
            m == null ? ModelFunction.NONE : m.function(),
            m == null ? ModelAnimation.NONE : m.animation()));
    }

    public static void invalidateMeshes() { ModelSurfaceRenderer.invalidate(); }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
            || Minecraft.m_91087_().f_91073_ == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        buffers.m_109911_();
        Collection<ModelCuboid> visible = previewModels();
        for (ModelCuboid saved : visible) {
            // In the editor, the animation screen supplies poses when open and saved poses are
            // used otherwise; outside the editor the function pose is used with the partial tick.
            ModelCuboid m = mode ? mc.f_91080_ instanceof ModelAnimationScreen screen
                ? screen.pose(saved) : saved
                : ModelFunctionClient.pose(saved, event.getPartialTick());
            AABB bounds = m.bounds();
            // Skipped when farther than 180 blocks (compared squared), outside the frustum, or in
            // an unloaded chunk.
            if (m.position().m_82557_(eye) > 180.0 * 180.0
                || !event.getFrustum().m_113029_(bounds)
                || !mc.f_91073_.m_46805_(BlockPos.m_274446_(m.position()))) continue;
            pose.m_85836_();
            // The pose is made relative to the camera, so world coordinates never enter the float
            // matrix.
            pose.m_85837_(m.position().f_82479_ - eye.f_82479_,
                m.position().f_82480_ - eye.f_82480_,
                m.position().f_82481_ - eye.f_82481_);
            pose.m_252781_(m.orientation());
            boolean selected = mode && draft != null && m.id().equals(draft.id());
            // The selection draws at full brightness. Others use 0.35 + 0.65 × (the level's value
            // at the model's block ÷ 15), for example 15 gives 1.0 and 0 gives 0.35.
            float brightness = selected ? 1.0F : 0.35F
                + 0.65F * mc.f_91073_.m_46803_(BlockPos.m_274446_(m.position())) / 15.0F;
            ModelSurfaceRenderer.draw(m, pose.m_85850_().m_252922_(),
                event.getProjectionMatrix(), brightness);
            if (selected) {
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
                ModelEditSelection edit = mc.f_91080_ instanceof ModelLayoutScreen screen
                    ? screen.editSelection() : null;
                // With an active vertex selection, only edges whose two ends are both selected are
                // highlighted; otherwise every edge is.
                Set<Integer> selectedVertices = edit != null && edit.active()
                    ? edit.vertices(m) : null;
                for (int[] edge : m.mesh().edges()) {
                    // Vertices are scaled by size here; position and rotation come from the pose.
                    Vec3 a = m.mesh().vertices().get(edge[0]).m_82559_(m.size());
                    Vec3 b = m.mesh().vertices().get(edge[1]).m_82559_(m.size());
                    // The unit edge direction is given as the normal of both line vertices.
                    Vec3 n = b.m_82546_(a).m_82541_();
                    boolean highlight = selectedVertices == null
                        || selectedVertices.contains(edge[0]) && selectedVertices.contains(edge[1]);
                    float r = highlight ? 1.0F : 0.55F;
                    float green = highlight ? 0.77F : 0.59F;
                    float blue = highlight ? 0.3F : 0.65F;
                    consumer.m_252986_(pose.m_85850_().m_252922_(),
                        (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                        .m_85950_(r, green, blue, 1.0F)
                        .m_252939_(pose.m_85850_().m_252943_(), (float) n.f_82479_,
                            (float) n.f_82480_, (float) n.f_82481_)
                        .m_5752_();
                    consumer.m_252986_(pose.m_85850_().m_252922_(),
                        (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                        .m_85950_(r, green, blue, 1.0F)
                        .m_252939_(pose.m_85850_().m_252943_(), (float) n.f_82479_,
                            (float) n.f_82480_, (float) n.f_82481_)
                        .m_5752_();
                }
                // The lines are flushed per selected model, while the pose is still pushed.
                buffers.m_109912_(RenderType.m_110504_());
            }
            pose.m_85849_();
        }
        if (mode) ModelGrid.render(event);
    }
}
