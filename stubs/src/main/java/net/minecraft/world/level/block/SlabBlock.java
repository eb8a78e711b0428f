// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Slabs: TYPE bottom / top / double, with the matching half-height collision box.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;

    public SlabBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM));
    }

    /**
     * Only TYPE is registered in this stub; the game's slab also carries a WATERLOGGED property.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(TYPE); }

    @Override protected VoxelShape getCollisionShape(BlockState state) {
        switch (state.getValue(TYPE)) {
            case BOTTOM: return VoxelShape.box(0, 0, 0, 1, 0.5, 1);
            case TOP: return VoxelShape.box(0, 0.5, 0, 1, 1, 1);
            default: return VoxelShape.block();
        }
    }
}
