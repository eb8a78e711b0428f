package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Client jobs played by the client player from its keys, the pause menu and the mouse. */
class ClientJobsATest {
    /** The players the running test joined (its client player first); they leave after the test. */
    private final List<String> joined = new ArrayList<>();

    private List<String> join(String name, String flags) {
        joined.add(name);
        return Host.run(("join " + name + " " + flags).trim());
    }

    private List<String> joinClient(String name, boolean op) {
        return join(name, op ? "op client" : "client");
    }

    @AfterEach
    void leave() {
        for (String name : joined) Host.run("leave " + name);
        joined.clear();
    }

    private static void shows(List<String> out, String... parts) {
        for (String p : parts) assertTrue(Host.printed(out, p), p + " in " + out);
    }

    @Test
    void skillSyncShowsOnTheSkillsScreen() {
        joinClient("ca_skill", false);
        join("ca_skill_gm", "op");
        List<String> out = Host.run("setblock -300 61 -300 minecraft:coal_ore",
                "break ca_skill -300 61 -300", "ca_skill_gm /skills set ca_skill woodcutting 7", "key K", "screen", "esc");
        shows(out, "[to ca_skill] [payload] ziellskills:skills_sync", "[client] [screen] SkillsScreen \"Your Skills\"",
                "\"Max level 100  •  hover a card for tips\"", "\"Woodcutting\"", "\"Lv 7\"", "\"12 / 50 XP\"");
        assertFalse(Host.printed(out, "No data from the server yet"), out.toString());
    }

    @Test
    void syncedHomeListedCompassOnTheHudAndTeleportReachesTheServer() {
        joinClient("ca_home", false);
        List<String> set = Host.run("move ca_home -320 61 -300", "ca_home /sethome base", "move ca_home -320 61 -340",
                "key H", "screen");
        shows(set, "[to ca_home] [payload] ziellskills:homes_sync", "[client] [screen] HomesScreen \"Homes\"",
                "\"⌂ base\"", "\"Overworld  -320, 61, -300\"", "\"1/10 homes", "button [301,68 32x20] \"◎\"",
                "button [335,68 32x20] \"TP\"");
        // ◎: the walking compass appears on the HUD, pointing 40 blocks away.
        List<String> compass = Host.run("mouse 316 78", "screen");
        shows(compass, "[client] [screen] closed", "no screen; hud:", "\"⌂ base   40 m\"");
        // TP: HomeManager teleports the player home.
        List<String> tp = Host.run("key H", "mouse 350 78", "entities");
        shows(tp, "[to ca_home] [overlay] ⌂ Welcome to base!", "ca_home -319.5 61.0 -299.5");
    }

    @Test
    void bagAndNightVisionKeys() {
        joinClient("ca_bag", false);
        List<String> out = Host.run("key B", "screen", "esc", "key N", "key N");
        shows(out, "[to ca_bag] [menu] ✿ ca_bag's Bag", "[client] [screen] ContainerScreen \"✿ ca_bag's Bag\"",
                "\"Inventory\"", "[to ca_bag] [overlay] ☀ Night vision ON", "[to ca_bag] [overlay] ☾ Night vision OFF");
    }

    @Test
    void yHidesTheWaypointHudAndShowsItAgain() {
        joinClient("ca_hide", false);
        List<String> before = Host.run("move ca_hide -340 61 -300", "ca_hide /sethome den", "move ca_hide -340 61 -330",
                "key H", "mouse 316 78", "screen");
        shows(before, "\"⌂ den   30 m\"");
        List<String> hidden = Host.run("key Y", "screen");
        shows(hidden, "\"HUD hidden · press Y to show\"");
        assertFalse(Host.printed(hidden, "⌂ den"), hidden.toString());
        List<String> shown = Host.run("key Y", "screen");
        shows(shown, "\"HUD shown\"", "\"⌂ den   30 m\"");
    }

    @Test
    void rankCommandOpensTheRankScreenWithTheSyncedRows() {
        joinClient("ca_rank", false);
        join("ca_rank_b", "");
        List<String> out = Host.run("console /skills set ca_rank_b mining 100",
                "console /skills set ca_rank mining 60", "ca_rank /rank", "mouse 138 60", "screen", "esc");
        shows(out, "[to ca_rank] [payload] ziellskills:rank_sync", "[client] [screen] RankScreen \"Ranks\"",
                "\"Mining leaderboard\"", "\"ca_rank_b\"", "\"MAX\"", "\"★ ca_rank\"", "\"Lv 60\"");
    }

