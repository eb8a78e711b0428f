// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The ordered HUD layers: the vanilla ones first (drawn by the game's Hud), then whatever mods add.
// Gui extracts them in order each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    private static final Map<Identifier, HudElement> LAYERS = new LinkedHashMap<>();

    static {
        LAYERS.put(VanillaHudElements.HOTBAR, (g, d) -> Minecraft.getInstance().gui.hud.extractHotbar(g, d));
        LAYERS.put(VanillaHudElements.INFO_BAR, (g, d) -> Minecraft.getInstance().gui.hud.extractInfoBar(g, d));
        LAYERS.put(VanillaHudElements.EXPERIENCE_LEVEL, (g, d) -> Minecraft.getInstance().gui.hud.extractExperienceLevel(g, d));
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (LAYERS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        LAYERS.put(id, element);
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = LAYERS.get(id);
        if (old == null) throw new IllegalArgumentException("no HUD element " + id);
        LAYERS.put(id, replacer.apply(old));
    }

    /** Draws every layer in order (called by the game's Gui). */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<HudElement> layers;
        synchronized (HudElementRegistry.class) { layers = new ArrayList<>(LAYERS.values()); }
        for (HudElement e : layers) e.extractRenderState(graphics, deltaTracker);
    }
}
