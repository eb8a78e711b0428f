// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An RGB text colour; the legacy colours keep their formatting name.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** The colour of a colour formatting; null for BOLD, ITALIC, RESET ... */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public int getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }
}
