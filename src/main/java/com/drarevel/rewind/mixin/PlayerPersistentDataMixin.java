/*
 * Callers change the tag returned by the getter in place. The save hook writes it out under
 * BlockEchoPersistent, and the load hook replaces the field, so any reference fetched before a
 * load still points to the old tag.
 */
package com.drarevel.rewind.mixin;

import com.drarevel.rewind.access.PlayerPersistentDataAccess;

import net.minecraft.class_1657;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Implements {@link PlayerPersistentDataAccess} on players and saves the data with the player's NBT.
 */
@Mixin(class_1657.class)
public abstract class PlayerPersistentDataMixin implements PlayerPersistentDataAccess {
    /**
     * Starts empty, so a player who never has data written here saves no extra key.
     */
    @Unique
    private class_2487 blockecho$persistentData = new class_2487();

    @Override
    public class_2487 blockecho$getPersistentData() {
        return this.blockecho$persistentData;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void blockecho$write(class_2487 tag, CallbackInfo ci) {
        if (!this.blockecho$persistentData.method_33133()) {
            tag.method_10566("BlockEchoPersistent", this.blockecho$persistentData.method_10553());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void blockecho$read(class_2487 tag, CallbackInfo ci) {
        // 10 is the compound tag type id
        if (tag.method_10573("BlockEchoPersistent", 10)) {
            // If the key is missing or is not a compound, the field keeps its current tag, which
            // starts out empty.
            this.blockecho$persistentData = tag.method_10562("BlockEchoPersistent").method_10553();
        }
    }
}
