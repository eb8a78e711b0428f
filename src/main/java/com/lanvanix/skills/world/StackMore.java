/*
 * Marks matching item types to stack to 64 by changing their default MAX_STACK_SIZE component at
 * startup. stacks selects the items by registry path and init applies the change.
 */
package com.lanvanix.skills.world;

import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/** Raises the default max stack size of selected unstackable items to 64. */
public final class StackMore {
    private StackMore() {}

    public static final int SIZE = 64;

    /** Items we let stack by path: saddles, horse armor, boats and rafts, minecarts,
     *  music discs, enchanted books and potions. */
    public static boolean stacks(Item item) {
        // Only the path is compared and the namespace is ignored, so an item from any namespace
        // with a matching path also qualifies. For example, endsWith("minecart") matches both
        // "minecart" and "chest_minecart".
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        return id.equals("saddle")
                || id.endsWith("_horse_armor")
                || id.endsWith("_boat") || id.endsWith("_raft")
                || id.endsWith("minecart")
                || id.startsWith("music_disc_")
                || id.equals("enchanted_book")
                || id.equals("potion") || id.equals("splash_potion") || id.equals("lingering_potion");
    }

    public static void init() {
        // Only the default component is changed; an item stack that sets its own MAX_STACK_SIZE
        // keeps that value.
        DefaultItemComponentEvents.MODIFY.register(ctx ->
                ctx.modify(StackMore::stacks,
                        (context, item) -> context.set(DataComponents.MAX_STACK_SIZE, SIZE)));
    }
}
