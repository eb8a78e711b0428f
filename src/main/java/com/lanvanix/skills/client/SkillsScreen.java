/*
 * Shows each skill as a card with a level badge, an XP progress bar and its current bonus text,
 * reading XP from ClientSkillData and converting it with SkillMath. init picks one or two columns
 * and a row height from the window size, stores that geometry in fields and creates the footer
 * buttons. The render pass reuses the geometry to place cards column by column and repaints the
 * footer in the current theme. Hovering a card sets a tooltip with how to level that skill and its
 * perk.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.Skill;
import com.lanvanix.skills.SkillMath;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemePacks;
import com.lanvanix.skills.client.ui.ThemeUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Skills menu. It shows the data the server pushes, and when the server
 * hasn't sent any it says so in the subtitle.
 *
 * Icons: real items drawn via {@code g.item()}.
 *
 * Layout: one column when all skills fit, TWO columns when there's no room
 * (so nothing gets drawn past the panel edge), and the panel is vertically
 * centered so nothing is half-cut at the screen edge.
 */
public class SkillsScreen extends Screen {
    private final Screen parent;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Card pitch chosen in init; each card is 3 px shorter to leave a gap.
     */
    private int rowH;
    /**
     * Width of the widest skill name, so every progress bar starts at the same x.
     */
    private int nameColW;
    private int columns = 1;
    private Button themeButton;
    private Button homesButton;
    private Button ranksButton;
    private Button closeButton;

    public SkillsScreen(Screen parent) {
        super(Component.literal("Your Skills"));
        this.parent = parent;
    }

    /** The item that represents each skill. */
    private static ItemStack icon(Skill skill) {
        return switch (skill) {
            case MINING -> new ItemStack(Items.IRON_PICKAXE);
            case WOODCUTTING -> new ItemStack(Items.IRON_AXE);
            case DIGGING -> new ItemStack(Items.IRON_SHOVEL);
            case FARMING -> new ItemStack(Items.WHEAT);
            case FISHING -> new ItemStack(Items.FISHING_ROD);
            case COOKING -> new ItemStack(Items.COOKED_BEEF);
            case COMBAT -> new ItemStack(Items.IRON_SWORD);
            case DEFENSE -> new ItemStack(Items.SHIELD);
        };
    }

    @Override
    protected void init() {
        final int skills = Skill.values().length;
        int available = this.height - 20; // keep the whole panel on screen

        // Vertical layout: panel top + header (32) + skills + buttons + bottom.
        // If a single column won't fit, switch to two columns.
        int chrome = 32 + 38;
        // Two columns only when one column of 26 px rows overflows and the window is at least 380
        // px wide. With eight skills, one column needs 70 + 208 = 278 px; at height 240 (220
        // available) and width 400, this picks two columns.
        this.columns = (chrome + skills * 26 > available) && this.width >= 380 ? 2 : 1;
        // Ceiling division: eight skills in two columns give four rows.
        int rows = (skills + columns - 1) / columns;
        // Spreads the spare height over the rows, clamped to 26..30; in the example, (220 - 70) /
        // 4 = 37 is capped at 30, so panelH is 190. Because of the 26 px floor, a narrow, short
        // window can still get a panel taller than the space.
        this.rowH = Math.max(26, Math.min(30, (available - chrome) / rows));
        this.panelW = columns == 1 ? Math.min(460, this.width - 16) : Math.min(640, this.width - 16);
        this.panelH = chrome + rows * rowH;
        this.panelX = (this.width - this.panelW) / 2;
        // Center vertically, but never let the top run off-screen.
        this.panelY = Math.max(12, (this.height - this.panelH) / 2 + 4);

        // Align the XP bars to the widest skill name so names never overlap the bar.
        this.nameColW = 0;
        for (Skill s : Skill.values()) this.nameColW = Math.max(this.nameColW, this.font.width(s.displayName));

        // Footer buttons sit 28 px above the panel bottom, inside the 38 px reserved in chrome.
        int bottomY = this.panelY + this.panelH - 28;
        // Theme docked bottom-left, Homes and Ranks centered, Close bottom-right.
        this.themeButton = Button.builder(Component.literal("Theme"), b -> ClientSettings.nextTheme())
                .bounds(this.panelX + 12, bottomY, Math.min(110, this.width / 2 - 88 - this.panelX - 12), 20)
                .build();
        addRenderableWidget(this.themeButton);
        this.homesButton = Button.builder(Component.literal("Homes"),
                        b -> Minecraft.getInstance().gui.setScreen(new HomesScreen(this)))
                .bounds(this.width / 2 - 84, bottomY, 80, 20)
                .build();
        addRenderableWidget(this.homesButton);
        // Only sends an action string to the server; this screen does not open the rank view
        // itself.
        this.ranksButton = Button.builder(Component.literal("Ranks"), b -> LanvanixSkillsClient.sendAction("rank:open"))
                .bounds(this.width / 2 + 4, bottomY, 80, 20)
                .build();
        addRenderableWidget(this.ranksButton);
        this.closeButton = Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(this.panelX + this.panelW - 12 - 80, bottomY, 80, 20)
                .build();
        addRenderableWidget(this.closeButton);
    }

    /** Paint a footer button by hand so its width/position are exactly as computed. */
    private void paintButton(GuiGraphicsExtractor g, Button b, String label, int mouseX, int mouseY, Theme t) {
        // Uses the widget's own bounds, so the painted face always matches the area that takes
        // clicks.
        ThemeUI.button(g, this.font, label, b.getX(), b.getY(), b.getWidth(), 20,
                ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20), true, t);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Theme t = ClientSettings.theme();

