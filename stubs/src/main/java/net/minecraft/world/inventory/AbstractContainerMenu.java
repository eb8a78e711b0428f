// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An open screen's server side: a list of slots over containers, the stack on the cursor, and click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    /** What each slot held at the last broadcastChanges (what the client was last told). */
    private final List<ItemStack> lastSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The player's 27 main slots (inventory 9..35) and then the 9 hotbar slots (0..8). */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Records the slot contents the client now knows about. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.isSameItemSameComponents(now, lastSlots.get(i)) || now.getCount() != lastSlots.get(i).getCount())
                lastSlots.set(i, now.copy());
        }
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    /** Closing: the stack on the cursor goes back to the player (or drops at their feet). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            giveBack(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Returns every item of a crafting-style grid to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (!s.isEmpty()) giveBack(player, s);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack) && !stack.isEmpty())
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack));
    }

    /** A click on one of the menu's buttons (an enchanting option ...); false when the menu has none. */
    public boolean clickMenuButton(Player player, int id) { return false; }

    /**
     * A click on slot slotId: PICKUP with button 0 (left: whole stack) or 1 (right: half / one),
     * QUICK_MOVE (shift-click) through quickMoveStack, SWAP with the player's inventory slot given as
     * button (a hotbar number key: 0..8). Other click types do nothing here.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.SWAP) {
            swap(slot, button, player);
        } else if (clickType == ClickType.PICKUP) {
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.onTake(player, taken);
                    });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) {
                        carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        slot.setByPlayer(carried);
                        carried = here;
                    }
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                        carried.grow(taken.getCount());
                        slot.onTake(player, taken);
                    });
                }
            }
            slot.setChanged();
        }
    }

    /** Exchanges the slot's stack with the player's inventory slot inv, as far as the slot allows. */
    private void swap(Slot slot, int inv, Player player) {
        Container pinv = player.getInventory();
        if (inv < 0 || inv >= pinv.getContainerSize()) return;
        ItemStack held = pinv.getItem(inv), here = slot.getItem();
        if (held.isEmpty() && here.isEmpty()) return;
        if (held.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            pinv.setItem(inv, here);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, here);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(held)) return;
            int n = Math.min(held.getCount(), slot.getMaxStackSize(held));
            slot.setByPlayer(held.split(n));
            pinv.setItem(inv, held.isEmpty() ? ItemStack.EMPTY : held);
        } else {
            if (!slot.mayPickup(player) || !slot.mayPlace(held) || held.getCount() > slot.getMaxStackSize(held)) return;
            pinv.setItem(inv, here);
            slot.setByPlayer(held);
            slot.onTake(player, here);
        }
        slot.setChanged();
        pinv.setChanged();
    }

    /** Moves as much of stack as fits into slots [start, end), topping up matching stacks first. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int max = slot.getMaxStackSize(in);
                    int total = in.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        in.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (in.getCount() < max) {
                        stack.shrink(max - in.getCount());
                        in.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** Shift-click between the first menuSlots slots and the player's inventory after them. */
    ItemStack quickMoveBetween(int index, int menuSlots) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack in = slot.getItem();
        ItemStack before = in.copy();
        if (index < menuSlots) {
            if (!moveItemStackTo(in, menuSlots, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(in, 0, menuSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (in.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return before;
    }
}
