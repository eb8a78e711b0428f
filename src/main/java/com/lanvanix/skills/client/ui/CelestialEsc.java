/*
 * Paints an optional decorative layer over a screen: orbit emblems beside a central column, corner
 * marks, and twinkling stars, all placed from the screen's width and height using Celestial's
 * primitives. The accent dot reads the live Celestial palette, so it follows the last variant
 * switch. The animation comes from the wall clock, so calling this every frame produces the
 * motion.
 */
package com.lanvanix.skills.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Decorative celestial motifs for a screen: orbit emblems flanking the
 * center, corner marks, and a few twinkling stars. Drawn only while the
 * celestial theme's look is active and the "decor" flag is on.
 */
public final class CelestialEsc {
    private CelestialEsc() {}

    public static void draw(Screen screen, GuiGraphicsExtractor g) {
        // Returns without drawing unless the theme is celestial, its look is active, and the decor
        // flag, which defaults to on, is set.
        if (!(ClientSettings.theme().celestial() && ThemePacks.lookActive()
            && ClientSettings.flag("decor", true))) return;
        int w = screen.width, h = screen.height;
        int cx = w / 2;
        float t = (System.currentTimeMillis() % 600_000L) / 1000f;
        int line = 0x99D9B470;
        int soft = 0x55D9B470;
        int star = Celestial.STAR;
        int accent = Celestial.alpha(Celestial.TEAL_L, 0.8f);

        // ── orbit emblems flanking the center ───────────────────────────
        int side = cx - 112;              // free width on each side of the central column
        // side is half the width minus 112, so emblems need a width of at least 364. At width 480,
        // side is 128, r is min(46, 58)=46, and the emblems are centered at x=64 and x=416.
        if (side >= 70) {
            int r = Math.min(46, side / 2 - 6);
            int cy = h / 2;
            // s is -1 for the left emblem and +1 for the right; it both places each emblem and
            // reverses its rotation.
            for (int s = -1; s <= 1; s += 2) {
                int ox = cx + s * (112 + side / 2);
                Celestial.orbit(g, ox, cy, r, 4, t * 0.04 * s, soft, line);
                Celestial.ring(g, ox, cy, r * 2 / 3, soft);      // inner orbit
                Celestial.compass(g, ox, cy, r / 2, soft);
                Celestial.star(g, ox, cy, 4, star);
                // accent dot circling the outer ring, mirrored per side
                Celestial.disc(g, ox + (int) (Math.cos(t * 0.3 * s) * r),
                    cy + (int) (Math.sin(t * 0.3 * s) * r), 1, accent);
                Celestial.dots(g, ox, cy - r - 8, ox, cy - r - 40, 4, soft);
                Celestial.diamond(g, ox, cy - r - 44, 2, line);
                Celestial.dots(g, ox, cy + r + 8, ox, cy + r + 30, 4, soft);
            }
        }

        // ── corner marks: compass rose bottom-left, moon bottom-right ───
        if (side >= 40) {
            // Corner marks need side of at least 40, which means a width of 304 or more.
            Celestial.compass(g, 34, h - 34, 20, line);
            Celestial.ring(g, 34, h - 34, 26, soft);
            Celestial.ring(g, w - 34, h - 34, 18, soft);
            Celestial.crescent(g, w - 34, h - 34, 10, 0xDDF6EC60);
            Celestial.arc(g, w - 34, h - 34, 25, Math.PI * 0.9, Math.PI * 1.9, line);
        }

        // ── a few twinkling stars in the top band, right of center ──────
        for (int i = 0; i < 9; i++) {
            // Positions depend only on i, so the stars stay fixed for a given width. sx falls
            // right of cx+120 and sy within 8..33, and stars within 4 pixels of the right edge are
            // skipped.
            long r = (i * 7919L + 31L) & 0xFFFFL;
            int sx = cx + 120 + (int) (r % Math.max(1, cx - 130));
            int sy = 8 + (int) (r / 7L % 26L);
            if (sx >= w - 4) continue;
            // Alpha swings from about 81 to 230, with each star's phase offset by i.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(t * 1.4f + i));
            int col = (Math.round(tw * 230) << 24) | 0xF6E6C0;
            if (i % 3 == 0) {
                Celestial.star(g, sx, sy, 2, col);
            } else {
                g.fill(sx, sy, sx + 1, sy + 1, col);
            }
        }
    }
}
