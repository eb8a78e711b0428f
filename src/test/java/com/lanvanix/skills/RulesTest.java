/*
 * Checks pure calculation rules: the SkillMath XP curve, Bonuses by level, PerkCooldowns times and
 * text, Gacha pity rates, and keys that do not change with the default locale. Only the gacha test
 * starts the shared game.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.lanvanix.skills.PerkCooldowns.Perk;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.gacha.Gacha;

/** The pure rules every job rests on: the XP curve, level bonuses, perk cooldowns and gacha pity. */
class RulesTest {
    @Test
    void xpCurveBoundariesAndCap() {
        // For every level below MAX_LEVEL the single step must equal the difference of the running
        // totals, so the two functions cannot drift apart.
        for (int l = 0; l < SkillMath.MAX_LEVEL; l++)
            assertEquals(SkillMath.xpToNext(l), SkillMath.totalXpForLevel(l + 1) - SkillMath.totalXpForLevel(l), "step " + l);
        assertEquals(115, SkillMath.totalXpForLevel(2));
        // 115 XP reaches level 2, so 114 is still level 1: the boundary counts for the higher
        // level.
        assertEquals(1, SkillMath.levelForXp(114));
        assertEquals(2, SkillMath.levelForXp(115));
        assertEquals(0, SkillMath.levelForXp(-1));
        assertEquals(79250, SkillMath.maxXp());
        // maxXp is exactly the XP at which MAX_LEVEL starts, and anything above it stays at
        // MAX_LEVEL.
        assertEquals(SkillMath.MAX_LEVEL - 1, SkillMath.levelForXp(SkillMath.maxXp() - 1));
        assertEquals(SkillMath.MAX_LEVEL, SkillMath.levelForXp(SkillMath.maxXp()));
        assertEquals(SkillMath.MAX_LEVEL, SkillMath.levelForXp(Integer.MAX_VALUE));
    }

    @Test
    void bonusesAtLevelZeroAndMaxAndBeyond() {
        // The bonus is 0 at level 0 and below, 4.0 at level 100 and stays 4.0 beyond it.
        assertEquals(0.0, Bonuses.breakSpeedBonus(0), 1e-9);
        assertEquals(0.0, Bonuses.breakSpeedBonus(-7), 1e-9);
        assertEquals(1.0625, Bonuses.breakSpeedBonus(50), 1e-9);
        assertEquals(4.0, Bonuses.breakSpeedBonus(100), 1e-9);
        assertEquals(4.0, Bonuses.breakSpeedBonus(250), 1e-9);
        assertEquals(6, Bonuses.veinLimit(0));
        // The vein limit stays at 6 through level 34 and first rises at 35.
        assertEquals(6, Bonuses.veinLimit(34));
        assertEquals(7, Bonuses.veinLimit(35));
        assertEquals(20, Bonuses.veinLimit(100));
        assertEquals(124, Bonuses.timberLimit(100));
    }

    @Test
    void perkCooldownRunsFromTrialToFullLevel() {
        // -1 below the trial level; from 600 s at the trial level the cooldown falls to 90 s one
        // level before the full perk level and is 0 from there up.
        assertEquals(-1, PerkCooldowns.cooldownSeconds(Perk.TIMBER, Bonuses.PERK_TRIAL_LEVEL - 1));
        assertEquals(600, PerkCooldowns.cooldownSeconds(Perk.TIMBER, Bonuses.PERK_TRIAL_LEVEL));
        assertEquals(90, PerkCooldowns.cooldownSeconds(Perk.TIMBER, Bonuses.TIMBER_LEVEL - 1));
        assertEquals(0, PerkCooldowns.cooldownSeconds(Perk.TIMBER, Bonuses.TIMBER_LEVEL));
        assertEquals(330, PerkCooldowns.cooldownSeconds(Perk.VEIN, 57));
        assertEquals(60, PerkCooldowns.cooldownSeconds(Perk.VEIN, Bonuses.VEIN_LEVEL - 1));
        assertEquals(0, PerkCooldowns.cooldownSeconds(Perk.VEIN, Bonuses.VEIN_LEVEL));
        assertEquals(0, PerkCooldowns.cooldownSeconds(Perk.VEIN, 100));
        // format takes milliseconds and rounds up to whole seconds with 1 s at least, so 0 gives
        // 1s and 1001 gives 2s; whole minutes drop the seconds part.
        assertEquals("1s", PerkCooldowns.format(0));
        assertEquals("2s", PerkCooldowns.format(1001));
        assertEquals("1m 30s", PerkCooldowns.format(90_000));
        assertEquals("10m", PerkCooldowns.format(600_000));
    }

    @Test
    void gachaPityRates() {
        Host.get(); // Gacha's prize pools name items, so the game must be booted first
        // rate5 stays 0.006 through pull 73 and then rises by 0.06 per pull: 0.006 plus 1 step
        // gives 0.066 at 74, plus 16 steps gives 0.966 at 89, and at 90 it is 1.
        assertEquals(0.006f, Gacha.rate5(1), 1e-6f);
        assertEquals(0.006f, Gacha.rate5(73), 1e-6f);
        assertEquals(0.066f, Gacha.rate5(74), 1e-5f);
        assertEquals(0.966f, Gacha.rate5(89), 1e-5f);
        assertEquals(1f, Gacha.rate5(90));
        // rate4 is 0.051 at pull 8, rises by 0.51 to 0.561 at 9, and is 1 at 10.
        assertEquals(0.051f, Gacha.rate4(8), 1e-6f);
        assertEquals(0.561f, Gacha.rate4(9), 1e-6f);
        assertEquals(1f, Gacha.rate4(10));
    }

    @Test
    void keysAndPackNamesDoNotFollowTheDefaultLocale() {
        Locale was = Locale.getDefault();
        // Turkish lowercases "I" to a dotless i, so a key built with the default locale would not
        // equal "mining".
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals("mining", Skill.MINING.key());
            assertEquals("celestial_lilac", Theme.CELESTIAL_LILAC.overlayPack());
        } finally {
            // Restores the default even on failure, since later tests in the same JVM share it.
            Locale.setDefault(was);
        }
    }
}
