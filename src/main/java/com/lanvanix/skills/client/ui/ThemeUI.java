/*
 * Static drawing helpers that turn a Theme palette into GUI shapes, built only from filled
 * rectangles, outlines and text on a GuiGraphicsExtractor. Later fills paint over earlier ones, so
 * each composite, such as panel, ribbon or button, is drawn back to front. shade derives highlight
 * and shadow tones from palette colours, so a theme needs few explicit colours. Notched corners
 * come from overlapping fills instead of textures. The class holds no state; every call depends
 * only on its arguments.
 */
package com.lanvanix.skills.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Themed drawing primitives, drawn from the active {@link Theme}'s palette so a
 * swap recolours every screen. These are the small building blocks (rounded rect,
 * panel, ribbon, card, bar, button) that the screens compose; the layout math
 * stays in each screen.
 */
public final class ThemeUI {
    private ThemeUI() {}

    /** "Sharp rounded" rect: a plain fill with its four corners notched, which
     *  reads pixel-art rounded at GUI scale with zero texture assets. */
    public static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // The first fill is one pixel narrower on each side at full height, the second full width
        // and one pixel shorter at each end. Their union leaves exactly the four corner pixels
        // empty: for w=10, h=6, pixel (x, y) is covered by neither.
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + w, y + h - 1, color);
    }

    /** A rounder rect (2px corner notches) for panels. */
    public static void round2(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Three stepped fills remove a three-pixel L at each corner, for example (x, y), (x+1, y)
        // and (x, y+1).
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /** One-pixel horizontal line. */
    public static void hline(GuiGraphicsExtractor g, int x0, int x1, int y, int color) {
        g.fill(x0, y, x1, y + 1, color);
    }

    /** Brightness-scaled shade of a colour; alpha is kept, channels are capped at 255. */
    public static int shade(int argb, float k) {
        // The unsigned shift keeps alpha positive for colours with the top bit set.
        int a = (argb >>> 24) & 0xFF;
        // k above 1 brightens and is capped, k below 1 darkens: a channel of 0x80 at k=1.25
        // becomes 160 (0xA0).
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * k));
        int gr = Math.min(255, Math.round(((argb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((argb & 0xFF) * k));
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        // Drawn without a text shadow.
        g.text(font, Component.literal(s), x, y, color, false);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, String s, int cx, int y, int color) {
        // Integer halving places odd-width text half a pixel left of centre.
        text(g, font, s, cx - font.width(s) / 2, y, color);
    }

    /** Truncates with an ellipsis so text never collides in a fixed-width cell. */
    public static String fit(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        // The ellipsis width is reserved first. When maxW is smaller than the ellipsis, the prefix
        // budget is 0 and only the ellipsis is returned.
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("…"))) + "…";
    }

    /** The ornate panel: a paper field set in a pixel frame running from a dark
     *  outer line to highlight-shadow bevels and one finer trim line close to the
     *  edge - corner brackets, a stud at each trim corner and a leaf in the
     *  bottom corners. All of it derived from the active theme's palette, so a
     *  swap recolours the frame and the paper both. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, Theme t) {
        // Four brackets first, so every layer below overdraws the overlapping
        // length and never shows a gap at a corner.
        ThemeDecor.corners(g, x, y, w, h);

        // Drop shadow so the panel floats over the world.
        round2(g, x + 2, y + 3, w, h, 0x55000000);
        // Outer rim, the frame field (with faint grain lines), then the bevels.
        round2(g, x, y, w, h, t.outline);
        // Inset by one pixel so the outline colour stays visible as a 1px rim around the frame.
        round2(g, x + 1, y + 1, w - 2, h - 2, t.frame);
        // Grain lines every 7px, starting 6px down and stopping 3px above the bottom. For h=30
        // they fall at y+6, y+13 and y+20.
        for (int py = y + 6; py < y + h - 3; py += 7) {
            hline(g, x + 2, x + w - 2, py, shade(t.frame, 0.88f));
        }
        // Light bevels on the top and left, dark ones on the bottom and right, give the frame a
        // raised look.
        g.fill(x + 2, y + 1, x + w - 2, y + 2, t.frameLight);
        g.fill(x + 1, y + 2, x + 2, y + h - 2, t.frameLight);
        g.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, t.frameDark);
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, t.frameDark);

        // Decorative line inset from the edge, with a highlight on its top run.
        int tx = x + 5, ty = y + 5, tw = w - 10, th = h - 10;
        // The trim outline sits 5px inside the frame, and the paper starts 3px further in at 8px.
        g.outline(tx, ty, tw, th, t.trim);
        hline(g, tx + 1, tx + tw - 1, ty + 1, t.trimLight);

        // The paper: a darker inset edge around the paper field, with one
        // highlight run on top.
        int px = x + 8, py = y + 8, pw = w - 16, ph = h - 16;
        // The paperEdge fill shows only as a 1px ring, because the paper fill covers its inside.
        g.fill(px, py, px + pw, py + ph, t.paperEdge);
        g.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, t.paper);
        hline(g, px + 1, px + pw - 1, py + 1, shade(t.paper, 0.94f));

        // Studs where the trim meets each corner.
        stud(g, tx - 1, ty - 1, t);
        // Offsets of -1 and tw-2 centre each 3x3 stud on a corner pixel of the trim outline, whose
        // right column is tx+tw-1.
        stud(g, tx + tw - 2, ty - 1, t);
        stud(g, tx - 1, ty + th - 2, t);
        stud(g, tx + tw - 2, ty + th - 2, t);

        // A leaf sweeping out of each bottom corner.
        leaf(g, x - 5, y + h - 16, false, t);
        // Each leaf is 18px square, so it overhangs the panel by 5px at the side and 2px at the
        // bottom. The mirrored copy starts at x+w-13 to match.
        leaf(g, x + w - 13, y + h - 16, true, t);
    }

    /** A 3x3 rivet with its highlight pixel, straddling the trim line. */
    private static void stud(GuiGraphicsExtractor g, int x, int y, Theme t) {
        // The 2x2 highlight and centre pixel cover the top-left, so the outline colour shows only
        // along the bottom and right edges as a shadow.
        g.fill(x, y, x + 3, y + 3, t.outline);
        g.fill(x, y, x + 2, y + 2, t.trimLight);
        g.fill(x + 1, y + 1, x + 2, y + 2, t.trim);
    }

    /** A 9x9 pixel-art leaf ('L' leaf, 'D' shadow vein) drawn at 2px per cell,
     *  mirrored for the other bottom corner. */
    public static void leaf(GuiGraphicsExtractor g, int x, int y, boolean mirror, Theme t) {
        final String[] P = {
            "....LL...",
            "...LLLD..",
            ".LL.LD...",
            "LLLD.D.LL",
            ".LD..DLLD",
            "......DD.",
            ".....D...",
            "....D....",
            ".........",
        };
        for (int ry = 0; ry < P.length; ry++) {
            for (int rx = 0; rx < P[ry].length(); rx++) {
                // Mirroring reads each row from its end while drawing left to right, flipping the
                // leaf horizontally.
                char c = P[ry].charAt(mirror ? P[ry].length() - 1 - rx : rx);
                if (c == '.') {
                    continue;
                }
                int col = c == 'L' ? t.leaf : t.leafDark;
                // Each pattern cell becomes a 2x2 block, so the 9x9 grid covers 18x18 pixels.
                g.fill(x + rx * 2, y + ry * 2, x + rx * 2 + 2, y + ry * 2 + 2, col);
            }
        }
    }

    /** Title ribbon: a centred banner with side tails and a darker drop edge. */
    public static void ribbon(GuiGraphicsExtractor g, Font font, String title, int cx, int y, Theme t) {
        // 28px of padding gives 14px on each side of the title.
        int w = font.width(title) + 28;
        int x = cx - w / 2;
        int h = 15;
        // tails
        g.fill(x - 7, y + 4, x + 2, y + h + 2, t.ribbonDark);
        g.fill(x - 9, y + 5, x - 7, y + h + 1, t.ribbonDark);
        g.fill(x + w - 2, y + 4, x + w + 7, y + h + 2, t.ribbonDark);
        g.fill(x + w + 7, y + 5, x + w + 9, y + h + 1, t.ribbonDark);
        // round draws the outline one pixel larger all round, so it shows as a notched 1px border
        // around the banner fill.
        round(g, x - 1, y - 1, w + 2, h + 2, t.outline);
        g.fill(x, y, x + w, y + h, t.ribbon);
        // highlight, drop edge and a dotted weave
        hline(g, x + 1, x + w - 1, y + 1, shade(t.ribbon, 1.25f));
        hline(g, x + 1, x + w - 1, y + h - 2, t.ribbonDark);
        // A 2px dash every 4px, kept 4px clear of each end.
        for (int dx = x + 4; dx < x + w - 4; dx += 4) {
            g.fill(dx, y + 3, dx + 2, y + 4, shade(t.ribbon, 1.4f));
        }
        // With the fixed height of 15, y+5 roughly centres the text vertically.
        centered(g, font, title, cx, y + 5, t.ribbonText);
    }

    /** Navigation card: notched outer edge, card fill, with an accent mark on hover. */
    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, Theme t) {
        round(g, x, y, w, h, t.cardEdge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? t.cardHover : t.card);
        hline(g, x + 2, x + w - 2, y + 1, shade(hover ? t.cardHover : t.card, 1.06f));
        // The bottom shadow always derives from t.card, even while hovered.
        hline(g, x + 2, x + w - 2, y + h - 2, shade(t.card, 0.92f));
        if (hover) {
            // accent cross in the top-right corner
            g.fill(x + w - 4, y + 2, x + w - 3, y + 5, t.accent);
            g.fill(x + w - 5, y + 3, x + w - 2, y + 4, t.accent);
        }
    }

    /** Progress bar: inset track, filled magnitude in {@code color}. */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float frac, int color, Theme t) {
        round(g, x, y, w, h, t.cardEdge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, t.barBg);
        // frac is clamped to 0..1 over the inner width. For w=52, a frac of 0.5 gives 25px and 1.7
        // gives the full 50px.
        int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, frac)));
        // Nothing is drawn for an empty bar.
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
            hline(g, x + 1, x + 1 + fw, y + 1, shade(color, 1.3f));
            hline(g, x + 1, x + 1 + fw, y + h - 2, shade(color, 0.75f));
        }
    }

    /**
     * Button: rounded notched shape, hover colour with a trim ring, disabled dim,
     * centred label with text shadow.
     */
    public static void button(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int h,
                              boolean hover, boolean active, Theme t) {
        // A disabled button ignores hover and uses a dimmed base colour.
        int fill = !active ? shade(t.button, 0.7f) : (hover ? t.buttonHover : t.button);
        round(g, x, y, w, h, t.outline);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        // The bottom two inner rows use buttonShadow as a drop edge.
        g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, t.buttonShadow);
        hline(g, x + 2, x + w - 2, y + 1, shade(fill, 1.25f));
        if (hover && active) {
            // The outline is square, so it fills in the notched corners while hovered.
            g.outline(x, y, w, h, t.trimLight); // trim ring on hover
        }
        int textColor = active ? t.buttonText : shade(t.buttonText, 0.7f);
        // The label is fitted to 3px less than the button on each side.
        String s = fit(font, label, w - 6);
        // Assumes text about 10px tall: for h=20 the label sits at y+5. Unlike text(), this draws
        // with a shadow.
        g.text(font, Component.literal(s), x + (w - font.width(s)) / 2, y + (h - 10) / 2, textColor, true);
    }

    /** Hover test used by the screens for their own clickable cells. */
    public static boolean over(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds match the fill rectangles: x+w and y+h themselves are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Small rarity/category badge: filled rounded plate with dark label text. */
    public static void badge(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int color, Theme t) {
        // Badges have a fixed height of 12, with the fill inset one pixel.
        round(g, x, y, w, 12, t.outline);
        g.fill(x + 1, y + 1, x + w - 1, y + 11, color);
        hline(g, x + 2, x + w - 2, y + 1, shade(color, 1.3f));
        // The label colour is fixed and does not come from the theme.
        centered(g, font, label, x + w / 2, y + 2, 0xFF1A1428);
    }
}
