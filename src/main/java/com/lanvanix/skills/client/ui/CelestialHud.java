/*
 * Replaces the vanilla hotbar, info bar and experience level with custom drawings through Fabric's
 * HudElementRegistry. Each wrapper checks on() first and then calls its own draw method. A draw
 * method returns false only before it has drawn anything, and in that case the wrapped original
 * renders instead. xpBar and xpLevel share xpWanted, which reads the Hud's private
 * contextualInfoBar field by reflection. That Field and a failure flag are kept in static state
 * for the rest of the session.
 */
package com.lanvanix.skills.client.ui;

import com.mojang.datafixers.util.Pair;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.HideUi;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * The Celestial HUD: the vanilla hotbar, XP bar and XP level redrawn as paper plates with
 * gold and teal accents. Each replaced element falls back to the vanilla one whenever the
 * HUD is switched off or has nothing of its own to draw.
 */
public final class CelestialHud {

    /**
     * ARGB palette shared by the plate, slots, XP strip and level medallion; PLATE's alpha byte is
     * below 0xFF, so the plate is slightly translucent.
     */
    private static final int PLATE = 0xE6F4F1EA;
    private static final int PLATE_EDGE = 0xFFC9BFAE;
    private static final int SLOT = 0xFFE6DFD0;
    private static final int SLOT_EDGE = 0xFFD2C8B6;
    private static final int INK = 0xFF1C3550;
    private static final int GOLD = 0xFFE39A3B;
    private static final int GOLD_L = 0xFFD9B470;
    private static final int STAR = 0xFFF0A660;

    private CelestialHud() {}

