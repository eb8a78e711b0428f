/*
 * Shows a themed panel of buttons that each cycle or toggle one ClientSettings value, then returns
 * to the screen that opened it. init lays out one full-width row and several two-column rows,
 * recording each button with a label supplier. extractRenderState paints the panel and redraws
 * every button through ThemeUI, reading each label fresh every frame, so a click shows its new
 * value at once. Options that affect theme packs call ThemePacks.markChanged, and onClose calls
 * applyIfChanged, so packs reload once, on leaving.
 */
package com.lanvanix.skills.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI settings: every interface choice in one place. Clicking a button cycles
 * or toggles its value; "Done" returns to the parent screen and applies any
 * changed theme packs.
 */
public class GuiSettingsScreen extends Screen {
    private final Screen parent;
    private int panelX, panelY, panelW, panelH;

    /**
     * Pairs a widget with a supplier so the drawn label follows the current setting rather than
     * text fixed at build time.
     */
    private record Option(Button button, Supplier<String> label) {}

    private final List<Option> options = new ArrayList<>();

    public GuiSettingsScreen(Screen parent) {
        super(Component.literal("Lanvanix GUI settings"));
        this.parent = parent;
    }

    /** True if the optional Spatial GUI mod is present. */
    public static boolean spatialGuiInstalled() {
        // Accepts any of three mod-id spellings.
        FabricLoader loader = FabricLoader.getInstance();
        return loader.isModLoaded("spatial_gui") || loader.isModLoaded("spatial-gui")
                || loader.isModLoaded("spatialgui");
    }

    private static String onOff(boolean b) { return b ? "ON" : "OFF"; }

    @Override
    protected void init() {
        // init can run again, for example on resize, so the old Option list is cleared before
        // buttons are rebuilt; otherwise stale entries would be drawn too.
        options.clear();
        // The panel is at most 360 wide with 8px margins on each side.
        panelW = Math.min(360, width - 16);
        panelH = Math.min(height - 20, 304);
        panelX = (width - panelW) / 2;
        // Sits 4px below centre, but never above y=12, so the ribbon drawn at panelY-7 stays on
        // screen.
        panelY = Math.max(12, (height - panelH) / 2 + 4);
        // Two columns share the inner width: 12px padding on each side and a 6px gap. At a width
        // of 400, panelW is 360, colW is 165, and the right column starts 171px after the left.
        int colW = (panelW - 24 - 6) / 2;
        int x0 = panelX + 12, x1 = x0 + colW + 6;
        int y = panelY + 34;

        // Theme selector: [<] Theme: Name [>]
        opt(x0, y, 20, () -> "<", () -> ClientSettings.setTheme(ClientSettings.theme().previous()));
        // Fills the space between the two 20px arrows: the inner width minus 44, which covers both
        // arrows and their 2px gaps.
        opt(x0 + 22, y, (panelW - 24) - 44, () -> "Theme: " + ClientSettings.theme().displayName, ClientSettings::nextTheme);
        opt(panelX + panelW - 12 - 20, y, 20, () -> ">", ClientSettings::nextTheme);
        y += 24;

        // Shape overlay toggle
        opt(x0, y, panelW - 24, () -> "Shape: " + (ClientSettings.flag("shaped", false)
                ? "Shaped (chest lid, backpack, table...)" : "Classic box"),
                () -> { ClientSettings.toggleFlag("shaped", false); ThemePacks.markChanged(); });
        y += 24;

        // Ornaments: on/off + size
        opt(x0, y, colW, () -> "Ornaments: " + onOff(ClientSettings.flag("decor", true)),
                () -> ClientSettings.toggleFlag("decor", true));
        // decor_size cycles through 0..2 and starts from 1 when unset.
        opt(x1, y, colW, () -> "Ornament size: " + ThemeDecor.sizeName(),
                () -> ClientSettings.cycleLevel("decor_size", 1, 2));
        y += 24;

        // Theme lock + side docking
        opt(x0, y, colW, () -> "Keep my theme: " + onOff(ClientSettings.flag("theme_lock", true)),
                () -> ClientSettings.toggleFlag("theme_lock", true));
        opt(x1, y, colW, () -> "Menus on the side: " + onOff(ClientSettings.flag("dock_side", false)),
                () -> ClientSettings.toggleFlag("dock_side", false));
        y += 24;

        // Shapes + station buttons
        opt(x0, y, colW, () -> "Lid/bag/table shapes: " + onOff(ClientSettings.flag("silhouette", true)),
                () -> ClientSettings.toggleFlag("silhouette", true));
        opt(x1, y, colW, () -> "Station buttons: " + onOff(ClientSettings.flag("station_buttons", true)),
                () -> ClientSettings.toggleFlag("station_buttons", true));
        y += 24;

        // Theme packs
        opt(x0, y, colW, () -> "Lanvanix GUI skin: " + (ClientSettings.flag("theme_packs", true) ? "ON" : "OFF (use my pack)"),
                () -> { ClientSettings.toggleFlag("theme_packs", true); ThemePacks.markChanged(); });
        // This row fills only the left column.
        y += 24;

        // Chibi kids + stations auto
        opt(x0, y, colW, () -> "Chibi kids (big head): " + onOff(ClientSettings.flag("chibi", true)),
                () -> ClientSettings.toggleFlag("chibi", true));
        opt(x1, y, colW, () -> "Stations Auto: " + onOff(ClientSettings.flag("immersive_auto", false)),
                () -> ClientSettings.toggleFlag("immersive_auto", false));

        // Anchored to the panel bottom rather than to y, so it stays in place however many rows
        // sit above it.
        opt(width / 2 - 40, panelY + panelH - 28, 80, () -> "Done", this::onClose);
    }

