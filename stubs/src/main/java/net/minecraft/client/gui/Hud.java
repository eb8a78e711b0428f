// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The in-game HUD's vanilla elements (hotbar, info bar, experience level) and which bar sits over the hotbar.
package net.minecraft.client.gui;

import com.mojang.datafixers.util.Pair;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class Hud {
    /** What the bar above the hotbar shows. */
    public enum ContextualInfo { EMPTY, EXPERIENCE, LOCATOR, JUMPABLE_VEHICLE }

    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final Identifier HOTBAR_OFFHAND = Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier EXPERIENCE_BAR = Identifier.withDefaultNamespace("hud/experience_bar_background");

    private final Minecraft minecraft;
    /** The current contextual bar: its kind and the bar drawer (the stand-in keeps no drawer). */
    private Pair<ContextualInfo, Object> contextualInfoBar = Pair.of(ContextualInfo.EMPTY, null);

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Re-picks the contextual bar (once per client tick): vehicle jump bar, else experience, else none. */
    public void tick() {
        LocalPlayer p = minecraft.player;
        ContextualInfo next = ContextualInfo.EMPTY;
        if (p != null && p.jumpableVehicle() != null) next = ContextualInfo.JUMPABLE_VEHICLE;
        else if (p != null && minecraft.gameMode != null && minecraft.gameMode.hasExperience()) next = ContextualInfo.EXPERIENCE;
        if (next != contextualInfoBar.getFirst()) contextualInfoBar = Pair.of(next, null);
    }

    /** The nine hotbar slots with the selection frame, and the off-hand slot left of them. */
    public void extractHotbar(GuiGraphicsExtractor g, DeltaTracker delta) {
        LocalPlayer p = minecraft.player;
        if (p == null) return;
        int x = g.guiWidth() / 2 - 91, y = g.guiHeight() - 22;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, x, y, 182, 22);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION, x - 1 + p.getInventory().getSelectedSlot() * 20, y - 1, 24, 23);
        ItemStack off = p.getOffhandItem();
        if (!off.isEmpty()) g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_OFFHAND, x - 29, y - 1, 29, 24);
        for (int i = 0; i < 9; i++) {
            ItemStack st = p.getInventory().getItem(i);
            g.item(p, st, x + 3 + i * 20, y + 3, i + 1);
            g.itemDecorations(minecraft.font, st, x + 3 + i * 20, y + 3);
        }
        g.item(p, off, x - 26, y + 3, 10);
        g.itemDecorations(minecraft.font, off, x - 26, y + 3);
    }

    /** The contextual bar above the hotbar; the experience bar when that is the current one. */
    public void extractInfoBar(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (contextualInfoBar.getFirst() != ContextualInfo.EXPERIENCE) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, EXPERIENCE_BAR, g.guiWidth() / 2 - 91, g.guiHeight() - 29, 182, 5);
    }

    /** The experience level number over the bar (green), when above zero. */
    public void extractExperienceLevel(GuiGraphicsExtractor g, DeltaTracker delta) {
        LocalPlayer p = minecraft.player;
        if (p == null || p.experienceLevel <= 0 || contextualInfoBar.getFirst() == ContextualInfo.JUMPABLE_VEHICLE) return;
        String s = String.valueOf(p.experienceLevel);
        g.text(minecraft.font, s, (g.guiWidth() - minecraft.font.width(s)) / 2, g.guiHeight() - 24 - 9 + 1, 0xFF80FF20, true);
    }
}
