/*
 * Drives client rendering, animations and mixins from the console and reads the debug lines the
 * host prints, such as each drawn part's layer, render type, texture and vertex count. Players
 * joined through join are recorded, and each of them leaves after the test. clickText finds where
 * the open screen drew a label and clicks just inside it; wear does the job for players without
 * the mod by reading slot numbers from the /wardrobe chest menu. last and matches run regular
 * expressions over printed lines to pull out values such as entity ids, health and vertex counts.
 */
package com.lanvanix.skills;

import static com.lanvanix.skills.Host.printed;
import static com.lanvanix.skills.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client jobs (render layers, animations, mixins) driven through the launcher console. */
class ClientJobsCTest {
    /** The players a test joined; all leave after it (the client one too). */
    private final java.util.List<String> joined = new java.util.ArrayList<>();

    /**
     * The list is never cleared here, but JUnit makes a new test instance for each test method by
     * default, so every test starts with an empty list.
     */
    @AfterEach
    void leave() {
        for (String name : joined) run("leave " + name);
    }

    private void join(String line) {
        // The name is the second word of the command, so "join cc_hd op client" records cc_hd; a
        // line with no space would throw ArrayIndexOutOfBoundsException.
        joined.add(line.split(" ")[1]);
        run(line);
    }

    /** Group 1 of the last printed line matching regex, or null. */
    private static String last(List<String> out, String regex) {
        // Every matching line overwrites found, so the last match wins; the regex needs a capture
        // group, and null means no line matched.
        String found = null;
        for (String l : out) { Matcher m = Pattern.compile(regex).matcher(l); if (m.find()) found = m.group(1); }
        return found;
    }

    /** Whether a printed line contains a match of regex. */
    private static boolean matches(List<String> out, String regex) {
        // find() matches anywhere in the line, so patterns that care about position anchor
        // themselves with ^.
        return out.stream().anyMatch(l -> Pattern.compile(regex).matcher(l).find());
    }

    /** Clicks the open screen where it first drew a text starting with label. */
    private static List<String> clickText(String label) {
        // A fresh screen dump is read each time, and the first text whose string begins with label
        // is taken.
        List<String> screen = run("screen");
        String at = null;
        for (String l : screen) {
            // Pattern.quote keeps labels such as ☺ or ⇪ literal inside the regex.
            Matcher m = Pattern.compile("text \\((\\d+,\\d+)\\) #\\w+ \"" + Pattern.quote(label)).matcher(l);
            if (m.find()) { at = m.group(1); break; }
        }
        assertNotNull(at, label + " is not on the screen: " + screen);
        String[] xy = at.split(",");
        // The click lands 3 pixels right of and below the text origin with button 0, so text
        // (273,173) becomes "mouse 276 176 0".
        return run("mouse " + (Integer.parseInt(xy[0]) + 3) + " " + (Integer.parseInt(xy[1]) + 3) + " 0");
    }

    /** A player without the mod puts on owned skins from the /wardrobe chest menu, picked by name. */
    private static void wear(String name, String... skins) {
        // The menu is read once, before any click, so every slot number comes from the menu as
        // first shown; a skin must appear with count x1 and its exact quoted name.
        List<String> menu = run(name + " /wardrobe", "menu " + name);
        for (String skin : skins) {
            String slot = last(menu, "^(\\d+): \\S+ x1 \"" + Pattern.quote(skin) + "\"");
            assertNotNull(slot, skin + " is not in the wardrobe: " + menu);
            run("click " + name + " " + slot);
        }
        run("close " + name);
    }

