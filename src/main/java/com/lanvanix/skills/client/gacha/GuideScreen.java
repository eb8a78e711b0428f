/*
 * Draws a paged, book-style guide on top of the inherited panel: a chapter rail on the left, the
 * current chapter's page on the right, and Back/Next/Done buttons underneath. The `chapter` index
 * is the only state. Rail entries and nav buttons register click regions during `draw` that change
 * it, so the next frame's `draw` switches to a different page method. Every page method gets the
 * same content rectangle (x, y, w, h) and lays itself out from those four numbers. Small private
 * helpers supply shrink-to-fit text, word wrapping, bordered boxes, arrows, stars and discs.
 */
package com.lanvanix.skills.client.gacha;

import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Book-style tutorial screen in the Celestial look. */
public class GuideScreen extends CleanScreen {

    /**
     * Palette for the pages. Each "_L" constant is the light fill that goes with the stronger edge
     * or text colour of the same name.
     */
    private static final int PAPER = 0xFFF4F1EA;
    private static final int CARD_L = 0xFFFCFBF7;
    private static final int EDGE = 0xFFE0D9CB;
    private static final int EDGE_HI = 0xFFC9BFAE;
    private static final int INK = 0xFF1C3550;
    private static final int INK2 = 0xFF55697C;
    private static final int FAINT = 0xFF9AA6B0;
    private static final int STAR = 0xFFF0A660;
    private static final int STAR_L = 0xFFFDEBD2;
    private static final int GRN = 0xFF3C9E74;
    private static final int GRN_L = 0xFFE3F3EA;
    private static final int PUR = 0xFF8A6AD8;
    private static final int PUR_L = 0xFFEEE8FB;
    private static final int REXC = 0xFF8A8F1E;
    private static final int REX_L = 0xFFF2F3D9;

    /**
     * Rail labels in page order. The index of each title must match the case number in `draw`'s
     * switch, and the last entry is handled by the switch's default branch.
     */
    private static final String[] CHAPTERS = {
            "Welcome", "Your day", "Rex & Astral", "Starfall Wish",
            "Battle Pass", "Grow stronger", "Travel & basecamp",
            "Claim your land", "Handy tricks", "Keys & commands", "Top up & help"};
    /**
     * Index of the page being shown, starting at 0. It only changes by one step through the nav
     * buttons or jumps through a rail click, and the buttons only appear when the step stays
     * inside 0..CHAPTERS.length-1.
     */
    private int chapter;
    public GuideScreen(Screen parent) { super("Guide", parent); }

