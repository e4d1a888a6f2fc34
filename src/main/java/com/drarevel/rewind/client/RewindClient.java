/*
 * Sets up the client at startup by loading the client config, registering client networking and
 * seven key bindings, and then hooking rendering and tick logic into Fabric's tick, world render,
 * HUD and screen events. Each handler here only passes work on to other client classes, and those
 * calls run in the listed order every time the event fires.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.network.RewindNetwork;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public final class RewindClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        RewindClientConfig.load();
        RewindNetwork.registerClient();

        KeyBindingHelper.registerKeyBinding(RewindClientEvents.UNDO);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.CONFIRM);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.CANCEL);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.FREECAM);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.RECORDING);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.HISTORY);
        KeyBindingHelper.registerKeyBinding(RewindClientEvents.HOLOGRAM_VIEW);

        // Runs once at the end of every client tick through RewindClientEvents.tick.
        ClientTickEvents.END_CLIENT_TICK.register(RewindClientEvents::tick);
        // Drawn in each frame after translucent geometry, with the preview rendered before the
        // effects using the same matrix stack, camera and frustum.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            RewindPreview.render(context.matrixStack(), context.camera(), context.frustum());
            RewindClientEffects.render(context.matrixStack(), context.camera(), context.frustum());
        });
        // The HUD pieces draw in this order each frame, and tickDelta is not passed to any of
        // them.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            RewindHud.render(graphics);
            RewindFreecam.renderHud(graphics);
            RewindRecording.render(graphics);
            RewindPreview.renderHud(graphics);
        });
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                RewindScreenEvents.afterInit(screen, scaledWidth, scaledHeight));
    }
}
