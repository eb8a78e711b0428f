// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's drawn widgets as a live list: adding a widget puts it on the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) { return screen.widgetList(); }
}
