// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client's GUI: the HUD and the open screen. setScreen lays the new screen out at the window's
// gui-scaled size (427x240) and tells the client "[screen] Class \"Title\"" (or "[screen] closed").
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Window;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            Window w = minecraft.getWindow();
            next.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
            if (screen == next)
                minecraft.show("[screen] " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
        } else if (old != null) {
            minecraft.show("[screen] closed");
        }
    }

    /** One client tick: the HUD's state, then the open screen. */
    public void tick() {
        hud.tick();
        if (screen != null) screen.tick();
    }

    /** Draws one frame of the open screen with the cursor at mouseX, mouseY (the game draws frames between inputs). */
    public void frame(double mouseX, double mouseY) {
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(
                new GuiGraphicsExtractor(screen.width, screen.height), (int) mouseX, (int) mouseY, 0f);
    }

    /** The HUD of one frame (every HUD element in order) drawn into g. */
    public void extractHud(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (minecraft.player != null) HudElementRegistry.extractAll(g, delta);
    }
}
