/*
 * Runs a scripted Host session in which a joined player breaks a coal ore it placed, then checks
 * the output mentions Mining XP.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Skill XP from play. */
class SkillXpTest {
    @Test
    void breakingAnOreGivesMiningXp() {
        List<String> out = Host.run("join xp_miner", "setblock 5 61 5 minecraft:coal_ore", "break xp_miner 5 61 5");
        assertTrue(Host.printed(out, "Mining XP"), out.toString());
    }
}
