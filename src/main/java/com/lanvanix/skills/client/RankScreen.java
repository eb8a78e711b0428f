/*
 * Shows a leaderboard built from a text blob the server sends, with one tab for the overall total
 * and one per skill. receive parses that blob into the static ENTRIES list and the viewer's name,
 * so data that arrives before the screen opens is still shown. init lays out the panel and tab
 * buttons from the window size. Each frame the render pass sorts a copy of ENTRIES by the selected
 * tab's score and draws the top rows, then pins the viewer's own row below a separator when it
 * falls past the visible cut.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.Skill;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemePacks;
import com.lanvanix.skills.client.ui.ThemeUI;
import com.lanvanix.skills.rank.RankTitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Rank screen: the leaderboard, optionally filtered by one skill. */
public class RankScreen extends Screen {
    /**
     * One leaderboard line: levels holds one value per Skill ordinal, and total is their sum,
     * computed once during parsing.
     */
    public record Entry(String name, int[] levels, int total) {}

    /** Leaderboard data received from the server. Shared (static) so it
     *  outlives the screen instance, together with {@link #me}. */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Name of the viewing player, set by the "me" line; matching rows are starred and highlighted,
     * and it keeps its old value if a later blob has no "me" line.
     */
    private static String me = "";

    /**
     * Replaces the whole list on each call; the blob has one "name|v1,v2,..." line per player plus
     * one "me|name" line. For example, "Alex|3,5,x" with eight skills gives levels
     * {3,5,0,0,0,0,0,0} and total 8.
     */
    public static void receive(String data) {
        ENTRIES.clear();
        for (String line : data.split("\n")) {
            String[] parts = line.split("\\|");
            // Lines without exactly one '|', including blank lines, are skipped rather than
            // rejected.
            if (parts.length != 2) continue;
            if (parts[0].equals("me")) {
                me = parts[1];
                continue;
            }
            String[] nums = parts[1].split(",");
            int[] levels = new int[Skill.values().length];
            int total = 0;
            // Stops at whichever list is shorter, so extra numbers are dropped and missing ones
            // stay 0.
            for (int i = 0; i < levels.length && i < nums.length; i++) {
                try {
                    // A malformed number leaves that level at its default 0, which then adds 0 to
                    // the total.
                    levels[i] = Integer.parseInt(nums[i].trim());
                } catch (NumberFormatException ignored) {
                }
                total += levels[i];
            }
            ENTRIES.add(new Entry(parts[0], levels, total));
        }
    }

    private final Screen parent;
    /** -1 = overall, otherwise a {@link Skill} ordinal. */
    private int tab = -1;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int rows;

    /**
     * Kept in tab order so the render pass can map button i back to tab i - 1.
     */
    private final List<Button> tabButtons = new ArrayList<>();
    private Button closeButton;

    public RankScreen(Screen parent) {
        super(Component.literal("Ranks"));
        this.parent = parent;
    }

    /** Real item for each tab. */
    private static ItemStack icon(int tab) {
        if (tab < 0) return new ItemStack(Items.GOLD_INGOT);
        // A switch expression over an enum with no default must name every constant, so a new
        // Skill needs a case here before this compiles.
        return switch (Skill.values()[tab]) {
            case MINING -> new ItemStack(Items.IRON_PICKAXE);
            case WOODCUTTING -> new ItemStack(Items.IRON_AXE);
            case DIGGING -> new ItemStack(Items.IRON_SHOVEL);
            case FARMING -> new ItemStack(Items.WHEAT);
            case FISHING -> new ItemStack(Items.FISHING_ROD);
            case COOKING -> new ItemStack(Items.COD);
            case COMBAT -> new ItemStack(Items.DIAMOND_SWORD);
            case DEFENSE -> new ItemStack(Items.SHIELD);
        };
    }

