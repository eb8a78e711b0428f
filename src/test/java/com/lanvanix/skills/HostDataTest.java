/*
 * Checks data the shared game keeps across a player leaving and a server restart, and content the
 * host offers to players: saved homes and skill levels, a corrupt gacha file falling back to its
 * backup, a malformed regions file copied aside, bonus items in loot chests, homes and treasure in
 * the Nether, and the ender chest. Each test drives the one game from Host with console lines and
 * asserts on what they printed, using its own player names and coordinates. Two tests call
 * Host.restart, which stops and starts the game on the same directory, so players must join again
 * after it.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.minecraft.world.level.storage.LevelResource;

/** What the host keeps and offers that mod jobs read: saved player data, loot chests, other dimensions, the ender chest. */
class HostDataTest {
    /**
     * Opens and prints the homes menu, then the skills menu, for h_keep, so assertKept can find
     * the saved home and skill level in one output list.
     */
    private static final String[] CHECK = {"h_keep /homes", "menu h_keep", "close h_keep", "h_keep /skills", "menu h_keep", "close h_keep"};

    /**
     * Passes only when the output shows home "base" as a lantern in slot 0 and Mining at level 7,
     * the two values set at the start of homesAndSkillsSurviveLeaveAndRestart.
     */
    private static void assertKept(List<String> out) {
        assertTrue(Host.printed(out, "0: minecraft:lantern x1 \"⌂ base\""), out.toString());
        assertTrue(Host.printed(out, "\"Mining  Lv 7\""), out.toString());
    }

    @Test
    void homesAndSkillsSurviveLeaveAndRestart() throws Exception {
        // Leaving and joining again sends the home and level through a save and a load; the two
        // ticket gives write the gacha file twice, leaving 25 in the main file and 20 in the
        // backup.
        Host.run("join h_keep op", "h_keep /skills set h_keep mining 7", "h_keep /sethome base", "leave h_keep", "join h_keep",
                "h_keep /tiket give h_keep 20", "h_keep /tiket give h_keep 5");   // the gacha file's .bak keeps the 20
        assertKept(Host.run(CHECK));
        // The restart saves every player and starts a fresh game, so the second check proves the
        // data is read back from disk.
        Host.restart();
        Path gacha = Host.get().server.getWorldPath(LevelResource.ROOT).resolve("ziellskills/gacha/players");
        // The file name is the name-based UUID of "OfflinePlayer:h_keep", the offline-mode id of
        // that player; truncated JSON is written before the player joins, so the join has to load
        // it.
        Files.writeString(gacha.resolve(UUID.nameUUIDFromBytes("OfflinePlayer:h_keep".getBytes(StandardCharsets.UTF_8)) + ".json"), "{ broken");
        Host.run("join h_keep");
        assertKept(Host.run(CHECK));
        List<String> out = Host.run("h_keep /tiket");   // a truncated main file falls back to its .bak
        assertTrue(Host.printed(out, "You have 20 Astral"), out.toString());
    }

    @Test
    void malformedRegionsFileIsCopiedAsideAndSurvivesALaterSave() throws Exception {
        Path dir = Host.get().server.getWorldPath(LevelResource.ROOT).resolve("ziellskills");
        Files.createDirectories(dir);
        // The file is broken before the restart so the game meets it while loading at start-up.
        Files.writeString(dir.resolve("regions.json"), "{ \"h_yard\": [");
        Host.restart();
        // The wand, the broken block and the used block 4 blocks away mark the two corners;
        // creating the claim makes the game save regions.json over the broken one.
        List<String> out = Host.run("join h_land", "move h_land 6400 61 6400", "hold h_land air", "h_land /claim wand",
                "break h_land 6400 60 6400", "use h_land 6404 60 6404", "h_land /claim create yard");
        assertTrue(Host.printed(out, "Your land \"yard\" is claimed"), out.toString());
        List<String> aside = new java.util.ArrayList<>();   // what the regions.json.broken-* copies hold
        try (Stream<Path> files = Files.list(dir)) {
            // The copies are found by name prefix alone, since the suffix after "broken-" is not
            // fixed by this test.
            for (Path f : files.toList()) if (f.getFileName().toString().startsWith("regions.json.broken-")) aside.add(Files.readString(f));
        }
        assertTrue(aside.contains("{ \"h_yard\": ["), aside.toString());
    }

    @Test
    void lootChestGetsTreasureBonus() {
        Host.run("join h_loot");
        boolean bonus = false;
        // Each x is a new chest, so at most 30 fresh loot tables are rolled and the loop stops at
        // the first bonus item.
        for (int x = 3000; x < 3030 && !bonus; x++) {   // a coin comes 45% of the time, a ticket 8%
            List<String> out = Host.run("setblock " + x + " 61 3000 chest[facing=north]{LootTable:\"minecraft:chests/simple_dungeon\"}",
                    "use h_loot " + x + " 61 3000", "menu h_loot", "close h_loot");
            bonus = Host.printed(out, "✦ Rex Coin") || Host.printed(out, "✦ Astral Ticket");
        }
        assertTrue(bonus);
    }

    @Test
    void netherHomeCompassTreasureAndAchievements() {
        Host.run("join h_hell op", "h_hell /sethome base");
        // Shift-clicking slot 0 of the homes menu starts the compass to "base" while the player is
        // in the Nether; the quest command then prints where the treasure was placed.
        List<String> out = Host.run("move h_hell 4000 61 4000 minecraft:the_nether", "h_hell /sethome hell", "h_hell /homes", "menu h_hell",
                "click h_hell 0 shift", "h_hell /quest treasure");
        assertTrue(Host.printed(out, "minecraft:netherrack x1 \"⌂ hell\""), out.toString());
        assertTrue(Host.printed(out, "[to h_hell] [overlay] ⌂ base is in Overworld"), out.toString());
        // The treasure position is read from the printed text; x and z may be negative, y is not.
        Matcher at = Pattern.compile("placed at (-?\\d+ \\d+ -?\\d+) \\(nether\\)").matcher(out.toString());
        assertTrue(at.find(), out.toString());
        // Using the block at that position claims the treasure, and the 40 ticks let both
        // advancements be announced.
        out = Host.run("use h_hell " + at.group(1), "tick 40");
        assertTrue(Host.printed(out, "h_hell has made the advancement [Into the Nether]"), out.toString());
        assertTrue(Host.printed(out, "h_hell has made the advancement [Hellfire Treasure]"), out.toString());
    }

    @Test
    void enderChestOpensAndOldWingsAreSweptFromIt() {
        Host.run("join h_ender", "setblock 5000 61 5000 ender_chest", "give h_ender paper[custom_data={lanvanix_wings:\"white\"}]");
        // Shift-clicking slot 55 moves the tagged paper into the ender chest, where the menu lists
        // it at slot 0; the 40 ticks then let the sweep find it there.
        List<String> out = Host.run("use h_ender 5000 61 5000", "click h_ender 55 shift", "menu h_ender", "close h_ender", "tick 40");
        assertTrue(Host.printed(out, "0: minecraft:paper x1"), out.toString());
        assertTrue(Host.printed(out, "[to h_ender] ✦ Old wings items were removed."), out.toString());
    }
}
