// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The vanilla blocks this mod names (plus a few the stand-in world needs), registered into
// BuiltInRegistries.BLOCK under "minecraft:<name>" when this class loads (Bootstrap loads it).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    private Blocks() {}

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
    private static Block block(String name, float strength) { return register(name, new Block(Properties.of().strength(strength))); }
    private static Block block(String name, Properties p) { return register(name, new Block(p)); }
    private static Block pillar(String name, float strength) { return register(name, new RotatedPillarBlock(Properties.of().strength(strength))); }
    private static Block plant(String name) { return block(name, Properties.of().noCollision()); }
    /**
     * Each ore yields exactly one of its drop item here; in vanilla, lapis, redstone, copper and
     * nether gold ores drop several, and Fortune raises the count.
     */
    private static Block ore(String name, float strength, String drop) { return block(name, Properties.of().strength(strength).drops(drop)); }
    /** A workstation: right-clicking it opens its screen, titled by the translation key. */
    private static Block station(String name, float strength, BiFunction<Integer, Inventory, AbstractContainerMenu> menu, String title) {
        // The menu factory gets only the id and inventory, so these menus are not tied to the
        // block's position, unlike vanilla crafting tables, anvils and smithing tables, whose
        // menus check that the block is still there.
        return register(name, new Block(Properties.of().strength(strength)) {
            @Override protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
                return new SimpleMenuProvider((id, inv, p) -> menu.apply(id, inv), Component.translatable(title));
            }
        });
    }
    private static Properties glass() { return Properties.of().strength(0.3f).noOcclusion().drops(""); }

    public static final Block AIR = block("air", Properties.of().air());
    public static final Block STONE = block("stone", Properties.of().strength(1.5f).drops("cobblestone"));
    public static final Block GRANITE = block("granite", 1.5f);
    public static final Block DIORITE = block("diorite", 1.5f);
    public static final Block ANDESITE = block("andesite", 1.5f);
    public static final Block POLISHED_ANDESITE = block("polished_andesite", 1.5f);
    public static final Block GRASS_BLOCK = block("grass_block", Properties.of().strength(0.6f).drops("dirt"));
    public static final Block DIRT = block("dirt", 0.5f);
    public static final Block COARSE_DIRT = block("coarse_dirt", 0.5f);
    public static final Block PODZOL = block("podzol", Properties.of().strength(0.5f).drops("dirt"));
    public static final Block ROOTED_DIRT = block("rooted_dirt", 0.5f);
    public static final Block MUD = block("mud", 0.5f);
    public static final Block MUDDY_MANGROVE_ROOTS = pillar("muddy_mangrove_roots", 0.7f);
    public static final Block COBBLESTONE = block("cobblestone", 2f);
    public static final Block SPRUCE_PLANKS = block("spruce_planks", 2f);
    public static final Block DARK_OAK_PLANKS = block("dark_oak_planks", 2f);
    public static final Block BEDROCK = block("bedrock", Properties.of().strength(-1f).drops(""));
    public static final Block SAND = block("sand", 0.5f);
    public static final Block RED_SAND = block("red_sand", 0.5f);
    /**
     * Gravel always drops itself here; vanilla sometimes drops flint instead.
     */
    public static final Block GRAVEL = block("gravel", 0.6f);
    public static final Block GOLD_ORE = ore("gold_ore", 3f, "raw_gold");
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", 4.5f, "raw_gold");
    public static final Block IRON_ORE = ore("iron_ore", 3f, "raw_iron");
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 4.5f, "raw_iron");
    public static final Block COAL_ORE = ore("coal_ore", 3f, "coal");
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 4.5f, "coal");
    public static final Block NETHER_GOLD_ORE = ore("nether_gold_ore", 3f, "gold_nugget");
    public static final Block OAK_LOG = pillar("oak_log", 2f);
    public static final Block GLASS = block("glass", glass());
    public static final Block LAPIS_ORE = ore("lapis_ore", 3f, "lapis_lazuli");
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore", 4.5f, "lapis_lazuli");
    /**
     * Drops nothing here; vanilla short grass sometimes drops wheat seeds.
     */
    public static final Block SHORT_GRASS = block("short_grass", Properties.of().noCollision().replaceable().drops(""));
    public static final ColorCollection<Block> WOOL = ColorCollection.of(c -> block(c + "_wool", 0.8f));
    public static final Block DANDELION = plant("dandelion");
    public static final Block TORCHFLOWER = plant("torchflower");
    public static final Block POPPY = plant("poppy");
    public static final Block BLUE_ORCHID = plant("blue_orchid");
    public static final Block ALLIUM = plant("allium");
    public static final Block AZURE_BLUET = plant("azure_bluet");
    public static final Block RED_TULIP = plant("red_tulip");
    public static final Block ORANGE_TULIP = plant("orange_tulip");
    public static final Block WHITE_TULIP = plant("white_tulip");
    public static final Block PINK_TULIP = plant("pink_tulip");
    public static final Block OXEYE_DAISY = plant("oxeye_daisy");
    public static final Block CORNFLOWER = plant("cornflower");
    public static final Block LILY_OF_THE_VALLEY = plant("lily_of_the_valley");
    public static final Block GOLD_BLOCK = block("gold_block", 3f);
    public static final Block IRON_BLOCK = block("iron_block", 5f);
    public static final Block TNT = block("tnt", 0f);
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5f)));
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3f, "diamond");
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 4.5f, "diamond");
    public static final Block DIAMOND_BLOCK = block("diamond_block", 5f);
    public static final Block CRAFTING_TABLE = station("crafting_table", 2.5f, CraftingMenu::new, "container.crafting");
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollision().item("wheat_seeds"), "wheat"));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(Properties.of().strength(1f).noCollision()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(Properties.of().strength(1f).noCollision().item("oak_sign")));
    public static final Block REDSTONE_ORE = ore("redstone_ore", 3f, "redstone");
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore", 4.5f, "redstone");
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4f)) {
        @Override protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state) {
            return net.minecraft.world.phys.shapes.VoxelShape.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0);
        }
    });
    public static final Block SUGAR_CANE = plant("sugar_cane");
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(Properties.of().strength(2f)));
    public static final Block PUMPKIN = block("pumpkin", 1f);
    /**
     * Yields a single glowstone dust here; vanilla drops two to four.
     */
    public static final Block GLOWSTONE = block("glowstone", Properties.of().strength(0.3f).drops("glowstone_dust"));
    public static final Block CAKE = register("cake", new CakeBlock(Properties.of().strength(0.5f)));
    public static final ColorCollection<Block> STAINED_GLASS = ColorCollection.of(c -> block(c + "_stained_glass", glass()));
    public static final Block STONE_BRICKS = block("stone_bricks", 1.5f);
    /**
     * Yields a single melon slice here; vanilla drops three to seven.
     */
    public static final Block MELON = block("melon", Properties.of().strength(1f).drops("melon_slice"));
    public static final Block GLASS_PANE = block("glass_pane", glass());
    /**
     * Drops the bookshelf item itself here; vanilla drops three books unless mined with Silk
     * Touch.
     */
    public static final Block BOOKSHELF = block("bookshelf", 1.5f);
    /** Its menu knows where it stands, to count the bookshelves around it. */
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(Properties.of().strength(5f)) {
        @Override protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
            return new SimpleMenuProvider((id, inv, p) -> new EnchantmentMenu(id, inv, level, pos), Component.translatable("container.enchant"));
        }
    });
    public static final Block EMERALD_ORE = ore("emerald_ore", 3f, "emerald");
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore", 4.5f, "emerald");
    /** Opens the using player's own ender chest. */
    public static final Block ENDER_CHEST = register("ender_chest", new Block(Properties.of().strength(22.5f).drops("obsidian")) {
        @Override protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
            return new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, p.getEnderChestInventory()), Component.translatable("container.enderchest"));
        }
    });
    public static final Block EMERALD_BLOCK = block("emerald_block", 5f);
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().noCollision().item("carrot")));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().noCollision().item("potato")));
    public static final Block NETHER_QUARTZ_ORE = ore("nether_quartz_ore", 3f, "quartz");
    public static final Block QUARTZ_BLOCK = block("quartz_block", 0.8f);
    public static final Block QUARTZ_PILLAR = pillar("quartz_pillar", 0.8f);
    public static final ColorCollection<Block> DYED_TERRACOTTA = ColorCollection.of(c -> block(c + "_terracotta", 1.25f));
    public static final Block BARRIER = block("barrier", Properties.of().strength(-1f).noOcclusion().drops(""));
    public static final Block HAY_BLOCK = pillar("hay_block", 0.5f);
    public static final Block SUNFLOWER = plant("sunflower");
    public static final Block LILAC = plant("lilac");
    public static final Block ROSE_BUSH = plant("rose_bush");
    public static final Block PEONY = plant("peony");
    public static final Block PRISMARINE_BRICKS = block("prismarine_bricks", 1.5f);
    /**
     * Yields a single prismarine crystal here; vanilla drops two or three.
     */
    public static final Block SEA_LANTERN = block("sea_lantern", Properties.of().strength(0.3f).drops("prismarine_crystals"));
    public static final Block SMOOTH_STONE = block("smooth_stone", 2f);
    public static final Block PURPUR_BLOCK = block("purpur_block", 1.5f);
    public static final Block PURPUR_PILLAR = pillar("purpur_pillar", 1.5f);
    public static final Block MAGMA_BLOCK = block("magma_block", 0.5f);
    public static final Block BONE_BLOCK = pillar("bone_block", 2f);
    public static final Block STRUCTURE_VOID = block("structure_void", Properties.of().noCollision().replaceable().drops(""));
    public static final ColorCollection<Block> GLAZED_TERRACOTTA = ColorCollection.of(
            c -> register(c + "_glazed_terracotta", new HorizontalDirectionalBlock(Properties.of().strength(1.4f))));
    public static final ColorCollection<Block> CONCRETE = ColorCollection.of(c -> block(c + "_concrete", 1.8f));
    public static final Block SMOOTH_QUARTZ = block("smooth_quartz", 2f);
    /**
     * The loom, cartography table, grindstone and stonecutter have no screen in this stub; in
     * vanilla, right-clicking each opens its menu.
     */
    public static final Block LOOM = block("loom", 2.5f);
    public static final Block CARTOGRAPHY_TABLE = block("cartography_table", 2.5f);
    public static final Block GRINDSTONE = block("grindstone", 2f);
    public static final Block SMITHING_TABLE = station("smithing_table", 2.5f, SmithingMenu::new, "container.upgrade");
    public static final Block ANVIL = station("anvil", 5f, AnvilMenu::new, "container.repair");
    public static final Block STONECUTTER = block("stonecutter", 3.5f);
    public static final Block BELL = block("bell", 5f);
    public static final Block ANCIENT_DEBRIS = block("ancient_debris", 30f);
    public static final Block BASALT = pillar("basalt", 1.25f);
    public static final Block POLISHED_BLACKSTONE = block("polished_blackstone", 2f);
    public static final Block POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks", 1.5f);
    public static final Block POWDER_SNOW = block("powder_snow", Properties.of().strength(0.25f).noCollision().drops(""));
    public static final Block TUFF = block("tuff", 1.5f);
    public static final Block COPPER_ORE = ore("copper_ore", 3f, "raw_copper");
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore", 4.5f, "raw_copper");
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(Properties.of().strength(3f).drops("cobbled_deepslate")));
    public static final Block POLISHED_DEEPSLATE = block("polished_deepslate", 3.5f);
    public static final Block RAW_COPPER_BLOCK = block("raw_copper_block", 5f);
    public static final Block PINK_PETALS = plant("pink_petals");
    public static final Block WILDFLOWERS = plant("wildflowers");

    // Not named by the mod; registered so the stand-in world has its terrain, fluids, a power
    // source, more containers and the stairs / slabs / leaves the mod looks for.
    static {
        block("netherrack", 0.4f);
        block("end_stone", 3f);
        block("water", Properties.of().strength(100f).liquid("minecraft:water").drops(""));
        block("lava", Properties.of().strength(100f).liquid("minecraft:lava").drops(""));
        block("redstone_block", 5f);
        // Leaves drop nothing here; vanilla leaves sometimes drop saplings, sticks or apples.
        register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2f).noOcclusion().drops("")));
        register("oak_stairs", new StairBlock(Properties.of().strength(2f)));
        register("oak_slab", new SlabBlock(Properties.of().strength(2f)));
        register("stone_stairs", new StairBlock(Properties.of().strength(1.5f)));
        register("stone_slab", new SlabBlock(Properties.of().strength(2f)));
        register("barrel", new Block(Properties.of().strength(2.5f)) {
            @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
        });
        register("hopper", new Block(Properties.of().strength(3f)) {
            @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HopperBlockEntity(pos, state); }
        });
    }
}
