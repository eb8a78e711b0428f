// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A crop with AGE 0..7; when grown it drops its produce (and seeds for wheat).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final String produce;

    public CropBlock(Properties properties) { this(properties, null); }

    /** Stand-in: produce = id path of what the grown crop drops (null: its own item). */
    CropBlock(Properties properties, String produce) {
        super(properties);
        this.produce = produce;
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    public int getMaxAge() { return MAX_AGE; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }

    @Override protected List<ItemStack> getDrops(BlockState state) {
        List<ItemStack> out = new ArrayList<>();
        if (isMaxAge(state) && produce != null) out.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(produce))));
        out.addAll(super.getDrops(state));
        out.removeIf(ItemStack::isEmpty);
        return out;
    }
}
