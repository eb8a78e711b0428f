// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Input device kinds and key codes. Keys are SDL3 scancodes (A=4 ... Z=29, 1..9=30..38, 0=39,
// Enter=40, Esc=41, keypad Enter=88); mouse buttons left = 0, right = 1.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_E = 8, KEY_RETURN = 40, KEY_ESCAPE = 41, KEY_NUMPADENTER = 88;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1;

    public enum Type { KEYSYM, SCANCODE, MOUSE, KEYBOARD }

    private static final Map<String, Integer> NAMED = Map.of("ENTER", KEY_RETURN, "ESCAPE", KEY_ESCAPE, "BACKSPACE", 42,
            "TAB", 43, "SPACE", 44, "LBRACKET", 47, "RBRACKET", 48, "KP_ENTER", KEY_NUMPADENTER);

    /** A scancode from a number, a letter or digit, or a key name (ENTER, ESCAPE/ESC, BACKSPACE, TAB, SPACE, LBRACKET, RBRACKET, KP_ENTER). */
    public static int scancode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.matches("\\d\\d+")) return Integer.parseInt(n);
        if (n.length() == 1 && n.charAt(0) >= 'A' && n.charAt(0) <= 'Z') return 4 + n.charAt(0) - 'A';
        if (n.length() == 1 && n.charAt(0) >= '1' && n.charAt(0) <= '9') return 30 + n.charAt(0) - '1';
        if (n.equals("0")) return 39;
        if (n.equals("ESC")) return KEY_ESCAPE;
        Integer code = NAMED.get(n);
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    /** The display name of a scancode: the letter or digit, a key name, or the number. */
    public static String name(int scancode) {
        if (scancode >= 4 && scancode <= 29) return String.valueOf((char) ('A' + scancode - 4));
        if (scancode >= 30 && scancode <= 38) return String.valueOf((char) ('1' + scancode - 30));
        if (scancode == 39) return "0";
        for (Map.Entry<String, Integer> e : NAMED.entrySet()) if (e.getValue() == scancode) return e.getKey();
        return "Key " + scancode;
    }
}
