// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Crafting table screen: slot 0 is the result, 1..9 the 3x3 grid (no recipes are worked out here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(10) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };

    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(MenuType.CRAFTING, containerId);
        for (int i = 0; i < 10; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(index, 10); }

    @Override public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
