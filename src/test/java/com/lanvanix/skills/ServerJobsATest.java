/*
 * Runs the server jobs players start from commands and menus on the shared game: Timber, the
 * skills menu, night vision, homes and the walking compass, the bag, ranks, name icons and staff
 * titles, column dig, custom enchantments, the villager book and bucket, the mirrored crafting
 * grid and removal of retired items. Each test joins its own players at its own coordinates, runs
 * console lines and checks the printed output. line pulls one printed line, split to get a menu
 * slot or entity id for the next commands.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Server jobs, each started from the console as a player would. */
class ServerJobsATest {
    /** The first printed line containing part (fails when there is none). */
    private static String line(List<String> out, String part) {
        // Fails with the whole output in the message, so a missing line shows what was printed
        // instead.
        return out.stream().filter(l -> l.contains(part)).findFirst().orElseThrow(() -> new AssertionError(part + " in " + out));
    }

    private static void shows(List<String> out, String... parts) {
        for (String p : parts) assertTrue(Host.printed(out, p), p + " in " + out);
    }

    @Test
    void timberFellsTheTreeThenCoolsDownAndCanBeSwitchedOff() {
        // The first break fells the 3-log tree at 205, so breaking its top log reports "not
        // broken"; the lone log at 208 then meets the cooldown.
        List<String> out = Host.run("join a_wood op", "a_wood /skills set a_wood woodcutting 50",
                "setblock 205 61 205 minecraft:oak_log", "setblock 205 62 205 minecraft:oak_log",
                "setblock 205 63 205 minecraft:oak_log", "setblock 206 63 205 minecraft:oak_leaves",
                "setblock 208 61 205 minecraft:oak_log", "setblock 208 62 205 minecraft:oak_leaves",
                "hold a_wood minecraft:iron_axe", "break a_wood 205 61 205", "break a_wood 205 63 205",
                "break a_wood 208 61 205", "a_wood /perk timber off", "a_wood /perk");
        shows(out, "Timber used! Ready again in", "not broken", "Timber is cooling down", "Timber is now OFF",
                "Timber (whole tree): OFF");
    }

    @Test
    void skillsMenuShowsLevelsAGameMasterSet() {
        // The op sets level 10; the non-op's own attempt at 99 is refused, so the menu shows Lv
        // 10.
        List<String> out = Host.run("join a_menu_gm op", "join a_menu", "a_menu_gm /skills set a_menu mining 10",
                "a_menu /skills set a_menu mining 99", "a_menu /skills", "menu a_menu");
        shows(out, "Set a_menu's Mining to level 10", "[to a_menu] [menu] ✿ Lanvanix Menu", "\"Mining  Lv 10\"", "\"⌂ Homes\"");
        assertFalse(Host.printed(out, "to level 99"), out.toString());
    }

    @Test
    void nightVisionTogglesFromCommandAndMenu() {
        // /nv and /nightvision each toggle the effect, and slot 24 of the menu shows its state.
        List<String> out = Host.run("join a_nv", "a_nv /nv", "a_nv /menu", "menu a_nv", "click a_nv 24", "a_nv /nightvision");
        shows(out, "[overlay] ☀ Night vision ON", "\"☀ Night Vision: ON\"", "[overlay] ☾ Night vision OFF");
    }

    @Test
    void homesSetTeleportFromMenuCooldownAndDelete() {
        // The home is saved as "base" from "Base"; teleporting from the menu starts the cooldown
        // that blocks the next /home, and after deleting the only home /home reports none.
        List<String> out = Host.run("join a_home", "move a_home 150 61 150", "a_home /sethome Base", "move a_home 170 61 150",
                "a_home /homes", "menu a_home", "click a_home 0", "a_home /home base", "a_home /delhome base", "a_home /home");
        shows(out, "Saved home base", "[menu] ⌂ Homes (1/10)", "0: minecraft:lantern x1 \"⌂ base\"", "[overlay] ⌂ Welcome to base!",
                "Teleport is on cooldown", "Deleted home base", "You have no homes yet");
    }

