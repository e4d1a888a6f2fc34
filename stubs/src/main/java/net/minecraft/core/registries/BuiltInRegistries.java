// Stand-in for Minecraft's BuiltInRegistries: the block, item and block entity type registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);

    private BuiltInRegistries() {
    }

    /** The built-in registry with that key, or null. */
    // nullable
    public static Registry<?> byKey(ResourceKey<?> key) {
        // Only these three registries exist here, so any other key gives null, though the game has
        // many more built-in registries.
        if (key == Registries.BLOCK) return BLOCK;
        if (key == Registries.ITEM) return ITEM;
        if (key == Registries.BLOCK_ENTITY_TYPE) return BLOCK_ENTITY_TYPE;
        return null;
    }
}
