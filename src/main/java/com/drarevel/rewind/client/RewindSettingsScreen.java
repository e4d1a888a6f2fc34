/*
 * Builds a scrollable, two-column settings panel, laid out in its own fitted UI coordinate space
 * and scaled into GUI space when drawn. init computes the panel geometry and creates every setting
 * widget, recording each widget's content-relative top in settingRows and each header in sections.
 * Every frame, animateScroll eases scrollPixels toward targetScrollPixels and repositions the
 * rows. Input handlers convert pointer positions through ui.pointer before any hit test. Client
 * values go straight into RewindClientConfig. Server values go into RewindConfig only when the
 * player's permissions allow. A style change, a reset or a changed UI scale rebuilds everything
 * through clearWidgets and init. Key rebinding keeps a listening state between a button click and
 * the next key press.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.network.RewindNetwork;
import com.drarevel.rewind.network.ServerSettingsC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.lwjgl.glfw.GLFW;

/**
 * Dedicated Rewind settings screen.
 * <p>
 * Client rows change immediately; server rows are sent as one snapshot when the screen is closed.
 * </p>
 */
public final class RewindSettingsScreen extends Screen {
    /**
     * Colors are ARGB ints passed to fill and draw calls. Sizes are in ui units: the panel is
     * capped at 700 by 540 and shrinks on small windows in init.
     */
    private static final int TEXT = 0xFFF3F7F8;
    private static final int MUTED = 0xFFCCCCCC;
    private static final int PANEL = 0x70000000;
    private static final int PANEL_BORDER = 0x80777777;
    private static final int PANEL_WIDTH = 700;
    private static final int PANEL_HEIGHT = 540;
    private static final int BUTTON_HEIGHT = 32;
    private static final int SLIDER_HEIGHT = 44;
    private static final int COLUMN_GAP = 16;
    /**
     * Distance moved by one mouse-wheel notch; it is also the minimum page size for Page Up and
     * Page Down.
     */
    private static final int SCROLL_STEP = 48;

    /**
     * top is the widget's y in content coordinates, taken when it is created. updateRowPositions
     * places it on screen at viewportTop - scroll + top, so with viewportTop 100, scroll 20 and
     * top 34 the widget sits at y 114.
     */
    private record SettingRow(AbstractWidget widget, int top) {}
    /**
     * Section headers are not widgets; render draws them by hand at the same content-relative top.
     */
    private record Section(int top, Component title, Component hint, int hintColor) {}

    private final Screen parent;
    private ModernActionButton freecamKeyButton;
    private ModernActionButton recordingKeyButton;
    private ModernActionButton historyKeyButton;
    /**
     * Non-null from a key-button click until the next key press, which keyPressed consumes as the
     * new binding.
     */
    private KeyMapping listeningForKey;
    /**
     * Computed once per init. canToggleCosts needs permission level 2 even in singleplayer, while
     * canEditServer also accepts the singleplayer host.
     */
    private boolean serverConfigLoaded;
    private boolean canEditServer;
    private boolean canToggleCosts;
    /**
     * UI_SCALE as it was at the last init; rebuildIfScaleChanged compares the live value against
     * it.
     */
    private double layoutScaleValue;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private RewindUiMetrics ui;
    private final List<SettingRow> settingRows = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<AbstractWidget> headerButtons = new ArrayList<>();

    /**
     * Viewport bounds and content geometry are in ui units. contentHeight is measured in content
     * coordinates, from the content origin down to the last warning.
     */
    private int viewportTop;
    private int viewportBottom;
    private int contentLeft;
    private int contentWidth;
    private int warningsTop;
    private int contentHeight;
    /**
     * scrollPixels is the offset currently shown; targetScrollPixels is where animateScroll is
     * easing toward. Scroll-bar drags set both, so they move without lag.
     */
    private double scrollPixels;
    private double targetScrollPixels;
    private long lastRenderNanos;
    private boolean draggingScrollBar;
    /**
     * Distance from the thumb top to the pointer at the moment of the grab, which keeps the thumb
     * from jumping under the cursor.
     */
    private double scrollBarGrabOffset;

    /**
     * parent is the screen restored by onClose.
     */
    public RewindSettingsScreen(Screen parent) {
        super(Component.translatable("screen.rewind.settings"));
        this.parent = parent;
    }

