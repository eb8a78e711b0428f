// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A fixed-width font: every character (code point) is 6 px wide, lines are 9 px tall.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) { return text == null ? 0 : width(text.getString()); }

    /** The longest prefix of text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
