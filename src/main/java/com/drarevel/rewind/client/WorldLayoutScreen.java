/*
 * Runs a world-layout editor screen: a top bar, a tool rail, an inspector with XYZ anchor fields,
 * and a free camera around a shared viewport area. Mouse presses in the viewport either start a
 * gizmo drag or select in the world, with the right button entering fly-look and the middle button
 * orbiting. Anchor edits move both ways. Typed fields go to WorldLayoutClient.setAnchor, and gizmo
 * drags or outside changes are copied back into the fields through syncCoordinates. Button enable
 * states are recomputed from WorldLayoutClient and the gizmo after each m_86600_ pass and each
 * left release, and cameraFrame turns held keys into a per-frame camera velocity.
 */
package com.drarevel.rewind.client;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.core.BlockPos;
import org.lwjgl.glfw.GLFW;

public final class WorldLayoutScreen extends Screen {
    /**
     * Y where the rail and inspector panels start, below the 24-pixel top bar; toggleInspector
     * uses it to tell inspector widgets from top-bar buttons.
     */
    private static final int TOP = 29;

    private final EditBox[] coordinates = new EditBox[3];
    private final WorldLayoutGizmo gizmo = new WorldLayoutGizmo();
    /**
     * GLFW codes of keys pressed while look is on; emptied on key release, right-button release,
     * and whenever m_91302_ is false.
     */
    private final Set<Integer> held = new HashSet<>();
    private final WorldLayoutCamera camera = new WorldLayoutCamera();
    /**
     * Static, so the last chosen tool carries over to the next screen, whose constructor hands it
     * to its new gizmo.
     */
    private static WorldLayoutGizmo.Tool selectedTool = WorldLayoutGizmo.Tool.MOVE;

    private Button
        apply,
        move,
        copy,
        rotate,
        scaleTool,
        scaleMinus,
        scalePlus;

    /**
     * Anchor last written into or read back from the fields; m_86600_ resyncs only when the
     * client's anchor no longer equals it.
     */
    private BlockPos synced;
    /**
     * syncing stays true while syncCoordinates writes the fields, so their responders do not parse
     * partial text and push it back as the anchor; look and orbit track the held right and middle
     * buttons.
     */
    private boolean syncing, look, orbit;
    private boolean inspector = true;
    private int inspectorX;
    private int inspectorWidth;
    private int toolsWidth;
    /**
     * Kept within 0.1 to 3.0 by changeSpeed; it scales both scroll dolly and key flight.
     */
    private double cameraSpeed = 0.6;

    public WorldLayoutScreen() {
        super(WorldLayoutClient.text("editor_title"));
        gizmo.tool(selectedTool);
    }

