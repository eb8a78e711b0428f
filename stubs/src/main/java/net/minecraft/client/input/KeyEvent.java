// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A key press: key is the SDL3 scancode (Enter=40, Esc=41, keypad Enter=88).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) { this(key, key, 0); }
}
