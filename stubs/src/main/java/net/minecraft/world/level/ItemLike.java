// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Anything that stands for an item (items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
