/*
 * Builds a two-column page of buttons that flip or cycle the mini-map options held in
 * ClientSettings, plus a Done button that returns to the screen it was opened from. Each button is
 * paired with a label supplier, and the render pass reads every supplier again each frame. A label
 * therefore shows the new value as soon as its click action runs, without any widget being
 * rebuilt. Layout is worked out once per init from the current screen size, and the same bounds
 * are then used for both the buttons and the drawing.
 */
package com.lanvanix.skills.client.map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Standalone settings page for the mini-map.
 */
public class MapSettingsScreen extends Screen {

    /**
     * Screen handed back to the game in onClose.
     */
    private final Screen parent;

    public MapSettingsScreen(Screen parent) {
        super(Component.literal("Map settings"));
        this.parent = parent;
    }

    /**
     * The Button carries an empty message; the visible text comes from label, which is evaluated
     * on every frame rather than stored.
     */
    private record Option(Button button, Supplier<String> label) {}
    /**
     * Filled only by opt, in the order the buttons are created, and walked in that order when
     * drawing.
     */
    private final List<Option> options = new ArrayList<>();
    /**
     * Panel bounds are set in init and read again in extractRenderState, so the frame is drawn
     * where the buttons were placed.
     */
    private int panelX, panelY, panelW, panelH;

    private static String onOff(boolean b) { return b ? "ON" : "OFF"; }

    @Override
    protected void init() {
        // init can run more than once on the same screen object; clearing here keeps a stale set
        // of options from being drawn twice.
        options.clear();
        // Example for a 640x480 screen: panelW = min(360, 624) = 360, panelH = min(460, 274) =
        // 274, panelX = 140, panelY = max(12, 103 + 4) = 107.
        this.panelW = Math.min(360, this.width - 16);
        this.panelH = Math.min(this.height - 20, 274);
        this.panelX = (this.width - panelW) / 2;
        this.panelY = Math.max(12, (this.height - panelH) / 2 + 4);

        // Two columns fill the panel width minus 12 pixels of margin on each side and a 6 pixel
        // gap between them: (360 - 30) / 2 = 165, so x0 = 152 and x1 = 323.
        int colW = (panelW - 24 - 6) / 2;
        int x0 = panelX + 12;
        int x1 = x0 + colW + 6;
        int y = panelY + 30;

        opt(x0, y, colW, () -> "Minimap: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.minimap()),
                com.lanvanix.skills.client.ui.ClientSettings::toggleMinimap);
        // Each flag option passes the same key and boolean to both flag and toggleFlag, so the
        // label reads the same setting that the click changes.
        opt(x1, y, colW, () -> "Rotate minimap: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("rotate", false)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("rotate", false));
        // Rows sit 24 pixels apart and buttons are 20 tall, which leaves a 4 pixel gap; the seven
        // rows end at panelY + 194, above the Done button at panelY + panelH - 28.
        y += 24;
        opt(x0, y, colW, () -> "Size: " + com.lanvanix.skills.client.ui.ClientSettings.minimapSizeName(),
                com.lanvanix.skills.client.ui.ClientSettings::nextMinimapSize);
        opt(x1, y, colW, () -> "Zoom: " + zoomName(),
                com.lanvanix.skills.client.ui.ClientSettings::nextMinimapZoom);
        y += 24;
        opt(x0, y, colW, () -> "Mob icons: " + (com.lanvanix.skills.client.ui.ClientSettings.mobFaces() ? "Faces" : "Dots"),
                com.lanvanix.skills.client.ui.ClientSettings::toggleMobFaces);
        opt(x1, y, colW, () -> "Hostile mobs: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("radar.hostile", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("radar.hostile", true));
        y += 24;
        opt(x0, y, colW, () -> "Animals: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("radar.animals", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("radar.animals", true));
        opt(x1, y, colW, () -> "Water mobs: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("radar.water", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("radar.water", true));
        y += 24;
        opt(x0, y, colW, () -> "Villagers: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("radar.villagers", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("radar.villagers", true));
        opt(x1, y, colW, () -> "Players: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("radar.players", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("radar.players", true));
        y += 24;
        opt(x0, y, colW, () -> "Chunk grid: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("chunkgrid", false)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("chunkgrid", false));
        opt(x1, y, colW, () -> "Slime chunks: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("slime", false)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("slime", false));
        y += 24;
        opt(x0, y, colW, () -> "Death points: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("deathpoint", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("deathpoint", true));
        opt(x1, y, colW, () -> "Waypoints in world: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("worldwaypoints", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("worldwaypoints", true));
        y += 24;
        opt(x0, y, colW, () -> "Homes in world: " + onOff(com.lanvanix.skills.client.ui.ClientSettings.flag("worldhomes", true)),
                () -> com.lanvanix.skills.client.ui.ClientSettings.toggleFlag("worldhomes", true));
        opt(x1, y, colW, () -> "Show labels within: " + com.lanvanix.skills.client.ui.ClientSettings.waypointRangeName(),
                com.lanvanix.skills.client.ui.ClientSettings::nextWaypointRange);
        // Done is 80 wide and centred on the screen; it goes through onClose, the same path as any
        // other close.
        opt(this.width / 2 - 40, panelY + panelH - 28, 80, () -> "Done", this::onClose);
    }

    /**
     * Below 1 shows "x2" and exactly 1 shows "x1"; anything larger is shown truncated as a ratio,
     * for example 4.0 gives "1:4" and 2.5 gives "1:2".
     */
    private static String zoomName() {
        float z = com.lanvanix.skills.client.ui.ClientSettings.minimapZoom();
        return z < 1f ? "x2" : z == 1f ? "x1" : "1:" + (int) z;
    }

    private void opt(int x, int y, int w, java.util.function.Supplier<String> label, Runnable action) {
        // The height of 20 must stay in step with the 20 used when drawing and hit-testing in
        // extractRenderState.
        Button b = Button.builder(Component.literal(""), btn -> action.run()).bounds(x, y, w, 20).build();
        addRenderableWidget(b);
        options.add(new Option(b, label));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The base pass runs first so the panel, ribbon and themed buttons are drawn on top of it.
        super.extractRenderState(g, mouseX, mouseY, a);
        var t = com.lanvanix.skills.client.ui.ClientSettings.theme();
        com.lanvanix.skills.client.ui.ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
        com.lanvanix.skills.client.ui.ThemeUI.ribbon(g, this.font, "MAP SETTINGS", this.width / 2, panelY - 7, t);
        // The hint line depends on ClientMapInfo.hasSeed, so it changes while the screen is open
        // if that flag changes.
        com.lanvanix.skills.client.ui.ThemeUI.centered(g, this.font,
                ClientMapInfo.hasSeed
                        ? "Slime chunks: seed received from the server \u2714"
                        : "Slime chunks need the server to have this mod",
                this.width / 2, panelY + 16, t.textSoft);
        // Each button is drawn by ThemeUI using its own current bounds; the hover state is
        // computed here from the mouse position, not taken from the widget.
        for (Option o : options) {
            Button b = o.button();
            com.lanvanix.skills.client.ui.ThemeUI.button(g, this.font, o.label().get(), b.getX(), b.getY(),
                    b.getWidth(), 20, com.lanvanix.skills.client.ui.ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20),
                    true, t);
        }
    }

    @Override
    public void onClose() {
        // Puts parent back on screen rather than closing outright.
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the settings are open.
        return false;
    }
}