    @Test
    void shiftClickOnAHomeStartsTheWalkingCompassUntilArrival() {
        // The home is 40 blocks east of the player, shown as 41m; a compass only points the way,
        // so no arrival message comes until the player walks there.
        List<String> out = Host.run("join a_walk", "move a_walk 240 61 100", "a_walk /sethome camp", "move a_walk 200 61 100",
                "a_walk /homes", "click a_walk 0 shift", "tick 10");
        shows(out, "Compass set to camp", "⌂ camp   41m");
        assertFalse(Host.printed(out, "Welcome to camp"), out.toString());
        // Moving to within about 2 blocks of the home counts as arriving.
        out = Host.run("move a_walk 238 61 101", "tick 10");
        shows(out, "[to a_walk] [overlay] ✔ You arrived at camp!");
    }

    @Test
    void walkCommandStartsTheCompassForAHome() {
        List<String> out = Host.run("join a_walk2", "move a_walk2 300 61 100", "a_walk2 /sethome tent", "move a_walk2 260 61 100",
                "a_walk2 /walk cave", "a_walk2 /walk tent");
        shows(out, "You have no home called \"cave\".", "Compass set to tent", "⌂ tent   41m");
    }

    @Test
    void bagKeepsItemsAndSpillsThemOnDeath() {
        List<String> out = Host.run("join a_bag", "give a_bag minecraft:diamond 5", "a_bag /bag", "menu a_bag");
        // Menu lines read "slot: item", so the text before the first colon is the slot number.
        String slot = line(out, "minecraft:diamond x5").split(":")[0];
        // The shift-click moves the diamonds into the bag, reopening shows them at bag slot 0, and
        // 100 damage kills the player so the bag spills.
        out = Host.run("click a_bag " + slot + " shift", "close a_bag", "a_bag /bag", "menu a_bag", "close a_bag", "hurt a_bag 100");
        shows(out, "[menu] ✿ a_bag's Bag", "0: minecraft:diamond x5", "Your bag spilled 1 stack(s) where you died!");
    }

    @Test
    void ranksMenuAndHiddenName() {
        // The menu lists the 45 highest of everyone ever seen in the shared test game, so a_rank levels up first.
        List<String> out = Host.run("join a_rank op", "a_rank /skills set a_rank mining 100", "a_rank /rank", "menu a_rank",
                "close a_rank", "a_rank /hidename",
                "a_rank /hidename off");
        // The menu line for a_rank ends in the quoted name, matched with its leading spaces.
        shows(out, "[menu] ♛ Ranks", "  a_rank\"", "Your name is hidden", "Your name is visible again.");
    }

    @Test
    void nameIconsAndStaffTitle() {
        // a_icon2 is not an op, so its own /stafftitle is an unknown command to it.
        List<String> out = Host.run("join a_icon op", "join a_icon2", "a_icon /icon heart", "a_icon /icon echostar",
                "a_icon /stafftitle a_icon2 admin", "a_icon2 /stafftitle a_icon admin");
        shows(out, "Name tag icon: heart", "That icon is a Battle Pass reward", "Staff title of a_icon2:",
                "[to a_icon2] ✦ You got the", "[to a_icon2] Unknown or incomplete command");
    }

    @Test
    void columnDigClearsTheBlocksAbove() {
        // The second block lies inside the 3-wide column that was cleared up to 5 blocks above the
        // first, so it reports "not broken".
        List<String> out = Host.run("join a_dig op", "a_dig /dig column 3 5", "a_dig /dig status",
                "hold a_dig minecraft:diamond_pickaxe", "break a_dig 300 50 0", "tick", "break a_dig 301 55 1",
                "a_dig /dig off");
        shows(out, "Column dig ON · width 3 · 5 blocks up", "not broken", "Column dig OFF");
    }

    @Test
    void enchantedToolsAndArmour() {
        // Quarry takes both ores with the first break, Furnace Touch smelts them and Magnet Hands
        // puts the 2 ingots into the inventory; the chestplate is put on with useitem, and 16
        // damage sets off Guardian Angel's sound.
        List<String> out = Host.run("join a_ench", "move a_ench 320.5 61 30.5",
                "setblock 320 45 20 minecraft:iron_ore", "setblock 321 45 20 minecraft:iron_ore",
                "hold a_ench minecraft:iron_pickaxe[enchantments={\"ziellskills:quarry\":1,\"ziellskills:furnace_touch\":1,\"ziellskills:magnet_hands\":1}]",
                "break a_ench 320 45 20", "break a_ench 321 45 20", "menu a_ench",
                "hold a_ench minecraft:golden_chestplate[enchantments={\"ziellskills:guardian_angel\":1}]", "useitem a_ench",
                "hurt a_ench 16");
        shows(out, "not broken", "minecraft:iron_ingot x2", "[to a_ench] [sound] minecraft:block.amethyst_block.resonate");
        out = Host.run("hold a_ench minecraft:fishing_rod[enchantments={\"ziellskills:black_fairy\":1}]", "useitem a_ench",
                "tick 6", "useitem a_ench", "tick", "menu a_ench");
        shows(out, "minecraft:cod x1"); // Black Fairy: a bite within a few ticks instead of 5-30 s
    }

