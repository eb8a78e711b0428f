/*
 * Checks the limits and refusal messages behind the server commands: home caps and names, skill
 * level ranges, the vein miner's level gates and cooldown, land claims and trust, redeem and pass
 * codes, and stale arena commands. Each test sends its console lines through Host.run with its own
 * r_ players at its own coordinates. Results are checked by matching whole printed lines with
 * shows, counting repeats, or reading block-break results in order. codes pulls generated pass
 * codes out of the op's output so later commands can redeem them.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The rules and refusals the server jobs rest on, driven from the console; each method has its own players. */
class ServerRulesTest {
    /** Each expected line must have been printed exactly as given. */
    private static void shows(List<String> out, String... lines) {
        // A missing line fails with the whole output in the message.
        for (String l : lines) assertTrue(out.contains(l), "missing line <" + l + "> in " + out);
    }

    /**
     * Collects, in print order, each token starting "EW-" that makes up the rest of a line
     * addressed to the given player.
     */
    private static List<String> codes(List<String> out, String to) {
        List<String> found = new ArrayList<>();
        for (String l : out) {
            Matcher m = Pattern.compile("^\\[to " + to + "\\]\\s+(EW-\\S+)$").matcher(l);
            if (m.find()) found.add(m.group(1));
        }
        return found;
    }

    @Test
    void homesCapInvalidNamesAndMissingHome() {
        List<String> lines = new ArrayList<>(List.of("join r_home", "move r_home 6300 61 6300"));
        // Ten homes, h0 to h9, fill the cap. Then h10 is refused, H3 replaces h3 because names
        // match without case, and a dotted name and a 17-letter name are both rejected.
        for (int i = 0; i < 10; i++) lines.add("r_home /sethome h" + i);
        lines.addAll(List.of("r_home /sethome h10", "r_home /sethome H3", "r_home /sethome bad.name",
                "r_home /sethome abcdefghijklmnopq", "r_home /home nope", "r_home /delhome nope"));
        List<String> out = Host.run(lines.toArray(String[]::new));
        shows(out, "[to r_home] ⌂ Saved home h9  (go back with /home h9)",
                "[to r_home] You already have 10 homes. Delete one first with /delhome <name>.",
                "[to r_home] ⌂ Moved home h3  (go back with /home h3)",
                "[to r_home] You have no home called \"nope\".",
                "[to r_home] ⌂ Your homes (10/10): [h0]  [h1]  [h2]  [h3]  [h4]  [h5]  [h6]  [h7]  [h8]  [h9]");
        // There are two invalid-name lines: bad.name has a dot, and abcdefghijklmnopq is 17
        // characters long. The two missing-home lines come from /home nope and /delhome nope.
        assertEquals(2, out.stream().filter("[to r_home] Home names use letters, numbers, - or _ (max 16)."::equals).count(), out.toString());
        assertEquals(2, out.stream().filter("[to r_home] You have no home called \"nope\"."::equals).count(), out.toString());
        assertFalse(Host.printed(out, "Saved home h10"), out.toString());
    }

    @Test
    void skillsSetRefusesOutOfRangeUnknownSkillAndNonOp() {
        List<String> out = Host.run("join r_skop op", "join r_skpl", "r_skop /skills set r_skpl mining 101",
                "r_skop /skills set r_skpl mining -1", "r_skop /skills set r_skpl fishing2 5",
                "r_skpl /skills set r_skpl mining 50", "r_skop /skills set r_skpl MINING 100");
        // Position 25 is where the number starts in "skills set r_skpl mining ": 7 + 4 + 7 + 7.
        // The non-op fails at 7, the start of set, and MINING is accepted regardless of case.
        shows(out, "[to r_skop] Integer must not be more than 100, found 101 at position 25: ...pl mining <--[HERE]",
                "[to r_skop] Integer must not be less than 0, found -1 at position 25: ...pl mining <--[HERE]",
                "[to r_skop] Unknown skill: fishing2",
                "[to r_skpl] Incorrect argument for command at position 7: skills <--[HERE]",
                "[to r_skop] Set r_skpl's Mining to level 100");
        assertFalse(Host.printed(out, "to level 50"), out.toString());
    }

