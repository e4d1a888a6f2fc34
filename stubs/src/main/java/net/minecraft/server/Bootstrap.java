// Stand-in for Minecraft's Bootstrap: fills the built-in registries once, before the first lookup.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        // Reading the fields runs class initialisation: the blocks, then their items, then the block
        // entity types. A class already being initialised on this thread reads as null, harmlessly.
        Object[] touched = {Blocks.AIR, Items.AIR, BlockEntityType.CHEST};
    }
}
