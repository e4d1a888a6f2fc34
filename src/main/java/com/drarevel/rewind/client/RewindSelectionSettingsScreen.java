/*
 * A settings screen that edits the client selection options: two boolean toggles, a brush size, a
 * brush shape and the hologram view key. Every click writes straight into RewindClientConfig, and
 * each button then rebuilds its own label from the value it just stored. Reset writes all four
 * defaults and then reruns the layout, so every widget is built again from the fresh config.
 * Pressing the key button starts a capture mode, and the next key press is bound and then ends
 * that mode.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class RewindSelectionSettingsScreen extends Screen {
    /**
     * ARGB colours: an opaque near-white for titles and an opaque light grey for the body text.
     */
    private static final int TEXT = 0xFFF2F7FA;
    private static final int MUTED = 0xFFCCCCCC;
    /**
     * The panel size is in ui units, the same space that left and top use.
     */
    private static final int PANEL_WIDTH = 560;
    private static final int PANEL_HEIGHT = 330;
    private final Screen parent;
    private RewindUiMetrics ui;
    private int left;
    private int top;
    private ModernActionButton hologramKeyButton;
    /**
     * Set by the hologram key button and cleared by the next key press. While it is true, every
     * key press is taken as the new binding.
     */
    private boolean listeningForKey;

    public RewindSelectionSettingsScreen(Screen parent) {
        super(Component.m_237115_("screen.rewind.selection"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        Window window = f_96541_.m_91268_();
        // Widgets are laid out in the coordinate space of ui, not in raw GUI coordinates.
        // Rendering scales by uiToGui and pointer input goes through ui.pointer, so the panel is
        // centred in that space.
        ui = RewindUiMetrics.fitCrisp(window.m_85441_(), window.m_85442_(), window.m_85449_(), PANEL_WIDTH, PANEL_HEIGHT);
        // Centring: a ui width of 800 gives left = (800 - 560) / 2 = 120.
        left = (ui.width() - PANEL_WIDTH) / 2;
        top = (ui.height() - PANEL_HEIGHT) / 2;
        // Two columns with 24-unit margins: column1 spans left+24 to left+268, and column2 spans
        // left+292 to left+536, which is 560 - 24.
        int width = 244;
        int column1 = left + 24;
        int column2 = left + 292;
        // Rows sit 34 units apart (105, 139, 173), so each gap is 6 units below a 28-unit widget.
        m_142416_(new ModernToggle(column1, top + 105, width, 28, Component.m_237115_("option.rewind.detailed_holograms"),
                RewindClientConfig.DETAILED_HOLOGRAMS.get(), RewindClientConfig.DETAILED_HOLOGRAMS::set));
        m_142416_(new ModernToggle(column1, top + 139, width, 28, Component.m_237115_("option.rewind.select_hidden"),
                RewindClientConfig.SELECT_HIDDEN_BLOCKS.get(), RewindClientConfig.SELECT_HIDDEN_BLOCKS::set));
        m_142416_(new ModernActionButton(column2, top + 105, width, 28, brushSizeMessage(), button -> {
            int size = RewindClientConfig.BRUSH_SIZE.get();
            // Cycles 1, 3, 5, 7 and back to 1. Any value is first snapped to the next step: 2
            // becomes 3, 6 becomes 7, and 8 or more becomes 1.
            RewindClientConfig.BRUSH_SIZE.set(size <= 1 ? 3 : size <= 3 ? 5 : size <= 5 ? 7 : 1);
            button.m_93666_(brushSizeMessage());
        }, false));
        m_142416_(new ModernActionButton(column2, top + 139, width, 28, brushShapeMessage(), button -> {
            // Any shape other than SPHERE turns into SPHERE, so the toggle alternates between the
            // two shapes.
            RewindClientConfig.BRUSH_SHAPE.set(RewindClientConfig.BRUSH_SHAPE.get() == RewindClientConfig.BrushShape.SPHERE
                    ? RewindClientConfig.BrushShape.CUBE : RewindClientConfig.BrushShape.SPHERE);
            button.m_93666_(brushShapeMessage());
        }, false));
        // The button is kept in a field so the key handler can relabel it once a key has been
        // captured.
        hologramKeyButton = m_142416_(new ModernActionButton(column2, top + 173, width, 28, hologramKeyMessage(), button -> {
            listeningForKey = true;
            button.m_93666_(Component.m_237115_("option.rewind.press_key"));
        }, false));
        // In the modern style, Reset sits at left+346 and ends at left+434, 10 units before Done
        // at left+444. Otherwise it moves to the left margin.
        int resetLeft = RewindWidgets.modern() ? left + PANEL_WIDTH - 214 : left + 24;
        m_142416_(new ModernActionButton(resetLeft, top + 22, 88, 28, Component.m_237115_("option.rewind.reset"),
                button -> resetSelectionDefaults(), false));
        m_142416_(new ModernActionButton(left + PANEL_WIDTH - 116, top + 22, 92, 28, Component.m_237115_("gui.done"),
                button -> m_7379_(), true));
    }

    private void resetSelectionDefaults() {
        RewindClientConfig.DETAILED_HOLOGRAMS.set(RewindClientConfig.DETAILED_HOLOGRAMS.getDefault());
        RewindClientConfig.SELECT_HIDDEN_BLOCKS.set(RewindClientConfig.SELECT_HIDDEN_BLOCKS.getDefault());
        RewindClientConfig.BRUSH_SIZE.set(RewindClientConfig.BRUSH_SIZE.getDefault());
        RewindClientConfig.BRUSH_SHAPE.set(RewindClientConfig.BRUSH_SHAPE.getDefault());
        // The toggles keep their own copy of their value, so they would keep showing stale state.
        // Rebuilding through m_7856_ makes every widget read the defaults.
        m_169413_();
        m_7856_();
    }

    private Component brushSizeMessage() {
        int size = RewindClientConfig.BRUSH_SIZE.get();
        // The size is passed three times, so the translation can print it once per axis: 5 gives
        // the arguments 5, 5, 5.
        return Component.m_237110_("option.rewind.brush_size", new Object[]{size, size, size});
    }

    private Component brushShapeMessage() {
        return Component.m_237110_("option.rewind.brush_shape", new Object[]{Component.m_237115_(RewindClientConfig.BRUSH_SHAPE.get() == RewindClientConfig.BrushShape.SPHERE
                ? "option.rewind.brush_shape.sphere" : "option.rewind.brush_shape.cube")});
    }

    private Component hologramKeyMessage() {
        return Component.m_237110_("option.rewind.hologram_key", new Object[]{RewindClientEvents.HOLOGRAM_VIEW.m_90863_()});
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Returning true without calling super keeps the captured key, Escape included, away from
        // the screen's own key handling.
        if (listeningForKey) {
            // Escape unbinds the key
            InputConstants.Key key = keyCode == GLFW.GLFW_KEY_ESCAPE ? InputConstants.f_84822_ : InputConstants.m_84827_(keyCode, scanCode);
            RewindClientEvents.HOLOGRAM_VIEW.m_90848_(key);
            KeyMapping.m_90854_();
            if (f_96541_ != null) {
                f_96541_.f_91066_.m_92169_();
            }
            // Capture ends after exactly one key, and the button label goes back to showing the
            // current binding.
            listeningForKey = false;
            hologramKeyButton.m_93666_(hologramKeyMessage());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // Both closing the screen and the Done button return to the screen that opened this
            // one.
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are mapped through ui.pointer so their coordinates match the ui-space widget
        // positions.
        return super.m_6375_(ui.pointer(mouseX), ui.pointer(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(ui.pointer(mouseX), ui.pointer(mouseY), button);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(ui.pointer(mouseX), ui.pointer(mouseY));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimming fill is drawn before the pose is pushed, so it covers the whole unscaled
        // screen.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x58000000);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_((float) ui.uiToGui(), (float) ui.uiToGui(), 1F);
        RewindWidgets.panel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT, RewindWidgets.panelBorder(0xFF777777), RewindWidgets.panelFill(0xB0000000));
        if (RewindWidgets.modern()) {
            graphics.m_280614_(f_96547_, Component.m_237113_("BLOCKECHO"), left + 24, top + 20, TEXT, false);
            graphics.m_280614_(f_96547_, f_96539_, left + 24, top + 38, TEXT, false);
        } else {
            // The classic style centres the title at left+280, which is half of PANEL_WIDTH.
            graphics.m_280653_(f_96547_, f_96539_, left + 280, top + 34, TEXT);
        }
        graphics.m_280554_(f_96547_, Component.m_237115_("screen.rewind.selection.subtitle"), left + 24, top + 60, 512, MUTED);
        graphics.m_280509_(left + 18, top + 92, left + PANEL_WIDTH - 18, top + 93, RewindWidgets.divider(0xFF777777));
        graphics.m_280554_(f_96547_, Component.m_237115_("screen.rewind.selection.help"), left + 24, top + 222, 512, MUTED);
        graphics.m_280509_(left + 24, top + 292, left + PANEL_WIDTH - 24, top + 293, RewindWidgets.divider(0xFF777777));
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.rewind.selection.safety"), left + 280, top + 305,
                RewindWidgets.modern() ? RewindWidgets.accent() : 0xFFFFFFA0);
        // Widgets are drawn inside the scaled pose, so the mouse position is mapped into ui space
        // and truncated to int for hover checks.
        super.m_88315_(graphics, (int) ui.pointer(mouseX), (int) ui.pointer(mouseY), partialTick);
        // Pops the pose pushed above. Without it, the scale would leak into whatever is drawn
        // next.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Holds its own boolean, so it does not follow config changes made elsewhere until the screen
     * is rebuilt.
     */
    private final class ModernToggle extends AbstractButton {
        private boolean value;
        private final Consumer<Boolean> setter;

        private ModernToggle(int x, int y, int width, int height, Component text, boolean value, Consumer<Boolean> setter) {
            super(x, y, width, height, text);
            this.value = value;
            this.setter = setter;
        }

        @Override
        public void m_5691_() {
            // The value is flipped locally first and then pushed to the config setter, so the
            // drawn state and the stored value stay in step.
            value = !value;
            setter.accept(value);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.toggle(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, m_6035_(), value, f_93623_, m_198029_());
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * The action receives the button itself, so each lambda can relabel the button that fired it.
     */
    private final class ModernActionButton extends AbstractButton {
        private final Consumer<ModernActionButton> action;
        private final boolean primary;

        private ModernActionButton(int x, int y, int width, int height, Component text, Consumer<ModernActionButton> action, boolean primary) {
            super(x, y, width, height, text);
            this.action = action;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            action.accept(this);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.button(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, m_6035_(), f_93623_, m_198029_());
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
