// Stand-in for Minecraft's ItemStack: an item, a count and its component patch, with NBT save/parse.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    // null only for EMPTY
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void unused) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Always the item's own size here, while the game reads the stack's max stack size
        // component, which a single stack can change.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to amount items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    // nullable
    public <T> T get(DataComponentType<? extends T> type) {
        // get and has see only components put on this stack. In the game they also report the
        // defaults its item carries, but here such a default gives null or false.
        @SuppressWarnings("unchecked")
        T value = (T) components.get(type);
        return value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    // nullable
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    // nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) components.remove(type);
        return old;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return Objects.equals(first.components, second.components);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        // Goes straight to the item's name, so a custom name set on the stack is never shown,
        // unlike the game.
        return getItem().getName(this);
    }

    /** {id, count, components?}; an empty stack cannot be saved this way. */
    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, CompoundTag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        prefix.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        prefix.putInt("count", count);
        if (!components.isEmpty()) {
            CompoundTag patch = new CompoundTag();
            components.forEach((type, value) -> patch.put(type.id().toString(), write(type, value)));
            prefix.put("components", patch);
        }
        return prefix;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(DataComponentType<T> type, Object value) {
        return type.write((T) value);
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    /** EMPTY for an empty tag or an unknown item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = tag.contains("count", Tag.TAG_ANY_NUMERIC) ? tag.getInt("count") : 1;
        if (count < 1 || count > 99) return EMPTY;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag patch = tag.getCompound("components");
        for (String key : patch.getAllKeys()) {
            ResourceLocation componentId = ResourceLocation.tryParse(key);
            DataComponentType<?> type = componentId == null ? null : DataComponents.byId(componentId);
            Object value = type == null ? null : type.read(patch.get(key));
            if (value == null) return EMPTY;
            stack.components.put(type, value);
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
