// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A named block-state property with a fixed list of values; parses and names them.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in a state string, e.g. "north", "true", "3". */
    public abstract String getName(T value);

    /** Parses a value name; empty when the name is not one of this property's values. */
    public Optional<T> getValue(String valueName) {
        for (T v : getPossibleValues()) if (getName(v).equals(valueName)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
