/*
 * Runs an in-game model editor screen: a header bar, a left tool column, a scrollable inspector
 * panel on the right and a footer status line, all laid out in a virtual coordinate space scaled
 * from the window, over a 3D viewport. The inspector's text fields mirror the current ModelClient
 * draft. syncFields writes the draft into them while the syncing flag is set. Typed values flow
 * back through editFields and editFunction, which call ModelClient.edit and store the result in
 * synced, so the periodic tick can tell outside changes from its own. Mouse, wheel and key
 * handlers check in order: an active topology tool, then an active gizmo drag, then widgets, then
 * the viewport and camera. cameraFrame advances the camera by a time step, using the keys
 * collected in held while look mode is on.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelFunction;
import com.drarevel.rewind.model.ModelMesh;
import com.drarevel.rewind.model.ModelMeshOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

/** Integrated model tool. */
public final class ModelLayoutScreen extends Screen {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_TOP = 57;
    /**
     * Top of the scrollable inspector band, 98 layout units, just below the panel's toggle row.
     */
    private static final int CONTENT_TOP = PANEL_TOP + 41;
    /**
     * Layout y where the inspector content ends; the part of it below panelBottom is the scroll
     * range.
     */
    private static final int CONTENT_BOTTOM = 1180;
    private static final int HEADER = 48;
    private static final int FOOTER = 40;
    private static final int TOOL_WIDTH = 40;
    private static final int TOOL_HEIGHT = 38;
    /**
     * One more than TOOL_HEIGHT, which leaves a one-unit gap between stacked tool buttons.
     */
    private static final int TOOL_STEP = 39;
    private static final int MODE_X = 58;
    private static final float HEADING_SCALE = 0.83f;

    private final ModelGizmo gizmo = new ModelGizmo();
    private final ModelEditSelection selection = new ModelEditSelection();
    /**
     * The topology tool shares the same selection object, so its operations act on whatever the
     * selection buttons and viewport picks chose.
     */
    private final ModelTopologyTool topology = new ModelTopologyTool(selection);
    private final List<Button> topologyButtons = new ArrayList<>();
    private Button detailButton;
    private Button shading;
    private EditBox segmentField;
    private EditBox gridHeightField;
    private Button gridButton;
    private Button snapButton;
    private Button gridStepButton;
    private Button functionButton;
    /**
     * Indices 0 to 2 hold the anchor X, Y and Z; index 3 holds the angle.
     */
    private final EditBox[] functionFields = new EditBox[4];
    /**
     * Raw window coordinates, not divided by uiScale, handed to the topology tool when an extrude
     * or loop cut starts.
     */
    private double mouseX;
    private double mouseY;
    private Button modeButton;
    private Button hitbox;
    private final List<Button> selectionButtons = new ArrayList<>();
    private final WorldLayoutCamera camera = new WorldLayoutCamera();
    private final ModelCursorWrap cursor = new ModelCursorWrap();
    /**
     * GLFW key codes pressed while look mode is on; key() reads them in cameraFrame, and release
     * or the end of look mode removes them.
     */
    private final Set<Integer> held = new HashSet<>();
    /**
     * Nine transform boxes indexed row * 3 + axis, with rows for position, rotation and size.
     */
    private final EditBox[] fields = new EditBox[9];
    private final List<Button> selectedButtons = new ArrayList<>();
    /**
     * Each inspector widget mapped to its unscrolled y; insertion order fixes the draw order
     * inside the panel.
     */
    private final Map<AbstractWidget, Integer> inspectorWidgets = new LinkedHashMap<>();
    private Button apply;
    private Button texture;
    private Button panelToggle;
    private Button animation;
    private int panelX;
    private int uiWidth;
    private int uiHeight;
    private int panelBottom;
    private int panelScroll;
    private double uiScale;
    /**
     * True while syncFields writes text, so the field responders don't push half-written values
     * back into the draft.
     */
    private boolean syncing;
    private boolean look;
    private boolean orbit;
    private boolean panel = true;
    /**
     * Select tool state: while true the gizmo is hidden, and a left click picks instead of
     * starting a drag.
     */
    private boolean selecting;
    /**
     * Draft last written to or taken from the fields; the tick compares it with
     * ModelClient.draft() to detect edits made elsewhere.
     */
    private ModelCuboid synced;

    public ModelLayoutScreen() {
        super(ModelClient.text("title"));
    }

    public int uiWidth() { return uiWidth; }
    public int uiHeight() { return uiHeight; }
    public double uiScale() { return uiScale; }
    public ModelEditSelection editSelection() { return selection; }

