/*
 * Client screen for choosing which blocks of a previewed rewind to keep. The blocks are drawn in a
 * scissored 3D viewport with orbit, pan, zoom and fly controls, and the select, brush and erase
 * tools add or remove positions from a shared selection. Every edit first pushes a copy of the
 * selection onto a capped undo stack. Save sends the selection to the server and waits for
 * receiveSaveResult, which prunes the block list to what was saved. Enter hands the selection to
 * RewindPreview, and cancel returns to the parent screen. init must run before render or any input
 * handler, because it creates ui and every layout coordinate.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.HistoryRequestC2S;
import com.drarevel.rewind.network.LayoutSaveRequestC2S;
import com.drarevel.rewind.network.LayoutSaveResultS2C;
import com.drarevel.rewind.network.PreviewDataS2C;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Everything is drawn inside a pose scaled by ui.uiToGui(), and every incoming mouse coordinate is
 * converted with ui.pointer(). All layout numbers below are therefore in the fixed 930×510 UI
 * space, not in GUI or window pixels. Hit boxes in handleControls repeat the offsets used by the
 * draw methods, so moving a button means changing both places.
 */
public final class RewindLayoutScreen extends Screen {
    /**
     * The panel size in UI units is passed to RewindUiMetrics.fitCrisp, and the panel is centred
     * in the space that call returns.
     */
    private static final int PANEL_WIDTH = 930;
    private static final int PANEL_HEIGHT = 510;
    /**
     * Colours are ARGB ints: alpha is in the top byte, then red, green and blue.
     */
    private static final int ACCENT = 0xffffffff;
    private static final int ACCENT_DARK = 0xff888888;
    private static final int TEXT = 0xfff1f5f7;
    private static final int MUTED = 0xffcccccc;
    private static final int PANEL = 0x70000000;
    private static final int CARD = 0x30000000;
    private static final int CARD_BORDER = 0x60666666;
    private static final int CONTROL = 0xff070a0d;
    private static final int CONTROL_HOVER = 0xff111a20;

    /**
     * SELECT forces a brush radius of 0 in brushVolumePositions, so it always touches a single
     * block. BRUSH and ERASE use brushSize. A left click adds positions with every tool except
     * ERASE, which removes them.
     */
    private enum Tool { SELECT, BRUSH, ERASE }
    private enum BrushShape { SPHERE, CUBE }

    private final Screen parent;
    /**
     * Kept for its survivalCost flag, read in drawSettingsPanel. Its blocks and transaction id are
     * copied in the constructor.
     */
    private final PreviewDataS2C packet;
    private final Component subtitle;
    /**
     * A mutable copy of the packet's blocks. A successful save shrinks it, and visibleBlocks,
     * findCenter and the grid all read it.
     */
    private final List<PreviewDataS2C.PreviewBlock> blocks;
    /**
     * The position lookup used to check that a brush target exists and to size Select All. It is
     * pruned together with blocks after a successful save.
     */
    private final Map<BlockPos, PreviewDataS2C.PreviewBlock> byPosition = new HashMap<>();
    /**
     * The positions the player keeps, in insertion order. This set is what gets saved or
     * confirmed, and undo and redo replace its contents in place.
     */
    private final Set<BlockPos> selected = new LinkedHashSet<>();
    /**
     * Each entry is a full copy of the selection taken before one edit. The newest is at the tail,
     * and at most 50 are kept; the oldest are dropped from the head.
     */
    private final Deque<Set<BlockPos>> undoStack = new ArrayDeque<>();
    private final Deque<Set<BlockPos>> redoStack = new ArrayDeque<>();

    private RewindUiMetrics ui;
    private int panelLeft;
    private int panelTop;
    private int viewLeft;
    private int viewTop;
    private int viewRight;
    private int viewBottom;
    private int settingsLeft;

    /**
     * Percentage from 0 to 100 of the blocks nearest the camera that visibleBlocks hides.
     */
    private int surfaceDepth = 0;
    private int brushSize = RewindClientConfig.BRUSH_SIZE.get();
    /**
     * Converts the config value through its enum name, so both enums must use the same constant
     * names or valueOf throws when the screen is built.
     */
    private BrushShape brushShape = BrushShape.valueOf(RewindClientConfig.BRUSH_SHAPE.get().name());
    private Tool tool = Tool.SELECT;
    /**
     * The orbit centre. The camera sits cameraDistance away from this point, and yaw and pitch in
     * degrees set its direction.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * The centre and distance computed by findCenter. focus() restores them, and the grid stays
     * anchored to this centre while the camera pans.
     */
    private double originalTargetX;
    private double originalTargetY;
    private double originalTargetZ;
    private float yaw = 42.0F;
    private float pitch = 28.0F;
    private double cameraDistance = 12.0;
    private double originalCameraDistance = 12.0;
    /**
     * Half the bounding-box diagonal, with a floor of 1.5. It scales the zoom limits, the grid
     * extent and the pick ray length.
     */
    private double structureRadius = 4.0;
    private boolean draggingSurfaceDepth;
    private boolean rotating;
    private boolean rightLookActive;
    private boolean painting;
    private boolean paintAdds;
    /**
     * The last block a left-drag painted, so dragging across one block does not repaint it on
     * every motion event.
     */
    private BlockPos lastPainted;
    /**
     * The block under a right-button press. It is deselected on release only if the cursor did not
     * move beyond the drag threshold.
     */
    private BlockPos pendingRightClick;
    private boolean rightDragMoved;
    /**
     * Set once the layout is confirmed, so a later cancel or second confirm does nothing.
     */
    private boolean submitted;
    private boolean dirty;
    private boolean saving;
    /**
     * The selection sent with the save in flight; edits made before its reply do not change it.
     */
    private Set<BlockPos> savingSelection = Set.of();
    /**
     * Sent with every save request. A successful reply replaces it, so the next save refers to the
     * entry the server just wrote.
     */
    private UUID currentTransactionId;
    private Component saveStatus = Component.empty();
    private int saveStatusColor = MUTED;
    /**
     * Wall-clock milliseconds until which saveStatus is drawn. It is Long.MAX_VALUE while a save
     * is pending, so the message stays until the reply arrives.
     */
    private long saveStatusUntil;
    /**
     * Timestamp of the last updateCameraMovement call, used to turn held keys into
     * frame-rate-independent movement.
     */
    private long lastCameraFrameNanos = System.nanoTime();

    public RewindLayoutScreen(Screen parent, PreviewDataS2C packet, Component subtitle) {
        super(Component.literal("Layout Editor"));
        this.parent = parent;
        this.packet = packet;
        this.subtitle = subtitle;
        // Each block is indexed by position and starts selected, so the initial layout keeps
        // everything. If two blocks share a position, the map and the selection hold one entry
        // while the list keeps both.
        this.blocks = new ArrayList<>(packet.blocks());
        this.currentTransactionId = packet.transactionId();
        for (PreviewDataS2C.PreviewBlock block : blocks) {
            byPosition.put(block.pos(), block);
            selected.add(block.pos());
        }
        findCenter();
    }

