// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The statistic types and the custom statistic ids the mod reads.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    /**
     * These stat types are built directly, unlike the game, which registers each one in
     * BuiltInRegistries.STAT_TYPE.
     */
    public static final StatType<Identifier> CUSTOM = new StatType<>(Identifier.withDefaultNamespace("custom"), id -> id);
    public static final StatType<Block> BLOCK_MINED = new StatType<>(Identifier.withDefaultNamespace("mined"), b -> BuiltInRegistries.BLOCK.getKey(b));
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>(Identifier.withDefaultNamespace("crafted"), i -> BuiltInRegistries.ITEM.getKey(i));
    public static final StatType<Item> ITEM_USED = new StatType<>(Identifier.withDefaultNamespace("used"), i -> BuiltInRegistries.ITEM.getKey(i));
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>(Identifier.withDefaultNamespace("killed"), t -> BuiltInRegistries.ENTITY_TYPE.getKey(t));

    /**
     * These are plain identifiers, unlike the game, which registers each custom id in
     * BuiltInRegistries.CUSTOM_STAT with a formatter.
     */
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");
    public static final Identifier TRADED_WITH_VILLAGER = Identifier.withDefaultNamespace("traded_with_villager");
    public static final Identifier ANIMALS_BRED = Identifier.withDefaultNamespace("animals_bred");
    public static final Identifier FISH_CAUGHT = Identifier.withDefaultNamespace("fish_caught");
    public static final Identifier ENCHANT_ITEM = Identifier.withDefaultNamespace("enchant_item");
    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier CROUCH_ONE_CM = Identifier.withDefaultNamespace("crouch_one_cm");
    public static final Identifier SWIM_ONE_CM = Identifier.withDefaultNamespace("swim_one_cm");
    public static final Identifier WALK_ON_WATER_ONE_CM = Identifier.withDefaultNamespace("walk_on_water_one_cm");
    public static final Identifier WALK_UNDER_WATER_ONE_CM = Identifier.withDefaultNamespace("walk_under_water_one_cm");
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    public static final Identifier SLEEP_IN_BED = Identifier.withDefaultNamespace("sleep_in_bed");
    public static final Identifier PLAY_NOTEBLOCK = Identifier.withDefaultNamespace("play_noteblock");
    public static final Identifier BELL_RING = Identifier.withDefaultNamespace("bell_ring");
    public static final Identifier MOB_KILLS = Identifier.withDefaultNamespace("mob_kills");

    private Stats() {}
}
