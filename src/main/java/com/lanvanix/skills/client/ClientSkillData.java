/*
 * Holds the skill XP the server last pushed through SkillSyncPayload, keyed by Skill.key(). The
 * map is replaced whole by set and emptied by clear on disconnect; levels are derived from XP with
 * SkillMath, so a level never disagrees with its XP.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.Skill;
import com.lanvanix.skills.SkillMath;

import java.util.HashMap;
import java.util.Map;

/** Client copy of the player's skill XP, as the server synced it. */
public final class ClientSkillData {
    private ClientSkillData() {}

    private static Map<String, Integer> xp = new HashMap<>();
    /**
     * True from the first sync until disconnect, so the Skills screen can tell "no data" from
     * "all zero".
     */
    private static boolean known;

    public static void set(Map<String, Integer> data) {
        xp = new HashMap<>(data);
        known = true;
    }

    public static void clear() {
        xp = new HashMap<>();
        known = false;
    }

    public static boolean hasData() {
        return known;
    }

    /** Total XP in a skill; a skill missing from the sync counts as 0. */
    public static int xp(Skill skill) {
        return xp.getOrDefault(skill.key(), 0);
    }

    public static int level(Skill skill) {
        return SkillMath.levelForXp(xp(skill));
    }
}
