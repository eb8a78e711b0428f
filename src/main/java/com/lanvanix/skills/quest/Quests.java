/*
 * Runs a daily quest board on the server. Quest definitions are built once into an ordered
 * registry. Each accepted quest snapshots the player's vanilla statistics, and its progress is how
 * much those statistics have grown since then. A once-per-second tick marks quests done and pays
 * Rex for villager trades. Claiming at the NPC turns finished quests into Rex and Evanthe EXP,
 * through a chest menu for plain clients or a JSON-fed guild screen for modded ones. Rank, title
 * and Astral milestones all derive from the single EXP total, with evClaimed remembering which
 * milestones were already paid, and every change to GachaStore.PlayerData is followed by
 * GachaStore.save.
 */
package com.lanvanix.skills.quest;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.menu.ServerMenus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Daily quest system. The player takes 5 quests at the Quest NPC and vanilla
 * statistics track their progress. Finished quests pay Rex and Evanthe EXP when
 * claimed at the NPC; every 5 Evanthe ranks give Astral.
 */
public final class Quests {
    /**
     * Holder of static state and helpers only; it is never instantiated.
     */
    private Quests() {}

    /**
     * Entity tag that turns any entity into a quest NPC. The use-entity callback, the npc
     * set/remove command and the Tags list in the summoned mannequin's NBT all rely on this exact
     * string.
     */
    public static final String NPC_TAG = "lanvanix_quest_npc";
    /**
     * One shared generator for the daily quest shuffle, the greeting choice and the seed of every
     * sound packet.
     */
    private static final Random RNG = new Random();

    /** Quest groups: at most one quest per group per day, so the 5 stay varied. */
    enum Cat { HUNT, MONSTER, MINE, ORE, FARM, FISH, COOK, CRAFT, TRAVEL, LIFE, ELF, VAMPIRE }

    /**
     * Immutable quest definition. target is in quest units and exp is the Evanthe EXP paid on
     * claim. distinct switches progress from summing increases to counting how many listed stats
     * rose at all. divisor scales the raw sum, for example 100 for centimetre distances. stats is
     * a Supplier, so the list, which may scan a whole registry, is built only when first asked
     * for; stats(Def) then caches it per id.
     */
    record Def(String id, String name, String task, Item icon, ChatFormatting color,
               Cat cat, int target, int exp, boolean distinct, int divisor,
               Supplier<List<Stat<?>>> stats) {}

    /**
     * Keyed by quest id. Insertion order is kept, so defsOf and the daily pool start from
     * definition order. A second put with the same id replaces the first definition.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    private static void def(String id, String name, String task, Item icon,
                            ChatFormatting color, Cat cat, int target, int exp,
                            Supplier<List<Stat<?>>> stats) {
        // Plain quest: every increase of every listed stat counts one-for-one toward target, with
        // divisor 1.
        DEFS.put(id, new Def(id, name, task, icon, color, cat, target, exp, false, 1, stats));
    }

    /** Distinct quest: progress counts DIFFERENT stats with any increase. */
    private static void defDistinct(String id, String name, String task, Item icon,
                                    ChatFormatting color, Cat cat, int target, int exp,
                                    Supplier<List<Stat<?>>> stats) {
        // Example with cook_3: crafting 10 bread and 1 cookie raises two different stats, so
        // progress is 2, not 11.
        DEFS.put(id, new Def(id, name, task, icon, color, cat, target, exp, true, 1, stats));
    }

    /** Distance quest: stat is stored in centimetres, so progress is divided by 100. */
    private static void defDist(String id, String name, String task, Item icon,
                                ChatFormatting color, Cat cat, int blocks, int exp,
                                Identifier stat) {
        // The target is given in blocks and the stat in centimetres, so divisor 100 converts.
        // Example: 15,050 cm walked gives 15050 / 100 = 150 blocks, enough for elf_walk.
        DEFS.put(id, new Def(id, name, task, icon, color, cat, blocks, exp, false, 100,
                () -> List.of(Stats.CUSTOM.get(stat))));
    }

    // ------- stat builders -------

