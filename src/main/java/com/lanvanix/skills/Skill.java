/*
 * Lists the eight trainable skills, each with a display name, chat color, ARGB color and training
 * hint, and turns a level into the text shown to players. bonusText runs the level through
 * Bonuses, mostly as eff(level) times a per-level rate, and formats it with pct and num. perkText
 * and perkLevel describe the perks that only Mining and Woodcutting have.
 */
package com.lanvanix.skills;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** The eight skills, their colors, and the bonus / perk texts they unlock. */
public enum Skill {
    /**
     * argb packs alpha in the top byte (0xFF here, fully opaque), then red, green and blue.
     */
    MINING("Mining", ChatFormatting.AQUA, 0xFF55E6FF, "Break stone and ores with a pickaxe"),
    WOODCUTTING("Woodcutting", ChatFormatting.GOLD, 0xFFFFB347, "Chop logs with an axe"),
    DIGGING("Digging", ChatFormatting.YELLOW, 0xFFFFE066, "Dig dirt, sand and gravel with a shovel"),
    FARMING("Farming", ChatFormatting.GREEN, 0xFF7CFC6B, "Harvest fully grown crops"),
    FISHING("Fishing", ChatFormatting.BLUE, 0xFF6FA8FF, "Reel in fish and treasure"),
    COOKING("Cooking", ChatFormatting.LIGHT_PURPLE, 0xFFFF8AD8, "Cook food in a furnace/smoker, or eat"),
    COMBAT("Combat", ChatFormatting.RED, 0xFFFF6B6B, "Defeat mobs"),
    DEFENSE("Defense", ChatFormatting.DARK_AQUA, 0xFF4FD1C5, "Take hits and survive");

    public final String displayName;
    public final ChatFormatting color;
    public final int argb;
    public final String howTo; // one-liner on how to train the skill

    Skill(String displayName, ChatFormatting color, int argb, String howTo) {
        this.displayName = displayName;
        this.color = color;
        this.argb = argb;
        this.howTo = howTo;
    }

    /** Lowercase key of this skill. */
    public String key() {
        // MINING gives "mining".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Live bonus description for this skill at the given level (single line, already formatted). */
    public String bonusText(int level) {
        return switch (this) {
            // At level 50, speed 1.0625 goes through pct to 106.25, which num rounds to 106.3.
            // Double ores is 50*0.0025 = 0.125. The result reads "Speed +106.3%, double ores
            // 12.5%".
            case MINING -> "Speed +" + pct(Bonuses.breakSpeedBonus(level))
                + ", double ores " + pct(Bonuses.eff(level) * Bonuses.MINING_DOUBLE_PER_LEVEL);
            case WOODCUTTING -> "Speed +" + pct(Bonuses.breakSpeedBonus(level))
                + ", double logs " + pct(Bonuses.eff(level) * Bonuses.WOOD_DOUBLE_PER_LEVEL);
            case DIGGING -> "Speed +" + pct(Bonuses.breakSpeedBonus(level))
                + ", double drops " + pct(Bonuses.eff(level) * Bonuses.DIGGING_DOUBLE_PER_LEVEL);
            case FARMING -> "Double harvest " + pct(Bonuses.eff(level) * Bonuses.FARMING_DOUBLE_PER_LEVEL);
            // Luck is shown as a plain number, reaching 2.5 at level 100. eff caps the XP fraction
            // at 1.0, so the 1.5 limit is never reached and the text tops out at +100%.
            case FISHING -> "Luck +" + num(Bonuses.eff(level) * Bonuses.FISHING_LUCK_PER_LEVEL)
                + ", fishing XP +" + pct(Math.min(1.5, Bonuses.eff(level) / 100.0));
            case COOKING -> "Food fills +" + pct(Bonuses.eff(level) * Bonuses.COOKING_FOOD_PER_LEVEL);
            // Shown as flat amounts, not percentages: level 100 gives damage 3, health 6 and
            // toughness 1.
            case COMBAT -> "Damage +" + num(Bonuses.eff(level) * Bonuses.COMBAT_DAMAGE_PER_LEVEL);
            case DEFENSE -> "Health +" + num(Bonuses.eff(level) * Bonuses.DEFENSE_HEALTH_PER_LEVEL)
                + ", toughness +" + num(Bonuses.eff(level) * Bonuses.DEFENSE_TOUGHNESS_PER_LEVEL);
        };
    }

    /** Perk summary line; null if the skill has no perk. */
    public String perkText() {
        return switch (this) {
            // The numbers in these strings are literals, not read from Bonuses, so changing the
            // constants there leaves this text unchanged.
            case MINING -> "Lv 30: Vein Miner - break one ore, the whole vein breaks (cooldown 10m, shorter each level; no cooldown at Lv 85)";
            case WOODCUTTING -> "Lv 30: Timber - chop one log, the whole tree falls (cooldown 10m, shorter each level; no cooldown at Lv 70)";
            default -> null;
        };
    }

    /** The level the perk unlocks at; -1 if the skill has no perk. */
    public int perkLevel() {
        return switch (this) {
            // A literal 30, separate from Bonuses.PERK_TRIAL_LEVEL.
            case MINING, WOODCUTTING -> 30;
            default -> -1;
        };
    }

    /**
     * Converting to percent before num means the one-decimal rounding applies to the percent
     * value, e.g. 0.125 gives "12.5%".
     */
    private static String pct(double fraction) {
        return num(fraction * 100.0) + "%";
    }

    /** Rounded to one decimal; whole numbers without ".0". */
    private static String num(double v) {
        // 2.5 stays "2.5", 3.0 prints as "3" through the long cast, and 0.04 rounds to 0 and
        // prints "0".
        double r = Math.round(v * 10.0) / 10.0;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r);
    }
}
