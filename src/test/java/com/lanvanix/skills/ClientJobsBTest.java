/*
 * Drives the client player through its screens and the world, and checks the lines the host
 * prints: HUD and inventory ornaments, the crafting table's in-world mode, wishes, guild and other
 * screens, friends, map, death marks, CD upload and blueprint upload. Players joined through join
 * are recorded in joined, and leave() runs after every test, passed or failed, so each of them
 * leaves. Clicks are screen coordinates handed to Host.run, and a shows check fails unless every
 * listed part is among the returned lines. Tests that change client settings repeat the same
 * clicks or toggles in a finally block so later tests start from the same state, and ogg() and
 * structure() build the files the CD and blueprint tests upload.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvanix.skills.client.map.MapMarks;
import com.lanvanix.skills.client.map.MapStore;
import com.lanvanix.skills.client.ui.ClientSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client jobs played by the client player from its keys, the pause menu and the mouse. */
class ClientJobsBTest {
    /** The players the running test joined (its client player first); they leave after the test. */
    private final List<String> joined = new ArrayList<>();

    /**
     * The name is recorded before the command runs; trim() drops the trailing space when flags is
     * empty, so join("cb_fr_b", "") runs "join cb_fr_b".
     */
    private List<String> join(String name, String flags) {
        joined.add(name);
        return Host.run(("join " + name + " " + flags).trim());
    }

    @AfterEach
    void leave() {
        // A name joined twice in one test, as cb_fr_b is, is listed twice and so gets two leave
        // commands.
        for (String name : joined) Host.run("leave " + name);
        joined.clear();
    }

    /**
     * Each part is checked on its own, so the failure message names the first missing part
     * together with every printed line; what counts as a match is up to Host.printed.
     */
    private static void shows(List<String> out, String... parts) {
        for (String p : parts) assertTrue(Host.printed(out, p), p + " in " + out);
    }

    @Test
    void celestialHudAndMenuOrnaments() {
        join("cb_theme", "client");
        List<String> hud = Host.run("tick", "screen");
        // The celestial hotbar plate with the guidebook in slot 0 and the level medallion.
        shows(hud, "no screen; hud:", "fill [123,217 180x22] #E6F4F1EA", "item [124,220 16x16] minecraft:written_book",
                "text (320,225) #FFF6D49A \"0\"");
        // The inventory screen draws the vanilla inventory texture plus the mod's decor textures,
        // and esc closes it again.
        List<String> inv = Host.run("key E", "screen", "esc");
        shows(inv, "[client] [screen] InventoryScreen", "blit [125,37 176x166] minecraft:textures/gui/container/inventory.png",
                "ziellskills:textures/gui/decor/");
        // This counts lines, not matches: exactly four printed lines may name a decor texture, so
        // one ornament more or fewer fails the test.
        assertTrue(inv.stream().filter(l -> l.contains("ziellskills:textures/gui/decor/")).count() == 4, inv.toString());
    }

    @Test
    void interactInWorldPutsAndTakesWithSwapClicks() {
        // The player is an op so its own /tp can set an exact position, yaw and pitch.
        join("cb_craft", "op client");
        // Facing north, looking down at the middle of the table's top.
        List<String> open = Host.run("cb_craft /tp cb_craft 500.5 61 501.3 180 36.87", "setblock 500 61 500 minecraft:crafting_table",
                "hold cb_craft minecraft:diamond 3", "tick", "use cb_craft 500 61 500", "screen");
        shows(open, "[client] [screen] CraftingScreen \"Crafting\"", "button [295,212 124x20] \"⇲ Interact in world\"");
        // The click at 300 215 lands inside the Interact in world button drawn at [295,212
        // 124x20].
        List<String> world = Host.run("mouse 300 215", "screen");
        shows(world, "[client] [screen] closed", "\"✦ Crafting table\"", "\"▶ Grid 2-2: right-click to put / take\"");
        // Button 1 is the right-click the hint asks for; the three held diamonds land in menu slot
        // 5, the cell the hint calls Grid 2-2.
        List<String> put = Host.run("mouse 0 0 1", "menu cb_craft");
        shows(put, "5: minecraft:diamond x3");
        // A second right-click on the same cell takes the stack back: it shows in slot 37, and the
        // next assertion checks slot 5 no longer holds diamonds.
        List<String> take = Host.run("mouse 0 0 1", "menu cb_craft");
        shows(take, "37: minecraft:diamond x3");
        assertTrue(!Host.printed(take, "5: minecraft:diamond"), take.toString());
        // Auto mode without the buttons, opened facing east: the far-left cell is still cell 1-1.
        ClientSettings.toggleFlag("station_buttons", true);
        ClientSettings.toggleFlag("immersive_auto", false);
        try {
            // Yaw -90 faces east, so the table is seen from another side; two ticks after use come
            // before the screen is read, and diamonds in slot 1 show that the hint's cell 1-1 took
            // them.
            List<String> east = Host.run("key E", "cb_craft /tp cb_craft 499.97 61 500.23 -90 36.87", "tick",
                    "use cb_craft 500 61 500", "tick 2", "screen", "mouse 0 0 1", "menu cb_craft", "key E");
            shows(east, "\"▶ Grid 1-1: right-click to put / take\"", "1: minecraft:diamond x3");
        } finally {
            ClientSettings.toggleFlag("station_buttons", true);
            ClientSettings.toggleFlag("immersive_auto", false);
        }
    }