    /**
     * Rebuilds the whole layout from scratch, so per-layout lists are emptied first; without that,
     * stale buttons from the previous build would stay in selectedButtons and the other lists.
     */
    @Override
    protected void m_7856_() {
        topology.cancel();
        gizmo.selection(selection);
        selectionButtons.clear();
        topologyButtons.clear();
        cursor.clear();
        selectedButtons.clear();
        inspectorWidgets.clear();
        held.clear();
        orbit = false;
        look = false;
        // Ends any gizmo drag in progress the same way Escape does.
        gizmo.finish(true);

        Window window = f_96541_.m_91268_();
        // pixels is at least 1 and capped by both window ratios. For example, with m_85442_ at
        // 2160 and m_85441_ at 3840, pixels = min(max(1, 2.0), min(5.49, 4.91)) = 2.0.
        double pixels = Math.min(Math.max(1, window.m_85442_() / 1080.0),
            Math.min(window.m_85441_() / 700.0, window.m_85442_() / 440.0));
        // Dividing by m_85449_ turns pixels into a factor over the screen's own units. Every
        // layout constant lives in the space this defines, and mouse coordinates are divided by it
        // before they reach widgets.
        uiScale = pixels / window.m_85449_();
        uiWidth = (int) Math.floor(f_96543_ / uiScale);
        uiHeight = (int) Math.floor(f_96544_ / uiScale);
        panelX = uiWidth - PANEL_WIDTH - 8;
        // The panel stops 8 units above the footer but never goes past CONTENT_BOTTOM; with
        // uiHeight 700 it ends at 652, which leaves a scroll range of 1180 - 652 = 528.
        panelBottom = Math.min(CONTENT_BOTTOM, uiHeight - FOOTER - 8);
        // A resize can shrink the scroll range, so the kept offset is clamped to it.
        panelScroll = Math.min(panelScroll, maxPanelScroll());

        // The right-hand header buttons are placed from the right edge at -344, -230 and -116,
        // each 108 wide with a 6-unit gap between them.
        apply = button(uiWidth - 344, 6, 108, 36, ModelClient.text("apply"),
            this::apply);
        // On layouts narrower than 820 the mode label at x 172 is not drawn, so the animation
        // button takes its place.
        animation = button(uiWidth < 820 ? 172 : 290, 6, 150, 36,
            Component.m_237115_("animation.title"), () -> {
                if (canAnimate()) f_96541_.m_91152_(new ModelAnimationScreen(this));
            });
        button(uiWidth - 230, 6, 108, 36, ModelClient.text("discard"), () -> {
            ModelClient.discard();
            syncFields();
        });
        button(uiWidth - 116, 6, 108, 36, WorldLayoutClient.text("exit"),
            this::requestClose);

        panelToggle = button(panelX + 1, PANEL_TOP + 1, PANEL_WIDTH - 2, 36,
            ModelClient.text("transform"), this::togglePanel);
        tool(0, ModelEditorUi.Icon.ADD, "add", () -> f_96541_.m_91152_(new ModelLibraryScreen(this, true, selection)));
        modeButton = button(MODE_X, PANEL_TOP + 1,
            280, 36, ModelClient.text("object_mode"),
            this::toggleEdit);
        // One button per selection kind, spaced 94 apart; updateEnabled shows them only while edit
        // mode is active.
        int si = 0;
        for (ModelEditSelection.Kind kind : ModelEditSelection.Kind.values()) {
            int sx = MODE_X + si++ * 94;
            selectionButtons.add(button(sx, CONTENT_TOP, 90, 34,
                ModelClient.text("selection." + kind.name().toLowerCase(Locale.ROOT)),
                () -> { selection.kind(kind); selecting = true; }));
        }
        tool(1, ModelEditorUi.Icon.SELECT, "select_help", () -> selecting = true);
        tool(2, ModelEditorUi.Icon.MOVE, "move_help", () -> chooseTool(WorldLayoutGizmo.Tool.MOVE));
        tool(3, ModelEditorUi.Icon.ROTATE, "rotate_help", () -> chooseTool(WorldLayoutGizmo.Tool.ROTATE));
        tool(4, ModelEditorUi.Icon.SCALE, "scale_help", () -> chooseTool(WorldLayoutGizmo.Tool.SCALE));
        selectedButtons.add(tool(5, ModelEditorUi.Icon.COPY, "duplicate", ModelClient::duplicate));
        selectedButtons.add(tool(6, ModelEditorUi.Icon.DELETE, "delete", ModelClient::delete));
        tool(7, ModelEditorUi.Icon.FOCUS, "focus", this::focus);
        editTool(0, ModelEditorUi.Icon.EXTRUDE, "Extrude faces (E)",
            () -> topology.beginExtrude(mouseX, mouseY));
        editTool(1, ModelEditorUi.Icon.LOOP, "Loop Cut (Ctrl+R)",
            () -> topology.beginLoop(mouseX, mouseY));
        editTool(2, ModelEditorUi.Icon.SUBDIVIDE, "Subdivide selected faces", topology::subdivide);

        // Three groups of fields (position, rotation, size) 148 units apart, each with three axis
        // rows 38 apart. Rotation Y, for example, gets index 4 at y = groupY + 148 + 38.
        int groupY = CONTENT_TOP + 38;
        for (int row = 0; row < 3; row++) {
            for (int axis = 0; axis < 3; axis++) {
                int index = row * 3 + axis;
                int y = groupY + row * 148 + axis * 38;
                NumberField field = new NumberField(panelX + 66, y,
                    PANEL_WIDTH - 112, 34, Component.m_237113_("XYZ".substring(axis, axis + 1)));
                field.m_94199_(14);
                // The predicate accepts an optional minus, up to 8 integer digits and up to 4
                // decimals. Partial input such as "-" or "3." passes so typing can continue, but
                // it fails to parse later in validFields.
                field.m_94153_(value -> value.matches("-?\\d{0,8}(\\.\\d{0,4})?"));
                // Every change is pushed back through editFields, which returns early while
                // syncing.
                field.m_94151_(value -> editFields());
                fields[index] = inspector(m_142416_(field));
                selectedButtons.add(inspector(button(panelX + 34, y, 30, 34,
                    Component.m_237113_("<"), () -> nudge(index, -1))));
                selectedButtons.add(inspector(button(panelX + PANEL_WIDTH - 44, y, 32, 34,
                    Component.m_237113_(">"), () -> nudge(index, 1))));
            }
        }
        // Inspector rows sit at fixed unscrolled y values that must stay in step with the headings
        // drawn at matching offsets in the render method.
        texture = inspector(button(panelX + 12, 596, PANEL_WIDTH - 24, 36,
            ModelClient.text("materials"), () -> f_96541_.m_91152_(new ModelLibraryScreen(this, false, selection))));
        selectedButtons.add(texture);
        hitbox = inspector(button(panelX + 12, 646, PANEL_WIDTH - 24, 36,
            ModelClient.text("hitbox", "OFF"), () -> {
                if (ModelClient.draft() == null) return;
                // Discrete edits such as this toggle record a checkpoint before editing; the typed
                // field edits in editFields and editFunction call edit without one.
                ModelClient.checkpoint();
                ModelClient.edit(ModelClient.draft().hitbox(!ModelClient.draft().collision()));
            }));
        selectedButtons.add(hitbox);
        detailButton = inspector(button(panelX + PANEL_WIDTH - 124, 746, 112, 36,
            ModelClient.text("set_segments"), this::changeDetail));
        selectedButtons.add(detailButton);
        shading = inspector(button(panelX + 12, 790, PANEL_WIDTH - 24, 36, Component.m_237113_("Shading"), () -> {
            ModelCuboid m = ModelClient.draft();
            if (m != null) {
                ModelClient.checkpoint();
                ModelClient.edit(m.geometry(m.mesh().shading(!m.mesh().smooth())));
            }
        }));
        selectedButtons.add(shading);
        functionButton = inspector(button(panelX + 12, 918, PANEL_WIDTH - 24, 36,
            Component.m_237113_("Function: None"), this::cycleFunction));
        selectedButtons.add(functionButton);
        for (int i = 0; i < 4; i++) {
            // Anchor and angle rows start at y 1000, 38 apart; their predicate allows only up to 3
            // integer digits.
            NumberField f = new NumberField(panelX + 94,
                1000 + i * 38, PANEL_WIDTH - 110, 34, Component.m_237113_(i == 3 ? "Angle" : "Anchor " + "XYZ".charAt(i)));
            f.m_94199_(10);
            f.m_94153_(value -> value.matches("-?\\d{0,3}(\\.\\d{0,4})?"));
            f.m_94151_(value -> editFunction());
            functionFields[i] = inspector(m_142416_(f));
        }
        segmentField = new NumberField(panelX + 122, 746, 86, 36,
            ModelClient.text("segment_count"));
        segmentField.m_94199_(2);
        // Two digits at most; validSegments then narrows the accepted count to 3 through 64.
        segmentField.m_94153_(v -> v.matches("\\d{0,2}"));
        inspector(m_142416_(segmentField));
        // Grid controls are not inspector widgets, so they keep a fixed place under the mode
        // button and ignore panel scrolling.
        gridButton = button(MODE_X, CONTENT_TOP + 86, 92,
            34, ModelClient.text("grid"), () -> ModelGrid.visible(!ModelGrid.visible()));
        snapButton = button(154, CONTENT_TOP + 86, 92, 34,
            ModelClient.text("snap"), () -> ModelGrid.snapping(!ModelGrid.snapping()));
        gridStepButton = button(250, CONTENT_TOP + 86, 88, 34,
            Component.m_237119_(), ModelGrid::nextStep);
        gridHeightField = new NumberField(84, CONTENT_TOP + 126, 106, 34,
            ModelClient.text("grid_y"));
        gridHeightField.m_94199_(10);
        gridHeightField.m_94153_(v -> v.matches("-?\\d{0,4}(\\.\\d{0,4})?"));
        gridHeightField.m_94144_(format(ModelGrid.height()));
        // Any parseable text sets the grid height at once; unparseable partial input is ignored,
        // and Enter later restores the stored height if the text still differs.
        gridHeightField.m_94151_(v -> {
            try { ModelGrid.height(Double.parseDouble(v)); } catch (NumberFormatException ignored) {}
        });
        m_142416_(gridHeightField);
        // Copies a coordinate of the draft's bounds into the height field, whose responder then
        // applies it. The button sits in selectedButtons, so it is disabled without an editable
        // draft.
        selectedButtons.add(button(196, CONTENT_TOP + 126, 142, 34,
            ModelClient.text("grid_base"), () -> {
                if (ModelClient.draft() != null) gridHeightField.m_94144_(format(ModelClient.draft().bounds().f_82289_));
            }));
        // These run last because syncFields needs every field, updateEnabled needs every button,
        // and setPanelVisibility must apply the kept scroll to the freshly built inspector
        // widgets.
        syncFields();
        updateEnabled();
        setPanelVisibility();
    }

