// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Keyboard input (keys are SDL3 scancodes): with a screen open the screen gets the key (or typed
// text); otherwise Esc opens the pause menu and any other key clicks and holds the key mappings bound
// to it. Held keys are let go after the next client tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final List<Integer> held = new ArrayList<>();

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** One key press (down and up again). */
    public void keyPress(int key) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, key, 0));
        } else if (key == InputConstants.KEY_ESCAPE) {
            if (minecraft.player != null) minecraft.gui.setScreen(new PauseScreen(true));
        } else {
            KeyMapping.set(false, key, true);
            KeyMapping.click(false, key);
            held.add(key);
        }
    }

    /** Typed text goes to the open screen, one character at a time. */
    public void charTyped(String text) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, 0)));
    }

    /** Lets go of the keys pressed since the last tick. */
    public void releaseHeld() {
        for (int key : held) KeyMapping.set(false, key, false);
        held.clear();
    }
}