    /**
     * Rebuilds all state from scratch, which makes it safe to call again after clearWidgets. It
     * runs when the screen opens and is also called by the style button, resetDefaults and
     * rebuildIfScaleChanged. targetScrollPixels is not reset, so the scroll position survives a
     * rebuild.
     */
    @Override
    protected void init() {
        Window window = minecraft.getWindow();
        // All layout below is in ui units: mouse input passes through ui.pointer and drawing is
        // scaled by ui.uiToGui.
        ui = RewindUiMetrics.fitCrisp(window.getWidth(), window.getHeight(), window.getGuiScale(), 620, 300);
        layoutScaleValue = RewindClientConfig.UI_SCALE.get();
        // Leaves at least a 12-unit margin on each side: with a ui width of 640, panelWidth
        // becomes 616 and panelLeft becomes 12.
        panelWidth = Math.min(PANEL_WIDTH, ui.width() - 24);
        panelHeight = Math.min(PANEL_HEIGHT, ui.height() - 24);
        panelLeft = (ui.width() - panelWidth) / 2;
        panelTop = (ui.height() - panelHeight) / 2;

        // The top 80 units hold the title and the header buttons at panelTop + 22. Content runs
        // from 28 units in to 44 units before the right edge, which leaves room for the scroll bar
        // at panelWidth - 22.
        viewportTop = panelTop + 80;
        viewportBottom = panelTop + panelHeight - 16;
        contentLeft = panelLeft + 28;
        contentWidth = panelWidth - 72;
        settingRows.clear();
        sections.clear();
        headerButtons.clear();
        draggingScrollBar = false;
        // Restarting the frame clock keeps the first animateScroll step from seeing a long delta.
        lastRenderNanos = System.nanoTime();

        serverConfigLoaded = RewindConfig.SPEC.isLoaded();
        canEditServer = serverConfigLoaded && (minecraft.hasSingleplayerServer()
                || (minecraft.player != null && minecraft.player.hasPermissions(2)));
        canToggleCosts = serverConfigLoaded && minecraft.player != null && minecraft.player.hasPermissions(2);
        // Brings the preview's visibility in line with the stored setting when the screen opens.
        RewindPreview.setPreviewVisible(RewindClientConfig.SHOW_PREVIEW.get());

        // With the full 700-wide panel, contentWidth is 628, so each column is (628 - 16) / 2 =
        // 306 and the right column starts 322 units in.
        int columnWidth = (contentWidth - COLUMN_GAP) / 2;
        int rightLeft = contentLeft + columnWidth + COLUMN_GAP;
        // Rows start 6 units down; addSection returns the y just below the header, 34 in this
        // case.
        int y = addSection(6, "screen.rewind.client", null, MUTED);
        addSetting(new ModernActionButton(contentLeft, y, columnWidth, BUTTON_HEIGHT, styleMessage(), button -> {
            // Any style other than CLASSIC switches to CLASSIC, so the button alternates between
            // exactly two styles.
            RewindClientConfig.UiStyle next = RewindClientConfig.UI_STYLE.get() == RewindClientConfig.UiStyle.CLASSIC
                    ? RewindClientConfig.UiStyle.MODERN : RewindClientConfig.UiStyle.CLASSIC;
            RewindClientConfig.UI_STYLE.set(next);
            button.setMessage(styleMessage());
            // Rebuild so every widget is laid out for the new style.
            clearWidgets();
            init();
        }, false));
        // Row pitch is 42 after button rows (32 high plus 10), 48 before slider rows, 56 after
        // them (44 high plus 12), and 66 before a new section.
        y += 42;

        addSetting(new ModernToggle(contentLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.preview"), RewindClientConfig.SHOW_PREVIEW.get(), value -> {
                    RewindClientConfig.SHOW_PREVIEW.set(value);
                    RewindPreview.setPreviewVisible(value);
                }));
        addSetting(new ModernToggle(rightLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.particles"), RewindClientConfig.PARTICLES.get(),
                RewindClientConfig.PARTICLES::set));
        y += 42;
        addSetting(new ModernToggle(contentLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.sounds"), RewindClientConfig.SOUNDS.get(),
                RewindClientConfig.SOUNDS::set));
        addSetting(new ModernToggle(rightLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.hud"), RewindClientConfig.HUD.get(),
                RewindClientConfig.HUD::set));

        y += 48;
        // These slider ranges are fixed here and do not depend on the config spec. The slider
        // writes its value on every change.
        addSetting(new ModernSlider(contentLeft, y, columnWidth, "option.rewind.opacity", 0.1D, 0.9D,
                RewindClientConfig.PREVIEW_OPACITY.get(), RewindClientConfig.PREVIEW_OPACITY::set, ""));
        addSetting(new ModernSlider(rightLeft, y, columnWidth, "option.rewind.animation", 0.2D, 3.0D,
                RewindClientConfig.ANIMATION_SECONDS.get(), RewindClientConfig.ANIMATION_SECONDS::set, " s"));
        y += 56;
        addSetting(new ModernSlider(contentLeft, y, columnWidth, "option.rewind.effect_intensity", 0.25D, 1.5D,
                RewindClientConfig.EFFECT_INTENSITY.get(), RewindClientConfig.EFFECT_INTENSITY::set, "×"));
        // UI_SCALE is written while the slider moves, but the layout is rebuilt only on release,
        // through rebuildIfScaleChanged. This keeps the slider from being recreated under the
        // pointer.
        addSetting(new ModernSlider(rightLeft, y, columnWidth, "option.rewind.ui_scale", 0.85D, 2.25D,
                RewindClientConfig.UI_SCALE.get(), RewindClientConfig.UI_SCALE::set, "×"));

        y += 66;
        y = addSection(y, "screen.rewind.freecam", null, MUTED);
        // The key buttons are kept in fields so the key callbacks and keyPressed can put their
        // labels back.
        freecamKeyButton = addKeyButton(contentLeft, y, columnWidth, freecamKeyMessage(), RewindClientEvents.FREECAM);
        recordingKeyButton = addKeyButton(rightLeft, y, columnWidth, recordingKeyMessage(), RewindClientEvents.RECORDING);
        y += 42;
        historyKeyButton = addKeyButton(contentLeft, y, columnWidth, historyKeyMessage(), RewindClientEvents.HISTORY);
        y += 48;
        addSetting(new ModernSlider(contentLeft, y, columnWidth, "option.rewind.freecam_speed", 0.1D, 4.0D,
                RewindClientConfig.FREECAM_SPEED.get(), RewindClientConfig.FREECAM_SPEED::set, "×"));
        addSetting(new ModernSlider(rightLeft, y, columnWidth, "option.rewind.freecam_range", 8.0D, 128.0D,
                RewindClientConfig.FREECAM_RANGE.get(), RewindClientConfig.FREECAM_RANGE::set, " m"));

