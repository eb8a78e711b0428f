/*
 * Holds the shared ARGB palette and the pixel-plotting helpers that the GUI screens use. Six
 * palettes are stored in a table. Calling variant(int) copies one row into the mutable accent
 * fields and pushes two of them into CleanScreen, so every later draw that reads those fields sees
 * the switch. Each basic shape is built from g.fill calls of single pixels or row runs. The
 * composed surfaces layer those shapes, and the color helpers are pure ARGB arithmetic with no
 * shared state.
 */
package com.lanvanix.skills.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Celestial palette + drawing primitives.
 *
 * The accent colors are not compile-time constants: {@link #variant(int)}
 * rewrites them from a fixed table and mirrors TEAL and ICE into
 * {@link CleanScreen} ({@link #variant()} reads the live index). The neutrals
 * (paper/card/edge/ink/faint) and the gold accents never change. All shapes
 * are built from axis-aligned fills; curves are plotted pixel by pixel.
 */
public final class Celestial {
    private Celestial() {}

    // fixed neutrals
    public static final int PAPER     = 0xFFF4F1EA;
    public static final int CARD      = 0xFFFCFBF7;
    public static final int EDGE      = 0xFFE0D9CB;
    public static final int EDGE_HI   = 0xFFC9BFAE;
    public static final int INK       = 0xFF1C3550;
    public static final int INK2      = 0xFF55697C;
    public static final int FAINT     = 0xFF9AA6B0;

    // live palette — overwritten by variant(); starts as variant 0
    public static int TEAL     = 0xFF2C8AA0;
    public static int TEAL_D   = 0xFF1B5E77;
    public static int TEAL_L   = 0xFF5FB3C4;
    public static int ICE      = 0xFFE4F4F5;
    public static int ICE_D    = 0xFFBDEDEF;
    public static int SKY_TOP  = 0xFF3F6F9C;
    public static int SKY_BOT  = 0xFFCDF3F1;
    public static int NIGHT_TOP = 0xFF132A52;
    public static int NIGHT_BOT = 0xFF3E78A8;

    // ── color themes ────────────────────────────────────────────────────
    // One row per palette, in this order: TEAL, TEAL_D, TEAL_L, ICE, ICE_D,
    // SKY_TOP, SKY_BOT, NIGHT_TOP, NIGHT_BOT.
    public static final String[] VARIANT_NAMES =
        {"Azure", "Rose", "Jade", "Lilac", "Coral", "Silver"};

    private static final int[][] VARIANTS = {
        {0xFF2C8AA0, 0xFF1B5E77, 0xFF5FB3C4, 0xFFE4F4F5, 0xFFBDEDEF, 0xFF3F6F9C, 0xFFCDF3F1, 0xFF132A52, 0xFF3E78A8}, // Azure
        {0xFFE086AF, 0xFFC2668F, 0xFFF5BCD5, 0xFFFDEEF4, 0xFFF9D7E5, 0xFFE3A1BF, 0xFFFDE8F0, 0xFF7A4A66, 0xFFD08AAB}, // Rose
        {0xFF2F9A74, 0xFF1D6A50, 0xFF62C29C, 0xFFE3F5EC, 0xFFC4EBD8, 0xFF2E6E58, 0xFFD5F2E2, 0xFF0E3328, 0xFF2C7258}, // Jade
        {0xFF7A64C6, 0xFF543F9A, 0xFFA592E2, 0xFFEEEAFB, 0xFFDAD2F5, 0xFF5E52A0, 0xFFE6DEF8, 0xFF1E1846, 0xFF54479A}, // Lilac
        {0xFFD9694E, 0xFFA4452F, 0xFFF0957E, 0xFFFCEDE7, 0xFFF8D6CA, 0xFFB0584A, 0xFFFCE2D4, 0xFF3A1820, 0xFF8E4440}, // Coral
        {0xFF56708A, 0xFF3A4E62, 0xFF8AA0B4, 0xFFEBEFF3, 0xFFD3DCE5, 0xFF4C5A6A, 0xFFE4E9EE, 0xFF161C26, 0xFF46566A}, // Silver
    };

    /**
     * -1 means no row has been applied yet. It differs from every wrapped index, so the first
     * variant(int) call always copies its row, even for 0.
     */
    private static int variant = -1;

    /** Switch the whole live palette; does nothing if the variant is already active. */
    public static void variant(int v) {
        // floorMod wraps any int into 0..5, so -1 selects row 5 and 7 selects row 1.
        v = Math.floorMod(v, VARIANTS.length);
        if (v == variant) return;
        variant = v;
        int[] c = VARIANTS[v];
        // Column positions must match the field order listed above VARIANTS: c[0] lands in TEAL
        // and c[8] in NIGHT_BOT.
        TEAL = c[0]; TEAL_D = c[1]; TEAL_L = c[2];
        ICE = c[3]; ICE_D = c[4];
        SKY_TOP = c[5]; SKY_BOT = c[6];
        NIGHT_TOP = c[7]; NIGHT_BOT = c[8];
        // These are set after the local fields, so CleanScreen receives the new row's values.
        CleanScreen.TEAL    = TEAL;
        CleanScreen.CARD_HI = ICE;
    }

    /** One color of a row, for swatches — without switching the palette. */
    public static int variantColor(int v, int i) {
        // Only v is wrapped, so i must already be 0..8 or the array lookup throws.
        return VARIANTS[Math.floorMod(v, VARIANTS.length)][i];
    }

    /** The live variant (0 before the first {@link #variant(int)} call). */
    public static int variant() { return Math.max(0, variant); }

    // gold accents
    public static final int GOLD      = 0xFFE39A3B;
    public static final int GOLD_D    = 0xFFB0741E;
    public static final int GOLD_LINE = 0xFFD9B470;
    public static final int STAR      = 0xFFF0A660;

    // translucent dim behind floating cards
    public static final int SCRIM = 0xB0142338;

    // ── primitives ──────────────────────────────────────────────────────

    /** Card-shaped fill (corners cut by a pixel). */
    public static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Non-positive sizes draw nothing. The three overlapping fills inset the outer top and
        // bottom rows by two pixels and the next rows by one, which notches each corner.
        if (w <= 0 || h <= 0) return;
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /** One-pixel circle stroke, step scaled to the radius so big rings stay closed. */
    public static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        // Takes about 2πr samples (r*6.3) with a floor of 24, so neighboring samples are roughly a
        // pixel apart; r=15 gives 94 steps.
        int steps = Math.max(24, (int) (r * 6.3f));
        // lx starts at MIN_VALUE so the first sample is always drawn. After that, a sample that
        // rounds to the previous pixel is skipped.
        int lx = Integer.MIN_VALUE, ly = 0;
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2.0 * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            if (x != lx || y != ly) { g.fill(x, y, x + 1, y + 1, color); lx = x; ly = y; }
        }
    }

    /** Stroked arc between two angles in radians (0 = east, y-down). */
    public static void arc(GuiGraphicsExtractor g, int cx, int cy, int r,
                           double a0, double a1, int color) {
        // Steps equal the arc length r·|a1−a0| in pixels, at least 8. For r=21 over π radians that
        // is 65 steps, and the inclusive loop plots 66 points, so both end angles are drawn.
        int steps = Math.max(8, (int) (r * Math.abs(a1 - a0)));
        for (int i = 0; i <= steps; i++) {
            double a = a0 + (a1 - a0) * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** Filled disc, one row at a time. */
    public static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.3 bias widens each row before flooring. For r=2 the rows are 1, 5, 5, 5, 1
            // pixels wide, because dy=±1 gives √3+0.3≈2.03, which floors to 2.
            int dx = (int) Math.floor(Math.sqrt(Math.max(0, r * r - dy * dy)) + 0.3);
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /** Filled crescent: outer disc minus an offset disc, carved per-pixel into row runs. */
    public static void crescent(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // The carved disc has radius 0.86r and is shifted right and up by fractions of r. It
        // removes the upper-right of the outer disc, leaving a crescent on the lower-left.
        float ox = r * 0.45f, oy = -r * 0.25f, r2 = r * 0.86f;
        for (int dy = -r; dy <= r; dy++) {
            int run = Integer.MIN_VALUE;
            // dx runs one column past r, where in is forced false, so a run that reaches the right
            // edge is still closed and filled.
            for (int dx = -r; dx <= r + 1; dx++) {
                boolean in = dx <= r && dx * dx + dy * dy <= r * r
                    && (dx - ox) * (dx - ox) + (dy - oy) * (dy - oy) > r2 * r2;
                // run holds the start column of the current inside stretch, with MIN_VALUE meaning
                // none. Each stretch becomes one fill that ends just before the first outside
                // column.
                if (in && run == Integer.MIN_VALUE) run = dx;
                if (!in && run != Integer.MIN_VALUE) {
                    g.fill(cx + run, cy + dy, cx + dx, cy + dy + 1, color);
                    run = Integer.MIN_VALUE;
                }
            }
        }
    }

    /** Four-pointed star: a cross with a small filled core. */
    public static void star(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        g.fill(cx - r, cy, cx + r + 1, cy + 1, color);
        g.fill(cx, cy - r, cx + 1, cy + r + 1, color);
        // k is a third of r, at least 1. For r=6, k=2 and the two rectangles are 5×3 and 3×5,
        // which gives a core with clipped corners. For r=3 the core adds nothing beyond the cross.
        int k = Math.max(1, r / 3);
        g.fill(cx - k, cy - k + 1, cx + k + 1, cy + k, color);
        g.fill(cx - k + 1, cy - k, cx + k, cy + k + 1, color);
    }

    /** Filled diamond. */
    public static void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int i = -r; i <= r; i++) {
            // The row half-width shrinks by one per row away from the center, so r=2 gives rows 1,
            // 3, 5, 3, 1 pixels wide.
            int w = r - Math.abs(i);
            g.fill(cx - w, cy + i, cx + w + 1, cy + i + 1, color);
        }
    }

    /** A ring with small beads riding it, rotated by {@code turn}. */
    public static void orbit(GuiGraphicsExtractor g, int cx, int cy, int r,
                             int beads, double turn, int line, int bead) {
        ring(g, cx, cy, r, line);
        for (int i = 0; i < beads; i++) {
            // Beads are spread evenly, plus an extra i*0.37 radians each, so the spacing is
            // uneven. Every third bead (i=0, 3, ...) is drawn with radius 2 and the rest with
            // radius 1.
            double a = turn + Math.PI * 2.0 * i / beads + i * 0.37;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            disc(g, x, y, i % 3 == 0 ? 2 : 1, bead);
        }
    }

    /** A sixteen-spoke compass rose (long cardinals, medium intercardinals, short between). */
    public static void compass(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            // Every fourth spoke is full length, the other even spokes two thirds and the odd ones
            // a third. Starting at r/5 leaves an open hub: with r=20, cardinals cover 4..19,
            // intercardinals 4..12 and short spokes 4..5.
            int len = i % 4 == 0 ? r : (i % 2 == 0 ? r * 2 / 3 : r / 3);
            for (int s = r / 5; s < len; s++) {
                int x = cx + (int) Math.round(Math.cos(a) * s);
                int y = cy + (int) Math.round(Math.sin(a) * s);
                g.fill(x, y, x + 1, y + 1, color);
            }
        }
    }

    /** Dotted line between two points, roughly {@code gap} pixels apart. */
    public static void dots(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                            int gap, int color) {
        // n is the distance divided by gap, where a gap below 1 counts as 1, and n is at least 1.
        // The inclusive loop dots both endpoints, so a 32-pixel line with gap 4 gives n=8 and 9
        // dots.
        int n = Math.max(1, (int) (Math.hypot(x1 - x0, y1 - y0) / Math.max(1, gap)));
        for (int i = 0; i <= n; i++) {
            int x = x0 + (x1 - x0) * i / n, y = y0 + (y1 - y0) * i / n;
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    // ── composed surfaces ───────────────────────────────────────────────

    /**
     * Textured sheet: pale body with a border, faint deterministic grain,
     * and an inner frame with corner ornaments.
     */
    public static void paper(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // base sheet with a border
        round(g, x - 1, y - 1, w + 2, h + 2, EDGE_HI);
        // Drawn over a sheet one pixel larger on every side, so EDGE_HI shows as a one-pixel
        // border.
        round(g, x, y, w, h, PAPER);

        // deterministic paper grain
        for (int i = 0; i < 90; i++) {
            // Positions come from i times fixed constants, taken modulo the inner size. The same w
            // and h therefore always give the same grain, so it does not flicker between frames.
            // max(1, ...) keeps the modulo defined for sheets 6 pixels or smaller.
            int gx = x + 3 + (int) ((i * 7919L) % Math.max(1, w - 6));
            int gy = y + 3 + (int) ((i * 104729L) % Math.max(1, h - 6));
            g.fill(gx, gy, gx + 1, gy + 1, (i & 1) == 0 ? 0x0D7A6A4A : 0x10FFFFFF);
        }

        // inner border + corner ornaments
        frame(g, x + 3, y + 3, w - 6, h - 6, 0x55D9B470);
    }

    /** Thin rectangle frame with an ornament on each corner. */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        int c = 10;   // gap left open at each corner for the ornament
        // Each edge stops c pixels short of both corners, which leaves room for the ornaments.
        g.fill(x + c, y, x + w - c, y + 1, color);
        g.fill(x + c, y + h - 1, x + w - c, y + h, color);
        g.fill(x, y + c, x + 1, y + h - c, color);
        g.fill(x + w - 1, y + c, x + w, y + h - c, color);
        // The corner tip dot uses the color at full opacity, while the arms and diamond keep its
        // RGB with alpha 0xAA.
        int solid = color | 0xFF000000;
        int soft = (color & 0x00FFFFFF) | 0xAA000000;
        // Each entry is a corner pixel plus sign multipliers that point inward, so one loop draws
        // all four mirrored ornaments.
        int[][] corners = {{x, y, 1, 1}, {x + w - 1, y, -1, 1},
                           {x, y + h - 1, 1, -1}, {x + w - 1, y + h - 1, -1, -1}};
        for (int[] k : corners) {
            int kx = k[0], ky = k[1], sx = k[2], sy = k[3];
            // short L-arms along both edges of the corner
            for (int i = 0; i < 7; i++) {
                g.fill(kx + sx * i, ky, kx + sx * i + 1, ky + 1, soft);
                g.fill(kx, ky + sy * i, kx + 1, ky + sy * i + 1, soft);
            }
            // The diamond sits 4 pixels in along the diagonal and the solid dot at 8, both inside
            // the 10-pixel corner gap.
            diamond(g, kx + sx * 4, ky + sy * 4, 2, soft);
            g.fill(kx + sx * 8, ky + sy * 8, kx + sx * 8 + 1, ky + sy * 8 + 1, solid);
        }
    }

    /**
     * Sky panel: vertical gradient (day or night palette), an animated orbit
     * and compass diagram, a crescent moon, and twinkling stars.
     */
    public static void sky(GuiGraphicsExtractor g, int x, int y, int w, int h,
                           boolean night, long seed) {
        int top = night ? Celestial.NIGHT_TOP : Celestial.SKY_TOP;
        int bot = night ? Celestial.NIGHT_BOT : Celestial.SKY_BOT;
        g.fillGradient(x, y, x + w, y + h, top, bot);
        // Seconds of wall-clock time modulo ten minutes, so t stays within 0..600 while still
        // advancing each frame.
        float t = (System.currentTimeMillis() % 600000L) / 1000f;

        int line = night ? 0x55F2D28A : 0x50FFFFFF;
        int line2 = night ? 0x33F2D28A : 0x33FFFFFF;
        // diagram layer, centered low in the panel: orbit + ring + compass
        int big = Math.min(w, h);
        // big is the shorter side, and the diagram center sits big/3 above the bottom edge.
        int cx = x + w / 2, cy = y + h - big / 3;
        orbit(g, cx, cy, big / 2 - 6, 5, t * 0.05, line2, line);
        ring(g, cx, cy, big / 3, line2);
        compass(g, cx, cy, big / 4, line2);

        // moon in the top-right corner: ring, crescent and one outer arc
        int mx = x + w - 22, my = y + 22;
        ring(g, mx, my, 15, line2);
        crescent(g, mx, my, 9, night ? 0xEEF6EC60 : 0xF2FFFFFF);
        arc(g, mx, my, 21, Math.PI * 0.6, Math.PI * 1.6, line);

        // stars: seeded positions with a slow twinkle
        for (int i = 0; i < 14; i++) {
            // Each star uses seed plus i times a constant, masked to 24 bits so r is non-negative.
            // x takes r modulo the inner width and y takes r/13 modulo the inner height, so a
            // given seed and size place the stars identically every frame.
            long r = (seed + i * 7919L) & 0xFFFFFFL;
            int sx = x + 6 + (int) (r % Math.max(1, w - 12));
            int sy = y + 6 + (int) (r / 13L % Math.max(1, h - 12));
            // tw oscillates between 0.45 and 1.0 with a per-star phase of i, which gives alpha
            // from 99 to 220.
            float tw = 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(t * 1.3f + i));
            int a = Math.round(tw * 220);
            int col = (a << 24) | (night ? 0xFFE7B8 : 0xFFFFFF);
            // i = 0, 5 and 10 draw a radius-3 star; the others are 1×1 pixels for even i and 2×2
            // for odd i.
            if (i % 5 == 0) star(g, sx, sy, 3, col); else g.fill(sx, sy, sx + 1 + (i % 2), sy + 1 + (i % 2), col);
        }
    }

    /** Scale a color's alpha channel by f. */
    public static int alpha(int argb, float f) {
        // Clamped to 0..255, so an f above 1 saturates instead of spilling into the color bits;
        // alpha 0x80 with f=0.5 gives 64.
        int a = Math.max(0, Math.min(255, Math.round(((argb >>> 24) & 0xFF) * f)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Linear blend between two ARGB colors, each channel (alpha included)
     * interpolated separately. t is clamped to 0..1.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Alpha is extracted with >>> so it stays 0..255 when the top bit is set.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        // Each channel is rounded separately. Blending opaque black with opaque white at 0.5 gives
        // 127.5, which rounds to 128, so the result is 0xFF808080.
        int r = Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
        return r;
    }

    /**
     * Make a color opaque and pull it toward INK so it stays legible on
     * PAPER. The pull is stronger the brighter the color: 55% for bright
     * hues, 38% for mid, 18% for dark ones.
     */
    public static int readable(int rgb) {
        int c = rgb | 0xFF000000;
        // Weighted luminance ranges over 0..2550, with weights 3, 6, 1 for red, green, blue. GOLD
        // (227, 154, 59) scores 1664 and gets the 0.38 pull.
        int lum = ((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF);
        float k = lum > 1800 ? 0.55f : lum > 1300 ? 0.38f : 0.18f;
        return mix(c, INK, k);
    }
}
