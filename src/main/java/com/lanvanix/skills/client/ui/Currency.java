/*
 * Builds two display-only item stacks on first request and caches them. Each is a vanilla item
 * whose ITEM_MODEL component points at a ziellskills model, so it renders as a currency icon.
 */
package com.lanvanix.skills.client.ui;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Currency icons: vanilla item stacks with an ITEM_MODEL override pointing at
 * a ziellskills item model.
 */
public final class Currency {
    /**
     * Single shared instances: every caller receives the same stack, so a change made by one
     * caller is seen by all.
     */
    private static ItemStack rex, astral;

    private Currency() {}

    public static ItemStack rex() {
        if (rex == null) rex = icon(Items.GOLD_NUGGET, "rex_coin");
        return rex;
    }

    public static ItemStack astral() {
        if (astral == null) astral = icon(Items.PAPER, "astral_ticket");
        return astral;
    }

    private static ItemStack icon(Item base, String model) {
        ItemStack s = new ItemStack(base);
        s.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("ziellskills", model));
        return s;
    }
}