    @Test
    void pauseMenuIconRowAndCelestialDecoration() {
        joinClient("ca_esc", true);
        List<String> cozy = Host.run("esc", "screen");
        shows(cozy, "[client] [screen] PauseScreen \"Game Menu\"",
                "button [6,6 20x20] \"\ue006\" tooltip=\"Profile, title & GUI settings\"",
                "button [30,6 20x20] \"✦\" tooltip=\"Starfall Wish & Wardrobe (J)\"",
                "button [54,6 20x20] \"⚔\" tooltip=\"Daily Quests (U)\"", "button [78,6 20x20] \"✧\" tooltip=\"Battle Pass (O)\"",
                "button [102,6 20x20] \"?\" tooltip=\"New Player Guide\"", "button [126,6 20x20] \"♥\" tooltip=\"Friends\"",
                "button [150,6 20x20] \"♪\" tooltip=\"CD Studio\"", "button [174,6 20x20] \"▣\" tooltip=\"Blueprints (OP)\"",
                "button [198,6 20x20] \"☺\" tooltip=\"HD Avatar (Premium Pass)\"");
        assertFalse(Host.printed(cozy, "fill [47,120 9x1]"), cozy.toString());
        // Pick a Celestial theme on the Profile page (two steps back from Cozy Wood), then back to the pause menu.
        List<String> celestial = Host.run("mouse 16 16", "scroll 200 150 -10", "mouse 216 133", "mouse 216 133", "screen",
                "esc", "screen");
        try {
            shows(celestial, "\"Celestial Silver\"", "[client] [screen] PauseScreen \"Game Menu\"");
            // The orbit emblems' centre stars either side of the menu column.
            shows(celestial, "fill [47,120 9x1] #FFF0A660", "fill [371,120 9x1] #FFF0A660");
        } finally {
            // Back to Cozy Wood, and its sky colour back to the first one (the Celestial theme set its own).
            Host.run("mouse 16 16", "scroll 200 150 -10", "mouse 392 133", "mouse 392 133", "mouse 270 171", "esc", "esc");
        }
        List<String> guide = Host.run("esc", "mouse 112 16");
        shows(guide, "[client] [screen] GuideScreen");
    }

    @Test
    void profileIconHaloAndGuiSettings() {
        joinClient("ca_prof", false);
        join("ca_prof_gm", "op");
        Host.run("ca_prof_gm /pass premium ca_prof true", "ca_prof_gm /pass xp ca_prof 36000",
                "key O", "mouse 350 201", "esc");   // claim the pass rewards up to level 28: the halo and Echo Warden title
        List<String> open = Host.run("esc", "mouse 16 16", "screen");
        shows(open, "[client] [screen] ProfileScreen \"Profile\"", "\"ca_prof\"", "\"Name tag icon\"",
                "\"Warden's Halo\"", "\"On\"");
        // A name tag icon (the first of the grid) goes to the server.
        List<String> icon = Host.run("mouse 235 97");
        shows(icon, "[to ca_prof] [overlay]", "Name tag icon: heart");
        // The halo switch: the server saves it and syncs back, the switch reads Off.
        List<String> halo = Host.run("mouse 177 176", "screen");
        shows(halo, "[to ca_prof] [payload] ziellskills:gacha", "\"Off\"");
        assertFalse(Host.printed(halo, "\"On\""), halo.toString());
        // GUI settings: the theme stepper forward to Autumn and back to Cozy Wood.
        List<String> settings = Host.run("scroll 200 150 -10", "mouse 392 133", "screen", "mouse 216 133", "screen");
        shows(settings, "\"Autumn\"", "\"Cozy Wood\"");
        List<String> closed = Host.run("esc");
        shows(closed, "[client] [screen] PauseScreen");
        // Scrolled down, the ✕ in the header closes the page; the content scrolled under it does not take the click.
        List<String> header = Host.run("mouse 16 16", "scroll 200 150 -10", "mouse 400 31");
        shows(header, "[client] [screen] PauseScreen");
        assertFalse(Host.printed(header, "SkillsScreen"), header.toString());
    }
}