    @SafeVarargs
    private static Supplier<List<Stat<?>>> kills(EntityType<?>... types) {
        // The returned supplier builds a new list on every call. stats(Def) calls it once per
        // quest id and keeps the result.
        return () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (EntityType<?> t : types) l.add(Stats.ENTITY_KILLED.get(t));
            return l;
        };
    }

    /**
     * Collects BLOCK_MINED stats, one per listed block. Crops, flowers and grass broken by the
     * player count here too.
     */
    private static Supplier<List<Stat<?>>> mined(Block... blocks) {
        return () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (Block b : blocks) l.add(Stats.BLOCK_MINED.get(b));
            return l;
        };
    }

    /**
     * Collects ITEM_CRAFTED stats for the listed items; the cooking quests and smelt_iron draw on
     * them.
     */
    private static Supplier<List<Stat<?>>> crafted(Item... items) {
        return () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (Item i : items) l.add(Stats.ITEM_CRAFTED.get(i));
            return l;
        };
    }

    /**
     * Wraps a single CUSTOM stat such as jumps or fish caught.
     */
    private static Supplier<List<Stat<?>>> custom(Identifier id) {
        return () -> List.of(Stats.CUSTOM.get(id));
    }

    // ------- quest pool, group tags decide daily variety -------

    private static final Item[] COOKED = {Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON, Items.COOKED_RABBIT, Items.COOKED_COD, Items.COOKED_SALMON,
            Items.BAKED_POTATO, Items.DRIED_KELP, Items.BREAD, Items.COOKIE, Items.PUMPKIN_PIE,
            Items.CAKE, Items.MUSHROOM_STEW, Items.RABBIT_STEW, Items.BEETROOT_SOUP, Items.GOLDEN_CARROT};

    static {
        // Several quests share a group, and the daily draw takes at most one per group. So the
        // targets and EXP inside one group set how hard that day's pick can be.
        def("hunt_pig", "Pork Hunter", "Hunt 5 pigs", Items.PORKCHOP, ChatFormatting.LIGHT_PURPLE,
                Cat.HUNT, 5, 20, kills(EntityTypes.PIG));
        def("hunt_cow", "Cattle Hunter", "Hunt 5 cows", Items.BEEF, ChatFormatting.GOLD,
                Cat.HUNT, 5, 20, kills(EntityTypes.COW, EntityTypes.MOOSHROOM));
        def("hunt_sheep", "Wool Hunter", "Hunt 5 sheep", Items.MUTTON, ChatFormatting.WHITE,
                Cat.HUNT, 5, 20, kills(EntityTypes.SHEEP));
        def("hunt_chicken", "Feather Hunter", "Hunt 6 chickens", Items.FEATHER, ChatFormatting.YELLOW,
                Cat.HUNT, 6, 20, kills(EntityTypes.CHICKEN));
        def("hunt_rabbit", "Quick Paws", "Hunt 2 rabbits", Items.RABBIT_FOOT, ChatFormatting.GOLD,
                Cat.HUNT, 2, 25, kills(EntityTypes.RABBIT));

        def("slay_zombie", "Zombie Slayer", "Defeat 10 zombies (any kind)", Items.ROTTEN_FLESH, ChatFormatting.DARK_GREEN,
                Cat.MONSTER, 10, 25, kills(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE_VILLAGER, EntityTypes.HUSK, EntityTypes.DROWNED));
        def("slay_skeleton", "Bone Breaker", "Defeat 8 skeletons (any kind)", Items.BONE, ChatFormatting.GRAY,
                Cat.MONSTER, 8, 25, kills(EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED));
        def("slay_spider", "Web Cutter", "Defeat 6 spiders", Items.STRING, ChatFormatting.DARK_RED,
                Cat.MONSTER, 6, 25, kills(EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER));
        def("slay_creeper", "Boom Defuser", "Defeat 4 creepers", Items.GUNPOWDER, ChatFormatting.GREEN,
                Cat.MONSTER, 4, 30, kills(EntityTypes.CREEPER));
        def("slay_enderman", "Void Walker", "Defeat 2 endermen", Items.ENDER_PEARL, ChatFormatting.DARK_PURPLE,
                Cat.MONSTER, 2, 35, kills(EntityTypes.ENDERMAN));
        def("slay_slime", "Slime Squasher", "Defeat 5 slimes", Items.SLIME_BALL, ChatFormatting.GREEN,
                Cat.MONSTER, 5, 30, kills(EntityTypes.SLIME));
        def("slay_witch", "Witch Hunter", "Defeat 1 witch", Items.GLASS_BOTTLE, ChatFormatting.DARK_PURPLE,
                Cat.MONSTER, 1, 35, kills(EntityTypes.WITCH));
        // Kill stats of all listed types are summed, so 12 zombies plus 8 skeletons reaches the
        // target of 20.
        def("night_watch", "Night Watch", "Defeat 20 monsters (any)", Items.IRON_SWORD, ChatFormatting.RED,
                Cat.MONSTER, 20, 35, kills(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE_VILLAGER, EntityTypes.HUSK,
                        EntityTypes.DROWNED, EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED,
                        EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER, EntityTypes.CREEPER, EntityTypes.ENDERMAN,
                        EntityTypes.WITCH, EntityTypes.SLIME, EntityTypes.PHANTOM, EntityTypes.PILLAGER, EntityTypes.SILVERFISH));

        def("dig_dirt", "Dirt Digger", "Dig 100 dirt or grass", Items.DIRT, ChatFormatting.GOLD,
                Cat.MINE, 100, 20, mined(Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.COARSE_DIRT,
                        Blocks.ROOTED_DIRT, Blocks.PODZOL, Blocks.MUD));
        def("dig_sand", "Sand Shoveler", "Dig 64 sand", Items.SAND, ChatFormatting.YELLOW,
                Cat.MINE, 64, 20, mined(Blocks.SAND, Blocks.RED_SAND));
        def("dig_gravel", "Gravel Picker", "Dig 32 gravel", Items.GRAVEL, ChatFormatting.GRAY,
                Cat.MINE, 32, 20, mined(Blocks.GRAVEL));
        def("mine_stone", "Stone Breaker", "Mine 128 stone or deepslate", Items.COBBLESTONE, ChatFormatting.GRAY,
                Cat.MINE, 128, 25, mined(Blocks.STONE, Blocks.DEEPSLATE, Blocks.GRANITE, Blocks.DIORITE,
                        Blocks.ANDESITE, Blocks.TUFF, Blocks.COBBLESTONE));
        // The supplier scans every registered block for the LOGS tag the first time the stats are
        // needed, so any block carrying that tag counts.
        def("chop_logs", "Lumberjack", "Chop 48 logs", Items.OAK_LOG, ChatFormatting.GOLD,
                Cat.MINE, 48, 25, () -> {
            List<Stat<?>> l = new ArrayList<>();
            // Iterates the built-in block registry, so the cached list covers only blocks known
            // when the scan first runs.
            for (Block b : BuiltInRegistries.BLOCK)
                if (b.defaultBlockState().is(BlockTags.LOGS)) l.add(Stats.BLOCK_MINED.get(b));
            return l;
        });

        // Ore quests pair the stone and deepslate variants, so either kind of ore counts.
        def("mine_coal", "Coal Collector", "Mine 16 coal ore", Items.COAL, ChatFormatting.DARK_GRAY,
                Cat.ORE, 16, 25, mined(Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE));
        def("mine_copper", "Copper Crafter", "Mine 16 copper ore", Items.RAW_COPPER, ChatFormatting.GOLD,
                Cat.ORE, 16, 25, mined(Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE));
        def("mine_iron", "Iron Seeker", "Mine 12 iron ore", Items.RAW_IRON, ChatFormatting.WHITE,
                Cat.ORE, 12, 30, mined(Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE));
        def("mine_gold", "Gold Rush", "Mine 6 gold ore", Items.RAW_GOLD, ChatFormatting.YELLOW,
                Cat.ORE, 6, 30, mined(Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.NETHER_GOLD_ORE));
        def("mine_redstone", "Redstone Spark", "Mine 8 redstone ore", Items.REDSTONE, ChatFormatting.RED,
                Cat.ORE, 8, 30, mined(Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE));
        def("mine_lapis", "Lapis Diver", "Mine 5 lapis ore", Items.LAPIS_LAZULI, ChatFormatting.BLUE,
                Cat.ORE, 5, 30, mined(Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE));
        def("diamond_hunter", "Diamond Hunter", "Mine 3 diamond ore", Items.DIAMOND, ChatFormatting.AQUA,
                Cat.ORE, 3, 40, mined(Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE));

        def("farm_wheat", "Wheat Harvester", "Harvest 32 wheat", Items.WHEAT, ChatFormatting.YELLOW,
                Cat.FARM, 32, 20, mined(Blocks.WHEAT));
        def("farm_carrot", "Carrot Farmer", "Harvest 32 carrots", Items.CARROT, ChatFormatting.GOLD,
                Cat.FARM, 32, 20, mined(Blocks.CARROTS));
        def("farm_potato", "Potato Farmer", "Harvest 32 potatoes", Items.POTATO, ChatFormatting.GOLD,
                Cat.FARM, 32, 20, mined(Blocks.POTATOES));
        def("farm_cane", "Sweet Cane", "Cut 32 sugar cane", Items.SUGAR_CANE, ChatFormatting.GREEN,
                Cat.FARM, 32, 20, mined(Blocks.SUGAR_CANE));
        def("farm_pumpkin", "Pumpkin Patch", "Harvest 10 pumpkins or melons", Items.PUMPKIN, ChatFormatting.GOLD,
                Cat.FARM, 10, 20, mined(Blocks.PUMPKIN, Blocks.MELON));
        // ANIMALS_BRED is a single custom stat, so any pair of any species counts.
        def("breed", "Rancher", "Breed 5 animals", Items.WHEAT_SEEDS, ChatFormatting.GREEN,
                Cat.FARM, 5, 25, custom(Stats.ANIMALS_BRED));
        def("fish_10", "Angler", "Fish 10 times", Items.FISHING_ROD, ChatFormatting.AQUA,
                Cat.FISH, 10, 25, custom(Stats.FISH_CAUGHT));
        def("fish_20", "Master Angler", "Fish 20 times", Items.TROPICAL_FISH, ChatFormatting.AQUA,
                Cat.FISH, 20, 35, custom(Stats.FISH_CAUGHT));

        // Distinct over the COOKED list: each dish crafted at least once since accepting adds 1,
        // however many were made.
        defDistinct("cook_3", "Little Chef", "Cook 3 different dishes", Items.COOKED_BEEF, ChatFormatting.LIGHT_PURPLE,
                Cat.COOK, 3, 25, crafted(COOKED));
        defDistinct("cook_5", "Head Chef", "Cook 5 different dishes", Items.CAKE, ChatFormatting.LIGHT_PURPLE,
                Cat.COOK, 5, 35, crafted(COOKED));
        def("bake_bread", "Baker", "Bake 12 bread", Items.BREAD, ChatFormatting.GOLD,
                Cat.COOK, 12, 20, crafted(Items.BREAD));
        // Like the other distinct quests, eating the same food twice still counts only once.
        defDistinct("eat_5", "Foodie", "Eat 5 different foods", Items.APPLE, ChatFormatting.RED,
                Cat.COOK, 5, 20, () -> {
            List<Stat<?>> l = new ArrayList<>();
            // Any item whose default stack carries the FOOD component joins the list; ITEM_USED
            // rises when such an item is eaten.
            for (Item i : BuiltInRegistries.ITEM)
                if (new ItemStack(i).has(DataComponents.FOOD)) l.add(Stats.ITEM_USED.get(i));
            return l;
        });

        def("smelt_iron", "Smelter", "Smelt 16 iron ingots", Items.IRON_INGOT, ChatFormatting.WHITE,
                Cat.CRAFT, 16, 25, crafted(Items.IRON_INGOT));
        def("craft_torch", "Torchbearer", "Craft 64 torches", Items.TORCH, ChatFormatting.YELLOW,
                Cat.CRAFT, 64, 20, crafted(Items.TORCH));
        def("enchant", "Enchanter", "Enchant 1 item", Items.ENCHANTED_BOOK, ChatFormatting.DARK_PURPLE,
                Cat.CRAFT, 1, 30, custom(Stats.ENCHANT_ITEM));
        def("trade", "Merchant's Friend", "Trade with villagers 3 times", Items.EMERALD, ChatFormatting.GREEN,
                Cat.CRAFT, 3, 25, custom(Stats.TRADED_WITH_VILLAGER));

        // 1500 blocks is 150,000 cm of the WALK_ONE_CM stat.
        defDist("walk", "Wanderer", "Walk 1500 blocks", Items.LEATHER_BOOTS, ChatFormatting.GOLD,
                Cat.TRAVEL, 1500, 20, Stats.WALK_ONE_CM);
        defDist("sprint", "Marathon", "Sprint 800 blocks", Items.SUGAR, ChatFormatting.WHITE,
                Cat.TRAVEL, 800, 20, Stats.SPRINT_ONE_CM);
        // swim quest counts swimming + walking on water + walking underwater
        DEFS.put("swim", new Def("swim", "Swimmer", "Swim 200 blocks",
                Items.COD, ChatFormatting.BLUE, Cat.TRAVEL, 200, 25, false, 100,
                () -> List.of(Stats.CUSTOM.get(Stats.SWIM_ONE_CM),
                        Stats.CUSTOM.get(Stats.WALK_ON_WATER_ONE_CM),
                        Stats.CUSTOM.get(Stats.WALK_UNDER_WATER_ONE_CM))));
        // Counted directly with divisor 1, so 300 means 300 jump stat increments.
        def("jump", "Bunny Hop", "Jump 300 times", Items.RABBIT_HIDE, ChatFormatting.GREEN,
                Cat.TRAVEL, 300, 15, custom(Stats.JUMP));

        // BED.pick with a dye colour gives the red bed, cast to Item for the icon.
        def("sleep", "Sweet Dreams", "Sleep in a bed", (Item) Items.BED.pick(DyeColor.RED), ChatFormatting.RED,
                Cat.LIFE, 1, 15, custom(Stats.SLEEP_IN_BED));
        def("noteblock", "Musician", "Play a note block 20 times", Items.NOTE_BLOCK, ChatFormatting.LIGHT_PURPLE,
                Cat.LIFE, 20, 15, custom(Stats.PLAY_NOTEBLOCK));
        def("bell", "Bell Ringer", "Ring a village bell 3 times", Items.BELL, ChatFormatting.GOLD,
                Cat.LIFE, 3, 15, custom(Stats.BELL_RING));

        // ---- Elf Forest chill quests (gentle tasks) ----
        def("elf_flowers", "Petals for the Grove", "Pick 5 flowers", Items.POPPY, ChatFormatting.LIGHT_PURPLE,
                Cat.ELF, 5, 20, mined(Blocks.DANDELION, Blocks.POPPY, Blocks.BLUE_ORCHID, Blocks.ALLIUM,
                        Blocks.AZURE_BLUET, Blocks.RED_TULIP, Blocks.ORANGE_TULIP, Blocks.WHITE_TULIP,
                        Blocks.PINK_TULIP, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.LILY_OF_THE_VALLEY,
                        Blocks.SUNFLOWER, Blocks.LILAC, Blocks.ROSE_BUSH, Blocks.PEONY, Blocks.PINK_PETALS,
                        Blocks.WILDFLOWERS, Blocks.TORCHFLOWER, Blocks.SHORT_GRASS));
        // ITEM_USED rises when a sapling item is placed, so planting any of the nine kinds counts.
        def("elf_saplings", "Seeds of Tomorrow", "Plant 3 saplings", Items.OAK_SAPLING, ChatFormatting.GREEN,
                Cat.ELF, 3, 20, () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (Item i : new Item[]{Items.OAK_SAPLING, Items.BIRCH_SAPLING, Items.SPRUCE_SAPLING,
                    Items.JUNGLE_SAPLING, Items.ACACIA_SAPLING, Items.DARK_OAK_SAPLING,
                    Items.CHERRY_SAPLING, Items.MANGROVE_PROPAGULE, Items.PALE_OAK_SAPLING})
                l.add(Stats.ITEM_USED.get(i));
            return l;
        });
        // ELF quests reuse stats from the regular pool with smaller targets. takeQuests never
        // draws ELF or VAMPIRE quests; they are reached by group through defsOf.
        def("elf_breed", "Baby Animals!", "Breed 2 animals", Items.WHEAT, ChatFormatting.GOLD,
                Cat.ELF, 2, 20, custom(Stats.ANIMALS_BRED));
        def("elf_fish", "River Song", "Catch 3 fish", Items.SALMON, ChatFormatting.AQUA,
                Cat.ELF, 3, 20, custom(Stats.FISH_CAUGHT));
        // Written as an inline supplier rather than crafted(), because bone meal use counts
        // through ITEM_USED.
        def("elf_bonemeal", "Bloom Magic", "Use bone meal 5 times", Items.BONE_MEAL, ChatFormatting.WHITE,
                Cat.ELF, 5, 20, () -> List.of(Stats.ITEM_USED.get(Items.BONE_MEAL)));
        def("elf_jump", "Happy Hops", "Jump 30 times", Items.RABBIT_FOOT, ChatFormatting.GREEN,
                Cat.ELF, 30, 20, custom(Stats.JUMP));
        // Eating is measured by ITEM_USED over a fixed snack list. Unlike eat_5 it is not
        // distinct, so three apples complete it.
        def("elf_snack", "Picnic Time", "Eat 3 snacks", Items.COOKIE, ChatFormatting.GOLD,
                Cat.ELF, 3, 20, () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (Item i : new Item[]{Items.APPLE, Items.BREAD, Items.COOKIE, Items.SWEET_BERRIES,
                    Items.GLOW_BERRIES, Items.CARROT, Items.BAKED_POTATO, Items.MELON_SLICE,
                    Items.PUMPKIN_PIE, Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN,
                    Items.COOKED_MUTTON, Items.COOKED_COD, Items.COOKED_SALMON, Items.GOLDEN_CARROT,
                    Items.HONEY_BOTTLE, Items.MUSHROOM_STEW, Items.BEETROOT, Items.DRIED_KELP})
                l.add(Stats.ITEM_USED.get(i));
            return l;
        });
        // Same walking stat as the Wanderer quest, at a tenth of its target.
        defDist("elf_walk", "Little Stroll", "Walk 150 blocks", Items.LEATHER_BOOTS, ChatFormatting.GREEN,
                Cat.ELF, 150, 20, Stats.WALK_ONE_CM);

        // ---- Vampire Castle quests ----
        def("vamp_hunt", "Crimson Hunt", "Defeat 8 monsters", Items.IRON_SWORD, ChatFormatting.DARK_RED,
                Cat.VAMPIRE, 8, 40, kills(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE_VILLAGER, EntityTypes.HUSK,
                        EntityTypes.DROWNED, EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED,
                        EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER, EntityTypes.CREEPER, EntityTypes.ENDERMAN,
                        EntityTypes.WITCH, EntityTypes.PHANTOM, EntityTypes.SLIME, EntityTypes.PILLAGER,
                        EntityTypes.VINDICATOR));
        // Zombie kinds as in slay_zombie, with half the target and more EXP.
        def("vamp_zombie", "Restless Dead", "Defeat 5 zombies", Items.ROTTEN_FLESH, ChatFormatting.DARK_GREEN,
                Cat.VAMPIRE, 5, 40, kills(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE_VILLAGER, EntityTypes.HUSK, EntityTypes.DROWNED));
        def("vamp_bones", "Bone Feast", "Defeat 4 skeletons", Items.BONE, ChatFormatting.GRAY,
                Cat.VAMPIRE, 4, 40, kills(EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED));
        def("vamp_creeper", "Silence the Hiss", "Defeat 2 creepers", Items.GUNPOWDER, ChatFormatting.GREEN,
                Cat.VAMPIRE, 2, 40, kills(EntityTypes.CREEPER));
        def("vamp_spider", "Silk at Midnight", "Defeat 3 spiders", Items.STRING, ChatFormatting.DARK_RED,
                Cat.VAMPIRE, 3, 40, kills(EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER));
        def("vamp_enderman", "Stare Contest", "Defeat 1 enderman", Items.ENDER_PEARL, ChatFormatting.DARK_PURPLE,
                Cat.VAMPIRE, 1, 45, kills(EntityTypes.ENDERMAN));
        // Sneaking is stored in centimetres, so 40 blocks means 4000 cm of CROUCH_ONE_CM.
        defDist("vamp_sneak", "Shadow Step", "Sneak 40 blocks", Items.INK_SAC, ChatFormatting.DARK_GRAY,
                Cat.VAMPIRE, 40, 40, Stats.CROUCH_ONE_CM);
        // Shares the sprint stat with Marathon at a quarter of its target.
        defDist("vamp_sprint", "Moonlit Dash", "Sprint 200 blocks", Items.FEATHER, ChatFormatting.DARK_AQUA,
                Cat.VAMPIRE, 200, 40, Stats.SPRINT_ONE_CM);
    }

    /** Newcomer Pack: Astral plus Rex for players in their first 10 hours. */
    public static final int NEWCOMER_ASTRAL = 3;
    /**
     * Added to d.rex once, together with NEWCOMER_ASTRAL tickets, when newcomer succeeds.
     */
    public static final int NEWCOMER_REX = 100;
    /**
     * Compared against the PLAY_TIME stat, which counts ticks. newcomerOk therefore multiplies by
     * 3600 * 20.
     */
    private static final int NEWCOMER_HOURS = 10;

    /**
     * takeQuests, openNpc and claim also use the count 5 directly.
     */
    public static final int QUESTS_PER_DAY = 5;
    /**
     * Paid for each finished quest, either at claim or as a leftover payout when a new day's board
     * is taken.
     */
    public static final int REX_PER_QUEST = 15;
    /**
     * Added once by claim, only when that claim completes a full board of 5.
     */
    public static final int ALL_DONE_EXP = 30;

    /**
     * Multiplied by the number of new villager trades in tick before Earn.rex adjusts the amount.
     */
    public static final int REX_PER_TRADE = 2;
    public static final int ASTRAL_PRICE = 100;   // Rex per Astral at the NPC (cash-in)
    // Evanthe rank system: quests give EXP; every 5 ranks give 2 Astral (5 at every 25th).
    public static final int RANK_STEP = 5, MAX_RANK = 100;

    // ------- ranks -------

    public static int expToNext(int rank) { return 100 + 30 * (rank - 1); }

    /**
     * Walks up from rank 1, paying expToNext(r) = 100 + 30 * (r - 1) for each step. Example: 250
     * EXP pays 100 for rank 2 and 130 for rank 3, then 20 < 160 stops the walk, giving rank 3. The
     * loop never passes MAX_RANK.
     */
    public static int rank(int exp) {
        int r = 1;
        for (; r < MAX_RANK && exp >= expToNext(r); r++) exp -= expToNext(r);
        return r;
    }

    /**
     * Same walk as rank, but returns the EXP left over inside the current rank: 20 for the 250
     * example. At rank 100 the walk stops, so the remainder can grow past expToNext(100); 155,430
     * EXP in total reaches rank 100.
     */
    public static int expInto(int exp) {
        int r = 1;
        for (; r < MAX_RANK && exp >= expToNext(r); r++) exp -= expToNext(r);
        return exp;
    }

    /**
     * Checks thresholds from the highest down, so the first match wins. The ladder in sendGuild
     * lists the same ranks 1, 5, 10, 20, 30, 45, 60, 80 and 100.
     */
    public static String title(int rank) {
        if (rank >= 100) return "Mythic";
        if (rank >= 80) return "Legend";
        if (rank >= 60) return "Hero";
        if (rank >= 45) return "Champion";
        if (rank >= 30) return "Knight";
        if (rank >= 20) return "Ranger";
        if (rank >= 10) return "Adventurer";
        if (rank >= 5) return "Wanderer";
        return "Novice";
    }

    /**
     * Same thresholds as title, so a title and its colour always change at the same rank.
     */
    public static ChatFormatting titleColor(int rank) {
        if (rank >= 100) return ChatFormatting.LIGHT_PURPLE;
        if (rank >= 80) return ChatFormatting.GOLD;
        if (rank >= 60) return ChatFormatting.RED;
        if (rank >= 45) return ChatFormatting.DARK_PURPLE;
        if (rank >= 30) return ChatFormatting.AQUA;
        if (rank >= 20) return ChatFormatting.GREEN;
        if (rank >= 10) return ChatFormatting.YELLOW;
        if (rank >= 5) return ChatFormatting.WHITE;
        return ChatFormatting.GRAY;
    }

    /**
     * Milestones at ranks 25, 50, 75 and 100 pay 5 Astral and every other multiple of 5 pays 2,
     * for 52 Astral across all twenty milestones up to rank 100.
     */
    public static int milestoneAstral(int rank) { return rank % 25 == 0 ? 5 : 2; }

    /**
     * Sums every milestone above evClaimed up to the current rank. Example: evClaimed 0 at rank 12
     * pays 5 and 10 for 2 + 2 = 4; at rank 25 it is 2 * 4 + 5 = 13. It gives 0 when the next
     * milestone is above the rank.
     */
    public static int pendingAstral(GachaStore.PlayerData d) {
        int r = rank(d.evExp), sum = 0;
        for (int m = d.evClaimed + RANK_STEP; m <= r; m += RANK_STEP) sum += milestoneAstral(m);
        return sum;
    }

    /**
     * Compares rank before and after adding, so several ranks gained in one call give one message
     * set for the final rank. A milestone is announced when after / 5 > before / 5; for example 4
     * to 5, or 9 to 11 which crosses 10.
     */
    static void addExp(ServerPlayer p, GachaStore.PlayerData d, int exp) {
        int before = rank(d.evExp);
        d.evExp += exp;
        int after = rank(d.evExp);
        if (after > before) {
            // A title message is sent only when a threshold such as 10 or 20 was crossed, not on
            // every rank.
            boolean newTitle = !title(after).equals(title(before));
            if (newTitle) p.sendSystemMessage(Component.literal("⚔ New title: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(title(after)).withStyle(titleColor(after), ChatFormatting.BOLD)));
            // The subtitle repeats the milestone test so the on-screen title and the chat message
            // agree.
            title(p, Component.literal("✦ EVANTHE RANK " + after + " ✦")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                    Component.literal(after / RANK_STEP > before / RANK_STEP
                            ? "Astral reward ready at the Quest NPC!" : "Keep going, adventurer")
                            .withStyle(ChatFormatting.GOLD));
            // Only this player hears the sound; see sound().
            sound(p, SoundEvents.PLAYER_LEVELUP, 0.9f);
            p.sendSystemMessage(Component.literal("✦ Evanthe Rank " + after + "!").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(after / RANK_STEP > before / RANK_STEP
                            ? "  Astral reward ready at the Quest NPC." : "").withStyle(ChatFormatting.GOLD)));
        }
    }

    /**
     * Last greeting time per player, in epoch milliseconds; used only by greet.
     */
    private static final java.util.Map<UUID, Long> LAST_GREET = new java.util.HashMap<>();
    /**
     * Each entry has one %s, filled with the player's name by String.format.
     */
    private static final String[] HELLO = {
            "Welcome back, %s! The quest board is fresh today.",
            "Ah, %s! Brave adventurers always come back for more.",
            "Hello, %s~ Ready for today's quests?",
            "%s! The guild is proud of you. Keep it up!",
            "Psst, %s… rumor says treasure chests appear in caves lately.",
    };
    /**
     * Chosen instead of HELLO when every quest on today's board is claimed.
     */
    private static final String[] ALL_DONE = {
            "All quests done, %s? Splendid work! Come back tomorrow.",
            "The guild salutes you, %s! Rest well tonight.",
    };

    // ------- helpers -------

    static String today() {
        // An ISO date string in the zone Gacha.WIB, so the board rolls over at midnight in that
        // zone and not at server-local midnight. questDay holds the same form, so a string compare
        // tells whether today's board was taken.
        return java.time.LocalDate.now(Gacha.WIB).toString();
    }

    /** Quests of one group, in definition order. */
    static List<Def> defsOf(Cat cat) {
        // Linear scan of DEFS, so the result keeps definition order and is empty for a group with
        // no quests.
        List<Def> l = new ArrayList<>();
        for (Def d : DEFS.values()) if (d.cat() == cat) l.add(d);
        return l;
    }

    /** A fresh quest whose progress counts from the player's current stats. */
    static GachaStore.Quest newQuest(ServerPlayer p, Def def) {
        // Builds the same quest that takeQuests creates inline: id plus a baseline of the player's
        // current stat values.
        GachaStore.Quest q = new GachaStore.Quest();
        q.id = def.id();
        q.base = snapshot(p, def);
        return q;
    }

    /**
     * Returns null for an id that is no longer defined. Callers skip such quests, or pay 20 EXP
     * when settling them.
     */
    static Def def(String id) { return DEFS.get(id); }

    /** Picks 5 quests (distinct groups) for a new day, paying out yesterday's leftovers. */
    static void takeQuests(ServerPlayer p, GachaStore.PlayerData d) {
        // Runs at most once per day and player; any later call the same day returns with nothing
        // changed.
        if (today().equals(d.questDay)) return;

        // pay out leftovers: every finished-but-unclaimed quest pays its Rex and EXP now
        int rex = 0, exp = 0;
        // Finished but unclaimed quests from the previous board are settled here before being
        // dropped, so they still pay REX_PER_QUEST and their EXP. Unfinished ones pay nothing.
        for (GachaStore.Quest q : d.quests) {
            if (q.done && !q.claimed) {
                Def def = Quests.def(q.id);
                rex += REX_PER_QUEST;
                exp += (def == null ? 20 : def.exp());
            }
        }
        // Each leftover adds 15 Rex, so rex > 0 means at least one quest was settled.
        if (rex > 0) {
            d.rex += rex;
            addExp(p, d, exp);
            p.sendSystemMessage(Component.literal("✦ Unclaimed quests from last time: +" + rex + " Rex, +" + exp + " Evanthe EXP").withStyle(ChatFormatting.GOLD));
        }

        // fresh quest board
        d.quests = new ArrayList<>();
        // Shuffling a copy leaves DEFS order intact for defsOf.
        List<Def> pool = new ArrayList<>(DEFS.values());
        Collections.shuffle(pool, RNG);
        // Counts quests picked per group. With ten eligible groups, five distinct groups are
        // always reachable.
        Map<Cat, Integer> perCat = new HashMap<>();
        for (Def def : pool) {
            // Stops once five quests are on the board.
            if (d.quests.size() >= 5) break;
            // ELF and VAMPIRE quests are kept out of the daily board.
            if (def.cat() == Cat.ELF || def.cat() == Cat.VAMPIRE) continue;
            if (perCat.getOrDefault(def.cat(), 0) >= 1) continue;   // one quest per group = variety
            perCat.merge(def.cat(), 1, Integer::sum);
            GachaStore.Quest q = new GachaStore.Quest();
            q.id = def.id();
            // Baseline values are taken now, so stats earned before accepting never count.
            q.base = snapshot(p, def);
            d.quests.add(q);
        }
        // Set only after the board is built, then saved. Calling this again today hits the early
        // return.
        d.questDay = today();
        GachaStore.save(p.getUUID());
        sound(p, SoundEvents.BOOK_PAGE_TURN, 1.0f);
        p.sendSystemMessage(Component.literal("✦ You took today's 5 quests! Come back here to claim the rewards.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Caches the built list per quest id, so registry scans such as chop_logs and eat_5 run once
     * per id for the life of the server.
     */
    private static List<Stat<?>> stats(Def d) { return STAT_CACHE.computeIfAbsent(d.id(), k -> d.stats().get()); }
    /**
     * Filled lazily by stats(Def) and never cleared.
     */
    private static final java.util.Map<String, List<Stat<?>>> STAT_CACHE = new java.util.HashMap<>();

    /**
     * Stores each stat's current value under its name; progress later looks the value up by the
     * same name.
     */
    private static Map<String, Integer> snapshot(ServerPlayer p, Def d) {
        Map<String, Integer> m = new HashMap<>();
        for (Stat<?> s : stats(d)) m.put(s.getName(), p.getStats().getValue(s));
        return m;
    }

    /** Progress = sum of stat increases since accepting, normalized to the quest unit. */
    public static int progress(ServerPlayer p, GachaStore.Quest q) {
        // A quest whose id is no longer in DEFS reports 0.
        Def d = def(q.id);
        if (d == null) return 0;
        // A quest already marked done reports full progress, whatever the stats say now.
        if (q.done) return d.target();
        long sum = 0;
        for (Stat<?> s : stats(d)) {
            int now = p.getStats().getValue(s);
            // A stat missing from the baseline defaults to its current value, so it contributes 0.
            int was = q.base.getOrDefault(s.getName(), now);
            // A stat now below its baseline contributes 0 instead of cancelling growth in the
            // others.
            int diff = Math.max(0, now - was);
            sum += (d.distinct() ? (diff > 0 ? 1 : 0) : diff);
        }
        // Integer division drops partial units before the cap. Example: Swimmer with 12,345 cm
        // summed across its three stats gives 123 of 200; 25,000 cm gives 250, capped to 200.
        return (int) Math.min(d.target(), sum / d.divisor());
    }

    // ------- tick: completion checks -------

    private static void tick(ServerPlayer p) {
        // Runs once per second per online player, from the server tick in init.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        boolean changed = false;

        // villager trades: pay Rex for the delta since the last check
        int trades = p.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
        // Pays only for growth since the last tick. tradesSeen below 0, or a stat value lower than
        // tradesSeen, resets the counter to the current value without paying, so those trades are
        // not paid.
        if (d.tradesSeen >= 0 && trades >= d.tradesSeen) {
            if (trades > d.tradesSeen) {
                int n = trades - d.tradesSeen;
                d.tradesSeen = trades;
                // The Rex actually paid is whatever Earn.rex returns for the base amount. Nothing
                // is shown when that is 0, but tradesSeen still advances.
                int rex = Earn.rex(d, n * Quests.REX_PER_TRADE);
                if (rex > 0) addRex(p, d, rex, "trade");
                changed = true;
            }
        } else { d.tradesSeen = trades; changed = true; }

        // quest completion and finish popup
        if (today().equals(d.questDay)) {
            // Only quests on today's board are checked. After the date changes, old quests wait
            // for takeQuests and are not completed here.
            for (GachaStore.Quest q : d.quests) {
                if (q.done) continue;
                Def def = def(q.id);
                if (def == null) continue;
                // Completion happens only here or through the complete admin command; claim relies
                // on q.done already being set.
                if (progress(p, q) >= def.target()) {
                    q.done = true;
                    // Counts lifetime completions in the player's stats map through bump.
                    d.bump("questsDone", 1);
                    changed = true;
                    // Counts the quests still open after this one, for the subtitle's "left" text.
                    int left = 0;
                    for (GachaStore.Quest o : d.quests) if (!o.done) left++;
                    title(p,
                            Component.literal("✔ QUEST COMPLETE").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                            Component.literal(def.name()).withStyle(def.color(), ChatFormatting.BOLD)
                                    .append(Component.literal(left == 0 ? "  ·  all done! claim at the NPC"
                                            : "  ·  " + left + " left").withStyle(ChatFormatting.GRAY)));
                    sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f);
                    p.sendSystemMessage(Component.literal("✔ ").withStyle(ChatFormatting.GREEN)
                            .append(Component.literal(def.name()).withStyle(def.color(), ChatFormatting.BOLD))
                            .append(Component.literal("  done!  +" + REX_PER_QUEST + " Rex, +" + def.exp()
                                    + " EXP waiting at the Quest NPC").withStyle(ChatFormatting.GRAY)));
                }
            }
        }
        // Treasure.convertCoins runs every tick whether or not anything else changed, and its
        // result joins the save decision.
        changed |= Treasure.convertCoins(p, d);
        // Saves at most once per tick, and only when something changed.
        if (changed) GachaStore.save(p.getUUID());
    }

    /** Pays Rex with the flashy HUD + ding + HUD sync. */
    public static void addRex(ServerPlayer p, GachaStore.PlayerData d, int n, String why) {
        // Nothing here saves; callers such as the trade branch of tick and the reward command save
        // afterwards.
        d.rex += n;
        // The lifetime total in rexEarned grows only for positive amounts.
        if (n > 0) d.bump("rexEarned", n);
        p.sendOverlayMessage(Component.literal("+" + n + " Rex").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                .append(Component.literal("  (" + why + " · " + d.rex + " Rex)").withStyle(ChatFormatting.GRAY)));
        sound(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f);
        // Pushes the new balance to the player's HUD.
        Gacha.sync(p);
    }

    // ------- GUI: the quest board -------

    /** Opens (or refreshes) the chest-style quest board. */
    public static void openNpc(ServerPlayer p) {
        // Opening the board is what draws the day's quests, so takeQuests runs before anything is
        // read from d.quests.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        takeQuests(p, d);

        // 54 slots make a 6-row chest; slots left null are empty.
        ItemStack[] items = new ItemStack[54];
        ItemStack frame = glass((Item) Items.STAINED_GLASS_PANE.pick(DyeColor.CYAN));
        // Rows 0 and 5 and columns 0 and 8 form the cyan frame; buttons set later overwrite some
        // frame slots such as 4 and 49.
        for (int i = 0; i < 54; i++) {
            int r = i / 9, c = i % 9;
            if (r == 0 || r == 5 || c == 0 || c == 8) items[i] = frame;
        }

        // top center: rank and EXP
        int rank = rank(d.evExp), into = expInto(d.evExp), need = expToNext(rank);
        // The first milestone above what was claimed. Example: evClaimed 10 gives 15.
        int nextMs = (d.evClaimed / RANK_STEP + 1) * RANK_STEP;
        // Pushes the hint past milestones already reached, since those appear in the reward
        // button. Example: evClaimed 0 at rank 12 gives max(5, 15) = 15.
        nextMs = Math.max(nextMs, (rank / RANK_STEP + 1) * RANK_STEP);
        ItemStack rk = ServerMenus.button(Items.NETHER_STAR,
                t("✦ Evanthe Rank " + rank + " · " + title(rank), titleColor(rank)),
                List.of(t(bar(into, need) + "  " + (rank >= MAX_RANK ? "MAX" : into + " / " + need + " EXP"), ChatFormatting.AQUA),
                        t("Quests give Evanthe EXP", ChatFormatting.GRAY),
                        t("Every " + RANK_STEP + " ranks: Astral reward here", ChatFormatting.GOLD),
                        t("Next reward: Rank " + nextMs + " (" + milestoneAstral(nextMs) + " Astral)", ChatFormatting.GRAY)));
        // Sets the glint override so the rank item always shines.
        glint(rk);
        items[4] = rk;

        // middle: 5 quests
        int doneN = 0, claimable = 0, rexReady = 0, expReady = 0;
        // Quests fill slots 20 to 24, the middle five of row 2; any quest past the fifth is not
        // shown.
        for (int i = 0; i < d.quests.size() && i < 5; i++) {
            GachaStore.Quest q = d.quests.get(i);
            Def def = def(q.id);
            if (def == null) continue;
            int prog = progress(p, q);
            if (q.done) doneN++;
            // Only done-but-unclaimed quests count toward the Claim button's totals.
            if (q.done && !q.claimed) { claimable++; rexReady += REX_PER_QUEST; expReady += def.exp(); }
            List<Component> lore = new ArrayList<>();
            lore.add(t(def.task(), ChatFormatting.WHITE));
            lore.add(t(bar(prog, def.target()) + "  " + prog + " / " + def.target(),
                    q.done ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            lore.add(t("Reward: " + REX_PER_QUEST + " Rex · " + def.exp() + " Evanthe EXP", ChatFormatting.GRAY));
            lore.add(q.claimed ? t("✔ Claimed", ChatFormatting.DARK_GREEN)
                    : q.done ? t("✔ Done! Click Claim below", ChatFormatting.GREEN)
                    : t("In progress…", ChatFormatting.DARK_GRAY));
            // A claimed quest shows a lime pane instead of its icon.
            ItemStack it = ServerMenus.button(q.claimed ? (Item) Items.STAINED_GLASS_PANE.pick(DyeColor.LIME) : def.icon(),
                    t((q.done ? "✔ " : "◇ ") + def.name(), q.done ? ChatFormatting.GREEN : def.color()), lore);
            // The glint marks quests waiting to be claimed.
            if (q.done && !q.claimed) glint(it);
            items[20 + i] = it;
        }

        // middle right: clock
        long secs = java.time.Duration.between(java.time.ZonedDateTime.now(Gacha.WIB),
                java.time.ZonedDateTime.now(Gacha.WIB).toLocalDate().plusDays(1).atStartOfDay(Gacha.WIB)).getSeconds();
        // The countdown comes from the seconds left until the next midnight in Gacha.WIB. Example:
        // 12,345 s shows 3h 25m.
        items[13] = ServerMenus.button(Items.CLOCK,
                t("Today's Quests  " + doneN + " / " + d.quests.size(), ChatFormatting.AQUA),
                List.of(t("New quests in " + (secs / 3600) + "h " + ((secs % 3600) / 60) + "m (00:00 WIB)", ChatFormatting.GRAY),
                        t("Finish all 5: 75 Rex + " + ALL_DONE_EXP + " bonus EXP", ChatFormatting.GOLD),
                        t("A big message pops up when a quest is done", ChatFormatting.DARK_GRAY)));

        // bottom: claim, ranks, currencies, buy astral, leave
        boolean allDone = doneN == d.quests.size() && !d.quests.isEmpty();
        // True when this claim will complete the whole board: every quest done, some unclaimed,
        // and claimed plus claimable equal to the board size. The Claim button then shows
        // ALL_DONE_EXP in its total.
        boolean bonusLeft = allDone && claimable > 0 && (claimable + countClaimed(d)) == d.quests.size();
        // A glinting chest when something can be claimed, otherwise a plain barrel.
        items[40] = claimable > 0 ? glint(ServerMenus.button(Items.CHEST,
                t("✦ Claim rewards", ChatFormatting.GOLD),
                List.of(t("+" + rexReady + " Rex", ChatFormatting.YELLOW),
                        t("+" + (expReady + (bonusLeft ? ALL_DONE_EXP : 0)) + " Evanthe EXP"
                                + (bonusLeft ? " (incl. all-done bonus)" : ""), ChatFormatting.LIGHT_PURPLE))))
                : ServerMenus.button(Items.BARREL, t("Nothing to claim yet", ChatFormatting.GRAY),
                List.of(t("Finish a quest first", ChatFormatting.DARK_GRAY)));

        // Computed from evExp and evClaimed each time the board opens.
        int pend = pendingAstral(d);
        items[38] = pend > 0 ? glint(ServerMenus.button(Items.AMETHYST_CLUSTER,
                t("✦ Rank reward: +" + pend + " Astral", ChatFormatting.LIGHT_PURPLE),
                List.of(t("Click to claim", ChatFormatting.GRAY))))
                : ServerMenus.button(Items.AMETHYST_SHARD, t("Rank rewards", ChatFormatting.GRAY),
                List.of(t("Next at Evanthe Rank " + nextMs, ChatFormatting.DARK_GRAY)));

        // Information only; the click handler does nothing for slot 37.
        items[37] = ServerMenus.button(Items.SUNFLOWER, t(d.rex + " Rex", ChatFormatting.YELLOW),
                List.of(t("Get Rex: quests (" + REX_PER_QUEST + " each)", ChatFormatting.GRAY),
                        t("villager trades (+" + REX_PER_TRADE + " each)", ChatFormatting.GRAY),
                        t("Rex coins in chests & hidden treasure", ChatFormatting.GRAY)));
        // The price turns red when the balance cannot cover it; buy checks the balance again on
        // click.
        items[42] = ServerMenus.button(Items.PAPER, t("Buy 1 Astral", ChatFormatting.GOLD),
                List.of(t(ASTRAL_PRICE + " Rex", d.rex >= ASTRAL_PRICE ? ChatFormatting.YELLOW : ChatFormatting.RED),
                        t("You have " + d.tickets + " Astral", ChatFormatting.GRAY)));
        ItemStack ten = ServerMenus.button(Items.PAPER, t("Buy 10 Astral", ChatFormatting.GOLD),
                List.of(t((ASTRAL_PRICE * 10) + " Rex", d.rex >= ASTRAL_PRICE * 10 ? ChatFormatting.YELLOW : ChatFormatting.RED)));
        // A stack size of 10 shows the number on the icon.
        ten.setCount(10);
        items[43] = ten;
        items[49] = ServerMenus.button(Items.BARRIER, t("Close", ChatFormatting.RED), List.of());

        // Only slots 38, 40, 42, 43 and 49 react; every other click falls to the empty default.
        ServerMenus.open(p, 6, t("⚔ Guild Quest Board · " + title(rank) + " " + rank + " · " + d.rex + " Rex",
                        ChatFormatting.DARK_AQUA), items, slot -> {
            switch (slot) {
                // Each action re-opens the board, so the menu is rebuilt from the changed data.
                case 38 -> { claimRank(p); openNpc(p); }
                case 40 -> { claim(p); openNpc(p); }
                case 42 -> { buy(p, 1); openNpc(p); }
                case 43 -> { buy(p, 10); openNpc(p); }
                case 49 -> p.closeContainer();
                default -> {}
            }
        });
    }

    private static int countClaimed(GachaStore.PlayerData d) {
        int n = 0; for (GachaStore.Quest q : d.quests) if (q.claimed) n++; return n;
    }

    /**
     * Returns the toast text for the guild screen, or null when nothing was done.
     */
    private static String claim(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // Records whether the board was already fully claimed before this call, so the all-done
        // bonus is paid once.
        int rex = 0, exp = 0; boolean wasAll = countClaimed(d) == d.quests.size();
        for (GachaStore.Quest q : d.quests) {
            if (!q.done || q.claimed) continue;
            Def def = Quests.def(q.id);
            // Claimed is set on every quest counted here, so a second call finds nothing.
            q.claimed = true;
            rex += REX_PER_QUEST;
            exp += (def == null ? 20 : def.exp());
        }
        // Nothing ready: the refusal sound plays and nothing is saved.
        if (rex == 0) { sound(p, SoundEvents.VILLAGER_NO, 1.0f); return null; }
        // The bonus needs a full board of 5 and every quest claimed by the end of this call.
        // Example: 4 claimed earlier and the last one now pays 15 Rex and its EXP plus 30.
        boolean allNow = !wasAll && countClaimed(d) == d.quests.size() && d.quests.size() == 5;
        if (allNow) exp += ALL_DONE_EXP;
        d.rex += rex;
        p.sendSystemMessage(Component.literal("✦ Claimed: ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("+" + rex + " Rex").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("  +" + exp + " Evanthe EXP").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(allNow ? "  · all quests done today!" : "").withStyle(ChatFormatting.GREEN)));
        sound(p, SoundEvents.PLAYER_LEVELUP, 1.4f);
        // EXP is added after the claim message, so rank-up messages from addExp follow it.
        addExp(p, d, exp);
        GachaStore.save(p.getUUID());
        // Saves first, then syncs the new Rex balance to the HUD.
        Gacha.sync(p);
        return "+" + rex + " Rex  ·  +" + exp + " EXP" + (allNow ? "  ·  all done today!" : "");
    }

    /**
     * Pays every milestone up to the current rank in one go, or plays the refusal sound and
     * returns null if none is pending.
     */
    private static String claimRank(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        int pend = pendingAstral(d);
        if (pend <= 0) { sound(p, SoundEvents.VILLAGER_NO, 1.0f); return null; }
        d.tickets += pend;
        // Rounds the rank down to a multiple of 5. Example: rank 12 sets evClaimed to 10, so 15 is
        // the next milestone to pay.
        d.evClaimed = rank(d.evExp) / RANK_STEP * RANK_STEP;
        GachaStore.save(p.getUUID());
        title(p, Component.literal("+" + pend + " Astral").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.literal("Evanthe rank reward").withStyle(ChatFormatting.LIGHT_PURPLE));
        sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f);
        Gacha.sync(p);
        return "+" + pend + " Astral";
    }

    /** True while the player's play time is under the newcomer window (play time counts ticks). */
    private static boolean newcomerOk(ServerPlayer p) {
        // Ten hours is 10 * 3600 * 20 = 720,000 ticks of PLAY_TIME.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) < NEWCOMER_HOURS * 3600 * 20;
    }

    /** Hands out the Newcomer Pack once per player. */
    private static String newcomer(ServerPlayer p, GachaStore.PlayerData d) {
        // Messages starting with "!" are the refusal strings, like the "!"-prefixed toasts built
        // in action.
        if (d.newcomer) return "!You already got your Newcomer Pack";
        if (!newcomerOk(p)) return "!The Newcomer Pack is for players in their first 10 hours";
        // The flag is set before any items are handed out.
        d.newcomer = true;
        ItemStack[] kit = {new ItemStack(Items.IRON_SWORD), new ItemStack(Items.IRON_PICKAXE),
                new ItemStack(Items.IRON_AXE), new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.SHIELD),
                new ItemStack(Items.LEATHER_HELMET), new ItemStack(Items.LEATHER_CHESTPLATE),
                new ItemStack(Items.LEATHER_LEGGINGS), new ItemStack(Items.LEATHER_BOOTS),
                new ItemStack(Items.BREAD, 32), new ItemStack(Items.TORCH, 32),
                new ItemStack((ItemLike) Items.BED.pick(DyeColor.WHITE)), new ItemStack(Items.OAK_LOG, 16),
                new ItemStack(Items.CRAFTING_TABLE)};
        // Inventory.add shrinks each stack by what it stored; a stack is dropped only when add
        // reports false and items remain.
        for (ItemStack s : kit) {
            // whatever doesn't fit in the inventory drops at the player's feet
            if (!p.getInventory().add(s) && !s.isEmpty()) {
                // Dropped half a block above the player's position, with the pickup delay removed
                // so it can be collected at once.
                ItemEntity ie = new ItemEntity(p.level(), p.getX(), p.getY() + 0.5, p.getZ(), s);
                ie.setNoPickUpDelay();
                p.level().addFreshEntity(ie);
            }
        }
        d.tickets += NEWCOMER_ASTRAL;
        d.rex += NEWCOMER_REX;
        GachaStore.save(p.getUUID());
        sound(p, SoundEvents.PLAYER_LEVELUP, 1.2f);
        p.sendSystemMessage(Component.literal("🎁 Newcomer Pack: iron tools, leather armor, food, torches, a bed, +3 Astral and +100 Rex! Try a Wish (/gacha), then explore with /rtp.")
                .withStyle(ChatFormatting.GOLD));
        return "Newcomer Pack claimed! +3 Astral · +100 Rex";
    }

    /**
     * Spends n * ASTRAL_PRICE Rex; with too little Rex nothing changes and null is returned.
     */
    private static String buy(ServerPlayer p, int n) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        int cost = n * ASTRAL_PRICE;
        // With 150 Rex, buy(p, 1) costs 100 and succeeds, while buy(p, 10) costs 1000 and is
        // refused.
        if (d.rex < cost) {
            p.sendSystemMessage(Component.literal("✦ Not enough Rex: need " + cost + ", you have " + d.rex).withStyle(ChatFormatting.RED));
            sound(p, SoundEvents.VILLAGER_NO, 1.0f);
            return null;
        }
        d.rex -= cost;
        d.tickets += n;
        GachaStore.save(p.getUUID());
        p.sendSystemMessage(Component.literal("✦ Bought " + n + " Astral for " + cost + " Rex  (" + d.tickets + " Astral · " + d.rex + " Rex)").withStyle(ChatFormatting.GOLD));
        sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f);
        Gacha.sync(p);
        return "+" + n + " Astral";
    }

    /** Plain-chat quest board for /quest. */
    private static void showChat(ServerPlayer p) {
        // Read-only: unlike openNpc it never draws quests, so before today's board is taken it
        // only points to the NPC.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        int rank = rank(d.evExp);
        p.sendSystemMessage(Component.literal("⚔ " + title(rank) + " · Evanthe Rank " + rank
                + "  ·  " + expInto(d.evExp) + "/" + expToNext(rank) + " EXP  ·  " + d.rex + " Rex").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Quests kept from a previous day are not listed.
        if (!today().equals(d.questDay)) {
            p.sendSystemMessage(Component.literal("  No quests taken today. Right-click the Quest NPC to take them.").withStyle(ChatFormatting.GRAY));
            return;
        }
        for (GachaStore.Quest q : d.quests) {
            Def def = def(q.id);
            if (def == null) continue;
            int prog = progress(p, q);
            p.sendSystemMessage(Component.literal(q.done ? "  ✔ " : "  ◇ ").withStyle(q.done ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                    .append(Component.literal(def.name()).withStyle(def.color()))
                    .append(Component.literal("  " + def.task() + "  " + prog + "/" + def.target() + (q.claimed ? "  (claimed)" : "")).withStyle(ChatFormatting.GRAY)));
        }
    }

    /** Right-click on the Quest NPC: mod players get the guild screen, others the chest board. */
    public static void onNpc(ServerPlayer p) {
        // Achievements.guild runs on every NPC use, before the client check.
        Achievements.guild(p);
        // canSend reports whether the client registered the GachaPayload channel, which is how a
        // modded client is told apart from a plain one.
        boolean mod = net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, com.lanvanix.skills.gacha.GachaPayload.TYPE);
        if (!mod) {
            // players without the mod get a chat greeting and the chest board
            greet(p);
            openNpc(p);
            return;
        }
        // Modded clients get no chat greeting; the greeting travels inside the guild payload
        // instead.
        sound(p, SoundEvents.VILLAGER_YES, 1.5f);
        sendGuild(p, "home", greetLine(p), null);
    }

    /** Guild screen actions, validated server-side. */
    public static void action(ServerPlayer p, String cmd) {
        // Handles command strings from the guild screen. Every branch answers by sending a fresh
        // guild payload, except spawn and a successful rtp.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        switch (cmd) {
            // Drawing quests is idempotent within a day, so repeated "take" is harmless.
            case "take" -> { takeQuests(p, d); sendGuild(p, "quests", null, null); }
            // A null result from claim becomes a "!"-prefixed refusal toast.
            case "claim" -> { String r = claim(p); sendGuild(p, "quests", null, r == null ? "!Nothing to claim yet" : r); }
            case "rank" -> { String r = claimRank(p); sendGuild(p, "rank", null, r == null ? "!No reward yet" : r); }
            case "newcomer" -> { String r = newcomer(p, d); sendGuild(p, "home", null, r); }
            case "spawn" -> { p.closeContainer(); com.lanvanix.skills.world.Travel.spawn(p, true); }
            // rtpWait gives seconds until the next teleport is allowed. Example: 125 shows "2m
            // 5s"; 45 shows "45s".
            case "rtp" -> { int wait = com.lanvanix.skills.world.Travel.rtpWait(p);
                if (wait > 0) { sendGuild(p, "home", null, "!Explore again in " + (wait >= 60 ? wait / 60 + "m " + wait % 60 + "s" : wait + "s")); }
                else com.lanvanix.skills.world.Travel.rtp(p); }
            case "buy:1" -> { String r = buy(p, 1); sendGuild(p, "shop", null, r == null ? "!Not enough Rex (" + ASTRAL_PRICE + " needed)" : r); }
            case "buy:10" -> { String r = buy(p, 10); sendGuild(p, "shop", null, r == null ? "!Not enough Rex (" + (ASTRAL_PRICE * 10) + " needed)" : r); }
            default -> {
                // Any "open:<page>" switches pages; opening the quests page draws the day's board
                // first, like openNpc.
                if (cmd.startsWith("open:")) {
                    String page = cmd.substring(5);
                    if (page.equals("quests")) takeQuests(p, d);
                    sendGuild(p, page, null, null);
                }
            }
        }
    }

    /**
     * Serialises the player's whole guild state into one JSON object and sends it, so the client
     * screen needs no other state. greet and toast are omitted when null.
     */
    private static void sendGuild(ServerPlayer p, String page, String greet, String toast) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        int rank = rank(d.evExp);
        o.addProperty("page", page);
        if (greet != null) o.addProperty("greet", greet);
        if (toast != null) o.addProperty("toast", toast);
        o.addProperty("rank", rank);
        o.addProperty("title", title(rank));
        // Formatting codes with no colour give null, so white is sent instead.
        Integer tc = rgb(titleColor(rank));
        o.addProperty("titleColor", tc == null ? 0xFFFFFF : tc);
        o.addProperty("into", expInto(d.evExp));
        o.addProperty("need", expToNext(rank));
        o.addProperty("max", rank >= MAX_RANK);
        o.addProperty("rex", d.rex);
        o.addProperty("astral", d.tickets);
        o.addProperty("pending", pendingAstral(d));
        // Same next-milestone rule as openNpc.
        int nextMs = Math.max((d.evClaimed / RANK_STEP + 1) * RANK_STEP, (rank / RANK_STEP + 1) * RANK_STEP);
        o.addProperty("nextMs", nextMs);
        o.addProperty("nextAstral", milestoneAstral(nextMs));
        o.addProperty("price", ASTRAL_PRICE);
        // bpContact from the server settings is passed through unchanged.
        o.addProperty("contact", GachaStore.settings().bpContact);
        o.addProperty("newcomer", !d.newcomer && Quests.newcomerOk(p));   // newcomer pack still claimable?
        o.addProperty("rtpWait", com.lanvanix.skills.world.Travel.rtpWait(p));   // seconds until rtp is ready (0 = ready)
        o.addProperty("hasSpawn", com.lanvanix.skills.world.Travel.hasSpawn());
        long secs = java.time.Duration.between(java.time.ZonedDateTime.now(Gacha.WIB),
                java.time.ZonedDateTime.now(Gacha.WIB).toLocalDate().plusDays(1).atStartOfDay(Gacha.WIB)).getSeconds();
        // Seconds until the next midnight in Gacha.WIB, computed as in openNpc.
        o.addProperty("reset", secs);
        o.addProperty("taken", today().equals(d.questDay));

        int rexReady = 0, expReady = 0;
        com.google.gson.JsonArray qs = new com.google.gson.JsonArray();
        // Quests are listed only when today's board was taken; otherwise the array stays empty and
        // the totals are 0.
        if (today().equals(d.questDay)) for (GachaStore.Quest q : d.quests) {
            Def def = def(q.id);
            if (def == null) continue;
            com.google.gson.JsonObject j = new com.google.gson.JsonObject();
            j.addProperty("name", def.name());
            j.addProperty("task", def.task());
            // Sent as the item's registry id string, for the client to resolve the icon.
            j.addProperty("icon", BuiltInRegistries.ITEM.getKey(def.icon()).toString());
            Integer c = rgb(def.color());
            j.addProperty("color", c == null ? 0xFFFFFF : c);
            j.addProperty("prog", progress(p, q));
            j.addProperty("target", def.target());
            j.addProperty("done", q.done);
            j.addProperty("claimed", q.claimed);
            j.addProperty("exp", def.exp());
            if (q.done && !q.claimed) { rexReady += REX_PER_QUEST; expReady += def.exp(); }
            qs.add(j);
        }
        o.add("quests", qs);
        o.addProperty("rexReady", rexReady);
        o.addProperty("expReady", expReady);
        o.addProperty("rexPer", REX_PER_QUEST);

        // rank reward ladder for the rank page
        com.google.gson.JsonArray titles = new com.google.gson.JsonArray();
        // Fixed ranks at which the title changes, matching the thresholds in title().
        for (int r : new int[]{1, 5, 10, 20, 30, 45, 60, 80, 100}) {
            com.google.gson.JsonObject t2 = new com.google.gson.JsonObject();
            t2.addProperty("rank", r);
            t2.addProperty("name", title(r));
            Integer c = rgb(titleColor(r));
            t2.addProperty("color", c == null ? 0xFFFFFF : c);
            titles.add(t2);
        }
        o.add("titles", titles);

        // Sent on the "guild" channel as a JSON string.
        Gacha.send(p, "guild", o.toString());
    }

    /** Random greeting line for the guild screen. */
    private static String greetLine(ServerPlayer p) {
        // Chooses the same way as greet, but returns the text for the payload instead of chatting
        // and skips the cooldown.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // "All done" means a board taken today with every quest claimed; finished but unclaimed
        // quests still get a hello.
        boolean allDone = today().equals(d.questDay) && !d.quests.isEmpty()
                && countClaimed(d) == d.quests.size();
        String[] pool = allDone ? ALL_DONE : HELLO;
        return String.format(pool[RNG.nextInt(pool.length)], p.getName().getString());
    }

    private static void greet(ServerPlayer p) {
        long now = System.currentTimeMillis();
        // At most one greeting per player per 60,000 ms; extra clicks within that time still open
        // the board but stay silent.
        Long last = LAST_GREET.get(p.getUUID());
        if (last != null && now - last < 60_000) return;   // spam guard
        LAST_GREET.put(p.getUUID(), now);
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        boolean allDone = today().equals(d.questDay) && !d.quests.isEmpty()
                && countClaimed(d) == d.quests.size();
        String[] pool = allDone ? ALL_DONE : HELLO;
        String line = String.format(pool[RNG.nextInt(pool.length)], p.getName().getString());
        p.sendSystemMessage(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("✦ Guild").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
        sound(p, SoundEvents.VILLAGER_YES, 1.5f);
    }

    /** Summons a permanent named mannequin NPC 2 blocks in front of you, facing you. */
    private static int spawnGuild(CommandSourceStack src, String skin) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Only a player can run this, since the position and facing come from them.
        ServerPlayer p = src.getPlayerOrException();
        // The view vector is flattened to horizontal before scaling, so the NPC stands 2 blocks
        // ahead at foot level even when looking up or down.
        Vec3 at = p.position().add(p.getViewVector(1f).multiply(1, 0, 1).normalize().scale(2.0));
        // Adding 180 degrees turns the NPC to face back toward the player.
        float yaw = net.minecraft.util.Mth.wrapDegrees(p.getYRot() + 180f);
        // custom skin if a username is given, the mod's guild skin otherwise
        String profile = (skin != null && !skin.isEmpty())
                ? "{name:\"" + skin.replace("\"", "") + "\"}"
                : "{texture:\"ziellskills:entity/guild\",model:\"slim\"}";
        // The NBT carries NPC_TAG in Tags, so the use-entity callback picks the NPC up with no
        // further setup.
        String nbt = "{profile:" + profile + ""
                + ",CustomName:{text:\"✦ Guild ✦\",color:\"light_purple\",bold:true},CustomNameVisible:1b"
                + ",description:{text:\"⚔ Daily Quests · Right-click\",color:\"gold\"}"
                + ",immovable:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b"
                + ",Tags:[\"" + NPC_TAG + "\"],Rotation:[" + yaw + "f,0f]"
                + ",equipment:{mainhand:{id:\"minecraft:writable_book\",count:1},"       // a quest book, it's a quest NPC
                + "offhand:{id:\"minecraft:lantern\",count:1}}}";
        // Locale.ROOT keeps a dot as the decimal separator, so the coordinates parse on servers
        // whose default locale writes commas.
        String cmd = String.format(java.util.Locale.ROOT, "summon minecraft:mannequin %.2f %.2f %.2f %s",
                at.x, at.y, at.z, nbt);
        // The summon runs with owner permission, so it works however the caller's own permission
        // level compares.
        src.getServer().getCommands().performPrefixedCommand(
                src.withPermission(net.minecraft.server.permissions.LevelBasedPermissionSet.OWNER), cmd);
        src.sendSuccess(() -> Component.literal(
                "✦ Guild NPC spawned. It never moves and can't be hurt. Right-click it for quests. "
                        + "Remove: look at it + /quest npc remove, then /kill it."), true);
        return 1;
    }

    // ------- init: NPC interaction, tick, commands -------

    public static void init() {
        // right-click on an entity tagged as the Quest NPC opens the board
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only tagged entities are handled; all others pass on to vanilla handling.
            if (!entity.entityTags().contains(NPC_TAG)) return InteractionResult.PASS;
            // The client side also reports SUCCESS, so it does not run its own interaction with
            // the NPC.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // The callback fires for each hand; only the main hand opens the board, while the off
            // hand still returns SUCCESS and so does nothing else.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) onNpc(sp);
            return InteractionResult.SUCCESS;
        });

        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Quest checks run when the tick count mod 20 is 7, so once per second.
            int now = s.getTickCount();
            if (now % 20 == 7) {
                for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                    // The catch keeps one player's failure from stopping the checks for the
                    // others.
                    try { tick(p); } catch (Exception e) { LanvanixSkills.LOGGER.error("Lanvanix quests tick", e); }
                }
            }
            // Treasure gets its own call on every tick, not only on the quest second.
            Treasure.serverTick(s);
        });
        // Initialises the other subsystems that share this tick and command setup.
        Treasure.init();
        Treasure.initDrops();
        Guidebook.init();
        Wanderers.init();
        Achievements.init();
        Arena.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            // Admin branches require gamemaster permission; bare /quest and bare /rex are open to
            // every player.
            Predicate<CommandSourceStack> op = src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            // /quest with no subcommand shows progress in chat; npc, reroll, complete, rank and
            // treasure are the admin branches.
            dispatcher.register(Commands.literal("quest")
                    // /quest with no sub-command = quest progress in chat
                    .executes(ctx -> { showChat(ctx.getSource().getPlayerOrException()); return 1; })
                    .then(Commands.literal("npc")
                    .requires(op)
                    // /quest npc spawn [skin] — summon a permanent NPC in front of you
                    .then(Commands.literal("spawn")
                            .executes(ctx -> spawnGuild(ctx.getSource(), null))
                            .then(Commands.argument("skin", com.mojang.brigadier.arguments.StringArgumentType.word())
                                    .executes(ctx -> spawnGuild(ctx.getSource(),
                                            com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "skin")))))
                    .then(Commands.literal("set").executes(ctx -> npc(ctx.getSource(), true)))
                    .then(Commands.literal("remove").executes(ctx -> npc(ctx.getSource(), false))))
                    .then(Commands.literal("reroll").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .executes(ctx -> {
                                        // Reroll for another player.
                                        ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                        // Clearing questDay defeats the same-day guard in
                                        // takeQuests. The quests list is emptied first, so no
                                        // leftovers are paid out.
                                        d.questDay = "";
                                        d.quests = new ArrayList<>();
                                        takeQuests(t, d);
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                "New quests for " + t.getName().getString()), true);
                                        return 1;
                                    })))
                    .then(Commands.literal("complete").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .executes(ctx -> {
                                        ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                        // Marks every quest done, including old ones, without
                                        // rewards. The tick then skips them, so no completion
                                        // popups appear.
                                        for (GachaStore.Quest q : d.quests) q.done = true;
                                        GachaStore.save(t.getUUID());
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                "All quests of " + t.getName().getString() + " marked done"), true);
                                        return 1;
                                    })))
                    // admin: set a player's Evanthe rank directly
                    .then(Commands.literal("rank").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("rank", IntegerArgumentType.integer(1, MAX_RANK))
                                            .executes(ctx -> {
                                                ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                                int r = IntegerArgumentType.getInteger(ctx, "rank");
                                                GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                // Sums the cost of every rank below r, so the player
                                                // lands exactly at the start of rank r. Example:
                                                // rank 3 sets 100 + 130 = 230 EXP.
                                                int exp = 0;
                                                for (int i = 1; i < r; i++) exp += expToNext(i);
                                                d.evExp = exp;
                                                // evClaimed only moves down. Lowering rank 20 to 12
                                                // with evClaimed 20 gives 10; raising the rank
                                                // leaves it, so the milestones passed become
                                                // pending.
                                                d.evClaimed = Math.min(d.evClaimed, r / RANK_STEP * RANK_STEP);
                                                GachaStore.save(t.getUUID());
                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                        t.getName().getString() + " is now Evanthe Rank " + r), true);
                                                return 1;
                                            }))))
                    // admin: drop a treasure chest near you
                    .then(Commands.literal("treasure").requires(op)
                            .executes(ctx -> {
                                ServerPlayer p = ctx.getSource().getPlayerOrException();
                                // Returns null when no spot was found, which the reply reports.
                                String where = Treasure.spawnNear(p, true);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        where == null ? "No good spot found, try again"
                                                : "Treasure chest placed at " + where), false);
                                return 1;
                            })));

            // /rex shows the balance; its give, take, set, reward and astral branches are admin
            // only.
            dispatcher.register(Commands.literal("rex")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
                        p.sendSystemMessage(Component.literal("✦ You have " + d.rex + " Rex")
                                .withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("  (" + ASTRAL_PRICE + " Rex = 1 Astral at the Quest NPC)")
                                        .withStyle(ChatFormatting.GRAY)));
                        return 1;
                    })
                    .then(Commands.literal("give").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1_000_000))
                                            .executes(ctx -> rexAdmin(ctx.getSource(),
                                                    EntityArgument.getPlayer(ctx, "player"),
                                                    IntegerArgumentType.getInteger(ctx, "amount"), 0)))))
                    .then(Commands.literal("take").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1_000_000))
                                            .executes(ctx -> rexAdmin(ctx.getSource(),
                                                    EntityArgument.getPlayer(ctx, "player"),
                                                    IntegerArgumentType.getInteger(ctx, "amount"), 1)))))
                    // set the balance absolutely
                    .then(Commands.literal("set").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1_000_000))
                                            .executes(ctx -> rexAdmin(ctx.getSource(),
                                                    EntityArgument.getPlayer(ctx, "player"),
                                                    IntegerArgumentType.getInteger(ctx, "amount"), 2)))))
                    // admin: Rex reward for an achievement, with a chat line naming it
                    .then(Commands.literal("reward").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100_000))
                                            .then(Commands.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                                        int n = IntegerArgumentType.getInteger(ctx, "amount");
                                                        // word() arguments cannot hold spaces, so
                                                        // underscores in the name become spaces for display.
                                                        String name = com.mojang.brigadier.arguments.StringArgumentType
                                                                .getString(ctx, "name").replace('_', ' ');
                                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                        // addRex does not save, so the save right after it
                                                        // is required.
                                                        Quests.addRex(t, d, n, name);
                                                        GachaStore.save(t.getUUID());
                                                        t.sendSystemMessage(Component.literal("✦ Achievement reward: ")
                                                                .withStyle(ChatFormatting.GOLD)
                                                                .append(Component.literal("+" + n + " Rex")
                                                                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                                                                .append(Component.literal("  (" + name + ")").withStyle(ChatFormatting.GRAY)));
                                                        return 1;
                                                    })))))
                    // admin: Astral reward for an achievement, same style
                    .then(Commands.literal("astral").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1000))
                                            .then(Commands.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                                        int n = IntegerArgumentType.getInteger(ctx, "amount");
                                                        String name = com.mojang.brigadier.arguments.StringArgumentType
                                                                .getString(ctx, "name").replace('_', ' ');
                                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                        // Tickets are added straight to the store; unlike
                                                        // Rex there is no overlay, only the chat message and
                                                        // a sound.
                                                        d.tickets += n;
                                                        GachaStore.save(t.getUUID());
                                                        Gacha.sync(t);
                                                        t.sendSystemMessage(Component.literal("✦ Achievement reward: ")
                                                                .withStyle(ChatFormatting.GOLD)
                                                                .append(Component.literal("+" + n + " Astral")
                                                                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                                                                .append(Component.literal("  (" + name + ")").withStyle(ChatFormatting.GRAY)));
                                                        Quests.sound(t, SoundEvents.PLAYER_LEVELUP, 1.4f);
                                                        return 1;
                                                    })))))
                    );
        });
    }

    private static int rexAdmin(CommandSourceStack src, ServerPlayer t, int n, int mode) {
        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
        // Mode 0 adds, mode 1 subtracts and floors at 0, and mode 2 sets the balance. Example: 30
        // Rex minus 50 gives 0.
        d.rex = mode == 0 ? d.rex + n : mode == 1 ? Math.max(0, d.rex - n) : n;
        GachaStore.save(t.getUUID());
        Gacha.sync(t);
        src.sendSuccess(() -> Component.literal(t.getName().getString() + " now has " + d.rex + " Rex"), true);
        return 1;
    }

    private static int npc(CommandSourceStack src, boolean set) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Targets the entity the player is looking at rather than taking it as an argument.
        ServerPlayer p = src.getPlayerOrException();
        // pick the living non-player entity along the view line, up to 6 blocks away
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1f).scale(6.0));
        // The player's box stretched along the view direction, padded by 1 block, limits which
        // entities the ray test examines.
        net.minecraft.world.phys.AABB box = p.getBoundingBox().expandTowards(p.getViewVector(1f).scale(6.0)).inflate(1.0);
        // The last argument is a squared distance: 36 means 6 blocks. Players and dead entities
        // are filtered out.
        net.minecraft.world.phys.EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end, box,
                e -> !(e instanceof Player) && e.isAlive(), 36.0);
        if (hit == null) {
            src.sendFailure(Component.literal("Look at the entity (max 6 blocks) and run the command again."));
            return 0;
        }
        Entity e = hit.getEntity();
        if (set) {
            // Setting adds the tag, makes the entity invulnerable and, for mobs, stops despawning.
            e.addTag(NPC_TAG);
            e.setPermanentlyInvulnerable(true);
            if (e instanceof net.minecraft.world.entity.Mob m) m.setPersistenceRequired();
            src.sendSuccess(() -> Component.literal("This " + e.getType().getDescription().getString()
                    + " is now the Quest NPC. Right-click it to open the quests."), true);
        } else {
            // Removing drops the tag and invulnerability; the persistence set by "set" stays.
            e.removeTag(NPC_TAG);
            e.setPermanentlyInvulnerable(false);
            src.sendSuccess(() -> Component.literal("Quest NPC removed from this entity."), true);
        }
        return 1;
    }

    // ------- UI helpers -------

    public static Integer rgb(ChatFormatting c) {
        // TextColor.fromLegacyFormat gives null for formatting codes with no colour, so callers
        // substitute white.
        TextColor t = TextColor.fromLegacyFormat(c);
        return t == null ? null : t.getValue();
    }

    static net.minecraft.network.chat.MutableComponent t(String s, ChatFormatting c) {
        return Component.literal(s).withStyle(c);
    }

    private static ItemStack glass(Item pane) {
        ItemStack s = new ItemStack(pane);
        // A single-space name makes the frame panes show an almost empty tooltip.
        s.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return s;
    }

    private static ItemStack glint(ItemStack s) {
        // Forces the glint through the item component, without any enchantment.
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /** ■■■■□□□□□□ style progress bar. */
    static String bar(int v, int max) {
        // Ten cells, each 10 percent of max, rounded. Example: 3 of 8 is 3.75 and rounds to 4
        // filled cells. max of 0 or less shows a full bar.
        int n = max <= 0 ? 10 : Math.round(10f * Math.min(1f, (float) v / max));
        return "■".repeat(n) + "□".repeat(10 - n);
    }

    static void title(ServerPlayer p, Component title, Component sub) {
        // Timings are in ticks: 6 fade-in, 50 stay, 16 fade-out. The subtitle is sent before the
        // title so both show together.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(6, 50, 16));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(sub));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(title));
    }

    static void sound(ServerPlayer p, net.minecraft.sounds.SoundEvent e, float pitch) {
        // Sent only to this player at their own position, with volume 0.8 and a random seed, so no
        // one nearby hears it.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                Holder.direct(e), SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), 0.8f, pitch, RNG.nextLong()));
    }
}