    @Test
    void leftClickOnWishX1SendsThePull() {
        join("cb_wish", "client");
        // The console gives cb_wish 1 through /tiket, and key J opens the wish screen, which must
        // offer Wish ×1 for 1 Astral.
        List<String> open = Host.run("console /tiket give cb_wish 1", "key J", "screen");
        shows(open, "[client] [screen] GachaScreen \"Starfall Wish\"", "text (273,173) #FFFFFFFF \"Wish ×1  ·  1 Astral\"");
        // The server pulls and answers with the results, which the screen reveals.
        List<String> pull = Host.run("mouse 300 175", "screen");
        // The click at 300 175 lands on the Wish ×1 label drawn at 273,173; the click sound plays
        // on the client, then the gacha payload reaches cb_wish and the reveal shows "click to
        // skip".
        shows(pull, "[client] [sound] minecraft:ui.button.click", "[to cb_wish] [payload] ziellskills:gacha", "\"click to skip\"");
    }

    @Test
    void guildPassGuidePartyAndWandererScreens() {
        join("cb_guild", "op client");
        shows(Host.run("key U", "screen", "esc"), "[client] [screen] GuildScreen \"Guild\"", "\"Daily Quests\"");
        shows(Host.run("key O", "screen", "esc"), "[client] [screen] BattlePassScreen \"Battle Pass\"", "\"BATTLE PASS\"");
        // esc opens the pause menu, and 112 16 is the centre of its guide button at [102,6 20x20],
        // ten pixels in from the corner.
        shows(Host.run("esc", "mouse 112 16", "screen", "esc", "esc"), "[client] [screen] GuideScreen \"Guide\"", "\"CHAPTER 1 / 11\"");
        shows(Host.run("cb_guild /pg menu", "screen", "esc"), "[client] [screen] PartyScreen \"Party Games\"", "\"Create a party\"");
        // Right-click on the wanderer the server spawned two blocks ahead.
        List<String> npc = Host.run("move cb_guild 520.5 61 500.5", "cb_guild /wanderer spawn elf", "tick 2", "mouse 0 0 1", "screen", "esc");
        shows(npc, "[client] [screen] WandererScreen \"Wanderer\"", "\"Elowen the Elf\"", "\"Ask for a quest\"");
    }

    @Test
    void friendRequestAcceptAndFriendChat() {
        // cb_fr_b joins without the client, so the request from cb_fr_a reaches it as a plain
        // message; 136 16 is the centre of the Friends button at [126,6 20x20].
        join("cb_fr_b", "");
        join("cb_fr_a", "client");
        List<String> ask = Host.run("esc", "mouse 136 16", "mouse 170 48", "type cb_fr_b", "key ENTER", "tick", "screen", "mouse 300 200");
        shows(ask, "[client] [screen] FriendsScreen \"Friends\"", "\"＋ Add friend\"", "[to cb_fr_b] ♥ cb_fr_a wants to be your friend!");
        // cb_fr_b answers from its own client.
        Host.run("leave cb_fr_a", "leave cb_fr_b", "join cb_fr_a");
        // Both players left and rejoined with the roles swapped, so the pending request has to
        // outlast both leaving for cb_fr_b to see "Requests (1)" on its own client.
        join("cb_fr_b", "client");
        List<String> accept = Host.run("esc", "mouse 136 16", "mouse 100 48", "mouse 100 75", "screen", "mouse 270 200");
        shows(accept, "\"Requests (1)\"", "\"✔ Accept\"", "[to cb_fr_a] ♥ cb_fr_b accepted your friend request!");
        List<String> chat = Host.run("esc", "esc", "key I", "type hello friend", "key ENTER", "screen");
        shows(chat, "[client] [screen] FriendChatScreen \"Friend chat\"", "[to cb_fr_a] [sound] minecraft:block.note_block.chime",
                "\"hello friend\"");
        List<String> more = new ArrayList<>();   // more one-line messages than fit, then scrolled all the way up
        for (int i = 2; i <= 12; i++) more.addAll(List.of("type line " + i, "key ENTER"));
        for (int i = 0; i < 5; i++) more.add("scroll 300 100 1");
        more.add("screen");
        shows(Host.run(more.toArray(String[]::new)), "\"hello friend\"");
    }

