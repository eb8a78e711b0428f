// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Id <-> value table; MappedRegistry is the one implementation. register(...) fills it before it is frozen.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    /** The value's id, or the default id (air, pig) for a defaulted registry, else null. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The value under this id, or the default value (air, pig) for a defaulted registry, else null. */
    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Holder<T> wrapAsHolder(T value);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Stream<T> stream();

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
