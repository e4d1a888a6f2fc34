/*
 * Plays the short visual and sound burst on the client when a rewind result packet arrives. handle
 * updates the HUD and preview state first. On success it queues a timed effect holding the centre,
 * radius, direction and affected block centres. render runs each frame, drops effects older than
 * the effect duration, and draws the rest as coloured line boxes: a box around each block, two
 * rotating shard rings and a scatter of shards. Both methods share the static ACTIVE list, so they
 * are expected to run on the client thread.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.RewindResultS2C;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Client-side temporal burst effect.
 *
 * Rewind apply olunca gelen efekt paketini alır ve etki sahasinda yaklasik
 * 0.9 sanyelik particle/ring render eder.
 */
public final class RewindClientEffects {
    /**
     * Effect lifetime in nanoseconds, which is 0.9 seconds.
     */
    private static final long EFFECT_NANOS = 900_000_000L;
    /**
     * Effects currently playing, oldest first. handle keeps at most four entries.
     */
    private static final List<TemporalFracture> ACTIVE = new ArrayList<>();

    private RewindClientEffects() {
    }

    public static void handle(RewindResultS2C packet) {
        RewindHud.clearProgress();
        // The affected block positions are read from the preview before RewindPreview.complete()
        // is called.
        List<Vec3> blockCenters = RewindPreview.effectPositions().stream().map(Vec3::atCenterOf).toList();
        RewindPreview.complete();
        RewindHud.show(packet);
        // Failed results still clear progress, complete the preview and show the HUD message, but
        // they get no burst or sound.
        if (!packet.success()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        if (RewindClientConfig.PARTICLES.get()) {
            double intensity = RewindClientConfig.EFFECT_INTENSITY.get();
            // The radius grows with the square root of the block count and is then scaled by
            // intensity. For 100 blocks it is 0.85 + 10 × 0.16 = 2.45. A count of 0 is treated as
            // 1, giving 1.01. The 5.25 cap is reached at about 757 blocks.
            double radius = Mth.clamp(0.85 + Math.sqrt(Math.max(1, packet.blockCount())) * 0.16, 0.85, 5.25) * intensity;
            // With no preview positions, a single box is drawn at the packet position.
            if (blockCenters.isEmpty()) {
                blockCenters = List.of(Vec3.atCenterOf(packet.pos()));
            }
            // Evicts the oldest effects so a new one never pushes the list past four.
            while (ACTIVE.size() >= 4) {
                ACTIVE.remove(0);
            }
            ACTIVE.add(new TemporalFracture(Vec3.atCenterOf(packet.pos()), radius, packet.undo(), intensity,
                    blockCenters, System.nanoTime()));
        }
        if (RewindClientConfig.SOUNDS.get()) {
            // Undo plays the chime at a low pitch (0.62) and other results at a high pitch (1.28).
            minecraft.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.58F, packet.undo() ? 0.62F : 1.28F);
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Drawing only at this one stage keeps each effect from being emitted several times per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Without a level, such as after leaving a world, any leftover effects are discarded.
            ACTIVE.clear();
            return;
        }
        long now = System.nanoTime();
        Iterator<TemporalFracture> iterator = ACTIVE.iterator();
        // Expired effects are removed before drawing, so progress stays within 0..1 in the loop
        // below.
        while (iterator.hasNext()) {
            if (now - iterator.next().startedAt > EFFECT_NANOS) {
                iterator.remove();
            }
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Blending is enabled because each line's alpha fades out over the lifetime.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (TemporalFracture effect : ACTIVE) {
            float progress = Mth.clamp((now - effect.startedAt) / (float) EFFECT_NANOS, 0.0F, 1.0F);
            // Cubic ease-out: progress 0.5 gives 1 − 0.5³ = 0.875, so the sweep moves fast at
            // first and then slows.
            float eased = 1.0F - (float) Math.pow(1.0F - progress, 3.0);
            float fade = 1.0F - progress;
            // Undo sweeps inward from the full radius to 0.12, while other results sweep outward.
            double sweepRadius = effect.undo
                    ? Mth.lerp(eased, effect.radius, 0.12)
                    : Mth.lerp(eased, 0.12, effect.radius);
            renderBlockField(event, pose, buffers, camera, effect, eased, fade, progress);

            for (int ring = 0; ring < 2; ring++) {
                int segments = 30;
                for (int i = 0; i < segments; i++) {
                    // Leaves gaps in each ring. Ring 0 skips i = 0, 7, 14, 21 and 28, drawing 25
                    // shards. Ring 1 skips i = 3, 10, 17 and 24, drawing 26.
                    if ((i + ring * 4) % 7 == 0) {
                        continue;
                    }
                    // The two rings rotate in opposite directions as eased goes from 0 to 1.
                    double angle = Math.PI * 2.0 * i / segments + (ring == 0 ? 1.0 : -1.0) * eased * Math.PI * 1.7;
                    double r = sweepRadius * (ring == 0 ? 1.0 : 0.72);
                    double x = effect.center.x + Math.cos(angle) * r;
                    double y = effect.center.y + 0.05 + ring * 0.18 + Math.sin(angle * 3.0) * 0.07;
                    double z = effect.center.z + Math.sin(angle) * r;
                    double size = ring == 0 ? 0.032 : 0.024;
                    renderShard(pose, buffers, camera, x, y, z, size, size * 0.55,
                            ring == 0 ? 0.23F : 0.82F,
                            ring == 0 ? 0.96F : 0.98F,
                            ring == 0 ? 0.84F : 1.0F,
                            fade * 0.9F);
                }
            }

            for (int i = 0; i < 14; i++) {
                double angle = i * 2.399963 + progress * (effect.undo ? -4.8 : 4.8);
                // The i % 5 term spreads the shards from 0.28 to 0.80 of the sweep radius.
                double distance = sweepRadius * (0.28 + (i % 5) * 0.13);
                double x = effect.center.x + Math.cos(angle) * distance;
                // The height offset (i × 37) % 11 / 10 varies between 0.0 and 1.0 above the
                // centre.
                double y = effect.center.y + 0.18 + ((i * 37) % 11) / 10.0;
                double z = effect.center.z + Math.sin(angle) * distance;
                boolean accent = i % 5 == 0;
                renderShard(pose, buffers, camera, x, y, z, 0.035 + (i % 3) * 0.012, 0.12,
                        accent ? 1.0F : 0.30F,
                        accent ? 0.86F : 1.0F,
                        accent ? 0.42F : 0.92F,
                        fade);
            }
        }
        // A single flush draws every line box queued this frame through the shared buffer source.
        buffers.endBatch(RenderType.lines());
        RenderSystem.disableBlend();
    }