    private void opt(int x, int y, int w, Supplier<String> label, Runnable action) {
        // Built with an empty message; the visible text comes from the label supplier and is drawn
        // in extractRenderState.
        Button b = Button.builder(Component.literal(""), btn -> action.run())
                .bounds(x, y, w, 20).build();
        addRenderableWidget(b);
        options.add(new Option(b, label));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The themed panel and buttons are drawn after super, so they sit above what the base
        // screen draws.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Theme t = ClientSettings.theme();
        ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
        ThemeUI.ribbon(g, font, "GUI SETTINGS", width / 2, panelY - 7, t);
        ThemeUI.centered(g, font, "Colour + shape mix freely. Loads when you press Done.",
                width / 2, panelY + 18, t.textSoft);
        for (Option o : options) {
            Button b = o.button();
            ThemeUI.button(g, font, o.label().get(), b.getX(), b.getY(), b.getWidth(), 20,
                    ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20), true, t);
        }
        // Spatial GUI is a separate optional mod; show whether it is installed.
        int ty = panelY + 34 + 7 * 24 + 4;
        // ty places these notes just below the option rows: a 34px header plus 7 rows of 24, plus
        // 4.
        String spatial = spatialGuiInstalled()
                ? "Spatial GUI found \u2714  (its settings: Mod Menu \u2192 Spatial GUI)"
                : "Floating 3D menus: install the Spatial GUI mod (see tutorial)";
        // Passed through ThemeUI.fit with the panel width minus 20 so the line respects the
        // panel's side margins.
        ThemeUI.centered(g, font, ThemeUI.fit(font, spatial, panelW - 20), width / 2, ty, t.textSoft);
        ThemeUI.centered(g, font, ThemeUI.fit(font,
                "Every theme has its own ornaments: sakura, shells, clouds, cherries...", panelW - 20),
                width / 2, ty + 12, t.textSoft);
    }

    @Override
    public void onClose() {
        // The parent is restored before packs are applied, so any reload happens after this screen
        // has been left.
        Minecraft.getInstance().gui.setScreen(parent);
        ThemePacks.applyIfChanged();
    }

    /**
     * Returning false keeps the game running while this menu is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
