/*
 * Gives the constellation level of a held scythe skin its texts and server-side effects. The text
 * methods turn a color and a level into unlock names and descriptions. active() links the
 * main-hand item to a stored level, and two hooks use it. Every fifth tick passives() rewrites
 * four attribute modifiers for each online player, and each qualifying melee hit spawns
 * color-specific particles in onHit(). HITS is the only per-player state and counts solar hits
 * between bursts.
 */
package com.lanvanix.skills.gacha;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.skins.Skins;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Constellation levels of the scythe skins: unlock texts, per-color hit
 * particles and the stat modifiers refreshed every 5 server ticks.
 */
public final class Constellation {

    private Constellation() {}

    /**
     * Highest constellation level; the text methods send level 6, like any value outside 1 to 5,
     * to their default branches.
     */
    public static final int MAX = 6;

    /**
     * Fixed modifier ids let mod() find, compare and replace the same modifier on every refresh
     * instead of stacking new ones.
     */
    private static final Identifier MOD_DAMAGE = Identifier.fromNamespaceAndPath("ziellskills", "cons_damage");
    private static final Identifier MOD_SPEED = Identifier.fromNamespaceAndPath("ziellskills", "cons_attack_speed");
    private static final Identifier MOD_MOVE = Identifier.fromNamespaceAndPath("ziellskills", "cons_move");
    private static final Identifier MOD_ARMOR = Identifier.fromNamespaceAndPath("ziellskills", "cons_armor");

    /**
     * Solar hit count per player UUID; onHit sets it back to 0 whenever a burst fires.
     */
    private static final Map<UUID, Integer> HITS = new HashMap<>();
    private static boolean busy = false;

    /* ---------- content ---------- */

    /** The hit effect of this scythe color. */
    public static String describe(String color, int c) {
        // Colors not listed yield an empty string.
        return switch (color) {
            case "chaos" -> "Fury: crimson sparks on every hit";
            case "void" -> "Soul Drain: soul wisps on every hit";
            case "frost" -> "Frostbite: snowflakes on every hit";
            case "solar" -> "Sunburst: a flame burst every 4th hit";
            case "jade" -> "Tidecaller: water splashes on every hit";
            case "sakura" -> "Blossom: cherry petals on every hit";
            case "moon" -> "Moonguard: moonlight sparkles on every hit";
            default -> "";
        };
    }

    /**
     * Levels 1 to 5 have their own names; every other value, 6 included, takes the default, which
     * gives void its own name.
     */
    public static String unlockName(String color, int c) {
        return switch (c) {
            case 1 -> "Tinted Edge";
            case 2 -> "Aura";
            case 3 -> "void".equals(color) ? "Reaper Stance" : "Signature Stance";
            case 4 -> "Enchanted Blade";
            case 5 -> "Ultimate · " + ScytheSkills.ultName(color);
            default -> "void".equals(color) ? "Twin Scythe" : "Ascension";
        };
    }

    /** One-line explanation of what the scythe now does for you. */
    public static String unlockText(String color, int c) {
        // Level 3 quotes stance() for colors other than void and level 5 quotes ultText(); any
        // level outside 1 to 5 uses the default text.
        return switch (c) {
            case 1 -> "Slash trail, charged swing and hit effects glow in this color.";
            case 2 -> "A glowing aura, a ring at your feet and rising sparks.";
            case 3 -> "void".equals(color) ? "The reaper stance: the scythe rests behind your back, ready."
                    : "This color's own idle stance (" + stance(color) + ").";
            case 4 -> "A moving enchanted shimmer over the scythe.";
            case 5 -> "Right click (not on a chest/door): " + ultText(color) + " 25 s cooldown. Just for show, no damage.";
            default -> "void".equals(color) ? "A shadow scythe in your left hand: every swing shows both. Ultimate cooldown 18 s."
                    : "Ultimate cooldown 18 s.";
        };
    }

    /**
     * Colors without their own stance, chaos among them, fall back to the behind-the-back
     * phrasing.
     */
    private static String stance(String color) {
        return switch (color) {
            case "frost" -> "reaper carry over the shoulder";
            case "solar" -> "planted at your side like a staff";
            case "jade" -> "low two-handed guard";
            case "sakura" -> "held upright in both hands";
            case "moon" -> "floating behind your back";
            default -> "held behind your back";
        };
    }

    /**
     * Any color not listed, moon included, gets the last sentence.
     */
    private static String ultText(String color) {
        return switch (color) {
            case "chaos" -> "spin forward three times, then a rising slash.";
            case "void" -> "a black hole opens, then the twin scythes cross-slam it.";
            case "frost" -> "twirl the scythe and slam it into a burst of ice.";
            case "solar" -> "throw the scythe into the sky, it falls like a meteor.";
            case "jade" -> "front flip and sweep a circle of water.";
            case "sakura" -> "ride the scythe in a circle of petal cuts, then a spinning leap.";
            default -> "hang before the moon, then drop with a cut.";
        };
    }

    /**
     * Returns everything after the first "scythe_", so "sword:scythe_frost" gives "frost"; null
     * input or input without that marker gives null.
     */
    public static String colorOf(String skinIdOrValue) {
        if (skinIdOrValue == null) return null;
        int i = skinIdOrValue.indexOf("scythe_");
        return i < 0 ? null : skinIdOrValue.substring(i + 7);
    }

    /** Stored constellation level for this skin; 0 if none. */
    public static int level(GachaStore.PlayerData d, String skinId) {
        // A null cons map and a skin with no entry both count as level 0.
        return d.cons == null ? 0 : d.cons.getOrDefault(skinId, 0);
    }

