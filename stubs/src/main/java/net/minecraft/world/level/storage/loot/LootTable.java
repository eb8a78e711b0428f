// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A loot table by id. The stand-in has no loot data: every table rolls a few common items.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private static final String[] COMMON = {"bread", "wheat", "apple", "coal", "iron_ingot", "gold_ingot", "emerald",
            "string", "bone", "rotten_flesh", "arrow", "torch"};
    private final ResourceKey<LootTable> key;

    private LootTable(ResourceKey<LootTable> key) { this.key = key; }

    /** Stand-in: the table under this key. */
    public static LootTable of(ResourceKey<LootTable> key) { return new LootTable(key); }

    /** Stand-in: puts 3 to 8 stacks of common items into random empty slots. */
    public void fill(Container container, RandomSource random) {
        int rolls = 3 + random.nextInt(6);
        for (int i = 0; i < rolls; i++) {
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(COMMON[random.nextInt(COMMON.length)])),
                    1 + random.nextInt(4));
            if (s.isEmpty()) continue;
            for (int tries = 0; tries < 20; tries++) {
                int slot = random.nextInt(container.getContainerSize());
                if (container.getItem(slot).isEmpty()) { container.setItem(slot, s); break; }
            }
        }
    }

    @Override public String toString() { return "LootTable[" + (key == null ? "?" : key.identifier()) + "]"; }
}