    @Test
    void veinMinerLockedBelowTrialCoolsDownThenFreeAtFullLevel() {
        String[] ores = new String[8];
        for (int i = 0; i < 4; i++) {
            // Four pairs of iron ore sit side by side at x 6000 and 6001, y 50, with z 6000, 6002,
            // 6004 and 6006, so each pair is a separate vein.
            ores[2 * i] = "setblock 6000 50 " + (6000 + 2 * i) + " minecraft:iron_ore";
            ores[2 * i + 1] = "setblock 6001 50 " + (6000 + 2 * i) + " minecraft:iron_ore";
        }
        Host.run("join r_vop op", "join r_miner", "move r_miner 6000.5 61 6000.5", "hold r_miner minecraft:diamond_pickaxe");
        Host.run(ores);
        // Level 29 is below the trial level: one ore, no perk.
        List<String> out = Host.run("r_vop /skills set r_miner mining 29", "break r_miner 6000 50 6000", "break r_miner 6001 50 6000");
        // The filter keeps both "broken" and "not broken" lines, in order.
        assertEquals(List.of("broken", "broken"), out.stream().filter(l -> l.endsWith("broken")).toList(), out.toString());
        assertFalse(Host.printed(out, "Vein Miner"), out.toString());
        // Level 84: the vein goes, then the 1m cooldown keeps the next neighbour in place.
        out = Host.run("r_vop /skills set r_miner mining 84", "break r_miner 6000 50 6002", "break r_miner 6001 50 6002",
                "break r_miner 6000 50 6004", "break r_miner 6001 50 6004");
        // At 84, the first break takes the whole pair, so the second break finds air and reports
        // not broken. The next pair falls one block at a time because the cooldown is running.
        assertEquals(List.of("broken", "not broken", "broken", "broken"),
                out.stream().filter(l -> l.endsWith("broken")).toList(), out.toString());
        shows(out, "[to r_miner] ⛏ Vein Miner used! Ready again in 1m  (no cooldown at Lv 85)",
                "[to r_miner] ⏳ ⛏ Vein Miner is cooling down: 1m left");
        // Level 85 ignores the running clock and starts none.
        out = Host.run("r_vop /skills set r_miner mining 85", "break r_miner 6000 50 6006", "break r_miner 6001 50 6006");
        // At 85, the vein goes again even though the minute hasn't passed, and no Vein Miner
        // message of either kind is printed.
        assertEquals(List.of("broken", "not broken"), out.stream().filter(l -> l.endsWith("broken")).toList(), out.toString());
        assertFalse(Host.printed(out, "Vein Miner"), out.toString());
    }

    @Test
    void claimTrustUntrustOverlapAndBuildingFromOutside() {
        // r_lord trusts before owning any land, then sets corners at 6100 and 6110 with the wand,
        // where the corner break is cancelled. The claim is 11 × 11 because both ends count, and
        // R_Pal is then trusted on all land.
        List<String> out = Host.run("join r_lord", "join r_pal", "join r_thief", "r_lord /trust r_pal",
                "move r_lord 6100 61 6100", "hold r_lord air", "r_lord /claim wand", "break r_lord 6100 60 6100",
                "use r_lord 6110 60 6110", "r_lord /claim create keep", "r_lord /trust r_pal moat", "r_lord /trust R_Pal",
                "break r_pal 6105 60 6105", "r_lord /untrust r_pal keep", "break r_pal 6106 60 6106");
        shows(out, "[to r_lord] You have no land yet. /claim to see how.",
                "[to r_lord] ✔ Your land \"keep\" is claimed: 11 × 11 blocks. Let friends build: /trust <player>",
                "[to r_lord] You have no land called moat",
                "[to r_lord] ✔ r_pal can now build and open chests on all your land",
                "[to r_lord] ✖ r_pal can no longer build on keep",
                "[to r_pal] [overlay] ⛨ This area is protected");
        // The three break results are the wand corner, r_pal's break while trusted, and r_pal's
        // break after losing trust on keep.
        assertEquals(List.of("not broken", "broken", "not broken"), out.stream().filter(l -> l.endsWith("broken")).toList(), out.toString());
        // The thief stands outside the claim and reaches in; then tries to claim over it and delete it.
        out = Host.run("move r_thief 6095 61 6100", "hold r_thief minecraft:dirt", "use r_thief 6100 60 6101",
                "hold r_thief air", "r_thief /claim wand", "break r_thief 6090 60 6090", "use r_thief 6100 60 6100",
                "r_thief /claim create grab", "r_thief /claim delete keep", "r_lord /claim list");
        // r_thief stands at x 6095, outside the 6100..6110 claim, and places dirt inside it. His
        // own selection, 6090..6100, shares the edge at 6100 and so overlaps.
        shows(out, "[to r_thief] [overlay] ⛨ This area is protected", "use: FAIL",
                "[to r_thief] That overlaps r_lord's land.", "[to r_thief] You have no land called keep",
                "[to r_lord] ■ keep  x 6100..6110  z 6100..6110  (11 × 11)");
        assertFalse(Host.printed(out, "[to r_thief] ✔"), out.toString());
    }

