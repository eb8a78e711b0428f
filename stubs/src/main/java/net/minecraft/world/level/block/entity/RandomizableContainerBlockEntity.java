// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A container that may still hold an unrolled loot table; the first look inside (or
// unpackLootTable) fills it and clears the table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) { super(pos, state, size); }

    /** The pending loot table, or null when there is none (never set or already unpacked). */
    public ResourceKey<LootTable> getLootTable() { return lootTable; }
    public void setLootTable(ResourceKey<LootTable> table) { setLootTable(table, 0L); }
    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
    }

    /** Fills the container from its pending loot table, once. */
    public void unpackLootTable(Player player) {
        if (lootTable == null) return;
        ResourceKey<LootTable> key = lootTable;
        lootTable = null;
        RandomSource r = lootTableSeed == 0L ? RandomSource.create() : RandomSource.create(lootTableSeed);
        LootTable.of(key).fill(this, r);
        setChanged();
    }

    @Override public boolean isEmpty() { unpackLootTable(null); return super.isEmpty(); }
    @Override public ItemStack getItem(int slot) { unpackLootTable(null); return super.getItem(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { unpackLootTable(null); return super.removeItem(slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { unpackLootTable(null); return super.removeItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { unpackLootTable(null); super.setItem(slot, stack); }
}
