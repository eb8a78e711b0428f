// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The spawn group of an entity type (EntityType.getCategory picks it by the type's id).
package net.minecraft.world.entity;

import java.util.Set;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;

    private static final Set<String> MONSTERS = Set.of("zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray",
            "bogged", "wither_skeleton", "creeper", "spider", "cave_spider", "enderman", "endermite", "silverfish", "witch",
            "slime", "magma_cube", "phantom", "blaze", "ghast", "piglin", "piglin_brute", "zombified_piglin", "hoglin", "zoglin",
            "warden", "pillager", "vindicator", "evoker", "illusioner", "ravager", "vex", "guardian", "elder_guardian",
            "shulker", "breeze", "creaking", "giant", "wither", "ender_dragon");
    private static final Set<String> CREATURES = Set.of("cow", "mooshroom", "pig", "sheep", "chicken", "horse", "donkey",
            "mule", "llama", "trader_llama", "wolf", "cat", "ocelot", "fox", "rabbit", "bee", "wandering_trader", "goat",
            "panda", "polar_bear", "parrot", "turtle", "frog", "camel", "armadillo", "sniffer", "strider", "happy_ghast",
            "skeleton_horse", "zombie_horse");
    private static final Set<String> WATER_AMBIENT_MOBS = Set.of("cod", "salmon", "tropical_fish", "pufferfish", "tadpole");

    /** The group of the entity type with this id path (vanilla's assignment). */
    static MobCategory forType(String path) {
        if (MONSTERS.contains(path)) return MONSTER;
        if (CREATURES.contains(path)) return CREATURE;
        if (WATER_AMBIENT_MOBS.contains(path)) return WATER_AMBIENT;
        switch (path) {
            case "bat": return AMBIENT;
            case "squid": case "dolphin": return WATER_CREATURE;
            case "glow_squid": return UNDERGROUND_WATER_CREATURE;
            case "axolotl": return AXOLOTLS;
            default: return MISC;
        }
    }
}
