// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// How a scoreboard number is shown (FixedFormat replaces it with a fixed text).
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int number);
}
