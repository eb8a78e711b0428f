/*
 * Converts between total XP and skill level with a linear per-level cost. levelForXp searches
 * upward using totalXpForLevel, and maxXp is the cap that addXp clamps to.
 */
package com.lanvanix.skills;

/** XP ↔ level math. Pure functions, no state. */
public final class SkillMath {
    public static final int MAX_LEVEL = 100;

    private SkillMath() {}

    /** XP needed to go from {@code level} to {@code level + 1}: 50 + 15·level. */
    public static int xpToNext(int level) {
        return 50 + 15 * level;
    }

    /** Total XP needed to be level {@code level}: sum of xpToNext over all lower levels. */
    public static int totalXpForLevel(int level) {
        // This is the closed form of that sum. Level 2 costs 50 + 65 = 115, and level 100 costs
        // 79250, which is the value maxXp returns.
        return 50 * level + 15 * level * (level - 1) / 2;
    }

    public static int levelForXp(int totalXp) {
        int level = 0;
        // A linear scan of at most 100 steps. 114 XP gives level 1 and 115 gives level 2; negative
        // XP stays at 0.
        while (level < MAX_LEVEL && totalXp >= totalXpForLevel(level + 1)) {
            level++;
        }
        return level;
    }

    public static int maxXp() {
        return totalXpForLevel(MAX_LEVEL);
    }

    public static final int BONUS_FULL_UNTIL = 100;
}
