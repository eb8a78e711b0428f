// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A block type: its states, its item and what it drops. Registered in BuiltInRegistries.BLOCK by Blocks.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3, UPDATE_KNOWN_SHAPE = 16;

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
    }

    /** Subclasses add their properties here (called from the constructor). */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public final BlockState defaultBlockState() { return defaultState; }

    /** The item this block is placed from (air when there is none). */
    @Override public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), itemPath(id.getPath())));
    }

    /** The block entity a placed state gets, or null (overridden by chests, signs, jukeboxes ...). */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** What breaking this state yields: its item, if it has one. */
    protected List<ItemStack> getDrops(BlockState state) {
        List<ItemStack> out = new ArrayList<>();
        String drop = dropPath();
        if (state.isAir() || "".equals(drop)) return out;
        Item item = drop == null ? asItem() : BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(drop));
        ItemStack s = new ItemStack(item);
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** Spawns the state's drops as item entities at the position. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        for (ItemStack s : state.getBlock().getDrops(state)) popResource(level, pos, s);
    }

    /** The same drops, broken by the entity with the tool; the stand-in models no tool enchantments. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity);
    }

    /** Spawns an item entity for the stack near the centre of the block, with a little random offset. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
