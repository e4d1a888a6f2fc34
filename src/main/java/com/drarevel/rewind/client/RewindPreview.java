/*
 * Keeps the client's one pending preview sent by the server and handles everything done with it:
 * receiving, picking blocks, confirming, cancelling, and drawing it in the world and on the HUD.
 * receive builds a Pending from a PreviewDataS2C, or opens the layout screen if requestLayout
 * asked for one first. confirm and confirmSelection send a ConfirmRequestC2S and switch the
 * Pending into its confirming state, which render then animates by elapsed time until complete
 * clears everything. All state lives in static fields shared by every method, and a null pending
 * makes nearly every method return early or report that nothing is available.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.ConfirmRequestC2S;
import com.drarevel.rewind.network.HistoryDataS2C;
import com.drarevel.rewind.network.HistoryPreviewRequestC2S;
import com.drarevel.rewind.network.PreviewDataS2C;
import com.drarevel.rewind.network.PreviewRequestC2S;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class RewindPreview {

    /**
     * The active preview, or null when there is none; a successful receive replaces it, while a
     * failed packet, cancel and complete clear it.
     */
    private static Pending pending;
    /**
     * Set only through setPreviewVisible; hides both the world and HUD drawing without dropping
     * the pending preview, and SHOW_PREVIEW in the config must also be on.
     */
    private static boolean runtimeVisible = true;

    /**
     * Set by requestLayout so that the next successful receive opens RewindLayoutScreen instead of
     * posting a HUD message; a failed packet, that receive and complete reset it.
     */
    private static boolean openLayoutOnReceive;

    /**
     * The screen that was open when requestLayout ran, passed to the layout screen as its parent.
     */
    private static Screen layoutParent;

    private static Component layoutSubtitle = Component.empty();

    private RewindPreview() {
    }

    /**
     * A failed packet drops any earlier preview and any layout request, so a stale preview is
     * never shown after an error.
     */
    public static void receive(PreviewDataS2C packet) {
        if (!packet.success()) {
            pending = null;
            openLayoutOnReceive = false;
            RewindHud.showMessage(Component.translatable(packet.messageKey()), false, true);
            return;
        }

        // The Pending is stored even when the layout screen opens, so confirmSelection from that
        // screen acts on this same packet.
        pending = new Pending(packet);
        if (openLayoutOnReceive) {
            openLayoutOnReceive = false;
            Minecraft.getInstance().setScreen(new RewindLayoutScreen(layoutParent, packet, layoutSubtitle));
            return;
        }

        // Non-UNDO previews post their block count, with the singular message key when exactly one
        // block is involved.
        if (packet.operation() != PreviewRequestC2S.Operation.UNDO) {
            String message = packet.blocks().size() == 1 ? "message.rewind.preview_one" : "message.rewind.preview";
            RewindHud.showMessage(
                    Component.translatable(message, packet.blocks().size()),
                    true,
                    packet.operation() == PreviewRequestC2S.Operation.UNDO
            );
        }
    }

    public static boolean hasPending() {
        return pending != null;
    }

    /**
     * Builds the subtitle from the entry type's name in lower case plus its block count, then
     * sends the request by transaction id; the screen opens later, only when the reply reaches
     * receive.
     */
    public static void requestLayout(HistoryDataS2C.Entry entry) {
        var minecraft = Minecraft.getInstance();
        layoutParent = minecraft.screen;
        layoutSubtitle = Component.translatable("screen.rewind.history.type." + entry.type().name().toLowerCase(Locale.ROOT))
                .append(Component.literal("  •  " + entry.blockCount() + " blocks"));
        openLayoutOnReceive = true;
        RewindNetwork.sendToServer(new HistoryPreviewRequestC2S(entry.transactionId()));
    }

    /**
     * Replaces the whole selection with the given positions and confirms at once; nothing happens
     * with no preview or while a confirm is already running, and an empty collection ends in the
     * empty-selection message.
     */
    public static void confirmSelection(Collection<BlockPos> positions) {
        if (pending == null || pending.confirming) {
            return;
        }
        pending.selected.clear();
        pending.selected.addAll(positions);
        confirm();
    }

    public static void setPreviewVisible(boolean visible) {
        runtimeVisible = visible;
    }

    /**
     * Sends the confirm request once per preview; the confirming flag set at the end makes later
     * calls return early.
     */
    public static void confirm() {
        if (pending == null || pending.confirming) {
            return;
        }
        // For operations other than UNDO and HISTORY the selection starts empty, so these only get
        // past this check after confirmSelection has filled it.
        if (pending.selected.isEmpty()) {
            RewindHud.showMessage(Component.translatable("message.rewind.selective_empty"), false, true);
            return;
        }

        // Animation length in ticks is seconds times 20, rounded and clamped to 4..60; 1.5 s gives
        // 30, 0.1 s gives 2 which becomes 4, and 5 s gives 100 which becomes 60.
        int ticks = Mth.clamp(
                (int) Math.round(RewindClientConfig.ANIMATION_SECONDS.get() * 20.0),
                4,
                60
        );
        // The flag holds only when the sizes match and every packet position is selected; then an
        // empty list is sent, otherwise a copy of the selection in its insertion order.
        boolean allSelected = pending.selected.size() == pending.packet.blocks().size()
                && pending.packet.blocks().stream().allMatch(block -> pending.selected.contains(block.pos()));
        RewindNetwork.sendToServer(new ConfirmRequestC2S(
                pending.packet.transactionId(),
                pending.packet.operation(),
                ticks,
                allSelected,
                allSelected ? List.of() : List.copyOf(pending.selected)
        ));
        // Marking the preview as confirming and starting the clock here switches render from the
        // idle boxes to the appear and disappear animation.
        pending.confirming = true;
        pending.startedAtNanos = System.nanoTime();
    }

    /**
     * The cancelled message is shown only when a preview actually existed.
     */
    public static void cancel() {
        if (pending != null) {
            pending = null;
            RewindHud.showMessage(Component.translatable("message.rewind.preview_cancelled"), false, true);
        }
    }

    /**
     * Resets the preview and the layout request without any message.
     */
    public static void complete() {
        pending = null;
        openLayoutOnReceive = false;
        layoutParent = null;
        layoutSubtitle = Component.empty();
    }

    /**
     * Switching the view is refused while confirming because render ignores detailed holograms in
     * that state.
     */
    public static void toggleDetailedHolograms() {
        if (pending == null || pending.confirming) {
            RewindHud.showMessage(Component.translatable("message.rewind.hologram_unavailable"), false, false);
            return;
        }
        pending.detailedHolograms = !pending.detailedHolograms;
        RewindHud.showMessage(Component.translatable(
                pending.detailedHolograms ? "message.rewind.hologram_on" : "message.rewind.hologram_off"
        ), true, false);
    }

    /**
     * UNDO and HISTORY use the current selection, other operations every packet position. Above
     * 512 positions, every stride-th one is kept, with stride as integer division: 1300 positions
     * give stride 2 and indices 0, 2, 4 up to 1022. 1000 positions give stride 1, so just the
     * first 512 are kept.
     */
    public static List<BlockPos> effectPositions() {
        if (pending == null) {
            return List.of();
        }

        Collection<BlockPos> positions = pending.packet.operation() == PreviewRequestC2S.Operation.UNDO
                || pending.packet.operation() == PreviewRequestC2S.Operation.HISTORY
                ? pending.selected
                : pending.packet.blocks().stream().map(PreviewDataS2C.PreviewBlock::pos).toList();
        int maximum = 512;
        if (positions.size() <= maximum) {
            return List.copyOf(positions);
        }
        int stride = Math.max(1, positions.size() / maximum);
        List<BlockPos> sampled = new ArrayList<>(maximum);
        int index = 0;
        for (BlockPos pos : positions) {
            if (index++ % stride == 0) {
                sampled.add(pos);
            }
            if (sampled.size() >= maximum) {
                break;
            }
        }
        return List.copyOf(sampled);
    }

    /**
     * Draws once per frame, at the stage after translucent blocks. An optional hologram pass runs
     * first, then a pass over the blocks that draws animated models or filled boxes and outlines.
     */
    public static void render(RenderLevelStageEvent event) {
        if (pending == null || !runtimeVisible || !RewindClientConfig.SHOW_PREVIEW.get()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Only the first blocks of the packet, up to MAX_PREVIEW_BLOCKS, are considered in either
        // pass.
        int maximum = Math.min(pending.packet.blocks().size(), RewindClientConfig.MAX_PREVIEW_BLOCKS.get());
        float progress = animationProgress();
        float appearScale = scaleAt(progress);
        float appearY = yAt(progress);
        float opacity = RewindClientConfig.PREVIEW_OPACITY.get().floatValue();
        // Only positions that are both considered and selected can be drawn; the later loops skip
        // any position outside renderPositions.
        Set<BlockPos> previewPositions = new HashSet<>();
        for (int i = 0; i < maximum; i++) {
            BlockPos pos = pending.packet.blocks().get(i).pos();
            if (pending.selected.contains(pos)) {
                previewPositions.add(pos);
            }
        }
        // The size test uses the count of considered blocks, not selected ones. A position stays
        // when any of its six face neighbours is missing, so a solid 5x5x5 cube keeps 98 of its
        // 125 blocks.
        boolean largeSelection = maximum > 96;
        // Large selections only draw the outer shell of the selected volume.
        Set<BlockPos> renderPositions = largeSelection
                ? previewPositions.stream().filter(pos -> isBoundary(pos, previewPositions)).collect(Collectors.toSet())
                : previewPositions;

        // Blending stays on for all translucent drawing below and is turned off after the final
        // flush.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Hologram pass: the special renderer is tried first and, if it draws the block, the
        // default path is skipped. Otherwise the model is scaled to 94% about the block's
        // horizontal centre and lifted 0.025. All its quads go to the HOLOGRAM render type,
        // whatever the block's own layer.
        if (pending.detailedHolograms && !pending.confirming) {
            for (int i = 0; i < maximum; i++) {
                PreviewDataS2C.PreviewBlock previewBlock = pending.packet.blocks().get(i);
                BlockPos pos = previewBlock.pos();
                if (!renderPositions.contains(pos)) {
                    continue;
                }
                BlockState model = displayModel(previewBlock);
                if (model.isAir()) {
                    continue;
                }
                if (RewindSpecialBlockRenderer.render(
                        model,
                        pos,
                        renderPositions,
                        pose,
                        buffers,
                        LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY,
                        camera,
                        0.94F,
                        0.025F
                )) {
                    continue;
                }
                pose.pushPose();
                pose.translate(
                        pos.getX() - camera.x + 0.5,
                        pos.getY() - camera.y + 0.025,
                        pos.getZ() - camera.z + 0.5
                );
                pose.scale(0.94F, 0.94F, 0.94F);
                pose.translate(-0.5, 0.0, -0.5);
                minecraft.getBlockRenderer().renderSingleBlock(
                        model,
                        pose,
                        type -> buffers.getBuffer(RewindRenderTypes.HOLOGRAM),
                        LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY
                );
                pose.popPose();
            }
            // Flushes the holograms before the box pass starts filling the same buffer source.
            buffers.endBatch();
        }

        for (int i = 0; i < maximum; i++) {
            PreviewDataS2C.PreviewBlock previewBlock = pending.packet.blocks().get(i);
            BlockPos pos = previewBlock.pos();
            boolean selective = pending.packet.operation() == PreviewRequestC2S.Operation.UNDO
                    || pending.packet.operation() == PreviewRequestC2S.Operation.HISTORY;
            boolean chosen = !selective || pending.selected.contains(pos);
            // && binds tighter than ||, so this skips blocks left out of the choice while
            // confirming, and any position outside renderPositions at any time.
            if (pending.confirming && !chosen || !renderPositions.contains(pos)) {
                continue;
            }
            // Inflating by 0.003 puts the box just outside the block's faces; the same box is used
            // for culling, the filled box and the idle outline.
            AABB box = new AABB(pos).inflate(0.003);

            if (!event.getFrustum().isVisible(box)) {
                continue;
            }

            // A target of air marks a removal; its model then comes from displayStateId through
            // displayModel, and it gets the shrinking animation instead of the appearing one.
            BlockState target = Block.stateById(previewBlock.targetStateId());
            boolean removal = target.isAir();
            BlockState model = displayModel(previewBlock);
            float scale = pending.confirming && removal ? disappearScaleAt(progress) : appearScale;
            float yOffset = pending.confirming && removal ? disappearYAt(progress) : appearY;

            // While confirming, the real model is drawn with the animated scale and offset,
            // through the normal buffers, not the hologram type.
            if (pending.confirming && !model.isAir()) {
                if (RewindSpecialBlockRenderer.render(
                        model,
                        pos,
                        renderPositions,
                        pose,
                        buffers,
                        LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY,
                        camera,
                        scale,
                        yOffset
                )) {
                    // Special renderer handled this block.
                } else {
                pose.pushPose();
                pose.translate(
                        pos.getX() - camera.x + 0.5,
                        pos.getY() - camera.y + yOffset,
                        pos.getZ() - camera.z + 0.5
                );
                pose.scale(scale, scale, scale);
                pose.translate(-0.5, 0.0, -0.5);
                // Resets the shader colour to opaque white before the block is drawn.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                minecraft.getBlockRenderer().renderSingleBlock(
                        model,
                        pose,
                        buffers,
                        LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY
                );
                pose.popPose();
                }
            } else if (!pending.confirming && !pending.detailedHolograms) {
                float red = 1.0F;
                float green = removal ? 0.25F : 0.7F;
                float blue = removal ? 0.25F : 0.2F;
                float fillAlpha = opacity * (largeSelection ? 0.32F : 0.62F);
                LevelRenderer.addChainedFilledBoxVertices(
                        pose,
                        buffers.getBuffer(RenderType.debugFilledBox()),
                        box.minX - camera.x,
                        box.minY - camera.y,
                        box.minZ - camera.z,
                        box.maxX - camera.x,
                        box.maxY - camera.y,
                        box.maxZ - camera.z,
                        red,
                        green,
                        blue,
                        fillAlpha
                );
            }

            // The outline is drawn in every state that reaches here, with alpha 0.45 for large
            // selections or 0.92 otherwise.
            float red = 1.0F;
            float green = removal ? 0.2F : 0.78F;
            float blue = removal ? 0.2F : 0.28F;

            // While confirming, the outline is resized by scaleBox so it follows the animated
            // model.
            if (pending.confirming) {
                box = scaleBox(box, scale, yOffset);
            }
            LevelRenderer.renderLineBox(
                    pose,
                    buffers.getBuffer(RenderType.lines()),
                    box.move(-camera.x, -camera.y, -camera.z),
                    red,
                    green,
                    blue,
                    largeSelection ? 0.45F : 0.92F
            );
        }

        // Final flush, then the shader colour and blend state are restored for the rest of the
        // frame.
        buffers.endBatch();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

    }

    /**
     * The HUD panel shows only for UNDO and HISTORY previews that are not yet confirming and while
     * no screen is open.
     */
    public static void renderHud(GuiGraphics graphics) {
        if (pending == null || !runtimeVisible || !RewindClientConfig.SHOW_PREVIEW.get()) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        boolean previewOperation = pending.packet.operation() == PreviewRequestC2S.Operation.UNDO
                || pending.packet.operation() == PreviewRequestC2S.Operation.HISTORY;
        if (!previewOperation || pending.confirming) {
            return;
        }

        renderPreviewHud(graphics, minecraft);
    }

    /**
     * Returns the y where the next top-right HUD element may start: 8 when no panel is shown,
     * otherwise just below the panel. The 50-high panel at y 8 ends at 58, and a materials block
     * adds its 6 gap and 29 header plus 23 per row. With 5 items that is 2 rows, 58 + 35 + 46 =
     * 139, and with 6 more spacing the result is 145.
     */
    public static int nextTopRightHudY(Minecraft minecraft) {
        if (pending == null || pending.confirming || !runtimeVisible || !RewindClientConfig.SHOW_PREVIEW.get()) {
            return 8;
        }
        boolean previewOperation = pending.packet.operation() == PreviewRequestC2S.Operation.UNDO
                || pending.packet.operation() == PreviewRequestC2S.Operation.HISTORY;
        if (!previewOperation) {
            return 8;
        }
        int bottom = 58;
        if (pending.packet.survivalCost() && !pending.packet.requiredItems().isEmpty()) {
            int visibleItems = Math.min(8, pending.packet.requiredItems().size());
            int rows = (visibleItems + 3) / 4;
            bottom += 35 + rows * 23;
        }
        return bottom + 6;
    }

    /**
     * All coordinates are in the units of RewindUiMetrics, since the pose is scaled by uiToGui
     * before drawing.
     */
    private static void renderPreviewHud(GuiGraphics graphics, net.minecraft.client.Minecraft minecraft) {
        List<PreviewDataS2C.RequiredItem> requiredItems = pending.packet.survivalCost()
                ? hudRequiredItems(minecraft)
                : List.of();
        Window window = minecraft.getWindow();
        RewindUiMetrics ui = RewindUiMetrics.fitHud(
                window.getWidth(),
                window.getHeight(),
                window.getGuiScale(),
                300,
                150
        );
        Component title = Component.translatable("hud.rewind.preview_title", pending.packet.blocks().size());
        Component view = Component.translatable(
                "hud.rewind.preview_view",
                RewindClientEvents.HOLOGRAM_VIEW.getTranslatedKeyMessage(),
                Component.translatable(pending.detailedHolograms ? "hud.rewind.hologram_on" : "hud.rewind.hologram_off")
        );
        Component hint = Component.translatable("hud.rewind.preview_hint");
        // At most 8 items are shown in 4 columns 55 wide and rows 23 high, so 6 items take 2 rows.
        int visibleItems = Math.min(8, requiredItems.size());
        int itemRows = (visibleItems + 3) / 4;
        int panelWidth = Math.min(ui.width() - 16, 220);
        int panelHeight = 50;
        int materialsHeight = requiredItems.isEmpty() ? 0 : 29 + itemRows * 23;
        // Slides in over 0.22 s after receipt with cubic ease-out. Halfway, slide 0.5 gives eased
        // 0.875, so 87.5% of the panel width is on screen; the right edge stays 8 from the side.
        float slide = Mth.clamp((System.nanoTime() - pending.receivedAtNanos) / 220_000_000.0F, 0.0F, 1.0F);
        float eased = 1.0F - (float) Math.pow(1.0F - slide, 3.0);
        int x = ui.width() - 8 - Math.round(panelWidth * eased);
        int y = 8;
        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0F);
        int panelAlpha = RewindWidgets.modern() ? 248 : 232;
        RewindWidgets.hudPanel(graphics, x, y, panelWidth, panelHeight, panelAlpha, true);
        graphics.drawString(minecraft.font, title, x + 12, y + 8, 0xFFF2F7FA, false);
        graphics.drawString(minecraft.font, view, x + 12, y + 21, 0xFFFFD76A, false);
        graphics.drawString(
                minecraft.font,
                hint,
                x + 12,
                y + 35,
                RewindWidgets.modern() ? 0xFFA7B3BC : 0xFFE0E0E0,
                false
        );

        if (!requiredItems.isEmpty()) {
            int materialsY = y + panelHeight + 6;
            RewindWidgets.hudPanel(graphics, x, materialsY, panelWidth, materialsHeight, panelAlpha, true);
            graphics.drawString(minecraft.font, Component.translatable("hud.rewind.required_blocks"), x + 12, materialsY + 8, 0xFFF2F7FA, false);
            int itemTop = materialsY + 22;
            int cellWidth = 55;
            for (int i = 0; i < visibleItems; i++) {
                PreviewDataS2C.RequiredItem required = requiredItems.get(i);
                int itemX = x + 12 + (i % 4) * cellWidth;
                int itemY = itemTop + (i / 4) * 23;
                // The icon comes from the item registry by numeric id.
                ItemStack icon = new ItemStack(BuiltInRegistries.ITEM.byId(required.itemId()));
                graphics.renderItem(icon, itemX, itemY);
                // The count is green once the available amount covers the need and red otherwise.
                int color = required.available() >= required.count() ? 0xFFB9E39A : 0xFFFF7B82;
                graphics.drawString(
                        minecraft.font,
                        required.available() + "/" + required.count(),
                        itemX + 18,
                        itemY + 5,
                        color,
                        false
                );
            }
            // When more than 8 items are needed, the hidden count is printed at the right of the
            // last row.
            if (requiredItems.size() > visibleItems) {
                graphics.drawString(minecraft.font, "+" + (requiredItems.size() - visibleItems), x + panelWidth - 29, itemTop + (itemRows - 1) * 23 + 5, 0xFFA7B3BC, false);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Returns the server-sent list unchanged, so both counts come from the packet.
     */
    private static List<PreviewDataS2C.RequiredItem> hudRequiredItems(net.minecraft.client.Minecraft minecraft) {
        return pending.packet.requiredItems();
    }

    /**
     * Uses the target state unless it is air, in which case displayStateId is used, so a removal
     * still has a model to draw.
     */
    private static BlockState displayModel(PreviewDataS2C.PreviewBlock preview) {
        BlockState target = Block.stateById(preview.targetStateId());
        return target.isAir() ? Block.stateById(preview.displayStateId()) : target;
    }

    /**
     * Only the six face neighbours are checked; diagonal gaps do not make a position a boundary.
     */
    private static boolean isBoundary(BlockPos pos, Set<BlockPos> selected) {
        for (Direction direction : Direction.values()) {
            if (!selected.contains(pos.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the horizontal centre, puts the bottom at minY plus yOffset and sets both width and
     * height to scale, dropping the earlier inflate. For a box from minY 63.997, scale 0.5 and
     * yOffset -0.1 give y 63.897 to 64.397 and a width of 0.5.
     */
    private static AABB scaleBox(AABB box, float scale, float yOffset) {
        double cx = (box.minX + box.maxX) * 0.5;
        double cy = box.minY + yOffset;
        double cz = (box.minZ + box.maxZ) * 0.5;
        double half = 0.5 * scale;
        return new AABB(cx - half, cy, cz - half, cx + half, cy + scale, cz + half);
    }

    /**
     * Returns 1 when not confirming, otherwise elapsed seconds divided by ANIMATION_SECONDS,
     * clamped to 0..1; 0.6 s into a 1.2 s animation gives 0.5.
     */
    private static float animationProgress() {
        if (pending == null || !pending.confirming) {
            return 1.0F;
        }

        double duration = RewindClientConfig.ANIMATION_SECONDS.get();
        return Mth.clamp((float) ((System.nanoTime() - pending.startedAtNanos) / 1_000_000_000.0D / duration), 0.0F, 1.0F);
    }

    /**
     * Grows from 0.05 past full size to 1.12 over the first 0.5833333 of progress, then settles
     * back to 1.0. Progress 0.8 gives (0.8 - 0.5833) / 0.4167 ≈ 0.52 and a scale of about 1.058.
     */
    private static float scaleAt(float progress) {
        if (pending == null || !pending.confirming) {
            return 1.0F;
        }

        float peak = 0.5833333F;
        if (progress <= peak) {
            return Mth.lerp(progress / peak, 0.05F, 1.12F);
        }
        return Mth.lerp((progress - peak) / (1.0F - peak), 1.12F, 1.0F);
    }

    /**
     * Rises from 0.25 below the block to its own height over the same first part, then stays
     * there.
     */
    private static float yAt(float progress) {
        if (pending == null || !pending.confirming) {
            return 0.0F;
        }

        float peak = 0.5833333F;
        return progress <= peak ? Mth.lerp(progress / peak, -0.25F, 0.0F) : 0.0F;
    }

    /**
     * Smoothstep over the first 88% of progress, from full size down to 0.025; progress 0.44 gives
     * visual 0.5, eased 0.5 and scale 0.5125.
     */
    private static float disappearScaleAt(float progress) {
        float visualProgress = Mth.clamp(progress / 0.88F, 0.0F, 1.0F);
        float eased = visualProgress * visualProgress * (3.0F - 2.0F * visualProgress);
        return Mth.lerp(eased, 1.0F, 0.025F);
    }

    /**
     * Sinks the shrinking block by up to a quarter block on the same curve; progress 0.44 gives
     * -0.125.
     */
    private static float disappearYAt(float progress) {
        float visualProgress = Mth.clamp(progress / 0.88F, 0.0F, 1.0F);
        float eased = visualProgress * visualProgress * (3.0F - 2.0F * visualProgress);
        return Mth.lerp(eased, 0.0F, -0.25F);
    }

    /**
     * State of one preview. The LinkedHashSet keeps packet order, which the copied list in confirm
     * and the sampling in effectPositions follow. receivedAtNanos drives the HUD slide-in, and
     * startedAtNanos the confirm animation.
     */
    private static final class Pending {
        private final PreviewDataS2C packet;
        private final Set<BlockPos> selected = new LinkedHashSet<>();
        private boolean detailedHolograms;
        private boolean confirming;
        private long startedAtNanos;
        private final long receivedAtNanos = System.nanoTime();

        /**
         * UNDO and HISTORY previews start with every block selected; other operations start empty.
         * The hologram mode starts from the config value.
         */
        private Pending(PreviewDataS2C packet) {
            this.packet = packet;
            if (packet.operation() == PreviewRequestC2S.Operation.UNDO
                    || packet.operation() == PreviewRequestC2S.Operation.HISTORY) {
                packet.blocks().forEach(block -> selected.add(block.pos()));
            }
            detailedHolograms = RewindClientConfig.DETAILED_HOLOGRAMS.get();
        }
    }
}
