// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The enchantments on an item: enchantment holder -> level.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Saved as {"minecraft:sharpness": 3, ...}. Reading needs RegistryOps (the enchantments are
     * data-driven); an id the registry does not know is an error.
     */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        private final Codec<Map<String, Integer>> raw = Codec.unboundedMap(Codec.STRING, Codec.INT);

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (Map.Entry<Holder<Enchantment>, Integer> e : input.levels.entrySet()) {
                var key = e.getKey().unwrapKey();
                if (key.isEmpty()) return DataResult.error(() -> "Unregistered enchantment " + e.getKey());
                out.put(key.get().identifier().toString(), e.getValue());
            }
            return raw.encodeStart(ops, out);
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> rops)) return DataResult.error(() -> "Enchantments need registry ops");
            // Any int level is accepted and handed to Mutable.set, so a saved 0 silently drops the
            // entry and 300 becomes 255, whereas the game's codec rejects levels outside 1..255 as
            // an error.
            return raw.parse(ops, input).flatMap(map -> {
                HolderLookup.RegistryLookup<Enchantment> lookup = rops.lookupProvider().lookupOrThrow(Registries.ENCHANTMENT);
                Mutable m = new Mutable(EMPTY);
                for (Map.Entry<String, Integer> e : map.entrySet()) {
                    Identifier id = Identifier.tryParse(e.getKey());
                    var holder = id == null ? java.util.Optional.<Holder.Reference<Enchantment>>empty()
                            : lookup.get(ResourceKey.create(Registries.ENCHANTMENT, id));
                    if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment " + e.getKey());
                    m.set(holder.get(), e.getValue());
                }
                return DataResult.success(m.toImmutable());
            });
        }
    };

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = levels; }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(levels.keySet()); }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return Collections.unmodifiableSet(levels.entrySet()); }

    public int size() { return levels.size(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override public int hashCode() { return levels.hashCode(); }

    @Override public String toString() { return levels.toString(); }

    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) { this.levels = new LinkedHashMap<>(from.levels); }

        /** Level 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment); else levels.put(enchantment, Math.min(level, 255));
        }

        public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

        public ItemEnchantments toImmutable() { return levels.isEmpty() ? EMPTY : new ItemEnchantments(new LinkedHashMap<>(levels)); }
    }
}