    @Override
    protected void init() {
        // init runs again on resize, so the old button references are dropped before new ones are
        // made.
        this.tabButtons.clear();
        this.panelW = Math.min(380, this.width - 16);
        // Size the list to the available height: always fit on screen, up to 10 rows.
        int available = this.height - 20;
        // Subtracts 112 px of fixed chrome and divides by the 16 px row pitch, clamped to 3..10.
        // For a height of 240: (220 - 112) / 16 = 6 rows, giving panelH = 60 + 96 + 52 = 208.
        this.rows = Math.max(3, Math.min(10, (available - 34 - 26 - 30 - 22) / 16));
        this.panelH = 60 + this.rows * 16 + 22 + 30;
        this.panelX = (this.width - this.panelW) / 2;
        // Centers the panel with a 4 px downward nudge but never above y = 12; for height 240 and
        // panelH 208 this gives 20.
        this.panelY = Math.max(12, (this.height - this.panelH) / 2 + 4);

        // Tab buttons: overall + one per skill.
        int n = Skill.values().length + 1;
        int bw = 22;
        int gap = 3;
        // Centers a strip of n buttons 22 px wide with 3 px gaps; nine buttons make a strip 222 px
        // wide.
        int startX = this.width / 2 - (n * bw + (n - 1) * gap) / 2;
        for (int i = 0; i < n; i++) {
            // The lambda captures this copy because the loop variable is not effectively final; t
            // is -1 for the overall button and the skill ordinal otherwise.
            int t = i - 1;
            // The label is empty because the render pass paints the face and item icon itself; the
            // widget only supplies the click area.
            Button b = Button.builder(Component.literal(""), btn -> tab = t)
                    .bounds(startX + i * (bw + gap), panelY + 30, bw, 20)
                    .build();
            addRenderableWidget(b);
            tabButtons.add(b);
        }

        this.closeButton = Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(this.width / 2 - 40, panelY + panelH - 28, 80, 20)
                .build();
        addRenderableWidget(this.closeButton);
    }

