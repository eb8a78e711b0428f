// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A block's colour on maps (col = 0xRRGGBB). The stand-in picks a block's colour from its id.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor NETHER = new MapColor(35, 0x700200);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The map colour of a block state, by the block's id. */
    public static MapColor of(BlockState state) {
        // Unlike the game, where each block's properties set its map colour, this stub matches the
        // id path in this order: air gives NONE, "grass_block" gives GRASS before the wider
        // "grass" test gives PLANT, and unmatched ids such as "glass" fall through to STONE.
        String p = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (state.isAir()) return NONE;
        if (p.equals("water")) return WATER;
        if (p.equals("lava") || p.equals("fire")) return FIRE;
        if (p.equals("grass_block")) return GRASS;
        if (p.contains("dirt") || p.equals("farmland") || p.equals("podzol") || p.equals("mud")) return DIRT;
        if (p.contains("sand") || p.equals("end_stone")) return SAND;
        if (p.contains("netherrack") || p.contains("nether_")) return NETHER;
        if (p.endsWith("_log") || p.endsWith("_planks") || p.endsWith("_wood") || p.contains("chest")
                || p.contains("crafting_table")) return WOOD;
        if (p.contains("leaves") || p.contains("grass") || p.contains("flower") || p.contains("sapling")) return PLANT;
        if (p.contains("snow")) return SNOW;
        if (p.contains("ice")) return ICE;
        if (p.startsWith("iron_") || p.startsWith("gold_") || p.equals("anvil")) return METAL;
        if (p.equals("clay")) return CLAY;
        if (p.endsWith("_wool")) return WOOL;
        return STONE;
    }
}
