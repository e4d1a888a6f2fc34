// Stand-in for Minecraft's InventoryMenu: the player's own menu; main inventory at menu slots 9-35, hotbar at 36-44.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        this.active = active;
        this.owner = owner;
        // Menu slots 0-8 are the crafting grid and armour in the game; the stand-in leaves them empty.
        Container none = new Container() {
            @Override
            public int getContainerSize() {
                return 9;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public ItemStack getItem(int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                return ItemStack.EMPTY;
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
            }

            @Override
            public void setChanged() {
            }
        };
        for (int i = 0; i < 9; i++) addSlot(new Slot(none, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        // Unlike the game's menu, there is no slot 45 for the offhand, so this menu ends at slot
        // 44.
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public Player getOwner() {
        return owner;
    }
}
