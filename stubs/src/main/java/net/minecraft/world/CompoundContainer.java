// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Two containers seen as one (the halves of a double chest): slots of the first, then the second.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container container1, container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    private boolean inFirst(int slot) { return slot < container1.getContainerSize(); }
    private int inSecond(int slot) { return slot - container1.getContainerSize(); }

    @Override public int getContainerSize() { return container1.getContainerSize() + container2.getContainerSize(); }
    @Override public boolean isEmpty() { return container1.isEmpty() && container2.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return inFirst(slot) ? container1.getItem(slot) : container2.getItem(inSecond(slot)); }
    @Override public ItemStack removeItem(int slot, int amount) {
        return inFirst(slot) ? container1.removeItem(slot, amount) : container2.removeItem(inSecond(slot), amount);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        return inFirst(slot) ? container1.removeItemNoUpdate(slot) : container2.removeItemNoUpdate(inSecond(slot));
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (inFirst(slot)) container1.setItem(slot, stack); else container2.setItem(inSecond(slot), stack);
    }
    @Override public int getMaxStackSize() { return container1.getMaxStackSize(); }
    @Override public void setChanged() { container1.setChanged(); container2.setChanged(); }
    @Override public boolean stillValid(Player player) { return container1.stillValid(player) && container2.stillValid(player); }
    @Override public void startOpen(Player player) { container1.startOpen(player); container2.startOpen(player); }
    @Override public void stopOpen(Player player) { container1.stopOpen(player); container2.stopOpen(player); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return inFirst(slot) ? container1.canPlaceItem(slot, stack) : container2.canPlaceItem(inSecond(slot), stack);
    }
    @Override public void clearContent() { container1.clearContent(); container2.clearContent(); }
}
