// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An immutable map from component type to value (an item's defaults, a block entity's components).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    default boolean isEmpty() { return keySet().isEmpty(); }

    static Builder builder() { return new Builder(); }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        Builder() {}

        /** Sets a value; null removes the type. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) map.put(t, other.get(t));
            return this;
        }

        public DataComponentMap build() { return new Simple(new LinkedHashMap<>(map)); }
    }

    /** The one implementation: a plain map. */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;

        Simple(Map<DataComponentType<?>, Object> map) { this.map = map; }

        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }

        @Override public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }

        @Override public boolean equals(Object o) { return o instanceof Simple s && s.map.equals(map); }

        @Override public int hashCode() { return map.hashCode(); }

        @Override public String toString() { return map.toString(); }
    }
}