    @Test
    void gachaTenPullWithTooLittleAstralAndRedeemCodeLimits() {
        // r_ga holds 5 Astral, too few for the pull at slot 42. The code r_once gives 3 Astral and
        // works once for r_ga, with R_ONCE counting as the same code, then reports run out for
        // r_gb, leaving 5 + 3 = 8.
        List<String> out = Host.run("join r_gop op", "join r_ga", "join r_gb", "move r_ga 6200 61 6200",
                "r_gop /tiket give r_ga 5", "r_ga /gacha", "click r_ga 42", "r_ga /redeem NOPE-NOPE",
                "r_gop /redeem create r_once 3 1", "r_ga /redeem r_once", "r_ga /redeem R_ONCE", "r_gb /redeem r_once",
                "r_ga /tiket");
        shows(out, "[to r_ga] ✦ Not enough Astral.", "[to r_ga] ✦ That code doesn't exist.",
                "[to r_ga] ✦ Code redeemed: +3 Astral!", "[to r_ga] ✦ You already used this code.",
                "[to r_gb] ✦ This code has run out.", "[to r_ga] ✦ You have 8 Astral  ·  /gacha");
    }

    @Test
    void passCodeIsOneUseAndNotWastedOnAPremiumHolder() {
        List<String> out = Host.run("join r_pop op", "join r_pa", "join r_pb", "r_pop /pass code create 2");
        List<String> codes = codes(out, "r_pop");
        // Two codes come back to the op, each read from its own line.
        assertEquals(2, codes.size(), out.toString());
        // r_pa's second redeem is turned away while premium is active, so codes.get(1) stays
        // unused and r_pb can still redeem it in lower case. codes.get(0) is already spent.
        out = Host.run("r_pa /pass redeem EW-NOPE-NOPE", "r_pa /pass redeem " + codes.get(0), "r_pa /pass redeem " + codes.get(1),
                "r_pb /pass redeem " + codes.get(0), "r_pb /pass redeem " + codes.get(1).toLowerCase());
        shows(out, "[to r_pa] ✦ That pass code doesn't exist.", "[to r_pa] ✦ Premium Pass unlocked! Claim your premium rewards.",
                "[to r_pa] ✦ Your Premium Pass is already active this season.", "[to r_pb] ✦ This pass code was already used.",
                "[to r_pb] ✦ Premium Pass unlocked! Claim your premium rewards.");
    }

    @Test
    void refusedInputAndStaleArenaCommands() {
        // timber with "maybe", and /arena info from a non-op, must print neither a Timber change
        // nor the arena header. The pvp commands report a missing invite and no fight.
        List<String> out = Host.run("join r_syn", "r_syn /perk timber maybe", "r_syn /arena info", "r_syn /pvp accept 9999",
                "r_syn /pvp leave");
        shows(out, "[to r_syn] [⚔ Xavier] That invite is gone (expired or cancelled).", "[to r_syn] [⚔ Xavier] You are not in a fight.");
        assertFalse(Host.printed(out, "Timber is now") || Host.printed(out, "⚔ Arena"), out.toString());
    }
}
