// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Enchantment tags the mod names; membership is an explicit list of enchantment id paths.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.enchantment.Enchantment;

public final class EnchantmentTags {
    private EnchantmentTags() {}

    /** The treasure enchantments, whose villager price is doubled. */
    public static final TagKey<Enchantment> DOUBLE_TRADE_PRICE = TagKey.of(Registries.ENCHANTMENT, "double_trade_price",
            p -> Set.of("mending", "frost_walker", "soul_speed", "swift_sneak", "wind_burst", "binding_curse", "vanishing_curse").contains(p));
}