    @Test
    void uploadedHdModelReachesAvatarLayer(@TempDir Path dir) throws Exception {
        // A Blockbench model: one textured cube on the head, and a cape in a group that is not exported.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Every pixel of the 16×16 texture gets the same opaque colour.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, 0xFFC85050);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Each face maps UV 0,0 to 8,8 of texture 0; the hat cube has all six faces and sits in
        // the head group, while the cape cube sits in a group with export false.
        String face = "{\"uv\":[0,0,8,8],\"texture\":0}";
        Path model = dir.resolve("hat.bbmodel");
        // The texture travels inside the model as a base64 PNG data URI.
        Files.writeString(model, "{\"resolution\":{\"width\":16,\"height\":16},"
                + "\"elements\":[{\"name\":\"hat\",\"type\":\"cube\",\"uuid\":\"c1\",\"from\":[-4,32,-4],\"to\":[4,36,4],"
                + "\"origin\":[0,24,0],\"faces\":{\"north\":" + face + ",\"south\":" + face + ",\"east\":" + face
                + ",\"west\":" + face + ",\"up\":" + face + ",\"down\":" + face + "}},"
                + "{\"name\":\"cape\",\"type\":\"cube\",\"uuid\":\"c2\",\"from\":[-4,12,2],\"to\":[4,24,3],"
                + "\"faces\":{\"north\":" + face + "}}],"
                + "\"outliner\":[{\"name\":\"head\",\"uuid\":\"g1\",\"origin\":[0,24,0],\"children\":[\"c1\"]},"
                + "{\"name\":\"cape\",\"uuid\":\"g2\",\"export\":false,\"children\":[\"c2\"]}],"
                + "\"textures\":[{\"name\":\"hat.png\",\"source\":\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}]}");

        // The player is an op so it can grant itself the premium pass, which the HD Avatar button
        // is tied to.
        join("join cc_hd op client");
        run("cc_hd /pass premium cc_hd true", "esc");
        clickText("☺");   // the pause menu's HD Avatar button
        run("drop " + model);
        // clickText returns the lines from the upload click, and the output of closing the
        // screens, waiting and rendering is appended to them.
        List<String> out = clickText("⇪ Upload model");
        out.addAll(run("tick 3", "esc", "esc", "tick 45", "render cc_hd"));
        assertTrue(printed(out, "[to cc_hd] [payload] ziellskills:avatar_data"), out.toString());
        // The model id is 20 hex digits after model_, and group 1 is that draw's vertex count: 6
        // faces × 4 vertices = 24.
        String verts = last(out, "\\[AvatarLayer\\] custom entity_cutout\\(ziellskills:avatar/model_[0-9a-f]{20}\\) (\\d+) verts");
        assertEquals("24", verts, out.toString());   // the hat's six faces; the cape stays out
    }

    @Test
    void holdingAttackWithAScytheChargesAndReleasesTheStrike() {
        join("join cc_scy op client");
        // The scythe is unlocked from the console and an iron sword is held, then Sword, Chaos and
        // Wear are clicked by their labels on the wardrobe screen.
        run("move cc_scy 600 61 600", "console /gacha unlock cc_scy sword:scythe_chaos", "hold cc_scy iron_sword", "cc_scy /wardrobe");
        clickText("Sword");
        clickText("Chaos");
        clickText("Wear");
        String zombie = last(run("esc", "spawn minecraft:zombie 601 61 602", "tick 2"), "^spawned (\\d+)");
        // Left button held in the air: charge after a few ticks; let go: release, the strike lands.
        List<String> out = run("mouse 213 120 0 down", "tick 20");
        // The riptide sound marks the charge after 20 ticks with the left button held.
        assertTrue(printed(out, "[to cc_scy] [sound] minecraft:item.trident.riptide_1"), out.toString());
        out = run("mouse 213 120 0 up", "tick 10");
        assertTrue(printed(out, "[to cc_scy] [sound] minecraft:entity.player.attack.sweep"), out.toString());
        assertTrue(printed(out, "[to cc_scy] [sound] minecraft:entity.player.attack.crit"), out.toString());
        // The strike hurts the zombie in front: attack damage 1 times at least 1.3.
        String hp = last(run("entities"), "^" + zombie + " minecraft:zombie .* hp ([\\d.]+)");
        // A zombie starts with 20 health, so 20 - 1 × 1.3 = 18.7 is the most it may keep after the
        // strike.
        assertTrue(Float.parseFloat(hp) <= 18.7f, hp);
    }

    @Test
    void scytheLayerDrawsTheWornScythe() {
        // cc_view is the client that renders; cc_scy2 joins without the mod and so wears skins
        // through the chest menu.
        join("join cc_view client");
        join("join cc_scy2");
        run("console /gacha unlock cc_scy2 sword:scythe_chaos", "hold cc_scy2 iron_sword");
        wear("cc_scy2", "Chaos Duskfall");
        List<String> out = run("tick", "render cc_scy2");
        assertTrue(printed(out, "[ScytheLayer] custom entity_cutout_cull(ziellskills:textures/skins/scythe_chaos.png)"), out.toString());
        assertTrue(printed(out, "right hand -"), out.toString());   // the scythe takes the sword's place
    }

    @Test
    void battlePassEchoBowAndHaloDraw() {
        join("join cc_echo op client");
        // 100000 pass xp is well above the 36000 that reaches level 28 in the profile test, and
        // Claim must hand out both the halo and the Echo Warden Bow.
        run("move cc_echo 640 61 600", "cc_echo /pass premium cc_echo true", "cc_echo /pass xp cc_echo 100000", "hold cc_echo bow", "key O");
        List<String> out = clickText("Claim");
        assertTrue(printed(out, "Warden's Halo!"), out.toString());
        assertTrue(printed(out, "Echo Warden Bow!"), out.toString());
        out = run("esc", "tick", "render cc_echo");
        assertTrue(printed(out, "[HaloLayer] custom entity_translucent_emissive(ziellskills:textures/skins/echo_bow.png)"), out.toString());
        assertTrue(printed(out, "right hand -"), out.toString());
        // First person: the arms are drawn on the bow rig instead of the vanilla hand and item.
        assertTrue(printed(out, "[first person] part right_arm"), out.toString());
        // With the bow rig drawing the arms, the vanilla main-hand bow must not appear in the
        // first-person lines.
        assertFalse(printed(out, "[first person main hand] item minecraft:bow"), out.toString());
    }

