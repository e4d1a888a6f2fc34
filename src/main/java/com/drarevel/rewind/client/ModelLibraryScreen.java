/*
 * Shows one of two pickers over a ModelLayoutScreen, chosen by the shapes flag. In shape mode a
 * segment-count field (3 to 64) gates one button per ModelPrimitives.Kind, and a click creates
 * that primitive through ModelClient. In material mode the block registry is filtered by the
 * search text and paged six cells per row; a cell, or the no-texture button, builds a
 * ModelMesh.Surface with the current side and repeat. That surface is applied to the selected
 * faces, or with null faces when no selection is active. All layout is in coordinates divided by
 * scale: rendering scales the pose, and each mouse handler divides incoming positions to match.
 * Closing returns to the parent, and ticking closes everything once WorldLayoutClient is no longer
 * active.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.model.ModelMesh;
import com.drarevel.rewind.model.ModelPrimitives;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Shape picker, or searchable material library with 24x24 block icons and surface controls. */
public final class ModelLibraryScreen extends Screen {
    /**
     * Restored by m_7379_, which runs on Back and after each successful pick.
     */
    private final ModelLayoutScreen parent;
    private final boolean shapes;
    private final ModelEditSelection selection;
    private EditBox search;
    private EditBox segmentField;
    /**
     * The layout origin is in scaled coordinates, and scroll counts rows of six cells, not single
     * blocks.
     */
    private int left, top, rows, scroll;
    /**
     * Holds the last valid count; invalid field text leaves it unchanged.
     */
    private int segments = 12;
    /**
     * Values 0 to 5 are passed to Direction.m_122376_, and 6 stands for the particle texture.
     */
    private int side = 6;
    /**
     * Doubles up to 8 on each click, then wraps to 0.125.
     */
    private double repeat = 1;
    private final List<Button> shapeButtons = new ArrayList<>();
    private List<Block> filtered = List.of();
    private final List<Button> cells = new ArrayList<>();
    private double scale = 1;
    private int viewWidth, viewHeight;

    public ModelLibraryScreen(ModelLayoutScreen parent, boolean shapes, ModelEditSelection selection) {
        super(ModelClient.text(shapes ? "add_shape" : "materials"));
        this.parent = parent;
        this.shapes = shapes;
        this.selection = selection;
    }

    @Override
    protected void m_7856_() {
        Window window = f_96541_.m_91268_();
        // Takes the smaller of the two window ratios against 320 and 240, caps it at 2 and divides
        // it by m_85449_. For example, ratios 6 and 4.5 with m_85449_ at 3 give 2 / 3, about
        // 0.667.
        scale = Math.min(2, Math.min(window.m_85441_() / 320., window.m_85442_() / 240.))
                / window.m_85449_();
        viewWidth = (int) (f_96543_ / scale);
        viewHeight = (int) (f_96544_ / scale);
        left = (viewWidth - 300) / 2;
        top = Math.max(8, (viewHeight - 280) / 2);
        // Fits between one and five rows of 36 under the 148-pixel header. A view height of 240
        // gives top 8 and (240 - 8 - 148) / 36 = 2 rows.
        rows = Math.max(1, Math.min(5, (viewHeight - top - 148) / 36));
        // Cleared so that a repeated init does not keep buttons from an earlier layout.
        cells.clear();
        shapeButtons.clear();
        button(left + 222, top + 6, 70, 20, ModelClient.text("back"), this::m_7379_);
        if (shapes) {
            segmentField = new EditBox(f_96547_, left + 128, top + 34, 80, 20, ModelClient.text("segment_count"));
            segmentField.m_94199_(2);
            // The field accepts at most two digits, so it can hold 0 to 99; validSegments narrows
            // that range.
            segmentField.m_94153_(value -> value.matches("\\d{0,2}"));
            segmentField.m_94144_(Integer.toString(segments));
            // Runs on every change, including the value set by nudgeSegments.
            segmentField.m_94151_(value -> updateSegments());
            m_142416_(segmentField);
            button(left + 216, top + 34, 34, 20, Component.m_237113_("−"), () -> nudgeSegments(-1));
            button(left + 258, top + 34, 34, 20, Component.m_237113_("+"), () -> nudgeSegments(1));
            int index = 0;
            for (ModelPrimitives.Kind kind : ModelPrimitives.Kind.values()) {
                int slot = index++;
                // Two columns 144 apart and rows 50 apart: slot 3 lands at left + 152, top + 118.
                shapeButtons.add(button(left + 8 + slot % 2 * 144, top + 68 + slot / 2 * 50, 140, 44,
                    ModelClient.text("shape." + kind.name().toLowerCase(Locale.ROOT)), () -> {
                        // The buttons are also made inactive when the count is invalid; this check
                        // guards the click itself.
                        if (validSegments()) {
                            ModelClient.create(kind, segments);
                            m_7379_();
                        }
                    }));
            }
            // Sets the initial active state and text colour from the starting count of 12.
            updateSegments();
        } else {
            search = new EditBox(f_96547_, left + 8, top + 36, 284, 20, ModelClient.text("search_material"));
            search.m_94199_(128);
            search.m_257771_(ModelClient.text("search_material"));
            search.m_94151_(value -> {
                // A new query starts again at the first row.
                scroll = 0;
                filter(value);
            });
            m_142416_(search);
            button(left + 8, top + 62, 160, 20, sideName(), () -> {
                side = (side + 1) % 7;
                refreshOptions();
            });
            button(left + 172, top + 62, 120, 20,
                ModelClient.text("repeat", repeat), () -> {
                    // The sequence is 1, 2, 4, 8, 0.125, 0.25 and so on.
                    repeat = repeat >= 8 ? .125 : repeat * 2;
                    refreshOptions();
                });
            button(left + 8, top + 90, 284, 20,
                ModelClient.text("no_texture"), () -> chooseSurface(ModelMesh.Surface.NONE));
            // Cell index maps to column index % 6 and row index / 6; choose adds scroll * 6 to
            // reach the block.
            for (int index = 0; index < rows * 6; index++) {
                int cell = index;
                cells.add(button(left + 8 + index % 6 * 48, top + 118 + index / 6 * 36, 44, 32,
                    Component.m_237119_(), () -> choose(cell)));
            }
            // An empty query lists every block that passes the default-state check.
            filter("");
            m_264313_(search);
        }
    }

