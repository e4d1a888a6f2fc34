// Stand-in for Minecraft's DataComponents: the item components the mod reads (custom and block entity data).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new LinkedHashMap<>();
    public static final DataComponentType<CustomData> CUSTOM_DATA = customData("custom_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = customData("block_entity_data");

    private DataComponents() {
    }

    private static DataComponentType<CustomData> customData(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        DataComponentType<CustomData> type = new DataComponentType<>(id, CustomData::copyTag,
                tag -> tag instanceof CompoundTag compound ? CustomData.of(compound) : null);
        BY_ID.put(id, type);
        return type;
    }

    // nullable
    public static DataComponentType<?> byId(ResourceLocation id) {
        // Only the two ids above resolve here, while the game's component registry resolves every
        // vanilla component.
        return BY_ID.get(id);
    }
}
