/*
 * Draws a HUD box at the top center that guides the player to one selected home: an arrow, the
 * horizontal distance and a height hint, plus a scale showing how far the home lies to either
 * side. The target and arrival time are static state. The target is cleared by clear, by toggling
 * the same home again, or by render itself three seconds after arrival. register hooks render into
 * the HUD.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemeUI;
import com.lanvanix.skills.homes.HomeManager;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The home navigation compass, drawn top-center on the HUD. */
public final class Waypoint {
    private Waypoint() {}

    private static ClientHomes.Home target = null;
    /**
     * Time of the first frame inside the arrival radius, or 0 while not arrived.
     */
    private static long arrivedAt = 0L;

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("ziellskills", "waypoint"),
                (g, delta) -> render(g));
    }

    /** Set or clear the destination from the Homes list (a second click clears it). */
    public static void toggle(ClientHomes.Home home) {
        // Homes match by name, so toggling any home with the target's name clears it.
        if (target != null && target.name().equals(home.name())) {
            target = null;
        } else {
            target = home;
            // A new target restarts the arrival timer.
            arrivedAt = 0L;
        }
    }

    public static boolean isTarget(String name) {
        return target != null && target.name().equals(name);
    }

    public static void clear() {
        target = null;
    }

    // Eight arrows: relative yaw rounded to the nearest 45°.
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private static void render(GuiGraphicsExtractor g) {
        // Draws nothing while the UI is hidden or before a player exists.
        if (target == null || HideUi.hidden) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Theme t = ClientSettings.theme();

        int cx = g.guiWidth() / 2;
        int y = 22;

        String here = p.level().dimension().identifier().toString();
        String arrow;
        String text;
        float rel = 0f;
        // Dimensions are compared as identifier strings; in another dimension only a text line is
        // shown.
        boolean sameWorld = here.equals(target.dimension());
        if (!sameWorld) {
            arrow = "";
            text = "⌂ " + target.name() + " is in " + HomeManager.dimensionName(target.dimension());
        } else {
            double dx = target.x() + 0.5 - p.getX();
            double dy = target.y() - p.getY();
            double dz = target.z() + 0.5 - p.getZ();
            // Horizontal distance only; the height difference is reported separately.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 4 && Math.abs(dy) < 4) {
                // Arrived: hold the "arrived" state for a few seconds, then drop it.
                if (arrivedAt == 0) arrivedAt = System.currentTimeMillis();
                if (System.currentTimeMillis() - arrivedAt > 3000) {
                    target = null;
                    return;
                }
                arrow = "";
                text = "✔ You arrived at " + target.name() + "!";
            } else {
                // Leaving the radius resets the timer, so the three seconds restart on the next
                // arrival.
                arrivedAt = 0;
                // World yaw: 0 = south (+Z), -90 = east (+X); atan2(-dx, dz) gives the
                // yaw toward the destination. Relative = destination minus my yaw.
                double yawTo = Math.toDegrees(Math.atan2(-dx, dz));
                // Example: a home due east (dx = 10, dz = 0) gives yawTo -90; facing south (yaw
                // 0), rel is -90.
                rel = (float) wrap(yawTo - p.getYRot());
                // The 22.5 shift centers each 45° sector on its arrow. rel -90 gives floor(292.5 /
                // 45) = 6, the left arrow, and rel 0 gives 0, straight up.
                int idx = (int) Math.floor(((rel + 360 + 22.5) % 360) / 45.0);
                arrow = ARROWS[idx % 8];
                // The height hint appears only beyond 4 blocks and is truncated toward zero.
                String height = dy > 4 ? "  ▲" + (int) dy : dy < -4 ? "  ▼" + (int) -dy : "";
                text = "⌂ " + target.name() + "   " + formatDistance(dist) + height;
            }
        }
        int w = Math.max(130, mc.font.width(text) + 40);
        int x = cx - w / 2;
        int h = (sameWorld && !arrow.isEmpty()) ? 30 : 18;
        ThemeUI.round(g, x - 1, y - 1, w + 2, h + 2, t.outline);
        g.fill(x, y, x + w, y + h, (t.paper & 0xFFFFFF) | 0xE6000000);
        ThemeUI.hline(g, x + 1, x + w - 1, y, t.trim);
        if (!arrow.isEmpty()) {
            g.text(mc.font, Component.literal(arrow), x + 8, y + 5, t.accent, true);
            ThemeUI.text(g, mc.font, text, x + 22, y + 5, t.text);
            // Scale: the center means dead ahead; the marker reaches an edge
            // at 90° to either side.
            int bx0 = x + 10;
            int bx1 = x + w - 10;
            int by = y + 20;
            g.fill(bx0, by, bx1, by + 4, t.barBg);
            g.fill(cx, by - 1, cx + 1, by + 5, t.textSoft);
            float clamped = Math.max(-90, Math.min(90, rel));
            // With w = 130 the half-width is 55, so rel 45 puts the marker 27 px right of center.
            int mx = (int) (cx + (clamped / 90f) * ((bx1 - bx0) / 2f));
            boolean ahead = Math.abs(rel) <= 90;
            // Accent color when the home lies within 90° of the facing direction.
            g.fill(mx - 2, by - 2, mx + 3, by + 6, ahead ? t.accent : t.textSoft);
        } else {
            ThemeUI.centered(g, mc.font, text, cx, y + 5, t.text);
        }
    }

    /**
     * Maps any angle into [-180, 180). Java's % keeps the sign, so 270 becomes -90 and -200
     * becomes 160.
     */
    private static double wrap(double deg) {
        deg %= 360;
        if (deg >= 180) deg -= 360;
        if (deg < -180) deg += 360;
        return deg;
    }

    private static String formatDistance(double d) {
        // 1234.5 gives "1.2 km"; below 1000 the meters are truncated, so 999.7 gives "999 m".
        return d >= 1000 ? String.format("%.1f km", d / 1000) : (int) d + " m";
    }
}
