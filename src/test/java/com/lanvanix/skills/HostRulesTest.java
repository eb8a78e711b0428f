/*
 * Checks game mechanics the mod's jobs read, each driven through console lines on the one shared
 * game: statistics feeding quests, pass missions and achievements, hunger from sprinting gating
 * cooking XP, fall damage and the cushion enchantment, the Falling Floor party game, quarry
 * mining, enchanting table costs and the Cupid crossbow's client animation. The helper last pulls
 * a captured group out of printed lines, such as a spawned entity id or a menu slot, which later
 * commands then use. board rerolls the daily quests until a wanted task shows up. The crossbow
 * test also joins a client player and reads the client world directly.
 */
package com.lanvanix.skills;

import static com.lanvanix.skills.Host.printed;
import static com.lanvanix.skills.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvanix.skills.client.cupid.CupidWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/** The game's own rules the mod's jobs read (statistics, hunger, falling, tool drops, enchanting costs, loaded crossbows), from the console. */
class HostRulesTest {
    /** Group 1 of the last printed line matching regex, or null. */
    private static String last(List<String> out, String regex) {
        String found = null;
        // Each line is searched with find, so an unanchored pattern may match anywhere in it; a
        // later match replaces an earlier one, so the last one wins.
        for (String l : out) { Matcher m = Pattern.compile(regex).matcher(l); if (m.find()) found = m.group(1); }
        return found;
    }

    private static void shows(List<String> out, String... parts) {
        for (String p : parts) assertTrue(printed(out, p), p + " in " + out);
    }

    /** Rerolls the op's daily board until it has the quest with this task. */
    private static void board(String name, String task) {
        // Each try rerolls the board as the op and then lists it; up to 300 tries, after which the
        // test fails.
        for (int i = 0; i < 300; i++) {
            run(name + " /quest reroll " + name);
            if (printed(run(name + " /quest"), task)) return;
        }
        throw new AssertionError(task + " never drawn");
    }

    @Test
    void statisticsFeedQuestsPassMissionsAndAchievements() {
        run("join h_st op", "move h_st 9000.5 61 9000.5", "tick 2");
        List<String> lines = new ArrayList<>();
        // Spawns 25 zombies one by one, reading each id from the "spawned N" line, then runs the
        // 25 kill commands, credited to h_st, in one batch.
        for (int i = 0; i < 25; i++) lines.add("kill " + last(run("spawn zombie 9003 61 9003"), "^spawned (\\d+)") + " by h_st");
        run(lines.toArray(String[]::new));
        // The summoned farmer's id is found in the entity list by its z of 9004.5.
        String villager = last(run("console /summon minecraft:villager 9000.5 61 9004.5 {VillagerData:{profession:\"minecraft:farmer\",level:1}}",
                "entities"), "^(\\d+) minecraft:villager .* 9004\\.5");
        String cow1 = last(run("spawn cow 9006 61 9000"), "^spawned (\\d+)"), cow2 = last(run("spawn cow 9006 61 9001"), "^spawned (\\d+)");
        run("give h_st emerald 3", "give h_st wheat 64", "give h_st potato 64", "give h_st carrot 64");
        // Covers eating, trading, breeding, a cast and reel with the fishing rod six ticks apart,
        // and a 1000-block sprint, then waits 45 ticks so the statistics can reach quests and
        // achievements.
        List<String> out = run("eat h_st golden_apple", "trade h_st " + villager, "breed h_st " + cow1 + " " + cow2,
                "hold h_st minecraft:fishing_rod[enchantments={\"ziellskills:black_fairy\":1}]", "useitem h_st", "tick 6", "useitem h_st",
                "sprint h_st on", "move h_st 10000.5 61 9000.5", "tick 45");
        shows(out, "traded ", "bred ", "(Daily: Monster Sweep)", "(Daily: Wanderlust)", "[Golden Feast]", "[First Catch]", "[Trader]", "[Rancher]");
        // Lumberjack counts logs mined, Torchbearer torches crafted.
        board("h_st", "Chop 48 logs");
        lines.clear();
        // y runs from 61 to 108, so 48 logs are placed and broken one at a time, matching the 48
        // the quest asks for.
        for (int y = 61; y < 109; y++) lines.addAll(List.of("setblock 10000 " + y + " 9002 minecraft:oak_log", "break h_st 10000 " + y + " 9002"));
        run(lines.toArray(String[]::new));
        shows(run("tick 25"), "✔ Lumberjack  done!");
        board("h_st", "Craft 64 torches");
        List<String> menu = run("give h_st coal 16", "give h_st stick 16", "setblock 10000 61 9003 minecraft:crafting_table",
                "use h_st 10000 61 9003", "menu h_st");
        // Coal goes into grid slot 1 and sticks into slot 5 below it, the torch recipe;
        // shift-clicking the result in slot 0 crafts all 16 sets, 16 times 4 torches making the 64
        // the quest asks for.
        run("click h_st " + last(menu, "^(\\d+): minecraft:coal "), "click h_st 1", "click h_st " + last(menu, "^(\\d+): minecraft:stick "),
                "click h_st 5", "click h_st 0 shift", "close h_st");
        shows(run("tick 25", "menu h_st"), "✔ Torchbearer  done!", "minecraft:torch x64");
    }

