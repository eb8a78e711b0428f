// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The registry implementation: insertion-ordered id map plus identity value map; optional default id; freezable.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** A defaulted registry: unknown ids read as the value under defaultId, unknown values as defaultId. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.identifier() + " is frozen, can't add " + k.identifier());
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Duplicate id " + k.identifier() + " in " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + k.identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /**
     * Freezing in this stub only sets the flag that makes register throw; Minecraft's freeze also
     * checks for holders that were never bound to a value and throws if it finds any.
     */
    public Registry<T> freeze() { frozen = true; return this; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().identifier() : defaultId;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public T getValue(Identifier id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.value();
    }

    @Override public T getValue(ResourceKey<T> k) { return k == null ? getValue((Identifier) null) : getValue(k.identifier()); }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
        return k.registry().equals(key.identifier()) ? get(k.identifier()) : Optional.empty();
    }

    @Override public Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
