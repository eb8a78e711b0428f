/*
 * Shows a paged list of the current world's waypoints from MapMarks, with per-row buttons to
 * recolour, select, set as compass target, show or hide, request a teleport and delete. Every
 * change that alters the layout calls refresh, which opens a fresh copy of the screen carrying
 * over the selection, so init rebuilds all widgets from current data. The page number is static,
 * so it survives these copies and later reopenings. Buttons are remembered in painted so
 * extractRenderState can draw themed faces over them.
 */
package com.lanvanix.skills.client.map;

import com.lanvanix.skills.client.Waypoint;
import com.lanvanix.skills.client.LanvanixSkillsClient;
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

/** Simple waypoint manager: list of every waypoint in this world, rename, recolor, goto/compass, show/hide, teleport, delete. */
public class WaypointsScreen extends Screen {
    private final Screen parent;
    /**
     * Panel bounds and rows per page are computed in init from the screen size and reused when
     * drawing.
     */
    private int panelX, panelY, panelW, panelH, rows;
    private static int page = 0;
    private MapMarks.Mark selected = null;
    private EditBox nameBox;
    private record Painted(Button b, String label, int color) {}
    /**
     * Each button with its label and colour, kept so extractRenderState can repaint it; cleared at
     * the start of init because init may run more than once.
     */
    private final List<Painted> painted = new ArrayList<>();

    public WaypointsScreen(Screen parent) { super(Component.literal("Waypoints")); this.parent = parent; }

    @Override
    protected void init() {
        painted.clear();
        panelW = Math.min(420, width - 16);
        panelH = Math.min(height - 20, 280);
        panelX = (width - panelW) / 2;
        panelY = Math.max(12, (height - panelH) / 2 + 4);
        // Leaves room for the header, name row and footer, then fits 22-pixel rows; panelH 280
        // gives 190/22 = 8 rows, never fewer than 3.
        rows = Math.max(3, (panelH - 30 - 26 - 34) / 22);
        int x0 = panelX + 12, x1 = panelX + panelW - 12;

        nameBox = new EditBox(font, x0 + 1, panelY + 31, x1 - x0 - 150, 16, Component.literal("Name"));
        nameBox.setMaxLength(24);
        // The selected waypoint's name is put back in the box because refresh builds a new screen
        // with an empty box.
        if (selected != null) nameBox.setValue(selected.name);
        addRenderableWidget(nameBox);
        btn(x1 - 144, panelY + 29, 70, "✚ Add here", 0, "New waypoint where you stand", this::addHere);
        btn(x1 - 70, panelY + 29, 70, "✎ Rename", 0, "Rename the selected waypoint", () -> {
            // Blank names are ignored; kept names are trimmed before saving.
            if (selected != null && !nameBox.getValue().isBlank()) {
                selected.name = nameBox.getValue().trim();
                MapMarks.save();
                refresh();
            }
        });

        List<MapMarks.Mark> list = MapMarks.current();
        // Ceiling division keeps at least one page even when the list is empty.
        int pages = Math.max(1, (list.size() + rows - 1) / rows);
        // Pulls the page back after deletions or repeated Next presses, since Next increments
        // without an upper bound.
        page = Math.min(page, pages - 1);
        int y = panelY + 54;
        for (int i = page * rows; i < Math.min(list.size(), (page + 1) * rows); i++) {
            MapMarks.Mark m = list.get(i);
            // An empty label with a non-zero colour marks this as a colour swatch for the custom
            // painter.
            btn(x0, y, 18, "", m.color, "Change color", () -> {
                // cycle to the next color from MapMarks.COLORS
                int idx = 0;
                // A colour not found in COLORS leaves idx at 0, so the next pick is COLORS[1];
                // with duplicate entries the last match counts.
                for (int c = 0; c < MapMarks.COLORS.length; c++) if (MapMarks.COLORS[c] == m.color) idx = c;
                m.color = MapMarks.COLORS[(idx + 1) % MapMarks.COLORS.length];
                MapMarks.save();
                refresh();
            });
            btn(x0 + 22, y, x1 - x0 - 22 - 136, (selected == m ? "▶ " : "") + m.name, 0,
                    m.x + ", " + m.y + ", " + m.z + "  " + HomeManager.dimensionName(m.dimension), () -> {
                selected = m; nameBox.setValue(m.name); refresh();
            });
            btn(x1 - 136 + 2, y, 32, "◎", 0, "Walk there (compass)", () -> {
                // Sets or clears the compass target for this waypoint, then closes back to the
                // parent screen.
                Waypoint.toggle(m.toHome()); onClose();
            });
            btn(x1 - 102 + 2, y, 32, m.visible ? "◉" : "—", 0, "Show / hide on the maps", () -> {
                m.visible = !m.visible; MapMarks.save(); refresh();
            });
            // Sends a tpw action carrying the waypoint's block coordinates; no permission check
            // happens here.
            btn(x1 - 68 + 2, y, 32, "TP", 0, "Teleport (admins only)", () -> LanvanixSkillsClient.sendAction("tpw:" + m.x + "," + m.y + "," + m.z));
            // The non-zero colour makes this a red labelled button in the custom painter.
            btn(x1 - 34 + 2, y, 32, "✕", 0xFFB8584C, "Delete", () -> {
                MapMarks.remove(m); if (selected == m) selected = null; refresh();
            });
            y += 22;
        }

        int by = panelY + panelH - 28;
        btn(x0, by, 24, "◀", 0, "Previous page", () -> { page = Math.max(0, page - 1); refresh(); });
        btn(x0 + 28, by, 24, "▶", 0, "Next page", () -> { page++; refresh(); });
        // Clears the stored waypoints and the active compass target together.
        btn(x0 + 60, by, 90, "Clear all", 0, "Delete every waypoint in this world", () -> { MapMarks.clearCurrentWorld(); Waypoint.clear(); refresh(); });
        btn(x1 - 70, by, 70, "Done", 0, "", this::onClose);
    }

