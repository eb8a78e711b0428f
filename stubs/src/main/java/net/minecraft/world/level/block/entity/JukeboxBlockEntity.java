// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The disc in a jukebox; putting one in or taking it out updates the block's HAS_RECORD.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public ItemStack getTheItem() { return item; }

    public void setTheItem(ItemStack stack) {
        item = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
        BlockState st = getBlockState();
        if (level != null && st.hasProperty(JukeboxBlock.HAS_RECORD) && st.getValue(JukeboxBlock.HAS_RECORD) == item.isEmpty())
            level.setBlock(worldPosition, st.setValue(JukeboxBlock.HAS_RECORD, !item.isEmpty()), Block.UPDATE_ALL);
    }
}
