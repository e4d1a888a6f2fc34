/*
 * Runs the client side of an in-world layout editor. The player opens a session with the server,
 * marks two corner blocks and asks the server to capture that region. The captured copy can then
 * be moved, rotated, scaled or nudged locally before it is applied. All state sits in static
 * fields shared by the tick handler, the packet receiver, the renderer and the screens that call
 * in. Each local edit bumps a revision counter and schedules a delayed PREVIEW request, and server
 * replies carrying another revision are dropped. render saves the camera matrices each frame, and
 * project and ray reuse them for mouse picking.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.drarevel.rewind.history.WorldLayoutTransform;
import com.drarevel.rewind.network.PreviewRequestC2S;
import com.drarevel.rewind.network.RewindNetwork;
import com.drarevel.rewind.network.WorldLayoutRequestC2S;
import com.drarevel.rewind.network.WorldLayoutStateS2C;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/// Keeps the captured schematic and applies move/rotate/nudge locally so the result stays responsive.
@Mod.EventBusSubscriber(modid = "rewind", value = Dist.CLIENT)
public final class WorldLayoutClient {
    /**
     * Builds an in-game key binding in the rewind category; the id is appended to a shared prefix
     * to form the translation key.
     */
    private static KeyMapping key(String id, int defaultKey) {
        return new KeyMapping("key.rewind.world_" + id, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, defaultKey, "key.categories.rewind");
    }

    public static final KeyMapping TOGGLE = key("toggle", GLFW.GLFW_KEY_F8);
    public static final KeyMapping MOVE = key("move", GLFW.GLFW_KEY_G);
    public static final KeyMapping ROTATE = key("rotate", GLFW.GLFW_KEY_R);
    public static final KeyMapping PANEL = key("panel", GLFW.GLFW_KEY_LEFT_ALT);
    /**
     * Unlike the bindings made by key, copy and paste require the Control modifier, so plain C and
     * V stay free.
     */
    public static final KeyMapping COPY = new KeyMapping("key.rewind.world_copy", KeyConflictContext.IN_GAME, KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.rewind");
    public static final KeyMapping PASTE = new KeyMapping("key.rewind.world_paste", KeyConflictContext.IN_GAME, KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.rewind");
    public static final KeyMapping LEFT = key("left", GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping RIGHT = key("right", GLFW.GLFW_KEY_RIGHT);
    public static final KeyMapping FORWARD = key("forward", GLFW.GLFW_KEY_UP);
    public static final KeyMapping BACK = key("back", GLFW.GLFW_KEY_DOWN);
    public static final KeyMapping UP = key("up", GLFW.GLFW_KEY_PAGE_UP);
    public static final KeyMapping DOWN = key("down", GLFW.GLFW_KEY_PAGE_DOWN);

    /**
     * Every editor binding; Keys.register registers this list, and drainEditorKeys empties it so
     * presses made while the editor is closed don't fire later.
     */
    private static final List<KeyMapping> KEYS = List.of(
            TOGGLE, MOVE, ROTATE, PANEL, COPY, PASTE, LEFT, RIGHT, FORWARD, BACK, UP, DOWN
    );
    /**
     * active is set only once the server answers OPENED; opening and closing mark an OPEN or
     * CLOSE_HERE request still awaiting its reply.
     */
    private static boolean active;
    private static boolean opening;
    private static boolean closing;
    /**
     * Whether the current capture is a copy; it is sent with every request and chooses how PASTE
     * behaves.
     */
    private static boolean copy;
    /**
     * ready means the server reported READY for the current revision, waiting means a request is
     * in flight, and appliedWaiting means that request is an APPLY, which freezes all edits.
     */
    private static boolean ready;
    private static boolean waiting;
    private static boolean appliedWaiting;
    /**
     * When set, the anchor follows the block face under the crosshair every tick.
     */
    private static boolean followAim;
    private static boolean dragging;
    /**
     * Incremented by every capture reset and every layout change and sent with each request, so
     * replies to older requests are ignored in receive.
     */
    private static int revision;
    /**
     * Ticks left before a PREVIEW request is sent; zero means none is scheduled.
     */
    private static int previewDelay;
    /**
     * ticks counts calls to tick; requestTick records when the last timed request went out, for
     * the 200-tick timeouts.
     */
    private static int ticks;
    private static int requestTick;
    /**
     * first and second are the picked corners, min and max the captured bounds from the server,
     * and anchor the lowest corner where the transformed copy is placed.
     */
    private static BlockPos first;
    private static BlockPos second;
    private static BlockPos min;
    private static BlockPos max;
    private static BlockPos anchor;
    /**
     * Session id taken from the CAPTURED reply; later replies must match it.
     */
    private static UUID session = WorldLayoutRequestC2S.NONE;
    /**
     * turns holds quarter turns in 0..3; scale is an integer multiplier kept within
     * 1..allowedScale.
     */
    private static int turns;
    private static int scale = 1;
    private static int allowedScale = 1;
    /**
     * Transform as drawn; during a drag it can hold fractional angles and scales until
     * commitVisual snaps them back to the grid.
     */
    private static Vec3 visualPivot = Vec3.f_82478_;
    private static double visualAngle;
    private static double visualScale = 1;
    private static final WorldLayoutMesh mesh = new WorldLayoutMesh();
    private static ResourceKey<Level> dimension;
    /**
     * Captured blocks; an empty list means nothing is captured, which hasCapture relies on.
     */
    private static List<WorldLayoutStateS2C.Cell> cells = List.of();
    private static Component status = text("select");
    /**
     * Copied from each rendered frame and reused by project and ray; they stay null until the
     * first render.
     */
    private static Matrix4f projection;
    private static Matrix4f view;
    private static Vec3 camera;
    /**
     * nanoTime at the start of the previous render tick, or 0 before the first frame.
     */
    private static long lastFrame;
    /**
     * World-space origin plus unit direction, as built by ray.
     */
    public record Ray(Vec3 origin, Vec3 direction) {}

    private WorldLayoutClient() {}

    public static boolean active() {
        return active;
    }

    public static boolean opening() {
        return opening;
    }

    public static boolean closing() {
        return closing;
    }

    public static boolean hasCapture() {
        return !cells.isEmpty();
    }

    /**
     * True only when the server said READY, no request is pending and no drag is in progress.
     */
    public static boolean ready() {
        return ready && !waiting && !dragging;
    }

    public static boolean waiting() {
        return waiting;
    }

    public static boolean applying() {
        return appliedWaiting;
    }

    public static boolean hasSelection() {
        return first != null && second != null;
    }

    public static BlockPos first() {
        return first;
    }

    public static BlockPos second() {
        return second;
    }

    public static int blockCount() {
        return cells.size();
    }

    /**
     * Ending a drag without a commit snaps the drawn transform back to the committed anchor, turns
     * and scale.
     */
    public static void setDragging(boolean dragging_) {
        dragging = dragging_;
        if (!dragging_) resetVisual();
    }

    public static boolean dragging() {
        return dragging;
    }

    public static int scale() {
        return scale;
    }

    public static double visualAngle() {
        return visualAngle;
    }

    public static double visualScale() {
        return visualScale;
    }

    public static int maxScale() {
        return allowedScale;
    }

    /**
     * Captured box size, inclusive of both corners: min (0,0,0) and max (2,1,3) give 3 by 2 by 4.
     */
    public static Vec3 baseSize() {
        return !hasCapture() ? Vec3.f_82478_
                : new Vec3(max.m_123341_() - min.m_123341_() + 1, max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1);
    }

    /**
     * Ignored unless a drag is in progress and no apply is pending, so callers may feed it every
     * frame.
     */
    public static void visualTransform(Vec3 pivot, double angle, double scale_) {
        if (!dragging || appliedWaiting) return;
        visualPivot = pivot;
        visualAngle = angle;
        visualScale = scale_;
    }

    /**
     * Snaps the drag result to the grid. Example: an angle of -90 rounds to -1, and floorMod gives
     * 3 turns; scale 2.6 with maxScale 2 clamps to 2. The anchor is placed so the transformed box
     * is centred on the pivot: pivot x 10.5 with size x 3 gives round(9.0) = 9.
     */
    public static void commitVisual() {
        int nextTurns = Math.floorMod((int) Math.round(visualAngle / 90), 4);
        int nextScale = Math.max(1, Math.min(maxScale(), (int) Math.round(visualScale)));
        BlockPos size = WorldLayoutTransform.size(min, max, nextTurns, nextScale);
        BlockPos nextAnchor = new BlockPos(
                (int) Math.round(visualPivot.f_82479_ - size.m_123341_() / 2.0),
                (int) Math.round(visualPivot.f_82480_ - size.m_123342_() / 2.0),
                (int) Math.round(visualPivot.f_82481_ - size.m_123343_() / 2.0)
        );
        // The mesh is rebuilt only when the scale changes; position and rotation are applied by
        // the pose in render.
        boolean scaleChanged = nextScale != scale;
        anchor = nextAnchor;
        turns = nextTurns;
        scale = nextScale;
        // Clearing dragging before changed lets previewTick send the preview that changed
        // schedules.
        dragging = false;
        if (scaleChanged) mesh.rebuild(cells, min, scale);
        changed();
    }

    /**
     * An out-of-range value only sets a status message; setting the current scale again returns
     * early, which avoids a rebuild and a new revision.
     */
    public static void setScale(int value) {
        if (!hasCapture() || appliedWaiting || dragging) return;
        if (value < 1 || value > maxScale()) {
            status = text("scale_special");
            return;
        }
        if (scale == value) return;
        scale = value;
        mesh.rebuild(cells, min, scale);
        changed();
    }

    public static boolean copying() {
        return copy;
    }

    public static BlockPos anchor() {
        // Falls back to a fixed default position while there is no anchor, so send and nudge never
        // receive null.
        return anchor == null ? BlockPos.f_121853_ : anchor;
    }

    public static int turns() {
        return turns;
    }

    public static Component status() {
        return status;
    }

    /**
     * Translatable text whose key is prefixed with "worldlayout.".
     */
    public static Component text(String key, Object... args) {
        return Component.m_237110_("worldlayout." + key, args);
    }

    /**
     * Listeners on the mod event bus, separate from the outer class, which listens on the Forge
     * bus.
     */
    @Mod.EventBusSubscriber(modid = "rewind", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            KEYS.forEach(event::register);
        }

        @SubscribeEvent
        public static void reload(ModelEvent.BakingCompleted event) {
            // After models are rebaked, the captured mesh and the model meshes are rebuilt; the
            // work is queued on the client's executor.
            Minecraft.m_91087_().execute(() -> {
                if (hasCapture()) mesh.rebuild(cells, min, scale);
                ModelClient.invalidateMeshes();
            });
        }
    }

    /**
     * At the start of each render tick, measures the seconds since the last frame and hands them
     * to whichever editor screen is open, for smooth camera motion.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        // Frame time in seconds, capped so a stall doesn't jump the camera.
        double dt = lastFrame == 0L ? 0.0 : Math.min(0.1, (now - lastFrame) / 1E09);
        lastFrame = now;
        // Only one of the three screen types gets the frame, and only while the editor is active.
        if (active && Minecraft.m_91087_().f_91080_ instanceof WorldLayoutScreen screen) screen.cameraFrame(dt);
        else if (active && Minecraft.m_91087_().f_91080_ instanceof ModelLayoutScreen screen) screen.cameraFrame(dt);
        else if (active && Minecraft.m_91087_().f_91080_ instanceof ModelAnimationScreen screen) screen.cameraFrame(dt);
    }

    /**
     * Runs once per client tick. It returns true while the editor is active, and otherwise returns
     * whether an open request is pending.
     */
    public static boolean tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        ticks++;
        // In model mode the toggle closes the model editor; otherwise it opens the layout editor,
        // or stops it if it is active or still opening.
        while (TOGGLE.m_90859_()) {
            if (active && ModelClient.mode()) {
                if (minecraft.f_91080_ instanceof ModelLayoutScreen screen) screen.requestClose();
                else if (minecraft.f_91080_ instanceof ModelAnimationScreen screen) screen.requestClose();
                else ModelClient.closeEditor();
            } else if (!active && !opening) {
                start();
            } else {
                stop();
            }
        }
        // A CLOSE_HERE without a reply for 200 ticks gives up the closing state but keeps the
        // editor active.
        if (closing && ticks - requestTick > 200) {
            closing = false;
            ModelClient.notice(text("timeout").getString());
        }
        // An OPEN with no reply for 200 ticks, or a lost player, aborts the opening.
        if (opening && (minecraft.f_91074_ == null || ticks - requestTick > 200)) {
            stop();
            RewindHud.showMessage(text("timeout"), false, true);
        }
        // Closes the editor when the player or level is gone, the dimension differs from the one
        // it opened in, or the player check fails while not closing.
        if (active && (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !closing && !minecraft.f_91074_.m_5833_() || !minecraft.f_91073_.m_46472_().equals(dimension))) stop();
        // While inactive, editor keys are drained so queued presses don't act once it opens.
        if (!active) {
            drainEditorKeys();
            return opening;
        }
        // A request stuck for 200 ticks clears every pending flag so the user can act again.
        if (waiting && ticks - requestTick > 200) {
            appliedWaiting = false;
            waiting = false;
            ready = false;
            status = text("timeout");
        }
        // While any screen is open, that screen handles input instead of these key loops.
        if (minecraft.f_91080_ != null) return true;
        // Model mode replaces the layout keys with the model layout screen.
        if (ModelClient.mode()) {
            minecraft.m_91152_(new ModelLayoutScreen());
            drainEditorKeys();
            return true;
        }
        while (PANEL.m_90859_()) {
            followAim = false;
            minecraft.m_91152_(new WorldLayoutScreen());
        }
        // Without a capture this starts a move capture; with one it toggles follow mode, except
        // while an apply is pending.
        while (MOVE.m_90859_()) {
            if (!hasCapture()) capture(false);
            else if (!appliedWaiting) {
                // Turning follow mode off schedules a preview at the last aimed position. Like
                // the other moves, it waits while an apply is in flight.
                followAim = !followAim;
                if (!followAim) changed();
            }
        }
        while (COPY.m_90859_()) capture(true);
        // Without a copy capture this starts one; otherwise it stops follow mode and places the
        // copy on the block beside the aimed face.
        while (PASTE.m_90859_()) {
            if (!hasCapture() || !copy) capture(true);
            else {
                followAim = false;
                BlockHitResult aim = hit();
                if (aim.m_6662_() == HitResult.Type.BLOCK)
                    setAnchor(aim.m_82425_().m_121945_(aim.m_82434_()));
            }
        }
        while (ROTATE.m_90859_()) rotate();
        while (LEFT.m_90859_()) nudge(-1, 0, 0);
        while (RIGHT.m_90859_()) nudge(1, 0, 0);
        while (FORWARD.m_90859_()) nudge(0, 0, -1);
        while (BACK.m_90859_()) nudge(0, 0, 1);
        while (UP.m_90859_()) nudge(0, 1, 0);
        while (DOWN.m_90859_()) nudge(0, -1, 0);
        while (RewindClientEvents.CONFIRM.m_90859_()) confirm();
        while (RewindClientEvents.CANCEL.m_90859_()) cancel();
        // Hologram presses are consumed and ignored while the editor is active.
        while (RewindClientEvents.HOLOGRAM_VIEW.m_90859_()) {}
        // Undo closes the editor first, then asks the server to undo at the player's position.
        while (RewindClientEvents.UNDO.m_90859_()) {
            stop();
            RewindNetwork.sendToServer(new PreviewRequestC2S(PreviewRequestC2S.Operation.UNDO, false, minecraft.f_91074_.m_20182_(), 0));
        }
        while (RewindClientEvents.FREECAM.m_90859_()) status = text("editor_camera");
        while (RewindClientEvents.RECORDING.m_90859_()) status = text("busy");
        // History closes the editor before opening the history screen.
        while (RewindClientEvents.HISTORY.m_90859_()) {
            stop();
            minecraft.m_91152_(new RewindHistoryScreen(null));
        }
        // setAnchor ignores an unchanged position, so looking at the same block each tick does not
        // restart the preview countdown.
        if (followAim && hasCapture() && !appliedWaiting) {
            BlockHitResult aim = hit();
            if (aim.m_6662_() == HitResult.Type.BLOCK)
                setAnchor(aim.m_82425_().m_121945_(aim.m_82434_()));
        }
        previewTick();
        return true;
    }

    /**
     * Counts down the delay set by changed and sends one PREVIEW when it reaches zero. Example: an
     * edit sets 5, so the preview goes out five ticks later, unless another edit first resets the
     * count. The countdown pauses while dragging or while another request is pending.
     */
    public static void previewTick() {
        if (!active || !hasCapture() || waiting || dragging || previewDelay <= 0) {
            return;
        }
        previewDelay--;
        if (previewDelay == 0) {
            waiting = true;
            requestTick = ticks;
            send(WorldLayoutRequestC2S.Action.PREVIEW);
        }
    }

    private static void start() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Opening needs a player and a level, and no screen open.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) return;
        // Refused when the player check fails or when freecam or recording is running.
        if (!minecraft.f_91074_.m_7500_() || RewindFreecam.isActive() || RewindRecording.isActive()) {
            RewindHud.showMessage(text("denied"), false, true);
            return;
        }
        // Any running preview is completed before the editor opens.
        RewindPreview.complete();
        dimension = minecraft.f_91073_.m_46472_();
        // Clears the old selection; resetCapture also bumps the revision, so late replies from an
        // earlier session are ignored.
        first = second = null;
        resetCapture();
        opening = true;
        requestTick = ticks;
        status = text("opening");
        send(WorldLayoutRequestC2S.Action.OPEN);
    }

    /**
     * CLOSE is sent only for an open or opening session with a live connection; the local teardown
     * happens at once without waiting for a reply.
     */
    public static void stop() {
        if ((active || opening) && Minecraft.m_91087_().m_91403_() != null) send(WorldLayoutRequestC2S.Action.CLOSE);
        stopped();
    }

    /**
     * Closes the editor while keeping the player where they are. The position packet goes first so
     * the server has the latest location before CLOSE_HERE. The editor stays active until receive
     * gets CLOSED.
     */
    public static void finish() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active || closing || minecraft.f_91074_ == null || minecraft.m_91403_() == null) return;
        LocalPlayer player = minecraft.f_91074_;
        minecraft.m_91403_().m_104955_(new ServerboundMovePlayerPacket.PosRot(
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), player.m_20096_()
        ));
        closing = true;
        requestTick = ticks;
        send(WorldLayoutRequestC2S.Action.CLOSE_HERE);
    }

    /**
     * Local teardown: ends the model editor, clears the selection and capture, and closes any
     * editor screen.
     */
    private static void stopped() {
        closing = false;
        ModelClient.end();
        opening = active = false;
        first = second = null;
        resetCapture();
        if (Minecraft.m_91087_().f_91080_ instanceof WorldLayoutScreen
                || Minecraft.m_91087_().f_91080_ instanceof ModelLayoutScreen
                || Minecraft.m_91087_().f_91080_ instanceof ModelAnimationScreen) Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Drops the capture, its transform and all pending flags, but keeps the selection corners. The
     * revision bump invalidates outstanding replies.
     */
    private static void resetCapture() {
        mesh.close();
        allowedScale = 1;
        scale = 1;
        cells = List.of();
        session = WorldLayoutRequestC2S.NONE;
        min = max = anchor = null;
        turns = 0;
        dragging = followAim = appliedWaiting = waiting = ready = false;
        previewDelay = 0;
        revision++;
    }

    /**
     * Ignored during an apply. With nothing captured and nothing pending, it closes the editor;
     * otherwise it tells the server to cancel and returns to selection with the corners kept.
     */
    public static void cancel() {
        if (appliedWaiting) return;
        if (!hasCapture() && !waiting) {
            stop();
            return;
        }
        send(WorldLayoutRequestC2S.Action.CANCEL);
        resetCapture();
        status = text("select");
    }

    /**
     * Sets a corner from the crosshair target, only before any capture or pending request.
     */
    public static void select(boolean firstCorner) {
        if (!active || ModelClient.mode() || hasCapture() || waiting) return;
        BlockHitResult aim = hit();
        if (aim.m_6662_() != HitResult.Type.BLOCK) return;
        if (firstCorner) first = aim.m_82425_();
        else second = aim.m_82425_();
        status = first != null && second != null
                ? text("selected", WorldLayoutTransform.volume(first, second))
                : text("select");
    }

    /**
     * Like cancel, but it also clears both corners and never closes the editor.
     */
    public static void newSelection() {
        if (appliedWaiting) return;
        // Sent before resetCapture so the request still carries the current session and revision.
        send(WorldLayoutRequestC2S.Action.CANCEL);
        resetCapture();
        first = second = null;
        status = text("select");
    }

    /**
     * Picks a corner with the mouse by casting the ray 128 blocks. A click completes the pair when
     * only first is set; otherwise it starts a new pair.
     */
    public static void selectAt(double x, double y) {
        if (!active || hasCapture() || waiting) return;
        Ray ray = ray(x, y);
        if (ray == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        BlockHitResult aim = minecraft.f_91073_.m_45547_(new ClipContext(ray.origin(), ray.origin()
                .m_82549_(ray.direction().m_82490_(128)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
                minecraft.f_91074_));
        if (aim.m_6662_() != HitResult.Type.BLOCK) return;
        if (first != null && second == null) second = aim.m_82425_();
        else {
            first = aim.m_82425_();
            second = null;
        }
        status = hasSelection()
                ? text("selected", WorldLayoutTransform.volume(first, second))
                : text("select_second");
    }

    /**
     * Checks the selection and its volume, then asks the server to capture. resetCapture runs
     * first so replies to the old capture are discarded.
     */
    public static void capture(boolean copy_) {
        if (!active || waiting) return;
        if (first == null || second == null) {
            status = text("select");
            return;
        }
        if (WorldLayoutTransform.volume(first, second) > WorldLayoutTransform.MAX_VOLUME) {
            status = text("too_large");
            return;
        }
        resetCapture();
        copy = copy_;
        waiting = true;
        requestTick = ticks;
        status = text("checking");
        send(WorldLayoutRequestC2S.Action.CAPTURE);
    }

    /**
     * Close and open replies are matched by revision alone.
     */
    public static void receive(WorldLayoutStateS2C packet) {
        if (closing && packet.revision() == revision) {
            if (packet.stage() == WorldLayoutStateS2C.Stage.CLOSED) stopped();
            else if (packet.stage() == WorldLayoutStateS2C.Stage.ERROR) {
                closing = false;
                ModelClient.notice(Component.m_237115_(packet.message()).getString());
            }
            return;
        }
        if (opening && packet.revision() == revision) {
            if (packet.stage() == WorldLayoutStateS2C.Stage.OPENED) {
                opening = false;
                active = true;
                status = text("select");
                ModelClient.begin();
            } else if (packet.stage() == WorldLayoutStateS2C.Stage.ERROR) {
                opening = false;
                RewindHud.showMessage(Component.m_237115_(packet.message()), false, true);
            }
            return;
        }
        // Later replies also need the current session, except CAPTURED, which is the reply that
        // sets it.
        if (!active || packet.revision() != revision
                || (packet.stage() != WorldLayoutStateS2C.Stage.CAPTURED && !packet.session().equals(session))) return;
        // Any accepted reply ends the pending request, including an apply.
        waiting = false;
        appliedWaiting = false;
        status = Component.m_237115_(packet.message());
        switch (packet.stage()) {
            case CAPTURED -> {
                session = packet.session();
                min = packet.min();
                max = packet.max();
                anchor = min;
                cells = packet.cells();
                // Only when every cell is scalable does allowedScale grow while volume times the
                // next scale cubed stays within MAX_VOLUME. Example with volume 100 and a limit of
                // 6400: scales 2, 3 and 4 cost 800, 2700 and 6400 and fit, while 5 costs 12500, so
                // the result is 4 if MAX_SCALE allows it.
                if (cells.stream().allMatch(cell -> WorldLayoutTransform.scalable(Block.m_49803_(cell.stateId())))) {
                    while (allowedScale < WorldLayoutTransform.MAX_SCALE
                            && WorldLayoutTransform.volume(min, max) * (allowedScale + 1)
                            * (allowedScale + 1) * (allowedScale + 1) <= WorldLayoutTransform.MAX_VOLUME)
                        allowedScale++;
                }
                mesh.rebuild(cells, min, scale);
                changed();
                // A fresh capture opens the panel screen.
                Minecraft.m_91087_().m_91152_(new WorldLayoutScreen());
            }
            case READY -> ready = true;
            // A finished apply closes the editor.
            case APPLIED -> {
                RewindHud.showMessage(text("applied"), true, true);
                stop();
            }
            case ERROR -> ready = false;
            default -> {
            }
        }
    }

    /**
     * Ignored without a capture, during an apply, or for an unchanged position; it stores an
     * immutable copy.
     */
    public static void setAnchor(BlockPos position) {
        if (!hasCapture() || appliedWaiting || position.equals(anchor)) return;
        anchor = position.m_7949_();
        changed();
    }

    /**
     * Moves along world axes; the forward key passes -1 on z.
     */
    public static void nudge(int dx, int dy, int dz) {
        setAnchor(anchor().m_7918_(dx, dy, dz));
    }

    /**
     * Adds one quarter turn, wrapping from 3 back to 0.
     */
    public static void rotate() {
        if (!hasCapture() || appliedWaiting) return;
        turns = (turns + 1) % 4;
        changed();
    }

    /**
     * Every edit drops readiness, bumps the revision so replies to earlier previews are dropped,
     * restarts the five-tick preview countdown and resyncs the drawn transform.
     */
    private static void changed() {
        ready = waiting = false;
        revision++;
        previewDelay = 5;
        status = text("checking");
        if (!hasCapture()) return;
        resetVisual();
    }

    /**
     * The pivot is the centre of the transformed box: anchor (10,64,5) with size (3,2,4) gives
     * (11.5,65,7).
     */
    private static void resetVisual() {
        if (!hasCapture()) return;
        BlockPos size = WorldLayoutTransform.size(min, max, turns, scale);
        visualPivot = new Vec3(anchor.m_123341_() + size.m_123341_() / 2.0, anchor.m_123342_() + size.m_123342_() / 2.0,
                anchor.m_123343_() + size.m_123343_() / 2.0);
        visualAngle = turns * 90;
        visualScale = scale;
    }

    /**
     * In follow mode the first confirm only stops following and schedules a preview; otherwise
     * APPLY is sent only when ready().
     */
    public static void confirm() {
        if (followAim) {
            followAim = false;
            changed();
            return;
        }
        if (!ready()) {
            status = text("not_ready");
            return;
        }
        ready = false;
        appliedWaiting = true;
        waiting = true;
        requestTick = ticks;
        status = text("applying");
        send(WorldLayoutRequestC2S.Action.APPLY);
    }

    /**
     * Every request carries the session, revision, corners, anchor, turns, copy flag and scale; an
     * unset corner is sent as a fixed default position.
     */
    private static void send(WorldLayoutRequestC2S.Action action) {
        RewindNetwork.sendToServer(new WorldLayoutRequestC2S(action, session, revision,
                first == null ? BlockPos.f_121853_ : first, second == null ? BlockPos.f_121853_ : second,
                anchor(), turns, copy, scale));
    }

    /**
     * Casts 64 blocks from the eyes along the look direction against block outlines, ignoring
     * fluids.
     */
    private static BlockHitResult hit() {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 eye = minecraft.f_91074_.m_146892_();
        Vec3 end = eye.m_82549_(minecraft.f_91074_.m_20154_().m_82490_(64));
        return minecraft.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.f_91074_));
    }

    /**
     * Consumes every queued press of each editor key.
     */
    private static void drainEditorKeys() {
        for (KeyMapping key : KEYS) while (key.m_90859_()) {}
    }

    /**
     * While the editor is active, opening the pause menu is blocked and treated as cancel.
     */
    @SubscribeEvent
    public static void pause(ScreenEvent.Opening event) {
        if (active && event.getNewScreen() instanceof PauseScreen) {
            event.setCanceled(true);
            cancel();
        }
    }

    /**
     * Runs after translucent blocks. It saves the camera and matrices for project and ray, then
     * draws the selection box and the transformed capture.
     */
    public static void render(RenderLevelStageEvent event) {
        if (!active || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        camera = event.getCamera().m_90583_();
        projection = new Matrix4f(event.getProjectionMatrix());
        view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // With only one corner picked, the box covers that single block.
        if (first != null) box(event, first, second == null ? first : second, .9F, .9F, .9F);
        if (!hasCapture()) {
            // Flushes the line buffer, since no mesh follows.
            buffers.m_109912_(RenderType.m_110504_());
            return;
        }
        mesh.buildFrame();
        pose.m_85836_();
        // The pose moves to the pivot relative to the camera and turns by the negative visual
        // angle. It then scales by visualScale over the mesh's built scale, so a mesh built at 2
        // and dragged to 3 is stretched by 1.5. Finally it shifts back by half the built size to
        // centre the box.
        pose.m_85837_(visualPivot.f_82479_ - camera.f_82479_, visualPivot.f_82480_ - camera.f_82480_, visualPivot.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_((float) -visualAngle));
        float visualFactor = (float) (visualScale / mesh.scale());
        pose.m_85841_(visualFactor, visualFactor, visualFactor);
        Vec3 base = baseSize().m_82490_(mesh.scale());
        pose.m_85837_(-base.f_82479_ / 2.0, -base.f_82480_ / 2.0, -base.f_82481_ / 2.0);
        // The outline colour changes once the server reports ready.
        LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
                new AABB(0, 0, 0, base.f_82479_, base.f_82480_, base.f_82481_), ready ? .4F : 1, ready ? .9F : .65F, .25F, .95F);
        // Lines are flushed before the mesh is drawn with the same pose.
        buffers.m_109912_(RenderType.m_110504_());
        mesh.draw(pose.m_85850_().m_252922_(), event.getProjectionMatrix());
        pose.m_85849_();
    }

    /**
     * Draws an inclusive block box, grown slightly and shifted into camera-relative coordinates to
     * match the pose stack.
     */
    private static void box(RenderLevelStageEvent event, BlockPos firstCorner, BlockPos secondCorner,
            float red, float green, float blue) {
        BlockPos minimum = WorldLayoutTransform.min(firstCorner, secondCorner);
        BlockPos maximum = WorldLayoutTransform.max(firstCorner, secondCorner);
        AABB box = new AABB(minimum.m_123341_(), minimum.m_123342_(), minimum.m_123343_(), maximum.m_123341_() + 1,
                maximum.m_123342_() + 1, maximum.m_123343_() + 1).m_82400_(.008).m_82383_(camera.m_82490_(-1));
        LevelRenderer.m_109646_(event.getPoseStack(), Minecraft.m_91087_().m_91269_()
                .m_110104_().m_6299_(RenderType.m_110504_()), box, red, green, blue, .95F);
    }

    /**
     * Maps a world point to window coordinates using the last frame's matrices. It returns null
     * before the first frame, or when w is at most 0.05, which means the point is behind or too
     * close to the camera.
     */
    public static double[] project(Vec3 point) {
        if (projection == null || view == null || camera == null) return null;
        Vector4f clip = new Vector4f((float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_), 1);
        view.transform(clip);
        projection.transform(clip);
        if (clip.w <= .05F) return null;
        Window window = Minecraft.m_91087_().m_91268_();
        // Normalized x of 0 maps to half the width; y is flipped so normalized 1 lands at the top.
        return new double[] {
                (clip.x / clip.w + 1) * .5 * window.m_85445_(),
                (1 - clip.y / clip.w) * .5 * window.m_85446_()
        };
    }

    /**
     * The inverse of project: a window point is lifted to the near and far clip planes (-1 and 1),
     * taken through the inverse of projection times view, and divided by w. The view is
     * camera-relative, so the camera position is added to the origin.
     */
    public static Ray ray(double guiX, double guiY) {
        if (projection == null || view == null || camera == null) return null;
        Window window = Minecraft.m_91087_().m_91268_();
        Matrix4f invert = new Matrix4f(projection).mul(view).invert();
        Vector4f nearPoint = new Vector4f((float) (2 * guiX / window.m_85445_() - 1),
                (float) (1 - 2 * guiY / window.m_85446_()), -1, 1);
        Vector4f farPoint = new Vector4f(nearPoint.x, nearPoint.y, 1, 1);
        invert.transform(nearPoint);
        invert.transform(farPoint);
        // A w near zero can't be divided safely, so no ray is returned.
        if (Math.abs(nearPoint.w) < 1.0E-6 || Math.abs(farPoint.w) < 1.0E-6) return null;
        Vec3 near = new Vec3(nearPoint.x / nearPoint.w, nearPoint.y / nearPoint.w, nearPoint.z / nearPoint.w);
        Vec3 far = new Vec3(farPoint.x / farPoint.w, farPoint.y / farPoint.w, farPoint.z / farPoint.w);
        return new Ray(camera.m_82549_(near), far.m_82546_(near).m_82541_());
    }

    /**
     * The drawn pivot after a capture, otherwise a fixed default.
     */
    public static Vec3 pivot() {
        return hasCapture() ? visualPivot : Vec3.f_82478_;
    }

    /**
     * Draws only with no screen open; in model mode it shows just a hint line.
     */
    public static void hud(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active || minecraft.f_91080_ != null) return;
        if (ModelClient.mode()) {
            graphics.m_280614_(minecraft.f_91062_, ModelClient.text("hidden_help"), 8, 8, -12150, false);
            return;
        }
        // The panel width is capped at 310 and leaves a 16-pixel margin on narrow windows.
        int width = Math.min(310, minecraft.m_91268_().m_85445_() - 16), x = 8, y = 8;
        RewindWidgets.hudPanel(graphics, x, y, width, 78, 235, false);
        graphics.m_280614_(minecraft.f_91062_, text("title"), x + 8, y + 7, RewindWidgets.accent(), false);
        // After a capture it shows the anchor and rotation in degrees; before one, the two
        // corners, with "-" for any unset.
        Component anchorText = hasCapture()
                ? text(copy ? "copy_mode" : "move_mode", anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(), turns * 90)
                : text("corners", first == null ? "-" : first.m_123344_(),
                second == null ? "-" : second.m_123344_());
        // Text is trimmed to the panel's inner width.
        graphics.m_280056_(minecraft.f_91062_, minecraft.f_91062_.m_92834_(anchorText.getString(), width - 16), x + 8, y + 21, -1, false);
        graphics.m_280056_(minecraft.f_91062_, minecraft.f_91062_.m_92834_(status.getString(), width - 16), x + 8, y + 35,
                ready ? -6568341 : -16038, false);
        Component controls = text("hud_keys", MOVE.m_90863_(), COPY.m_90863_(),
                PANEL.m_90863_());
        graphics.m_280056_(minecraft.f_91062_, minecraft.f_91062_.m_92834_(controls.getString(), width - 16), x + 8, y + 49, 0xffdddddd, false);
        graphics.m_280614_(minecraft.f_91062_, text(hasCapture() ? "hud_confirm" : "hud_select"), x + 8, y + 63, 0xffdddddd, false);
    }
}