    public static void register() {
        // Each wrapper receives the element it replaces as original. Because of short-circuiting,
        // the custom draw runs only when on() is true, and original runs when the HUD is off or
        // the draw declined.
        HudElementRegistry.replaceElement(VanillaHudElements.HOTBAR,
                original -> (g, d) -> {
                    if (!on() || !hotbar(g, d)) {
                        original.extractRenderState(g, d);
                    }
                });
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR,
                original -> (g, d) -> {
                    if (!on() || !xpBar(g)) {
                        original.extractRenderState(g, d);
                    }
                });
        HudElementRegistry.replaceElement(VanillaHudElements.EXPERIENCE_LEVEL,
                original -> (g, d) -> {
                    if (!on() || !xpLevel(g)) {
                        original.extractRenderState(g, d);
                    }
                });
    }

    /**
     * Evaluated separately for each element every frame, so changing any of the three conditions
     * takes effect on the next frame.
     */
    private static boolean on() {
        return !HideUi.hidden
                && ClientSettings.flag("lanvanix_hud", true)
                && ThemePacks.lookActive();
    }

    /**
     * True when there is no hotbar to draw: no player, a spectator, or no game mode yet.
     * The vanilla elements are drawn instead.
     */
    private static boolean plain(LocalPlayer p) {
        Minecraft mc = Minecraft.getInstance();
        // Later code in xpWanted dereferences mc.player and mc.gameMode after this check, so it
        // also serves as their null guard.
        return p == null || p.isSpectator() || mc.gameMode == null;
    }

    private static boolean hotbar(GuiGraphicsExtractor g, DeltaTracker d) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (plain(p)) {
            return false;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        int x0 = cx - 92; // 9 slots x 20 = 180 + 2 frame each side
        // The 22 px plate ends one pixel above the bottom edge; for example, w=427 and h=240 give
        // cx=213, x0=121 and y0=217.
        int y0 = h - 23;

        // The plate with its edge.
        Celestial.round(g, x0 - 1, y0 - 1, 186, 24, PLATE_EDGE);
        Celestial.round(g, x0, y0, 184, 22, PLATE);
        g.fill(x0 + 8, y0 + 1, x0 + 176, y0 + 2, 0x66D9B470); // faint gold line under the top edge

        // A small gold diamond at the middle of the plate's top edge.
        Celestial.diamond(g, cx, y0, 2, GOLD_L);
        int sel = p.getInventory().getSelectedSlot();

        for (int i = 0; i < 9; i++) {
            int sx = x0 + 2 + i * 20;
            int sy = y0 + 2;
            // The selected slot is skipped here and drawn after the loop as a larger ring one
            // pixel up and left, so drawing it last keeps it above its neighbours.
            if (i == sel) {
                continue;
            }
            // Hairline + fill, vanilla 18px item box.
            Celestial.round(g, sx, sy, 18, 18, SLOT_EDGE);
            Celestial.round(g, sx + 1, sy + 1, 16, 16, SLOT);
        }
        {   // The selected slot: teal ring around an ice fill, with a star above it.
            // For example, sel=4 and x0=121 give sx=202, so the 20 px ring wraps the 18 px slot
            // box that starts at 203.
            int sx = x0 + 2 + sel * 20 - 1;
            int sy = y0 + 1;
            Celestial.round(g, sx, sy, 20, 20, Celestial.TEAL_D);
            Celestial.round(g, sx + 1, sy + 1, 18, 18, Celestial.TEAL);
            Celestial.round(g, sx + 2, sy + 2, 16, 16, Celestial.ICE);
            Celestial.star(g, sx + 10, sy - 2, 3, STAR);
        }

        // seed increases only for non-empty stacks, so every drawn item gets its own value; the
        // off-hand item reuses the next one.
        int seed = 1;
        for (int i = 0; i < 9; i++) {
            ItemStack st = p.getInventory().getItem(i);
            if (st.isEmpty()) {
                continue;
            }
            // Items sit one pixel inside the slot box at x0+2+i*20, which matches the 16 px inner
            // fill.
            int ix = x0 + 3 + i * 20;
            int iy = y0 + 3;
            g.item(p, st, ix, iy, seed++);
            g.itemDecorations(mc.font, st, ix, iy);
        }

        // The off-hand pill, on the side opposite the main hand.
        ItemStack off = p.getOffhandItem();
        // With a right main arm the off-hand pill goes left of the plate; with x0=121 its centre
        // is 104, and otherwise it is 321.
        boolean leftSide = p.getMainArm() == HumanoidArm.RIGHT;
        int ocx = leftSide ? x0 - 17 : x0 + 184 + 16;
        int ocy = y0 + 11;
        Celestial.disc(g, ocx, ocy, 11, PLATE_EDGE);
        Celestial.disc(g, ocx, ocy, 10, PLATE);
        Celestial.disc(g, ocx, ocy, 8, off.isEmpty() ? SLOT : Celestial.ICE);
        // A two-tone gold arc on the outer side of the pill, with a star near its top.
        double base = leftSide ? Math.PI / 2 : -Math.PI / 2;
        Celestial.arc(g, ocx, ocy, 13, base, base + Math.PI, GOLD_L);
        // One radius wider than the first arc and trimmed by 0.35 rad at each end, so both tones
        // show.
        Celestial.arc(g, ocx, ocy, 14, base + 0.35, base + Math.PI - 0.35, GOLD);
        int tx = ocx + (leftSide ? -13 : 13);
        Celestial.star(g, tx, ocy - 10, 2, STAR);
        // Faint line just under the plate's bottom row, centred beneath the pill.
        g.fill(ocx - 3, y0 + 22, ocx + 4, y0 + 23, 0x66D9B470);
        if (!off.isEmpty()) {
            // The item's top-left corner is offset by 8 on each axis, so a 16 px item is centred
            // on the pill.
            g.item(p, off, ocx - 8, ocy - 8, seed);
            g.itemDecorations(mc.font, off, ocx - 8, ocy - 8);
        } else {
            // Empty off-hand: a faint crescent.
            Celestial.crescent(g, ocx, ocy, 4, 0x55B0741E);
        }
        // Returning true suppresses the vanilla hotbar, including its off-hand slot, which the
        // pill replaces.
        return true;
    }

    /**
     * overLocator is false for the bar and true for the level. The XP drawings give way to the
     * jump bar, and the bar also gives way to the locator bar. A field value that is not a Pair
     * means XP is shown.
     */
    private static boolean xpWanted(boolean overLocator) {
        Minecraft mc = Minecraft.getInstance();
        if (plain(mc.player) || !mc.gameMode.hasExperience() || mc.player.jumpableVehicle() != null) {
            return false;
        }
        // After one reflection failure the lookup is skipped for good, so the warning is logged
        // only once.
        if (barBroken) {
            return true;
        }
        try {
            if (barField == null) {
                // Cached, so getDeclaredField and setAccessible run only on the first successful
                // read.
                barField = Hud.class.getDeclaredField("contextualInfoBar");
                barField.setAccessible(true);
            }
            Object pair = barField.get(mc.gui.hud);
            if (!(pair instanceof Pair<?, ?> pr)) {
                return true;
            }
            // String.valueOf turns a null first element into "null", which matches neither kind,
            // so XP is shown.
            String kind = String.valueOf((Object) pr.getFirst());
            // The XP bar gives way to the jump bar, and to the locator bar unless only the level is drawn.
            return !kind.equals("JUMPABLE_VEHICLE")
                    && (overLocator || !kind.equals("LOCATOR"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The field is private; if it cannot be read, warn once and always show XP.
            barBroken = true;
            LanvanixSkills.LOGGER.warn("Lanvanix HUD: could not read the info bar state ({}), showing XP always",
                    e.toString());
            return true;
        }
    }

    /**
     * Static and shared by xpBar and xpLevel; barBroken is set once and never cleared.
     */
    private static Field barField;
    private static boolean barBroken;

    /** The XP bar, restyled as a dark strip with a gold fill. */
    private static boolean xpBar(GuiGraphicsExtractor g) {
        if (!xpWanted(false)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        int x0 = cx - 91; // vanilla 182 px strip
        int y = h - 29;
        int bw = 182;
        // Clamping keeps the fill within 0..182 px.
        float prog = Math.max(0f, Math.min(1f, mc.player.experienceProgress));
        // The track therefore occupies rows h-28 to h-26, inside a 5 px outline that starts one
        // row above it.
        y += 1;
        Celestial.round(g, x0 - 1, y - 1, bw + 2, 5, 0xCC0F1C2E);
        g.fill(x0, y, x0 + bw, y + 3, INK); // dark track
        // For example, prog 0.5 fills 91 px, while prog 0.002 rounds to 0 and skips the gradient.
        int fill = Math.round(bw * prog);
        if (fill > 0) {
            // Vertical gold gradient: pale on top, deep gold at the base.
            g.fillGradient(x0, y, x0 + fill, y + 3, 0xFFF6D49A, GOLD);
            g.fill(x0, y, x0 + fill, y + 1, 0x88FFFFFF); // luminous top rim
        }
        // Tick marks at every tenth
        for (int i = 1; i < 10; i++) {
            // Multiplying before dividing keeps ticks on the true tenths: i=5 gives 91, whereas
            // (182/10)*5 would give 90. Ticks inside the filled part get the darker colour.
            int bx = x0 + bw * i / 10;
            g.fill(bx, y, bx + 1, y + 3, bx < x0 + fill ? 0x99B0741E : 0x66D9B470);
        }
        return true;
    }

    /** The level, in a medallion beside the hotbar on the main-hand side. */
    private static boolean xpLevel(GuiGraphicsExtractor g) {
        if (!xpWanted(true)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        int lvl = mc.player.experienceLevel;
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        // The medallion mirrors the off-hand pill on the main-hand side, 17 px beyond the plate's
        // half-width of 92.
        boolean offLeft = mc.player.getMainArm() == HumanoidArm.RIGHT;
        int mx = offLeft ? cx + 92 + 17 : cx - 92 - 17;
        // Matches the pill's centre row, y0+11, so both circles line up.
        int my = h - 12;
        float prog = Math.max(0f, Math.min(1f, mc.player.experienceProgress));
        // The ring doubles as XP progress: track arc + gold fill from 12 o'clock.
        Celestial.disc(g, mx, my, 11, PLATE_EDGE);
        Celestial.disc(g, mx, my, 10, 0xFF0F1C2E);
        Celestial.disc(g, mx, my, 8, INK);
        // The track is one full turn starting at -π/2. The gold arc covers 2π·prog of it; for
        // example, prog 0.25 spans -π/2 to 0.
        Celestial.arc(g, mx, my, 10, -Math.PI / 2, Math.PI * 1.5, 0xFF2A3E5C); // dark track
        if (prog > 0f) {
            Celestial.arc(g, mx, my, 10, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * prog, GOLD); // gold
            // A lighter inner line as a highlight on the gold.
            Celestial.arc(g, mx, my, 9, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * prog, 0x88F6D49A);
        }
        Celestial.star(g, mx, my - 13, 2, STAR);
        // Text wider than 14 px is drawn at 0.7 scale and shifted left by tw*0.35, which is half
        // the scaled width, so it stays centred; for example, tw=20 shifts it by 7.
        String s = lvl > 999 ? "999+" : String.valueOf(lvl);
        int tw = mc.font.width(s);
        if (tw > 14) {
            g.pose().pushMatrix();
            g.pose().translate(mx - tw * 0.35f, my - 3);
            g.pose().scale(0.7f, 0.7f);
            g.text(mc.font, s, 0, 0, 0xFFF6D49A, false);
            g.pose().popMatrix();
        } else {
            // For example, tw=12 starts the text at mx-5: half the width left of centre, plus one
            // pixel for even widths.
            g.text(mc.font, s, mx - tw / 2 + (tw % 2 == 0 ? 1 : 0), my - 3, 0xFFF6D49A, false);
        }
        return true;
    }
}
