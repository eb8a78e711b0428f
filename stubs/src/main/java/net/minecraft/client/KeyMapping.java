// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A named key binding: counts clicks (drained by consumeClick) and tracks whether its key is held.
// The stand-in's keyboard/mouse input calls click/set with the SDL3 scancode or mouse button.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        synchronized (ALL) { ALL.add(this); }
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }

    /** True once per click since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name: a letter, a key name, a mouse button, or "Not Bound". */
    public Component getTranslatedKeyMessage() {
        if (key < 0) return Component.literal("Not Bound");
        if (type == InputConstants.Type.MOUSE) return Component.literal(key == InputConstants.MOUSE_BUTTON_LEFT ? "Left Button" : key == InputConstants.MOUSE_BUTTON_RIGHT ? "Right Button" : "Button " + (key + 1));
        return Component.literal(InputConstants.name(key));
    }

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    private boolean matches(boolean mouse, int code) {
        return code >= 0 && code == key && (type == InputConstants.Type.MOUSE) == mouse;
    }

    /** A press of a key (mouse = false: SDL3 scancode) or mouse button: every mapping bound to it counts a click. */
    public static void click(boolean mouse, int code) {
        synchronized (ALL) { for (KeyMapping k : ALL) if (k.matches(mouse, code)) k.clickCount++; }
    }

    /** Holds or releases every mapping bound to that key or button. */
    public static void set(boolean mouse, int code, boolean down) {
        synchronized (ALL) { for (KeyMapping k : ALL) if (k.matches(mouse, code)) k.down = down; }
    }

    @Override public String toString() { return name; }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
