// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Enchanting table screen: slot 0 the item, 1 the lapis; costs holds the three offers' levels, rolled
// whenever the slots change from the bookshelves around the table and the menu's seed (no offers for an
// item without durability, other than a book, or one already enchanted).
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class EnchantmentMenu extends AbstractContainerMenu {
    /** Level cost of the three offers (0 = no offer). */
    public final int[] costs = new int[3];
    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };
    private final Level level;
    private final BlockPos pos;
    private final long seed;

    public EnchantmentMenu(int containerId, Inventory playerInventory, Level level, BlockPos pos) {
        super(MenuType.ENCHANTMENT, containerId);
        this.level = level;
        this.pos = pos;
        this.seed = level.getRandom().nextLong();
        for (int i = 0; i < 2; i++) addSlot(new Slot(inputs, i, 8 + i * 18, 17));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    /**
     * The item slot changed: with b bookshelves (at most 15) two blocks out around the table, on its level or
     * one up, with air between, a roll r = 1..8 + b/2 + 0..b gives the offers max(r/3, 1), r*2/3 + 1 and max(r, 2b);
     * an offer below its line number is none.
     */
    @Override
    public void slotsChanged(Container container) {
        ItemStack item = inputs.getItem(0);
        boolean enchantable = (item.has(DataComponents.MAX_DAMAGE) || item.is(Items.BOOK)) && !item.isEnchanted();
        int shelves = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 1; dy++)
                    if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && level.getBlockState(pos.offset(dx, dy, dz)).is(Blocks.BOOKSHELF)
                            && level.getBlockState(pos.offset(dx / 2, dy, dz / 2)).isAir()) shelves++;
        shelves = Math.min(shelves, 15);
        RandomSource random = RandomSource.create(seed);
        int roll = random.nextInt(8) + 1 + shelves / 2 + random.nextInt(shelves + 1);
        int[] rolled = {Math.max(roll / 3, 1), roll * 2 / 3 + 1, Math.max(roll, shelves * 2)};
        for (int i = 0; i < 3; i++) costs[i] = enchantable && rolled[i] >= i + 1 ? rolled[i] : 0;
        super.slotsChanged(container);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return quickMoveBetween(index, 2); }

    @Override public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