        ThemeUI.panel(g, this.panelX, this.panelY, this.panelW, this.panelH, t);
        ThemeUI.ribbon(g, this.font, "SKILLS", this.width / 2, this.panelY - 7, t);

        // Honest subtitle so the panel never looks broken when the server lacks the mod.
        String sub = ClientSkillData.hasData()
                ? "Max level 100  •  hover a card for tips"
                : "No data from the server yet (the server needs this mod too)";
        // The subtitle turns red while ClientSkillData reports no data.
        ThemeUI.centered(g, this.font, sub, this.width / 2,
                this.panelY + 17, ClientSkillData.hasData() ? t.textSoft : 0xFFD03A3A);

        // Last card under the mouse this frame; used for the tooltip after the footer is drawn.
        Skill hovered = null;
        int rows = (Skill.values().length + columns - 1) / columns;
        int colGap = 6;
        // Panel width minus the 12 px margins on each side and the column gaps, split evenly.
        int colW = (this.panelW - 24 - colGap * (columns - 1)) / columns;
        int index = 0;
        for (Skill skill : Skill.values()) {
            // Cards fill column by column: with four rows, index 5 lands in column 1, row 1.
            int col = index / rows;
            int row = index % rows;
            index++;
            int y = this.panelY + 32 + row * rowH;
            int xp = ClientSkillData.xp(skill);
            // The level is derived from raw XP every frame, so the badge always agrees with the XP
            // text.
            int level = SkillMath.levelForXp(xp);

            int cardX = this.panelX + 12 + col * (colW + colGap);
            int cardW = colW;
            int cardH = rowH - 3;
            boolean isHover = ThemeUI.over(mouseX, mouseY, cardX, y, cardW, cardH);
            if (isHover) hovered = skill;
            ThemeUI.card(g, cardX, y, cardW, cardH, isHover, t);
            // Color accent stripe + real item icon.
            g.fill(cardX + 2, y + 2, cardX + 4, y + cardH - 2, skill.argb);
            g.item(icon(skill), cardX + 8, y + (cardH - 16) / 2);

            int textX = cardX + 30;
            int line1 = y + 3;
            int line2 = y + cardH - 10;

            // Level badge on the right, sized to its text so "MAX" never bleeds out.
            boolean max = level >= 100;
            String lvText = max ? "MAX" : "Lv " + level;
            // At least 36 px wide, or the text width plus 10 px if that is larger.
            int badgeW = Math.max(36, this.font.width(lvText) + 10);
            int badgeX = cardX + cardW - badgeW - 6;
            ThemeUI.badge(g, this.font, lvText, badgeX, line1 - 2, badgeW, skill.argb, t);

            // Top line: name and progress bar, each at a fixed anchor so
            // nothing walks into the badge.
            ThemeUI.text(g, this.font, skill.displayName, textX, line1, t.text);
            // The bar runs from just past the name column to 8 px left of the badge.
            int barX = textX + nameColW + 10;
            int barEnd = badgeX - 8;
            float progress;
            String xpText;
            if (max) {
                progress = 1f;
                xpText = "Mastered!";
            } else {
                // XP earned inside the current level over XP needed for the next. If the level
                // starts at 100 and needs 80 more, xp 150 gives "50 / 80 XP" and a bar at 0.625.
                int into = xp - SkillMath.totalXpForLevel(level);
                int need = SkillMath.xpToNext(level);
                progress = (float) into / need;
                xpText = into + " / " + need + " XP";
            }
            // The bar is skipped when 20 px or less would remain.
            if (barEnd - barX > 20)
                ThemeUI.bar(g, barX, line1, barEnd - barX, 8, progress, skill.argb, t);
            int xpW = this.font.width(xpText);
            // The XP text is right-aligned to the bar's end.
            int xpX = barEnd - xpW;
            ThemeUI.text(g, this.font, xpText, xpX, line2, t.textSoft);

            // Bottom line: the perk/bonus, in the space left of the XP.
            String bonus = ThemeUI.fit(this.font, skill.bonusText(level), xpX - textX - 8);
            ThemeUI.text(g, this.font, bonus, textX, line2, t.textSoft);
        }

        // Labels are set at paint time, so the theme label shows the current theme right after a
        // Theme click.
        paintButton(g, this.themeButton, "✿ Theme: " + t.displayName, mouseX, mouseY, t);
        paintButton(g, this.homesButton, "⌂ Homes", mouseX, mouseY, t);
        paintButton(g, this.ranksButton, "♛ Ranks", mouseX, mouseY, t);
        paintButton(g, this.closeButton, "Close", mouseX, mouseY, t);

        if (hovered != null) {
            int level = ClientSkillData.level(hovered);
            String tip = "How to level: " + hovered.howTo;
            // Skills without perk text show only the how-to line; the perk is marked unlocked once
            // the level reaches perkLevel.
            if (hovered.perkText() != null) {
                tip += "  •  " + (level >= hovered.perkLevel() ? "[UNLOCKED] " : "") + hovered.perkText();
            }
            g.setTooltipForNextFrame(Component.literal(tip), mouseX, mouseY);
        }

    }

    @Override
    public void removed() {
        super.removed();
        // Also runs when Homes replaces this screen, not only on Close.
        ThemePacks.applyIfChanged();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
