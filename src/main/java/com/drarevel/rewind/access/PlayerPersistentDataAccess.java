package com.drarevel.rewind.access;

import net.minecraft.class_2487;

/**
 * Duck interface giving access to a mod-owned compound tag stored on each player.
 */
public interface PlayerPersistentDataAccess {
    /**
     * Returns the live tag held on the player, so changes made through it are saved with that
     * player.
     */
    class_2487 blockecho$getPersistentData();
}
