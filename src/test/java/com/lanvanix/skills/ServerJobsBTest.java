/*
 * Drives the shared test server through Host.run console lines and, for mod packets, through
 * ServerPlayNetworking.receiveFromClient, then looks for the expected text in the printed output
 * or in a player's received list. Each test joins its own b_ players and works at its own
 * coordinates. Any server-wide setting a test changes, the idle timeout or the MODDED_CLIENT
 * predicate, is put back in a finally block. Upload bodies are built in the test itself: an Ogg
 * stream in a fixed-size buffer, a blank PNG from ImageIO, and a gzipped structure file written
 * with DataOutputStream.
 */
package com.lanvanix.skills;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvanix.skills.avatar.AvatarUploadPayload;
import com.lanvanix.skills.blueprint.BlueprintUploadPayload;
import com.lanvanix.skills.gacha.GachaActionPayload;
import com.lanvanix.skills.music.CdUploadPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Server jobs, each run through the launcher's console (payloads as the mod's client sends them). */
class ServerJobsBTest {
    /**
     * Looks the player up by name on every call instead of keeping the object, so after a leave
     * and rejoin it finds the new one. Vanilla's getPlayerByName gives null for anyone offline,
     * which the idle test relies on.
     */
    private static ServerPlayer p(String name) { return Host.get().server.getPlayerList().getPlayerByName(name); }

    @Test
    void cupidTridentBurstsOnHit() {
        // The trident is used at a zombie six blocks further along z. Five ticks later, an
        // explosion sound sent to b_cupid shows the hit set off the burst.
        List<String> out = Host.run("join b_cupid op", "move b_cupid 1000.5 61 1000.5", "hold b_cupid air", "give b_cupid trident",
                "b_cupid /wardrobe", "click b_cupid 44", "close b_cupid", "spawn zombie 1000.5 61 1006.5", "useitem b_cupid", "tick 5");
        assertTrue(Host.printed(out, "[to b_cupid] [sound] minecraft:entity.generic.explode"), out.toString());
    }

    @Test
    void botFollowsGenderGate() {
        // Only the female-marked player gets the bot. For the male-marked one the command doesn't
        // parse at all, so the gate hides /bot rather than refusing it with a message.
        List<String> out = Host.run("join b_she", "join b_he", "console /gender b_she female", "console /gender b_he male",
                "b_she /bot", "b_he /bot");
        assertTrue(Host.printed(out, "[to b_she] 🤖 AFK bot on."), out.toString());
        assertTrue(Host.printed(out, "[to b_he] Unknown or incomplete command"), out.toString());
    }

    @Test
    void afkBotKeepsAnIdlePlayerFromTheIdleKick() throws Exception {
        Host.run("join b_afk", "join b_idle", "console /gender b_afk female", "b_afk /bot");
        // lastActionTime is private on ServerPlayer, so it is reached by reflection. Both players
        // get a value 61 minutes in the past, one minute beyond the timeout set below.
        java.lang.reflect.Field last = ServerPlayer.class.getDeclaredField("lastActionTime");
        last.setAccessible(true);
        for (String name : List.of("b_afk", "b_idle")) last.setLong(p(name), System.currentTimeMillis() - 61 * 60_000L);
        // The vanilla idle timeout is in minutes.
        Host.get().server.setPlayerIdleTimeout(60);
        List<String> out;
        try {
            out = Host.run("tick");
        } finally {
            // Resetting to 0 in finally stops a failing tick from leaving the idle kick active for
            // later tests on the same server.
            Host.get().server.setPlayerIdleTimeout(0);
        }
        assertTrue(Host.printed(out, "[to b_idle] [disconnected] You have been idle for too long!"), out.toString());
        // Passes only if b_afk got no disconnect line and can still be found online.
        assertFalse(Host.printed(out, "[to b_afk] [disconnected]") || p("b_afk") == null, out.toString());
    }

