// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Smithing table screen: 0 template, 1 base, 2 addition, 3 result (no recipes here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SmithingMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(4) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };

    public SmithingMenu(int containerId, Inventory playerInventory) {
        super(MenuType.SMITHING, containerId);
        for (int i = 0; i < 4; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(index, 4); }

    @Override public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
