// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An item type: its default components (stack size, durability, food, model ...) and its name.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private DataComponentMap components;

    public Item(Properties properties) {
        this.components = properties.components.build();
    }

    /** The defaults every stack of this item starts from. */
    public DataComponentMap components() { return components; }

    /** Stand-in hook for Fabric's DefaultItemComponentEvents: replaces the defaults. */
    public void setDefaultComponents(DataComponentMap components) { this.components = components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @Override public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        String kind = this instanceof BlockItem ? "block" : "item";
        return id == null ? kind + ".unregistered" : kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    /**
     * Whether this item is the tool that mines the block for its drops: tools only, each for its own blocks
     * (a pickaxe the mineable/pickaxe ones of no higher tier than its own: wood/gold 0, stone/copper 1,
     * iron 2, diamond 3, netherite 4; a shovel the mineable/shovel ones; an axe logs; a hoe leaves).
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        if (blockId == null || id == null) return false;
        String tool = id.getPath();
        if (tool.endsWith("_pickaxe")) return state.is(BlockTags.MINEABLE_WITH_PICKAXE) && tier(tool) >= pickaxeTierNeeded(blockId.getPath());
        if (tool.endsWith("_shovel")) return state.is(BlockTags.MINEABLE_WITH_SHOVEL);
        if (tool.endsWith("_axe")) return state.is(BlockTags.LOGS);
        return tool.endsWith("_hoe") && state.is(BlockTags.LEAVES);
    }

    private static int pickaxeTierNeeded(String b) {
        if (b.equals("obsidian") || b.equals("crying_obsidian") || b.equals("ancient_debris") || b.equals("netherite_block")) return 3;
        if (b.matches("(deepslate_)?(diamond|gold|emerald|redstone)_ore") || b.matches("(diamond|gold|emerald)_block")) return 2;
        if (b.matches("(deepslate_)?(iron|copper|lapis)_ore") || b.matches("(iron|copper|lapis|raw_iron|raw_copper)_block")) return 1;
        if (b.equals("stone") || b.equals("cobblestone") || b.contains("deepslate") || b.equals("netherrack")
                || b.equals("end_stone") || b.endsWith("_ore") || b.contains("andesite") || b.contains("diorite")
                || b.contains("granite") || b.contains("stone_brick") || b.contains("sandstone") || b.equals("blackstone")
                || b.equals("basalt") || b.equals("tuff") || b.equals("calcite") || b.endsWith("terracotta")
                || b.endsWith("concrete") || b.equals("furnace") || b.equals("hopper") || b.equals("anvil")) return 0;
        return -1;
    }

    private static int tier(String path) {
        if (path.startsWith("netherite")) return 4;
        if (path.startsWith("diamond")) return 3;
        if (path.startsWith("iron")) return 2;
        if (path.startsWith("stone") || path.startsWith("copper")) return 1;
        return 0;
    }

    /** The item that places this block, or air. */
    public static Item byBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Item item = id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.getValue(id);
        return item instanceof BlockItem ? item : Items.AIR;
    }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }

    public static class Properties {
        final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, 64);

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
