/*
 * Shows the homes the server last synced (ClientHomes) as a paged list, each row with its
 * dimension and coordinates and buttons to walk there with the compass, teleport or delete; a name
 * box with "Set here" saves a home where the player stands. Every action goes to HomeManager as a
 * home action ("tp:", "set:", "del:"), and the server answers with a fresh sync. tick notices that
 * sync and refreshes, which opens a fresh copy of the screen so init rebuilds the rows from the
 * new list. Buttons are remembered in painted so extractRenderState can draw themed faces over
 * them.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemeUI;
import com.lanvanix.skills.homes.HomeManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Homes menu: your homes with compass, teleport and delete, plus "set a home here". */
public class HomesScreen extends Screen {
    private final Screen parent;
    private int panelX, panelY, panelW, panelH, rows;
    private static int page = 0;
    /** The list the rows were built from; a different list from ClientHomes means a new sync. */
    private List<ClientHomes.Home> shown = List.of();
    private EditBox nameBox;
    /** Text typed in the name box, carried over to the refreshed copy. */
    private String typed = "";
    private record Painted(Button b, String label, int color) {}
    private final List<Painted> painted = new ArrayList<>();

    public HomesScreen(Screen parent) { super(Component.literal("Homes")); this.parent = parent; }

    @Override
    protected void init() {
        painted.clear();
        shown = ClientHomes.all();
        panelW = Math.min(400, width - 16);
        panelH = Math.min(height - 20, 280);
        panelX = (width - panelW) / 2;
        panelY = Math.max(12, (height - panelH) / 2 + 4);
        // Header, name row and footer take 90 px; the rest fits 22-pixel rows, never fewer than 3.
        rows = Math.max(3, (panelH - 30 - 26 - 34) / 22);
        int x0 = panelX + 12, x1 = panelX + panelW - 12;

        nameBox = new EditBox(font, x0 + 1, panelY + 31, x1 - x0 - 90, 16, Component.literal("Name"));
        nameBox.setMaxLength(HomeManager.MAX_NAME);
        nameBox.setValue(typed);
        nameBox.setHint(Component.literal("New home name"));
        addRenderableWidget(nameBox);
        btn(x1 - 84, panelY + 29, 84, "✚ Set here", 0, "Save a home where you stand (letters, numbers, - or _)", () -> {
            // The server checks the name and the 10-home cap; a blank box sends nothing.
            String name = nameBox.getValue().trim();
            if (name.isEmpty()) return;
            LanvanixSkillsClient.sendAction("set:" + name);
            nameBox.setValue("");
        });

        // Ceiling division keeps at least one page even when the list is empty.
        int pages = Math.max(1, (shown.size() + rows - 1) / rows);
        page = Math.min(page, pages - 1);
        int y = panelY + 54;
        for (int i = page * rows; i < Math.min(shown.size(), (page + 1) * rows); i++) {
            ClientHomes.Home h = shown.get(i);
            boolean target = Waypoint.isTarget(h.name());
            btn(x1 - 102 + 2, y, 32, target ? "◉" : "◎", 0, target ? "Stop the compass" : "Walk there (compass)", () -> {
                // Sets or clears the compass target for this home, then closes back to the parent.
                Waypoint.toggle(h); onClose();
            });
            btn(x1 - 68 + 2, y, 32, "TP", 0, "Teleport (10 min cooldown)", () -> {
                LanvanixSkillsClient.sendAction("tp:" + h.name()); onClose();
            });
            btn(x1 - 34 + 2, y, 32, "✕", 0xFFB8584C, "Delete this home", () -> LanvanixSkillsClient.sendAction("del:" + h.name()));
            y += 22;
        }

        int by = panelY + panelH - 28;
        btn(x0, by, 24, "◀", 0, "Previous page", () -> { page = Math.max(0, page - 1); refresh(); });
        btn(x0 + 28, by, 24, "▶", 0, "Next page", () -> { page = Math.min(pages - 1, page + 1); refresh(); });
        btn(x1 - 70, by, 70, "Done", 0, "", this::onClose);
    }

    /** Replacing the screen with a copy re-runs init, so the rows follow every sync. */
    private void refresh() {
        HomesScreen s = new HomesScreen(parent);
        s.typed = nameBox.getValue();
        Minecraft.getInstance().gui.setScreen(s);
    }

    @Override
    public void tick() {
        super.tick();
        // ClientHomes replaces its list on each sync, after a set or delete for example.
        if (!ClientHomes.all().equals(shown)) refresh();
    }

    private void btn(int x, int y, int w, String label, int color, String tip, Runnable action) {
        Button b = Button.builder(Component.literal(label), btn -> action.run()).bounds(x, y, w, 20).build();
        if (!tip.isEmpty()) b.setTooltip(Tooltip.create(Component.literal(tip)));
        addRenderableWidget(b);
        painted.add(new Painted(b, label, color));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Theme t = ClientSettings.theme();
        ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
        ThemeUI.ribbon(g, font, "HOMES", width / 2, panelY - 7, t);
        ThemeUI.centered(g, font, shown.size() + "/" + HomeManager.MAX_HOMES + " homes  •  ◎ walk there  •  TP teleports",
                width / 2, panelY + 16, t.textSoft);
        int x0 = panelX + 12, x1 = panelX + panelW - 12;
        ThemeUI.round(g, x0, panelY + 30, nameBox.getWidth() + 2, 18, t.cardEdge);
        // Drawn again because the panel was painted over it.
        nameBox.extractRenderState(g, mouseX, mouseY, partialTick);

        if (shown.isEmpty())
            ThemeUI.centered(g, font, "No homes yet — type a name and press ✚ Set here.", width / 2, panelY + 70, t.text);

        // One card per home on this page: name on the left, dimension and position on the right.
        int y = panelY + 54, cw = x1 - x0 - 104;
        for (int i = page * rows; i < Math.min(shown.size(), (page + 1) * rows); i++) {
            ClientHomes.Home h = shown.get(i);
            boolean target = Waypoint.isTarget(h.name());
            ThemeUI.card(g, x0, y, cw, 20, ThemeUI.over(mouseX, mouseY, x0, y, cw, 20), t);
            String where = HomeManager.dimensionName(h.dimension()) + "  " + h.x() + ", " + h.y() + ", " + h.z();
            int ww = font.width(where);
            ThemeUI.text(g, font, where, x0 + cw - 6 - ww, y + 6, t.textSoft);
            ThemeUI.text(g, font, ThemeUI.fit(font, "⌂ " + h.name(), cw - ww - 18), x0 + 6, y + 6, target ? t.accent : t.text);
            y += 22;
        }

        for (Painted p : painted) {
            Button b = p.b();
            boolean hover = ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20);
            // A coloured button is the delete button (red on hover); the rest get the theme's look.
            if (p.color() != 0) {
                ThemeUI.round(g, b.getX(), b.getY(), b.getWidth(), 20, t.outline);
                g.fill(b.getX() + 1, b.getY() + 1, b.getX() + b.getWidth() - 1, b.getY() + 19,
                        hover ? 0xFFE0453A : p.color());
                ThemeUI.centered(g, font, p.label(), b.getX() + b.getWidth() / 2, b.getY() + 6, 0xFFFFFFFF);
            } else {
                ThemeUI.button(g, font, p.label(), b.getX(), b.getY(), b.getWidth(), 20, hover, true, t);
            }
        }
    }

    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