    /**
     * Network entry point for the save reply. The reply is applied only if this screen is
     * currently open, otherwise it is dropped.
     */
    public static void receiveSaveResult(LayoutSaveResultS2C packet) {
        if (Minecraft.getInstance().screen instanceof RewindLayoutScreen screen) screen.handleSaveResult(packet);
    }

    private void handleSaveResult(LayoutSaveResultS2C packet) {
        // Both outcomes clear saving, which re-enables the save buttons. The status message stays
        // visible for 4.5 seconds.
        saving = false;
        saveStatus = Component.translatable(packet.messageKey());
        saveStatusColor = packet.success() ? ACCENT : 0xffff7e87;
        saveStatusUntil = System.currentTimeMillis() + 4500;
        // On failure the blocks, the selection, the undo history and the dirty flag are all left
        // as they were, so the player can retry.
        if (!packet.success()) return;
        currentTransactionId = packet.transactionId();
        // After a successful save, only the saved blocks stay editable. Blocks and byPosition
        // are pruned to the saved selection first, then the selection is trimmed to the keys that
        // remain.
        blocks.removeIf(block -> !savingSelection.contains(block.pos()));
        byPosition.keySet().retainAll(savingSelection);
        selected.retainAll(byPosition.keySet());
        // Edits made while the save was on its way stay unsaved, and their undo steps are kept,
        // trimmed to the positions that remain. Otherwise snapshots taken before the save can name
        // positions that no longer exist, so both stacks are dropped.
        dirty = !selected.equals(savingSelection);
        if (dirty) {
            undoStack.forEach(snapshot -> snapshot.retainAll(byPosition.keySet()));
            redoStack.forEach(snapshot -> snapshot.retainAll(byPosition.keySet()));
        } else {
            undoStack.clear();
            redoStack.clear();
        }
        // The camera is recentred on the smaller block set. If every block was pruned, findCenter
        // returns early and the old centre stays.
        findCenter();
    }

    @Override
    protected void init() {
        Window window = minecraft.getWindow();
        ui = RewindUiMetrics.fitCrisp(window.getWidth(), window.getHeight(), window.getGuiScale(), PANEL_WIDTH, PANEL_HEIGHT);
        panelLeft = (ui.width() - PANEL_WIDTH) / 2;
        panelTop = (ui.height() - PANEL_HEIGHT) / 2;
        viewLeft = panelLeft + 178; viewTop = panelTop + 111;
        settingsLeft = panelLeft + PANEL_WIDTH - 250;
        viewRight = settingsLeft - 16; viewBottom = panelTop + PANEL_HEIGHT - 76;
    }