        y += 66;
        // Shows "unavailable" if the server config is not loaded, the edit hint if the player may
        // edit, and "locked" otherwise. The locked and unavailable cases use the warmer hint
        // color.
        Component serverHint = Component.translatable(!serverConfigLoaded
                ? "screen.rewind.server_unavailable"
                : canEditServer ? "screen.rewind.server_hint" : "screen.rewind.server_locked");
        y = addSection(y, "screen.rewind.server", serverHint, canEditServer ? MUTED : 0xFFFF9B85);
        // Server widgets are always built, so the layout stays the same. They are only clickable
        // when active is true. Their setters write to the local RewindConfig, and values come from
        // serverBoolean and its siblings, which fall back to defaults.
        ModernToggle explosions = addSetting(new ModernToggle(contentLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.explosions"), serverBoolean(RewindConfig.RECORD_EXPLOSIONS),
                RewindConfig.RECORD_EXPLOSIONS::set));
        explosions.active = canEditServer;
        ModernToggle allowFreecam = addSetting(new ModernToggle(rightLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.allow_freecam"), serverBoolean(RewindConfig.ALLOW_FREECAM),
                RewindConfig.ALLOW_FREECAM::set));
        allowFreecam.active = canEditServer;
        y += 42;
        ModernToggle requireBlocks = addSetting(new ModernToggle(contentLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable(canToggleCosts ? "option.rewind.require_blocks" : "option.rewind.require_blocks_locked"),
                canToggleCosts ? serverBoolean(RewindConfig.REQUIRE_SURVIVAL_BLOCKS) : true, RewindConfig.REQUIRE_SURVIVAL_BLOCKS::set));
        requireBlocks.active = canToggleCosts;
        ModernToggle worldProtection = addSetting(new ModernToggle(rightLeft, y, columnWidth, BUTTON_HEIGHT,
                Component.translatable("option.rewind.world_change_protection"), serverBoolean(RewindConfig.WORLD_CHANGE_PROTECTION),
                RewindConfig.WORLD_CHANGE_PROTECTION::set));
        worldProtection.active = canEditServer;
        y += 48;
        ModernSlider breakGroup = addSetting(new ModernSlider(contentLeft, y, columnWidth, "option.rewind.break_group",
                0.25D, 10.0D, serverDouble(RewindConfig.BREAK_GROUP_SECONDS), RewindConfig.BREAK_GROUP_SECONDS::set, " s"));
        breakGroup.active = canEditServer;
        ModernCountSlider maxHistory = addSetting(new ModernCountSlider(rightLeft, y, columnWidth, "screen.rewind.history.max_history",
                1, 1_000, serverInt(RewindConfig.MAX_HISTORY), RewindConfig.MAX_HISTORY::set, false));
        maxHistory.active = canEditServer;
        y += 56;
        // One slider controls both block limits. It starts at the larger of the two, and moving it
        // sets both to the same value.
        int configuredBlocks = Math.max(serverInt(RewindConfig.MAX_RECORDING_BLOCKS), serverInt(RewindConfig.MAX_EXPLOSION_BLOCKS));
        ModernCountSlider maxBlocks = addSetting(new ModernCountSlider(contentLeft, y, columnWidth, "screen.rewind.history.max_blocks",
                64, 1_000_000, configuredBlocks, blocks -> {
            RewindConfig.MAX_RECORDING_BLOCKS.set(blocks);
            RewindConfig.MAX_EXPLOSION_BLOCKS.set(blocks);
            // The same block budget also drives the local preview limit.
            RewindClientConfig.MAX_PREVIEW_BLOCKS.set(blocks);
        }, true));
        maxBlocks.active = canEditServer;
        // Warnings are drawn in the content area just below the last slider row.
        warningsTop = y + 56;
        updateContentHeight();
        // Keeps the previous scroll position after a rebuild, clamped to the new maximum. It snaps
        // scrollPixels to the target so nothing animates.
        scrollPixels = targetScrollPixels = Mth.clamp(targetScrollPixels, 0, maximumScroll());
        updateRowPositions();