    @Override
    protected void m_7856_() {
        // The inspector is 140 wide with its right edge 6 pixels in from f_96543_; for example 400
        // gives inspectorX 254.
        inspectorWidth = 140;
        inspectorX = f_96543_ - inspectorWidth - 6;
        toolsWidth = 30;

        // Compact top studio bar.
        apply = button(6, 3, 54, 18, "apply_short", this::confirmCoordinates);
        // Cancel and the rail's "+" both start a new selection.
        button(64, 3, 54, 18, "cancel", WorldLayoutClient::newSelection);
        button(122, 3, 48, 18, "exit", WorldLayoutClient::stop);
        button(174, 3, 22, 18, "inspector_toggle", this::toggleInspector)
            .m_257544_(Tooltip.m_257550_(WorldLayoutClient.text("inspector_help")));
        // This button ends at x 272, which is why the title is drawn from x 284 and only when
        // f_96543_ is at least 560.
        m_142416_(new ToolButton(202, 3, 70, 18,
            ModelClient.text("mode_button"),
            b -> ModelClient.begin()));

        // Compact stacked tool rail.
        toolButton(0, "+", "selection_help", WorldLayoutClient::newSelection);
        // Rail rows sit at y = 33 + 23 * row, and the row numbers match the highlight in m_88315_:
        // MOVE 1, ROTATE 2, SCALE 3.
        move = toolButton(1, "G", "move_help", () ->
            chooseTool(WorldLayoutGizmo.Tool.MOVE));
        rotate = toolButton(2, "R", "rotate_help", () ->
            chooseTool(WorldLayoutGizmo.Tool.ROTATE));
        scaleTool = toolButton(3, "S", "scale_help", () ->
            chooseTool(WorldLayoutGizmo.Tool.SCALE));
        // Copy forces the move tool and captures with true, where chooseTool passes false; the C
        // key does the same.
        copy = toolButton(4, "C", "copy_help", () -> {
            gizmo.tool(selectedTool = WorldLayoutGizmo.Tool.MOVE);
            WorldLayoutClient.capture(true);
        });
        toolButton(5, "F", "focus", this::focusSelection);
        toolButton(6, "Tab", "camera_help",
            () -> f_96541_.m_91152_(null));

        // Numeric coordinate fields.
        int fieldWidth = (inspectorWidth - 32) / 3;
        // With width 140 each field is (140 - 32) / 3 = 36 wide, placed at inspectorX + 8, + 52
        // and + 96; m_88315_ repeats this formula for the X, Y, Z letters.
        for (int i = 0; i < 3; i++) {
            EditBox field = new EditBox(f_96547_, inspectorX + 8 + i * (fieldWidth + 8), 106, fieldWidth, 18, Component.m_237113_("XYZ".substring(i, i + 1)));
            field.m_94199_(10);
            // The filter admits an optional minus and up to eight digits, so "" and "-" get in but
            // fail parsing, and updateCoordinates then keeps the old anchor.
            field.m_94153_(value -> value.matches("-?\\d{0,8}"));
            // Every accepted edit tries to push the three fields as the new anchor.
            field.m_94151_(value -> updateCoordinates());
            coordinates[i] = m_142416_(field);
        }

        // These buttons sit at x >= inspectorX and y >= TOP, so toggleInspector hides them
        // together with the fields.
        button(inspectorX + inspectorWidth - 26, 129, 18, 18, "faster", WorldLayoutClient::rotate)
            .m_257544_(Tooltip.m_257550_(WorldLayoutClient.text("rotate_help")));
        // Scale steps by one; updateEnabled turns minus off at 1 and plus off at maxScale.
        scaleMinus = button(inspectorX + inspectorWidth - 46, 151, 18, 18, "slower",
            () -> WorldLayoutClient.setScale(WorldLayoutClient.scale() - 1));
        scalePlus = button(inspectorX + inspectorWidth - 26, 151, 18, 18, "faster",
            () -> WorldLayoutClient.setScale(WorldLayoutClient.scale() + 1));
        button(inspectorX + inspectorWidth - 46, 173, 18, 18, "slower",
            () -> changeSpeed(-1));
        button(inspectorX + inspectorWidth - 26, 173, 18, 18, "faster",
            () -> changeSpeed(1));

        // Fields must hold the anchor before updateEnabled, because validCoordinates compares them
        // with it; all buttons it touches exist by now.
        syncCoordinates();
        updateEnabled();
        // The widgets above are made visible, so a hidden inspector is hidden again.
        if (!inspector) {
            // toggleInspector flips the flag, so it is set true first to finish at false with the
            // inspector widgets hidden.
            inspector = true;
            toggleInspector();
        }
    }

    /**
     * The row number places the button and sets its tooltip from the hint key; the returned button
     * lets updateEnabled switch it.
     */
    private Button toolButton(int row, String symbol, String hint, Runnable action) {
        Button button = m_142416_(new ToolButton(8, 33 + row * 23, 26, 20,
            Component.m_237113_(symbol), b -> action.run()));
        button.m_257544_(Tooltip.m_257550_(WorldLayoutClient.text(hint)));
        return button;
    }

