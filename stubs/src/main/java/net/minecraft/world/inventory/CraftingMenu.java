// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Crafting table screen: slot 0 is the result, 1..9 the 3x3 grid. The result comes from a few shapeless
// recipes (the grid holds just their ingredients, one item a slot, anywhere); taking it (or shift-clicking
// it, as often as the grid allows) uses up one item of each grid slot and counts the items crafted.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    /** {result, count, ingredients...} as item id paths; "x*n" is n slots of x. */
    private static final String[][] RECIPES = {{"bread", "1", "wheat*3"}, {"torch", "4", "coal", "stick"},
            {"golden_carrot", "1", "carrot", "gold_nugget*8"}, {"netherite_ingot", "1", "netherite_scrap*4", "gold_ingot*4"}};
    private final SimpleContainer inputs = new SimpleContainer(10) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };

    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(MenuType.CRAFTING, containerId);
        addSlot(new Slot(inputs, 0, 8, 17) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            @Override public void onTake(Player player, ItemStack taken) {
                player.awardStat(Stats.ITEM_CRAFTED.get(taken.getItem()), taken.getCount());
                for (int i = 1; i < 10; i++) inputs.removeItem(i, 1);
            }
        });
        for (int i = 1; i < 10; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    /** The grid changed: the result slot shows what it makes now. */
    @Override
    public void slotsChanged(Container container) {
        ItemStack result = result(), shown = inputs.getItem(0);
        if (ItemStack.isSameItemSameComponents(shown, result) && shown.getCount() == result.getCount()) super.slotsChanged(container);
        else inputs.setItem(0, result);
    }

    private ItemStack result() {
        List<String> grid = new ArrayList<>();
        for (int i = 1; i < 10; i++) if (!inputs.getItem(i).isEmpty()) grid.add(BuiltInRegistries.ITEM.getKey(inputs.getItem(i).getItem()).getPath());
        Collections.sort(grid);
        for (String[] r : RECIPES) {
            List<String> needs = new ArrayList<>();
            for (int i = 2; i < r.length; i++) {
                String[] part = r[i].split("\\*");
                needs.addAll(Collections.nCopies(part.length > 1 ? Integer.parseInt(part[1]) : 1, part[0]));
            }
            Collections.sort(needs);
            if (needs.equals(grid)) return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(r[0])), Integer.parseInt(r[1]));
        }
        return ItemStack.EMPTY;
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = quickMoveBetween(index, 10);
        if (index == 0 && !moved.isEmpty()) slots.get(0).onTake(player, moved);
        return moved;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        inputs.removeItemNoUpdate(0);
        clearContainer(player, inputs);
    }
}
