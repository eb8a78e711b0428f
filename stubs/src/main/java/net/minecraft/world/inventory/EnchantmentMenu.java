// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Enchanting table screen: slot 0 the item, 1 the lapis; costs holds the three offers' levels.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EnchantmentMenu extends AbstractContainerMenu {
    /** Level cost of the three offers (0 = no offer). */
    public final int[] costs = new int[3];
    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };

    public EnchantmentMenu(int containerId, Inventory playerInventory) {
        super(MenuType.ENCHANTMENT, containerId);
        for (int i = 0; i < 2; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(index, 2); }

    @Override public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
