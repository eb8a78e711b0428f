// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Shows a fixed text instead of a scoreboard number.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record FixedFormat(Component value) implements NumberFormat {
    @Override
    public MutableComponent format(int number) { return value.copy(); }
}
