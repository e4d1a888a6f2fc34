/*
 * Edits the keyframe animation clips of the model drafted in ModelClient. The editor has a 3D
 * viewport with a gizmo, a timeline that can switch to a curve view, and an optional inspector
 * column. A nine-slot working pose (location, rotation and scale xyz) follows the clip value at
 * the playhead. Gizmo drags, field edits and playback write into it, and poseDirty marks values
 * that are not yet keyed. Key edits build a new clip and pass it to changeClip, which checkpoints
 * and calls edit; edit checks validity and fit before handing the animation to ModelClient.edit.
 * sync copies the model back into the fields with the syncing flag set, and the tick handler calls
 * it whenever the draft differs from the one last synced.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.model.ModelAnimation;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class ModelAnimationScreen extends Screen {
    /**
     * Colour ints passed straight to the fill, outline and text calls below.
     */
    private static final int BG = -98294229, PANEL = -181587915, LINE = -11973291;
    private static final int TEXT = -1776152, MUTED = -5656647, ACCENT = -1985945;
    /**
     * Channel order is the shared index for working, values, the clip's channel lists and
     * Point.channel: 0-2 location, 3-5 rotation, 6-8 scale. The c % 3 test in the renderer colours
     * labels by axis.
     */
    private static final String[] CHANNELS = {"Location X", "Location Y", "Location Z", "Rotation X",
        "Rotation Y", "Rotation Z", "Scale X", "Scale Y", "Scale Z"};
    /**
     * Screen shown again when the user leaves through the model button, Escape or the close
     * handler; each of these first passes ready().
     */
    private final ModelLayoutScreen parent;
    private final WorldLayoutCamera camera = new WorldLayoutCamera();
    private final ModelCursorWrap cursor = new ModelCursorWrap();
    /**
     * Key codes are added only while look is active and read by key() for camera movement. They
     * are removed on key release, and the whole set is cleared when the right button is released.
     */
    private final Set<Integer> held = new HashSet<>();
    /**
     * The gizmo is given selectedPose to read the shown pose, acceptPose to receive the edited
     * cuboid, an empty runnable, and a function placing a model at its world point for the clip
     * pivot.
     */
    private final ModelGizmo gizmo = new ModelGizmo(this::selectedPose, this::acceptPose, () -> {},
        model -> model.world(clip().pivot()));
    /**
     * values is indexed by channel number; pivots holds the clip pivot x, y and z.
     */
    private final EditBox[] values = new EditBox[9], pivots = new EditBox[3];
    private EditBox name, end, speed, inSlope, outSlope;
    /**
     * Holds every box created by field(); it is cleared on each layout pass so the tick handler
     * only enables or disables live boxes.
     */
    private final List<EditBox> editable = new ArrayList<>();
    private Button play, auto, repeat, world, curve, curveType;
    /**
     * Identifies a key by channel and frame. Record equality lets a freshly built Point match an
     * entry in selected.
     */
    private record Point(int channel, int frame) {}
    private record Copied(int channel, ModelAnimation.Key key) {}
    private final Set<Point> selected = new HashSet<>();
    /**
     * Filled by copy in ascending frame order, so paste can treat the first entry as the earliest
     * key.
     */
    private List<Copied> clipboard = List.of();
    /**
     * Draft seen by the last sync or edit; the tick handler compares it with the current draft to
     * detect changes made elsewhere.
     */
    private ModelCuboid synced;
    /**
     * Interpolation given to newly inserted keys; syncSlopes replaces it with the interpolation of
     * a single selected key.
     */
    private ModelAnimation.Interpolation interpolation = ModelAnimation.Interpolation.SMOOTH;
    // Unkeyed pose per channel: location xyz, rotation xyz, scale xyz
    private final double[] working = {0, 0, 0, 0, 0, 0, 1, 1, 1};
    /**
     * w and h are the screen size divided by scale. right is the left edge of the inspector,
     * bottom is the top of the timeline strip and rows is the top of the channel rows. channel is
     * the channel shown in the curve view.
     */
    private int w, h, right, bottom, rows, treeOffset, channel;
    /**
     * frame is the playhead in frames and is fractional during playback. viewStart and viewSpan
     * are the visible frame window. dragX and dragY are drag start points in scaled layout units.
     */
    private double scale = 1, frame, viewStart, viewSpan = 80, mouseX, mouseY, dragX, dragY, lastTimelineX;
    /**
     * syncing stays true while the screen writes the fields itself, so their change callbacks
     * return without editing the model.
     */
    private boolean syncing, playing, autoKey, graph, inspector = true;
    /**
     * poseDirty means working holds values that differ from the clip at the playhead and have not
     * been keyed.
     */
    private boolean look, orbit, scrubbing, pan, box, keyDrag, poseDirty;
    private double graphLow = -1, graphHigh = 1;
    /**
     * handleDrag is -1 while dragging the incoming slope handle, 1 for the outgoing handle and 0
     * otherwise.
     */
    private int handleDrag, timelineHeight = 220;
    private boolean resizing;
    /**
     * Playback clock before speed scaling. It is seeded as frame / speed, and cameraFrame
     * multiplies it back by speed to get the frame.
     */
    private double playClock;

    public ModelAnimationScreen(ModelLayoutScreen parent) { super(tr("title")); this.parent = parent; }
    /**
     * Every key is looked up under the "animation." prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("animation." + key, args);
    }
    private void notice(String key) { ModelClient.notice(tr(key).getString()); }
    /**
     * Falls back to ModelAnimation.NONE when nothing is drafted, so callers never see a null
     * animation.
     */
    private ModelAnimation animation() {
        ModelCuboid model = ModelClient.draft(); return model == null ? ModelAnimation.NONE : model.animation();
    }
    /**
     * Falls back to a new empty clip when nothing is selected. Callers can read durations and
     * channels without a null check, and changeClip passes any edit through animation().replace.
     */
    private ModelAnimation.Clip clip() {
        ModelAnimation.Clip value = animation().selected();
        return value != null ? value : ModelAnimation.Clip.empty("Animation");
    }

    /**
     * Lays out the screen in scaled units. Example: a 640x400 window gives scale min(1, 0.8, 0.8)
     * = 0.8, so w = 800 and h = 500. With the default timelineHeight of 220, bottom = 280 and rows
     * = 344. A window larger than 800x500 keeps scale at 1.
     */
    @Override protected void m_7856_() {
        // Drops cursor, camera, gizmo and held-key state so a new layout pass never starts inside
        // an old drag or look.
        cursor.clear(); camera.reset(); gizmo.finish(true);
        held.clear(); orbit = false; look = false; editable.clear();
        scale = Math.min(1.0, Math.min(f_96543_ / 800.0, f_96544_ / 500.0));
        w = (int) (f_96543_ / scale); h = (int) (f_96544_ / scale);
        right = inspector ? w - 204 : w - 8; bottom = Math.max(150, h - timelineHeight);
        rows = bottom + 64;
        button(8, 5, 76, "model", () -> { if (ready()) f_96541_.m_91152_(parent); });
        // Its f_93623_ flag is cleared, which the custom draw code uses to render it in MUTED.
        button(88, 5, 94, "title", () -> {}).f_93623_ = false;
        button(w - 222, 5, 68, "apply", () -> { if (ready()) ModelClient.apply(); });
        // Discard also drops the unkeyed pose and stops playback, so sync reloads working from the
        // restored clip.
        button(w - 150, 5, 68, "discard", () -> { poseDirty = false; playing = false; ModelClient.discard(); sync(); });
        button(w - 78, 5, 70, "exit", this::requestClose);
        button(8, 32, 48, "move", () -> gizmo.tool(WorldLayoutGizmo.Tool.MOVE));
        button(60, 32, 48, "rotate", () -> gizmo.tool(WorldLayoutGizmo.Tool.ROTATE));
        button(112, 32, 48, "scale", () -> gizmo.tool(WorldLayoutGizmo.Tool.SCALE));
        button(170, 32, 100, "insert", () -> insert(-1));
        // Turning auto-key on while the pose is dirty keys all nine channels at once.
        auto = button(274, 32, 96, "auto", () -> { autoKey = !autoKey; if (autoKey && poseDirty) insert(-1); });
        button(374, 32, 96, "sync_scene", this::syncScene);
        // Flipping inspector changes right and whether the inspector fields exist; this method
        // computes both from the flag.
        button(right - 28, 32, 24, inspector ? ">" : "<", () -> { inspector = !inspector; m_232761_(); }, true);
        button(8, bottom + 5, 26, "|<", () -> seek(0), true);
        button(38, bottom + 5, 26, "<", () -> jump(-1), true);
        play = button(68, bottom + 5, 64, "play", this::togglePlay);
        button(136, bottom + 5, 26, ">", () -> jump(1), true);
        button(166, bottom + 5, 26, ">|", () -> seek(clip().duration()), true);
        curve = button(200, bottom + 5, 80, "curves", () -> { graph = !graph; fitGraph(); });
        // Frames the view from 0 to four frames past the clip end.
        button(284, bottom + 5, 52, "fit", () -> { viewStart = 0; viewSpan = clip().duration() + 4; fitGraph(); });
        button(340, bottom + 5, 64, "reset_pose", () -> { poseDirty = false; sync(); });
        button(8, h - 42, 56, "copy", this::copy);
        button(68, h - 42, 56, "paste", this::paste);
        button(128, h - 42, 56, "delete", this::deleteKeys);
        curveType = button(188, h - 42, 96, "interpolation", this::cycleInterpolation);
        inSlope = field(328, h - 42, 60, "in", value -> slopes());
        outSlope = field(424, h - 42, 60, "out", value -> slopes());
        if (inspector) {
            int x = right + 8;
            // The name is applied only when it is non-blank, at most 32 characters and not being
            // written by sync.
            name = field(x, 80, 184, "clip_name", value -> {
                if (!syncing && !value.isBlank() && value.length() <= 32) changeClip(clip().settings(value, clip().duration(), clip().repeat(), clip().pivot()));
            });
            name.m_94199_(32);
            button(x, 104, 56, "new", this::newClip); button(x + 60, 104, 60, "next_clip", this::nextClip);
            button(x + 124, 104, 60, "remove_clip", this::removeClip);
            // The duration box has no change callback. It is applied by the "=" button, by Enter
            // while it is focused, and by ready().
            end = field(x + 66, 130, 56, "duration", value -> {});
            end.m_94199_(4);
            button(x + 126, 130, 26, "=", () -> duration(false), true).m_257544_(Tooltip.m_257550_(tr("duration_apply")));
            button(x + 158, 130, 26, "T", this::retime, true).m_257544_(Tooltip.m_257550_(tr("retime")));
            // Cycles Repeat by ordinal; % 3 wraps back to the first constant after the third.
            repeat = button(x, 154, 184, "repeat", () -> changeClip(clip().settings(clip().name(), clip().duration(),
                ModelAnimation.Repeat.values()[(clip().repeat().ordinal() + 1) % 3], clip().pivot())));
            world = button(x, 178, 184, "world", this::toggleWorld);
            speed = field(x + 66, 204, 118, "speed", value -> settings()); speed.m_94199_(6);
            for (int c = 0; c < 9; c++) {
                // Channel rows sit 20 units apart from y = 248, so channel 4 is at 328. The "*"
                // button keys only that channel.
                int channel = c, y = 248 + c * 20; values[c] = field(x + 74, y, 82, CHANNELS[c], value -> valueChanged(channel));
                values[c].m_94199_(12);
                button(x + 160, y, 24, "*", () -> insert(channel), true);
            }
            // Pivot boxes sit at x, x + 63 and x + 126, 58 wide each.
            for (int c = 0; c < 3; c++) { pivots[c] = field(x + c * 63, 458, 58, "pivot", value -> settings()); pivots[c].m_94199_(8); }
        }
        // Runs after all fields exist, because sync writes into them.
        sync();
    }
    private Button button(int x, int y, int width, String key, Runnable action) {
        return button(x, y, width, key, action, false);
    }
    /**
     * Actions are ignored while ModelClient is waiting or the gizmo is dragging, so no edit can
     * start in the middle of either.
     */
    private Button button(int x, int y, int width, String key, Runnable action, boolean literal) {
        Button button = new Button(x, y, width, 20,
            literal ? Component.m_237113_(key) : tr(key), ignored -> {
            if (!ModelClient.waiting() && !gizmo.dragging()) action.run();
        }, supplier -> supplier.get()) {
            @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + 20, m_198029_() ? -11512224 : -13091515);
                graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), 20, LINE);
                graphics.m_280137_(f_96547_, f_96547_.m_92834_(m_6035_().getString(), m_5711_() - 6),
                    m_252754_() + m_5711_() / 2, m_252907_() + 6, f_93623_ ? TEXT : MUTED);
            }
        };
        // The tooltip repeats the label, which the width-clipped draw code may cut short.
        button.m_257544_(Tooltip.m_257550_(literal ? Component.m_237113_(key) : tr(key)));
        m_142416_(button); return button;
    }
    private EditBox field(int x, int y, int width, String key, Consumer<String> changed) {
        EditBox box = new EditBox(f_96547_, x, y, width, 18, tr(key));
        // Defaults the length limit to 12; some callers lower or raise it afterwards.
        box.m_94199_(12); box.m_94151_(changed); m_142416_(box); editable.add(box); return box;
    }
    /**
     * Refuses the edit when there is no draft, a request is pending, the animation is invalid or
     * the animated model does not pass ModelClient.fits. Setting synced afterwards stops the tick
     * handler from treating this edit as a change from elsewhere.
     */
    private void edit(ModelAnimation value) {
        if (ModelClient.draft() == null || ModelClient.waiting() || !value.valid()
            || !ModelClient.fits(ModelClient.draft().animate(value))) {
            notice("invalid"); return;
        }
        ModelClient.edit(ModelClient.draft().animate(value)); synced = ModelClient.draft();
    }
    /**
     * Restarts every previewed autoplay model on a shared epoch taken from the current world time.
     * Each model is chosen, checkpointed and edited in turn, then the previous draft is chosen
     * again and the playhead returns to 0. The loop walks a copy, so choosing and editing models
     * cannot change the list it iterates.
     */
    private void syncScene() {
        if (!ready()) return;
        UUID previous = ModelClient.draft() == null ? ModelCuboid.NONE : ModelClient.draft().id();
        long epoch = f_96541_.f_91073_.m_46467_();
        for (ModelCuboid model : List.copyOf(ModelClient.previewModels())) {
            if (!model.animation().autoplay()) continue;
            ModelClient.choose(model.id()); ModelClient.checkpoint();
            ModelAnimation value = model.animation();
            ModelClient.edit(model.animate(new ModelAnimation(value.clips(), value.active(), true, value.speed(), epoch)));
        }
        ModelClient.choose(previous); frame = 0; sync();
    }
    /**
     * Ignores calls made during sync and edits that change nothing. The checkpoint is taken before
     * edit so an undo restores the clip as it was.
     */
    private void changeClip(ModelAnimation.Clip value) {
        if (syncing) return;
        ModelAnimation next = animation().replace(value);
        if (next.equals(animation())) return;
        if (!next.valid()) { notice("invalid"); return; }
        ModelClient.checkpoint(); edit(next);
    }
    /**
     * Appends a clip named after its one-based position, makes it active and turns autoplay off,
     * within MAX_CLIPS.
     */
    private void newClip() {
        if (!ready() || ModelClient.draft() == null) return;
        ModelAnimation value = animation();
        if (value.clips().size() >= ModelAnimation.MAX_CLIPS) { notice("limit"); return; }
        ArrayList<ModelAnimation.Clip> clips = new ArrayList<>(value.clips());
        clips.add(ModelAnimation.Clip.empty("Animation " + (clips.size() + 1)));
        ModelClient.checkpoint(); edit(new ModelAnimation(clips, clips.size() - 1, false, value.speed(), value.epoch()));
        frame = 0; selected.clear(); sync();
    }
    private void nextClip() {
        if (!ready() || animation().clips().isEmpty()) return;
        ModelAnimation value = animation(); ModelClient.checkpoint();
        // The active index wraps: with three clips, active 2 moves to 0.
        edit(new ModelAnimation(value.clips(), (value.active() + 1) % value.clips().size(),
            value.autoplay(), value.speed(), value.epoch())); frame = 0; selected.clear(); sync();
    }
    /**
     * Deletes the active clip and clamps the new active index. Removing index 2 of 3 leaves active
     * min(2, 1) = 1; removing the only clip gives max(0, min(0, -1)) = 0 on an empty list.
     */
    private void removeClip() {
        if (!ready() || animation().clips().isEmpty()) return;
        ModelAnimation value = animation();
        ArrayList<ModelAnimation.Clip> clips = new ArrayList<>(value.clips());
        clips.remove(value.active());
        ModelClient.checkpoint(); edit(new ModelAnimation(clips,
            Math.max(0, Math.min(value.active(), clips.size() - 1)), false, value.speed(), value.epoch()));
        frame = 0; selected.clear(); sync();
    }
    /**
     * Rebuilds the active clip from the name, speed and pivot fields while keeping its duration.
     * Any box that fails to parse leaves the model unchanged.
     */
    private void settings() {
        if (syncing || !inspector || ModelClient.draft() == null) return;
        try {
            int length = clip().duration();
            double speedValue = Double.parseDouble(speed.m_94155_());
            Vec3 pivot = new Vec3(Double.parseDouble(pivots[0].m_94155_()),
                Double.parseDouble(pivots[1].m_94155_()), Double.parseDouble(pivots[2].m_94155_()));
            ModelAnimation previous = animation();
            ModelAnimation next = previous.replace(clip().settings(name.m_94155_(), length, clip().repeat(), pivot));
            next = new ModelAnimation(next.clips(), next.active(), next.autoplay(), speedValue, next.epoch());
            if (!next.valid() || next.equals(previous)) return;
            // Keeps the playhead inside the clip after the change.
            ModelClient.checkpoint(); edit(next); frame = Math.min(frame, length);
        } catch (NumberFormatException | NullPointerException ignored) {}
    }
    private void retime() { duration(true); }
    // Applies the typed duration; with retime the keys and slopes are scaled to the new length
    private void duration(boolean retime) {
        // Refuses while a pose is unkeyed, because changing the length would move where that pose
        // lands.
        if (poseDirty || ModelClient.draft() == null || ModelClient.waiting()) return;
        try {
            int value = Integer.parseInt(end.m_94155_());
            if (value < 1 || value > ModelAnimation.MAX_FRAME) { notice("invalid"); return; }
            if (value == clip().duration()) return;
            // Example for retiming 40 to 60 frames: ratio 1.5, a key at frame 10 moves to 15, and
            // a slope of 2 becomes 1.333, because the same value change now spans more frames.
            double ratio = value / (double) clip().duration();
            List<List<ModelAnimation.Key>> channels = retime ? clip().channels().stream().map(keys -> keys.stream()
                .map(key -> new ModelAnimation.Key((int) Math.round(key.frame() * ratio), key.value(),
                    key.interpolation(), key.incoming() / ratio, key.outgoing() / ratio)).toList()).toList()
                : clip().channels();
            ModelAnimation.Clip next = new ModelAnimation.Clip(clip().name(), value, clip().repeat(), clip().pivot(), channels);
            // Rounding can put two keys on one frame. Shrinking 40 to 20 maps frames 3 and 4 to
            // round(1.5) = 2 and round(2.0) = 2, which makes the clip invalid.
            if (!next.valid()) { notice("key_collision"); return; }
            changeClip(next);
            // The playhead is scaled only when retiming and is capped at the new length.
            frame = Math.min(value, Math.round(frame * (retime ? ratio : 1)));
            sync();
        } catch (NumberFormatException ignored) { notice("invalid"); }
    }
    /**
     * Returns true when the inspector is hidden, because no inspector fields exist then.
     */
    private boolean validFields() {
        if (!inspector || ModelClient.draft() == null) return true;
        try {
            // Every inspector field must match the model. Speed, pivot and channel values use a
            // 1e-4 tolerance because they are shown to four decimals.
            return Integer.parseInt(end.m_94155_()) == clip().duration()
                && Math.abs(Double.parseDouble(speed.m_94155_()) - animation().speed()) < 1e-4
                && name.m_94155_().equals(clip().name())
                && new Vec3(Double.parseDouble(pivots[0].m_94155_()),
                    Double.parseDouble(pivots[1].m_94155_()), Double.parseDouble(pivots[2].m_94155_()))
                    .m_82554_(clip().pivot()) < 1e-4
                && IntStream.range(0, 9).allMatch(c -> Math.abs(Double.parseDouble(values[c].m_94155_()) - working[c]) < 1e-4);
        } catch (NumberFormatException ignored) { return false; }
    }
    /**
     * Gate for most actions. It refuses during a gizmo drag, a pending request or an unkeyed pose,
     * applies a typed duration, then demands that every field match the model. Success also stops
     * playback. duration(false) runs before validFields so a typed but not yet applied length
     * counts as valid.
     */
    private boolean ready() {
        if (gizmo.dragging() || ModelClient.waiting()) return false;
        if (poseDirty) { notice("unkeyed"); return false; }
        if (inspector) duration(false);
        if (!validFields()) { notice("invalid"); return false; }
        playing = false; return true;
    }
    /**
     * Only decorative models can play in the world: no collision and a NONE function kind, with at
     * least one key. The epoch is set back by frame / speed so world playback starts at the
     * current frame; at frame 20 and speed 2 it is 10 below the current world time.
     */
    private void toggleWorld() {
        if (!ready() || ModelClient.draft() == null) return;
        ModelCuboid model = ModelClient.draft();
        if (model.collision() || model.function().kind() != ModelFunction.Kind.NONE) { notice("decorative"); return; }
        if (!clip().keyed()) { notice("need_keys"); return; }
        ModelAnimation value = animation(); ModelClient.checkpoint();
        edit(new ModelAnimation(value.clips(), value.active(), !value.autoplay(), value.speed(),
            f_96541_.f_91073_.m_46467_() - (long) (frame / value.speed())));
        sync();
    }
    /**
     * Validates the typed value as a key at the current frame before accepting it. A valid value
     * marks the pose dirty and, with auto-key on, keys that channel right away.
     */
    private void valueChanged(int channel) {
        if (syncing || ModelClient.draft() == null || ModelClient.waiting()) return;
        try {
            double value = Double.parseDouble(values[channel].m_94155_());
            ModelAnimation.Key key = new ModelAnimation.Key((int) frame, value, interpolation, 0, 0);
            if (!key.valid(channel, clip().duration())) return;
            working[channel] = value; this.channel = channel; poseDirty = true; playing = false;
            if (autoKey) insert(channel);
            fitGraph();
        } catch (NumberFormatException ignored) {}
    }
    /**
     * A negative argument keys all nine channels, otherwise only the given one, at the rounded
     * playhead; the new keys become the selection. After keying one channel, poseDirty stays true
     * if any other channel still differs from the clip, for example a location still moved on
     * another axis.
     */
    private void insert(int only) {
        if (ModelClient.draft() == null || ModelClient.waiting()) return;
        playing = false; ModelAnimation.Clip value = clip(); int time = (int) Math.round(frame); selected.clear();
        for (int c = 0; c < 9; c++) if (only < 0 || c == only) {
            value = value.with(c, new ModelAnimation.Key(time, working[c], interpolation, 0, 0));
            selected.add(new Point(c, time));
        }
        changeClip(value);
        // poseDirty is cleared when all channels were keyed. When only one channel was keyed, it
        // stays true if any channel still differs from the clip by more than 1e-5.
        poseDirty = only >= 0 && IntStream.range(0, 9).anyMatch(c -> Math.abs(working[c] - clip().value(c, time)) > 1e-5);
        syncSlopes(); fitGraph();
    }
    /**
     * Converts the gizmo's cuboid into channel values relative to the draft: location is the
     * difference of world points at the pivot, rotation is the plain difference, and scale is the
     * size ratio per axis (base size 2, new size 3 gives 1.5). If any channel fails Key.valid, the
     * whole pose is dropped.
     */
    private void acceptPose(ModelCuboid value) {
        ModelCuboid base = ModelClient.draft(); if (base == null) return;
        Vec3 pos = value.world(clip().pivot()).m_82546_(base.world(clip().pivot()));
        Vec3 rot = value.rotation().m_82546_(base.rotation());
        Vec3 scl = value.size().m_82542_(1 / base.size().f_82479_, 1 / base.size().f_82480_, 1 / base.size().f_82481_);
        double[] next = {pos.f_82479_, pos.f_82480_, pos.f_82481_, rot.f_82479_, rot.f_82480_, rot.f_82481_,
            scl.f_82479_, scl.f_82480_, scl.f_82481_};
        for (int c = 0; c < 9; c++) if (!new ModelAnimation.Key((int) frame, next[c], interpolation, 0, 0).valid(c, clip().duration())) return;
        System.arraycopy(next, 0, working, 0, 9);
        poseDirty = IntStream.range(0, 9).anyMatch(c -> Math.abs(working[c] - clip().value(c, frame)) > 1e-5);
        refreshValues();
    }
    /**
     * Pose shown for any previewed model. The drafted model gets selectedPose. Others play their
     * own selected clip on this screen's clock, scaled by their own speed. Example: frame 30 at
     * speed 1.5 gives clock 20, so a model with speed 2 samples frame 40. When paused, that frame
     * is capped at the model's clip duration; during playback value.frame maps it.
     */
    public ModelCuboid pose(ModelCuboid model) {
        ModelCuboid edited = ModelClient.draft();
        if (edited != null && model.id().equals(edited.id())) return selectedPose();
        ModelAnimation.Clip value = model.animation().selected();
        double clock = playing ? playClock : frame / animation().speed();
        return value == null ? model : value.pose(model, playing
            ? value.frame(clock * model.animation().speed()) : Math.min(clock * model.animation().speed(), value.duration()));
    }
    private ModelCuboid selectedPose() {
        ModelCuboid model = ModelClient.draft(); if (model == null) return null;
        ModelAnimation.Clip value = clip();
        // A dirty pose is overlaid as keys at the rounded playhead on a local copy of the clip, so
        // the viewport shows it without changing the model.
        if (poseDirty) for (int c = 0; c < 9; c++) value = value.with(c, new ModelAnimation.Key((int) Math.round(frame), working[c], interpolation, 0, 0));
        return value.pose(model, poseDirty ? Math.round(frame) : frame);
    }
    /**
     * Goes through ready(), so seeking stops playback and is refused while a pose is unkeyed. The
     * target is rounded and clamped to 0..duration.
     */
    private void seek(double value) {
        if (!ready()) return;
        frame = Math.max(0, Math.min(clip().duration(), Math.round(value))); sync();
    }
    /**
     * Finds the nearest key in any channel before or after the playhead, falling back to 0 or the
     * clip end. With keys at 0, 10 and 25 and the playhead at 12, stepping back goes to 10 and
     * stepping forward to 25.
     */
    private void jump(int step) {
        double target = step < 0 ? 0 : clip().duration();
        for (List<ModelAnimation.Key> keys : clip().channels()) for (ModelAnimation.Key key : keys) {
            if (step < 0 && key.frame() < frame) target = Math.max(target, key.frame());
            else if (step > 0 && key.frame() > frame) target = Math.min(target, key.frame());
        }
        seek(target);
    }
    private void togglePlay() {
        // Pausing rounds the playhead so key edits land on a whole frame.
        if (playing) { playing = false; frame = Math.round(frame); sync(); return; }
        if (!ready() || !clip().keyed()) { notice("need_keys"); return; }
        // Starting at or past the end restarts from frame 0.
        m_7522_(null); if (frame >= clip().duration()) frame = 0;
        playClock = frame / animation().speed(); playing = true;
    }
    /**
     * Reloads the working pose (unless it is dirty) and the inspector fields from the model.
     * syncing is set so the change callbacks fired by these writes do nothing.
     */
    private void sync() {
        synced = ModelClient.draft();
        if (!poseDirty) for (int c = 0; c < 9; c++) working[c] = clip().value(c, frame);
        syncing = true; refreshValues();
        if (inspector) {
            name.m_94144_(clip().name()); end.m_94144_(Integer.toString(clip().duration()));
            speed.m_94144_(format(animation().speed()));
            Vec3 pivot = clip().pivot(); pivots[0].m_94144_(format(pivot.f_82479_));
            pivots[1].m_94144_(format(pivot.f_82480_)); pivots[2].m_94144_(format(pivot.f_82481_));
        }
        syncing = false; syncSlopes();
    }
    private void refreshValues() {
        // Saves and restores syncing instead of clearing it, because sync calls this with the flag
        // already set.
        boolean old = syncing; syncing = true;
        if (inspector) for (int c = 0; c < 9; c++) values[c].m_94144_(format(working[c])); syncing = old;
    }
    /**
     * Four decimals with trailing zeros and a bare point removed: 1.5 becomes "1.5", 2.0 becomes
     * "2." and then "2", and 0 becomes "0".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    private void copy() {
        // Selected points without a matching key, for example after an undo, are dropped. The rest
        // are ordered by frame.
        clipboard = selected.stream().sorted(Comparator.comparingInt(Point::frame)).map(point -> clip().channels()
            .get(point.channel).stream().filter(key -> key.frame() == point.frame).findFirst()
            .map(key -> new Copied(point.channel, key)).orElse(null)).filter(Objects::nonNull).toList();
    }
    /**
     * Places copied keys relative to the earliest one, starting at the rounded playhead. Keys
     * copied from 10 and 14 and pasted at 30 land on 30 and 34. If any key would fall past the
     * clip end, nothing is pasted.
     */
    private void paste() {
        if (clipboard.isEmpty() || !ready()) return;
        int first = clipboard.get(0).key.frame(); ModelAnimation.Clip next = clip();
        Set<Point> inserted = new HashSet<>();
        for (Copied item : clipboard) {
            int time = (int) Math.round(frame) + item.key.frame() - first;
            if (time > next.duration()) { notice("invalid"); return; }
            ModelAnimation.Key key = item.key;
            next = next.with(item.channel, new ModelAnimation.Key(time, key.value(), key.interpolation(), key.incoming(), key.outgoing()));
            inserted.add(new Point(item.channel, time));
        }
        changeClip(next); selected.clear(); selected.addAll(inserted); sync();
    }
    private void deleteKeys() {
        if (!ready()) return;
        ModelAnimation.Clip next = clip();
        // Builds the set of selected frames per channel and removes them one channel at a time.
        for (int c = 0; c < 9; c++) { int channel = c; next = next.without(c, selected.stream().filter(point -> point.channel == channel)
            .map(Point::frame).collect(Collectors.toSet())); }
        changeClip(next); selected.clear(); sync();
    }
    /**
     * Steps through the four Interpolation constants and applies the new one to each selected key,
     * keeping its slopes. With nothing selected it only changes the mode for future keys.
     */
    private void cycleInterpolation() {
        interpolation = ModelAnimation.Interpolation.values()[(interpolation.ordinal() + 1) % 4];
        ModelAnimation.Clip next = clip(); for (Point point : selected) for (ModelAnimation.Key key : clip()
            .channels().get(point.channel)) if (key.frame() == point.frame)
            next = next.with(point.channel, new ModelAnimation.Key(key.frame(), key.value(), interpolation, key.incoming(), key.outgoing()));
        if (!selected.isEmpty()) changeClip(next); syncSlopes();
    }
    private void syncSlopes() {
        // Slope fields show a key only when exactly one is selected; otherwise they show 0.
        syncing = true; Point point = selected.size() == 1 ? selected.iterator().next() : null;
        ModelAnimation.Key key = point == null ? null : clip().channels().get(point.channel).stream()
            .filter(value -> value.frame() == point.frame).findFirst().orElse(null);
        if (key != null) interpolation = key.interpolation();
        inSlope.m_94144_(key == null ? "0" : format(key.incoming()));
        outSlope.m_94144_(key == null ? "0" : format(key.outgoing())); syncing = false;
    }
    /**
     * Typing a slope turns the single selected key into BEZIER with both typed slopes. A box that
     * fails to parse leaves the key unchanged.
     */
    private void slopes() {
        if (syncing || selected.size() != 1) return;
        try {
            Point point = selected.iterator().next();
            ModelAnimation.Key key = clip().channels().get(point.channel).stream()
                .filter(value -> value.frame() == point.frame).findFirst().orElse(null);
            if (key == null) return;
            changeClip(clip().with(point.channel, new ModelAnimation.Key(key.frame(), key.value(),
                ModelAnimation.Interpolation.BEZIER, Double.parseDouble(inSlope.m_94155_()), Double.parseDouble(outSlope.m_94155_()))));
        } catch (NumberFormatException ignored) {}
    }
    // Samples the current channel over the clip to fit the curve view vertically
    private void fitGraph() {
        graphLow = Double.POSITIVE_INFINITY; graphHigh = Double.NEGATIVE_INFINITY;
        // Takes 101 samples, from frame 0 to the clip end inclusive.
        for (int i = 0; i <= 100; i++) { double value = clip().value(channel, clip().duration() * i / 100.0);
            graphLow = Math.min(graphLow, value); graphHigh = Math.max(graphHigh, value); }
        // The margin is 20% of the range with a floor of 0.2: values 0..10 widen to -2..12. A flat
        // channel still gets a height of 0.4, which keeps gy from dividing by zero.
        double margin = Math.max(0.2, (graphHigh - graphLow) * 0.2); graphLow -= margin; graphHigh += margin;
    }
    /**
     * Maps a frame to x on the track that starts at 120 and is right - 126 wide. With viewStart 0,
     * viewSpan 80 and right 596, frame 40 lands at 120 + 0.5 * 470 = 355. time is the inverse.
     */
    private double tx(double value) { return 120 + (value - viewStart) / viewSpan * (right - 126); }
    private double time(double value) { return viewStart + (value - 120) / (right - 126) * viewSpan; }
    /**
     * Maps a value to y, with graphLow at h - 52 and graphHigh at rows; graphValue is the inverse.
     */
    private double gy(double value) { return h - 52 - (value - graphLow) / (graphHigh - graphLow) * (h - 52 - rows); }
    private double graphValue(double y) { return graphLow + (h - 52 - y) / (h - 52 - rows) * (graphHigh - graphLow); }
    /**
     * Draws a line as 1x1 fills, one step per unit of length. A segment wholly above rows or below
     * h - 48 is skipped; otherwise its ends are clamped into that band.
     */
    private void line(GuiGraphics graphics, double x, double y, double x2, double y2, int color) {
        if ((y < rows && y2 < rows) || (y > h - 48 && y2 > h - 48)) return;
        y = Math.max(rows, Math.min(h - 48, y)); y2 = Math.max(rows, Math.min(h - 48, y2));
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x, y2 - y)));
        for (int i = 0; i <= steps; i++) graphics.m_280509_((int) (x + (x2 - x) * i / steps),
            (int) (y + (y2 - y) * i / steps), (int) (x + (x2 - x) * i / steps) + 1,
            (int) (y + (y2 - y) * i / steps) + 1, color);
    }
    private void text(GuiGraphics g, String value, int x, int y, int width, int color) {
        // Clips the string to the width and never passes a negative width.
        g.m_280056_(f_96547_, f_96547_.m_92834_(value, Math.max(0, width)), x, y, color, false);
    }
    /**
     * Draws the scissored 3D viewport in raw screen coordinates first, then scales the pose so
     * every panel below uses layout units. x and y are the mouse position in those units.
     */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280588_((int) (166 * scale), (int) (58 * scale), (int) (right * scale), (int) (bottom * scale));
        gizmo.render(g, mx, my); g.m_280262_(); g.m_280618_(); g.m_280168_().m_85836_();
        g.m_280168_().m_85841_((float) scale, (float) scale, 1); int x = (int) (mx / scale), y = (int) (my / scale);
        g.m_280509_(0, 0, w, 58, BG); g.m_280509_(0, 58, 164, bottom, PANEL);
        g.m_280509_(0, bottom, right, h - 20, BG); g.m_280509_(0, h - 20, w, h, -14671321);
        text(g, tr("parts").getString(), 8, 66, 145, MUTED);
        List<ModelCuboid> models = List.copyOf(ModelClient.previewModels());
        // This local count shadows the rows field. The same (bottom - 112) / 22 formula limits
        // which tree rows the click handler can pick.
        int rows = Math.max(0, (bottom - 112) / 22);
        for (int i = 0; i < rows && i + treeOffset < models.size(); i++) {
            ModelCuboid model = models.get(i + treeOffset); int row = 86 + i * 22;
            boolean active = ModelClient.draft() != null && ModelClient.draft().id().equals(model.id());
            if (active) g.m_280509_(4, row - 3, 160, row + 17, -11971743);
            // The label is the selected clip name, or the mesh primitive when no clip is selected,
            // followed by the first four characters of the id.
            text(g, (model.animation().selected() == null ? model.mesh().primitive() : model.animation().selected().name())
                + "  " + model.id().toString().substring(0, 4), 10, row, 145, active ? TEXT : MUTED);
        }
        if (models.isEmpty()) text(g, tr("empty").getString(), 8, 90, 145, MUTED);
        text(g, String.format(Locale.ROOT, "%d / %d  |  %.2f s", (int) frame,
            clip().duration(), frame / ModelAnimation.FPS), 414, bottom + 11, Math.max(0, right - 420), TEXT);
        text(g, tr("fps").getString(), 8, bottom + 34, 106, MUTED);
        g.m_280588_((int) (120 * scale), (int) ((bottom + 28) * scale), (int) (right * scale), (int) ((h - 48) * scale));
        // Grid step is the power of ten at or below viewSpan / 8, multiplied by 5 if more than 16
        // lines would show. A span of 80 gives 10. A span of 500 gives 10 at first, but 50 lines
        // is too many, so it becomes 50.
        int step = Math.max(1, (int) Math.pow(10, Math.floor(Math.log10(viewSpan / 8))));
        if (viewSpan / step > 16) step *= 5; int first = (int) (Math.floor(viewStart / step) * step);
        for (int time = first; time <= viewStart + viewSpan; time += step) {
            int sx = (int) tx(time); g.m_280509_(sx, bottom + 48, sx + 1, h - 48, -13157566);
            text(g, Integer.toString(time), sx + 3, bottom + 35, 60, MUTED);
        }
        if (graph) {
            // Four grid lines split the fitted range into thirds.
            for (int i = 0; i < 4; i++) { double value = graphLow + (graphHigh - graphLow) * i / 3;
                int py = (int) gy(value); g.m_280509_(120, py, right, py + 1, LINE); text(g, format(value), 123, py - 9, 72, MUTED); }
            double previous = clip().value(channel, viewStart);
            // Samples the curve once per pixel column and joins neighbouring samples.
            for (int px = 121; px < right; px++) { double value = clip().value(channel, time(px));
                line(g, px - 1, gy(previous), px, gy(value), ACCENT); previous = value; }
            ModelAnimation.Key key = selectedKey();
            // Slope handles sit viewSpan / 12 frames on each side of the key, raised by that
            // distance times the slope. The click handler tests the same points.
            if (key != null) { double span = viewSpan / 12;
                for (int side : new int[] {-1, 1}) { double slope = side < 0 ? key.incoming() : key.outgoing(), hx = tx(key.frame() + side * span), hy = gy(key.value() + side * span * slope);
                    line(g, tx(key.frame()), gy(key.value()), hx, hy, -7627080); g.m_280637_((int) hx - 3, (int) hy - 3, 7, 7, TEXT); }
            }
        }
        // Each of the nine channel rows gets an equal share of the track height, at least 10
        // units.
        int height = Math.max(10, (h - 50 - this.rows) / 9);
        for (int c = 0; c < 9; c++) for (ModelAnimation.Key key : clip().channels().get(c)) {
            if (graph && c != channel) continue;
            int px = (int) tx(key.frame()), py = graph ? (int) gy(key.value()) : this.rows + c * height + height / 2;
            boolean chosen = selected.contains(new Point(c, key.frame())); diamond(g, px, py, chosen ? -10348 : -7300695);
        }
        int timeX = (int) tx(frame); g.m_280509_(timeX, bottom + 28, timeX + 1, h - 48, -8803873); g.m_280509_(timeX - 3, bottom + 28, timeX + 4, bottom + 32, -8803873);
        if (box) g.m_280637_((int) Math.min(dragX, x), (int) Math.min(dragY, y), (int) Math.abs(x - dragX) + 1, (int) Math.abs(y - dragY) + 1, ACCENT);
        g.m_280262_(); g.m_280618_();
        if (graph) { text(g, CHANNELS[channel], 8, this.rows, 106, ACCENT); text(g, interpolation.name(), 8, this.rows + 18, 106, MUTED); }
        else for (int c = 0; c < 9; c++) { int row = this.rows + c * height; if (channel == c) g.m_280509_(0, row, 118, row + height, -12828342);
            text(g, CHANNELS[c], 8, row + 2, 105, c % 3 == 0 ? -1993586 : c % 3 == 1 ? -5452394 : -6703137); }
        text(g, "In", 308, h - 36, 20, MUTED); text(g, "Out", 398, h - 36, 25, MUTED);
        if (inspector) {
            g.m_280509_(right, 58, w, h - 20, PANEL); int x0 = right + 8;
            text(g, tr("clip").getString(), x0, 66, 184, MUTED);
            text(g, tr("duration").getString(), x0, 135, 63, MUTED); text(g, tr("speed").getString(), x0, 209, 63, MUTED);
            text(g, tr("relative").getString(), x0, 232, 185, ACCENT);
            for (int c = 0; c < 9; c++) text(g, CHANNELS[c], x0, 254 + c * 20, 71, TEXT);
            text(g, tr("pivot").getString(), x0, 442, 184, MUTED);
        }
        // Widgets are drawn here with the scaled mouse position so they line up with the scaled
        // layout.
        for (GuiEventListener child : m_6702_()) if (child instanceof AbstractWidget widget) widget.m_88315_(g, x, y, partial);
        // An unkeyed pose replaces the status line with a warning in ACCENT.
        text(g, poseDirty ? tr("unkeyed").getString() : ModelClient.status().getString(), 8, h - 14, w - 16, poseDirty ? ACCENT : MUTED);
        g.m_280262_(); g.m_280168_().m_85849_();
    }
    private static void diamond(GuiGraphics g, int x, int y, int color) {
        // Draws a seven-row diamond whose half-width shrinks from 3 at the centre to 0 at the
        // tips.
        for (int i = -3; i <= 3; i++) { int r = 3 - Math.abs(i); g.m_280509_(x - r, y + i, x + r + 1, y + i + 1, color); }
    }

    /**
     * Closes when the world layout client is inactive or model mode is off. A draft changed
     * elsewhere triggers a resync, and the unkeyed pose is dropped only when the draft became a
     * different model. Fields are disabled while nothing is drafted, a request is pending or
     * playback runs.
     */
    @Override public void m_86600_() {
        if (!WorldLayoutClient.active() || !ModelClient.mode()) { f_96541_.m_91152_(null); return; }
        if (!Objects.equals(synced, ModelClient.draft())) {
            if (synced == null || ModelClient.draft() == null || !synced.id().equals(ModelClient.draft().id()))
                poseDirty = false;
            sync();
        }
        for (EditBox field : editable) { field.m_94120_(); field.f_93623_ = ModelClient.draft() != null && !ModelClient.waiting() && !playing; }
        play.m_93666_(tr(playing ? "pause" : "play")); auto.m_93666_(tr(autoKey ? "auto_on" : "auto"));
        curve.m_93666_(tr(graph ? "timeline" : "curves")); curveType.m_93666_(Component.m_237113_(interpolation.name()));
        if (inspector) { repeat.m_93666_(tr("repeat." + clip().repeat().name().toLowerCase(Locale.ROOT)));
            world.m_93666_(tr(animation().autoplay() ? "world_on" : "world")); }
    }
    /**
     * Per-frame camera and playback update. When f_96541_.m_91302_() is false it drops held keys,
     * look, orbit, cursor and gizmo state and resets the camera.
     */
    public void cameraFrame(double delta) {
        if (WorldLayoutClient.closing() || f_96541_.f_91074_ == null) return;
        if (!f_96541_.m_91302_()) { held.clear(); orbit = false; look = false; cursor.clear(); gizmo.finish(true); camera.reset(); return; }
        cursor.flush(); Vec3 motion = Vec3.f_82478_;
        // W/S move along the view direction, D/A along the camera's right, and E or Space up with
        // Q down. The summed vector is normalised to length 12, or 36 when m_96638_() holds.
        if (look) { motion = f_96541_.f_91074_.m_20154_().m_82490_(key(GLFW.GLFW_KEY_W) - key(GLFW.GLFW_KEY_S))
                .m_82549_(camera.right().m_82490_(key(GLFW.GLFW_KEY_D) - key(GLFW.GLFW_KEY_A))).m_82520_(0, key(GLFW.GLFW_KEY_E) + key(GLFW.GLFW_KEY_SPACE) - key(GLFW.GLFW_KEY_Q), 0);
            if (motion.m_82556_() > 0) motion = motion.m_82541_().m_82490_(m_96638_() ? 36 : 12); }
        camera.frame(delta, motion);
        if (playing) {
            // playClock advances by delta times FPS, and clip().frame maps the speed-scaled clock
            // to a frame. A ONCE clip stops at its end, while the working pose and fields follow
            // the playhead.
            playClock += delta * ModelAnimation.FPS; frame = clip().frame(playClock * animation().speed());
            if (clip().repeat() == ModelAnimation.Repeat.ONCE && frame >= clip().duration()) playing = false;
            for (int c = 0; c < 9; c++) working[c] = clip().value(c, frame); refreshValues();
        }
    }
    private int key(int code) { return held.contains(code) ? 1 : 0; }
    /**
     * Viewport area: right of the part tree, below the toolbars, above the timeline.
     */
    private boolean viewport(double x, double y) { return x >= 164 && x < right && y >= 58 && y < bottom; }
    /**
     * Keeps the raw position and forwards a scaled one.
     */
    @Override public void m_94757_(double x, double y) { mouseX = x; mouseY = y; super.m_94757_(x / scale, y / scale); }
    /**
     * Clicks are handled in order: timeline resize grip, widgets, part tree, timeline, then
     * viewport. Each region returns true so later regions never see the click.
     */
    @Override public boolean m_6375_(double rawX, double rawY, int button) {
        double x = rawX / scale, y = rawY / scale;
        if (ModelClient.waiting()) return true;
        // A left click within 3 units of the timeline's top edge starts resizing it.
        if (button == 0 && x < right && Math.abs(y - bottom) < 3) { resizing = true; return true; }
        if (super.m_6375_(x, y, button)) return true; m_7522_(null);
        // Rows are drawn at 86 + i*22 with a highlight from 3 above, so y - 83 maps the highlight
        // band to its row. Only the (bottom - 112) / 22 rows that render draws can be picked.
        if (x < 164 && y >= 86 && y < bottom && button == 0) { int row = treeOffset + (int) ((y - 83) / 22);
            List<ModelCuboid> models = List.copyOf(ModelClient.previewModels());
            // Picking a part needs ready(), so an unkeyed pose blocks switching models.
            if (row >= 0 && row < models.size() && row - treeOffset < (bottom - 112) / 22 && ready()) { ModelClient.choose(models.get(row).id()); selected.clear(); sync(); }
            return true;
        }
        // Timeline band between its ruler and the bottom toolbar. A middle click pans; any other
        // button except left is swallowed.
        if (y >= bottom + 28 && y < h - 48 && x < right) {
            if (button == 2) { pan = true; lastTimelineX = x; return true; }
            if (button != 0 || !ready()) return true;
            // Clicking a channel label picks that row. With rows 344 and a row height of 17, y =
            // 400 gives (400 - 344) / 17 = 3, Rotation X.
            if (x < 120) { if (!graph) { channel = Math.min(8, Math.max(0, (int) ((y - rows) / Math.max(10, (h - 50 - rows) / 9)))); fitGraph(); } return true; }
            if (graph && selectedKey() != null) { ModelAnimation.Key key = selectedKey();
                // A handle is grabbed when the click is within 7 units of its drawn position.
                double span = viewSpan / 12; for (int side : new int[] {-1, 1}) if (Math.hypot(x - tx(key.frame() + side * span), y - gy(key.value() + side * span * (side < 0 ? key.incoming() : key.outgoing()))) < 7) {
                    handleDrag = side; return true; } }
            Point point = findKey(x, y);
            // Clicking a key selects it; it is added to the selection when m_96638_() holds or the
            // key is already selected. The move is applied on release.
            if (point != null) { if (!m_96638_() && !selected.contains(point)) selected.clear(); selected.add(point); channel = point.channel; keyDrag = true; dragX = x; dragY = y; syncSlopes(); return true; }
            // With m_96638_() held, a click on empty track starts a box selection.
            if (m_96638_() && y >= rows) { box = true; dragX = x; dragY = y; return true; }
            // A click on empty track clears the selection and scrubs the playhead.
            selected.clear(); scrubbing = true; seek(time(x)); return true;
        }
        if (viewport(x, y)) {
            if (button == 1) { look = true; return true; }
            if (button == 2) { orbit = true; return true; }
            // The gizmo gets the first chance at a left click. Otherwise the nearest model hit by
            // the ray within 128 units is chosen; if none is hit, ModelCuboid.NONE is chosen.
            if (button == 0) { playing = false; if (gizmo.begin(rawX, rawY)) return true;
                if (ready()) { WorldLayoutClient.Ray ray = WorldLayoutClient.ray(rawX, rawY); if (ray != null) { UUID nearest = ModelCuboid.NONE; double distance = 128;
                    for (ModelCuboid model : ModelClient.previewModels()) { double hit = pose(model).intersect(ray.origin(), ray.direction());
                        if (hit < distance) { distance = hit; nearest = model.id(); } } ModelClient.choose(nearest); selected.clear(); sync(); } } return true; }
        }
        return false;
    }
    /**
     * Returns the first key, in channel order, whose drawn centre lies within 6 units on both
     * axes.
     */
    private Point findKey(double x, double y) {
        int height = Math.max(10, (h - 50 - rows) / 9);
        for (int c = 0; c < 9; c++) { if (graph && c != channel) continue;
            for (ModelAnimation.Key key : clip().channels().get(c)) { double px = tx(key.frame()), py = graph ? gy(key.value()) : rows + c * height + height / 2;
                if (Math.abs(px - x) < 6 && Math.abs(py - y) < 6) return new Point(c, key.frame()); }
        }
        return null;
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        mouseX = x; mouseY = y;
        // Dragging the grip resizes the timeline, clamped between 200 and h - 150. The layout is
        // rebuilt so bottom and rows follow.
        if (resizing) { timelineHeight = (int) Math.max(200, Math.min(h - 150, h - y / scale)); m_232761_(); return true; }
        if (button == 0 && gizmo.dragging()) { gizmo.dragBy(dx, dy); cursor.queue(x, y); return true; }
        if (look) { camera.turn(dx * f_96541_.m_91268_().m_85449_() / 2, dy * f_96541_.m_91268_().m_85449_() / 2); cursor.queue(x, y); return true; }
        if (orbit) { camera.orbit(dx, dy, m_96638_(), selectedPose() == null
            ? f_96541_.f_91074_.m_146892_().m_82549_(f_96541_.f_91074_.m_20154_().m_82490_(8)) : selectedPose().position()); cursor.queue(x, y); return true; }
        // Converts the drag from pixels to frames over the visible span; viewStart never goes
        // below 0.
        if (pan) { viewStart = Math.max(0, viewStart - dx / scale / (right - 126) * viewSpan); return true; }
        if (scrubbing) { seek(time(x / scale)); return true; }
        // Key, box and handle drags change nothing while moving; the mouse release applies them.
        if (keyDrag || box || handleDrag != 0) return true;
        return super.m_7979_(x / scale, y / scale, button, dx / scale, dy / scale);
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        resizing = false; cursor.clear();
        if (gizmo.dragging()) { gizmo.finish(false); if (autoKey) insert(-1); }
        if (handleDrag != 0) { ModelAnimation.Key key = selectedKey();
            // The release point sets the slope from the key to the cursor. A key at frame 10 with
            // value 0, released at frame 15 and value 1, gets slope 0.2. Releases within 0.01
            // frames of the key are ignored to avoid dividing by almost zero.
            if (key != null) { double dt = time(x / scale) - key.frame();
                if (Math.abs(dt) > 0.01) { double slope = (graphValue(y / scale) - key.value()) / dt;
                    changeClip(clip().with(channel, new ModelAnimation.Key(key.frame(), key.value(), ModelAnimation.Interpolation.BEZIER,
                        handleDrag < 0 ? slope : key.incoming(), handleDrag > 0 ? slope : key.outgoing())));
                    syncSlopes(); } }
            handleDrag = 0;
        }
        // The frame shift is rounded to whole frames; values shift only in the curve view.
        if (keyDrag) { moveKeys((int) Math.round(time(x / scale) - time(dragX)), graph ? graphValue(y / scale) - graphValue(dragY) : 0); keyDrag = false; }
        // Box selection adds every key whose drawn centre falls inside the box to the current
        // selection.
        if (box) { int height = Math.max(10, (h - 50 - rows) / 9);
            for (int c = 0; c < 9; c++) for (ModelAnimation.Key key : clip().channels().get(c)) { double px = tx(key.frame()), py = graph ? gy(key.value()) : rows + c * height + height / 2;
                if (graph && c != channel) continue;
                if (px >= Math.min(dragX, x / scale) && px <= Math.max(dragX, x / scale) && py >= Math.min(dragY, y / scale) && py <= Math.max(dragY, y / scale)) selected.add(new Point(c, key.frame())); }
            box = false; syncSlopes();
        }
        pan = false; scrubbing = false; if (button == 1) { look = false; held.clear(); } if (button == 2) { orbit = false; camera.endOrbit(); }
        return super.m_6348_(x / scale, y / scale, button);
    }
    /**
     * Removes all selected keys first, so keys can move onto frames that other selected keys
     * leave. If any moved key is invalid or lands on a key that stays, the whole move is dropped.
     * Example: shifting keys at 5 and 6 by +1 works, but moving 5 onto an unselected key at 6 does
     * not.
     */
    private void moveKeys(int frames, double value) {
        if (frames == 0 && value == 0) return; ModelAnimation.Clip old = clip(); ModelAnimation.Clip next = old; Set<Point> inserted = new HashSet<>();
        for (int c = 0; c < 9; c++) { int channel = c; next = next.without(c, selected.stream().filter(point -> point.channel == channel).map(Point::frame).collect(Collectors.toSet())); }
        for (Point point : selected) for (ModelAnimation.Key key : old.channels().get(point.channel)) if (key.frame() == point.frame) {
            int time = key.frame() + frames; ModelAnimation.Key moved = new ModelAnimation.Key(time, key.value() + value,
                key.interpolation(), key.incoming(), key.outgoing());
            if (!moved.valid(point.channel, old.duration()) || next.channels().get(point.channel).stream().anyMatch(existing -> existing.frame() == time)) { notice("key_collision"); return; }
            next = next.with(point.channel, moved); inserted.add(new Point(point.channel, time));
        }
        changeClip(next); selected.clear(); selected.addAll(inserted); sync(); fitGraph();
    }
    /**
     * Returns a key only when exactly one is selected and it is on the current channel, the case
     * where slope handles apply.
     */
    private ModelAnimation.Key selectedKey() {
        if (selected.size() != 1) return null; Point point = selected.iterator().next(); if (point.channel != channel) return null;
        return clip().channels().get(channel).stream().filter(key -> key.frame() == point.frame).findFirst().orElse(null);
    }
    @Override public boolean m_6050_(double x, double y, double amount) {
        double sx = x / scale, sy = y / scale;
        // Zooms the timeline around the frame under the cursor by 1.15 per scroll step, keeping
        // the span within 5..6000 frames. Zooming in one step from span 80 gives about 69.6.
        if (sy >= bottom && sx < right) { double anchor = time(sx); viewSpan = Math.max(5, Math.min(6000, viewSpan * Math.pow(1.15, -amount)));
            viewStart = Math.max(0, anchor - (sx - 120) / (right - 126) * viewSpan); return true; }
        // Scrolls the part tree, keeping the offset within 0 and the model count minus one.
        if (sx < 164 && sy >= 58) { treeOffset = Math.max(0, Math.min(Math.max(0, ModelClient.previewModels().size() - 1), treeOffset - (int) amount)); return true; }
        // Scrolling in the viewport moves the camera along the player's look direction.
        if (viewport(sx, sy)) { camera.offset(f_96541_.f_91074_.m_20154_().m_82490_(amount)); return true; }
        return super.m_6050_(sx, sy, amount);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (WorldLayoutClient.TOGGLE.m_90832_(key, scan)) { requestClose(); return true; }
        // Escape cancels a gizmo drag first; otherwise it returns to the parent screen if ready()
        // allows.
        if (key == GLFW.GLFW_KEY_ESCAPE) { if (gizmo.dragging()) gizmo.finish(true); else if (ready()) f_96541_.m_91152_(parent); return true; }
        // During a gizmo drag keys are swallowed; while looking they are recorded in held for
        // movement.
        if (gizmo.dragging()) return true; if (look) { held.add(key); return true; }
        if (m_7222_() instanceof EditBox) {
            // Enter in the duration box applies it; Enter in any box drops focus.
            if (key == GLFW.GLFW_KEY_ENTER) { if (m_7222_() == end) duration(false); m_7522_(null); return true; }
            return super.m_7933_(key, scan, modifiers);
        }
        // With m_96637_() held, Z first discards an unkeyed pose and only otherwise undoes a model
        // change.
        if (m_96637_() && key == GLFW.GLFW_KEY_Z) { playing = false; if (poseDirty) poseDirty = false; else ModelClient.undo(); sync(); return true; }
        if (m_96637_() && key == GLFW.GLFW_KEY_C) { copy(); return true; }
        if (m_96637_() && key == GLFW.GLFW_KEY_V) { paste(); return true; }
        switch (key) {
            case GLFW.GLFW_KEY_G -> gizmo.tool(WorldLayoutGizmo.Tool.MOVE);
            case GLFW.GLFW_KEY_R -> gizmo.tool(WorldLayoutGizmo.Tool.ROTATE);
            case GLFW.GLFW_KEY_S -> gizmo.tool(WorldLayoutGizmo.Tool.SCALE);
            case GLFW.GLFW_KEY_I -> insert(-1);
            case GLFW.GLFW_KEY_SPACE -> { playClock = frame; togglePlay(); }
            case GLFW.GLFW_KEY_LEFT -> seek(frame - 1);
            case GLFW.GLFW_KEY_RIGHT -> seek(frame + 1);
            case GLFW.GLFW_KEY_DELETE -> deleteKeys();
            // Frames the whole clip the same way as the fit button, without refitting the curve.
            case GLFW.GLFW_KEY_HOME -> { viewStart = 0; viewSpan = clip().duration() + 4; }
            // Points the camera at the posed drafted model when there is one.
            case GLFW.GLFW_KEY_F -> { if (selectedPose() != null) camera.lookAt(selectedPose().position()); }
            default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }
    @Override public boolean m_7920_(int key, int scan, int modifiers) { held.remove(key); return super.m_7920_(key, scan, modifiers); }
    /**
     * Closes the editor through ModelClient only when ready() passes, after resetting the cursor
     * and camera.
     */
    public void requestClose() { if (ready()) { cursor.clear(); camera.reset(); ModelClient.closeEditor(); } }
    @Override public void m_7379_() { if (ready()) f_96541_.m_91152_(parent); }
    /**
     * Ends every in-progress interaction and stops playback whenever the screen goes away.
     */
    @Override public void m_7861_() {
        gizmo.finish(true); cursor.clear(); held.clear(); orbit = false; look = false; playing = false; camera.reset();
    }
    @Override public boolean m_7043_() { return false; }
}