    /**
     * Clamps the screen width less a 16 px margin into 440..540. A width of 500 gives 484, and a
     * width of 300 still gives 440.
     */
    @Override protected int panelW() { return Math.max(440, Math.min(540, width - 16)); }
    @Override protected int panelH() { return 290; }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // A 1 px darker frame is drawn first, then the paper on top of it, so only the outer ring
        // of the frame stays visible.
        round(g, px - 1, py - 1, pw + 2, ph + 2, EDGE_HI);
        round(g, px, py, pw, ph, PAPER);
        // left: chapter rail
        int lx = px + 8, ly = py + 8, lw = 112, lh = ph - 16;
        round(g, lx, ly, lw, lh, EDGE);
        g.fillGradient(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1, Celestial.SKY_TOP, Celestial.SKY_BOT);
        text(g, "EVANTHE", lx + 10, ly + 9, 0xFFEAF7FF);
        textS(g, "Guide", lx + 10, ly + 19, 1.3f, 0xFFFFFFFF);
        for (int i = 0; i < CHAPTERS.length; i++) {
            // Entries sit 18 px apart, starting 40 px below the rail top, with a 15 px high pill.
            // The eleventh entry ends at ly+235, inside the 274 px rail.
            int by = ly + 40 + i * 18;
            boolean on = i == chapter, hov = over(mx, my, lx + 6, by, lw - 12, 15);
            // The selected entry is almost opaque white, a hovered one semi-transparent, and the
            // rest faint.
            round(g, lx + 6, by, lw - 12, 15, on ? 0xF0FFFFFF : (hov ? 0x60FFFFFF : 0x28FFFFFF));
            fit(g, (i + 1) + "  " + CHAPTERS[i], lx + 11, by + 4, lw - 22, on ? Celestial.TEAL_D : 0xFFFFFFFF);
            // Copies the loop index into a final local so each lambda captures its own chapter
            // number rather than the changing loop variable.
            final int c = i;
            hots.add(new Hot(lx + 6, by, lw - 12, 15, () -> { click(); chapter = c; }));
        }
        // right: content
        int x = lx + lw + 12, y = py + 12, w = pw - (x - px) - 12;
        closeButton2(g, mx, my);
        text(g, "CHAPTER " + (chapter + 1) + " / " + CHAPTERS.length, x, y, Celestial.TEAL);
        textS(g, CHAPTERS[chapter], x, y + 11, 1.35f, INK);
        // The page area starts 32 px below the heading and leaves 34 px at the bottom for the nav
        // row. With the 290 px panel, ch is 290-44-34=212.
        int cy = y + 32, ch = ph - (cy - py) - 34;
        switch (chapter) {
            case 0 -> welcome(g, x, cy, w, ch);
            case 1 -> day(g, x, cy, w, ch);
            case 2 -> money(g, x, cy, w, ch);
            case 3 -> wish(g, x, cy, w, ch);
            case 4 -> pass(g, x, cy, w, ch);
            case 5 -> grow(g, x, cy, w, ch);
            case 6 -> travel(g, x, cy, w, ch);
            case 7 -> claim(g, x, cy, w, ch);
            case 8 -> tricks(g, x, cy, w, ch);
            case 9 -> keys(g, x, cy, w, ch);
            // Index 10, the last chapter, falls into default and shows the top-up/help page.
            default -> help(g, x, cy, w, ch);
        }
        // nav
        int by = py + ph - 26;
        // Back only appears when there is a previous page and Next only when there is a following
        // one, which keeps `chapter` within the array bounds without any explicit clamp.
        if (chapter > 0) navButton(g, mx, my, x, by, 70, "\u2039 Back", () -> chapter--);
        // The progress dots are centred between the two nav buttons.
        textC(g, dots(), x + w / 2, by + 6, FAINT);
        if (chapter < CHAPTERS.length - 1)
            navButton(g, mx, my, x + w - 70, by, 70, "Next \u203A", () -> chapter++);
        else
            navButton(g, mx, my, x + w - 70, by, 70, "Done \u2714", this::onClose);
    }

    /**
     * Builds one symbol per chapter: a filled dot for the current chapter and a middle dot for the
     * others, each followed by a space. trim() then removes the final trailing space so the
     * centred string is not shifted.
     */
    private String dots() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CHAPTERS.length; i++) sb.append(i == chapter ? "\u25CF" : "\u00B7").append(' ');
        return sb.toString().trim();
    }

    // ---------- pages ----------

    private void welcome(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "Evanthe is survival with extras: quests, a currency, skins and a season pass. "
                + "It all runs in one loop:", x, y, w);
        // Four boxes share the width with three 12 px gaps, so bw=(w-36)/4. For example, w=396
        // gives bw=90 and box starts at x, x+102, x+204 and x+306.
        int by = y + 30, bw = (w - 36) / 4, bh = 66;
        String[][] b = {{"PLAY", "Quests, explore,", "mine, fight"}, {"EARN", "Rex, Astral,", "Pass XP"},
                {"SPEND", "Wish, Guild shop,", "Battle Pass"}, {"SHOW OFF", "Skins, titles,", "halo, icons"}};
        Item[] icons = {Items.IRON_SWORD, Items.SUNFLOWER, Items.NETHER_STAR, Items.ARMOR_STAND};
        int[] col = {GRN, REXC, PUR, STAR};
        int[] bg = {GRN_L, REX_L, PUR_L, STAR_L};
        for (int i = 0; i < 4; i++) {
            int bx = x + i * (bw + 12);
            box(g, bx, by, bw, bh, bg[i], col[i]);
            g.item(new ItemStack(icons[i]), bx + bw / 2 - 8, by + 6);
            textC(g, b[i][0], bx + bw / 2, by + 26, col[i]);
            fitC(g, b[i][1], bx + bw / 2, by + 38, bw - 6, INK2);
            fitC(g, b[i][2], bx + bw / 2, by + 48, bw - 6, INK2);
            // An arrow is drawn only after the first three boxes, in the 12 px gap leading to the
            // next box.
            if (i < 3) arrowR(g, bx + bw + 2, by + bh / 2, 8, INK2);
        }
        // loop arrow under the row
        int ly = by + bh + 6;
        g.fill(x + bw / 2, ly, x + 3 * (bw + 12) + bw / 2 + 1, ly + 1, FAINT);
        g.fill(x + bw / 2, by + bh, x + bw / 2 + 1, ly, FAINT);
        g.fill(x + 3 * (bw + 12) + bw / 2, by + bh, x + 3 * (bw + 12) + bw / 2 + 1, ly, FAINT);
        textC(g, "and again tomorrow \u21BA", x + w / 2, ly + 4, FAINT);
        para(g, "Everything you can buy is a look (skin, title, halo) or a currency, never power. Have fun!", x, ly + 20, w);
    }

    private void day(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "A good day on Evanthe (resets 00:00 WIB):", x, y, w);
        String[][] steps = {
                {"Log in", "+25 Rex, pass mission"},
                {"Guild quests (U)", "5 a day \u00b7 15 Rex + EXP each"},
                {"Wanderers", "Elf by day, Vampire by night"},
                {"Explore & fight", "Rex coins, treasure chests"},
                {"Pass missions (O)", "Daily + weekly \u2192 Pass XP"}};
        Item[] icons = {Items.CLOCK, Items.WRITABLE_BOOK, Items.OAK_SAPLING, Items.CHEST, Items.NETHER_STAR};
        // The five rows share the page height less 30 px. With h=212, rh=(212-30)/5=36. The
        // vertical connector runs from the first disc centre to the last.
        int ty = y + 16, rh = (h - 30) / steps.length, lineX = x + 12;
        g.fill(lineX, ty + 8, lineX + 2, ty + (steps.length - 1) * rh + 8, Celestial.ICE);
        for (int i = 0; i < steps.length; i++) {
            int ry = ty + i * rh;
            disc(g, lineX + 1, ry + 8, 7, Celestial.TEAL);
            textC(g, String.valueOf(i + 1), lineX + 1, ry + 4, 0xFFFFFFFF);
            box(g, x + 26, ry, w - 26, rh - 3, CARD_L, EDGE);
            // The 16 px icon and the text are centred vertically inside the card height rh-3.
            g.item(new ItemStack(icons[i]), x + 30, ry + (rh - 3 - 16) / 2);
            text(g, steps[i][0], x + 50, ry + (rh - 3) / 2 - 4, INK);
            // Descriptions are right-aligned against the card edge and clipped to w-150 px so they
            // leave room for the title on the left.
            textR(g, clip(steps[i][1], w - 150), x + w - 8, ry + (rh - 3) / 2 - 4, INK2);
        }
        fit(g, "Daily limits: 90 Rex from coins/trades/letters \u00b7 1 found Astral", x, y + h - 10, w, FAINT);
    }

    private void money(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Left column: four 84x18 source chips at a 22 px pitch. Each one points right into the
        // Rex box, which sits one row down (sy+22).
        int bw = 84, bh = 40, sx = x, sy = y + 4;
        String[] src = {"Login \u00b7 quests", "Coins \u00b7 trades", "Wanderers", "Achievements"};
        for (int i = 0; i < src.length; i++) {
            box(g, sx, sy + i * 22, bw, 18, CARD_L, EDGE);
            fit(g, src[i], sx + 5, sy + i * 22 + 5, bw - 8, INK2);
            arrowR(g, sx + bw + 3, sy + i * 22 + 9, 6, FAINT);
        }
        int rx = sx + bw + 14, ry = sy + 22;
        box(g, rx, ry, 58, bh, REX_L, REXC);
        g.item(new ItemStack(Items.SUNFLOWER), rx + 6, ry + 12);
        text(g, "Rex", rx + 26, ry + 10, REXC);
        text(g, "coins", rx + 26, ry + 21, INK2);
        // A 26 px arrow carries the labels "100" above and "Guild" below it, centred at rx+74,
        // which is halfway along the arrow.
        arrowR(g, rx + 61, ry + bh / 2, 26, INK2);
        textC(g, "100", rx + 74, ry + bh / 2 - 11, INK2);
        textC(g, "Guild", rx + 74, ry + bh / 2 + 5, FAINT);
        int ax = rx + 92;
        box(g, ax, ry, 68, bh, STAR_L, STAR);
        star(g, ax + 14, ry + bh / 2, 6, STAR);
        text(g, "Astral", ax + 26, ry + 10, 0xFF9A5A1E);
        text(g, "= 1 wish", ax + 26, ry + 21, INK2);
        arrowR(g, ax + 70, ry + bh / 2, 8, INK2);
        // The wish box takes whatever width remains to the right edge but never less than 40 px.
        int wx = ax + 80, ww = Math.max(40, x + w - wx);
        box(g, wx, ry, ww, bh, PUR_L, PUR);
        g.item(new ItemStack(Items.NETHER_STAR), wx + ww / 2 - 8, ry + 5);
        textC(g, "Wish (J)", wx + ww / 2, ry + 26, PUR);
        // Starts below the four source chips (4*22=88) plus a 6 px gap.
        int ty = sy + 88 + 6;
        text(g, "Astral also comes from:", x, ty, INK);
        String[] more = {"every 20 skill levels", "Evanthe rank (every 5 ranks)",
                "Astral Tickets (chests, ores, bosses)", "Battle Pass levels", "redeem codes (/redeem)"};
        for (int i = 0; i < more.length; i++) {
            // Five entries are laid out in two columns: i%2 picks the column and i/2 the row, so
            // the fifth entry sits alone in the left column of the third row. The star is drawn 4
            // px lower than the text to line up with its middle.
            star(g, x + 4 + (i % 2) * (w / 2), ty + 16 + (i / 2) * 12, 3, STAR);
            fit(g, more[i], x + 12 + (i % 2) * (w / 2), ty + 12 + (i / 2) * 12, w / 2 - 14, INK2);
        }
    }

    private void wish(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "Starfall Wish (J): 1 Astral = 1 wish. Your luck builds up (pity), "
                + "so a \u26055 skin always comes:", x, y, w);
        // pity track: plain part up to the soft-pity point, then the climbing part
        int bx = x, by = y + 42, bw = w, bh = 14;
        round(g, bx, by, bw, bh, 0xFFE6EEF0);
        // The split point is 73/90 of the bar width. For example, bw=396 gives round(321.2)=321,
        // so the cool gradient covers the first 321 px and the warm gradient the rest.
        int soft = bx + Math.round(bw * 73f / 90f);
        g.fillGradient(bx + 1, by + 1, soft, by + bh - 1, 0xFFBFE4EA, 0xFF7FC6D2);
        g.fillGradient(soft, by + 1, bx + bw - 1, by + bh - 1, 0xFFF7C994, 0xFFF0A660);
        text(g, "1", bx, by + bh + 3, FAINT);
        String lab = "74 \u2192 the chance climbs  \u00b7  90 \u2192 \u26055 for sure";
        int lw2 = font.width(lab);
        // The label is right-aligned to the bar end when it fits. Otherwise it starts 14 px in,
        // after the "1" marker, and fit shrinks or clips it to bw-14.
        fit(g, lab, Math.max(bx + 14, bx + bw - lw2), by + bh + 3, bw - 14, 0xFF9A5A1E);
        // a tick above the bar every 10 wishes
        for (int k = 1; k <= 9; k++) {
            // Tick k sits at k*10/90 of the bar width. k=9 lands on the bar's right end and there
            // is no tick at 0.
            int tx = bx + Math.round(bw * (k * 10f) / 90f);
            g.fill(tx, by - 3, tx + 1, by, PUR);
        }
        text(g, "\u25B2 every 10 wishes: at least a \u26054", x, by - 14, PUR);
        // win vs lose the 50/50
        int fy = by + 32;
        text(g, "When the \u26055 comes:", x, fy, INK);
        // Two equal cards with a 20 px gap, each (w-20)/2 wide.
        int cw = (w - 20) / 2;
        box(g, x, fy + 12, cw, 40, GRN_L, GRN);
        textC(g, "Win the 50/50", x + cw / 2, fy + 18, GRN);
        fitC(g, "= the rate-up color", x + cw / 2, fy + 30, cw - 8, INK2);
        fitC(g, "(changes every 3 days)", x + cw / 2, fy + 40, cw - 8, FAINT);
        box(g, x + cw + 20, fy + 12, cw, 40, STAR_L, STAR);
        textC(g, "Lose it", x + cw + 20 + cw / 2, fy + 18, 0xFF9A5A1E);
        fitC(g, "= another color, but", x + cw + 20 + cw / 2, fy + 30, cw - 8, INK2);
        fitC(g, "next \u26055: you pick it", x + cw + 20 + cw / 2, fy + 40, cw - 8, INK2);
        wrap(g, "Duplicates of a Duskfall color raise its constellation (C1\u2013C6): new effects, never more damage.",
                x, fy + 58, w, FAINT);
    }

    private void pass(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "Battle Pass (O): 30-day seasons. Missions give Pass XP, XP gives levels, levels give rewards.",
                x, y, w);
        // flow
        int ry = y + 30;
        String[] flow = {"Missions", "Pass XP", "Level up", "Rewards"};
        // Four flow chips with three 14 px gaps, so fw=(w-42)/4. The last chip uses the warm
        // reward colours.
        int fw = (w - 42) / 4;
        for (int i = 0; i < 4; i++) {
            int fx = x + i * (fw + 14);
            box(g, fx, ry, fw, 20, i == 3 ? STAR_L : Celestial.ICE, i == 3 ? STAR : Celestial.TEAL);
            textC(g, flow[i], fx + fw / 2, ry + 6, i == 3 ? 0xFF9A5A1E : Celestial.TEAL_D);
            if (i < 3) arrowR(g, fx + fw + 2, ry + 10, 9, INK2);
        }
        // track preview
        int ty = ry + 32, cells = 8, cwid = (w - 60) / cells;
        text(g, "FREE", x, ty + 6, INK2);
        text(g, "PREMIUM", x, ty + 28, 0xFFB06A28);
        Item[] free = {Items.BREAD, Items.IRON_INGOT, Items.GOLD_INGOT, Items.EMERALD,
                Items.GOLDEN_CARROT, Items.EXPERIENCE_BOTTLE, Items.DIAMOND, Items.BUNDLE};
        for (int i = 0; i < cells; i++) {
            int cx = x + 56 + i * cwid;
            box(g, cx, ty, cwid - 3, 18, CARD_L, EDGE);
            // Items are drawn at 0.75 scale, so a 16 px icon becomes 12 px. Translating to the
            // cell centre minus 6 centres it, and push/pop keeps the scale from leaking into later
            // drawing.
            g.pose().pushMatrix();
            g.pose().translate(cx + (cwid - 3) / 2f - 6, ty + 3);
            g.pose().scale(0.75f, 0.75f);
            g.item(new ItemStack(i == 7 ? Items.BUNDLE : free[i]), 0, 0);
            g.pose().popMatrix();
            // Premium cells are drawn 22 px below the free row. Only cell index 4 gets the
            // highlighted edge and a skull icon, and the others show a small star.
            box(g, cx, ty + 22, cwid - 3, 18, STAR_L, i == 4 ? STAR : EDGE);
            if (i == 4) {
                g.pose().pushMatrix();
                g.pose().translate(cx + (cwid - 3) / 2f - 6, ty + 25);
                g.pose().scale(0.75f, 0.75f);
                g.item(new ItemStack(Items.SKELETON_SKULL), 0, 0);
                g.pose().popMatrix();
            } else {
                star(g, cx + (cwid - 3) / 2, ty + 31, 3, STAR);
            }
        }
        // bullets
        int ny = ty + 48;
        bullet(g, "Free: an item every level, 1 Astral every 10 levels, bonus bundles after Lv 40.", x, ny, w);
        bullet(g, "Premium: Astral & Rex every level + title, halo, icons, Echo Skull, Echo Warden Bow.", x, ny + 12, w);
        bullet(g, "Premium is unlocked with a code (see chapter 8). Claim everything with one button.", x, ny + 24, w);
    }

    private void grow(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Two equal cards with a 12 px gap, each 10 px shorter than the page. Rows from index 4 on
        // are drawn in the darker teal as a highlighted footer.
        int cw = (w - 12) / 2;
        box(g, x, y, cw, h - 10, CARD_L, EDGE);
        g.item(new ItemStack(Items.DIAMOND_PICKAXE), x + 8, y + 8);
        text(g, "Skills (K)", x + 28, y + 12, INK);
        String[] s = {"8 skills, level 1\u2013100 each", "Level up by doing them", "(mining, combat, farming ...)",
                "Perks get stronger as you go", "Total level = your skill title", "Novice \u2192 ... \u2192 Ascended"};
        for (int i = 0; i < s.length; i++)
            fit(g, s[i], x + 8, y + 32 + i * 12, cw - 16, i >= 4 ? Celestial.TEAL_D : INK2);
        int rx = x + cw + 12;
        box(g, rx, y, cw, h - 10, CARD_L, EDGE);
        g.item(new ItemStack(Items.GOLDEN_HELMET), rx + 8, y + 8);
        text(g, "Evanthe rank", rx + 28, y + 12, INK);
        String[] r = {"Guild quests give EXP", "Rank up slowly over days", "Every 5 ranks: Astral",
                "", "Profile (ESC menu):", "title, icon, halo"};
        for (int i = 0; i < r.length; i++)
            fit(g, r[i], rx + 8, y + 32 + i * 12, cw - 16, i >= 4 ? Celestial.TEAL_D : INK2);
    }

    private void keys(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // key chips
        String[][] k = {{"K", "Skills"}, {"H", "Homes"}, {"B", "Bag"}, {"J", "Wish"},
                {"U", "Quests"}, {"O", "Battle Pass"}, {"N", "Night vision"}, {"Y", "Hide UI"},
                {"G", "Station auto"}, {"I", "Friend chat"}, {"ESC", "Profile \u00B7 Friends \u2665"}};
        // Key chips are laid out three per row at a 16 px pitch. The 11 chips fill four rows,
        // ending at y+61, just above the commands heading at y+68.
        int cw = (w - 16) / 3;
        for (int i = 0; i < k.length; i++) {
            int kx = x + (i % 3) * (cw + 8), ky = y + (i / 3) * 16;
            // Chip width follows the key label plus 8 px padding, but is at least 16 px, so single
            // letters get a square chip and "ESC" a wider one.
            int kw = Math.max(16, font.width(k[i][0]) + 8);
            box(g, kx, ky, kw, 13, 0xFFFFFFFF, EDGE_HI);
            // A 1 px line near the chip bottom gives the key cap a raised look.
            g.fill(kx + 1, ky + 11, kx + kw - 1, ky + 12, EDGE);
            textC(g, k[i][0], kx + kw / 2, ky + 3, INK);
            fit(g, k[i][1], kx + kw + 5, ky + 3, cw - kw - 6, INK2);
        }
        int cy = y + 64 + 4;
        text(g, "Player commands", x, cy, INK);
        String[][] c = {{"/menu", "everything in one menu"}, {"/guide", "this guide"},
                {"/spawn", "back to the Guild"}, {"/rtp", "explore far away"},
                {"/sethome <name>", "save a home"}, {"/home <name>", "go home"}, {"/homes", "your homes"},
                {"/walk <home>", "compass to a home"}, {"/claim", "protect your land"}, {"/trust <player>", "let a friend build"},
                {"/pass", "Battle Pass"}, {"/gacha", "wish & wardrobe"}, {"/quest", "today's quests"},
                {"/rex \u00b7 /tiket", "your money"}, {"/redeem <code>", "use a code"}, {"/topup", "how to top up"},
                {"/sit \u00b7 /nv", "sit \u00b7 night vision"}, {"/perk", "timber / vein mine"},
                {"/icon \u00b7 /height", "name icon \u00b7 size"}, {"/hidename", "hide your name"},
                {"/armor hide", "invisible armor"}, {"/armor show", "armor visible again"},
                {"Sneak + right-click", "sword ultimate (25s)"}, {"Sneak + full bow", "Echo Shot blast (20s)"}};
        int col = (w - 8) / 2, rh = 10;
        for (int i = 0; i < c.length; i++) {
            // Commands fill two columns at a 10 px row pitch, in pairs per row.
            int tx = x + (i % 2) * (col + 8), ty = cy + 13 + (i / 2) * rh;
            // Stops at the first row that would start within 8 px of the page bottom, so later
            // commands in the list are not drawn when the page is too short.
            if (ty > y + h - 8) break;
            text(g, c[i][0], tx, ty, Celestial.TEAL_D);
            // The description starts 5 px after the command text and gets whatever width remains
            // in the column.
            fit(g, c[i][1], tx + font.width(c[i][0]) + 5, ty, col - font.width(c[i][0]) - 8, INK2);
        }
    }

    private void travel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "The Guild is the heart of Evanthe: you start there, and you can always come back.", x, y, w);
        // compass
        int mw = 118, mh = h - 34, mx0 = x, my0 = y + 26;
        box(g, mx0, my0, mw, mh, Celestial.ICE, EDGE);
        // The rings are sized from the smaller side of the map box. With mw=118 and mh=212-34=178,
        // r1=53 and r0=17.
        int cx = mx0 + mw / 2, cy = my0 + mh / 2, r1 = Math.min(mw, mh) / 2 - 6, r0 = r1 / 3;
        // Drawing every radius from r0 to r1 in a translucent colour fills the annulus. The two
        // solid rings then outline its inner and outer edges.
        for (int rr = r0; rr <= r1; rr++) Celestial.ring(g, cx, cy, rr, 0x1E2C8AA0);
        Celestial.ring(g, cx, cy, r0, Celestial.TEAL);
        Celestial.ring(g, cx, cy, r1, Celestial.TEAL);
        g.item(new ItemStack(Items.BELL), cx - 8, cy - 8);
        long t = System.currentTimeMillis();
        // The angle completes one turn every 6000 ms of wall-clock time. The dot orbits at the
        // mean radius, which is (17+53)/2=35 in the example above.
        double a = (t % 6000) / 6000.0 * Math.PI * 2;
        int px2 = cx + (int) (Math.cos(a) * (r0 + r1) / 2);
        int py2 = cy + (int) (Math.sin(a) * (r0 + r1) / 2);
        disc(g, px2, py2, 3, STAR);
        textC(g, "basecamp", cx, cy + 10, INK);
        textC(g, "/rtp lands here", cx, my0 + mh - 11, Celestial.TEAL_D);
        // cards
        int rx = x + mw + 10, rw = w - mw - 10, ch = (mh - 15) / 4;
        String[][] cards = {
                {"Newcomer Pack", "Talk to the Guild: free kit, 3 Astral, 100 Rex (once)"},
                {"/spawn", "Back to the Guild basecamp, any time"},
                {"/rtp", "Jump to a random far place \u00B7 every 5 min"},
                {"/sethome  /home", "Save your base, come back with /home"}};
        Item[] icons = {Items.BUNDLE, Items.BELL, Items.ENDER_PEARL, Items.BED.pick(DyeColor.RED)};
        int[] col = {GRN, Celestial.TEAL, PUR, STAR};
        for (int i = 0; i < 4; i++) {
            int cyy = my0 + i * (ch + 5);
            box(g, rx, cyy, rw, ch, CARD_L, EDGE);
            // A 2 px coloured strip down the card's left edge, using the card's accent colour.
            g.fill(rx + 1, cyy + 2, rx + 3, cyy + ch - 2, col[i]);
            g.item(new ItemStack(icons[i]), rx + 7, cyy + (ch - 16) / 2);
            text(g, cards[i][0], rx + 28, cyy + ch / 2 - 9, INK);
            fit(g, cards[i][1], rx + 28, cyy + ch / 2 + 2, rw - 34, INK2);
        }
    }

    private void tricks(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        text(g, "Copper Golem storage", x, y, INK);
        // A 50 px tall card holds the storage diagram. The tricks grid starts 6 px below it.
        int dy = y + 12, dh = 50;
        box(g, x, dy, w, dh, Celestial.ICE, EDGE);
        // copper chest -> golem -> labelled chests, all inside the card
        Item copper = (Item) Items.COPPER_CHEST.asList().get(0);
        Item golem = (Item) Items.COPPER_GOLEM_STATUE.asList().get(0);
        int c1 = x + 10;
        g.item(new ItemStack(copper), c1, dy + 9);
        textC(g, "dump", c1 + 8, dy + 29, INK2);
        arrowR(g, c1 + 26, dy + 17, 16, INK2);
        long t = System.currentTimeMillis();
        // The golem bobs on a sine wave of about 1.9 s period. The amplitude is 1.5 px, rounded to
        // a whole-pixel offset.
        int bob = (int) Math.round(Math.sin(t / 300.0) * 1.5);
        g.item(new ItemStack(golem), c1 + 46, dy + 8 + bob);
        textC(g, "sorts", c1 + 54, dy + 29, INK2);
        arrowR(g, c1 + 72, dy + 17, 16, INK2);
        String[] labels = {"[Wood]", "[Ore]", "[Food]", "[Misc]"};
        Item[] what = {Items.OAK_LOG, Items.RAW_IRON, Items.BREAD, Items.COBBLESTONE};
        // The four labelled chests split the space from c1+96 to 8 px short of the right edge into
        // equal slots.
        int lx = c1 + 96, lw = (x + w - 8 - lx) / 4;
        for (int i = 0; i < 4; i++) {
            int bx = lx + i * lw;
            g.item(new ItemStack(Items.CHEST), bx + lw / 2 - 8, dy + 6);
            // The content item is drawn offset down and right from the chest so the two icons
            // overlap.
            g.item(new ItemStack(what[i]), bx + lw / 2 + 2, dy + 14);
            fitC(g, labels[i], bx + lw / 2, dy + 29, lw - 2, Celestial.TEAL_D);
        }
        fitC(g, "Put a sign on a chest with a word: [Wood] [Ore] [Weapon] [Kayu] ... (no mod needed)",
                x + w / 2, dy + 40, w - 8, FAINT);
        // tricks list, 2 cols
        String[][] tr = {
                {"/bag", "54-slot backpack that goes with you (drops on death)"},
                {"/perk", "Timber: a whole tree \u00B7 Vein: a whole ore vein \u00B7 Shift = 1 block"},
                {"Villagers", "Sneak + right-click with an emerald: new trades (before trading)"},
                {"Carry villagers", "Right-click with an empty bucket, right-click a block to let out"},
                {"Sit & ride", "Right-click stairs / slabs to sit \u00B7 empty hand on a player to ride"},
                {"/height", "kid \u00B7 normal \u00B7 tall \u00B7 or 0.5 - 1.3"}};
        Item[] icons = {Items.BUNDLE, Items.IRON_AXE, Items.EMERALD, Items.BUCKET, Items.OAK_STAIRS, Items.SPYGLASS};
        // Two columns of cards, each (w-8)/2 wide.
        int ty = dy + dh + 6, cw = (w - 8) / 2;
        // three rows share the remaining height
        int rh = Math.max(24, (y + h - ty) / 3);
        for (int i = 0; i < tr.length; i++) {
            int tx = x + (i % 2) * (cw + 8), yy = ty + (i / 2) * rh;
            box(g, tx, yy, cw, rh - 4, CARD_L, EDGE);
            g.item(new ItemStack(icons[i]), tx + 4, yy + (rh - 4 - 16) / 2);
            text(g, tr[i][0], tx + 24, yy + 3, INK);
            // wrap the description to the card width instead of truncating it
            List<String> lines = wrapLines(tr[i][1], cw - 28);
            // Lines after the 13 px title row are 9 px apart. rh=48 allows (48-17)/9=3 lines. With
            // the 24 px floor this would be 0, so max(...) still keeps one line. Extra wrapped
            // lines are dropped.
            int maxLines = Math.max(1, (rh - 4 - 13) / 9);
            for (int l = 0; l < Math.min(maxLines, lines.size()); l++)
                text(g, lines.get(l), tx + 24, yy + 12 + l * 9, INK2);
        }
    }

    /**
     * Greedy word wrap: each word is appended while the joined line stays within maxW, and
     * otherwise the line is emitted and a new one starts with that word. A word wider than maxW
     * still goes onto its own line unbroken, because a break only happens when the current line is
     * non-empty. An empty input yields an empty list.
     */
    private List<String> wrapLines(String s, int maxW) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            if (font.width(test) > maxW && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private void claim(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        para(g, "Protect your house for free: nobody else can break, build or open your chests there.", x, y, w);
        // mini map with a block grid and two claim corners marked
        int gw = 118, gh = h - 34, gx = x, gy = y + 26;
        box(g, gx, gy, gw, gh, 0xFFE9F3E0, EDGE);
        int cell = 9; // px per block
        // Grid lines every 9 px (one cell per block) in both directions, inset 4 px from the box
        // edge.
        for (int ix = gx + 4; ix < gx + gw - 4; ix += cell)
            g.fill(ix, gy + 3, ix + 1, gy + gh - 3, 0x223C9E74);
        for (int iy = gy + 4; iy < gy + gh - 4; iy += cell)
            g.fill(gx + 3, iy, gx + gw - 3, iy + 1, 0x223C9E74);
        // Corner 1 is the cell at grid (2,2) and corner 2 the cell at (9,8). The claim area spans
        // from the first corner's top-left to the far edge of the second corner cell, which is 8
        // cells wide by 7 tall.
        int ax = gx + 4 + cell * 2, ay = gy + 4 + cell * 2;
        int bx = gx + 4 + cell * 9, by = gy + 4 + cell * 8;
        long t = System.currentTimeMillis();
        // Corner 1 is bright during the first half of each 3 s cycle and corner 2 during the
        // second half.
        float k = (t % 3000) / 3000f; // 0..1 every 3 seconds
        int kw = cell, kh = cell;
        g.fill(ax, ay, bx + kw, by + kh, 0x553C9E74); // area preview
        Celestial.dots(g, ax, ay, bx + kw, ay, 2, GRN);
        Celestial.dots(g, ax, by + kh, bx + kw, by + kh, 2, GRN);
        Celestial.dots(g, ax, ay, ax, by + kh, 2, GRN);
        Celestial.dots(g, bx + kw, ay, bx + kw, by + kh, 2, GRN);
        // two corner markers that pulse in turn
        g.fill(ax, ay, ax + kw, ay + kh, k < 0.5f ? 0xFFF0A660 : 0xFFE39A3B);
        g.fill(bx, by, bx + kw, by + kh, k >= 0.5f ? 0xFFF0A660 : 0xFFE39A3B);
        text(g, "1", ax + 2, ay + 1, 0xFFFFFFFF);
        text(g, "2", bx + 2, by + 1, 0xFFFFFFFF);
        g.item(new ItemStack(Items.OAK_DOOR), (ax + bx) / 2 - 3, (ay + by) / 2 - 4);
        textC(g, "left-click \u00B7 right-click", gx + gw / 2, gy + gh - 11, INK2);
        // right: steps
        int rx = x + gw + 10, rw = w - gw - 10;
        String[][] st = {{"/claim wand", "Get the Claim Shovel"}, {"Mark 2 corners", "Left-click = 1 \u00B7 right-click = 2"},
                {"/claim create home", "Your land is safe!"}, {"/trust <friend>", "Let friends build \u00B7 /untrust"}};
        // Four steps share the box height less 30 px. With gh=178, sh=37, and the rule lines start
        // at gy+150, just below the fourth step.
        int sh = (gh - 30) / 4;
        for (int i = 0; i < 4; i++) {
            int sy = gy + i * sh;
            disc(g, rx + 7, sy + 8, 7, Celestial.TEAL);
            textC(g, String.valueOf(i + 1), rx + 7, sy + 4, 0xFFFFFFFF);
            text(g, st[i][0], rx + 20, sy + 2, INK);
            fit(g, st[i][1], rx + 20, sy + 12, rw - 22, INK2);
        }
        int ny = gy + 4 * sh + 2;
        fit(g, "Up to 2 claims \u00B7 each up to 48 \u00D7 48 \u00B7 bottom to sky", rx, ny, rw, Celestial.TEAL_D);
        fit(g, "150+ blocks from the Guild \u00B7 removed after 30 days away", rx, ny + 11, rw, FAINT);
        fit(g, "/claim list \u00B7 /claim here \u00B7 /claim delete <name>", rx, ny + 22, rw, FAINT);
    }

    private void help(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Uses the contact name from ClientGacha when it is non-null and non-empty, and a fixed
        // fallback name otherwise.
        String who = ClientGacha.contact != null && !ClientGacha.contact.isEmpty() ? ClientGacha.contact : "Marlow";
        para(g, "Want to support the server? You can top up Rex or buy the Premium Battle Pass:", x, y, w);
        String[] st = {"Chat " + who + " on Discord", "Pay, get a code", "Type the code in game"};
        String[] sub = {"the price list is there", "one code per purchase", "/pass redeem <code>  or  /redeem <code>"};
        int sy = y + 30, rh = 26;
        for (int i = 0; i < 3; i++) {
            int ry = sy + i * (rh + 4);
            box(g, x, ry, w, rh, i == 0 ? Celestial.ICE : CARD_L, i == 0 ? Celestial.TEAL : EDGE);
            disc(g, x + 13, ry + rh / 2, 7, Celestial.TEAL);
            textC(g, String.valueOf(i + 1), x + 13, ry + rh / 2 - 4, 0xFFFFFFFF);
            // Step titles are limited to half the width and subtitles to nearly the full width.
            fit(g, st[i], x + 26, ry + 4, w / 2 - 30, INK);
            fit(g, sub[i], x + 26, ry + 14, w - 34, INK2);
        }
        // With sy starting at y+30, this brings sy to y+68, so ny=y+124. That is 4 px below the
        // third step card, which ends at y+120 including its gap.
        sy += 3 * (rh + 4) - 56 + 4;
        int ny = sy + 56;
        bullet(g, "Everything sold is a look or a currency, never extra power.", x, ny, w);
        bullet(g, "Stuck or found a bug? Ask in chat or on the Discord.", x, ny + 12, w);
        bullet(g, "Open this guide again any time: /guide, the Guild, or the ESC menu.", x, ny + 24, w);
    }

    // ---------- pieces ----------

    private void para(GuiGraphicsExtractor g, String s, int x, int y, int w) {
        wrap(g, s, x, y, w, INK2);
    }

    private void bullet(GuiGraphicsExtractor g, String s, int x, int y, int w) {
        // The star is centred 3 px in and 4 px down so it lines up with the text, which starts 10
        // px in.
        star(g, x + 3, y + 4, 3, STAR);
        fit(g, s, x + 10, y, w - 12, INK2);
    }

    /** draw s at (x,y) but never wider than maxW (shrinks slightly if needed). */
    private void fit(GuiGraphicsExtractor g, String s, int x, int y, int maxW, int c) {
        int tw = font.width(s);
        if (tw <= maxW) {
            text(g, s, x, y, c);
            return;
        }
        // Scales text down to fit, but never below 0.7. When even 0.7 is too wide, the string is
        // clipped to maxW/k unscaled pixels so it fits after scaling. Example: maxW=100, tw=125
        // gives k=0.8 and exact fit. tw=200 gives k=0.7, 140>100, so the string is clipped to
        // about 142 px before scaling.
        float k = Math.max(0.7f, (float) maxW / tw);
        if (tw * k > maxW) s = clip(s, (int) (maxW / k));
        g.pose().pushMatrix();
        // Shifting down by (1-k)*4 keeps the smaller text vertically centred on where an unscaled
        // 8 px line would sit. At k=0.8 the shift is 0.8 px.
        g.pose().translate(x, y + (1f - k) * 4);
        g.pose().scale(k, k);
        text(g, s, 0, 0, c);
        g.pose().popMatrix();
    }

    private void fitC(GuiGraphicsExtractor g, String s, int cx, int y, int maxW, int c) {
        int tw = font.width(s);
        // Repeats fit's scale choice to find the drawn width, then starts half of that width left
        // of cx. Example: tw=120, maxW=100 gives k about 0.83 and a drawn width of 100, so the
        // text starts at cx-50.
        float k = tw <= maxW ? 1f : Math.max(0.7f, (float) maxW / tw);
        fit(g, s, cx - Math.round(Math.min(tw * k, maxW) / 2f), y, maxW, c);
    }

    private static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int edge) {
        // Draws the edge colour at full size, then the fill inset by 1 px, which leaves a 1 px
        // outline.
        round(g, x, y, w, h, edge);
        round(g, x + 1, y + 1, w - 2, h - 2, fill);
    }

    private static void arrowR(GuiGraphicsExtractor g, int x, int y, int len, int c) {
        // A 1 px shaft of length len, then a 5 px and a 3 px vertical stroke just before its end.
        // Together they form the arrowhead.
        g.fill(x, y, x + len, y + 1, c);
        g.fill(x + len - 2, y - 2, x + len - 1, y + 3, c);
        g.fill(x + len - 3, y - 1, x + len - 2, y + 2, c);
    }

    private void navButton(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String label, Runnable r) {
        // Buttons are 18 px tall. The click region runs the button's action after the click sound.
        boolean h = over(mx, my, x, y, w, 18);
        round(g, x, y, w, 18, h ? Celestial.TEAL_D : Celestial.TEAL);
        textC(g, label, x + w / 2, y + 5, 0xFFFFFFFF);
        hots.add(new Hot(x, y, w, 18, () -> { click(); r.run(); }));
    }

    private void closeButton2(GuiGraphicsExtractor g, int mx, int my) {
        // A 14 px square, 22 px in from the panel's right edge and 8 px from its top. Hovering
        // turns it reddish.
        int bx = px + pw - 22, by = py + 8;
        boolean h = over(mx, my, bx, by, 14, 14);
        round(g, bx, by, 14, 14, h ? 0xFFF3D9DC : CARD_L);
        textC(g, "\u2715", bx + 7, by + 3, h ? 0xFFD9606C : INK2);
        hots.add(new Hot(bx, by, 14, 14, this::onClose));
    }

    private static void star(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int d = -r; d <= r; d++) {
            // Arm thickness t=(r-|d|)/3 in integer division, drawn as a horizontal and a vertical
            // bar for each offset d. r=3 gives a 7 px plus that is 3 px thick at the centre. r=6
            // gives 5 px thickness at the centre and 3 px for |d|≤3.
            int t = Math.max(0, (r - Math.abs(d)) / 3);
            g.fill(cx + d, cy - t, cx + d + 1, cy + t + 1, color);
            g.fill(cx - t, cy + d, cx + t + 1, cy + d + 1, color);
        }
    }

    private static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width is the rounded circle chord at that height. For r=7 the middle
            // row spans 15 px and the top and bottom rows are 1 px.
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

}