    @Test
    void worldMapMinimapAndMapInfo() {
        join("cb_map", "client");
        join("cb_map_b", "");
        // Thirty ticks let the minimap draw and map_info arrive; cb_map_b stands about ten blocks
        // away (9.5 east, 4.5 south), and the world map must list it by name.
        List<String> hud = Host.run("move cb_map 560.5 61 500.5", "move cb_map_b 570 61 505", "tick 30", "screen");
        shows(hud, "[to cb_map] [payload] ziellskills:map_info", "blit [12,14 80x80] ziellskills:minimap");
        List<String> map = Host.run("key M", "screen");
        shows(map, "[client] [screen] WorldMapScreen \"Map\"", "ziellskills:worldmap", "\"cb_map_b\"");
        // 280 215 opens map settings from the world map, and the slime chunk line confirms the
        // seed came from the server.
        List<String> settings = Host.run("mouse 280 215", "screen", "esc", "esc");
        shows(settings, "[client] [screen] MapSettingsScreen \"Map settings\"", "\"Slime chunks: seed received from the server ✔\"");
    }

    @Test
    void minimapColoursTheTopBlockOfAColumn() {
        join("cb_terrain", "client");
        // Sand at y 60 lies just below the player's feet level of 61, so it becomes the top block
        // of column 7502, 7503; five ticks let the client map sample it.
        Host.run("move cb_terrain 7500.5 61 7500.5", "setblock 7502 60 7503 minecraft:sand", "tick 5");
        // MapStore.color returns opaque ARGB, so the expected value ORs the 0xFF000000 alpha onto
        // MapColor's RGB col; column 7500, 7503 is left untouched and is expected to read as
        // grass.
        assertEquals(0xFF000000 | MapColor.GRASS.col, MapStore.color(7500, 7503));
        assertEquals(0xFF000000 | MapColor.SAND.col, MapStore.color(7502, 7503));
    }

    @Test
    void deathPointPlacedWhereThePlayerDiedUnlessSwitchedOff() {
        join("cb_dead", "client");
        // 100 damage is more than a player's 20 health, so the player dies at 740.5, 500.5, and
        // the mark stores the block coordinates 740 and 500.
        Host.run("move cb_dead 740.5 61 500.5", "hurt cb_dead 100", "tick", "respawn cb_dead", "tick");
        assertTrue(MapMarks.current().stream().anyMatch(m -> m.death && m.x == 740 && m.z == 500), "death mark at 740 500");
        // 100 195 is the Death points switch in map settings; the finally block clicks it again so
        // the switch is back on for later tests.
        Host.run("key M", "mouse 280 215", "mouse 100 195", "esc", "esc");   // Map settings: Death points OFF
        try {
            // Only x is checked: a death at 760 must leave no death mark at all.
            Host.run("move cb_dead 760.5 61 500.5", "hurt cb_dead 100", "tick", "respawn cb_dead", "tick");
            assertFalse(MapMarks.current().stream().anyMatch(m -> m.death && m.x == 760), "no death mark with the flag off");
        } finally {
            Host.run("key M", "mouse 280 215", "mouse 100 195", "esc", "esc");
        }
    }

    @Test
    void cdUploadedFromTheStudioPlaysFromAJukebox(@TempDir Path dir) throws IOException {
        // The song file is written to a JUnit temp directory, and "drop" hands its path to the
        // open CD Studio screen.
        Path song = dir.resolve("cb_disc_song.ogg");
        Files.write(song, ogg());
        join("cb_cd", "op client");
        // 160 16 is the centre of the CD Studio button at [150,6 20x20]; after the drop, 110 152
        // is clicked to send the file, and five ticks pass before the screen must report it ready.
        List<String> up = Host.run("move cb_cd 600.5 61 500.5", "esc", "mouse 160 16", "drop " + song, "screen", "mouse 110 152", "tick 5", "screen");
        shows(up, "[client] [screen] CdStudioScreen \"CD Studio\"", "\"cb_disc_song.ogg\"", "\"“cb disc song” is ready ✓\"");
        // Only this CD in the list: preview it, then take a disc.
        List<String> list = Host.run("mouse 300 66", "type cb disc", "screen", "mouse 321 102", "tick 3", "mouse 350 102");
        // The stream line must carry the 44100 Hz and 2 channels that ogg() wrote into its header.
        shows(list, "\"cb disc song\"", "\"Approved\"", "[to cb_cd] [payload] ziellskills:cd_data",
                "[client] [sound] ziellskills:cd_stream (stream 44100 Hz, 2 ch)");
        // The jukebox goes two blocks from the player, and using it must both announce the CD by
        // name and start the client stream.
        List<String> play = Host.run("esc", "esc", "click cb_cd 28", "click cb_cd 27", "close cb_cd", "menu cb_cd",
                "setblock 600 61 502 minecraft:jukebox", "use cb_cd 600 61 502", "tick 3");
        shows(play, "27: minecraft:music_disc_otherside x1 \"♪ cb disc song\"", "[to cb_cd] [overlay] ♪ Now playing: cb disc song",
                "[client] [sound] ziellskills:cd_stream (stream 44100 Hz, 2 ch)");
    }

