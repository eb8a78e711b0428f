// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armor (feet, legs, chest, head), 40 offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** The container slot that holds an equipment slot's item, or -1. */
    static int slotOf(EquipmentSlot slot, int selected) {
        switch (slot) {
            case MAINHAND: return selected;
            case OFFHAND: return SLOT_OFFHAND;
            case FEET: return 36;
            case LEGS: return 37;
            case CHEST: return 38;
            case HEAD: return 39;
            default: return -1;
        }
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return slots[selected]; }

    public int getContainerSize() { return slots.length; }

    public boolean isEmpty() {
        for (ItemStack s : slots) if (!s.isEmpty()) return false;
        return true;
    }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }

    public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < slots.length) slots[slot] = stack; }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty()) slots[slot] = ItemStack.EMPTY;
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    public void clearContent() { Arrays.fill(slots, ItemStack.EMPTY); }

    public void setChanged() {}

    public boolean stillValid(Player player) { return player == this.player && !player.isRemoved(); }

    /** Any slot holding the same item with the same components. */
    public boolean contains(ItemStack stack) {
        for (ItemStack s : slots) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    /**
     * Stores as much of the stack as fits (merging into matching stacks in the selected slot, the
     * offhand, then the main slots, then filling empty main slots) and shrinks it by that much.
     * True when all of it was stored; in creative the rest is simply used up and it is true too.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            int free = freeSlot();
            if (free >= 0) { slots[free] = stack.copy(); stack.setCount(0); }
        } else {
            while (!stack.isEmpty() && place(stack)) {}
        }
        if (!stack.isEmpty() && player.hasInfiniteMaterials()) stack.setCount(0);
        return stack.isEmpty();
    }

    private boolean place(ItemStack stack) {
        int slot = slotWithRoomFor(stack);
        if (slot >= 0) {
            ItemStack s = slots[slot];
            int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
            s.grow(n);
            stack.shrink(n);
            return n > 0;
        }
        slot = freeSlot();
        if (slot < 0) return false;
        int n = Math.min(stack.getCount(), stack.getMaxStackSize());
        slots[slot] = stack.copyWithCount(n);
        stack.shrink(n);
        return n > 0;
    }

    private int slotWithRoomFor(ItemStack stack) {
        if (hasRoomFor(slots[selected], stack)) return selected;
        if (hasRoomFor(slots[SLOT_OFFHAND], stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRoomFor(slots[i], stack)) return i;
        return -1;
    }

    private static boolean hasRoomFor(ItemStack s, ItemStack stack) {
        return !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.isStackable() && s.getCount() < s.getMaxStackSize();
    }

    private int freeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }
}