    private void addHere() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        selected = MapMarks.add(nameBox.getValue().trim(), mc.level.dimension().identifier().toString(),
                mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ());
        refresh();
    }

    /**
     * Replacing the screen with a copy re-runs init, which is how the list, labels and page
     * reflect every change.
     */
    private void refresh() { Minecraft.getInstance().gui.setScreen(copy()); }
    private WaypointsScreen copy() {
        WaypointsScreen s = new WaypointsScreen(parent); s.selected = selected; return s;
    }

    private void btn(int x, int y, int w, String label, int color, String tip, Runnable action) {
        Button b = Button.builder(Component.literal(label), btn -> action.run()).bounds(x, y, w, 20).build();
        if (!tip.isEmpty()) b.setTooltip(Tooltip.create(Component.literal(tip)));
        addRenderableWidget(b);
        painted.add(new Painted(b, label, color));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Everything after super is drawn on top of it, so the panel covers the default widgets
        // and their faces are repainted below.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Theme t = ClientSettings.theme();
        ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
        ThemeUI.ribbon(g, font, "WAYPOINTS", width / 2, panelY - 7, t);
        ThemeUI.centered(g, font, "Type a name, then Add here • click a name to select it", width / 2, panelY + 16, t.textSoft);
        int x0 = panelX + 12;
        ThemeUI.round(g, x0, panelY + 30, nameBox.getWidth() + 2, 18, t.cardEdge);
        // Drawn again because the panel was painted over it.
        nameBox.extractRenderState(g, mouseX, mouseY, partialTick);

        if (MapMarks.current().isEmpty())
            ThemeUI.centered(g, font, "No waypoints yet — press ✚ Add here or click on the big map.", width / 2, panelY + 70, t.text);

        for (Painted p : painted) {
            Button b = p.b();
            boolean hover = ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20);
            // Empty label with colour is a swatch, a labelled button with colour is the delete
            // button (turning red on hover), and anything else gets the theme's button look.
            if (p.color() != 0 && p.label().isEmpty()) {
                ThemeUI.round(g, b.getX(), b.getY(), 18, 20, t.outline);
                g.fill(b.getX() + 2, b.getY() + 2, b.getX() + 16, b.getY() + 18, p.color());
                if (hover) g.outline(b.getX(), b.getY(), 18, 20, t.trimLight);
            } else if (p.color() != 0) {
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
    /**
     * Opening this screen does not pause the game.
     */
    @Override public boolean isPauseScreen() { return false; }
}