    /**
     * Sort key for the current tab: the total on the overall tab, else that skill's level.
     */
    private int score(Entry e) {
        return tab < 0 ? e.total() : e.levels()[tab];
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Theme t = ClientSettings.theme();
        ThemeUI.panel(g, this.panelX, this.panelY, this.panelW, this.panelH, t);
        ThemeUI.ribbon(g, this.font, "RANKS", this.width / 2, this.panelY - 7, t);

        // Subtitle: what this leaderboard ranks.
        String sub = tab < 0
                ? "Overall — total of all skill levels"
                : Skill.values()[tab].displayName + " leaderboard";
        ThemeUI.centered(g, this.font, sub, this.width / 2, this.panelY + 17, t.textSoft);

        // Tab buttons with a real item icon.
        for (int i = 0; i < tabButtons.size(); i++) {
            Button b = tabButtons.get(i);
            boolean selected = (i - 1) == tab;
            boolean hover = ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), 22, 20);
            ThemeUI.button(g, this.font, "", b.getX(), b.getY(), 22, 20, hover || selected, true, t);
            if (selected) {
                g.outline(b.getX() - 1, b.getY() - 1, 24, 22, t.accent);
            }
            g.item(icon(i - 1), b.getX() + 3, b.getY() + 1);
            if (hover) {
                String tip = (i == 0 ? "Overall" : Skill.values()[i - 1].displayName);
                g.setTooltipForNextFrame(Component.literal(tip), mouseX, mouseY);
            }
        }

        // Build sorted rows.
        List<Entry> sorted = new ArrayList<>(ENTRIES);
        // Highest score first; ties fall back to the higher total, then to the name in ascending
        // order. On a skill tab, two players both at level 12 with totals 40 and 55 list the 55
        // one first.
        sorted.sort(Comparator.comparingInt(this::score).reversed()
                .thenComparing(Comparator.comparingInt(Entry::total).reversed())
                .thenComparing(Entry::name));

        int x0 = this.panelX + 12;
        int x1 = this.panelX + this.panelW - 12;
        // Column header.
        int y = this.panelY + 58;
        ThemeUI.text(g, this.font, "#", x0 + 6, y, t.textSoft);
        ThemeUI.text(g, this.font, "Player", x0 + 30, y, t.textSoft);
        String scoreHead = tab < 0 ? "Total" : "Level";
        ThemeUI.text(g, this.font, scoreHead, x1 - 6 - this.font.width(scoreHead), y, t.textSoft);
        y += 12;

        // With no entries only this message appears; the row loops below draw nothing, and myRank
        // stays -1.
        if (sorted.isEmpty()) {
            ThemeUI.centered(g, this.font, "No data yet (the server needs Lanvanix Skills)",
                    this.width / 2, y + 10, t.textSoft);
        }

        // Zero-based position of the viewer in the sorted list, or -1 when absent; if names
        // repeat, the last match wins.
        int myRank = -1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).name().equals(me)) myRank = i;
        }

        for (int i = 0; i < Math.min(rows, sorted.size()); i++) {
            drawRow(g, sorted.get(i), i, x0, x1, y, t);
            y += 16;
        }

        // If you're beyond the cut, pin your own rank under a separator instead
        // of making you hunt for yourself far down the list.
        if (myRank >= rows) {
            // Only reached when the viewer ranks below the visible rows; the pinned row keeps its
            // true index, so position 14 still reads "15".
            ThemeUI.centered(g, this.font, "· · ·", this.width / 2, y, t.textSoft);
            drawRow(g, sorted.get(myRank), myRank, x0, x1, y + 8, t);
        }

        ThemeUI.button(g, this.font, "Close", this.closeButton.getX(), this.closeButton.getY(),
                80, 20, ThemeUI.over(mouseX, mouseY, this.closeButton.getX(), this.closeButton.getY(), 80, 20),
                true, t);
    }

    private void drawRow(GuiGraphicsExtractor g, Entry e, int index, int x0, int x1, int y, Theme t) {
        boolean mine = e.name().equals(me);
        ThemeUI.card(g, x0, y - 3, x1 - x0, 15, mine, t);
        // Medal badges for the podium, plain number after that.
        int medal = index == 0 ? 0xFFFFC233 : index == 1 ? 0xFFC8D0DA : index == 2 ? 0xFFD98A4A : 0;
        if (medal != 0) {
            ThemeUI.round(g, x0 + 3, y - 1, 18, 11, medal);
            ThemeUI.centered(g, this.font, String.valueOf(index + 1), x0 + 12, y + 1, 0xFF3A2410);
        } else {
            ThemeUI.centered(g, this.font, String.valueOf(index + 1), x0 + 12, y + 1, t.textSoft);
        }
        // The title badge follows the total level even on a skill tab.
        RankTitle title = RankTitle.forTotal(e.total());
        // Name, then a small title badge colored with the rank tier.
        String name = (mine ? "★ " : "") + e.name();
        ThemeUI.text(g, this.font, name, x0 + 30, y + 1, mine ? t.text : t.text);
        String badge = title.displayName;
        int bx = x0 + 30 + this.font.width(name) + 6;
        int bw = this.font.width(badge) + 8;
        // The badge is skipped when it would come within 50 px of the right edge, which leaves
        // room for the score column.
        if (bx + bw < x1 - 50) {
            ThemeUI.round(g, bx, y - 1, bw, 11, title.argb);
            ThemeUI.centered(g, this.font, badge, bx + bw / 2, y + 1, 0xFF1A1428);
        }
        // Overall shows the total with " lv"; a skill tab shows "MAX" at the maximum level,
        // otherwise "Lv n".
        String sc = tab < 0
                ? e.total() + " lv"
                : (e.levels()[tab] >= com.lanvanix.skills.SkillMath.MAX_LEVEL ? "MAX" : "Lv " + e.levels()[tab]);
        ThemeUI.text(g, this.font, sc, x1 - 6 - this.font.width(sc), y + 1, t.text);
    }

    @Override
    public void removed() {
        super.removed();
        // Runs whenever the screen is taken down, whether by Close or by another screen replacing
        // it.
        ThemePacks.applyIfChanged();
    }

    @Override
    public void onClose() {
        // Returns to the opening screen instead of closing all screens.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
