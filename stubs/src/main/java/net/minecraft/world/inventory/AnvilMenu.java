// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Anvil screen: slots 0 and 1 are the inputs, 2 the result (no repair logic here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(3) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };

    public AnvilMenu(int containerId, Inventory playerInventory) {
        super(MenuType.ANVIL, containerId);
        for (int i = 0; i < 3; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(index, 3); }

    @Override public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
