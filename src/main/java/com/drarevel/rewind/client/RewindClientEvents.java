/*
 * Routes client input, rendering and HUD drawing for the mod. Key mappings are registered on the
 * mod bus. Each client tick then advances the freecam and drains every key's queued presses,
 * turning them into freecam toggles, server requests, screen opens or preview actions. Render
 * hooks draw the preview and effects in the world and layer the HUD overlays. While freecam is
 * active they suppress world interaction and hand rendering.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.drarevel.rewind.Rewind;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.PreviewRequestC2S;
import com.drarevel.rewind.network.RecordingToggleC2S;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Client-side input and render routing.
 *
 * Freecam, preview, HUD ve history tuşlarını tek client event hattında toplar.
 */
public final class RewindClientEvents {
    /**
     * Undo defaults to Ctrl+Z. All the other keys have no modifier.
     */
    public static final KeyMapping UNDO = new KeyMapping("key.rewind.undo", KeyConflictContext.IN_GAME, KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.rewind");
    public static final KeyMapping CONFIRM = new KeyMapping("key.rewind.confirm", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_ENTER, "key.categories.rewind");
    public static final KeyMapping CANCEL = new KeyMapping("key.rewind.cancel", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_BACKSPACE, "key.categories.rewind");
    public static final KeyMapping FREECAM = new KeyMapping("key.rewind.freecam", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F6, "key.categories.rewind");
    public static final KeyMapping RECORDING = new KeyMapping("key.rewind.recording", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F7, "key.categories.rewind");
    public static final KeyMapping HISTORY = new KeyMapping("key.rewind.history", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.rewind");
    public static final KeyMapping HOLOGRAM_VIEW = new KeyMapping("key.rewind.hologram_view", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.rewind");

    private RewindClientEvents() {
    }

    /**
     * Key mappings must be registered on the mod bus, separate from the game-bus handlers below.
     */
    @EventBusSubscriber(modid = Rewind.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBusEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(UNDO);
            event.register(CONFIRM);
            event.register(CANCEL);
            event.register(FREECAM);
            event.register(RECORDING);
            event.register(HISTORY);
            event.register(HOLOGRAM_VIEW);
        }
    }

    @EventBusSubscriber(modid = Rewind.MOD_ID, value = Dist.CLIENT)
    public static final class ForgeBusEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // While there is no local player, the recording state is reset on every tick.
            if (Minecraft.getInstance().player == null) {
                RewindRecording.reset();
            }
            // The freecam is advanced before any keys are processed, so a toggle made this tick
            // takes effect from the next tick's update.
            RewindFreecam.tick();
            // Looping on consumeClick handles every press queued since the last tick, so two
            // presses of one key in a single tick toggle twice.
            while (FREECAM.consumeClick()) {
                RewindFreecam.toggle();
            }
            while (RECORDING.consumeClick()) {
                toggleRecording();
            }
            while (UNDO.consumeClick()) {
                request(PreviewRequestC2S.Operation.UNDO);
            }
            while (HISTORY.consumeClick()) {
                openHistory();
            }
            while (HOLOGRAM_VIEW.consumeClick()) {
                RewindPreview.toggleDetailedHolograms();
            }
            while (CONFIRM.consumeClick()) {
                RewindPreview.confirm();
            }
            while (CANCEL.consumeClick()) {
                RewindPreview.cancel();
            }
        }

        private static void toggleRecording() {
            Minecraft minecraft = Minecraft.getInstance();
            // Toggles are ignored while any screen is open or no world is loaded.
            if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
                return;
            }
            PacketDistributor.sendToServer(new RecordingToggleC2S());
        }

        /**
         * Sends the freecam state, the selection position and the client-configured freecam range,
         * and leaves the choice of target to the server.
         */
        private static void request(PreviewRequestC2S.Operation operation) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) {
                return;
            }
            Vec3 pos = RewindFreecam.selectionPosition();
            PacketDistributor.sendToServer(new PreviewRequestC2S(operation, RewindFreecam.isActive(),
                    pos, RewindClientConfig.FREECAM_RANGE.get()));
        }

        private static void openHistory() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
                return;
            }
            // The history screen is opened with a null parent.
            minecraft.setScreen(new RewindHistoryScreen(null));
        }

        @SubscribeEvent
        public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
            // Cancelling the interaction while freecam is active stops clicks from reaching the
            // world, and setSwingHand(false) stops the arm animation.
            if (RewindFreecam.isActive()) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // The preview is drawn before the effects at every stage. Each method filters for the
            // stage it needs.
            RewindPreview.render(event);
            RewindClientEffects.render(event);
        }

        @SubscribeEvent
        public static void onRenderHand(RenderHandEvent event) {
            if (RewindFreecam.isActive()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            // Overlays are drawn in order, so later ones such as the preview HUD appear on top of
            // earlier ones.
            RewindHud.render(event.getGuiGraphics());
            RewindFreecam.renderHud(event.getGuiGraphics());
            RewindRecording.render(event.getGuiGraphics());
            RewindPreview.renderHud(event.getGuiGraphics());
        }
    }
}