    /**
     * Ignored while the client is applying; captures only when nothing is captured, so switching
     * tools keeps an existing capture.
     */
    private void chooseTool(WorldLayoutGizmo.Tool tool) {
        if (WorldLayoutClient.applying()) {
            return;
        }
        selectedTool = tool;
        gizmo.tool(tool);
        if (!WorldLayoutClient.hasCapture()) {
            WorldLayoutClient.capture(false);
        }
    }

    /**
     * Sets f_93624_ on every widget in the inspector region; top-bar buttons at y 3 and rail
     * buttons at x 8 fall outside the test and stay shown.
     */
    private void toggleInspector() {
        inspector = !inspector;
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof AbstractWidget widget
                && widget.m_252754_() >= inspectorX
                && widget.m_252907_() >= TOP) {
                widget.f_93624_ = inspector;
            }
        }
        m_7522_(null);
    }

    private Button button(int x, int y, int w, int h, String key, Runnable action) {
        return m_142416_(new ToolButton(x, y, w, h,
            WorldLayoutClient.text(key), b -> action.run()));
    }

    /**
     * Skipped while syncing or with no capture, so edits before a capture never move an anchor.
     */
    private void updateCoordinates() {
        if (syncing || !WorldLayoutClient.hasCapture()) {
            return;
        }
        try {
            BlockPos value = new BlockPos(
                Integer.parseInt(coordinates[0].m_94155_()),
                Integer.parseInt(coordinates[1].m_94155_()),
                Integer.parseInt(coordinates[2].m_94155_()));
            WorldLayoutClient.setAnchor(value);
            // The anchor is read back instead of keeping the parsed value, so if the client stores
            // something else, validCoordinates reports a mismatch.
            synced = WorldLayoutClient.anchor();
        } catch (NumberFormatException | NullPointerException ignored) {
            // Keep the last valid target while filling the three fields.
        }
    }

    /**
     * Field order is X, Y, Z from the anchor's three components; syncing guards the responders
     * during the writes.
     */
    private void syncCoordinates() {
        synced = WorldLayoutClient.anchor();
        syncing = true;
        coordinates[0].m_94144_(Integer.toString(synced.m_123341_()));
        coordinates[1].m_94144_(Integer.toString(synced.m_123342_()));
        coordinates[2].m_94144_(Integer.toString(synced.m_123343_()));
        syncing = false;
    }

    /**
     * True only with a capture and all three fields parsing to exactly the current anchor; a field
     * holding "-" gives false.
     */
    private boolean validCoordinates() {
        if (!WorldLayoutClient.hasCapture()) {
            return false;
        }
        try {
            return WorldLayoutClient.anchor().equals(new BlockPos(
                Integer.parseInt(coordinates[0].m_94155_()),
                Integer.parseInt(coordinates[1].m_94155_()),
                Integer.parseInt(coordinates[2].m_94155_())));
        } catch (NumberFormatException | NullPointerException ignored) {
            return false;
        }
    }

    private void confirmCoordinates() {
        // Confirming is refused mid-drag and when fields disagree with the anchor, matching the
        // apply button's enable rule.
        if (validCoordinates() && !gizmo.dragging()) {
            WorldLayoutClient.confirm();
        }
    }

    /**
     * Move and copy need a selection and no pending wait; rotate, scale and the fields need a
     * capture and no apply in progress; apply also needs ready() and matching fields.
     */
    private void updateEnabled() {
        boolean captured = WorldLayoutClient.hasCapture();
        boolean busy = WorldLayoutClient.applying();
        apply.f_93623_ = WorldLayoutClient.ready() && validCoordinates()
            && !gizmo.dragging();
        move.f_93623_ = copy.f_93623_ = WorldLayoutClient.hasSelection()
            && !WorldLayoutClient.waiting() && !gizmo.dragging();
        rotate.f_93623_ = captured && !busy;
        scaleTool.f_93623_ = captured && !busy;
        scaleMinus.f_93623_ = captured && !busy && !gizmo.dragging()
            && WorldLayoutClient.scale() > 1;
        scalePlus.f_93623_ = captured && !busy && !gizmo.dragging()
            && WorldLayoutClient.scale() < WorldLayoutClient.maxScale();
        for (EditBox field : coordinates) {
            field.f_93623_ = captured && !busy;
        }
    }

    @Override
    public void m_86600_() {
        // Once the client is inactive, m_91152_ gets null and nothing else runs.
        if (!WorldLayoutClient.active()) {
            f_96541_.m_91152_(null);
            return;
        }
        WorldLayoutClient.previewTick();
        for (EditBox field : coordinates) {
            field.m_94120_();
        }
        // Outside changes to the anchor, such as from gizmo or client logic, are copied into the
        // fields here.
        if (!WorldLayoutClient.anchor().equals(synced)) {
            syncCoordinates();
        }
        updateEnabled();
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() { WorldLayoutClient.stop(); }

    @Override
    public void m_7861_() {
        // Cancels any drag with finish(true), drops held keys and camera modes, resets the camera,
        // and passes Vec3.f_82478_ to the player's m_20256_.
        gizmo.finish(true);
        held.clear();
        orbit = look = false;
        camera.reset();
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The gizmo is drawn first so the panels and widgets paint over it.
        gizmo.render(g, mouseX, mouseY);

        RewindWidgets.hudPanel(g, 0, 0, f_96543_, 24, 245, false);
        if (f_96543_ >= 560) {
            label(g, WorldLayoutClient.text("title"), 284, 8, f_96543_ - 290, 0xFFC7CDD1);
        }

        // Draw the tool rail and mark the active tool.
        RewindWidgets.hudPanel(g, 6, TOP, toolsWidth, 167, 230, false);
        int selected = switch (gizmo.tool()) {
            case MOVE -> 1;
            case ROTATE -> 2;
            case SCALE -> 3;
        };
        if (WorldLayoutClient.hasCapture()) {
            // A 2-pixel accent strip from x 6 to 8 beside the active row; MOVE gives y 56 to 76,
            // level with the "G" button.
            g.m_280509_(6, 33 + selected * 23, 8, 53 + selected * 23,
                RewindWidgets.accent());
        }

        if (inspector) {
            RewindWidgets.hudPanel(g, inspectorX, TOP, inspectorWidth, 168,
                230, false);
            // Without a capture the title prompts selection, whatever tool the gizmo holds.
            String titleKey = !WorldLayoutClient.hasCapture()
                ? "step_select" : switch (gizmo.tool()) {
                case MOVE -> "tool_move";
                case ROTATE -> "tool_rotate";
                case SCALE -> "tool_scale";
            };
            label(g, WorldLayoutClient.text(titleKey), inspectorX + 8,
                36, inspectorWidth - 16, RewindWidgets.accent());

            // With a capture it names copy or move; otherwise it asks for the first corner, then
            // the second, then a tool.
            Component info = WorldLayoutClient.hasCapture()
                ? WorldLayoutClient.text(WorldLayoutClient.copying()
                    ? "copy_label" : "move_label")
                : WorldLayoutClient.text(WorldLayoutClient.first() == null
                    ? "choose_first" : WorldLayoutClient.second() == null
                    ? "choose_second" : "choose_tool");
            label(g, info, inspectorX + 8, 51, inspectorWidth - 16, 0xFFDDDDDD);
            if (WorldLayoutClient.hasSelection()) {
                var first = WorldLayoutClient.first();
                var second = WorldLayoutClient.second();
                int factor = WorldLayoutClient.scale();
                // Each side is the corner distance plus one block, times the scale; corners
                // (0,64,0) and (3,64,5) at factor 2 show 8 × 2 × 12.
                label(g, Component.m_237113_(
                    ((Math.abs(first.m_123341_() - second.m_123341_()) + 1) * factor)
                    + " × " + ((Math.abs(first.m_123342_() - second.m_123342_()) + 1) * factor)
                    + " × " + ((Math.abs(first.m_123343_() - second.m_123343_()) + 1) * factor)),
                    inspectorX + 8, 66, inspectorWidth - 16, 0xFFAAAAAA);
            }
            // A warning shows when the scale tool is picked but maxScale is 1.
            if (gizmo.tool() == WorldLayoutGizmo.Tool.SCALE
                && WorldLayoutClient.maxScale() == 1) {
                label(g, WorldLayoutClient.text("scale_unavailable"),
                    inspectorX + 8, 79, inspectorWidth - 16, 0xFFFFCC88);
            }

            int fw = (inspectorWidth - 32) / 3;
            for (int i = 0; i < 3; i++) {
                g.m_280056_(f_96547_, "XYZ".substring(i, i + 1),
                    inspectorX + 8 + i * (fw + 8), 93,
                    new int[]{0xFFFF8686, 0xFF97E99B, 0xFF91BAFF}[i], false);
            }

            label(g, WorldLayoutClient.text("angle_value",
                Math.round(WorldLayoutClient.visualAngle())), inspectorX + 8,
                134, inspectorWidth - 40, 0xFFCCCCCC);
            label(g, WorldLayoutClient.text("scale_value", String.format(
                Locale.ROOT, "%.2f", WorldLayoutClient.visualScale())),
                inspectorX + 8, 156, inspectorWidth - 60, 0xFFCCCCCC);
            label(g, WorldLayoutClient.text("speed", String.format(
                Locale.ROOT, "%.1f", cameraSpeed)),
                inspectorX + 8, 178, inspectorWidth - 60, 0xFFCCCCCC);
        }

        RewindWidgets.hudPanel(g, 0, f_96544_ - 28, f_96543_, 28, 240, false);
        // Status priority: an active drag, then fields that disagree with a captured anchor, then
        // the client's own status.
        Component status = gizmo.dragging()
            ? WorldLayoutClient.text("drag_commit")
            : WorldLayoutClient.hasCapture() && !validCoordinates()
            ? WorldLayoutClient.text("invalid_coordinates")
            : WorldLayoutClient.status();
        // Green when apply is enabled, amber otherwise.
        label(g, status, 6, f_96544_ - 24, f_96543_ - 12,
            apply.f_93623_ ? 0xFFADE08A : 0xFFFFD08A);
        // While looking the fly help wins; the SCALE help switches to scale_special when maxScale
        // is 1.
        String help = look ? "fly_help"
            : !WorldLayoutClient.hasCapture() ? "selection_help"
            : switch (gizmo.tool()) {
                case MOVE -> "move_help";
                case ROTATE -> "rotate_help";
                case SCALE -> WorldLayoutClient.maxScale() == 1
                    ? "scale_special" : "scale_help";
            };
        label(g, WorldLayoutClient.text(help), 6, f_96544_ - 12,
            f_96543_ - 12, 0xFFCCCCCC);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void label(
        GuiGraphics g,
        Component text,
        int x,
        int y,
        int width,
        int color
    ) {
        // The width is passed to m_92834_ with the string before drawing.
        g.m_280056_(f_96547_,
            f_96547_.m_92834_(text.getString(), width), x, y, color, false);
    }

    /**
     * True between the top bar and the bottom bar, outside the rail above y 196 and outside an
     * open inspector above y 197; for example x 20, y 100 is the rail and returns false.
     */
    private boolean viewport(double x, double y) {
        return y >= 24 && y < f_96544_ - 28
            && (x < 6 || x > 6 + toolsWidth || y >= 196)
            && (!inspector || x < inspectorX || y >= 197);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // A drag in progress swallows every press, including presses on widgets.
        if (gizmo.dragging()) {
            return true;
        }

        if (super.m_6375_(x, y, button)) return true;
        // Presses on panels that hit no widget are consumed so they never reach world selection.
        if (!viewport(x, y)) {
            return true;
        }
        m_7522_(null);
        if (button == 1) {
            look = true;
            return true;
        }
        if (button == 2) {
            orbit = true;
            return true;
        }
        if (button == 0) {
            // A press that does not grab a gizmo handle selects at the cursor instead; grabbing
            // one resets the camera.
            if (!gizmo.begin(x, y)) {
                WorldLayoutClient.selectAt(x, y);
            } else {
                camera.reset();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(
        double x,
        double y,
        int button,
        double dx,
        double dy
    ) {
        // Dragging with the left button moves the gizmo and refreshes the fields live.
        if (button == 0 && gizmo.dragging()) {
            gizmo.drag(x, y);
            syncCoordinates();
            return true;
        }
        if (gizmo.dragging()) {
            return true;
        }
        // When there is no player or m_5833_ is false, camera drags fall through to the default
        // handler.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_5833_()) {
            return super.m_7979_(x, y, button, dx, dy);
        }
        if (button == 1 && look) {
            camera.turn(dx, dy);
            return true;
        }
        if (button == 2 && orbit) {
            // m_96638_ switches orbiting to panning.
            orbitCamera(dx, dy, m_96638_());
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (button == 0) {
            // Release ends a drag with finish(false), unlike the finish(true) used by Escape and
            // m_7861_, then refreshes fields and buttons.
            gizmo.finish(false);
            syncCoordinates();
            updateEnabled();
        }
        if (button == 1) {
            look = false;
            // Clearing held keys stops flight as soon as look ends.
            held.clear();
        }
        if (button == 2) {
            orbit = false;
            camera.endOrbit();
        }
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (!viewport(x, y) || f_96541_.f_91074_ == null) {
            return super.m_6050_(x, y, delta);
        }
        // While looking, scroll changes the fly speed; otherwise it dollies along m_20154_ by
        // delta * speed * 2, so delta 1 at speed 0.6 moves 1.2.
        if (look) {
            changeSpeed(delta > 0 ? 1 : -1);
        } else {
            moveCamera(f_96541_.f_91074_.m_20154_().m_82490_(delta * cameraSpeed * 2.0));
        }
        return true;
    }

    private void changeSpeed(int direction) {
        // Steps of 0.1 clamped to the range; 0.6 becomes 0.7, and 3.0 stays 3.0.
        cameraSpeed = Math.max(0.1,
            Math.min(3.0, cameraSpeed + direction * 0.1));
    }

    // Advances the spectator camera by one frame of dt, flying with the held keys while looking.
    public void cameraFrame(double dt) {
        // When m_91302_ is false all input and drag state is dropped and the camera reset.
        if (!f_96541_.m_91302_()) {
            held.clear();
            orbit = look = false;
            gizmo.finish(true);
            camera.reset();
            return;
        }
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_5833_()) {
            return;
        }

        net.minecraft.world.phys.Vec3 desired =
            net.minecraft.world.phys.Vec3.f_82478_;
        if (look && !gizmo.dragging()) {
            net.minecraft.world.phys.Vec3 forward =
                f_96541_.f_91074_.m_20154_();
            net.minecraft.world.phys.Vec3 right = camera.right();
            // W/S go along m_20154_, D/A along camera.right(), and E or Space minus Q go vertical;
            // E plus Space together give 2 before normalizing.
            desired = forward.m_82490_(key(GLFW.GLFW_KEY_W) - key(GLFW.GLFW_KEY_S))
                .m_82549_(right.m_82490_(key(GLFW.GLFW_KEY_D) - key(GLFW.GLFW_KEY_A)))
                .m_82520_(0, key(GLFW.GLFW_KEY_E) + key(GLFW.GLFW_KEY_SPACE)
                    - key(GLFW.GLFW_KEY_Q), 0);
            // Normalizing keeps diagonals from being faster; speed 0.6 gives length 12, or 36 with
            // m_96638_.
            if (desired.m_82556_() > 0) {
                desired = desired.m_82541_()
                    .m_82490_(cameraSpeed * 20.0 * (m_96638_() ? 3 : 1));
            }
        }
        // During a drag the camera is reset and fed a zero velocity, so flight cannot move the
        // view under the gizmo.
        if (gizmo.dragging()) {
            camera.reset();
        }
        camera.frame(dt, desired);
    }

    /**
     * Turns a held key into 1 or 0 for the axis sums in cameraFrame.
     */
    private int key(int key) {
        return held.contains(key) ? 1 : 0;
    }

    private void moveCamera(net.minecraft.world.phys.Vec3 offset) {
        // Scroll dolly applies only with an m_5833_ player and no drag.
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_5833_()
            && !gizmo.dragging()) {
            camera.offset(offset);
        }
    }

    private void orbitCamera(double dx, double dy, boolean pan) {
        if (gizmo.dragging()) {
            return;
        }
        net.minecraft.client.player.LocalPlayer player = f_96541_.f_91074_;
        // The orbit centers on the capture's pivot, or with no capture on a point 12 blocks ahead
        // of m_146892_ along m_20154_.
        net.minecraft.world.phys.Vec3 focus = WorldLayoutClient.hasCapture()
            ? WorldLayoutClient.pivot()
            : player.m_146892_().m_82549_(
                player.m_20154_().m_82490_(12.0));
        camera.orbit(dx, dy, pan, focus);
    }

    private void focusSelection() {
        // Needs a player, a capture and no drag; otherwise the F key and rail button do nothing.
        if (f_96541_.f_91074_ == null || !WorldLayoutClient.hasCapture()
            || gizmo.dragging()) {
            return;
        }
        camera.lookAt(WorldLayoutClient.pivot());
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape first cancels a drag and only closes through m_7379_ when no drag is active.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (gizmo.dragging()) {
                gizmo.finish(true);
            } else {
                m_7379_();
            }
            return true;
        }
        if (WorldLayoutClient.TOGGLE.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // While looking every key is stored and consumed, so W, S, E and similar letters fly the
        // camera instead of switching tools.
        if (look) {
            held.add(key);
            return true;
        }
        // Enter confirms even while a field has focus.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            confirmCoordinates();
            return true;
        }
        // With a field focused the remaining keys go to the field, so letters such as C or S do
        // not trigger tools.
        if (m_7222_() instanceof EditBox) {
            return super.m_7933_(key, scan, modifiers);
        }
        if (key == GLFW.GLFW_KEY_C) {
            gizmo.tool(selectedTool = WorldLayoutGizmo.Tool.MOVE);
            WorldLayoutClient.capture(true);
            return true;
        }
        if (key == GLFW.GLFW_KEY_G) {
            chooseTool(WorldLayoutGizmo.Tool.MOVE);
            return true;
        }
        if (key == GLFW.GLFW_KEY_R) {
            chooseTool(WorldLayoutGizmo.Tool.ROTATE);
            return true;
        }
        if (key == GLFW.GLFW_KEY_S) {
            chooseTool(WorldLayoutGizmo.Tool.SCALE);
            return true;
        }
        if (key == GLFW.GLFW_KEY_I) {
            toggleInspector();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            f_96541_.m_91152_(null);
            return true;
        }
        if (key == GLFW.GLFW_KEY_F) {
            focusSelection();
            return true;
        }
        // Backspace reaches this only without field focus, where it starts a new selection.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            WorldLayoutClient.newSelection();
            return true;
        }
        if (WorldLayoutClient.PANEL.m_90832_(key, scan)) {
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // Removal runs for every released key, whether or not look was on.
        held.remove(key);
        return super.m_7920_(key, scan, modifiers);
    }

    /**
     * Button whose look comes from RewindWidgets.button, fed the position, size, label, active
     * flag and m_198029_.
     */
    private static final class ToolButton extends Button {
        ToolButton(
            int x,
            int y,
            int width,
            int height,
            Component label,
            Button.OnPress action
        ) {
            super(x, y, width, height, label, action, f_252438_);
        }

        @Override
        protected void m_87963_(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
        ) {
            RewindWidgets.button(graphics, m_252754_(), m_252907_(), m_5711_(),
                m_93694_(), m_6035_(), f_93623_, m_198029_());
        }
    }
}