    @Test
    void piggybackRide() {
        Host.run("join b_rider", "join b_horse", "move b_horse 1100 61 1100", "move b_rider 1100 61 1101", "hold b_rider air");
        // useentity takes an entity id, not a name, so the horse's id is read first. The rider
        // stands one block away with an empty hand.
        List<String> out = Host.run("useentity b_rider " + p("b_horse").getId());
        assertTrue(Host.printed(out, "[to b_rider] 🐴 You're riding b_horse!"), out.toString());
    }

    @Test
    void sitOnStairsAndStandUp() {
        List<String> out = Host.run("join b_sitter", "setblock 1200 61 1203 minecraft:oak_stairs", "move b_sitter 1200 61 1202",
                "hold b_sitter air", "use b_sitter 1200 61 1203", "sneak b_sitter on", "tick 4", "entities");
        assertTrue(Host.printed(out, "[to b_sitter] [overlay] 🪑 Sneak (Shift) to stand up."), out.toString());
        // After four ticks of sneaking, the sitter stands at the block centre 1200.5, 1204.5, one
        // block past the stairs at z 1203 from where he started at z 1202.
        assertTrue(Host.printed(out, "b_sitter 1200.5 61.0 1204.5"), out.toString());
    }

    @Test
    void genderMarkAndList() {
        List<String> out = Host.run("join b_marked", "console /gender b_marked female", "b_marked /gender");
        // The console's reply names the mark and that the bot is allowed. The player's own /gender
        // with no argument shows the same state.
        assertTrue(Host.printed(out, "[console] b_marked is now female (bot allowed)"), out.toString());
        assertTrue(Host.printed(out, "[to b_marked] Your mark: female   Bot: allowed"), out.toString());
    }

    @Test
    void friendRequestAcceptAndOnlineNotice() {
        Host.run("join b_fa", "join b_fb");
        // Friend actions arrive as text in a GachaActionPayload. The requester sends "fr:add:"
        // plus the target's UUID, and the target answers with "fr:accept:" plus the requester's
        // UUID.
        ServerPlayNetworking.receiveFromClient(p("b_fa"), new GachaActionPayload("fr:add:" + p("b_fb").getUUID()));
        assertTrue(Host.printed(p("b_fb").received, "♥ b_fa wants to be your friend!"), p("b_fb").received.toString());
        ServerPlayNetworking.receiveFromClient(p("b_fb"), new GachaActionPayload("fr:accept:" + p("b_fa").getUUID()));
        assertTrue(Host.printed(p("b_fa").received, "♥ b_fb accepted your friend request!"), p("b_fa").received.toString());
        // b_fa is now a friend, so leaving and rejoining sends the online notice to b_fb as an
        // overlay.
        List<String> out = Host.run("leave b_fa", "join b_fa");
        assertTrue(Host.printed(out, "[to b_fb] [overlay] ♥ b_fa is online"), out.toString());
    }

    @Test
    void ghastSpeedIsOpOnly() {
        // The same command works for the op and doesn't parse for the non-op. Speed 3 is echoed
        // back as 3.0x.
        List<String> out = Host.run("join b_ghastop op", "join b_ghastno", "b_ghastop /ghastspeed 3", "b_ghastno /ghastspeed 1");
        assertTrue(Host.printed(out, "[to b_ghastop] Happy Ghast speed set to 3.0x"), out.toString());
        assertTrue(Host.printed(out, "[to b_ghastno] Unknown or incomplete command"), out.toString());
    }

    @Test
    void spawnAndRandomTeleport() {
        // /rtp is checked only by its opening words because the place it prints is random.
        List<String> out = Host.run("join b_traveler", "move b_traveler 1300 61 1300", "b_traveler /spawn", "b_traveler /rtp");
        assertTrue(Host.printed(out, "[to b_traveler] [overlay] ⌂ Guild basecamp"), out.toString());
        assertTrue(Host.printed(out, "[to b_traveler] ➶ Somewhere new:"), out.toString());
    }

