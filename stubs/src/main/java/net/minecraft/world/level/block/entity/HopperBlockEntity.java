// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A hopper's 5 slots (it moves nothing in the stand-in); getContainerAt finds the container at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 5); }

    @Override protected Component getDefaultName() { return Component.translatable("container.hopper"); }
    /** The stand-in has no hopper screen. */
    @Override protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return null; }

    /** The container block entity at the position (both halves for a double chest), or null. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof Container c)) return null;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos otherPos = pos.relative(ChestBlock.getConnectedDirection(state));
            BlockState other = level.getBlockState(otherPos);
            if (other.getBlock() == state.getBlock() && other.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                    && other.getValue(ChestBlock.TYPE) != state.getValue(ChestBlock.TYPE)
                    && level.getBlockEntity(otherPos) instanceof Container oc)
                return state.getValue(ChestBlock.TYPE) == ChestType.RIGHT ? new CompoundContainer(c, oc) : new CompoundContainer(oc, c);
        }
        return c;
    }
}