    private boolean validSegments() {
        try {
            // Empty or non-numeric text throws and counts as invalid.
            int candidate = Integer.parseInt(segmentField.m_94155_());
            return candidate >= 3 && candidate <= 64;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private void updateSegments() {
        boolean valid = validSegments();
        if (valid) segments = Integer.parseInt(segmentField.m_94155_());
        for (Button button : shapeButtons) button.f_93623_ = valid;
        // Invalid text turns red and disables every shape button.
        segmentField.m_94202_(valid ? ModelEditorUi.TEXT : 0xFFFF8888);
    }

    private void nudgeSegments(int delta) {
        // Starts from the last valid count, not the field text: with 99 typed and segments 12, +
        // writes 13.
        segmentField.m_94144_(Integer.toString(Math.max(3, Math.min(64, segments + delta))));
    }

    private Component sideName() {
        return ModelClient.text("texture_side", side == 6
            ? ModelClient.text("particle").getString()
            : ModelClient.text("side." + Direction.m_122376_(side).m_122433_()).getString());
    }

    private void refreshOptions() {
        // Finds the two option buttons by their shared y of top + 62 and tells them apart by x, so
        // this relies on the positions set in init.
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof Button button && button.m_252907_() == top + 62)
                button.m_93666_(button.m_252754_() == left + 8 ? sideName()
                    : ModelClient.text("repeat", repeat));
        }
    }

    private void filter(String value) {
        String query = value.toLowerCase(Locale.ROOT);
        // Keeps blocks whose default state fails m_60795_ and whose id or lower-cased name
        // contains the query, sorted by id.
        filtered = BuiltInRegistries.f_256975_.m_123024_()
            .filter(block -> !block.m_49966_().m_60795_())
            .filter(block -> BuiltInRegistries.f_256975_.m_7981_(block).toString().contains(query)
                || block.m_49954_().getString().toLowerCase(Locale.ROOT).contains(query))
            .sorted(Comparator.comparing(block -> BuiltInRegistries.f_256975_.m_7981_(block).toString()))
            .toList();
        // Cells past the end of the list are made inactive: 8 matches and 12 cells leave cells 8
        // to 11 disabled.
        for (int index = 0; index < cells.size(); index++)
            cells.get(index).f_93623_ = scroll * 6 + index < filtered.size();
    }

    private void choose(int cell) {
        int index = scroll * 6 + cell;
        // Ignores empty cells and does nothing when there is no draft.
        if (index >= filtered.size() || ModelClient.draft() == null) return;
        chooseSurface(new ModelMesh.Surface(
            BuiltInRegistries.f_256975_.m_7981_(filtered.get(index)).toString(), side, repeat));
    }

    private void chooseSurface(ModelMesh.Surface surface) {
        if (ModelClient.draft() == null) return;
        // An active selection with no faces blocks the change rather than applying it to the whole
        // mesh.
        if (selection.active() && selection.faces().isEmpty()) return;
        // The checkpoint is taken before the edit replaces the draft geometry.
        ModelClient.checkpoint();
        ModelClient.edit(ModelClient.draft().geometry(ModelClient.draft().mesh()
            .material(selection.active() ? selection.faces() : null, surface)));
        m_7379_();
    }

