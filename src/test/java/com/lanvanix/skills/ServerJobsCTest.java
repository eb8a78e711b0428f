/*
 * Drives the shared test server as players and ops through Host.run console lines. Entity ids,
 * menu slots and scores are read out of the printed output with last, then fed into later
 * commands. Each test joins its own c_ players. The party-game tests build a stage at their own
 * coordinates and run ticks until a game starts or ends, and the vault test writes straight into
 * the world folder to see how a damaged save is handled.
 */
package com.lanvanix.skills;

import static com.lanvanix.skills.Host.printed;
import static com.lanvanix.skills.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.world.level.storage.LevelResource;

/** Server jobs driven through the launcher console, as a player (or an op) would. */
class ServerJobsCTest {

    /** Group 1 of the last printed line matching regex (entity ids, menu slots, codes, scores), or null. */
    private static String last(List<String> out, String regex) {
        // Later matches overwrite earlier ones, so the newest output wins. The regex is applied
        // with find(), so a pattern without ^ may match partway through a line.
        String found = null;
        for (String l : out) { Matcher m = Pattern.compile(regex).matcher(l); if (m.find()) found = m.group(1); }
        return found;
    }

    @Test
    void guildNpcRightClickOpensBoardAndClaims() {
        run("join c_guild op");
        List<String> out = run("c_guild /quest npc spawn", "entities");
        // Each entity-listing line starts with the numeric id. The regex takes the id from the
        // mannequin line that carries the quest NPC tag.
        String npc = last(out, "^(\\d+) minecraft:mannequin .*lanvanix_quest_npc");
        assertNotNull(npc, out.toString());
        out = run("useentity c_guild " + npc);
        assertTrue(printed(out, "[to c_guild] [menu] ⚔ Guild Quest Board"), out.toString());
        // Completing the quest by command and then clicking slot 40 on the open board claims its
        // reward.
        out = run("c_guild /quest complete c_guild", "click c_guild 40");
        assertTrue(printed(out, "[to c_guild] ✦ Claimed: +"), out.toString());
    }

    @Test
    void bossKillDropsCoinsAndTicketsThatTurnIntoBalance() {
        run("join c_loot", "move c_loot 300 61 300");
        // The spawn command prints "spawned <id>". The kill is credited to c_loot, and the
        // messages checked below are the ones addressed to that player.
        String boss = last(run("spawn minecraft:warden 300 61 300"), "^spawned (\\d+)");
        List<String> out = run("kill " + boss + " by c_loot", "tick 40");
        assertTrue(printed(out, "[to c_loot] ✦ Astral Ticket found!"), out.toString());
        assertTrue(printed(out, "(Rex coins ·"), out.toString());
    }

    @Test
    void holdingADiamondGrantsTheAchievement() {
        // Forty-one ticks pass with the diamond in the inventory before the vanilla advancement
        // broadcast is expected.
        List<String> out = run("join c_ach", "give c_ach diamond", "tick 41");
        assertTrue(printed(out, "c_ach has made the advancement [Diamond Find]"), out.toString());
    }

    @Test
    void guidebookOnFirstJoinAndGuide() {
        // A first join hands out the guidebook by itself, and /guide then gives another one with a
        // different message.
        List<String> out = run("join c_book", "c_book /guide");
        assertTrue(printed(out, "[to c_book] ✦ You got the Evanthe Guidebook!"), out.toString());
        assertTrue(printed(out, "[to c_book] ✦ Here is your Evanthe Guidebook."), out.toString());
    }

    @Test
    void spawnedWandererReactsToRightClick() {
        // One tick after spawning, the wanderer mannequin shows in the entity list. Right-clicking
        // it without any earlier meeting gives the Stranger line.
        List<String> out = run("join c_elf op", "c_elf /wanderer spawn elf", "tick", "entities");
        assertTrue(printed(out, "Elowen the Elf spawned at"), out.toString());
        String elf = last(out, "^(\\d+) minecraft:mannequin .*lanvanix_wanderer");
        assertNotNull(elf, out.toString());
        out = run("useentity c_elf " + elf);
        assertTrue(printed(out, "[to c_elf] ✿ Elowen the Elf  · Stranger"), out.toString());
    }