    @Test
    void echoShotAndStacking() {
        // The archer sneaks holding a bow and two arrows, with a zombie twelve blocks along z, and
        // ten ticks later the overlay reports one hit. The two saddles, given one at a time, must
        // list as a single stack of two.
        List<String> out = Host.run("join b_archer", "move b_archer 1400.5 61 1400.5", "hold b_archer air", "give b_archer bow",
                "give b_archer arrow 2", "spawn zombie 1400.5 61 1412.5", "sneak b_archer on", "useitem b_archer", "tick 10",
                "give b_archer saddle", "give b_archer saddle", "menu b_archer");
        assertTrue(Host.printed(out, "[to b_archer] [overlay] ✦ Echo Shot!  1 hit"), out.toString());
        assertTrue(Host.printed(out, "minecraft:saddle x2"), out.toString());
    }

    @Test
    void mapInfoGoesToModdedClients() {
        // MODDED_CLIENT is a static predicate. It is widened to also accept b_mapper, and the
        // finally block restores it so later tests see the old rule.
        Predicate<ServerPlayer> before = ServerPlayNetworking.MODDED_CLIENT;
        ServerPlayNetworking.MODDED_CLIENT = pl -> pl.getScoreboardName().equals("b_mapper") || before.test(pl);
        try {
            // Twenty ticks give the server time to send map_info. Only the player the predicate
            // counts as modded may receive it.
            List<String> out = Host.run("join b_mapper", "join b_vanilla", "tick 20");
            assertTrue(Host.printed(out, "[to b_mapper] [payload] ziellskills:map_info"), out.toString());
            assertFalse(Host.printed(out, "[to b_vanilla] [payload] ziellskills:map_info"), out.toString());
        } finally {
            ServerPlayNetworking.MODDED_CLIENT = before;
        }
    }

    @Test
    void golemStorageSetupSortsAndLabels() {
        // A copper golem and a chest holding the five iron ingots (moved by a shift-click at slot
        // 54) are set up, and a confirmed /storage setup must then sort and label that one chest.
        List<String> out = Host.run("join b_keeper", "move b_keeper 1500 61 1500", "spawn copper_golem 1502 61 1502",
                "setblock 1504 61 1500 minecraft:chest", "hold b_keeper air", "give b_keeper iron_ingot 5",
                "use b_keeper 1504 61 1500", "click b_keeper 54 shift", "close b_keeper",
                "b_keeper /storage setup", "b_keeper /storage setup confirm");
        assertTrue(Host.printed(out, "[to b_keeper] ✨ Done! 1 chests sorted and labeled."), out.toString());
    }

    @Test
    void staffCdUploadWaitsForApproval() throws Exception {
        // b_dev gets the staff title dev from the op b_dj, who is the player expected to receive
        // the approval notice.
        Host.run("join b_dj op", "join b_dev", "b_dj /stafftitle b_dev dev");
        // A 3-second Ogg Vorbis stream: the identification header page, then an end page with the last granule.
        ByteBuffer ogg = ByteBuffer.allocate(85).order(ByteOrder.LITTLE_ENDIAN);
        // The three put chains fill 28 + 30 + 27 = 85 bytes, exactly the allocated size, so
        // array() carries no trailing zeros.
        ogg.put("OggS".getBytes()).put((byte) 0).put((byte) 2).putLong(0).putInt(7).putInt(0).putInt(0).put((byte) 1).put((byte) 30);
        ogg.put((byte) 1).put("vorbis".getBytes()).putInt(0).put((byte) 2).putInt(44100).putInt(0).putInt(128000).putInt(0).put((byte) 0xB8).put((byte) 1);
        // 3 * 44100 = 132300 samples at the 44100 rate written in the header is the three seconds.
        ogg.put("OggS".getBytes()).put((byte) 0).put((byte) 4).putLong(3 * 44100).putInt(7).putInt(1).putInt(0).put((byte) 0);
        // The text before "|" names the format, and "Tiny Tune" is the title that reappears in the
        // notice.
        ServerPlayNetworking.receiveFromClient(p("b_dev"), new CdUploadPayload("ogg|Tiny Tune", 0, 1, ogg.array()));
        // Unlike the other uploads here, this notice isn't asserted straight after sending. The
        // loop allows up to 200 rounds of a 10 ms sleep plus one tick, about two seconds of wall
        // time, and stops early once the line appears.
        for (int i = 0; i < 200 && !Host.printed(p("b_dj").received, "New CD waiting"); i++) { Thread.sleep(10); Host.run("tick"); }
        assertTrue(Host.printed(p("b_dj").received, "♪ New CD waiting for approval: “Tiny Tune” by b_dev"), p("b_dj").received.toString());
    }

