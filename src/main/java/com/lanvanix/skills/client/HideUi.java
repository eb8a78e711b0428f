/*
 * The Y key's "hide HUD": toggle flips the static hidden flag, which the mod's own HUD pieces
 * (compass, Celestial HUD, minimap, world waypoints) read every frame. register adds a small HUD
 * element that confirms each toggle for two seconds, so a hidden HUD is never a mystery.
 */
package com.lanvanix.skills.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Hides the mod's HUD overlays until Y is pressed again. */
public final class HideUi {
    private HideUi() {}

    /** Session-only: every client start shows the HUD. */
    public static boolean hidden = false;
    /** When the flag last changed, or 0 before the first toggle. */
    private static long toggledAt = 0L;

    public static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("ziellskills", "hide_ui"), (g, d) -> render(g));
    }

    public static void toggle() {
        hidden = !hidden;
        toggledAt = System.currentTimeMillis();
    }

    private static void render(GuiGraphicsExtractor g) {
        if (toggledAt == 0L || System.currentTimeMillis() - toggledAt > 2000) return;
        Minecraft mc = Minecraft.getInstance();
        String s = hidden ? "HUD hidden \u00B7 press Y to show" : "HUD shown";
        g.text(mc.font, Component.literal(s), (g.guiWidth() - mc.font.width(s)) / 2, 6, 0xFFFFFFFF, true);
    }
}
