// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a trade asks for: an item and a count.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemCost(ItemLike item, int count) { this(item.asItem(), count); }

    /** The cost as a stack (what the trade screen shows and what is taken). */
    public ItemStack itemStack() { return new ItemStack(item, count); }
}