    @Test
    void cupidSwingPlaysTheHitClip() throws Exception {
        join("join cc_view client");
        join("join cc_cup op");
        run("hold cc_cup iron_sword");
        wear("cc_cup", "♥ Cupid Chainsaw");
        String zombie = last(run("spawn minecraft:zombie 0.5 61 2"), "^spawned (\\d+)");
        // cc_cup has no client of its own; cc_view renders it, and the attack plus one tick starts
        // the hit clip.
        List<String> out = run("attack cc_cup " + zombie, "tick", "render cc_cup");
        assertTrue(printed(out, "right hand -"), out.toString());
        Thread.sleep(400);   // the hit clip's pop sounds 0.28 s into the clip
        out = run("render cc_cup");
        assertTrue(printed(out, "[client] [sound] minecraft:entity.firework_rocket.blast"), out.toString());
        // The zombie is killed at the end, since nothing else in the test removes it.
        run("kill " + zombie);
    }

    @Test
    void kitsuneEarsTailsFoxfireAndPetDraw() {
        join("join cc_view client");
        join("join cc_fox");
        // One skin is unlocked for each slot: head, legs, chest and feet.
        for (String skin : new String[] {"head:ears_crimson", "legs:tails_crimson", "chest:foxfire_crimson", "feet:pet_crimson"})
            run("console /gacha unlock cc_fox " + skin);
        // useitem equips each golden piece in turn, so all four armour slots are filled before the
        // skins go on.
        for (String armor : new String[] {"golden_helmet", "golden_chestplate", "golden_leggings", "golden_boots"})
            run("hold cc_fox " + armor, "useitem cc_fox");
        wear("cc_fox", "Crimson Kitsune Ears", "Crimson Kitsune Tails", "Crimson Foxfire", "Crimson Kitsune Pet");
        List<String> out = run("tick", "render cc_fox");
        assertTrue(printed(out, "[AvatarRenderer] custom entity_cutout(ziellskills:textures/kitsune/pet_crimson.png)"), out.toString());
        assertTrue(printed(out, "[KitsuneLayer] custom entity_cutout(ziellskills:textures/kitsune/kitsune_crimson.png)"), out.toString());
        String flames = last(out, "\\[FoxfireLayer\\] custom eyes\\(ziellskills:textures/kitsune/foxfire_crimson.png\\) (\\d+) verts");
        assertNotNull(flames, out.toString());
        // A positive vertex count shows the foxfire layer drew something, not just that it was set
        // up.
        assertTrue(Integer.parseInt(flames) > 0, out.toString());
        assertFalse(printed(out, "[HumanoidArmorLayer]"), out.toString());   // the kitsune pieces hide the gold armour
    }

    @Test
    void wingsSkinDrawsFromAngelWingsLayer() {
        join("join cc_view client");
        join("join cc_wing");
        // The elytra is equipped with useitem, and the worn line must then show it in the chest
        // slot.
        run("console /gacha unlock cc_wing wings:white", "hold cc_wing elytra", "useitem cc_wing");
        wear("cc_wing", "White Seraphim");
        List<String> out = run("tick", "render cc_wing");
        assertTrue(printed(out, "worn: head -, chest minecraft:elytra"), out.toString());
        assertTrue(printed(out, "[AngelWingsLayer] custom entity_cutout_cull(ziellskills:textures/wings/white.png)"), out.toString());
    }

    @Test
    void kidGetsAChibiHeadAndTheScythePoseBendsTheArms() {
        join("join cc_view client");
        join("join cc_pose op");
        // /height kid is what the 1.42 head scale checked below comes from.
        run("console /gacha unlock cc_pose sword:scythe_chaos", "hold cc_pose iron_sword", "cc_pose /height kid");
        wear("cc_pose", "Chaos Duskfall");
        // Sneaking bends the body 0.50 and vanilla lifts the arms 0.40; the scythe pose fades in
        // and couples the arms to the body.
        List<String> out = run("sneak cc_pose on", "tick", "render cc_pose");
        assertTrue(matches(out, "head\\(rot \\S+ \\S+ \\S+ scale 1.42 1.42 1.42\\)"), out.toString());
        // Right after sneaking, the arm still holds vanilla's 0.40 while the body is at 0.50; six
        // ticks later the arm must read 0.50 as well.
        assertTrue(matches(out, "body\\(rot 0.50 \\S+ \\S+\\) right_arm\\(rot 0.40 "), out.toString());
        out = run("tick 6", "render cc_pose");
        assertTrue(matches(out, "body\\(rot 0.50 \\S+ \\S+\\) right_arm\\(rot 0.50 "), out.toString());
        run("sneak cc_pose off");
    }
}