        // In the modern style, Reset sits 10 units left of Done (it ends at panelWidth - 126 and
        // Done starts at panelWidth - 116). In the classic style it moves to the left edge.
        int resetX = RewindWidgets.modern() ? panelLeft + panelWidth - 208 : panelLeft + 24;
        // Header buttons stay out of settingRows, so they never scroll or clip. mouseClicked
        // reaches them through the headerButtons loop.
        headerButtons.add(addRenderableWidget(new ModernActionButton(resetX, panelTop + 22, 82, BUTTON_HEIGHT,
                Component.translatable("option.rewind.reset"), button -> resetDefaults(), false)));
        headerButtons.add(addRenderableWidget(new ModernActionButton(panelLeft + panelWidth - 116, panelTop + 22, 92, BUTTON_HEIGHT,
                Component.translatable("gui.done"), button -> onClose(), true)));
    }

    /**
     * The widget must be created with its content-relative y. That value is saved as the row's top
     * before updateRowPositions moves the widget to screen space.
     */
    private <T extends AbstractWidget> T addSetting(T widget) {
        settingRows.add(new SettingRow(widget, widget.getY()));
        return addRenderableWidget(widget);
    }

    /**
     * Clicking puts the screen into listening mode for binding. The three key-button fields are
     * assigned only after each call returns, but the callback reads them at click time, when all
     * three are set.
     */
    private ModernActionButton addKeyButton(int x, int y, int width, Component label, KeyMapping binding) {
        return addSetting(new ModernActionButton(x, y, width, BUTTON_HEIGHT, label,
                button -> {
                    listeningForKey = binding;
                    // A button left waiting by an earlier click shows its key again.
                    freecamKeyButton.setMessage(freecamKeyMessage());
                    recordingKeyButton.setMessage(recordingKeyMessage());
                    historyKeyButton.setMessage(historyKeyMessage());
                    button.setMessage(Component.translatable("option.rewind.press_key"));
                }, false));
    }

    /**
     * Returns the y below the header: 28 for the title and divider, plus the wrapped hint height
     * and 8 more when there is a hint. A two-line hint with a line height of 9, starting at 6,
     * gives 6 + 28 + 18 + 8 = 60.
     */
    private int addSection(int y, String translationKey, Component hint, int hintColor) {
        sections.add(new Section(y, Component.translatable(translationKey), hint, hintColor));
        return y + 28 + (hint == null ? 0 : wrappedHeight(hint) + 8);
    }

    /**
     * Wraps at contentWidth, the same width render passes to drawWordWrap, so the measured height
     * matches what is drawn.
     */
    private int wrappedHeight(Component text) {
        return font.split(text, contentWidth).size() * font.lineHeight;
    }

    /**
     * Rebuilt from live config on each call, so a warning appears or disappears as soon as a
     * server setting changes. Only editors see warnings. The block check reads only
     * MAX_RECORDING_BLOCKS, which the combined slider keeps equal to the explosion limit.
     */
    private List<Component> warnings() {
        List<Component> messages = new ArrayList<>();
        if (canEditServer) {
            if (RewindConfig.MAX_HISTORY.get() > 250 || RewindConfig.MAX_RECORDING_BLOCKS.get() > 32_768) {
                messages.add(Component.translatable("screen.rewind.history.performance_warning"));
            }
            if (!RewindConfig.WORLD_CHANGE_PROTECTION.get()) {
                messages.add(Component.translatable("option.rewind.world_change_warning"));
            }
        }
        return messages;
    }

    /**
     * Adds a 12-unit gap after warningsTop, plus each warning's wrapped height and 10 more. Two
     * single-line warnings with a line height of 9 add 38.
     */
    private void updateContentHeight() {
        int height = warningsTop + 12;
        for (Component message : warnings()) {
            height += wrappedHeight(message) + 10;
        }
        contentHeight = height;
    }

    /**
     * Zero when the content fits the viewport, which also hides the scroll bar.
     */
    private double maximumScroll() {
        return Math.max(0, contentHeight - (viewportBottom - viewportTop));
    }

    /**
     * A row that only partly overlaps the viewport stays visible and is clipped by the scissor in
     * render. A row fully outside is hidden, so it can neither be clicked nor drawn.
     */
    private void updateRowPositions() {
        int originY = viewportTop - (int) Math.round(scrollPixels);
        for (SettingRow row : settingRows) {
            AbstractWidget widget = row.widget();
            widget.setY(originY + row.top());
            widget.visible = widget.getY() + widget.getHeight() > viewportTop
                    && widget.getY() < viewportBottom;
            // Drop focus from a widget scrolled out of view unless it is being dragged.
            if (!widget.visible && getFocused() == widget && !isDragging()) {
                setFocused(null);
            }
        }
    }

    /**
     * A half-open rectangle over the content columns only. The scroll bar lies to its right, so it
     * is excluded.
     */
    private boolean inViewport(double x, double y) {
        return x >= contentLeft && x < contentLeft + contentWidth && y >= viewportTop && y < viewportBottom;
    }

    private int scrollBarX() {
        return panelLeft + panelWidth - 22;
    }

    /**
     * The thumb is sized by the visible fraction of the content, but never below 24 or above the
     * viewport. With a viewport of 444 and content of 888, that is 444 * 444 / 888 = 222.
     */
    private int scrollThumbHeight() {
        int viewport = viewportBottom - viewportTop;
        return Math.min(viewport, Math.max(24, (int) Math.round((double) viewport * viewport / contentHeight)));
    }

    /**
     * Maps the scroll fraction linearly onto the thumb's travel; the result is viewportTop when
     * nothing can scroll.
     */
    private double scrollThumbTop() {
        double ratio = maximumScroll() == 0 ? 0 : scrollPixels / maximumScroll();
        return viewportTop + ratio * (viewportBottom - viewportTop - scrollThumbHeight());
    }

    /**
     * Inverts scrollThumbTop. The pointer position minus the grab offset, as a fraction of travel,
     * becomes the scroll offset. When the thumb fills the viewport, travel is zero or less and the
     * scroll stays at 0. Rows are repositioned right away instead of waiting for the next frame.
     */
    private void dragScrollBar(double mouseY) {
        int travel = viewportBottom - viewportTop - scrollThumbHeight();
        scrollPixels = targetScrollPixels = travel <= 0 ? 0
                : Mth.clamp((mouseY - viewportTop - scrollBarGrabOffset) / travel * maximumScroll(), 0, maximumScroll());
        updateRowPositions();
    }

    /**
     * Restores every client setting listed, including some with no widget on this screen. Server
     * settings are reset only under the same permission checks that gate their widgets. Key
     * bindings are left as they are. The rebuild at the end makes every widget show the new values
     * and the reset style.
     */
    private void resetDefaults() {
        RewindClientConfig.SHOW_PREVIEW.set(RewindClientConfig.SHOW_PREVIEW.getDefault());
        RewindClientConfig.PREVIEW_OPACITY.set(RewindClientConfig.PREVIEW_OPACITY.getDefault());
        RewindClientConfig.MAX_PREVIEW_BLOCKS.set(RewindClientConfig.MAX_PREVIEW_BLOCKS.getDefault());
        RewindClientConfig.ANIMATION_SECONDS.set(RewindClientConfig.ANIMATION_SECONDS.getDefault());
        RewindClientConfig.PARTICLES.set(RewindClientConfig.PARTICLES.getDefault());
        RewindClientConfig.EFFECT_INTENSITY.set(RewindClientConfig.EFFECT_INTENSITY.getDefault());
        RewindClientConfig.SOUNDS.set(RewindClientConfig.SOUNDS.getDefault());
        RewindClientConfig.HUD.set(RewindClientConfig.HUD.getDefault());
        RewindClientConfig.UI_SCALE.set(RewindClientConfig.UI_SCALE.getDefault());
        RewindClientConfig.UI_STYLE.set(RewindClientConfig.UI_STYLE.getDefault());
        RewindClientConfig.FREECAM_SPEED.set(RewindClientConfig.FREECAM_SPEED.getDefault());
        RewindClientConfig.FREECAM_RANGE.set(RewindClientConfig.FREECAM_RANGE.getDefault());
        RewindClientConfig.DETAILED_HOLOGRAMS.set(RewindClientConfig.DETAILED_HOLOGRAMS.getDefault());
        RewindClientConfig.SELECT_HIDDEN_BLOCKS.set(RewindClientConfig.SELECT_HIDDEN_BLOCKS.getDefault());
        RewindClientConfig.BRUSH_SIZE.set(RewindClientConfig.BRUSH_SIZE.getDefault());
        RewindClientConfig.BRUSH_SHAPE.set(RewindClientConfig.BRUSH_SHAPE.getDefault());
        if (canEditServer) {
            RewindConfig.RECORD_EXPLOSIONS.set(RewindConfig.RECORD_EXPLOSIONS.getDefault());
            RewindConfig.ALLOW_FREECAM.set(RewindConfig.ALLOW_FREECAM.getDefault());
            RewindConfig.WORLD_CHANGE_PROTECTION.set(RewindConfig.WORLD_CHANGE_PROTECTION.getDefault());
            RewindConfig.BREAK_GROUP_SECONDS.set(RewindConfig.BREAK_GROUP_SECONDS.getDefault());
            RewindConfig.MAX_HISTORY.set(RewindConfig.MAX_HISTORY.getDefault());
            RewindConfig.MAX_RECORDING_BLOCKS.set(RewindConfig.MAX_RECORDING_BLOCKS.getDefault());
            RewindConfig.MAX_EXPLOSION_BLOCKS.set(RewindConfig.MAX_EXPLOSION_BLOCKS.getDefault());
        }
        if (canToggleCosts) {
            RewindConfig.REQUIRE_SURVIVAL_BLOCKS.set(RewindConfig.REQUIRE_SURVIVAL_BLOCKS.getDefault());
        }
        clearWidgets();
        init();
    }

    /**
     * Each label embeds the translated name of the key currently bound.
     */
    private Component freecamKeyMessage() {
        return Component.translatable("option.rewind.freecam_key", RewindClientEvents.FREECAM.getTranslatedKeyMessage());
    }

    private Component recordingKeyMessage() {
        return Component.translatable("option.rewind.recording_key", RewindClientEvents.RECORDING.getTranslatedKeyMessage());
    }

    private Component historyKeyMessage() {
        return Component.translatable("option.rewind.history_key", RewindClientEvents.HISTORY.getTranslatedKeyMessage());
    }

    private Component styleMessage() {
        String key = RewindClientConfig.UI_STYLE.get() == RewindClientConfig.UiStyle.CLASSIC
                ? "option.rewind.ui_style.classic" : "option.rewind.ui_style.modern";
        return Component.translatable("option.rewind.ui_style", Component.translatable(key));
    }

    /**
     * Uses the spec default when the server config is not loaded, so the server widgets can still
     * be built.
     */
    private static boolean serverBoolean(ModConfigSpec.BooleanValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static double serverDouble(ModConfigSpec.DoubleValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static int serverInt(ModConfigSpec.IntValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Runs in order: capture a pending binding, then the scroll keys, then normal handling, and
     * finally scroll any newly focused row into view.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (listeningForKey != null) {
            // The pending binding takes Escape before super can treat it as close, and turns it
            // into an unbound key.
            InputConstants.Key key = keyCode == GLFW.GLFW_KEY_ESCAPE
                    ? InputConstants.UNKNOWN : InputConstants.getKey(keyCode, scanCode);
            KeyMapping changed = listeningForKey;
            changed.setKey(key);
            // resetMapping rebuilds the lookup from keys to mappings so the new key works at once;
            // options.save writes it to disk.
            KeyMapping.resetMapping();
            if (minecraft != null) {
                minecraft.options.save();
            }
            listeningForKey = null;
            if (changed == RewindClientEvents.FREECAM) {
                freecamKeyButton.setMessage(freecamKeyMessage());
            }
            if (changed == RewindClientEvents.RECORDING) {
                recordingKeyButton.setMessage(recordingKeyMessage());
            }
            if (changed == RewindClientEvents.HISTORY) {
                historyKeyButton.setMessage(historyKeyMessage());
            }
            return true;
        }
        // A page is the viewport less one step, but never less than one step: a 444-unit viewport
        // pages by 396.
        double pageHeight = Math.max(SCROLL_STEP, viewportBottom - viewportTop - SCROLL_STEP);
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END) {
            // Page Up moves back a page (not below 0), Home goes to 0, End goes to the maximum,
            // and Page Down moves forward a page (capped at the maximum).
            targetScrollPixels = keyCode == GLFW.GLFW_KEY_PAGE_UP ? Math.max(0, targetScrollPixels - pageHeight)
                    : keyCode == GLFW.GLFW_KEY_HOME ? 0 : keyCode == GLFW.GLFW_KEY_END ? maximumScroll()
                    : Math.min(maximumScroll(), targetScrollPixels + pageHeight);
            return true;
        }
        // Keyboard navigation in super can focus a row that is scrolled away. The target then
        // brings its top to the viewport top, or its bottom to the viewport bottom. A row at top
        // 500 with height 44 in a 444-unit viewport gives 500 + 44 - 444 = 100.
        boolean consumed = super.keyPressed(keyCode, scanCode, modifiers);
        if (consumed && getFocused() instanceof AbstractWidget focused) {
            for (SettingRow row : settingRows) {
                if (row.widget() == focused) {
                    if (focused.getY() < viewportTop) {
                        targetScrollPixels = row.top();
                    }
                    if (focused.getY() + focused.getHeight() > viewportBottom) {
                        targetScrollPixels = row.top() + focused.getHeight() - (viewportBottom - viewportTop);
                    }
                    targetScrollPixels = Mth.clamp(targetScrollPixels, 0, maximumScroll());
                    break;
                }
            }
        }
        return consumed;
    }

    /**
     * Only a player allowed to edit sends the server snapshot. The two block limits travel as a
     * single value, the larger of them.
     */
    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null && canEditServer) {
            RewindNetwork.sendToServer(new ServerSettingsC2S(
                    RewindConfig.RECORD_EXPLOSIONS.get(), RewindConfig.REQUIRE_SURVIVAL_BLOCKS.get(),
                    RewindConfig.WORLD_CHANGE_PROTECTION.get(), RewindConfig.ALLOW_FREECAM.get(),
                    RewindConfig.BREAK_GROUP_SECONDS.get(), RewindConfig.MAX_HISTORY.get(),
                    Math.max(RewindConfig.MAX_RECORDING_BLOCKS.get(), RewindConfig.MAX_EXPLOSION_BLOCKS.get())));
        }
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Replaces Screen's dispatch so that hit tests use ui coordinates and clipped rows cannot take
     * clicks outside the viewport. The scroll-bar hit zone extends 4 units past each side of the
     * 8-wide bar.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = ui.pointer(mouseX);
        double y = ui.pointer(mouseY);
        if (button == 0 && maximumScroll() > 0 && x >= scrollBarX() - 4 && x < scrollBarX() + 12
                && y >= viewportTop && y < viewportBottom) {
            draggingScrollBar = true;
            setFocused(null);
            setDragging(false);
            double thumbTop = scrollThumbTop();
            // Grabbing the thumb keeps the pointer's offset within it. Clicking the track
            // elsewhere centers the thumb on the pointer.
            scrollBarGrabOffset = y >= thumbTop && y < thumbTop + scrollThumbHeight()
                    ? y - thumbTop : scrollThumbHeight() / 2D;
            dragScrollBar(y);
            return true;
        }
        // Inside the viewport only rows get the click, and elsewhere only header buttons, so a
        // scrolled row under the header can never be hit.
        if (inViewport(x, y)) {
            for (SettingRow row : settingRows) {
                if (clickWidget(row.widget(), x, y, button)) {
                    return true;
                }
            }
            return false;
        }
        for (AbstractWidget widget : headerButtons) {
            if (clickWidget(widget, x, y, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors Screen's focus and drag handling for a widget that accepted the click. The action
     * may have switched screens (Done) or rebuilt the widgets (style, Reset), so focus is set only
     * when this screen is still current and the widget is still a child.
     */
    private boolean clickWidget(AbstractWidget widget, double x, double y, int button) {
        if (!widget.visible || !widget.mouseClicked(x, y, button)) {
            return false;
        }
        if (minecraft.screen == this && children().contains(widget)) {
            setFocused(widget);
            if (button == 0) {
                setDragging(true);
            }
        }
        return true;
    }

    /**
     * Ends any scroll-bar drag, passes the release to the focused widget in ui coordinates, and
     * then rebuilds if the UI scale slider was moved.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean handled = draggingScrollBar;
        draggingScrollBar = false;
        if (getFocused() != null) {
            handled |= getFocused().mouseReleased(ui.pointer(mouseX), ui.pointer(mouseY), button);
        }
        setDragging(false);
        rebuildIfScaleChanged();
        return handled;
    }

    private void rebuildIfScaleChanged() {
        if (Math.abs(layoutScaleValue - RewindClientConfig.UI_SCALE.get()) > 0.001D) {
            clearWidgets();
            init();
        }
    }

    /**
     * Rebuilds after the key is released, so changing the scale slider from the keyboard takes
     * effect then.
     */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        boolean handled = super.keyReleased(keyCode, scanCode, modifiers);
        rebuildIfScaleChanged();
        return handled;
    }

    /**
     * A scroll-bar drag takes priority. Otherwise the converted event goes to super, which passes
     * it on to the focused widget.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollBar && button == 0) {
            dragScrollBar(ui.pointer(mouseY));
            return true;
        }
        return super.mouseDragged(ui.pointer(mouseX), ui.pointer(mouseY), button,
                ui.pointer(dragX), ui.pointer(dragY));
    }

    /**
     * Reacts only over the panel's width and the viewport's height. Over that area the wheel is
     * consumed even during a drag, when it has no effect. Positive scrollY scrolls up, which
     * lowers the offset.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double x = ui.pointer(mouseX);
        double y = ui.pointer(mouseY);
        if (x < panelLeft || x >= panelLeft + panelWidth || y < viewportTop || y >= viewportBottom) {
            return false;
        }
        if (!isDragging() && !draggingScrollBar) {
            targetScrollPixels = Mth.clamp(targetScrollPixels - scrollY * SCROLL_STEP, 0, maximumScroll());
        }
        return true;
    }

    /**
     * Converts to ui coordinates so widget hover checks match the scaled layout.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(ui.pointer(mouseX), ui.pointer(mouseY));
    }

    /**
     * Content height is recomputed first because warnings can change between frames. The step is
     * capped at 0.05 s so a stall cannot jump the view. Easing is exponential: at 60 fps alpha = 1
     * - exp(-0.3), about 0.26 of the remaining distance per frame, and at the cap it is about
     * 0.59. The offset snaps to the target once within 0.1.
     */
    private void animateScroll() {
        updateContentHeight();
        targetScrollPixels = Mth.clamp(targetScrollPixels, 0, maximumScroll());
        long now = System.nanoTime();
        double elapsed = Math.min(0.05D, Math.max(0, now - lastRenderNanos) / 1_000_000_000D);
        lastRenderNanos = now;
        if (isDragging() || draggingScrollBar) {
            // Hold the scroll position still while a widget or the scroll bar is dragged.
            targetScrollPixels = scrollPixels;
        } else {
            double alpha = 1D - Math.exp(-18D * elapsed);
            scrollPixels += (targetScrollPixels - scrollPixels) * alpha;
            if (Math.abs(targetScrollPixels - scrollPixels) < 0.1D) {
                scrollPixels = targetScrollPixels;
            }
        }
        scrollPixels = Mth.clamp(scrollPixels, 0, maximumScroll());
        updateRowPositions();
    }

    /**
     * Scrolling is animated before drawing so rows are drawn where they currently belong. The dim
     * backdrop is filled in GUI space before the pose is scaled into ui units.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        animateScroll();
        int x = (int) ui.pointer(mouseX);
        int y = (int) ui.pointer(mouseY);
        graphics.fill(0, 0, width, height, 0x58000000);
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1F);
        RewindWidgets.panel(graphics, panelLeft, panelTop, panelWidth, panelHeight,
                RewindWidgets.panelBorder(PANEL_BORDER), RewindWidgets.panelFill(PANEL));
        graphics.fill(panelLeft, viewportTop - 10, panelLeft + panelWidth, viewportTop - 9,
                RewindWidgets.divider(PANEL_BORDER));
        if (RewindWidgets.modern()) {
            graphics.drawString(font, "BLOCKECHO", panelLeft + 24, panelTop + 16, TEXT, true);
            graphics.drawString(font, title, panelLeft + 24, panelTop + 34, TEXT, true);
            graphics.drawString(font, Component.translatable("screen.rewind.subtitle"), panelLeft + 24,
                    panelTop + 56, MUTED, true);
        } else {
            graphics.drawCenteredString(font, title, panelLeft + panelWidth / 2, panelTop + 30, TEXT);
        }

        double scale = ui.uiToGui();
        // The scissor rectangle is converted to GUI space by hand, with floor and ceil widening it
        // to whole pixels.
        graphics.enableScissor((int) Math.floor(contentLeft * scale), (int) Math.floor(viewportTop * scale),
                (int) Math.ceil((contentLeft + contentWidth) * scale), (int) Math.ceil(viewportBottom * scale));
        int originY = viewportTop - (int) Math.round(scrollPixels);
        for (Section section : sections) {
            int sectionY = originY + section.top();
            graphics.drawString(font, section.title(), contentLeft, sectionY, TEXT, true);
            graphics.fill(contentLeft, sectionY + 16, contentLeft + contentWidth, sectionY + 17,
                    RewindWidgets.divider(PANEL_BORDER));
            if (section.hint() != null) {
                graphics.drawWordWrap(font, section.hint(), contentLeft, sectionY + 24, contentWidth, section.hintColor());
            }
        }
        int warningY = originY + warningsTop;
        for (Component warning : warnings()) {
            graphics.drawWordWrap(font, warning, contentLeft, warningY, contentWidth, 0xFFFFB76B);
            warningY += wrappedHeight(warning) + 10;
        }
        // A pointer outside the viewport is passed as Integer.MIN_VALUE, so rows clipped under the
        // header or footer never show hover.
        int contentMouseX = inViewport(x, y) ? x : Integer.MIN_VALUE;
        int contentMouseY = inViewport(x, y) ? y : Integer.MIN_VALUE;
        for (SettingRow row : settingRows) {
            if (row.widget().visible) {
                row.widget().render(graphics, contentMouseX, contentMouseY, partialTick);
            }
        }
        graphics.disableScissor();

        // The scroll bar is drawn only when the content overflows, and the thumb lightens while it
        // is dragged.
        if (maximumScroll() > 0) {
            int barX = scrollBarX();
            graphics.fill(barX, viewportTop, barX + 8, viewportBottom, 0x80000000);
            int thumbY = (int) Math.round(scrollThumbTop());
            RewindWidgets.panel(graphics, barX, thumbY, 8, scrollThumbHeight(), 0xFFAAAAAA,
                    draggingScrollBar ? 0xFFBBBBBB : 0xFF777777);
        }

        // Header buttons are drawn after the scissor is turned off and get the real pointer, so
        // they never clip or lose hover.
        for (AbstractWidget widget : headerButtons) {
            widget.render(graphics, x, y, partialTick);
        }
        graphics.pose().popPose();
    }

    /**
     * Holds its own copy of the value, flips it on each press and hands the new value to the
     * setter straight away.
     */
    private final class ModernToggle extends AbstractButton {
        private boolean value;
        private final Consumer<Boolean> setter;

        private ModernToggle(int x, int y, int width, int height, Component label,
                boolean value, Consumer<Boolean> setter) {
            super(x, y, width, height, label);
            this.value = value;
            this.setter = setter;
        }

        @Override
        public void onPress() {
            value = !value;
            setter.accept(value);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.toggle(graphics, getX(), getY(), width, height, getMessage(), value, active, isHoveredOrFocused());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * The slider position runs from 0 to 1 and maps linearly onto minimum to maximum. For example,
     * a starting value of 0.5 on the 0.1 to 0.9 opacity slider gives a position of 0.5.
     */
    private final class ModernSlider extends AbstractSliderButton {
        private final String key;
        private final double minimum;
        private final double maximum;
        private final DoubleConsumer setter;
        private final String suffix;

        private ModernSlider(int x, int y, int width, String key, double minimum, double maximum,
                double current, DoubleConsumer setter, String suffix) {
            super(x, y, width, SLIDER_HEIGHT, Component.empty(), (current - minimum) / (maximum - minimum));
            this.key = key;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            this.suffix = suffix;
            updateMessage();
        }

        private double actualValue() {
            return minimum + value * (maximum - minimum);
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, for
            // example "1.25 s".
            setMessage(Component.literal(String.format(Locale.ROOT, "%.2f%s", actualValue(), suffix)));
        }

        @Override
        protected void applyValue() {
            setter.accept(actualValue());
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.slider(graphics, getX(), getY(), width, height,
                    Component.translatable(key), getMessage(), value, active, isHoveredOrFocused());
        }
    }

    /**
     * Maps the slider position to an integer, either linearly or on a logarithmic scale. On the 1
     * to 1,000 linear slider, position 0.5 gives 500.5, which rounds to 501. On the 64 to
     * 1,000,000 logarithmic slider it gives 64 * 15625^0.5 = 8,000.
     */
    private final class ModernCountSlider extends AbstractSliderButton {
        private final String key;
        private final int minimum;
        private final int maximum;
        private final IntConsumer setter;
        private final boolean logarithmic;

        private ModernCountSlider(int x, int y, int width, String key, int minimum, int maximum,
                int current, IntConsumer setter, boolean logarithmic) {
            super(x, y, width, SLIDER_HEIGHT, Component.empty(), initial(minimum, maximum, current, logarithmic));
            this.key = key;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            this.logarithmic = logarithmic;
            updateMessage();
        }

        /**
         * Clamps current first, so an out-of-range config value starts the slider at one end. The
         * logarithmic branch divides by minimum, so it needs a positive minimum.
         */
        private static double initial(int minimum, int maximum, int current, boolean logarithmic) {
            int clamped = Math.max(minimum, Math.min(maximum, current));
            return logarithmic
                    ? Math.log((double) clamped / minimum) / Math.log((double) maximum / minimum)
                    : (double) (clamped - minimum) / (maximum - minimum);
        }

        private int actualValue() {
            double mapped = logarithmic
                    ? minimum * Math.pow((double) maximum / minimum, value)
                    : minimum + value * (maximum - minimum);
            // Clamping after rounding keeps floating-point error at either end inside the integer
            // range.
            return Math.max(minimum, Math.min(maximum, (int) Math.round(mapped)));
        }

        @Override
        protected void updateMessage() {
            // With Locale.ROOT the comma flag groups thousands with commas, for example "8,000".
            setMessage(Component.literal(String.format(Locale.ROOT, "%,d", actualValue())));
        }

        @Override
        protected void applyValue() {
            setter.accept(actualValue());
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.slider(graphics, getX(), getY(), width, height,
                    Component.translatable(key), getMessage(), value, active, isHoveredOrFocused());
        }
    }

    /**
     * Passes itself to its action so the callback can relabel the button that was clicked.
     */
    private final class ModernActionButton extends AbstractButton {
        private final Consumer<ModernActionButton> action;

        private ModernActionButton(int x, int y, int width, int height, Component label,
                Consumer<ModernActionButton> action, boolean primary) {
            super(x, y, width, height, label);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.accept(this);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.button(graphics, getX(), getY(), width, height, getMessage(), active, isHoveredOrFocused());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
