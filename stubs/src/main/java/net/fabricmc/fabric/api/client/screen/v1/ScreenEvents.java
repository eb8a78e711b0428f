// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Screen hooks: AFTER_INIT fires after a screen is initialised (Screen.init, on every open);
// afterExtract(screen) is that screen's own event, fired after the screen has drawn itself.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, w, h) -> { for (AfterInit l : listeners) l.afterInit(client, screen, w, h); });

    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterExtract.class,
                listeners -> (sc, g, mx, my, delta) -> { for (AfterExtract l : listeners) l.afterExtract(sc, g, mx, my, delta); }));
    }

    /** Stand-in: Screen.init(w, h) drops the screen's own events before it re-initialises, as Fabric does. */
    public static synchronized void clearScreenEvents(Screen screen) { AFTER_EXTRACT.remove(screen); }

    @FunctionalInterface
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }

    @FunctionalInterface
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta); }
}