    /**
     * Centres the camera on the block bounding box. Each block spans pos to pos+1, hence the +1: x
     * from 0 to 3 gives a centre of (0+3+1)*0.5 = 2.0. A 4×4×4 box has a diagonal of √48 ≈ 6.93, a
     * radius of about 3.46 and a camera distance of about 7.45. On an empty list nothing changes.
     */
    private void findCenter() {
        if (blocks.isEmpty()) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (PreviewDataS2C.PreviewBlock block : blocks) {
            BlockPos pos = block.pos();
            minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY()); minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX()); maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
        }
        originalTargetX = targetX = (minX + maxX + 1) * 0.5;
        originalTargetY = targetY = (minY + maxY + 1) * 0.5;
        originalTargetZ = targetZ = (minZ + maxZ + 1) * 0.5;
        double x = maxX - minX + 1.0;
        double y = maxY - minY + 1.0;
        double z = maxZ - minZ + 1.0;
        structureRadius = Math.max(1.5, Math.sqrt(x * x + y * y + z * z) * 0.5);
        originalCameraDistance = cameraDistance = Math.max(3.2, structureRadius * 2.15);
    }

    @Override
    public void tick() {
    }

    /**
     * Flies the orbit centre with held keys each frame. It is called from render and needs no key
     * events.
     */
    private void updateCameraMovement() {
        long now = System.nanoTime();
        // Elapsed time is capped at 50 ms, so a stalled frame cannot throw the camera far. The
        // timestamp is updated before any early return, so time spent with Ctrl held is not saved
        // up.
        double seconds = Math.min(0.05, Math.max(0.0, (now - lastCameraFrameNanos) / 1_000_000_000.0));
        lastCameraFrameNanos = now;
        if (minecraft == null) return;
        long window = minecraft.getWindow().getWindow();
        // While Ctrl is held, movement is skipped, so shortcuts like Ctrl+S do not also fly the
        // camera backward.
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL)) return;
        // Speed is in blocks per second and grows with zoom. At distance 12 it is 9.6, so a 50 ms
        // frame moves 0.48 blocks, or 1.44 with Shift.
        double speed = Math.max(2.5, cameraDistance * 0.8) * seconds;
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT)) speed *= 3.0;
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        // Forward follows both yaw and pitch, and matches the view rotation in renderStructure:
        // yaw 0, pitch 0 gives (0, 0, -1). Right stays horizontal, so A and D never change height.
        double forwardX = Math.sin(yawRadians) * Math.cos(pitchRadians);
        double forwardY = -Math.sin(pitchRadians);
        double forwardZ = -Math.cos(yawRadians) * Math.cos(pitchRadians);
        double rightX = Math.cos(yawRadians);
        double rightZ = Math.sin(yawRadians);
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_W)) {
            targetX += forwardX * speed; targetY += forwardY * speed; targetZ += forwardZ * speed;
        }
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_S)) {
            targetX -= forwardX * speed; targetY -= forwardY * speed; targetZ -= forwardZ * speed;
        }
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_D)) { targetX += rightX * speed; targetZ += rightZ * speed; }
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_A)) { targetX -= rightX * speed; targetZ -= rightZ * speed; }
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_SPACE)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_E)) targetY += speed;
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_Q)) targetY -= speed;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Camera movement is applied before drawing, so this frame already uses the new target.
        updateCameraMovement();
        graphics.fill(0, 0, width, height, 0x58000000);
        // The mouse is converted into UI units, the same space the scaled pose below draws in.
        int uiMouseX = (int) ui.pointer(mouseX);
        int uiMouseY = (int) ui.pointer(mouseY);
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0F);
        // Drawing order matters here: the panel background comes first and the settings panel and
        // footer last. The 3D view is clipped to the viewport frame drawn just before it.
        outlined(graphics, panelLeft, panelTop, PANEL_WIDTH, PANEL_HEIGHT, RewindWidgets.panelBorder(CARD_BORDER), RewindWidgets.panelFill(PANEL));
        drawHeader(graphics, uiMouseX, uiMouseY);
        drawToolPanel(graphics, uiMouseX, uiMouseY);
        drawViewportFrame(graphics);
        renderStructure(graphics, uiMouseX, uiMouseY);
        drawSettingsPanel(graphics, uiMouseX, uiMouseY);
        drawFooter(graphics, uiMouseX, uiMouseY);
        graphics.pose().popPose();
    }

    /**
     * The header has two layouts chosen by RewindWidgets.modern(), but the edit status, undo count
     * and save buttons appear in both.
     */
    private void drawHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        if (RewindWidgets.modern()) {
            graphics.drawString(font, "BLOCKECHO", panelLeft + 28, panelTop + 20, TEXT, false);
            graphics.drawString(font, "LAYOUT EDITOR", panelLeft + 28, panelTop + 37, TEXT, false);
            graphics.drawString(font, subtitle, panelLeft + 28, panelTop + 59, MUTED, false);
        } else {
            graphics.drawCenteredString(font, "BlockEcho Layout Editor", panelLeft + PANEL_WIDTH / 2, panelTop + 20, TEXT);
            graphics.drawCenteredString(font, subtitle, panelLeft + PANEL_WIDTH / 2, panelTop + 40, MUTED);
        }
        graphics.fill(panelLeft + 20, panelTop + 84, panelLeft + PANEL_WIDTH - 20, panelTop + 85, RewindWidgets.divider(CARD_BORDER));
        String editStatus = dirty ? "UNSAVED CHANGES" : "SAVED LAYOUT";
        graphics.drawString(font, editStatus, panelLeft + 356, panelTop + (RewindWidgets.modern() ? 29 : 59), dirty ? 0xffffc56e : MUTED, false);
        String undoLabel = "Ctrl+Z  Undo Edit  [" + undoStack.size() + "]";
        graphics.drawString(font, undoLabel, panelLeft + 356, panelTop + (RewindWidgets.modern() ? 47 : 72), undoStack.isEmpty() ? MUTED : ACCENT, false);

        int saveAsX = panelLeft + PANEL_WIDTH - 286;
        int saveX = panelLeft + PANEL_WIDTH - 148;
        // The save buttons show as disabled under the same conditions handleControls and
        // saveLayout use to ignore them: a save in flight or an empty selection.
        drawButton(graphics, saveAsX, panelTop + 24, 126, 34, "Ctrl+Shift+S  Save As", mouseX, mouseY, false, !saving && !selected.isEmpty());
        drawButton(graphics, saveX, panelTop + 24, 128, 34, saving ? "Saving..." : "Ctrl+S  Save", mouseX, mouseY, true, !saving && !selected.isEmpty());
        // The transient status message appears only while it is non-empty and its deadline has not
        // passed.
        if (!saveStatus.getString().isEmpty() && System.currentTimeMillis() < saveStatusUntil) {
            graphics.drawString(font, saveStatus, panelLeft + PANEL_WIDTH - 286, panelTop + 64, saveStatusColor, false);
        }
    }

    /**
     * The tool and focus buttons sit at offsets 0, 50, 100 and 158 below viewTop. handleControls
     * tests the same boxes.
     */
    private void drawToolPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = panelLeft + 20, y = viewTop;
        graphics.drawString(font, "TOOLS", x + 5, y - 23, ACCENT, false);
        drawToolButton(graphics, x, y, 142, 42, "⌖", "Select", Tool.SELECT, mouseX, mouseY);
        drawToolButton(graphics, x, y + 50, 142, 42, "●", "Brush", Tool.BRUSH, mouseX, mouseY);
        drawToolButton(graphics, x, y + 100, 142, 42, "×", "Erase", Tool.ERASE, mouseX, mouseY);
        drawButton(graphics, x, y + 158, 142, 34, "F  Focus", mouseX, mouseY, false, true);
        graphics.drawWordWrap(font, Component.literal("Click blocks to edit. Hold right mouse to look, then use WASD to fly."), x + 4, y + 216, 136, MUTED);
    }

    private void drawToolButton(GuiGraphics graphics, int x, int y, int width, int height, String icon, String label, Tool buttonTool, int mouseX, int mouseY) {
        // The active tool is drawn in its hover state, so the current choice stays highlighted.
        boolean active = tool == buttonTool;
        RewindWidgets.button(graphics, x, y, width, height, Component.literal(label), true, active || inside(mouseX, mouseY, x, y, width, height));
    }

    private void drawViewportFrame(GuiGraphics graphics) {
        outlined(graphics, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop, RewindWidgets.panelBorder(CARD_BORDER), RewindWidgets.modern() ? 0xe0080b0e : 0xc0080808);
        graphics.drawString(font, "PERSPECTIVE", viewLeft + 10, viewTop + 9, 0xff9da2a6, false);
        graphics.drawString(font, "RMB ORBIT  •  SHIFT+RMB PAN  •  WASD / Q-E MOVE", viewLeft + 10, viewTop + 24, 0xff73787c, false);
    }

    /**
     * Draws the visible blocks into the viewport with their own projection, viewport and depth
     * buffer, then restores the GUI render state. Outlines mark unselected, hovered and
     * brush-affected blocks.
     */
    private void renderStructure(GuiGraphics graphics, int mouseX, int mouseY) {
        List<PreviewDataS2C.PreviewBlock> visible = visibleBlocks();
        if (visible.isEmpty()) {
            graphics.drawCenteredString(font, "No visible blocks at this depth", (viewLeft + viewRight) / 2, (viewTop + viewBottom) / 2, MUTED);
            return;
        }
        // Picking runs on the same depth-peeled list that is drawn, so hidden blocks cannot be
        // hovered.
        BlockPos hovered = pickBlock(mouseX, mouseY, visible);
        Set<BlockPos> brushPreview = hovered == null || tool == Tool.SELECT ? Set.of() : brushPositions(hovered);
        // The config limit is raised to at least 64 blocks.
        int maxRenderedBlocks = Math.max(64, RewindClientConfig.MAX_PREVIEW_BLOCKS.get());
        enableLogicalScissor(graphics, viewLeft + 1, viewTop + 1, viewRight - 1, viewBottom - 1);
        // The viewport interior is converted from UI units to framebuffer pixels. GL's viewport
        // origin is the bottom-left corner, so Y is measured up from the window height. For
        // example, with pixelScale 2 and viewBottom 435, the bottom edge is 868 px from the top,
        // which is y 212 in a 1080 px window.
        int scissorX = (int) Math.floor((viewLeft + 1) * ui.pixelScale());
        int scissorY = minecraft.getWindow().getHeight() - (int) Math.ceil((viewBottom - 1) * ui.pixelScale());
        int scissorWidth = Math.max(1, (int) Math.ceil((viewRight - viewLeft - 2) * ui.pixelScale()));
        int scissorHeight = Math.max(1, (int) Math.ceil((viewBottom - viewTop - 2) * ui.pixelScale()));
        // The GUI projection is saved and only the depth buffer is cleared, so the 2D panel colour
        // behind the viewport stays and the blocks depth-test only against each other.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.viewport(scissorX, scissorY, scissorWidth, scissorHeight);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // The 55° field of view and the aspect ratio from the pixel viewport must match pickRay's
        // tangent and aspect, or clicks would miss the drawn blocks.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(55.0),
                (float) scissorWidth / scissorHeight, 0.05F, 10_000.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        // An identity model-view lets the local PoseStack carry the whole camera transform.
        modelViewStack.identity();
        RenderSystem.applyModelViewMatrix();
        PoseStack pose = new PoseStack();
        // The steps run from the camera outward: back off by the distance, tilt by pitch, turn by
        // yaw, then move the target to the origin. inverseViewRotation and cameraDepth undo or
        // repeat this same order.
        pose.translate(0.0, 0.0, -cameraDistance);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-targetX, -targetY, -targetZ);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Fixed item lighting and full-bright light keep block faces evenly lit no matter where
        // they are.
        Lighting.setupFor3DItems();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        renderPerspectiveGrid(pose, buffers);
        // Collects the positions that will actually be drawn, the first maxRenderedBlocks of the
        // visible list. The set is handed to RewindSpecialBlockRenderer with each block.
        Set<BlockPos> renderedPositions = new LinkedHashSet<>();
        int collected = 0;
        for (PreviewDataS2C.PreviewBlock preview : visible) {
            if (collected++ >= Math.min(visible.size(), maxRenderedBlocks)) break;
            renderedPositions.add(preview.pos());
        }
        int rendered = 0;
        for (PreviewDataS2C.PreviewBlock preview : visible) {
            if (rendered++ >= maxRenderedBlocks) break;
            // Air states are skipped. When the special renderer returns true it has drawn the
            // block itself, and the default single-block render is skipped.
            BlockState state = displayState(preview);
            if (state.isAir()) continue;
            if (RewindSpecialBlockRenderer.render(state, preview.pos(), renderedPositions, pose, buffers,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, Vec3.ZERO, 1.0F, 0.0F)) continue;
            pose.pushPose();
            pose.translate(preview.pos().getX(), preview.pos().getY(), preview.pos().getZ());
            minecraft.getBlockRenderer().renderSingleBlock(state, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Block geometry is flushed before the outlines are queued, so the lines depth-test
        // against the finished blocks.
        buffers.endBatch();
        int outlinedBlocks = 0;
        for (PreviewDataS2C.PreviewBlock preview : visible) {
            if (outlinedBlocks++ >= maxRenderedBlocks) break;
            boolean picked = selected.contains(preview.pos());
            boolean isHovered = preview.pos().equals(hovered);
            boolean brush = brushPreview.contains(preview.pos());
            // A selected block without hover or brush gets no box. An unselected block gets a thin
            // grey box inflated by 0.009. A hovered or brush-affected block gets a thicker orange
            // box inflated by 0.03, or a red one when the erase brush covers it.
            if (!picked || isHovered || brush) {
                boolean erase = brush && tool == Tool.ERASE;
                float red = erase ? 1.00F : (isHovered || brush) ? 1.00F : 0.48F;
                float green = erase ? 0.26F : (isHovered || brush) ? 0.76F : 0.50F;
                float blue = erase ? 0.30F : (isHovered || brush) ? 0.20F : 0.52F;
                float alpha = isHovered || brush ? 1.0F : 0.72F;
                LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), new AABB(preview.pos()).inflate(isHovered || brush ? 0.03 : 0.009), red, green, blue, alpha);
            }
        }
        buffers.endBatch(RenderType.lines());
        // GL state is restored in reverse: lighting, cull, blend, depth, model-view, projection,
        // then the full-window viewport, before the 2D labels are drawn.
        Lighting.setupForFlatItems();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        RenderSystem.viewport(0, 0, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        graphics.disableScissor();

        String status = "Selected " + selected.size() + " / " + blocks.size() + "   •   Undo steps " + undoStack.size();
        graphics.drawString(font, status, viewRight - 12 - font.width(status), viewTop + 9, undoStack.isEmpty() ? MUTED : ACCENT, true);
        if (hovered != null && tool != Tool.SELECT) {
            String brushLabel = "Brush preview  " + brushSize + "×" + brushSize + "×" + brushSize + "  •  " + brushPreview.size() + " affected blocks";
            graphics.drawString(font, brushLabel, viewLeft + 10, viewBottom - 18, tool == Tool.ERASE ? 0xffff7e87 : ACCENT, true);
        }
        if (blocks.size() > maxRenderedBlocks) {
            graphics.drawString(font, "Large layout: showing first " + maxRenderedBlocks + " blocks", viewLeft + 10, viewBottom - ((hovered == null || tool == Tool.SELECT) ? 18 : 32), 0xffffc56e, false);
        }
    }

    /**
     * Draws a square floor grid just under the lowest block. The 0.02 drop keeps it from
     * z-fighting with the bottom faces. It is centred on the original target, so it stays fixed
     * while the camera pans.
     */
    private void renderPerspectiveGrid(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        double y = blocks.stream().mapToInt(block -> block.pos().getY()).min().orElse(0) - 0.02;
        // The half-width scales with the structure but stays between 8 and 64. A radius of 3.46
        // gives ceil(5.88) = 6, which is clamped to 8, so 17 lines run each way.
        int extent = Mth.clamp((int) Math.ceil(structureRadius * 1.7), 8, 64);
        int centerX = Mth.floor(originalTargetX);
        int centerZ = Mth.floor(originalTargetZ);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (int i = -extent; i <= extent; i++) {
            // The centre line is brightest, every fifth line is medium and the rest are faint.
            // Java's remainder keeps -5 % 5 at 0, so the pattern is symmetric.
            int alpha = i == 0 ? 150 : i % 5 == 0 ? 85 : 34;
            float red = i == 0 ? 0.42F : 0.25F;
            float green = i == 0 ? 0.44F : 0.27F;
            float blue = i == 0 ? 0.46F : 0.29F;
            // Each step adds two segments as vertex pairs: one along X at z = centre+i and one
            // along Z at x = centre+i.
            lines.addVertex(pose.last().pose(), centerX - extent, (float) y, centerZ + i).setColor(red, green, blue, alpha / 255.0F).setNormal(pose.last(), 0, 1, 0);
            lines.addVertex(pose.last().pose(), centerX + extent, (float) y, centerZ + i).setColor(red, green, blue, alpha / 255.0F).setNormal(pose.last(), 0, 1, 0);
            lines.addVertex(pose.last().pose(), centerX + i, (float) y, centerZ - extent).setColor(red, green, blue, alpha / 255.0F).setNormal(pose.last(), 0, 1, 0);
            lines.addVertex(pose.last().pose(), centerX + i, (float) y, centerZ + extent).setColor(red, green, blue, alpha / 255.0F).setNormal(pose.last(), 0, 1, 0);
        }
        buffers.endBatch(RenderType.lines());
    }

    /**
     * The settings panel is 230 units wide at settingsLeft. Its brush, shape, slider, selection
     * and focus boxes are repeated in handleControls.
     */
    private void drawSettingsPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = settingsLeft, y = viewTop, width = 230;
        outlined(graphics, x, y, width, viewBottom - viewTop, RewindWidgets.panelBorder(CARD_BORDER), RewindWidgets.modern() ? 0xe6171b1f : 0xa0101010);
        graphics.drawString(font, "LAYOUT SETTINGS", x + 16, y + 17, TEXT, false);
        graphics.fill(x + 16, y + 35, x + width - 16, y + 36, CARD_BORDER);
        if (packet.survivalCost()) {
            graphics.drawString(font, "SURVIVAL COST ON", x + 16, y + 43, 0xffffc56e, false);
        }
        graphics.drawString(font, "Brush Size", x + 16, y + 58, TEXT, false);
        int buttonWidth = 45;
        // Brush sizes are odd, so the brush stays centred on the hovered block.
        int[] sizes = {1, 3, 5, 7};
        for (int i = 0; i < sizes.length; i++) {
            int bx = x + 15 + i * 50;
            drawButton(graphics, bx, y + 72, buttonWidth, 27, sizes[i] + "×", mouseX, mouseY, brushSize == sizes[i], true);
        }
        graphics.drawString(font, "Brush Shape", x + 16, y + 110, TEXT, false);
        drawButton(graphics, x + 15, y + 124, 95, 28, "Sphere", mouseX, mouseY, brushShape == BrushShape.SPHERE, true);
        drawButton(graphics, x + 120, y + 124, 95, 28, "Cube", mouseX, mouseY, brushShape == BrushShape.CUBE, true);

        graphics.drawString(font, "View Depth", x + 16, y + 164, TEXT, false);
        String depth = surfaceDepth + " / 100";
        graphics.drawString(font, depth, x + width - 16 - font.width(depth), y + 164, RewindWidgets.modern() ? RewindWidgets.accent() : TEXT, false);
        int trackX = x + 16, trackY = y + 185, trackWidth = width - 32;
        // The slider fill is surfaceDepth as a fraction. setSurfaceDepth maps the cursor back onto
        // this track.
        RewindWidgets.sliderTrack(graphics, trackX, trackY - 4, trackWidth, 15, surfaceDepth / 100.0, true, inside(mouseX, mouseY, trackX, trackY - 4, trackWidth, 15));
        graphics.drawWordWrap(font, Component.literal("Peels the nearest blocks from the current camera view."), x + 16, y + 202, width - 32, MUTED);

        graphics.fill(x + 16, y + 228, x + width - 16, y + 229, CARD_BORDER);
        graphics.drawString(font, "Selected", x + 16, y + 239, TEXT, false);
        String selectedText = selected.size() + " / " + blocks.size();
        graphics.drawString(font, selectedText, x + width - 16 - font.width(selectedText), y + 239, TEXT, false);
        drawButton(graphics, x + 15, y + 255, 95, 29, "Select All", mouseX, mouseY, false, true);
        drawButton(graphics, x + 120, y + 255, 95, 29, "Clear", mouseX, mouseY, false, true);
        drawButton(graphics, x + 15, y + 292, 200, 27, "F  Focus Structure", mouseX, mouseY, false, true);
    }

    private void drawFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        // The footer sits 60 units above the panel bottom. The Cancel and Rewind boxes here match
        // handleControls.
        int top = panelTop + PANEL_HEIGHT - 60;
        graphics.fill(panelLeft + 20, top - 10, panelLeft + PANEL_WIDTH - 20, top - 9, RewindWidgets.divider(CARD_BORDER));
        graphics.drawString(font, "RMB  Orbit", panelLeft + 28, top + 10, TEXT, false);
        graphics.drawString(font, "Shift+RMB  Pan", panelLeft + 104, top + 10, MUTED, false);
        graphics.drawString(font, "WASD / Q-E  Move", panelLeft + 205, top + 10, MUTED, false);
        graphics.drawString(font, "Wheel  Zoom", panelLeft + 323, top + 10, MUTED, false);
        graphics.drawString(font, "Ctrl+Z  Undo (" + undoStack.size() + ")", panelLeft + 410, top + 10, undoStack.isEmpty() ? MUTED : ACCENT, false);

        int cancelX = panelLeft + PANEL_WIDTH - 294, confirmX = panelLeft + PANEL_WIDTH - 154;
        drawButton(graphics, cancelX, top, 128, 34, "Backspace  Cancel", mouseX, mouseY, false, true);
        drawButton(graphics, confirmX, top, 134, 34, "Enter  Rewind", mouseX, mouseY, true, !selected.isEmpty());
    }

    /**
     * When green is true the button is always drawn in its hover state. This marks the primary
     * actions.
     */
    private void drawButton(GuiGraphics graphics, int x, int y, int width, int height, String label, int mouseX, int mouseY, boolean green, boolean enabled) {
        boolean hover = green || inside(mouseX, mouseY, x, y, width, height);
        RewindWidgets.button(graphics, x, y, width, height, Component.literal(label), enabled, hover);
    }

    /**
     * Controls take the click first. Inside the viewport, the right or middle button starts camera
     * look, and the right button also records the block under the cursor. A left click on a block
     * pushes one undo snapshot and then paints, so a whole drag stroke undoes as one step.
     */
    @Override
    public boolean mouseClicked(double rawX, double rawY, int button) {
        int mouseX = (int) ui.pointer(rawX);
        int mouseY = (int) ui.pointer(rawY);
        if (handleControls(mouseX, mouseY, button)) return true;
        if (inside(mouseX, mouseY, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop)) {
            List<PreviewDataS2C.PreviewBlock> visible = visibleBlocks();
            BlockPos hit = pickBlock(mouseX, mouseY, visible);
            if (button == 1 || button == 2) {
                pendingRightClick = button == 1 ? hit : null;
                rightDragMoved = false;
                beginRightLook();
                return true;
            }
            if (hit == null) { rotating = button == 2; return rotating; }
            // Every tool adds except ERASE, which removes the brush area.
            boolean add = button == 1 || tool != Tool.ERASE;
            pushUndoSnapshot();
            paint(hit, add);
            painting = true;
            paintAdds = add;
            lastPainted = hit;
            return true;
        }
        // The converted UI coordinates go to super, not the raw ones.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Responds only to the left button. It tests the hit boxes in drawing order and returns true
     * on the first match.
     */
    private boolean handleControls(int x, int y, int button) {
        if (button != 0) return false;
        int saveAsX = panelLeft + PANEL_WIDTH - 286, saveX = panelLeft + PANEL_WIDTH - 148;
        if (inside(x, y, saveAsX, panelTop + 24, 126, 34) && !saving && !selected.isEmpty()) { saveLayout(true); return true; }
        if (inside(x, y, saveX, panelTop + 24, 128, 34) && !saving && !selected.isEmpty()) { saveLayout(false); return true; }
        int toolX = panelLeft + 20;
        if (inside(x, y, toolX, viewTop, 142, 42)) { tool = Tool.SELECT; return true; }
        if (inside(x, y, toolX, viewTop + 50, 142, 42)) { tool = Tool.BRUSH; return true; }
        if (inside(x, y, toolX, viewTop + 100, 142, 42)) { tool = Tool.ERASE; return true; }
        if (inside(x, y, toolX, viewTop + 158, 142, 34)) { focus(); return true; }

        int panelX = settingsLeft, panelY = viewTop;
        int[] sizes = {1, 3, 5, 7};
        for (int i = 0; i < sizes.length; i++) {
            if (inside(x, y, panelX + 15 + i * 50, panelY + 72, 45, 27)) { brushSize = sizes[i]; return true; }
        }
        if (inside(x, y, panelX + 15, panelY + 124, 95, 28)) { brushShape = BrushShape.SPHERE; return true; }
        if (inside(x, y, panelX + 120, panelY + 124, 95, 28)) { brushShape = BrushShape.CUBE; return true; }
        // The slider hit box is wider and taller than the drawn track, so grabbing near it still
        // starts a drag.
        if (inside(x, y, panelX + 10, panelY + 176, 210, 30)) { draggingSurfaceDepth = true; setSurfaceDepth(x); return true; }
        // Select All and Clear push an undo step only when they would change something, so
        // repeated clicks do not flood the stack.
        if (inside(x, y, panelX + 15, panelY + 255, 95, 29)) { if (selected.size() != byPosition.size()) { pushUndoSnapshot(); selected.addAll(byPosition.keySet()); dirty = true; } return true; }
        if (inside(x, y, panelX + 120, panelY + 255, 95, 29)) { if (!selected.isEmpty()) { pushUndoSnapshot(); selected.clear(); dirty = true; } return true; }
        if (inside(x, y, panelX + 15, panelY + 292, 200, 27)) { focus(); return true; }
        int footer = panelTop + PANEL_HEIGHT - 60;
        if (inside(x, y, panelLeft + PANEL_WIDTH - 294, footer, 128, 34)) { cancelLayout(); return true; }
        // Rewind with an empty selection falls through and returns false, matching its disabled
        // look.
        if (inside(x, y, panelLeft + PANEL_WIDTH - 154, footer, 134, 34) && !selected.isEmpty()) { submitLayout(); return true; }
        return false;
    }

    @Override
    public boolean mouseDragged(double rawX, double rawY, int button, double rawDeltaX, double rawDeltaY) {
        int x = (int) ui.pointer(rawX); int y = (int) ui.pointer(rawY);
        double dx = ui.pointer(rawDeltaX); double dy = ui.pointer(rawDeltaY);
        if (draggingSurfaceDepth) { setSurfaceDepth(x); return true; }
        if (rightLookActive) {
            // Movement of more than 0.35 UI units marks the right press as a drag, so the release
            // does not deselect.
            if (Math.abs(dx) + Math.abs(dy) > 0.35) rightDragMoved = true;
            long window = minecraft.getWindow().getWindow();
            boolean pan = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
            boolean zoom = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
            // Ctrl-drag zooms exponentially: dy = 50 multiplies the distance by e^0.6 ≈ 1.82. The
            // limits match mouseScrolled; with a radius of 3.46 they are 1.4 and 80.
            if (zoom) cameraDistance = Mth.clamp(cameraDistance * Math.exp(dy * 0.012), Math.max(1.4, structureRadius * 0.35), Math.max(80, structureRadius * 20.0));
            else if (pan) panCamera(dx, dy);
            else orbitCamera(dx, dy, 0.34);
            return true;
        }
        if (rotating) {
            if (Math.abs(dx) + Math.abs(dy) > 0.35) rightDragMoved = true;
            orbitCamera(dx, dy, 0.22);
            return true;
        }
        if (painting && inside(x, y, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop)) {
            BlockPos hit = pickBlock(x, y, visibleBlocks());
            // Painting repeats only when the cursor reaches a new block. It reuses the stroke's
            // add or remove mode and pushes no further undo step.
            if (hit != null && !hit.equals(lastPainted)) { paint(hit, paintAdds); lastPainted = hit; }
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double rawX, double rawY, int button) {
        // A right click that did not drag removes the brush area at the pressed block; with SELECT
        // that is the single block. It pushes its own undo step.
        if (button == 1 && pendingRightClick != null && !rightDragMoved) { pushUndoSnapshot(); paint(pendingRightClick, false); }
        if (button == 1 || button == 2) endRightLook();
        // All drag and press state is reset on any button release, so a stale stroke cannot
        // continue.
        pendingRightClick = null; rightDragMoved = false; draggingSurfaceDepth = false; rotating = false; painting = false; lastPainted = null;
        return super.mouseReleased(ui.pointer(rawX), ui.pointer(rawY), button);
    }

    /**
     * Right-button look reuses the rotating flag. endRightLook clears both flags together.
     */
    private void beginRightLook() {
        if (minecraft == null || rightLookActive) return;
        rightLookActive = true;
        rotating = true;
    }

    private void endRightLook() {
        if (minecraft == null || !rightLookActive) return;
        rightLookActive = false;
        rotating = false;
    }

    /**
     * Moves the target in the view plane. Right is horizontal and up is tilted by pitch, so at
     * pitch 0 up is straight up. Speed grows with zoom: at distance 12 each UI unit moves 0.03
     * blocks, so a 100-unit drag moves 3 blocks, and the scene follows the cursor.
     */
    private void panCamera(double dx, double dy) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double rightX = Math.cos(yawRadians);
        double rightZ = Math.sin(yawRadians);
        double upX = Math.sin(yawRadians) * Math.sin(pitchRadians);
        double upY = Math.cos(pitchRadians);
        double upZ = -Math.cos(yawRadians) * Math.sin(pitchRadians);
        double speed = Math.max(0.0025, cameraDistance * 0.0025);
        targetX -= rightX * dx * speed;
        targetZ -= rightZ * dx * speed;
        targetX += upX * dy * speed;
        targetY += upY * dy * speed;
        targetZ += upZ * dy * speed;
    }

    /**
     * Yaw wraps freely. Pitch is held within ±82°, which stops the camera from flipping over the
     * top or bottom.
     */
    private void orbitCamera(double dx, double dy, double sensitivity) {
        yaw += dx * sensitivity;
        pitch = Mth.clamp((float) (pitch + dy * sensitivity), -82.0F, 82.0F);
    }

    @Override
    public boolean mouseScrolled(double rawX, double rawY, double scrollX, double scrollY) {
        int mouseX = (int) ui.pointer(rawX); int mouseY = (int) ui.pointer(rawY);
        if (inside(mouseX, mouseY, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop)) {
            // Each scroll notch scales the distance by 0.86 in or 1.16 out, within the same limits
            // as Ctrl-drag zoom.
            cameraDistance = Mth.clamp(cameraDistance * (scrollY > 0 ? 0.86 : 1.16), Math.max(1.4, structureRadius * 0.35), Math.max(80, structureRadius * 20.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        long window = minecraft == null ? 0L : minecraft.getWindow().getWindow();
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                || (window != 0L && (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL)));
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0
                || (window != 0L && (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT)));
        if (ctrl && key == GLFW.GLFW_KEY_Z) { undoEdit(); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_Y) { redoEdit(); return true; }
        // Ctrl+S overwrites the current entry and Ctrl+Shift+S saves a new one. saveLayout ignores
        // the request while a save is pending or nothing is selected.
        if (ctrl && key == GLFW.GLFW_KEY_S) { saveLayout(shift); return true; }
        if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_ESCAPE) { cancelLayout(); return true; }
        // Enter is consumed even when the selection is empty, but submits only when it is not.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { if (!selected.isEmpty()) submitLayout(); return true; }
        if (key == GLFW.GLFW_KEY_F) { focus(); return true; }
        // The number keys switch tools and still pass the key on to super.
        if (key == GLFW.GLFW_KEY_1) tool = Tool.SELECT;
        if (key == GLFW.GLFW_KEY_2) tool = Tool.BRUSH;
        if (key == GLFW.GLFW_KEY_3) tool = Tool.ERASE;
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * dirty is set only if at least one position actually changed. The caller has already pushed
     * its undo snapshot either way.
     */
    private void paint(BlockPos center, boolean add) {
        boolean changed = false;
        for (BlockPos target : brushPositions(center)) changed |= add ? selected.add(target) : selected.remove(target);
        if (changed) dirty = true;
    }

    /**
     * Limits the brush volume to positions that exist and are not peeled away by the view depth,
     * so hidden blocks are never edited.
     */
    private Set<BlockPos> brushPositions(BlockPos center) {
        Set<BlockPos> visible = visibleBlocks().stream()
                .map(PreviewDataS2C.PreviewBlock::pos)
                .collect(Collectors.toSet());
        Set<BlockPos> result = new LinkedHashSet<>();
        for (BlockPos target : brushVolumePositions(center)) {
            if (byPosition.containsKey(target) && visible.contains(target)) result.add(target);
        }
        return result;
    }

    private Set<BlockPos> brushVolumePositions(BlockPos center) {
        // Sizes 1, 3, 5 and 7 give radii 0, 1, 2 and 3.
        int radius = tool == Tool.SELECT ? 0 : Math.max(0, (brushSize - 1) / 2);
        Set<BlockPos> result = new LinkedHashSet<>();
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            // The sphere test allows up to r²+r. For r = 1 the bound is 2, so faces and edges are
            // included but the corners (3) are not: 19 of 27 cells. The cube keeps all of them.
            boolean inside = brushShape == BrushShape.CUBE || x * x + y * y + z * z <= radius * radius + radius;
            if (inside) result.add(center.offset(x, y, z));
        }
        return result;
    }

    /**
     * The snapshot is a copy, so later edits cannot change it. A new edit clears the redo history.
     */
    private void pushUndoSnapshot() {
        undoStack.addLast(new LinkedHashSet<>(selected));
        while (undoStack.size() > 50) undoStack.removeFirst();
        redoStack.clear();
    }

    /**
     * The current selection moves to the redo stack and the newest snapshot replaces it. The
     * layout is marked dirty even if the result equals the saved one.
     */
    private void undoEdit() {
        if (undoStack.isEmpty()) {
            saveStatus = Component.literal("Nothing to undo");
            saveStatusColor = MUTED;
            saveStatusUntil = System.currentTimeMillis() + 1800;
            return;
        }
        redoStack.addLast(new LinkedHashSet<>(selected));
        selected.clear();
        selected.addAll(undoStack.removeLast());
        dirty = true;
        saveStatus = Component.literal("Layout edit undone");
        saveStatusColor = ACCENT;
        saveStatusUntil = System.currentTimeMillis() + 1800;
    }

    /**
     * Mirrors undoEdit and shows no status message.
     */
    private void redoEdit() {
        if (redoStack.isEmpty()) return;
        undoStack.addLast(new LinkedHashSet<>(selected));
        selected.clear();
        selected.addAll(redoStack.removeLast());
        dirty = true;
    }

    /**
     * savingSelection freezes what was sent. handleSaveResult prunes to this copy, not to any
     * edits made while waiting. The pending status has no deadline until the reply replaces it.
     */
    private void saveLayout(boolean saveAsNew) {
        if (saving || selected.isEmpty()) return;
        saving = true;
        savingSelection = new LinkedHashSet<>(selected);
        saveStatus = Component.literal(saveAsNew ? "Saving a new history entry..." : "Saving layout...");
        saveStatusColor = MUTED;
        saveStatusUntil = Long.MAX_VALUE;
        RewindNetwork.sendToServer(new LayoutSaveRequestC2S(currentTransactionId, List.copyOf(selected), saveAsNew));
    }

    private void setSurfaceDepth(int mouseX) {
        // The track starts 16 units into the panel and is 198 units wide, with 4-unit insets on
        // each side. The left inset maps to 0, trackX+194 maps to 190*100/190 = 100, and trackX+99
        // maps to 50.
        int trackX = settingsLeft + 16, trackWidth = 198;
        surfaceDepth = Mth.clamp((int) Math.round((mouseX - trackX - 4) * 100.0 / (trackWidth - 8)), 0, 100);
    }

    /**
     * Restores the framing from findCenter and the same default angles the fields start with.
     */
    private void focus() { targetX = originalTargetX; targetY = originalTargetY; targetZ = originalTargetZ; yaw = 42; pitch = 28; cameraDistance = originalCameraDistance; }

    /**
     * Hands the selection to RewindPreview and closes to the world. submitted makes any later
     * cancelLayout a no-op.
     */
    private void submitLayout() {
        if (submitted || selected.isEmpty()) return;
        submitted = true;
        endRightLook();
        RewindPreview.confirmSelection(selected);
        minecraft.setScreen(null);
    }

    /**
     * Cancels the preview and returns to the parent. If the parent is the history screen, the
     * history is requested again.
     */
    private void cancelLayout() {
        if (submitted) return;
        endRightLook();
        RewindPreview.cancel();
        minecraft.setScreen(parent);
        if (parent instanceof RewindHistoryScreen) RewindNetwork.sendToServer(new HistoryRequestC2S());
    }

    /**
     * Closing the screen in any way cancels the layout.
     */
    @Override public void onClose() { cancelLayout(); }
    /**
     * The screen does not pause the game while a save is pending.
     */
    @Override public boolean isPauseScreen() { return !saving; }

    /**
     * Always returns a new list. At depth 0 it is in block order. Otherwise the blocks are sorted
     * nearest-first and the nearest ceil((n-1)*depth/100) are dropped, so at least one always
     * remains. With 11 blocks, depth 50 hides 5 and depth 100 hides 10.
     */
    private List<PreviewDataS2C.PreviewBlock> visibleBlocks() {
        List<PreviewDataS2C.PreviewBlock> ordered = new ArrayList<>(blocks);
        if (surfaceDepth <= 0 || ordered.size() <= 1) return ordered;
        ordered.sort(Comparator.comparingDouble((PreviewDataS2C.PreviewBlock block) -> cameraDepth(block.pos())).reversed());
        int hide = Math.min(ordered.size() - 1, (int) Math.ceil((ordered.size() - 1) * surfaceDepth / 100.0));
        return new ArrayList<>(ordered.subList(hide, ordered.size()));
    }

    /**
     * Returns the nearest block whose slightly inflated box the ray crosses. The 0.002 inflate
     * keeps hits on shared edges. The ray reaches at least 1024 blocks. Returns null outside the
     * viewport or when nothing is hit.
     */
    private BlockPos pickBlock(double mouseX, double mouseY, List<PreviewDataS2C.PreviewBlock> candidates) {
        if (!inside(mouseX, mouseY, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop)) return null;
        PickRay ray = pickRay(mouseX, mouseY);
        Vec3 end = ray.origin().add(ray.direction().scale(Math.max(1024.0, structureRadius * 50.0)));
        double best = Double.MAX_VALUE; BlockPos result = null;
        for (PreviewDataS2C.PreviewBlock block : candidates) {
            Vec3 hit = new AABB(block.pos()).inflate(0.002).clip(ray.origin(), end).orElse(null);
            if (hit == null) continue;
            double distance = ray.origin().distanceToSqr(hit);
            if (distance < best) { best = distance; result = block.pos(); }
        }
        return result;
    }

    /**
     * Turns the cursor into normalized coordinates over the viewport interior: -1 to 1, with Y
     * flipped because screen Y grows downward. It then builds the camera-space direction from the
     * same 55° FOV and aspect used to render. The cursor at the centre gives (0, 0, -1), straight
     * at the target. The ray origin is the target plus the camera offset of cameraDistance along
     * view +Z.
     */
    private PickRay pickRay(double mouseX, double mouseY) {
        double width = Math.max(1, viewRight - viewLeft - 2);
        double height = Math.max(1, viewBottom - viewTop - 2);
        double normalizedX = ((mouseX - viewLeft - 1) / width) * 2.0 - 1.0;
        double normalizedY = 1.0 - ((mouseY - viewTop - 1) / height) * 2.0;
        double tangent = Math.tan(Math.toRadians(55.0) * 0.5);
        Vec3 cameraDirection = new Vec3(normalizedX * (width / height) * tangent, normalizedY * tangent, -1.0).normalize();
        Vec3 worldDirection = inverseViewRotation(cameraDirection).normalize();
        Vec3 cameraOffset = inverseViewRotation(new Vec3(0.0, 0.0, cameraDistance));
        Vec3 origin = new Vec3(targetX, targetY, targetZ).add(cameraOffset);
        return new PickRay(origin, worldDirection);
    }

    /**
     * Inverts the render rotation. The pitch tilt about X is undone first, then the yaw turn about
     * Y. With yaw 0 and pitch 0 the vector comes back unchanged.
     */
    private Vec3 inverseViewRotation(Vec3 value) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double y1 = Math.cos(pitchRadians) * value.y + Math.sin(pitchRadians) * value.z;
        double z1 = -Math.sin(pitchRadians) * value.y + Math.cos(pitchRadians) * value.z;
        return new Vec3(Math.cos(yawRadians) * value.x - Math.sin(yawRadians) * z1, y1,
                Math.sin(yawRadians) * value.x + Math.cos(yawRadians) * z1);
    }

    // View-space depth relative to the target; larger values are nearer the camera.
    private double cameraDepth(BlockPos pos) {
        // Measures from the block centre, hence the +0.5 offsets.
        double x = pos.getX() + 0.5 - targetX, y = pos.getY() + 0.5 - targetY, z = pos.getZ() + 0.5 - targetZ;
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        // Only the view-space Z after the yaw and then the pitch rotation is needed, so X is not
        // computed.
        double z1 = -Math.sin(yawRad) * x + Math.cos(yawRad) * z;
        return Math.sin(pitchRad) * y + Math.cos(pitchRad) * z1;
    }

    /**
     * Shows the target state, and falls back to the display state when the target is air. When
     * both are air, renderStructure skips the block.
     */
    private static BlockState displayState(PreviewDataS2C.PreviewBlock preview) {
        BlockState target = Block.stateById(preview.targetStateId());
        return target.isAir() ? Block.stateById(preview.displayStateId()) : target;
    }

    /**
     * Scales the UI rectangle to GUI coordinates for the scissor. Floor and ceil round outward, so
     * the edge pixels are kept.
     */
    private void enableLogicalScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        double scale = ui.uiToGui();
        graphics.enableScissor((int) Math.floor(left * scale), (int) Math.floor(top * scale), (int) Math.ceil(right * scale), (int) Math.ceil(bottom * scale));
    }

    /**
     * The box is half-open: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) { return x >= left && x < left + width && y >= top && y < top + height; }

    private static void outlined(GuiGraphics graphics, int x, int y, int width, int height, int outline, int fill) {
        RewindWidgets.panel(graphics, x, y, width, height, outline, fill);
    }

    /**
     * A ray in world space. The direction is normalized, and pickBlock scales it to set the ray
     * length.
     */
    private record PickRay(Vec3 origin, Vec3 direction) {}
}
