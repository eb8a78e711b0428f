// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Crossbow helpers: the loaded state is the item's charged_projectiles; a use draws it for the charge
// time (which counts Quick Charge levels), a full draw loads an arrow, the next use fires it (ServerPlayerGameMode).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class CrossbowItem {
    private CrossbowItem() {}

    /** Whether the crossbow holds a loaded projectile. */
    public static boolean isCharged(ItemStack crossbow) { return !crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, List.of()).isEmpty(); }

    /** The slot of the first arrow in the player's inventory, or -1. */
    public static int arrowSlot(Player player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(Items.ARROW)) return i;
        return -1;
    }

    /** A full draw: an arrow from the user's inventory (creative needs none) is loaded into the crossbow. */
    public static void tryLoadProjectiles(LivingEntity user, ItemStack crossbow) {
        if (!(user instanceof Player p)) return;
        int slot = arrowSlot(p);
        if (slot < 0 && !p.hasInfiniteMaterials()) return;
        ItemStack arrow = slot < 0 || p.hasInfiniteMaterials() ? new ItemStack(Items.ARROW) : p.getInventory().removeItem(slot, 1);
        crossbow.set(DataComponents.CHARGED_PROJECTILES, List.of(arrow));
    }

    /** Ticks to load: 25, minus 5 per level of Quick Charge. */
    public static int getChargeDuration(ItemStack crossbow, LivingEntity user) {
        ItemEnchantments ench = crossbow.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int quick = 0;
        for (Holder<Enchantment> h : ench.keySet())
            if (h.is(Identifier.withDefaultNamespace("quick_charge"))) quick = ench.getLevel(h);
        return Math.max(0, 25 - 5 * quick);
    }
}