    @Test
    void hdSkinUploadApproved() throws Exception {
        // The op grants b_avatar premium before the upload is sent.
        Host.run("join b_avop op", "join b_avatar", "b_avop /pass premium b_avatar true");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64×64 ARGB image, encoded as PNG, serves as the skin.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        ServerPlayNetworking.receiveFromClient(p("b_avatar"), new AvatarUploadPayload("skin", 0, 1, png.toByteArray()));
        assertTrue(Host.printed(p("b_avop").received, "✦ New HD skin waiting for approval: b_avatar"), p("b_avop").received.toString());
        // Approval is another text action: "av:approve:", then the uploader's UUID, then the kind
        // "skin".
        ServerPlayNetworking.receiveFromClient(p("b_avop"), new GachaActionPayload("av:approve:" + p("b_avatar").getUUID() + ":skin"));
        assertTrue(Host.printed(p("b_avatar").received, "✦ Your HD skin was approved by b_avop"), p("b_avatar").received.toString());
    }

    @Test
    void blueprintUploadShowsGhostForOpsOnly() throws Exception {
        // A structure .nbt with two stone blocks side by side.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream, which writes its trailer before toByteArray
        // reads the bytes. Without the close, the file would be cut short.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(file))) {
            o.writeByte(10); o.writeUTF("");
            o.writeByte(9); o.writeUTF("palette"); o.writeByte(10); o.writeInt(1);
            o.writeByte(8); o.writeUTF("Name"); o.writeUTF("minecraft:stone"); o.writeByte(0);
            o.writeByte(9); o.writeUTF("blocks"); o.writeByte(10); o.writeInt(2);
            // One block entry is written for each of x = 0 and x = 1, at y 0 and z 0, both
            // pointing at palette entry 0. This gives the asserted 2×1×1 size and 2 blocks.
            for (int x = 0; x < 2; x++) {
                o.writeByte(9); o.writeUTF("pos"); o.writeByte(3); o.writeInt(3); o.writeInt(x); o.writeInt(0); o.writeInt(0);
                o.writeByte(3); o.writeUTF("state"); o.writeInt(0); o.writeByte(0);
            }
            o.writeByte(0);
        }
        Host.run("join b_builder op", "join b_guest", "move b_builder 1600 61 1600");
        // The same bytes go to an op and to a non-op, and only the op's upload is accepted.
        for (String who : List.of("b_builder", "b_guest"))
            ServerPlayNetworking.receiveFromClient(p(who), new BlueprintUploadPayload("hut.nbt", 0, 1, file.toByteArray()));
        assertTrue(Host.printed(p("b_builder").received, "⬚ hut.nbt: 2×1×1, 2 blocks"), p("b_builder").received.toString());
        assertTrue(Host.printed(p("b_guest").received, "✖ Only operators can upload blueprints."), p("b_guest").received.toString());
        // After one tick, a block_display showing stone must exist with an x coordinate starting
        // 1600, where the builder stands.
        List<String> out = Host.run("tick", "entities");
        assertTrue(out.stream().anyMatch(l -> l.contains("minecraft:block_display") && l.contains(" 1600.")
                && l.contains("minecraft:stone")), out.toString());
    }
}
