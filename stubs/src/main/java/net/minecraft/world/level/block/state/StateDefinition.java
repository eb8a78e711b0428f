// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The properties a block has and every state they combine into.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;
    final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, List<S> states) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(properties);
        this.states = Collections.unmodifiableList(states);
    }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) { return properties.get(name); }
    /** The first state (every property at its first value). */
    public S any() { return states.get(0); }

    public static class Builder<O, S> {
        private final O owner;
        final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            // Only duplicate names are checked here; the game's builder also rejects names outside
            // lowercase letters, digits and underscores, and properties with fewer than two
            // values.
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        /** Makes one state per combination of property values (properties in name order). */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos)
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                combos = next;
            }
            List<S> states = new ArrayList<>();
            StateDefinition<O, S> def = new StateDefinition<>(owner, new TreeMap<>(properties), states);
            for (Map<Property<?>, Comparable<?>> c : combos) {
                S st = factory.apply(owner, Collections.unmodifiableMap(c));
                states.add(st);
                def.byValues.put(c, st);
            }
            return def;
        }
    }
}
