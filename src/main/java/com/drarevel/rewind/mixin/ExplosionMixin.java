/*
 * Reports explosions in server levels to ExplosionHistoryEvents at the start of finalizeExplosion,
 * before any of that method's own work runs. The origin is chosen from the explosion's direct
 * source entity. The block list from method_8346 is passed along with a position built from three
 * shadowed coordinate fields.
 */
package com.drarevel.rewind.mixin;

import com.drarevel.rewind.event.ExplosionHistoryEvents;
import com.drarevel.rewind.history.RewindTransaction;

import net.minecraft.class_1297;
import net.minecraft.class_1541;
import net.minecraft.class_1548;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionMixin {
    @Shadow
    @Final
    private class_1937 field_9187;

    @Shadow
    @Final
    private double field_9195;

    @Shadow
    @Final
    private double field_9192;

    @Shadow
    @Final
    private double field_9189;

    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void blockecho$captureExplosion(boolean spawnParticles, CallbackInfo ci) {
        class_1927 self = (class_1927) (Object) this;
        // Explosions in client levels are skipped, so only server levels are recorded.
        if (this.field_9187 instanceof class_3218 serverLevel) {
            class_1297 directSource = self.method_46406();
            // A class_1541 source maps to TNT and a class_1548 source to CREEPER. Any other
            // entity, or a null source, fails both instanceof tests and maps to OTHER_EXPLOSION.
            RewindTransaction.Origin origin = directSource instanceof class_1541
                    ? RewindTransaction.Origin.TNT
                    : directSource instanceof class_1548
                    ? RewindTransaction.Origin.CREEPER
                    : RewindTransaction.Origin.OTHER_EXPLOSION;
            ExplosionHistoryEvents.onExplosion(serverLevel, self.method_8346(), new class_243(this.field_9195, this.field_9192, this.field_9189), origin);
        }
    }
}
