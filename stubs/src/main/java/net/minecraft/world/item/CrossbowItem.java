// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Crossbow helpers. In the stand-in a crossbow shoots as soon as it is used (ServerPlayerGameMode),
// so it never stays loaded; the charge time counts Quick Charge levels.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class CrossbowItem {
    private CrossbowItem() {}

    /** Whether the crossbow holds a loaded projectile (never, in the stand-in). */
    public static boolean isCharged(ItemStack crossbow) { return false; }

    /** Ticks to load: 25, minus 5 per level of Quick Charge. */
    public static int getChargeDuration(ItemStack crossbow, LivingEntity user) {
        ItemEnchantments ench = crossbow.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int quick = 0;
        for (Holder<Enchantment> h : ench.keySet())
            if (h.is(Identifier.withDefaultNamespace("quick_charge"))) quick = ench.getLevel(h);
        return Math.max(0, 25 - 5 * quick);
    }
}
