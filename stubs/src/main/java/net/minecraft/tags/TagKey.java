// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A named tag of a registry. Membership is a stand-in rule on the entry's id, set where the tag is declared.
package net.minecraft.tags;

import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Predicate<Identifier> rule;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Predicate<Identifier> rule) {
        this.registry = registry;
        this.location = location;
        this.rule = rule;
    }

    /** A tag the stand-in has no rule for: it holds nothing. */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location, id -> false);
    }

    /** Declares a vanilla tag: its members are the minecraft ids whose path passes the rule (used by BlockTags etc.). */
    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String path, Predicate<String> pathRule) {
        return new TagKey<>(registry, Identifier.withDefaultNamespace(path),
                id -> id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && pathRule.test(id.getPath()));
    }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }
    public Identifier location() { return location; }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(Identifier id) { return rule.test(id); }

    @Override public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location);
    }
    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
