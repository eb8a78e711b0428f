// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Cake: BITES 0..6; a low box; breaking it drops nothing.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cake whose collision box shrinks from the low-x side as BITES rises (at 3 bites, x starts at
 * 7/16); breaking it drops nothing.
 */
public class CakeBlock extends Block {
    public static final IntegerProperty BITES = BlockStateProperties.BITES;

    public CakeBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BITES, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BITES); }

    @Override protected VoxelShape getCollisionShape(BlockState state) {
        return VoxelShape.box((1 + state.getValue(BITES) * 2) / 16.0, 0, 1 / 16.0, 15 / 16.0, 0.5, 15 / 16.0);
    }

    @Override protected List<ItemStack> getDrops(BlockState state) { return new ArrayList<>(); }
}