    private static void renderBlockField(RenderLevelStageEvent event, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                         Vec3 camera, TemporalFracture effect, float eased, float fade, float progress) {
        // The half extent of each block box goes between 0.08 and 0.53, shrinking for undo and
        // growing otherwise. It is then scaled by intensity clamped to 0.45..1.25.
        double half = (effect.undo ? Mth.lerp(eased, 0.53, 0.08) : Mth.lerp(eased, 0.08, 0.53))
                * Mth.clamp(effect.intensity, 0.45, 1.25);
        float red = effect.undo ? 0.24F : 0.92F;
        float green = effect.undo ? 0.98F : 0.78F;
        float blue = effect.undo ? 0.86F : 0.40F;
        for (int index = 0; index < effect.blockCenters.size(); index++) {
            Vec3 center = effect.blockCenters.get(index);
            AABB worldBox = new AABB(center.x - half, center.y - half, center.z - half,
                    center.x + half, center.y + half, center.z + half);
            // Boxes are culled in world space against the frustum before anything is queued.
            if (!event.getFrustum().isVisible(worldBox)) {
                continue;
            }
            // The box is shifted by minus the camera position because the pose stack is
            // camera-relative at this stage.
            LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), worldBox.move(-camera.x, -camera.y, -camera.z),
                    red, green, blue, fade * 0.78F);

            // The index-based angle offset spreads the shards of neighbouring blocks around their
            // orbits, and undo spins them the other way.
            double angle = index * 2.399963 + progress * (effect.undo ? -5.2 : 5.2);
            double orbit = 0.25 + half * 0.62;
            double shardX = center.x + Math.cos(angle) * orbit;
            double shardY = center.y + Math.sin(angle * 1.7) * 0.30;
            double shardZ = center.z + Math.sin(angle) * orbit;
            renderShard(pose, buffers, camera, shardX, shardY, shardZ, 0.026, 0.085,
                    red, green, blue, fade);
            // A second, smaller gold shard sits on the opposite side of the orbit, with a
            // different vertical wobble.
            renderShard(pose, buffers, camera, center.x - Math.cos(angle) * orbit, center.y - Math.sin(angle * 1.3) * 0.24,
                    center.z - Math.sin(angle) * orbit, 0.018, 0.055, 1.0F, 0.86F, 0.42F, fade * 0.88F);
        }
    }

    private static void renderShard(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
                                    double x, double y, double z, double halfWidth, double halfHeight,
                                    float red, float green, float blue, float alpha) {
        // The box is built directly in camera-relative coordinates, unlike renderBlockField, which
        // moves a world-space box.
        AABB box = new AABB(x - halfWidth - camera.x, y - halfHeight - camera.y, z - halfWidth - camera.z,
                x + halfWidth - camera.x, y + halfHeight - camera.y, z + halfWidth - camera.z);
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), box, red, green, blue, alpha);
    }

    private record TemporalFracture(Vec3 center, double radius, boolean undo, double intensity,
                                    List<Vec3> blockCenters, long startedAt) {
    }
}