    @Test
    void opUploadsABlueprintFromTheScreenAndSeesTheGhost() throws IOException {
        // Host.get() comes before FabricLoader is asked for the game directory that the schematics
        // folder is written into.
        Host.get();
        Path schematics = FabricLoader.getInstance().getGameDir().resolve("schematics");
        Files.createDirectories(schematics);
        // The file is in place before the Blueprints screen opens, which then lists "· cb_hut.nbt"
        // among recent files.
        Files.write(schematics.resolve("cb_hut.nbt"), structure());
        join("cb_bp", "op client");
        List<String> open = Host.run("move cb_bp 640 61 500", "esc", "mouse 184 16", "screen");
        shows(open, "[client] [screen] BlueprintScreen \"Blueprints\"", "\"or pick a recent file:\"", "\"· cb_hut.nbt\"");
        // 60 118 picks the listed file and 200 140 uploads it; the reply must report size 2×1×1
        // and two blocks, and the two ghost displays stand at x 640 and 641, block offsets 0 and 1
        // added to the player's position.
        List<String> up = Host.run("mouse 60 118", "mouse 200 140", "tick 3", "screen", "entities");
        shows(up, "[to cb_bp] ⬚ cb_hut.nbt: 2×1×1, 2 blocks", "\"⬚ cb_hut.nbt: 2×1×1, 2 blocks\"",
                "minecraft:block_display zs_ghost_", "640.0 61.0 500.0", "641.0 61.0 500.0");
    }

    /** A 3-second stereo 44.1 kHz Ogg Vorbis stream: the identification header page and a last page. */
    private static byte[] ogg() {
        // Little-endian order matches Ogg's byte order; the first page's 28 header bytes, the
        // 30-byte identification packet and the 28-byte last page add up to exactly 86, and any
        // extra write would throw BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(86).order(ByteOrder.LITTLE_ENDIAN);
        b.put("OggS".getBytes()).put((byte) 0).put((byte) 2).putLong(0).putInt(7).putInt(0).putInt(0).put((byte) 1).put((byte) 30);
        b.put((byte) 1).put("vorbis".getBytes()).putInt(0).put((byte) 2).putInt(44100).putInt(0).putInt(128000).putInt(0)
                .put((byte) 0xB8).put((byte) 1);
        // The last page's granule position is 3 * 44100 = 132300 samples, the 3 seconds at 44.1
        // kHz described above.
        b.put("OggS".getBytes()).put((byte) 0).put((byte) 4).putLong(3 * 44100).putInt(7).putInt(1).putInt(0).put((byte) 1).put((byte) 0);
        // array() returns the whole 86-byte backing array, which the three writes fill completely.
        return b.array();
    }

    /** A gzip structure .nbt: two stone blocks side by side. */
    private static byte[] structure() throws IOException {
        // Every named entry is written as a type byte, a writeUTF name, then its value; the root
        // compound gets an empty name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources also finishes the gzip stream, so its trailer
        // is already in bytes when toByteArray runs.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(bytes))) {
            o.writeByte(10); o.writeUTF("");
            // The size list holds the three ints 2, 1, 1, which the blueprint test reads back as
            // 2×1×1.
            o.writeByte(9); o.writeUTF("size"); o.writeByte(3); o.writeInt(3); o.writeInt(2); o.writeInt(1); o.writeInt(1);
            // The palette has a single entry, minecraft:stone, so state 0 in each block entry
            // refers to stone.
            o.writeByte(9); o.writeUTF("palette"); o.writeByte(10); o.writeInt(1);
            o.writeByte(8); o.writeUTF("Name"); o.writeUTF("minecraft:stone"); o.writeByte(0);
            o.writeByte(9); o.writeUTF("blocks"); o.writeByte(10); o.writeInt(2);
            // Two block entries, at pos (0,0,0) and (1,0,0), give the side-by-side pair the ghost
            // test finds at x 640 and 641.
            for (int x = 0; x < 2; x++) {
                o.writeByte(9); o.writeUTF("pos"); o.writeByte(3); o.writeInt(3); o.writeInt(x); o.writeInt(0); o.writeInt(0);
                o.writeByte(3); o.writeUTF("state"); o.writeInt(0);
                o.writeByte(0);
            }
            o.writeByte(0);
        }
        return bytes.toByteArray();
    }
}
