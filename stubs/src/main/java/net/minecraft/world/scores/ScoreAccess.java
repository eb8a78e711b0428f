// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Read/write handle on one holder's score in one objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.numbers.NumberFormat;

public interface ScoreAccess {
    int get();

    void set(int value);

    void numberFormatOverride(NumberFormat format);
}