    /* ---------- the equipped scythe ---------- */

    /** Color and constellation level of the held scythe, or null if not applicable. */
    private static String[] active(ServerPlayer p) {
        // Needs a non-empty main-hand item in the swords tag whose skin has a scythe color, and a
        // stored level above 0 under "sword:scythe_" plus that color. The result holds the color
        // and the level as text.
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty() || !held.is(ItemTags.SWORDS)) return null;
        String color = colorOf(Skins.skinOf(held));
        if (color == null) return null;
        int c = level(GachaStore.get(p.getUUID()), "sword:scythe_" + color);
        return c <= 0 ? null : new String[]{color, String.valueOf(c)};
    }

    /* ---------- wiring ---------- */

    public static void init() {
        // Runs only on ticks whose count leaves 2 when divided by 5, such as 2, 7 and 12. Each
        // player gets its own try, so one failure is logged and the remaining players are still
        // refreshed.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // passives refresh every 5 ticks
            if (s.getTickCount() % 5 != 2) return;
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                try { passives(p); } catch (Exception e) { LanvanixSkills.LOGGER.error("Lanvanix constellation", e); }
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Constellation::onHit);
    }

    /** Keeps the stat modifiers in sync (called every 5 ticks); all bonuses
     * are currently zero, so any old modifier gets removed. */
    private static void passives(ServerPlayer p) {
        String[] info = active(p);
        String color = info == null ? "" : info[0];
        int c = info == null ? 0 : Integer.parseInt(info[1]);

        // mod() replaces a modifier whose amount differs and re-adds one only for a nonzero value,
        // so these zeros remove any modifier still stored under these ids.
        double dmg = 0, spd = 0, move = 0, armor = 0;
        mod(p, Attributes.ATTACK_DAMAGE, MOD_DAMAGE, dmg, AttributeModifier.Operation.ADD_VALUE);
        mod(p, Attributes.ATTACK_SPEED, MOD_SPEED, spd, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        mod(p, Attributes.MOVEMENT_SPEED, MOD_MOVE, move, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        mod(p, Attributes.ARMOR, MOD_ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void onHit(LivingEntity victim, DamageSource source, float base, float taken, boolean blocked) {
        // Only damage that went through counts. The direct entity must be the attacking player, so
        // projectiles and other indirect hits are ignored, as are hits on the player.
        if (busy || taken <= 0 || blocked) return;
        if (!(source.getEntity() instanceof ServerPlayer p) || source.getDirectEntity() != p || victim == p) return;
        String[] info = active(p);
        if (info == null) return;
        Integer.parseInt(info[1]);
        ServerLevel level = p.level();
        // Particles appear at 60 percent of the victim's height, around the body rather than the
        // feet.
        double x = victim.getX(), y = victim.getY() + victim.getBbHeight() * 0.6, z = victim.getZ();

        // Per-color hit particles.
        switch (info[0]) {
            case "void" -> level.sendParticles(ParticleTypes.SOUL, x, y, z, 3, 0.2, 0.2, 0.2, 0.01);
            case "frost" -> level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 6, 0.3, 0.3, 0.3, 0.02);
            case "chaos" -> level.sendParticles(ParticleTypes.CRIMSON_SPORE, x, y, z, 10, 0.3, 0.3, 0.3, 0.02);
            case "jade" -> level.sendParticles(ParticleTypes.SPLASH, x, y, z, 12, 0.3, 0.3, 0.3, 0.05);
            case "sakura" -> level.sendParticles(ParticleTypes.CHERRY_LEAVES, x, y, z, 6, 0.3, 0.3, 0.3, 0.02);
            case "moon" -> level.sendParticles(ParticleTypes.END_ROD, x, y, z, 4, 0.25, 0.25, 0.25, 0.01);
            case "solar" -> {
                // merge starts a new UUID at 1 and adds 1 after that: hits 1 to 3 show nothing,
                // and the fourth sends a flame burst at half height with a blaze sound and resets
                // the count to 0.
                int n = HITS.merge(p.getUUID(), 1, Integer::sum);
                if (n >= 4) {
                    HITS.put(p.getUUID(), 0);
                    level.sendParticles(ParticleTypes.FLAME, x, victim.getY() + victim.getBbHeight() * 0.5, z, 14, 0.35, 0.4, 0.35, 0.04);
                    level.playSound(null, victim.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.6F, 1.4F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Looks up minecraft:<id> in the effect registry and does nothing when it is absent; found
     * effects are added as ambient with their particles hidden.
     */
    private static void effect(LivingEntity e, String id, int ticks, int amp) {
        Holder<MobEffect> h = BuiltInRegistries.MOB_EFFECT
                .get(Identifier.fromNamespaceAndPath("minecraft", id)).map(x -> (Holder<MobEffect>) x).orElse(null);
        if (h != null) e.addEffect(new MobEffectInstance(h, ticks, amp, true, false));
    }

    /**
     * Skips players without the attribute. A modifier with the same amount is left alone, so
     * refreshes every 5 ticks do not churn. Otherwise it is removed and, if nonzero, re-added as
     * transient, which the game does not save with the player.
     */
    private static void mod(ServerPlayer p, Holder<Attribute> attr, Identifier id, double value, AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        if (cur != null && cur.amount() == value) return;
        inst.removeModifier(id);
        if (value != 0) inst.addTransientModifier(new AttributeModifier(id, value, op));
    }

    /**
     * Rounds to one decimal and drops a zero fraction: 2.34 becomes "2.3" and 3.0 becomes "3".
     */
    private static String fmt(double v) {
        double r = Math.round(v * 10) / 10.0;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r);
    }
}