    /**
     * Edit-mode buttons sit in one row at CONTENT_TOP + 42, 44 units apart; their press runs the
     * action without the drag check that tool and button add.
     */
    private void editTool(int column, ModelEditorUi.Icon icon, String help,
        Runnable action) {
        topologyButtons.add(m_142416_(new ToolButton(MODE_X + column * 44,
            CONTENT_TOP + 42, TOOL_WIDTH, TOOL_HEIGHT, Component.m_237113_(help),
            b -> action.run(), icon)));
    }

    /**
     * Accepts 3 through 64 inclusive; empty or partial text fails to parse and counts as invalid.
     */
    private boolean validSegments() {
        try {
            int n = Integer.parseInt(segmentField.m_94155_());
            return n >= 3 && n <= 64;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * True only when the text parses to exactly the stored grid height, so "2.50" matches 2.5. A
     * mismatch draws the field with an error border.
     */
    private boolean validGridHeight() {
        try {
            return Double.parseDouble(gridHeightField.m_94155_()) == ModelGrid.height();
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Segment count applies only to meshes that can be retessellated and whose primitive is
     * neither CUBE nor PLANE; a null draft yields false.
     */
    private boolean editableSegments() {
        ModelCuboid m = ModelClient.draft();
        return m != null && m.mesh().canRetessellate()
            && !m.mesh().primitive().equals("CUBE")
            && !m.mesh().primitive().equals("PLANE");
    }

    /**
     * Does nothing when the count is unchanged, invalid, or the client is busy. The fits check
     * runs before checkpoint, so a rejected result leaves the history untouched.
     * ModelMeshOps.detail may throw IllegalArgumentException, whose message is shown as a notice.
     */
    private void changeDetail() {
        ModelCuboid m = ModelClient.draft();
        if (!editableSegments() || !validSegments() || ModelClient.dragging()
            || ModelClient.waiting()) return;
        int next = Integer.parseInt(segmentField.m_94155_());
        if (next == m.mesh().detail()) return;
        try {
            ModelCuboid result = m.geometry(ModelMeshOps.detail(m.mesh(), next));
            if (!ModelClient.fits(result)) {
                ModelClient.notice("Geometry limit reached.");
                return;
            }
            ModelClient.checkpoint();
            ModelClient.edit(result);
            // The selection is cleared once the mesh is replaced.
            selection.clear();
        } catch (IllegalArgumentException error) {
            ModelClient.notice(error.getMessage());
        }
    }

    /**
     * Steps through ModelFunction.AVAILABLE and wraps at both ends with floorMod; with m_96638_()
     * true it steps backwards. With 5 kinds, stepping back from index 0 gives floorMod(-1, 5) = 4.
     * A kind missing from the list (index -1) goes forward to 0, or back to size - 2.
     */
    private void cycleFunction() {
        ModelCuboid m = ModelClient.draft();
        if (m == null) return;
        ModelClient.checkpoint();
        List<ModelFunction.Kind> kinds = ModelFunction.AVAILABLE;
        ModelClient.edit(m.behavior(ModelFunction.defaults(kinds.get(Math.floorMod(
            kinds.indexOf(m.function().kind()) + ((m_96638_()) ? -1 : 1), kinds.size())))));
        syncFields();
    }

    /**
     * Builds a function from the four fields and keeps the current kind; only a valid result is
     * applied. Updating synced stops the next tick from seeing a changed draft and rewriting the
     * text while it is still being typed.
     */
    private void editFunction() {
        if (syncing || ModelClient.draft() == null) return;
        try {
            ModelCuboid m = ModelClient.draft();
            Vec3 anchor = new Vec3(Double.parseDouble(functionFields[0].m_94155_()),
                Double.parseDouble(functionFields[1].m_94155_()),
                Double.parseDouble(functionFields[2].m_94155_()));
            ModelFunction value = new ModelFunction(m.function().kind(), anchor,
                Double.parseDouble(functionFields[3].m_94155_()));
            if (value.valid()) {
                ModelClient.edit(m.behavior(value));
                synced = ModelClient.draft();
            }
        } catch (NumberFormatException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * With no draft, or a kind without an anchor, this always passes. Otherwise the fields must
     * parse and equal the stored function, so typed text that was rejected blocks apply, animation
     * and closing.
     */
    private boolean validFunctionFields() {
        ModelCuboid m = ModelClient.draft();
        if (m == null || !m.function().kind().anchored()) return true;
        try {
            ModelFunction value = new ModelFunction(m.function().kind(), new Vec3(
                Double.parseDouble(functionFields[0].m_94155_()),
                Double.parseDouble(functionFields[1].m_94155_()),
                Double.parseDouble(functionFields[2].m_94155_())),
                Double.parseDouble(functionFields[3].m_94155_()));
            return value.equals(m.function()) && value.valid();
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Blocked while dragging, waiting or without a draft; entering edit mode also switches to the
     * select tool, and focus is dropped so keys reach the shortcuts.
     */
    private void toggleEdit() {
        if (ModelClient.dragging() || ModelClient.waiting() || ModelClient.draft() == null) return;
        selection.toggle();
        selecting = selection.active();
        m_7522_(null);
        updateEnabled();
    }

    /**
     * Picking a transform tool leaves select mode so the gizmo is drawn and can start drags again.
     */
    private void chooseTool(WorldLayoutGizmo.Tool tool) {
        selecting = false;
        gizmo.tool(tool);
    }

    private Button tool(int row, ModelEditorUi.Icon icon, String help, Runnable action) {
        // Left column at x 8, one row every TOOL_STEP units below the panel top.
        ToolButton b = new ToolButton(8, PANEL_TOP + 1 + row * TOOL_STEP,
            TOOL_WIDTH, TOOL_HEIGHT, ModelClient.text(help),
            ignored -> { if (!gizmo.dragging()) action.run(); }, icon);
        return m_142416_(b);
    }

    private Button button(int x, int y, int w, int h, Component name,
        Runnable action) {
        // Presses are ignored while the gizmo is dragging, so header and panel buttons cannot
        // change state mid-drag.
        return m_142416_(new ToolButton(x, y, w, h, name,
            b -> { if (!gizmo.dragging()) action.run(); }, null));
    }

    private void togglePanel() {
        panel = !panel;
        setPanelVisibility();
        m_7522_(null);
    }

    private <T extends AbstractWidget> T inspector(T widget) {
        // Records the widget's y at creation as its unscrolled baseline; setPanelVisibility
        // subtracts panelScroll from it, so this must run before any offset is applied.
        inspectorWidgets.put(widget, widget.m_252907_());
        return widget;
    }

    /**
     * Zero when the panel is tall enough for all content, which also hides the scrollbar.
     */
    private int maxPanelScroll() { return Math.max(0, CONTENT_BOTTOM - panelBottom); }

    /**
     * Works in layout units; the band starts at CONTENT_TOP, which keeps the panel's toggle row
     * out of it.
     */
    private boolean overInspector(double x, double y) {
        return panel && x >= panelX && x < panelX + PANEL_WIDTH
            && y >= CONTENT_TOP && y < panelBottom;
    }

    private void setPanelVisibility() {
        // When collapsed, the toggle shrinks to a 36-wide square 44 units from the right edge.
        panelToggle.m_252865_(panel ? panelX + 1 : uiWidth - 44);
        panelToggle.m_93674_(panel ? PANEL_WIDTH - 2 : 36);
        // Each inspector widget is shifted by the scroll and is visible only while the panel is
        // open and the widget overlaps the content band. With baseline 596, height 36 and scroll
        // 528, y becomes 68; 68 + 36 > 98, so it stays visible and is clipped when drawn.
        inspectorWidgets.forEach((w, y) -> {
            w.m_253211_(y - panelScroll);
            w.f_93624_ = panel && w.m_252907_() + w.m_93694_() > CONTENT_TOP
                && w.m_252907_() < panelBottom;
        });
    }

    private void syncFields() {
        synced = ModelClient.draft();
        syncing = true;
        for (int row = 0; row < 3; row++) {
            // Without a draft every transform field shows zero, and the function fields show
            // ModelFunction.NONE.
            Vec3 v = synced == null ? Vec3.f_82478_
                : row == 0 ? synced.position() : row == 1 ? synced.rotation() : synced.size();
            for (int axis = 0; axis < 3; axis++) {
                fields[row * 3 + axis].m_94144_(format(axis == 0 ? v.f_82479_
                    : axis == 1 ? v.f_82480_ : v.f_82481_));
            }
        }
        ModelFunction behavior = synced == null ? ModelFunction.NONE : synced.function();
        for (int i = 0; i < 4; i++)
            functionFields[i].m_94144_(format(i == 0 ? behavior.anchor().f_82479_
                : i == 1 ? behavior.anchor().f_82480_ : i == 2 ? behavior.anchor().f_82481_
                : behavior.angle()));
        // editableSegments being true implies a non-null draft here; otherwise the field is
        // emptied.
        segmentField.m_94144_(editableSegments()
            ? Integer.toString(synced.mesh().detail()) : "");
        syncing = false;
    }

    /**
     * Four decimals in a dot-separated format, then trailing zeros and a bare dot are stripped:
     * 1.5 gives "1.5000", then "1.5"; 2.0 gives "2.0000", then "2.", then "2".
     */
    private static String format(double v) {
        return String.format(Locale.ROOT, "%.4f", v)
            .replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Throws NumberFormatException for empty or partial text such as "-"; callers catch it as
     * invalid.
     */
    private Vec3 vector(int row) {
        return new Vec3(Double.parseDouble(fields[row * 3].m_94155_()),
            Double.parseDouble(fields[row * 3 + 1].m_94155_()),
            Double.parseDouble(fields[row * 3 + 2].m_94155_()));
    }

    private boolean validFields() {
        if (ModelClient.draft() == null) return false;
        try { return ModelClient.draft().transform(vector(0), vector(1), vector(2)).valid(); }
        catch (NumberFormatException | NullPointerException ignored) { return false; }
    }

    /**
     * Text that does not form a valid transform is left in the boxes, and the draft is not
     * changed.
     */
    private void editFields() {
        if (syncing || ModelClient.draft() == null) return;
        if (!validFields()) return;
        ModelClient.edit(ModelClient.draft().transform(vector(0), vector(1), vector(2)));
        synced = ModelClient.draft();
    }

    private void nudge(int index, int direction) {
        if (!validFields() || ModelClient.waiting()) return;
        // Steps are 0.1 for position, 1 for rotation and 0.05 for size, scaled by 0.1 when
        // m_96638_() is true. For example, rotation "45" nudged up gives "46", or "45.1" with the
        // modifier. Setting the text goes through the responder and so reaches editFields.
        double step = index < 3 ? 0.1 : index < 6 ? 1 : 0.05;
        fields[index].m_94144_(format(Double.parseDouble(fields[index].m_94155_())
            + step * direction * (m_96638_() ? 0.1 : 1)));
    }

    private boolean validSelection() {
        // Having no draft counts as valid for the transform fields, but the function fields are
        // always checked.
        return (ModelClient.draft() == null || validFields()) && validFunctionFields();
    }

    private boolean canAnimate() {
        return ModelClient.draft() != null && validSelection() && !ModelClient.waiting()
            && !ModelClient.dragging();
    }

    private void apply() {
        if (validSelection() && !gizmo.dragging()) ModelClient.apply();
    }

    /**
     * Refuses while a topology tool runs. A drag in progress is ended and the fields are resynced
     * from the draft before validation, so stale or invalid text can block closing with a notice.
     * Only then is input state reset and the editor closed.
     */
    public void requestClose() {
        if (topology.active()) {
            ModelClient.notice(ModelClient.text("finish_tool").getString());
            return;
        }
        if (gizmo.dragging()) {
            gizmo.finish(false);
            syncFields();
        }
        if (!Objects.equals(synced, ModelClient.draft())) syncFields();
        if (!validSelection()) {
            ModelClient.notice(ModelClient.text("invalid").getString());
            return;
        }
        cursor.clear();
        held.clear();
        orbit = false;
        look = false;
        camera.reset();
        ModelClient.closeEditor();
    }

    /**
     * Runs after each tick and after clicks; it recomputes enabled flags, visibility and labels
     * from the draft and the client's busy state.
     */
    private void updateEnabled() {
        apply.f_93623_ = validSelection() && ModelClient.canApply();
        animation.f_93623_ = canAnimate();
        boolean edit = ModelClient.draft() != null
            && !ModelClient.waiting() && !ModelClient.dragging();
        // Fields and draft-dependent buttons are usable only with a draft and while the client is
        // neither waiting nor dragging.
        for (EditBox field : fields) field.f_93623_ =  edit;
        for (Button b : selectedButtons) b.f_93623_ = edit;
        modeButton.m_93666_(ModelClient.text(selection.active()
            ? "edit_mode" : "object_mode"));
        modeButton.f_93623_ = edit;
        for (Button b : selectionButtons) {
            b.f_93624_ = selection.active();
            b.f_93623_ = edit;
        }
        for (Button b : topologyButtons) {
            b.f_93624_ = selection.active();
            b.f_93623_ = edit;
        }
        if (ModelClient.draft() != null)
            hitbox.m_93666_(ModelClient.text("hitbox", ModelClient.draft().collision() ? "ON" : "OFF"));
        segmentField.f_93623_ = edit && editableSegments();
        detailButton.f_93623_ = segmentField.f_93623_ && validSegments();
        detailButton.m_93666_(ModelClient.text(editableSegments() ? "set_segments" : "custom_mesh"));
        if (ModelClient.draft() != null) {
            ModelMesh mesh = ModelClient.draft().mesh();
            shading.m_93666_(Component.m_237113_("Shading: " + (mesh.smooth() ? "Smooth" : "Flat")));
        }
        this.gridStepButton.m_93666_(Component.m_237113_(
            format(ModelGrid.step()) + " m"));
        // Chained assignment: all four grid controls share one enabled flag.
        gridButton.f_93623_ = snapButton.f_93623_ = gridStepButton.f_93623_ =
            gridHeightField.f_93623_ = !ModelClient.dragging() && !ModelClient.waiting();
        ModelFunction behavior = ModelClient.draft() == null ? ModelFunction.NONE
            : ModelClient.draft().function();
        functionButton.m_93666_(Component.m_237110_("model.function",
            Component.m_237115_("model.function." + behavior.kind().name().toLowerCase(Locale.ROOT))));
        // The tooltip joins the cycle hint, the help text for the current kind and, for core
        // kinds, an extra hint.
        functionButton.m_257544_(Tooltip.m_257550_(
            Component.m_237115_("model.function_cycle").m_130946_("\n\n").m_7220_(
            Component.m_237115_("model.help." + behavior.kind().name().toLowerCase(Locale.ROOT))).m_7220_(
            behavior.kind().core() ? Component.m_237113_("\n\n").m_7220_(
            Component.m_237115_("model.core_hint")) : Component.m_237119_())));
        // All four function fields follow whether the kind is anchored; the next line then
        // overrides the angle field for SEAT, LIE, BED and DOOR only.
        for (EditBox f : functionFields) f.f_93623_ = edit && behavior.kind().anchored();
        functionFields[3].f_93623_ = edit && (behavior.kind() == ModelFunction.Kind.SEAT
            || behavior.kind() == ModelFunction.Kind.LIE
            || behavior.kind() == ModelFunction.Kind.BED
            || behavior.kind() == ModelFunction.Kind.DOOR);
    }

    /**
     * Closes the screen once the layout client is inactive or model mode is off. Otherwise it
     * calls m_94120_ on each field, resyncs if the draft changed elsewhere, and refreshes enabled
     * state.
     */
    @Override
    public void m_86600_() {
        if (!WorldLayoutClient.active() || !ModelClient.mode()) {
            f_96541_.m_91152_(null);
            return;
        }
        for (EditBox field : fields) field.m_94120_();
        for (EditBox field : functionFields) field.m_94120_();
        segmentField.m_94120_();
        gridHeightField.m_94120_();
        if (!Objects.equals(synced, ModelClient.draft())) syncFields();
        updateEnabled();
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Escape first cancels a running topology tool; only otherwise does it try to close.
     */
    @Override public void m_7379_() { if (topology.active()) topology.cancel(); else requestClose(); }
    /**
     * Drops every transient input state and resets the camera, so nothing keeps moving after the
     * screen goes away.
     */
    @Override public void m_7861_() {
        topology.cancel();
        cursor.clear();
        gizmo.finish(true);
        held.clear();
        orbit = false;
        look = false;
        camera.reset();
    }

    /**
     * The viewport overlays are drawn in screen coordinates under a scissor; everything after the
     * pose push is drawn in layout units scaled by uiScale.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The scissor covers from x 51 to the panel's left edge (or full width when collapsed) and
        // from the header to the footer, converted to screen units.
        g.m_280588_((int) (51 * uiScale), (int) (HEADER * uiScale),
            (int) ((panel ? panelX - 2 : uiWidth) * uiScale),
            (int) ((uiHeight - FOOTER) * uiScale));
        selection.render(g);
        // The gizmo is hidden in select mode and while a topology tool runs, matching the click
        // handler that then does not start gizmo drags.
        if (!selecting && !topology.active()) gizmo.render(g, mx, my);
        topology.render(g);
        g.m_280262_();
        g.m_280618_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_((float) uiScale, (float) uiScale, 1);
        // The mouse position is converted to layout units for widget hover tests and hints.
        int ux = (int) (mx / uiScale), uy = (int) (my / uiScale);
        g.m_280509_(0, 0, uiWidth, HEADER, -14210514);
        g.m_280509_(0, HEADER - 1, uiWidth, HEADER, ModelEditorUi.BORDER);
        ModelEditorUi.text(g, "BlockEcho", 12, 9, ModelEditorUi.TEXT);
        g.m_280509_(154, 12, 155, 36, ModelEditorUi.BORDER);
        if (uiWidth >= 820) label(g, ModelClient.text("mode_label"), 172, 9, 110, ModelEditorUi.MUTED);
        ModelEditorUi.box(g, 7, PANEL_TOP, 42, 314, ModelEditorUi.PANEL, ModelEditorUi.BORDER);
        if (panel) ModelEditorUi.box(g, panelX, PANEL_TOP, PANEL_WIDTH, panelBottom - PANEL_TOP, ModelEditorUi.PANEL, ModelEditorUi.BORDER);
        if (panel) {
            g.m_280588_((int) (panelX * uiScale), (int) (CONTENT_TOP * uiScale),
                (int) ((panelX + PANEL_WIDTH) * uiScale), (int) (panelBottom * uiScale));
            String[] labels = {"position_short", "rotation_short", "size_short"};
            int[] colors = {-1083534, -6039419, -8409622};
            for (int row = 0; row < 3; row++) {
                // Group tops are 148 apart like the fields; the axis letters at top + 32 + axis *
                // 38 line up with field rows at CONTENT_TOP + 38 + axis * 38.
                int top = CONTENT_TOP + 8 + row * 148 - panelScroll;
                heading(g, ModelClient.text(labels[row]), panelX + 12, top, PANEL_WIDTH - 24);
                for (int axis = 0; axis < 3; axis++)
                    ModelEditorUi.text(g, "XYZ".substring(axis, axis + 1), panelX + 12, top + 32 + axis * 38, colors[axis]);
            }
            g.m_280509_(panelX + 10, 554 - panelScroll, panelX + PANEL_WIDTH - 10, 555 - panelScroll, ModelEditorUi.BORDER);
            heading(g, ModelClient.text("texture"), panelX + 12, 563 - panelScroll, PANEL_WIDTH - 24);
            label(g, ModelClient.text("object_transform_hint"), panelX + 12, 690 - panelScroll, PANEL_WIDTH - 24, ModelEditorUi.MUTED);
            heading(g, Component.m_237113_("Geometry"), panelX + 12, 715 - panelScroll, PANEL_WIDTH - 24);
            heading(g, ModelClient.text("segment_count"), panelX + 12, 751 - panelScroll, 104);
            ModelMesh mesh = ModelClient.draft() == null ? null : ModelClient.draft().mesh();
            if (mesh != null) heading(g, Component.m_237113_(mesh.vertices().size()
                + " vertices / " + mesh.faces().size() + " faces"), panelX + 12, 839 - panelScroll,
                    PANEL_WIDTH - 24);
            heading(g, Component.m_237115_("model.behavior_heading"), panelX + 12, 885 - panelScroll, PANEL_WIDTH - 24);
            ModelFunction.Kind kind = ModelClient.draft() == null ? ModelFunction.Kind.NONE
                : ModelClient.draft().function().kind();
            heading(g, Component.m_237115_(kind == ModelFunction.Kind.SLIDING_DOOR
                || kind == ModelFunction.Kind.DRAWER ? "model.offset_hint"
                : kind == ModelFunction.Kind.LIE || kind == ModelFunction.Kind.BED
                ? "model.head_hint" : "model.anchor_hint"), panelX + 12, 963 - panelScroll, PANEL_WIDTH - 24);
            for (int i = 0; i < 4; i++)
                heading(g, Component.m_237113_(i == 3 ? "Angle" : "XYZ".substring(i, i + 1)),
                    panelX + 12, 1004 + i * 38 - panelScroll, 78);
            heading(g, Component.m_237115_("model.function_hint"), panelX + 12, 1148 - panelScroll, PANEL_WIDTH - 24);
            // Inspector widgets are drawn here, inside the panel scissor, so scrolled rows are
            // clipped; all other widgets are drawn later.
            for (AbstractWidget widget : inspectorWidgets.keySet()) widget.m_88315_(g, ux, uy, partial);
            g.m_280262_();
            g.m_280618_();
            if (maxPanelScroll() > 0) {
                int track = panelBottom - CONTENT_TOP;
                // The thumb is proportional to the visible share and at least 24 tall. With track
                // 554 and content 1082: 554 * 554 / 1082 = 283. At scroll 264 of 528 its top is 98
                // + 271 * 264 / 528 = 233.
                int thumb = Math.max(24, track * track / (CONTENT_BOTTOM - CONTENT_TOP));
                int y = CONTENT_TOP + (track - thumb) * panelScroll / maxPanelScroll();
                g.m_280509_(panelX + PANEL_WIDTH - 5, CONTENT_TOP,
                    panelX + PANEL_WIDTH - 2, panelBottom, -14671322);
                g.m_280509_(panelX + PANEL_WIDTH - 5, y,
                    panelX + PANEL_WIDTH - 2, y + thumb, -7893611);
            }
        }
        g.m_280509_(0, uiHeight - FOOTER, uiWidth, uiHeight, -14210514);
        // Status priority: topology text, then drag help, then the invalid notice, then the
        // client's own status.
        Component status = topology.active() ? topology.status() : gizmo.dragging()
            ? ModelClient.text("drag_help") : !validSelection()
                ? ModelClient.text("invalid") : ModelClient.status();
        // Only the generic statuses may be replaced by context hints; notices and errors stay
        // visible.
        boolean guidance = status.equals(ModelClient.text("intro"))
            || status.equals(ModelClient.text("selected"))
            || status.equals(ModelClient.text("saved"))
            || status.equals(ModelClient.text("undone"));
        if (guidance) {
            if (selection.active()) status = ModelClient.text("edit_hint");
            if (overInspector(ux, uy) && maxPanelScroll() > 0) status = ModelClient.text("scroll_help");
        }
        // Hovering an icon tool button shows its message in the footer, except during topology or
        // drags.
        if (!topology.active() && !gizmo.dragging()) for (GuiEventListener child : m_6702_()) {
            if (child instanceof ToolButton b && b.icon != null && b.f_93624_
                && b.m_5953_(ux, uy)) status = b.m_6035_();
        }
        // Grid and segment hover hints override everything chosen above.
        if (gridButton.m_5953_(ux, uy)) status = ModelClient.text("grid_help",
            ModelGrid.visible() ? "ON" : "OFF");
        else if (snapButton.m_5953_(ux, uy)) status = ModelClient.text("snap_help",
            ModelGrid.snapping() ? "ON" : "OFF");
        else if (gridStepButton.m_5953_(ux, uy) || gridHeightField.m_5953_(ux, uy))
            status = ModelClient.text("grid_step_help");
        else if (segmentField.f_93624_ && overInspector(ux, uy) && segmentField.m_5953_(ux, uy))
            status = ModelClient.text(validSegments() ? "segment_range" : "segment_invalid");
        int rightWidth = (int) ModelEditorUi.width(ModelClient.text("infinite_drag").getString()) + 12;
        // The status is fitted to leave room for the right-hand drag hint, which is hidden while a
        // topology tool runs.
        label(g, status, 10, uiHeight - 35, uiWidth - (topology.active() ? 20 : rightWidth + 30), ModelEditorUi.MUTED);
        if (!topology.active()) label(g, ModelClient.text("infinite_drag"), uiWidth - rightWidth, uiHeight - 35, rightWidth - 8, ModelEditorUi.MUTED);
        // Non-inspector widgets are drawn last and unclipped, so they appear above the panels.
        for (GuiEventListener child : m_6702_()) if (child instanceof AbstractWidget widget && !inspectorWidgets.containsKey(widget)) widget.m_88315_(g, ux, uy, partial);
        ModelEditorUi.text(g, "Y", MODE_X, CONTENT_TOP + 128, ModelEditorUi.MUTED);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private void label(GuiGraphics g, Component text, int x, int y, int available, int color) {
        ModelEditorUi.text(g, ModelEditorUi.fit(text.getString(), available), x, y, color);
    }

    private void heading(GuiGraphics g, Component text, int x, int y, int available) {
        g.m_280168_().m_85836_();
        // Translate first and then scale, so the available width is divided by the scale: 316
        // becomes 380 units of unscaled text.
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(HEADING_SCALE, HEADING_SCALE, 1);
        ModelEditorUi.text(g, ModelEditorUi.fit(text.getString(),
            (int) (available / HEADING_SCALE)), 0, 0, ModelEditorUi.TEXT);
        g.m_280168_().m_85849_();
    }

    /**
     * Takes screen coordinates and tests in layout units. Each clause is a negated box test
     * excluding one UI area: the mode button (taller in edit mode), the grid controls band, the
     * edit-tool row, the left tool column, and the panel or collapsed toggle up to the right edge.
     * Header and footer are excluded too.
     */
    private boolean viewport(double x, double y) {
        double ux = x / uiScale;
        double uy = y / uiScale;
        return uy >= HEADER && uy < uiHeight - FOOTER
            && (!(ux >= MODE_X) || !(ux <= MODE_X + 280) || !(uy < (selection.active() ? 134 : 96)))
            && (!(ux >= MODE_X) || !(ux <= MODE_X + 280) || !(uy >= CONTENT_TOP + 86) || !(uy < CONTENT_TOP + 160))
            && (!selection.active() || !(ux >= MODE_X) || !(ux < MODE_X + 132) || !(uy >= CONTENT_TOP + 42) || !(uy < CONTENT_TOP + 80))
            && (!(ux >= 7) || !(ux <= TOOL_WIDTH + 9) || !(uy < PANEL_TOP + 314))
            && (!(ux >= (panel ? panelX : uiWidth - 44)) || !(uy < (panel ? panelBottom : PANEL_TOP + 38)));
    }

    @Override
    public void m_94757_(double x, double y) {
        // Raw coordinates are kept for topology tools; widgets receive layout-unit coordinates.
        mouseX = x;
        mouseY = y;
        if (topology.active()) topology.move(x, y);
        else super.m_94757_(x / uiScale, y / uiScale);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // A running topology tool takes every click: left confirms a step, right cancels, and the
        // fields are refreshed afterwards.
        if (topology.active()) {
            if (button == 0) topology.click(x, y);
            else if (button == 1) topology.cancel();
            syncFields();
            updateEnabled();
            return true;
        }
        // Clicks during a gizmo drag are swallowed so a second button cannot start something else.
        if (gizmo.dragging()) return true;
        double ux = x / uiScale, uy = y / uiScale;
        for (GuiEventListener child : m_6702_()) {
            // Inspector widgets get a click only inside the visible panel band, so rows scrolled
            // out of it cannot be hit.
            if (!inspectorWidgets.containsKey(child) || overInspector(ux, uy)) {
                if (child.m_6375_(ux, uy, button)) {
                    m_7522_(child);
                    if (button == 0) m_7897_(true);
                    return true;
                }
            }
        }
        // Clicks on chrome that no widget handled are consumed without touching the viewport or
        // focus.
        if (!viewport(x, y)) return true;
        m_7522_(null);
        if (button == 1) { look = true; return true; }
        if (button == 2) { orbit = true; return true; }
        // Left click order: with m_96639_() true in edit mode, loop select; outside select mode,
        // try to start a gizmo drag; in edit mode, pick elements; otherwise select an object in
        // the world.
        if (button == 0) {
            if (selection.active() && m_96639_()) {
                selection.loop(x, y, m_96638_());
                selecting = false;
            } else if (!selecting && gizmo.begin(x, y)) camera.reset();
            else if (selection.active()) {
                selection.pick(x, y, m_96638_());
                selecting = false;
            }
            else ModelClient.selectAt(x, y);
            syncFields();
            return true;
        }
        return false;
    }

    /**
     * Right drags turn the camera and middle drags orbit, both scaled by half of m_85449_. Each
     * queues the cursor position for ModelCursorWrap.
     */
    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (topology.active()) {
            topology.move(x, y);
            return true;
        }
        if (button == 0 && gizmo.dragging()) {
            gizmo.dragBy(dx, dy);
            syncFields();
            cursor.queue(x, y);
            return true;
        }
        if (gizmo.dragging()) return true;
        double cameraScale = f_96541_.m_91268_().m_85449_() / 2.0;
        if (button == 1 && look) {
            camera.turn(dx * cameraScale, dy * cameraScale);
            cursor.queue(x, y);
            return true;
        }
        if (button == 2 && orbit && f_96541_.f_91074_ != null) {
            // The orbit pivot is the draft's position; without a draft it is 8 units along the
            // player's m_20154_() vector from m_146892_().
            Vec3 pivot = ModelClient.draft() == null
                ? f_96541_.f_91074_.m_146892_().m_82549_(f_96541_.f_91074_.m_20154_().m_82490_(8))
                : ModelClient.draft().position();
            camera.orbit(dx * cameraScale, dy * cameraScale, m_96638_(), pivot);
            cursor.queue(x, y);
            return true;
        }
        // Drags that reach widgets are converted to layout units, including the deltas.
        return super.m_7979_(x / uiScale, y / uiScale, button, dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (topology.active()) {
            m_7897_(false);
            return true;
        }
        // Any release drops queued cursor positions. A left release ends a drag normally, a right
        // release leaves look mode and forgets held keys, and a middle release ends orbiting.
        cursor.clear();
        if (button == 0) {
            gizmo.finish(false);
            syncFields();
            updateEnabled();
        }
        if (button == 1) { look = false; held.clear(); }
        if (button == 2) { orbit = false; camera.endOrbit(); }
        return super.m_6348_(x / uiScale, y / uiScale, button);
    }

    /**
     * Fly speed, kept between 0.1 and 3 by the wheel in look mode; it also scales wheel dolly and
     * keyboard motion.
     */
    private double speed = 0.6;

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (topology.active()) {
            topology.wheel(delta);
            return true;
        }
        // Over the panel, each wheel notch scrolls 38 units (one field row), clamped to the range,
        // and focus is dropped before widgets are repositioned.
        if (overInspector(x / uiScale, y / uiScale) && !gizmo.dragging()) {
            panelScroll = (int) Math.max(0, Math.min(maxPanelScroll(),
                panelScroll - delta * 38));
            m_7522_(null);
            setPanelVisibility();
            return true;
        }
        if (viewport(x, y) && !gizmo.dragging() && f_96541_.f_91074_ != null) {
            // While looking the wheel changes speed by 0.1 per notch; otherwise it dollies along
            // m_20154_() by delta * speed * 2, which is 1.2 units per notch at the default 0.6.
            if (look) speed = Math.max(0.1, Math.min(3, speed + delta * 0.1));
            else camera.offset(f_96541_.f_91074_.m_20154_().m_82490_(delta * speed * 2));
            return true;
        }
        return super.m_6050_(x / uiScale, y / uiScale, delta);
    }

    /**
     * Resets all input state and the camera when m_91302_() is false, and does nothing without a
     * player or when m_5833_() is false.
     */
    public void cameraFrame(double dt) {
        if (WorldLayoutClient.closing()) {
            camera.reset();
            return;
        }
        if (!f_96541_.m_91302_()) {
            topology.cancel();
            cursor.clear();
            held.clear();
            orbit = false;
            look = false;
            gizmo.finish(true);
            camera.reset();
            return;
        }
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_5833_()) return;
        cursor.flush();
        Vec3 motion = Vec3.f_82478_;
        // W/S move along m_20154_(), D/A along camera.right(), and E or Space minus Q vertically;
        // each key counts as 0 or 1.
        if (look && !gizmo.dragging())
            motion = f_96541_.f_91074_.m_20154_().m_82490_(key(GLFW.GLFW_KEY_W) - key(GLFW.GLFW_KEY_S))
                .m_82549_(camera.right().m_82490_(key(GLFW.GLFW_KEY_D) - key(GLFW.GLFW_KEY_A)))
                .m_82520_(0, key(GLFW.GLFW_KEY_E) + key(GLFW.GLFW_KEY_SPACE) - key(GLFW.GLFW_KEY_Q), 0);
        // Normalizing keeps diagonals at the same speed as a single key: at speed 0.6 the length
        // becomes 12, or 36 with m_96638_().
        if (motion.m_82556_() > 0) motion = motion.m_82541_().m_82490_(speed * 20 * (m_96638_() ? 3 : 1));
        // A gizmo drag keeps the camera reset, so the view does not drift under the drag.
        if (gizmo.dragging()) camera.reset();
        camera.frame(dt, motion);
    }

    private int key(int key) { return held.contains(key) ? 1 : 0; }

    private void focus() {
        if (ModelClient.draft() != null && !gizmo.dragging()) camera.lookAt(ModelClient.draft().position());
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While a topology tool runs, only Escape (cancel) and Enter (confirm) act; every other
        // key is swallowed.
        if (topology.active()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) topology.cancel();
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) topology.confirm();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            cursor.clear();
            if (gizmo.dragging()) {
                gizmo.finish(true);
                syncFields();
            } else m_7379_();
            return true;
        }
        if (WorldLayoutClient.TOGGLE.m_90832_(key, scan)) {
            requestClose();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            if (!look) toggleEdit();
            return true;
        }
        // Alt is consumed so it never reaches a focused field or the shortcuts below.
        if (key == GLFW.GLFW_KEY_LEFT_ALT || key == GLFW.GLFW_KEY_RIGHT_ALT) return true;
        // In look mode every remaining key is recorded for movement and consumed, so W, S, E and
        // the rest move the camera instead of firing shortcuts.
        if (look) {
            held.add(key);
            return true;
        }
        // Enter applies the segment count or checks the grid height, restoring the stored value
        // when the text differs; with neither field focused it applies the model.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (m_7222_() == segmentField) {
                changeDetail();
                m_7522_(null);
            } else if (m_7222_() == gridHeightField) {
                if (!validGridHeight()) gridHeightField.m_94144_(format(ModelGrid.height()));
                m_7522_(null);
            }
            else apply();
            return true;
        }
        // A focused text box gets keys before the letter shortcuts, so typing digits or "-" never
        // switches tools.
        if (m_7222_() instanceof EditBox) return super.m_7933_(key, scan, modifiers);
        if (gizmo.dragging()) return true;
        // With m_96637_() true, Z clears the edit selection before undoing; R in edit mode starts
        // a loop cut, and this check runs before plain R picks the rotate tool.
        if (m_96637_() && key == GLFW.GLFW_KEY_Z) {
            selection.clear();
            ModelClient.undo();
            return true;
        }
        if (m_96637_() && key == GLFW.GLFW_KEY_R && selection.active()) {
            topology.beginLoop(mouseX, mouseY);
            return true;
        }
        switch (key) {
        case GLFW.GLFW_KEY_G -> chooseTool(WorldLayoutGizmo.Tool.MOVE);
        case GLFW.GLFW_KEY_R -> chooseTool(WorldLayoutGizmo.Tool.ROTATE);
        case GLFW.GLFW_KEY_S -> chooseTool(WorldLayoutGizmo.Tool.SCALE);
        case GLFW.GLFW_KEY_C -> ModelClient.duplicate();
        case GLFW.GLFW_KEY_DELETE -> ModelClient.delete();
        case GLFW.GLFW_KEY_BACKSPACE -> ModelClient.discard();
        // E extrudes in edit mode and otherwise enters edit mode.
        case GLFW.GLFW_KEY_E -> {
            if (selection.active()) topology.beginExtrude(mouseX, mouseY);
            else toggleEdit();
        }
        case GLFW.GLFW_KEY_I -> togglePanel();
        case GLFW.GLFW_KEY_1 -> { selection.kind(ModelEditSelection.Kind.VERTEX); selecting = true; }
        case GLFW.GLFW_KEY_2 -> { selection.kind(ModelEditSelection.Kind.EDGE); selecting = true; }
        case GLFW.GLFW_KEY_3 -> { selection.kind(ModelEditSelection.Kind.FACE); selecting = true; }
        case GLFW.GLFW_KEY_A -> { if (selection.active()) selection.all(); }
        case GLFW.GLFW_KEY_N -> f_96541_.m_91152_(new ModelLibraryScreen(this, true, selection));
        case GLFW.GLFW_KEY_F -> focus();
        default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // Keys are removed on release whether or not they were added, so held never keeps a key
        // after it is let go.
        held.remove(key);
        return super.m_7920_(key, scan, modifiers);
    }

    /**
     * Button drawn in the editor's style. A null icon gives a bordered, centred text label; with
     * an icon the fill also serves as the border and the icon is drawn 1.25 times larger.
     */
    private final class ToolButton extends Button {
        private final ModelEditorUi.Icon icon;

        ToolButton(int x, int y, int w, int h, Component name,
            OnPress action, ModelEditorUi.Icon icon) {
            super(x, y, w, h, name, action, f_252438_);
            this.icon = icon;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // The select icon lights up in select mode; the move, rotate and scale icons light up
            // only outside it, when they match the gizmo's tool.
            boolean chosen = icon == ModelEditorUi.Icon.SELECT ? selecting
                : !selecting && (icon == ModelEditorUi.Icon.MOVE && gizmo.tool() == WorldLayoutGizmo.Tool.MOVE
                || icon == ModelEditorUi.Icon.ROTATE && gizmo.tool() == WorldLayoutGizmo.Tool.ROTATE
                || icon == ModelEditorUi.Icon.SCALE && gizmo.tool() == WorldLayoutGizmo.Tool.SCALE);
            // Mode, selection-kind, grid and snap buttons also light up from the state they
            // toggle.
            chosen = chosen || (this == modeButton && selection.active())
                || (selectionButtons.contains(this)
                && selectionButtons.indexOf(this) == selection.kind().ordinal());
            chosen = chosen || (this == gridButton && ModelGrid.visible())
                || (this == snapButton && ModelGrid.snapping());
            int fill = chosen ? -11183518 : m_198029_()
                ? -12499379 : ModelEditorUi.PANEL;
            int color = f_93623_ ? ModelEditorUi.TEXT : -9209986;
            ModelEditorUi.box(g, m_252754_(), m_252907_(), m_5711_(),
                m_93694_(), fill, icon == null ? ModelEditorUi.BORDER
                : fill);
            if (this == panelToggle) {
                int cx = m_252754_() + 18;
                int cy = m_252907_() + 18;
                // The chevron's horizontal direction flips with the panel state; the title is
                // drawn only while the panel is open.
                int dx = panel ? 4 : -4;
                ModelEditorUi.line(g, cx - dx, cy - 6, cx + dx, cy, color);
                ModelEditorUi.line(g, cx + dx, cy, cx - dx, cy + 6, color);
                if (panel) heading(g, m_6035_(), m_252754_() + 40,
                    m_252907_() + 6, m_5711_() - 48);
            } else if (icon != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(m_252754_() + m_5711_() / 2f,
                    m_252907_() + m_93694_() / 2f, 0);
                g.m_280168_().m_85841_(1.25f, 1.25f, 1);
                ModelEditorUi.icon(g, icon, 0, 0, color);
                g.m_280168_().m_85849_();
            } else {
                String title = ModelEditorUi.fit(m_6035_().getString(),
                    m_5711_() - 8);
                ModelEditorUi.text(g, title,
                    m_252754_() + (m_5711_() - ModelEditorUi.width(title)) / 2f,
                    m_252907_() + (m_93694_() - ModelEditorUi.TEXT_HEIGHT) / 2f, color);
            }
        }
    }

    /**
     * Text box that keeps its own caret window and selection anchor, so the render method can
     * scroll long numbers and draw the highlight.
     */
    private final class NumberField extends EditBox {
        /**
         * Other end of the selection, copied whenever m_94208_ is called.
         */
        private int anchor;
        /**
         * Index of the first character drawn; the click mapping and the render method share it.
         */
        private int visibleStart;

        NumberField(int x, int y, int w, int h, Component label) {
            super(ModelLayoutScreen.this.f_96547_, x, y, w, h, label);
            m_94182_(false);
        }

        @Override
        public void m_94208_(int value) {
            super.m_94208_(value);
            anchor = value;
        }

        @Override
        public void m_5716_(double x, double y) {
            // Maps a click to a character index by measuring widths from visibleStart until they
            // pass the click offset 5 units inside the box; caret and anchor are both set there,
            // which collapses any selection.
            int pos = visibleStart;
            double local = x - m_252754_() - 5;
            while (pos < m_94155_().length() && ModelEditorUi.width(
                m_94155_().substring(visibleStart, pos + 1)) < local) pos++;
            m_94196_(pos);
            m_94208_(pos);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            int caret = m_94207_();
            // The window moves left when the caret goes before it, and right until the text up to
            // the caret fits within the width minus 12.
            visibleStart = Math.min(visibleStart, caret);
            while (visibleStart < caret && ModelEditorUi.width(
                m_94155_().substring(visibleStart, caret)) > m_5711_() - 12) visibleStart++;
            String shown = ModelEditorUi.fit(m_94155_().substring(visibleStart),
                m_5711_() - 10);
            // Only the segment and grid height boxes can show the invalid colours, and only while
            // enabled.
            boolean invalid = f_93623_ && ((this == segmentField && !validSegments())
                || (this == gridHeightField && !validGridHeight()));
            ModelEditorUi.box(g, m_252754_(), m_252907_(), m_5711_(),
                m_93694_(), -14671322, invalid ? -3048587
                : m_93696_() ? -7300956 : ModelEditorUi.BORDER);
            // Scissor edges use floor and ceil when converting to screen units, so partly covered
            // pixels stay inside the clip.
            g.m_280588_((int) Math.floor((m_252754_() + 3) * uiScale),
                (int) Math.floor((m_252907_() + 1) * uiScale),
                (int) Math.ceil((m_252754_() + m_5711_() - 3) * uiScale),
                (int) Math.ceil((m_252907_() + m_93694_() - 1) * uiScale));
            if (m_93696_() && !m_94173_().isEmpty()) {
                // The anchor is clamped to the text length and both ends to visibleStart, so a
                // selection that starts off-screen is highlighted from the left edge.
                int other = Math.max(0, Math.min(m_94155_().length(), anchor));
                int a = Math.max(visibleStart, Math.min(caret, other));
                int b = Math.max(visibleStart, Math.max(caret, other));
                int ax = m_252754_() + 5 + (int) ModelEditorUi.width(m_94155_().substring(visibleStart, a));
                int bx = m_252754_() + 5 + (int) ModelEditorUi.width(m_94155_().substring(visibleStart, b));
                g.m_280509_(ax, m_252907_() + 2, bx, m_252907_() + m_93694_() - 2, -11705730);
            }
            ModelEditorUi.text(g, shown, m_252754_() + 5, m_252907_() + 2,
                invalid ? -26223 : f_93623_ ? ModelEditorUi.TEXT
                : ModelEditorUi.MUTED);
            // The caret blinks on for 500 ms and off for 500 ms while the box is focused.
            if (m_93696_() && System.currentTimeMillis() / 500 % 2 == 0) {
                int x = m_252754_() + 5 + (int) ModelEditorUi.width(
                    m_94155_().substring(visibleStart, caret));
                g.m_280509_(x, m_252907_() + 3, x + 1, m_252907_() + m_93694_() - 3, ModelEditorUi.TEXT);
            }
            g.m_280262_();
            g.m_280618_();
        }
    }
}
