// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Base of Block: holds the block's plain physical settings (hardness, collision, ...).
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** The state's collision box: the whole cube, or nothing for blocks without collision. */
    protected VoxelShape getCollisionShape(BlockState state) {
        return properties.hasCollision ? VoxelShape.block() : VoxelShape.empty();
    }

    /** The screen right-clicking this block opens (crafting table, anvil ...), or null. */
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) { return null; }

    /** Stand-in: path of the item id this block comes from (its own path unless Properties.item set one). */
    protected String itemPath(String blockPath) { return properties.itemId != null ? properties.itemId : blockPath; }

    /** Stand-in: path of the item id breaking this block drops; null = its own item, "" = nothing. */
    protected String dropPath() { return properties.dropId; }

    /** A block's settings, chained like the game's builder. */
    public static class Properties {
        float destroyTime;
        boolean hasCollision = true, canOcclude = true, replaceable, air, randomTicks;
        String fluid;
        String itemId, dropId;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; return noCollision().replaceable(); }
        /** Stand-in: the block is a fluid source of this id (water, lava). */
        public Properties liquid(String fluidId) { fluid = fluidId; return noCollision().replaceable(); }
        /** Stand-in: the id of the item this block is placed from, when it differs from the block's id. */
        public Properties item(String itemPath) { itemId = itemPath; return this; }
        /** Stand-in: the id path of the item breaking it drops ("" = nothing) when not its own item. */
        public Properties drops(String itemPath) { dropId = itemPath; return this; }
    }
}
