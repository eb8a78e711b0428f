// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The entity types, registered in BuiltInRegistries.ENTITY_TYPE when this class loads (Bootstrap loads it).
// Plain mobs are plain subclasses: monsters are Monster (an Enemy), animals and golems PathfinderMob.
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType.Builder;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

public final class EntityTypes {
    private EntityTypes() {}

    // monsters
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6f, 1.95f, 20, 3);
    public static final EntityType<Monster> HUSK = monster("husk", 0.6f, 1.95f, 20, 3);
    public static final EntityType<Monster> DROWNED = monster("drowned", 0.6f, 1.95f, 20, 3);
    public static final EntityType<Monster> ZOMBIE_VILLAGER = monster("zombie_villager", 0.6f, 1.95f, 20, 3);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6f, 1.99f, 20, 2);
    public static final EntityType<Monster> STRAY = monster("stray", 0.6f, 1.99f, 20, 2);
    public static final EntityType<Monster> BOGGED = monster("bogged", 0.6f, 1.99f, 16, 2);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4f, 0.9f, 16, 2);
    public static final EntityType<Monster> CAVE_SPIDER = monster("cave_spider", 0.7f, 0.5f, 12, 2);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6f, 1.7f, 20, 2);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6f, 2.9f, 40, 7);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6f, 1.95f, 26, 2);
    public static final EntityType<Monster> PILLAGER = monster("pillager", 0.6f, 1.95f, 24, 5);
    public static final EntityType<Monster> VINDICATOR = monster("vindicator", 0.6f, 1.95f, 24, 5);
    public static final EntityType<Monster> SILVERFISH = monster("silverfish", 0.4f, 0.3f, 8, 1);
    public static final EntityType<Monster> WARDEN = monster("warden", 0.9f, 2.9f, 500, 30);
    public static final EntityType<Monster> WITHER = monster("wither", 0.9f, 3.5f, 300, 2);
    public static final EntityType<Monster> ELDER_GUARDIAN = monster("elder_guardian", 2.0f, 2.0f, 80, 8);
    // hostile, but not Monster in the game
    public static final EntityType<EnemyMob> SLIME = enemy("slime", 1.04f, 1.04f, 4);
    public static final EntityType<EnemyMob> PHANTOM = enemy("phantom", 0.9f, 0.5f, 20);
    public static final EntityType<EnemyMob> ENDER_DRAGON = enemy("ender_dragon", 16.0f, 8.0f, 200);
    // animals and golems
    public static final EntityType<PathfinderMob> PIG = creature("pig", 0.9f, 0.9f, 10);
    public static final EntityType<PathfinderMob> COW = creature("cow", 0.9f, 1.4f, 10);
    public static final EntityType<PathfinderMob> MOOSHROOM = creature("mooshroom", 0.9f, 1.4f, 10);
    public static final EntityType<PathfinderMob> SHEEP = creature("sheep", 0.9f, 1.3f, 8);
    public static final EntityType<PathfinderMob> CHICKEN = creature("chicken", 0.4f, 0.7f, 4);
    public static final EntityType<PathfinderMob> RABBIT = creature("rabbit", 0.49f, 0.6f, 3);
    public static final EntityType<PathfinderMob> IRON_GOLEM = EntityType.register("iron_golem",
            Builder.<PathfinderMob>of((t, l) -> new PathfinderMob(t, l) {}).sized(1.4f, 2.7f)
                    .attribute(Attributes.MAX_HEALTH, 100).attribute(Attributes.ATTACK_DAMAGE, 15));
    public static final EntityType<CopperGolem> COPPER_GOLEM = EntityType.register("copper_golem",
            Builder.of(CopperGolem::new).sized(0.49f, 0.98f).attribute(Attributes.MAX_HEALTH, 12));
    public static final EntityType<HappyGhast> HAPPY_GHAST = EntityType.register("happy_ghast",
            Builder.of(HappyGhast::new).sized(4.0f, 4.0f).eyeHeight(2.6f)
                    .attribute(Attributes.MAX_HEALTH, 20).attribute(Attributes.FLYING_SPEED, 0.05));
    // villagers
    public static final EntityType<Villager> VILLAGER = EntityType.register("villager",
            Builder.of(Villager::new).sized(0.6f, 1.95f).eyeHeight(1.62f));
    /**
     * The wandering trader here is an anonymous AbstractVillager whose updateTrades does nothing,
     * so it never gets offers; in the game it is its own WanderingTrader class and fills its
     * offers from its trade lists.
     */
    public static final EntityType<AbstractVillager> WANDERING_TRADER = EntityType.register("wandering_trader",
            Builder.<AbstractVillager>of((t, l) -> new AbstractVillager(t, l) {
                @Override protected void updateTrades() {}
            }).sized(0.6f, 1.95f).eyeHeight(1.62f));
    // decoration, items, effects, projectiles
    public static final EntityType<ArmorStand> ARMOR_STAND = EntityType.register("armor_stand",
            Builder.of(ArmorStand::new).sized(0.5f, 1.975f).eyeHeight(1.7775f));
    public static final EntityType<Mannequin> MANNEQUIN = EntityType.register("mannequin",
            Builder.of(Mannequin::new).sized(0.6f, 1.8f).eyeHeight(1.62f));
    public static final EntityType<ItemEntity> ITEM = EntityType.register("item",
            Builder.<ItemEntity>of(ItemEntity::new).sized(0.25f, 0.25f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = EntityType.register("lightning_bolt",
            Builder.of(LightningBolt::new).sized(0f, 0f));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = EntityType.register("block_display",
            Builder.of(Display.BlockDisplay::new).sized(0f, 0f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = EntityType.register("item_display",
            Builder.of(Display.ItemDisplay::new).sized(0f, 0f));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = EntityType.register("text_display",
            Builder.of(Display.TextDisplay::new).sized(0f, 0f));
    public static final EntityType<Arrow> ARROW = EntityType.register("arrow",
            Builder.<Arrow>of(Arrow::new).sized(0.5f, 0.5f).eyeHeight(0.13f));
    public static final EntityType<ThrownTrident> TRIDENT = EntityType.register("trident",
            Builder.<ThrownTrident>of(ThrownTrident::new).sized(0.5f, 0.5f).eyeHeight(0.13f));
    public static final EntityType<FishingHook> FISHING_BOBBER = EntityType.register("fishing_bobber",
            Builder.<FishingHook>of(FishingHook::new).sized(0.25f, 0.25f));

    /**
     * Each monster here is a bare anonymous Monster with only a size, a max health and an attack
     * damage; in the game each of these mobs has its own class with its own behaviour.
     */
    private static EntityType<Monster> monster(String id, float w, float h, double health, double attack) {
        return EntityType.register(id, Builder.<Monster>of((t, l) -> new Monster(t, l) {}).sized(w, h)
                .attribute(Attributes.MAX_HEALTH, health).attribute(Attributes.ATTACK_DAMAGE, attack));
    }

    private static EntityType<EnemyMob> enemy(String id, float w, float h, double health) {
        return EntityType.register(id, Builder.of(EnemyMob::new).sized(w, h).attribute(Attributes.MAX_HEALTH, health));
    }

    /**
     * Every creature gets the same movement speed of 0.25 here, unlike the game, where for example
     * cows use 0.2, sheep 0.23 and rabbits 0.3.
     */
    private static EntityType<PathfinderMob> creature(String id, float w, float h, double health) {
        return EntityType.register(id, Builder.<PathfinderMob>of((t, l) -> new PathfinderMob(t, l) {}).sized(w, h)
                .attribute(Attributes.MAX_HEALTH, health).attribute(Attributes.MOVEMENT_SPEED, 0.25));
    }

    /** A hostile mob that the game does not count as a Monster (slime, phantom, ender dragon). */
    public static final class EnemyMob extends Mob implements Enemy {
        EnemyMob(EntityType<EnemyMob> type, Level level) { super(type, level); }
    }
}
