/*
 * Gives every custom enchantment its effect by hooking Fabric server events in init: after damage,
 * allow damage, after death, after a block break, and a tick callback that fires once per second.
 * Each handler reads levels through level, armor or armorTotal, turns them into a chance with
 * roll, and applies vanilla effects looked up by id. State shared across calls is the two
 * per-player cooldown maps keyed by UUID and holding game time, the quarrying re-entry flag, and
 * the SMELT table.
 */
package com.lanvanix.skills.enchant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * All the custom enchantments and their effects.
 *
 * The effects are implemented as plain server-side events:
 *   - after damage: weapon procs (melee and projectile), armor reactions
 *     against attackers, and low-health crisis effects
 *   - before damage: fall damage cancelling (Cushion)
 *   - after death: on-kill rewards for the killer
 *   - once per second: passive armor and tool effects
 *   - after a block break: Quarry, Greenthumb, Treasure Hunter,
 *     Furnace Touch and Magnet Hands
 */
public final class ZEnchants {
    private ZEnchants() {}

    /**
     * All keys share the ziellskills namespace; level compares an item's enchantments against
     * these keys, so an enchantment with any other id never matches.
     */
    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT,
                Identifier.fromNamespaceAndPath("ziellskills", id));
    }

    /**
     * Melee keys, read from the attacker's main-hand item in afterDamage; Second Wind and Glutton
     * are read from the killer's main hand in afterDeath.
     */
    static final ResourceKey<Enchantment> VAMPIRIC    = key("vampiric");
    static final ResourceKey<Enchantment> STORMCALLER = key("stormcaller");
    static final ResourceKey<Enchantment> VENOM       = key("venom");
    static final ResourceKey<Enchantment> FROSTBITE   = key("frostbite");
    static final ResourceKey<Enchantment> BLINDING    = key("blinding");
    static final ResourceKey<Enchantment> WITHERING   = key("withering");
    static final ResourceKey<Enchantment> UPPERCUT    = key("uppercut");
    static final ResourceKey<Enchantment> BERSERKER   = key("berserker");
    static final ResourceKey<Enchantment> SWIFTBLADE  = key("swiftblade");
    static final ResourceKey<Enchantment> SECOND_WIND = key("second_wind");
    static final ResourceKey<Enchantment> GLUTTON     = key("glutton");

    /**
     * Read from the main-hand item when the damage came through a projectile rather than directly
     * from the attacker.
     */
    static final ResourceKey<Enchantment> POISON_TIP    = key("poison_tip");
    static final ResourceKey<Enchantment> THUNDER_ARROW = key("thunder_arrow");
    static final ResourceKey<Enchantment> FROST_ARROW   = key("frost_arrow");

    /**
     * Read with armorTotal, so levels on all four armor pieces add up.
     */
    static final ResourceKey<Enchantment> THORNY_VINES = key("thorny_vines");
    static final ResourceKey<Enchantment> FROST_GUARD  = key("frost_guard");
    static final ResourceKey<Enchantment> MOLTEN_HIDE  = key("molten_hide");

    /**
     * Each read from one slot: Toughskin and Shadowstep from the legs, Guardian Angel from the
     * chest, Cushion from the feet.
     */
    static final ResourceKey<Enchantment> TOUGHSKIN      = key("toughskin");
    static final ResourceKey<Enchantment> GUARDIAN_ANGEL = key("guardian_angel");
    static final ResourceKey<Enchantment> SHADOWSTEP     = key("shadowstep");
    static final ResourceKey<Enchantment> CUSHION        = key("cushion");

    /**
     * Refreshed by passives: Owl Eyes and Gills on the head, Springy and Swift Feet on the feet,
     * Fireproof on the chest, and Busy Bee on the main-hand item.
     */
    static final ResourceKey<Enchantment> OWL_EYES   = key("owl_eyes");
    static final ResourceKey<Enchantment> GILLS      = key("gills");
    static final ResourceKey<Enchantment> SPRINGY    = key("springy");
    static final ResourceKey<Enchantment> SWIFT_FEET = key("swift_feet");
    static final ResourceKey<Enchantment> FIREPROOF  = key("fireproof");
    static final ResourceKey<Enchantment> BUSY_BEE   = key("busy_bee");

    /**
     * Read from the main-hand tool in afterBreak.
     */
    static final ResourceKey<Enchantment> QUARRY         = key("quarry");
    static final ResourceKey<Enchantment> MAGNET_HANDS   = key("magnet_hands");
    static final ResourceKey<Enchantment> FURNACE_TOUCH  = key("furnace_touch");
    static final ResourceKey<Enchantment> TREASURE_HUNTER = key("treasure_hunter");
    static final ResourceKey<Enchantment> GREENTHUMB     = key("greenthumb");

    /**
     * Game time of the last trigger per player UUID; Stormcaller and Thunder Arrow both use
     * LIGHTNING_COOLDOWN, so they share one cooldown.
     */
    private static final Map<UUID, Long> LIGHTNING_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> ANGEL_COOLDOWN = new HashMap<>();

    /** Enchantment level on this item (matched by holder key), 0 if absent. */
    public static int level(ItemStack stack, ResourceKey<Enchantment> ench) {
        // Null, empty or unenchanted stacks give 0. Otherwise the keys are scanned and the level
        // of the first holder matching the key is returned.
        if (stack == null || stack.isEmpty() || !stack.isEnchanted()) return 0;
        ItemEnchantments enchantments = stack.getEnchantments();
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.is(ench)) return enchantments.getLevel(holder);
        }
        return 0;
    }

    private static int armor(LivingEntity entity, EquipmentSlot slot, ResourceKey<Enchantment> ench) {
        return level(entity.getItemBySlot(slot), ench);
    }

    /**
     * Example: a level 2 helmet plus level 1 boots gives 3, so Thorny Vines rolls at 0.06 * 3 =
     * 18%.
     */
    private static int armorTotal(LivingEntity entity, ResourceKey<Enchantment> ench) {
        return armor(entity, EquipmentSlot.HEAD, ench)
                + armor(entity, EquipmentSlot.CHEST, ench)
                + armor(entity, EquipmentSlot.LEGS, ench)
                + armor(entity, EquipmentSlot.FEET, ench);
    }

    // -- CHANCE ROLLS --------------------------------------------

    /** Chance roll using the entity's random source. */
    private static boolean roll(LivingEntity entity, double chance) {
        // nextFloat is in [0, 1), so a chance of 0 or less never succeeds and one of 1 or more
        // always does. Vampiric at level 7 gives 1.05, which always procs.
        return chance > 0 && entity.getRandom().nextFloat() < chance;
    }

    // -- MOB EFFECTS -----------

    private static Holder<MobEffect> effect(String id) {
        // Looked up by vanilla id on every call; an unknown id yields null, which give and passive
        // skip without error.
        return BuiltInRegistries.MOB_EFFECT
                .get(Identifier.fromNamespaceAndPath("minecraft", id))
                .map(h -> (Holder<MobEffect>) h)
                .orElse(null);
    }

    /** Applies a regular vanilla effect, if the effect id exists. */
    private static void give(LivingEntity target, String effectId, int ticks, int amplifier) {
        Holder<MobEffect> e = effect(effectId);
        if (e != null) target.addEffect(new MobEffectInstance(e, ticks, amplifier));
    }

    /** Applies an ambient effect without visible particles. */
    private static void passive(LivingEntity target, String effectId, int ticks, int amplifier) {
        Holder<MobEffect> e = effect(effectId);
        // The ambient flag is true and particles are off, so the refreshed effects show no swirl.
        if (e != null) target.addEffect(new MobEffectInstance(e, ticks, amplifier, true, false));
    }

    /** Summons lightning on the target, with a 3 second cooldown per player. */
    private static void lightning(ServerPlayer owner, LivingEntity target) {
        // 60 ticks is 3 seconds at 20 ticks per second. After a trigger at tick 1000, a call at
        // 1059 is skipped and one at 1060 goes through. The time is recorded before the bolt is
        // built, so a failed type lookup still uses up the cooldown.
        long now = owner.level().getGameTime();
        Long last = LIGHTNING_COOLDOWN.get(owner.getUUID());
        if (last != null && now - last < 60) return;
        LIGHTNING_COOLDOWN.put(owner.getUUID(), now);
        // Callers come only from server-side events, so the victim's level is a ServerLevel here.
        ServerLevel level = (ServerLevel) target.level();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getValue(Identifier.fromNamespaceAndPath("minecraft", "lightning_bolt"));
        if (type == null) return;
        Entity e = type.create(level, EntitySpawnReason.TRIGGERED);
        if (e instanceof LightningBolt bolt) {
            bolt.setPos(target.getX(), target.getY(), target.getZ());
            // Credits the bolt to the player who triggered it.
            bolt.setCause(owner);
            level.addFreshEntity(bolt);
        }
    }

    // == INIT ============================================================

    public static void init() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register(ZEnchants::afterDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ZEnchants::allowDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(ZEnchants::afterDeath);
        // Block breaks reach afterBreak only when both the player and the level are server-side.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                afterBreak(sl, sp, pos, state);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs passives once every 20 ticks. Every passive duration is at least 40 ticks, so
            // an effect is renewed before it can lapse.
            if (server.getTickCount() % 20 != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) passives(p);
        });
    }

    // -- AFTER HIT ------------------------------------------

    private static void afterDamage(LivingEntity victim, DamageSource source, float base, float taken, boolean blocked) {
        // nothing dealt or blocked -> no procs
        if (taken <= 0 || blocked) return;

        // Effects from the attacker's weapon
        if (source.getEntity() instanceof ServerPlayer attacker && victim != attacker) {
            // The main-hand item is used even for projectiles, so projectile enchantments count
            // only if the bow or crossbow is in the main hand when the hit lands.
            ItemStack weapon = attacker.getMainHandItem();
            // For a projectile hit, the direct entity is the projectile itself, not the player, so
            // the else branch runs.
            boolean melee = source.getDirectEntity() == attacker;

            if (melee) {
                int l;
                // Vampiric level 2: a 30% chance to heal max(1, taken * 0.5), so 6 damage dealt
                // heals 3.
                if ((l = level(weapon, VAMPIRIC)) > 0 && roll(attacker, 0.15 * l))
                    attacker.heal(Math.max(1f, taken * 0.25f * l));
                // Stormcaller is subject to lightning's shared 3-second cooldown, so a successful
                // roll can still produce no bolt.
                if ((l = level(weapon, STORMCALLER)) > 0 && roll(attacker, 0.04 * l))
                    lightning(attacker, victim);
                // Duration grows with level: at level 3 it is 60 + 60 = 120 ticks, or 6 seconds of
                // Poison I.
                if ((l = level(weapon, VENOM)) > 0 && roll(attacker, 0.15 * l))
                    give(victim, "poison", 60 + 20 * l, 0);
                if ((l = level(weapon, FROSTBITE)) > 0 && roll(attacker, 0.15 * l))
                    give(victim, "slowness", 60, l - 1);
                if ((l = level(weapon, BLINDING)) > 0 && roll(attacker, 0.10 * l))
                    give(victim, "blindness", 60, 0);
                if ((l = level(weapon, WITHERING)) > 0 && roll(attacker, 0.10 * l))
                    give(victim, "wither", 60, l - 1);
                // The upward push grows with level: level 2 adds 0.35 + 0.4 = 0.75 to vertical
                // velocity.
                if ((l = level(weapon, UPPERCUT)) > 0 && roll(attacker, 0.10 * l))
                    victim.push(0, 0.35 + 0.2 * l, 0);
                // Berserker and Swiftblade buff the attacker rather than the victim.
                if ((l = level(weapon, BERSERKER)) > 0 && roll(attacker, 0.10 * l))
                    give(attacker, "strength", 100, 0);
                if ((l = level(weapon, SWIFTBLADE)) > 0 && roll(attacker, 0.12 * l))
                    give(attacker, "speed", 80, 0);
            } else {
                // Projectile: Poison Tip / Thunder Arrow / Frost Arrow
                int l;
                // Projectile durations are fixed at 80 ticks; only Frost Arrow's amplifier scales
                // with level.
                if ((l = level(weapon, POISON_TIP)) > 0 && roll(attacker, 0.20 * l))
                    give(victim, "poison", 80, 0);
                if ((l = level(weapon, THUNDER_ARROW)) > 0 && roll(attacker, 0.08 * l))
                    lightning(attacker, victim);
                if ((l = level(weapon, FROST_ARROW)) > 0 && roll(attacker, 0.25 * l))
                    give(victim, "slowness", 80, l - 1);
            }
        }

        // Armor reactions: the attacker of a player suffers
        if (victim instanceof ServerPlayer player && source.getEntity() instanceof LivingEntity attacker
                && attacker != player) {
            // The attacker can be any living entity, not only a player, and the chance rolls use
            // the wearer's random source.
            int l;
            if ((l = armorTotal(player, THORNY_VINES)) > 0 && roll(player, 0.06 * l))
                give(attacker, "poison", 60, 0);
            if ((l = armorTotal(player, FROST_GUARD)) > 0 && roll(player, 0.06 * l))
                give(attacker, "slowness", 60, 1);
            if ((l = armorTotal(player, MOLTEN_HIDE)) > 0 && roll(player, 0.06 * l))
                attacker.igniteForSeconds(3f);
            // Toughskin checks only the leggings, unlike the summed armor reactions above.
            if ((l = armor(player, EquipmentSlot.LEGS, TOUGHSKIN)) > 0 && roll(player, 0.10 * l))
                give(player, "resistance", 60, 0);
        }

        // Player below 30% health: crisis effects
        if (victim instanceof ServerPlayer player && player.isAlive()
                && player.getHealth() < player.getMaxHealth() * 0.3f) {
            // Example: with 20 max health, this branch runs below 6 health. The isAlive check
            // skips hits that killed the player.
            long now = player.level().getGameTime();
            if (armor(player, EquipmentSlot.CHEST, GUARDIAN_ANGEL) > 0) {
                Long last = ANGEL_COOLDOWN.get(player.getUUID());
                // 1200 ticks is 60 seconds. The time is stored before the effects are given, so
                // the next chance comes a full minute later.
                if (last == null || now - last >= 1200) {
                    ANGEL_COOLDOWN.put(player.getUUID(), now);
                    give(player, "regeneration", 100, 1);
                    give(player, "absorption", 200, 0);
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.4f);
                }
            }
            // Shadowstep has no cooldown and rolls on every qualifying hit; at level 4 the chance
            // is 1.0, so it always fires.
            int l = armor(player, EquipmentSlot.LEGS, SHADOWSTEP);
            if (l > 0 && roll(player, 0.25 * l)) {
                give(player, "invisibility", 100, 0);
                give(player, "speed", 100, 1);
            }
        }
    }

    // -- BEFORE HIT ---------------------------------------------------

    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Returning false from ALLOW_DAMAGE cancels the hit. At Cushion level 3 the chance is
        // 0.99; at level 4 or above, every fall is cancelled.
        if (entity instanceof ServerPlayer player && source.is(DamageTypes.FALL)) {
            int l;
            if ((l = armor(player, EquipmentSlot.FEET, CUSHION)) > 0 && roll(player, 0.33 * l))
                return false; // cancel the fall damage
        }
        return true;
    }

    // -- AFTER DEATH (Victim) -------------------------------------------

    private static void afterDeath(LivingEntity dead, DamageSource source) {
        // Only player kills count, and self-kills are excluded; the weapon is whatever is in the
        // main hand at the moment of death.
        if (!(source.getEntity() instanceof ServerPlayer killer) || dead == killer) return;
        ItemStack weapon = killer.getMainHandItem();
        int l;
        // heal(l) restores l health points, so level 2 restores 2 points, one heart.
        if ((l = level(weapon, SECOND_WIND)) > 0)
            killer.heal(l);
        // Adds l food points with saturation modifier 0.3.
        if ((l = level(weapon, GLUTTON)) > 0)
            killer.getFoodData().eat(l, 0.3f);
    }

    /** Passive effects from equipment, refreshed once per second. */
    private static void passives(ServerPlayer p) {
        // Dead players get nothing.
        if (!p.isAlive()) return;
        int l;
        if (armor(p, EquipmentSlot.HEAD, OWL_EYES) > 0)
            passive(p, "night_vision", 260, 0);
        if (armor(p, EquipmentSlot.HEAD, GILLS) > 0)
            passive(p, "water_breathing", 60, 0);
        // Amplifier l - 1: Springy level 2 gives Jump Boost II.
        if ((l = armor(p, EquipmentSlot.FEET, SPRINGY)) > 0)
            passive(p, "jump_boost", 40, l - 1);
        if ((l = armor(p, EquipmentSlot.FEET, SWIFT_FEET)) > 0)
            passive(p, "speed", 40, l - 1);
        if (armor(p, EquipmentSlot.CHEST, FIREPROOF) > 0)
            passive(p, "fire_resistance", 60, 0);
        // Busy Bee is read from the held item, not from armor.
        if ((l = level(p.getMainHandItem(), BUSY_BEE)) > 0)
            passive(p, "haste", 40, l - 1);
    }

    // -- AFTER BLOCK BREAK (QUARRY / GREENTHUMB / TREASURE / DROPS) --------

    /** Smelting table for Furnace Touch drops. */
    private static final Map<Item, Item> SMELT = new HashMap<>();
    static {
        // Lookup is by item only; a converted stack keeps its count but is rebuilt as a new stack
        // of the result item.
        SMELT.put(Items.RAW_IRON, Items.IRON_INGOT);
        SMELT.put(Items.RAW_GOLD, Items.GOLD_INGOT);
        SMELT.put(Items.RAW_COPPER, Items.COPPER_INGOT);
        SMELT.put(Items.IRON_ORE, Items.IRON_INGOT);
        SMELT.put(Items.GOLD_ORE, Items.GOLD_INGOT);
        SMELT.put(Items.COPPER_ORE, Items.COPPER_INGOT);
        SMELT.put(Items.DEEPSLATE_IRON_ORE, Items.IRON_INGOT);
        SMELT.put(Items.DEEPSLATE_GOLD_ORE, Items.GOLD_INGOT);
        SMELT.put(Items.DEEPSLATE_COPPER_ORE, Items.COPPER_INGOT);
        SMELT.put(Items.ANCIENT_DEBRIS, Items.NETHERITE_SCRAP);
        SMELT.put(Items.COBBLESTONE, Items.STONE);
        SMELT.put(Items.SAND, Items.GLASS);
        SMELT.put(Items.RED_SAND, Items.GLASS);
    }

    /**
     * True only while Quarry breaks the neighbours; any afterBreak call arriving in that window
     * returns at once.
     */
    private static boolean quarrying = false;

    private static void afterBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (quarrying) return;
        ItemStack tool = player.getMainHandItem();

        // 1) QUARRY: breaks the surrounding 3x3 (not while sneaking; the flag blocks recursion)
        if (level(tool, QUARRY) > 0 && !player.isShiftKeyDown()) {
            // Set before the first neighbour break; the finally block clears it even if a break
            // throws.
            quarrying = true;
            try {
                float pitch = player.getXRot();
                // Looking more than 50 degrees up or down mines a horizontal 3x3 in X and Z.
                boolean vertical = Math.abs(pitch) > 50f;
                // horizontal facing: mostly along the X axis when the yaw's sine dominates
                boolean alongX = !vertical && Math.abs(Math.sin(Math.toRadians(player.getYRot()))) > 0.7;
                for (int offsetA = -1; offsetA <= 1; offsetA++) {
                    for (int offsetB = -1; offsetB <= 1; offsetB++) {
                        // The centre block is the one the player already broke.
                        if (offsetA == 0 && offsetB == 0) continue;
                        BlockPos target = vertical ? pos.offset(offsetA, 0, offsetB)
                                : alongX ? pos.offset(0, offsetA, offsetB)
                                : pos.offset(offsetA, offsetB, 0);
                        BlockState targetState = level.getBlockState(target);
                        // Air and blocks with negative destroy speed, which cannot be broken, are
                        // left alone, as are blocks this tool cannot harvest.
                        if (targetState.isAir() || targetState.getDestroySpeed(level, target) < 0) continue;
                        if (!tool.isCorrectToolForDrops(targetState)) continue;
                        // Drops are rolled with the player's tool, the player as the breaker.
                        Block.dropResources(targetState, level, target, level.getBlockEntity(target), player, tool);
                        level.destroyBlock(target, false, player);
                    }
                }
                // A flat 2 durability per Quarry use, no matter how many neighbours actually
                // broke.
                tool.hurtAndBreak(2, player, EquipmentSlot.MAINHAND);
            } finally {
                quarrying = false;
            }
        }

        // 2) GREENTHUMB: a fully grown crop that was broken -- replant
        if (level(tool, GREENTHUMB) > 0 && state.getBlock() instanceof CropBlock crop
                && crop.isMaxAge(state) && level.getBlockState(pos).isAir()) {
            // Replants at the crop's default age, and only when the spot is still air. No seed is
            // taken from the inventory here.
            level.setBlockAndUpdate(pos, crop.defaultBlockState());
        }

        // 3) TREASURE HUNTER: chance of a bonus find when digging dirt, sand or gravel
        int th = level(tool, TREASURE_HUNTER);
        // 2% per level, for blocks tagged dirt or sand, or gravel.
        if (th > 0 && (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.getBlock() == Blocks.GRAVEL)
                && roll(player, 0.02 * th)) {
            // Shares: r < 0.05 gives diamond (5%), up to 0.20 gives emerald (15%), up to 0.50
            // gives gold nugget (30%), and the rest gives iron nugget (50%). Non-diamond counts
            // are 1 to 3.
            float r = player.getRandom().nextFloat();
            Item prize = r < 0.05f ? Items.DIAMOND : r < 0.20f ? Items.EMERALD
                    : r < 0.50f ? Items.GOLD_NUGGET : Items.IRON_NUGGET;
            Block.popResource(level, pos, new ItemStack(prize,
                    prize == Items.DIAMOND ? 1 : 1 + player.getRandom().nextInt(3)));
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.6f);
        }

        // 4) MAGNET HANDS & FURNACE TOUCH: fresh drops in the area
        boolean smelt = level(tool, FURNACE_TOUCH) > 0;
        boolean magnet = level(tool, MAGNET_HANDS) > 0;
        if (!smelt && !magnet) return;
        // The box extends r blocks beyond the broken block on each side: 4 blocks wide normally, 6
        // with Quarry, so Quarry neighbour drops are inside it.
        double r = level(tool, QUARRY) > 0 ? 2.5 : 1.5;
        AABB box = new AABB(pos.getX() - r, pos.getY() - r, pos.getZ() - r,
                pos.getX() + 1 + r, pos.getY() + 1 + r, pos.getZ() + 1 + r);
        // Any item entity under 5 ticks old is caught, whoever dropped it, including a Treasure
        // Hunter prize popped just above.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive() && e.getAge() < 5);
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            // Smelting happens before the magnet step, so the inventory receives the smelted item.
            if (smelt) {
                Item result = SMELT.get(stack.getItem());
                if (result != null) {
                    stack = new ItemStack(result, stack.getCount());
                    drop.setItem(stack);
                }
            }
            if (magnet) {
                // Inventory.add takes items out of the stack it is given, so a copy is passed. If
                // the copy ends empty, the entity is removed; otherwise what is left is written
                // back, so 64 cobblestone with room for 10 leaves 54 on the ground.
                ItemStack copy = stack.copy();
                if (player.getInventory().add(copy) && copy.isEmpty()) {
                    drop.discard();
                } else {
                    drop.setItem(copy); // only the remainder
                }
            }
        }
    }
}