    @Test
    void villagerBookRerollAndBucket() throws InterruptedException {
        List<String> out = Host.run("join a_vil op", "join a_vil2", "move a_vil 340.5 61 340.5", "move a_vil2 341.5 61 340.5",
                "console /summon minecraft:villager 340.5 61 343.5 {VillagerData:{profession:\"minecraft:librarian\",level:1}}",
                "a_vil /villagerbook ziellskills:vampiric", "entities");
        shows(out, "Added to this villager: Vampiric III book for 28 emeralds");
        // A non-op sneaking with an emerald on the librarian rerolls its trades; the id comes from
        // the entity line at the villager's position.
        out = Host.run("hold a_vil2 minecraft:emerald", "sneak a_vil2 on",
                "useentity a_vil2 " + line(out, "340.5 61.0 343.5").split(" ")[0], "entities");
        shows(out, "[to a_vil2] [overlay] ✦ New trades!");
        out = Host.run("hold a_vil minecraft:bucket", "useentity a_vil " + line(out, "340.5 61.0 343.5").split(" ")[0],
                "menu a_vil");
        shows(out, "\"☺ Villager in a Bucket\"");
        Thread.sleep(600); // pickup and release share a half-second cooldown
        // Using the block below releases the villager on top of it, at y 61 and the block centre.
        out = Host.run("use a_vil 343 60 343", "entities");
        shows(out, "minecraft:villager Villager 343.5 61.0 343.5");
        Thread.sleep(600); // a villager riding a pig goes into the (now empty) bucket and comes out again
        // Takes the villager off the pig it rides, found in the entity list by its x.
        out = Host.run("console /summon minecraft:pig 338.5 61 342.5 {Passengers:[{id:\"minecraft:villager\"}]}", "entities");
        out = Host.run("useentity a_vil " + line(out, "minecraft:villager Villager 338.5").split(" ")[0], "menu a_vil");
        shows(out, "\"☺ Villager in a Bucket\"");
        Thread.sleep(600);
        out = Host.run("use a_vil 337 60 337", "entities");
        shows(out, "minecraft:villager Villager 337.5 61.0 337.5");
    }

    @Test
    void craftingGridIsMirroredOnTheTable() {
        List<String> out = Host.run("join a_ws", "move a_ws 360.5 61 360.5", "setblock 362 61 362 minecraft:crafting_table",
                "give a_ws minecraft:diamond 4", "use a_ws 362 61 362", "menu a_ws");
        // The diamonds go into grid slot 5, the centre; 2 ticks later a display entity tagged zsws
        // stands over the table.
        out = Host.run("click a_ws " + line(out, "minecraft:diamond x4").split(":")[0], "click a_ws 5", "tick 2", "entities");
        shows(out, "minecraft:item_display zs_ws_", "362.5 62.0 362.5 [zsws, ");
    }

    @Test
    void retiredSkinsAndWingsAreSweptAway() {
        // The wings-tagged elytra goes, while the skinned sword stays and shows its plain name,
        // not its custom one.
        List<String> out = Host.run("join a_skin", "give a_skin minecraft:elytra[custom_data={lanvanix_wings:\"white\"}]",
                "give a_skin minecraft:iron_sword[custom_data={lanvanix_skin:\"scythe_chaos\",lanvanix_skin_named:1b},custom_name=\"Duskfall\"]",
                "tick 40", "menu a_skin");
        shows(out, "[to a_skin] ✦ Old wings items were removed", "minecraft:iron_sword x1 \"Iron Sword\"");
        assertFalse(Host.printed(out, "minecraft:elytra x1"), out.toString());
    }
}