    @Test
    void arenaStopLeavesQueueEmptyAndNoFight() {
        // Xavier's picker shows only the first 28 online players (Arena.openPicker, no paging), and the
        // shared test game has more than that online by now: everyone else logs off first.
        for (String l : run("entities")) {
            Matcher m = Pattern.compile("^\\d+ minecraft:player (\\S+) ").matcher(l);
            // Only lines for minecraft:player entities match, and every name not starting with
            // c_ar is logged off.
            if (m.find() && !m.group(1).startsWith("c_ar")) run("leave " + m.group(1));
        }
        // Two arena spawn points are set ten blocks apart. c_ar1 then moves to 0.5 61 0.5, where
        // /arena xavier is run next.
        run("join c_ar1 op", "join c_ar2", "join c_ar3", "join c_ar4",
                "move c_ar1 400 61 400", "c_ar1 /arena spawn 1", "move c_ar1 410 61 400", "c_ar1 /arena spawn 2",
                "move c_ar1 0.5 61 0.5");
        String xavier = last(run("c_ar1 /arena xavier", "entities"), "^(\\d+) minecraft:mannequin .*lanvanix_xavier");
        for (String[] duel : new String[][]{{"c_ar1", "c_ar2"}, {"c_ar3", "c_ar4"}}) {
            // Each challenger right-clicks Xavier, clicks slot 20 to open the picker, and lists
            // the menu.
            List<String> pick = run("useentity " + duel[0] + " " + xavier, "click " + duel[0] + " 20", "menu " + duel[0]);
            // The slot of the head named after the opponent is read from the listing and clicked,
            // and the opponent then clicks slot 40 in Xavier's menu. The first pair becomes the
            // fight and the second waits, which gives Queue: 1.
            run("click " + duel[0] + " " + last(pick, "^(\\d+): minecraft:player_head x1 \"" + duel[1] + "\""));
            run("useentity " + duel[1] + " " + xavier, "click " + duel[1] + " 40");
        }
        List<String> out = run("c_ar1 /arena info");
        assertTrue(printed(out, "Fight: c_ar1 vs c_ar2") && printed(out, "Queue: 1"), out.toString());
        // A hundred ticks after the stop, the queued pair must not have started in place of the
        // stopped fight.
        out = run("c_ar1 /arena stop", "c_ar1 /arena info", "tick 100");
        assertTrue(printed(out, "Fight: none") && printed(out, "Queue: 0"), out.toString());
        assertFalse(printed(out, "[to c_ar3] [⚔ Xavier] c_ar3  vs  c_ar4"), out.toString());
    }

    @Test
    void chestWishPullUpdatesTheBalance() {
        run("join c_wish op", "c_wish /tiket give c_wish 20", "c_wish /gacha");
        // Slot 41 makes one pull, so the balance paper at slot 37 drops from 20 to 19.
        List<String> out = run("click c_wish 41", "menu c_wish");
        assertTrue(printed(out, "37: minecraft:paper x1 \"19 Astral\""), out.toString());
        // Sixty ticks later, /tiket reports the same 19.
        out = run("tick 60", "c_wish /tiket");
        assertTrue(printed(out, "[to c_wish] ✦ You have 19 Astral"), out.toString());
    }

    @Test
    void wardrobeAndArmorHide() {
        List<String> out = run("join c_robe", "c_robe /wardrobe", "c_robe /armor hide helmet");
        assertTrue(printed(out, "[to c_robe] [menu] ✿ Wardrobe"), out.toString());
        assertTrue(printed(out, "[to c_robe] 🛡 Armor: Helmet hidden · Chestplate shown"), out.toString());
    }

    @Test
    void sneakRightClickWithSwordCastsUltimate() {
        String zombie = last(run("join c_scy", "move c_scy 700 61 700", "spawn minecraft:zombie 701 61 702"), "^spawned (\\d+)");
        // While sneaking with a netherite sword, the first use casts the cleave. The second use,
        // straight after, hits the cooldown.
        List<String> out = run("hold c_scy netherite_sword", "sneak c_scy on", "useitem c_scy", "useitem c_scy");
        assertTrue(printed(out, "[to c_scy] [overlay] ✦ Crescent Cleave!"), out.toString());
        assertTrue(printed(out, "[to c_scy] [overlay] ✦ Ultimate ready in"), out.toString());
        // The cleave's 2.6 times the ultimate damage of 3, and its weakness, reach the zombie.
        out = run("tick 40", "entities");
        // A zombie starts at 20 health: 20 − 2.6 × 3 = 12.2.
        assertTrue(printed(out, zombie + " minecraft:zombie Zombie 701.0 61.0 702.0 [] hp 12.2 minecraft:weakness"), out.toString());
    }

    @Test
    void scytheC6UltimateIsReadyAgainAfter18Seconds() {
        // The /gacha cons grant of void 6, plus the wardrobe click at slot 38 while holding the
        // sword, sets up the ultimate cast below.
        run("join c_c6 op", "c_c6 /gacha cons c_c6 void 6", "hold c_c6 netherite_sword", "c_c6 /wardrobe", "click c_c6 38", "close c_c6");
        assertTrue(printed(run("useitem c_c6"), "[to c_c6] [overlay] ✦ Abyssal Eclipse!"));
        // 340 ticks is 17 seconds at 20 ticks a second, so 1 of the 18 seconds is left. Twenty
        // more ticks make 360 ticks, or 18 seconds, and the cast works again.
        List<String> out = run("tick 340", "useitem c_c6");
        assertTrue(printed(out, "[to c_c6] [overlay] ✦ Ultimate ready in 1s"), out.toString());
        out = run("tick 20", "useitem c_c6");
        assertTrue(printed(out, "[to c_c6] [overlay] ✦ Abyssal Eclipse!"), out.toString());
    }

