// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One enchantment at one level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
}
