/*
 * Holds the constants and pure static formulas that turn a skill level into bonus sizes, perk
 * unlock levels, cooldown bounds and perk reach. Nothing here keeps state, and most rates are
 * meant to be multiplied by the clamped level from eff.
 */
package com.lanvanix.skills;

/** The math: skill levels -> bonuses. */
public final class Bonuses {
    private Bonuses() {}

    // Growth per skill level for the scaling bonuses.
    public static final double MINING_DOUBLE_PER_LEVEL = 0.0025;
    public static final double WOOD_DOUBLE_PER_LEVEL = 0.0030;
    public static final double DIGGING_DOUBLE_PER_LEVEL = 0.0025;
    public static final double FARMING_DOUBLE_PER_LEVEL = 0.0030;
    public static final double FISHING_LUCK_PER_LEVEL = 0.0250;
    public static final double COOKING_FOOD_PER_LEVEL = 0.0030;
    public static final double COMBAT_DAMAGE_PER_LEVEL = 0.0300;
    public static final double DEFENSE_HEALTH_PER_LEVEL = 0.0600;
    public static final double DEFENSE_TOUGHNESS_PER_LEVEL = 0.0100;

    /** From this level the perk has no cooldown. */
    public static final int TIMBER_LEVEL = 70;
    public static final int VEIN_LEVEL = 85;

    /** Vein mine and Timber become available from this level. */
    public static final int PERK_TRIAL_LEVEL = 30;

    /** The two perks cool down each time they're used - and less the higher your level. */
    public static final int TIMBER_TRIAL_COOLDOWN_MAX = 600; // 10m, at the trial level (30)
    public static final int TIMBER_TRIAL_COOLDOWN_MIN = 90;  // 1m30s, one level before TIMBER_LEVEL
    public static final int VEIN_TRIAL_COOLDOWN_MAX = 600;   // 10m, at the trial level (30)
    public static final int VEIN_TRIAL_COOLDOWN_MIN = 60;    // 1m, one level before VEIN_LEVEL

    /**
     * Break-speed bonus as a fraction (0.5 = +50%).
     * Linear: +1.5% per level = +150% at level 100. Plus an extra cubic kicker that grows
     * towards the cap (+250% at level 100).
     */
    public static double breakSpeedBonus(int level) {
        // Level 50 gives 0.015*50 = 0.75 plus 2.5*0.5^3 = 0.3125, so 1.0625 (+106%). Level 100
        // gives 1.5 + 2.5 = 4.0 (+400%). Because eff already caps l at 100, the kicker stays
        // within 0..1.
        double l = eff(level);
        double kicker = Math.min(1.0, l / 100.0);
        return 0.015 * l + 2.5 * kicker * kicker * kicker;
    }

    /** The level clamped to 0..100. */
    public static double eff(int level) {
        // Negative levels become 0 and levels above 100 become 100. The result is returned as a
        // double so callers can multiply it by the per-level rates without a cast.
        return Math.max(0, Math.min(100, level));
    }

    /** Blocks Timber can reach: 24 base + 1 per level. */
    public static int timberLimit(int level) {
        // Uses the raw level, not eff, so level 100 reaches 124 blocks.
        return 24 + level;
    }

    /** Blocks Vein Miner can reach: 6 base, +1 per 5 levels above the trial level. */
    public static int veinLimit(int level) {
        // Integer division steps the limit every 5 levels: level 30 or below gives 6, level 54
        // gives 6 + 24/5 = 10, and level 100 gives 6 + 14 = 20.
        return 6 + Math.max(0, level - PERK_TRIAL_LEVEL) / 5;
    }
}
