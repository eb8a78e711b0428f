// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A kind of statistic (custom, item used, block mined ...); get(value) gives the one Stat per value.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public class StatType<T> {
    private final Identifier id;
    private final Function<T, Identifier> keyOf;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    /** keyOf names a value by its registry id, e.g. an item by BuiltInRegistries.ITEM.getKey. */
    public StatType(Identifier id, Function<T, Identifier> keyOf) {
        this.id = id;
        this.keyOf = keyOf;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v, key(id) + ":" + key(keyOf.apply(v))));
    }

    private static String key(Identifier id) { return id.toString().replace(':', '.'); }
}