    @Test
    void testRedLightScoresNonFinisherAndPutsStageBack() {
        run("join c_red op", "join c_redw", "move c_red 600 201 600", "c_red /partygames stage",
                "setblock 600 200 610 minecraft:oak_log", "c_red /partygames test lampu_merah", "tick 80", "c_red /pg ready");
        // out starts empty, so the first loop check fails and at least one tick runs. The loop
        // then ticks one at a time, up to 200, until the GREEN title shows.
        List<String> out = List.of();
        for (int i = 0; i < 200 && !printed(out, "[to c_red] [title] GREEN"); i++) out = run("tick");
        // c_red is moved onto the stage and the game runs for 2600 ticks. A player who doesn't
        // finish still scores.
        List<String> game = run("move c_red 600.5 201 600.5", "tick 2600");
        // The score is read from the podium line and must lie between 1 and 199.
        String score = last(game, "🥇 c_red  \\+(\\d+)");
        assertNotNull(score, game.toString());
        assertTrue(Integer.parseInt(score) > 0 && Integer.parseInt(score) < 200, "non-finisher score " + score);
        assertTrue(printed(game, "(admin test: no rewards)"), game.toString());
        // After the game, c_redw breaks the log placed before the test and gets woodcutting XP,
        // while the break at 613 201 600 is refused.
        out = run("c_red /partygames info", "break c_redw 600 200 610", "break c_redw 613 201 600");
        assertTrue(printed(out, "Running: none"), out.toString());
        assertTrue(printed(out, "Woodcutting XP"), out.toString());
        assertTrue(printed(out, "not broken"), out.toString());
    }

    @Test
    void queuedTestPartyStaysATest() {
        // c_pg1 takes the stage with one test game, so c_pg2's test goes into the queue at #1.
        run("join c_pg1 op", "join c_pg2 op", "move c_pg1 800 201 800", "c_pg1 /partygames stage", "c_pg1 /partygames test reaksi");
        List<String> out = run("c_pg2 /partygames test makan_kue");
        assertTrue(printed(out, "[to c_pg2] [🎪 Kiko] The stage is busy. You are #1 in the queue"), out.toString());
        // After 2400 ticks, the queued game has started for c_pg2. After another 2400, its final
        // results still carry the admin test mark.
        out = run("tick 2400");
        assertTrue(printed(out, "[to c_pg2] [title] Game 1/1: Cake Eating Race"), out.toString());
        out = run("tick 2400", "c_pg1 /partygames info");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to c_pg2] [🎪 Kiko] 🏆 FINAL PARTY RESULTS")
                && l.contains("(admin test: no rewards)")), out.toString());
        assertTrue(printed(out, "Running: none"), out.toString());
    }

    @Test
    void partyStopStartsNoQueuedParty() {
        run("join c_ps1 op", "join c_ps2 op", "move c_ps1 1000 201 1000", "c_ps1 /partygames stage",
                "c_ps1 /partygames test reaksi", "c_ps2 /partygames test makan_kue");
        // Stopping the running test also empties the queue, and c_pg2's game doesn't begin within
        // 100 ticks.
        List<String> out = run("c_ps1 /partygames stop", "tick 100", "c_ps1 /partygames info");
        assertTrue(printed(out, "Running: none") && printed(out, "queue: 0"), out.toString());
        assertFalse(printed(out, "[to c_ps2] [title] Game 1/1"), out.toString());
    }

    @Test
    void unreadableVaultFileIsKeptAndThePlayerRefused() throws Exception {
        run("join c_vlt op", "move c_vlt 1200 201 1200", "c_vlt /partygames stage");
        Path dir = Host.get().server.getWorldPath(LevelResource.ROOT).resolve("ziellskills/partygames/vault");
        // Offline-mode players get UUID.nameUUIDFromBytes of "OfflinePlayer:" plus the name, so
        // this path is c_vlt's vault file.
        Path f = dir.resolve(UUID.nameUUIDFromBytes("OfflinePlayer:c_vlt".getBytes(StandardCharsets.UTF_8)) + ".dat");
        Files.createDirectories(dir);
        // Plain text where NBT is expected makes the file unreadable.
        Files.writeString(f, "not nbt");
        List<String> out = run("give c_vlt diamond", "c_vlt /partygames test reaksi", "tick 2");
        // Stopping frees the stage for later tests. It runs before the asserts, so it happens
        // whatever they find.
        run("c_vlt /partygames stop");
        assertTrue(printed(out, "Could not save your inventory, so you cannot join"), out.toString());
        // The file must still hold exactly the bytes written, so the refusal left it untouched.
        assertArrayEquals("not nbt".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(f));
    }
}
