// Stand-in for Minecraft's ContainerListener: told when a menu slot changes (how the server syncs a client).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int dataSlot, int value);
}
