// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A data-driven enchantment: its name and maximum level (the rest of its effects are not modelled).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() { return maxLevel; }

    /** "Sharpness III": the name plus a roman level, left off for single-level enchantments at level 1. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1) name.append(" ").append(roman(level));
        return name;
    }

    private static String roman(int n) {
        if (n <= 0 || n > 3999) return Integer.toString(n);
        String[] r = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(r[i]); n -= v[i]; }
        return sb.toString();
    }
}
