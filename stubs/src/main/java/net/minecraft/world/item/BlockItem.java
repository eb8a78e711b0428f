// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An item that places a block; the block is the one registered under the same id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Properties properties) { super(properties); }

    public Block getBlock() { return BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(this)); }
}
