// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Mouse input at gui-scaled coordinates (left = 0, right = 1): with a screen open a frame is drawn
// with the cursor there, then the screen gets the click, drag, scroll or dropped files; otherwise a
// button clicks and holds the key mappings bound to it (attack, use), let go after the next client tick.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private final List<Integer> held = new ArrayList<>();
    /** Where the cursor is (gui-scaled), where it was last clicked, dragged to or scrolled. */
    private double x, y;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return x; }
    public double ypos() { return y; }

    /** A click: the button goes down and up at x, y. */
    public void click(double x, double y, int button) {
        this.x = x; this.y = y;
        minecraft.gui.frame(x, y);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent e = new MouseButtonEvent(x, y, button);
            screen.mouseClicked(e, false);
            if (minecraft.gui.screen() == screen) screen.mouseReleased(e);
        } else {
            KeyMapping.set(true, button, true);
            KeyMapping.click(true, button);
            held.add(button);
        }
    }

    /** The button only goes down (held until it comes up) or only comes up, at x, y. */
    public void button(double x, double y, int button, boolean down) {
        this.x = x; this.y = y;
        minecraft.gui.frame(x, y);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent e = new MouseButtonEvent(x, y, button);
            if (down) screen.mouseClicked(e, false); else screen.mouseReleased(e);
            return;
        }
        KeyMapping.set(true, button, down);
        if (down) KeyMapping.click(true, button);
    }

    /** Press at x1, y1, move to x2, y2 with the button held, release there. */
    public void drag(double x1, double y1, double x2, double y2, int button) {
        this.x = x2; this.y = y2;
        minecraft.gui.frame(x1, y1);
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseClicked(new MouseButtonEvent(x1, y1, button), false);
        if (minecraft.gui.screen() != screen) return;
        screen.mouseDragged(new MouseButtonEvent(x2, y2, button), x2 - x1, y2 - y1);
        screen.mouseReleased(new MouseButtonEvent(x2, y2, button));
    }

    public void scroll(double x, double y, double amount) {
        this.x = x; this.y = y;
        minecraft.gui.frame(x, y);
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** Files dropped on the window go to the open screen. */
    public void drop(List<Path> paths) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.onFilesDrop(paths);
    }

    public void releaseHeld() {
        for (int b : held) KeyMapping.set(true, b, false);
        held.clear();
    }
}