    @Test
    void workMakesHungryAndOnlyAHungryPlayerEatsForCookingXp() {
        run("join h_food", "move h_food 9100.5 61 9100.5", "tick 2");
        // A newly joined player is at food 20, and the bread gives no cooking XP.
        List<String> out = run("eat h_food bread");
        shows(out, "h_food food 20");
        assertFalse(printed(out, "Cooking XP"), out.toString());
        // Sprinting 300 blocks makes the player hungry, so the same bread now gives cooking XP.
        out = run("sprint h_food on", "move h_food 9400.5 61 9100.5", "sprint h_food off", "tick 10", "eat h_food bread");
        shows(out, "+2 Cooking XP");
    }

    @Test
    void playersFallTakeFallDamageUnlessCushionedAndDropThroughFallingFloor() {
        run("join h_fall", "join h_cush", "move h_fall 9200.5 61 9200.5", "move h_cush 9202.5 61 9200.5",
                "hold h_cush minecraft:iron_boots[enchantments={\"ziellskills:cushion\":4}]", "useitem h_cush", "tick 2");
        // Both players are lifted 20 blocks and given 40 ticks to land; hurt with 0 prints each
        // player's health, and the entity list shows h_fall back at y 61.
        List<String> out = run("move h_fall 9200.5 81 9200.5", "move h_cush 9202.5 81 9200.5", "tick 40", "hurt h_fall 0", "hurt h_cush 0", "entities");
        shows(out, "h_cush health 20.0", "minecraft:player h_fall 9200.5 61.0 9200.5");
        assertFalse(printed(out, "h_fall health 20.0"), out.toString());
        // Falling Floor: an idle player stays put while the floor under them vanishes, and drops out.
        run("join h_pg op", "move h_pg 9300.5 201 9300.5", "h_pg /partygames stage", "h_pg /partygames test lantai_runtuh", "tick 80", "h_pg /pg ready");
        out = run("tick 400");
        shows(out, "[to h_pg] [subtitle] You fell off the bottom floor!");
    }

    @Test
    void quarryWithAPickaxeLeavesTheDirtAround() {
        // The first break is not sneaking and its quarry also takes the neighbouring stone, so
        // breaking that stone later reports "not broken", while the blocks beside and above the
        // first stone were left and still break.
        List<String> out = run("join h_quarry", "move h_quarry 9400.5 61 9405.5", "tick 2", "setblock 9400 58 9400 minecraft:stone",
                "setblock 9401 58 9400 minecraft:stone", "hold h_quarry minecraft:diamond_pickaxe[enchantments={\"ziellskills:quarry\":1}]",
                "break h_quarry 9400 58 9400", "sneak h_quarry on", "break h_quarry 9401 58 9400", "break h_quarry 9399 58 9400",
                "break h_quarry 9400 59 9400");
        // Keeps every line ending in "broken", which also takes in the "not broken" one, in order.
        assertEquals(List.of("broken", "not broken", "broken", "broken"), out.stream().filter(l -> l.endsWith("broken")).toList(), out.toString());
    }

