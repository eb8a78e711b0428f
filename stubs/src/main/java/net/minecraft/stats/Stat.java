// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One statistic, e.g. "minecraft.custom:minecraft.play_time"; counted per player by ServerStatsCounter.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;
    private final String name;

    Stat(StatType<T> type, T value, String name) {
        this.type = type;
        this.value = value;
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
