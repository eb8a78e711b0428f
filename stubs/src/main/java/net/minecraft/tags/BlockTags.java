// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Block tags the mod names; each member rule is a test on the block id's path.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/**
 * Membership is a fixed rule on the id's path, and only minecraft ids can match, unlike the game,
 * where tags are loaded from data packs and can list entries from any namespace.
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> ANVIL = tag("anvil", p -> Set.of("anvil", "chipped_anvil", "damaged_anvil").contains(p));
    public static final TagKey<Block> BEDS = tag("beds", p -> p.endsWith("_bed"));
    public static final TagKey<Block> COPPER_ORES = tag("copper_ores", p -> p.equals("copper_ore") || p.equals("deepslate_copper_ore"));
    public static final TagKey<Block> DIRT = tag("dirt", p -> p.matches("dirt|coarse_dirt|rooted_dirt|grass_block|podzol|mycelium|mud|muddy_mangrove_roots|moss_block|pale_moss_block"));
    public static final TagKey<Block> DOORS = tag("doors", p -> p.endsWith("_door"));
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", p -> p.endsWith("_fence_gate"));
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", p -> p.matches("(deepslate_|nether_)?gold_ore"));
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", p -> p.matches("(deepslate_)?iron_ore"));
    public static final TagKey<Block> LEAVES = tag("leaves", p -> p.endsWith("_leaves"));
    public static final TagKey<Block> LOGS = tag("logs", p -> p.matches(".*_(log|wood|hyphae)|(stripped_)?(crimson|warped)_stem"));
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe", p -> !p.matches(".*(_wire|_torch|powder).*") && p.matches(".*(stone|_ore|deepslate|cobble|brick|granite|diorite|andesite|basalt|netherrack|obsidian|terracotta|_concrete|prismarine|purpur|quartz|tuff|calcite|copper|iron|gold_block|diamond_block|emerald_block|lapis_block|netherite_block|anvil|furnace|ancient_debris|amethyst).*"));
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel", p -> p.matches("(.+_)?(dirt|grass_block|podzol|mycelium|sand|gravel|clay|snow|snow_block|soul_soil|mud|farmland|dirt_path|concrete_powder)"));
    public static final TagKey<Block> ORES = tag("ores", p -> p.endsWith("_ore") || p.equals("ancient_debris"));
    public static final TagKey<Block> SAND = tag("sand", p -> p.matches("(red_|suspicious_)?sand"));
    public static final TagKey<Block> SLABS = tag("slabs", p -> p.endsWith("_slab"));
    public static final TagKey<Block> STAIRS = tag("stairs", p -> p.endsWith("_stairs"));
    public static final TagKey<Block> TRAPDOORS = tag("trapdoors", p -> p.endsWith("_trapdoor"));

    private static TagKey<Block> tag(String path, Predicate<String> rule) { return TagKey.of(Registries.BLOCK, path, rule); }
}