    @Test
    void enchantingTableShowsTheCostsRolledFromItsBookshelves() {
        List<String> lines = new ArrayList<>(List.of("join h_ench", "move h_ench 9500.5 61 9498.5", "setblock 9500 61 9500 minecraft:enchanting_table"));
        // A 5-wide, 2-high wall at z 9502 gives 10 shelves and a 3-wide, 2-high wall at x 9502
        // gives 6, 16 in all.
        for (int dx = -2; dx <= 2; dx++) for (int y = 61; y <= 62; y++) lines.add("setblock " + (9500 + dx) + " " + y + " 9502 minecraft:bookshelf");
        for (int dz = -1; dz <= 1; dz++) for (int y = 61; y <= 62; y++) lines.add("setblock 9502 " + y + " " + (9500 + dz) + " minecraft:bookshelf");
        lines.addAll(List.of("give h_ench diamond_sword", "use h_ench 9500 61 9500", "menu h_ench"));
        List<String> menu = run(lines.toArray(String[]::new));
        // Puts the sword into the table's slot 0; after 3 ticks the entity list shows the text
        // displays tagged _c0 to _c2 holding the three offered costs.
        List<String> out = run("click h_ench " + last(menu, "^(\\d+): minecraft:diamond_sword"), "click h_ench 0", "tick 3", "entities");
        // 16 shelves count as 15: the top offer is then 30 levels.
        assertNotNull(last(out, "text_display .*_c0\\] \"(\\d+)\""), out.toString());
        assertNotNull(last(out, "text_display .*_c1\\] \"(\\d+)\""), out.toString());
        shows(out, "_c2] \"30\"");
    }

    @Test
    void cupidCrossbowLoadsOnAFullDrawAndTheClientPlaysLoadedThenTheShot() {
        run("join h_xbow op", "move h_xbow 9600.5 61 9600.5", "hold h_xbow crossbow", "h_xbow /wardrobe");
        // Picks the Cupid Crossbow entry from the wardrobe menu, which reskins the held crossbow.
        run("click h_xbow " + last(run("menu h_xbow"), "^(\\d+): minecraft:crossbow x1 \"♥ Cupid Crossbow\""), "close h_xbow");
        // Loaded before anyone watches: a joining client sees it loaded.
        shows(run("useitem h_xbow", "give h_xbow arrow 2", "useitem h_xbow", "tick 25"), "use: FAIL", "use: CONSUME");
        // The watching client joins after the crossbow is loaded, so it must learn the loaded
        // state from the join alone.
        run("join h_view client", "render h_xbow");
        assertEquals("loaded", clip("h_xbow"));
        shows(run("useitem h_xbow", "tick", "render h_xbow", "entities"), "use: SUCCESS", "minecraft:arrow");
        assertEquals("hit", clip("h_xbow"));
        // Crouched: the draw holds the ult, which the shot then plays on.
        run("sneak h_xbow on", "useitem h_xbow", "tick", "render h_xbow", "tick 25", "render h_xbow", "useitem h_xbow", "tick", "render h_xbow");
        assertEquals("ultimate", clip("h_xbow"));
        run("leave h_view");
    }

    /** The clip the client's Cupid animation has for that player now. */
    private static String clip(String name) {
        // The player is looked up on the server and then found in the client level by the same
        // entity id, which the cast to LivingEntity expects to be there.
        int id = Host.get().server.getPlayerList().getPlayerByName(name).getId();
        return CupidWorld.frame((LivingEntity) Minecraft.getInstance().level.getEntity(id), false).clip;
    }
}
