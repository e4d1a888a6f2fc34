// Stand-in for Minecraft's ItemEntity: an item stack lying in the world; gone once its stack is empty.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("Age", age);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        age = tag.getInt("Age");
        item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item"));
    }

    /** Ages the item; an emptied stack or one older than five minutes disappears. */
    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (++age >= 6000) discard();
    }
}
