/*
 * Ranks players by their summed skill levels; each title holds a display name, a minimum total, a
 * chat colour and an ARGB colour.
 */
package com.lanvanix.skills.rank;

import net.minecraft.ChatFormatting;

public enum RankTitle {
    NOVICE("Novice", 0, ChatFormatting.GRAY, 0xFFB0B0B0),
    APPRENTICE("Apprentice", 25, ChatFormatting.GREEN, 0xFF6EE36E),
    ADEPT("Adept", 75, ChatFormatting.AQUA, 0xFF5FE0E8),
    EXPERT("Expert", 150, ChatFormatting.BLUE, 0xFF6F8CFF),
    MASTER("Master", 250, ChatFormatting.LIGHT_PURPLE, 0xFFE07AF0),
    GRANDMASTER("Grandmaster", 350, ChatFormatting.GOLD, 0xFFFFC233),
    LEGEND("Legend", 400, ChatFormatting.RED, 0xFFFF5555),
    TITAN("Titan", 520, ChatFormatting.DARK_AQUA, 0xFF2EC4B6),
    IMMORTAL("Immortal", 660, ChatFormatting.WHITE, 0xFFE8E8F0),
    ASCENDED("Ascended", 800, ChatFormatting.DARK_PURPLE, 0xFFB04CFF);

    public final String displayName;
    public final int minTotal;
    public final ChatFormatting color;
    public final int argb;

    RankTitle(String displayName, int minTotal, ChatFormatting color, int argb) {
        this.displayName = displayName;
        this.minTotal = minTotal;
        this.color = color;
        this.argb = argb;
    }

    /**
     * Scans every title and keeps the last one whose threshold is met, which relies on thresholds
     * rising in declaration order. For example 380 gives Grandmaster, and any total below 25, even
     * a negative one, gives Novice.
     */
    public static RankTitle forTotal(int total) {
        RankTitle best = NOVICE;
        for (RankTitle t : values()) {
            if (total >= t.minTotal) best = t;
        }
        return best;
    }
}
