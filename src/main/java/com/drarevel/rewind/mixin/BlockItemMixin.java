/*
 * Wraps block item placement with a head hook and a return hook. The head takes a snapshot through
 * BlockHistoryEvents.capturePlacement, but only for a server-side player in a server level. The
 * return hook hands that snapshot to finishPlacement only when the placement result passes its
 * method_23665 check.
 */
package com.drarevel.rewind.mixin;

import com.drarevel.rewind.event.BlockHistoryEvents;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets block item placement so that successful placements by server players are recorded.
 */
@Mixin(class_1747.class)
public abstract class BlockItemMixin {
    /**
     * A ThreadLocal because one item instance is shared by every use of it, so the capture is kept
     * per thread between the two hooks.
     */
    @Unique
    private final ThreadLocal<BlockHistoryEvents.PlacementCapture> blockecho$capture = new ThreadLocal<>();

    @Inject(method = "place", at = @At("HEAD"))
    private void blockecho$beforePlace(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        if (context.method_8045() instanceof class_3218 level && context.method_8036() instanceof class_3222 player) {
            blockecho$capture.set(BlockHistoryEvents.capturePlacement(level, player, context.method_8037(), context.method_8041()));
        }
    }

    @Inject(method = "place", at = @At("RETURN"))
    private void blockecho$afterPlace(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        BlockHistoryEvents.PlacementCapture capture = blockecho$capture.get();
        // Cleared before the check so that no capture outlives this call. On a client level the
        // head set nothing, so get returns null and nothing is recorded.
        blockecho$capture.remove();
        if (capture != null && cir.getReturnValue().method_23665()) {
            BlockHistoryEvents.finishPlacement(capture);
        }
    }
}
