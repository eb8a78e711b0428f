// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player's own inventory screen (container id 0): just the 36 inventory slots here.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Shift-click moves between the main inventory (menu slots 0..26) and the hotbar (27..35). */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack in = slot.getItem();
        ItemStack before = in.copy();
        boolean moved = index < 27 ? moveItemStackTo(in, 27, 36, false) : moveItemStackTo(in, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        if (in.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return before;
    }
}