    private Button button(int x, int y, int width, int height, Component label, Runnable action) {
        // Draws a flat rectangle that lightens on hover and greys the label when inactive; the
        // added button is returned so callers can keep it.
        return m_142416_(new Button(x, y, width, height, label, button -> action.run(), Supplier::get) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                    m_198029_() ? 0xFF50565E : 0xFF373B42);
                graphics.m_280653_(ModelLibraryScreen.this.f_96547_, m_6035_(), m_252754_() + f_93618_ / 2,
                    m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFE3E5EA : 0xFF777D85);
            }
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1);
        // Mouse positions are brought into the same scaled space as the layout before widgets and
        // tooltips use them.
        mouseX = (int) (mouseX / scale);
        mouseY = (int) (mouseY / scale);
        graphics.m_280509_(0, 0, viewWidth, viewHeight, 0x90000000);
        // top cancels out, so material mode is rows * 36 + 148: five rows give 328.
        int panelHeight = shapes ? 232 : top + rows * 36 + 148 - top;
        graphics.m_280509_(left, top, left + 300, top + panelHeight, 0xFF25282D);
        graphics.m_280614_(f_96547_, f_96539_, left + 10, top + 12, 0xFFE3E5EA, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!shapes) {
            for (int index = 0; index < cells.size(); index++) {
                int item = scroll * 6 + index;
                if (item >= filtered.size()) break;
                Block block = filtered.get(item);
                Button cell = cells.get(index);
                // Each icon uses the current side and repeat, so it changes when those buttons are
                // clicked.
                TextureAtlasSprite sprite = ModelSurfaceRenderer.sprite(
                    new ModelMesh.Surface(BuiltInRegistries.f_256975_.m_7981_(block).toString(), side, repeat));
                graphics.m_280159_(cell.m_252754_() + 10, cell.m_252907_() + 4, 0, 24, 24, sprite);
                if (cell.m_198029_()) graphics.m_280677_(f_96547_,
                    List.of(block.m_49954_(), Component.m_237113_(BuiltInRegistries.f_256975_.m_7981_(block).toString())),
                    Optional.empty(), mouseX, mouseY);
            }
            Component status = selection.active() && selection.faces().isEmpty()
                ? ModelClient.text("select_faces_first")
                : ModelClient.text("material_count", filtered.size());
            graphics.m_280614_(f_96547_, status, left + 8, top + panelHeight - 19, 0xFFADB3BC, false);
        } else {
            graphics.m_280614_(f_96547_, ModelClient.text("segment_range"), left + 8, top + 40, 0xFFADB3BC, false);
            graphics.m_280614_(f_96547_, ModelClient.text(validSegments() ? "starts_plain" : "segment_invalid"),
                left + 8, top + 219, validSegments() ? 0xFFADB3BC : 0xFFFF8888, false);
            int index = 0;
            for (ModelPrimitives.Kind kind : ModelPrimitives.Kind.values()) {
                // Previews always use 8 segments, whatever count is typed.
                ModelMesh sample = ModelPrimitives.create(kind, 8, ModelPrimitives.legacy(0));
                double centerX = left + 21 + index % 2 * 144;
                double centerY = top + 90 + index / 2 * 50;
                for (int[] edge : sample.edges()) {
                    Vec3 start = sample.vertices().get(edge[0]);
                    Vec3 end = sample.vertices().get(edge[1]);
                    // An oblique projection 14 pixels per unit: the vertex (1, 1, 1) lands 7 right
                    // of and 18.2 above the centre.
                    iconLine(graphics,
                        centerX + (start.f_82479_ - start.f_82481_ * .5) * 14,
                        centerY - (start.f_82480_ + start.f_82481_ * .3) * 14,
                        centerX + (end.f_82479_ - end.f_82481_ * .5) * 14,
                        centerY - (end.f_82480_ + end.f_82481_ * .3) * 14);
                }
                index++;
            }
        }
        // Called while the scaled pose is still pushed, before the pop below.
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    private static void iconLine(GuiGraphics graphics, double x1, double y1, double x2, double y2) {
        // One pixel per unit of length: a 10.2-pixel line takes 11 steps and plots 12 pixels; a
        // zero-length line plots one point twice.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1)));
        for (int step = 0; step <= steps; step++) {
            int x = (int) (x1 + (x2 - x1) * step / steps);
            int y = (int) (y1 + (y2 - y1) * step / steps);
            graphics.m_280509_(x, y, x + 1, y + 1, 0xFFDFB879);
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // These four handlers divide by scale so that clicks, releases, drags and moves hit
        // widgets placed in scaled coordinates.
        return super.m_6375_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_(x / scale, y / scale, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double deltaX, double deltaY) {
        return super.m_7979_(x / scale, y / scale, button, deltaX / scale, deltaY / scale);
    }

    @Override
    public void m_94757_(double x, double y) { super.m_94757_(x / scale, y / scale); }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Shape mode consumes the scroll without moving anything.
        if (shapes) return true;
        // The limit is the row count rounded up minus visible rows, never below 0: 100 blocks and
        // 5 rows give 17 - 5 = 12. A positive delta moves up, and the cast truncates fractions.
        scroll = (int) Math.max(0, Math.min(Math.max(0, (filtered.size() + 5) / 6 - rows),
            scroll - delta));
        // Rebuilds the list so that the active flags of the cells match the new scroll.
        filter(search.m_94155_());
        return true;
    }

    @Override
    public void m_86600_() {
        if (search != null) search.m_94120_();
        if (segmentField != null) segmentField.m_94120_();
        // Closes every screen, not just this one, once layout mode ends.
        if (!WorldLayoutClient.active()) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }
}
