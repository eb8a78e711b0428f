// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The four lines on one side of a sign (plain and filtered), its dye colour and glow.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    public static final int LINES = 4;
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()),
                List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()), DyeColor.BLACK, false);
    }

    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = lines(messages);
        this.filteredMessages = lines(filteredMessages);
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] lines(List<Component> in) {
        Component[] out = new Component[LINES];
        for (int i = 0; i < LINES; i++) out[i] = i < in.size() && in.get(i) != null ? in.get(i) : Component.empty();
        return out;
    }

    public Component getMessage(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; }
    public DyeColor getColor() { return color; }
    public boolean hasGlowingText() { return hasGlowingText; }
}
