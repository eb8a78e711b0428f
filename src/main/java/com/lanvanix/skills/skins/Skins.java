/*
 * Turns an ordinary sword stack into a skinned one and back again, using only item components, so
 * the item's stats are never touched. apply writes a skin id marker into custom data and overrides
 * the model, lore and, when the stack has no name yet, the display name. remove undoes each of
 * those steps, and it uses the NAMED marker to decide whether the name goes too. A server tick
 * sweep runs every 40 ticks over each online player's inventory and Ender Chest. It removes every
 * skin that SkinApplier does not report as automatic. give builds a sword from a material word,
 * skins it with SCYTHE and hands it over.
 */
package com.lanvanix.skills.skins;

import com.lanvanix.skills.gacha.SkinApplier;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Sword <b>skins</b>: cosmetic-only looks. Skins never touch stats.
 *
 * A skinned sword is the SAME item with a few easy-to-remove things:
 *   - an item model override,
 *   - a display-name override (only if the item had no custom name),
 *   - a skin lore block,
 *   - a {@code lanvanix_skin} marker in CUSTOM_DATA.
 * Everything else — modifiers, enchants — is untouched.
 *
 * Every 40 ticks a sweep strips skins from every item in players' inventories
 * and Ender Chests, unless {@link SkinApplier#isAuto} reports the skin as
 * automatically applied.
 */
public final class Skins {
    private Skins() {}

    /** Marker: the item's CUSTOM_NAME override was added by {@link #apply} and
     *  may be removed again by {@link #remove}. An item without the marker
     *  keeps its custom name when the skin is removed. */
    private static final String NAMED = "lanvanix_skin_named";
    /** CUSTOM_DATA marker holding the skin id. */
    public static final String TAG = "lanvanix_skin";

    /** The Chaos Duskfall skin id. */
    public static final String SCYTHE = "scythe_chaos";

    /**
     * Used only to list the valid choices in give's failure message; the switch there also accepts
     * the aliases "wooden" and "golden", which this list does not show.
     */
    private static final String[] MATERIALS = {
        "wood", "stone", "copper", "iron", "gold", "diamond", "netherite"
    };

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Fires when the tick count leaves remainder 20 after dividing by 40, i.e. on ticks
            // 20, 60, 100 and so on.
            if (server.getTickCount() % 40 != 20) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                stripOld(p.getInventory());
                stripOld(p.getEnderChestInventory());
            }
        });
    }

    private static void stripOld(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            // skinOf returns null for empty stacks and unskinned items, so only marked stacks
            // reach the isAuto check and remove.
            if (skinOf(s) != null && !SkinApplier.isAuto(s)) remove(s);
        }
    }

    /** Gives the target a Duskfall-skinned sword of the given material. */
    private static int give(CommandSourceStack src, ServerPlayer target, String material) {
        // Unknown material words map to null and fall through to the failure branch below.
        Item item = switch (material) {
            case "wood", "wooden" -> Items.WOODEN_SWORD;
            case "stone" -> Items.STONE_SWORD;
            case "copper" -> Items.COPPER_SWORD;
            case "iron" -> Items.IRON_SWORD;
            case "gold", "golden" -> Items.GOLDEN_SWORD;
            case "diamond" -> Items.DIAMOND_SWORD;
            case "netherite" -> Items.NETHERITE_SWORD;
            default -> null;
        };
        if (item == null) {
            src.sendFailure(Component.literal("Material must be " + String.join(", ", MATERIALS)));
            // Returns 0 on failure and 1 on success, the command result count.
            return 0;
        }
        ItemStack stack = new ItemStack(item);
        apply(stack, SCYTHE);
        // If the inventory cannot take the sword, it is spawned as an item entity at the target's
        // position instead.
        if (!target.getInventory().add(stack)) {
            target.level().addFreshEntity(
                new ItemEntity(target.level(), target.getX(), target.getY(), target.getZ(), stack));
        }
        src.sendSuccess(() -> Component.literal("Gave Duskfall (" + material + ") to "
            + target.getName().getString()), true);
        return 1;
    }

    /** Attach the skin: override the look, keep the item. Stats are untouched. */
    public static void apply(ItemStack stack, String skin) {
        // Works on a copy of the existing custom data tag and writes it back as a new component,
        // so other keys already in CUSTOM_DATA survive.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(TAG, skin);
        // A name the player already gave the item is kept. Only a stack with no name gets the skin
        // name, and NAMED records that so remove can take it off again.
        if (!stack.has(DataComponents.CUSTOM_NAME)) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(displayName(skin))
                .withStyle(s -> s.withItalic(false).withColor(13213951)));
            tag.putBoolean(NAMED, true);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Model id is namespace ziellskills with the skin id as path, e.g.
        // ziellskills:scythe_chaos.
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("ziellskills", skin));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("✦ Skin: " + displayName(skin))
            .withStyle(s -> s.withItalic(false).withColor(11897824)));
        lore.add(Component.literal("Looks only - same stats as the sword")
            .withStyle(s -> s.withItalic(false).withColor(10130595)));
        // Replaces any lore the stack already had.
        stack.set(DataComponents.LORE, new ItemLore(lore));
    }

    /** Strip a skin: restore the model of the item's prototype, remove the
     *  markers and lore, and the name if {@link #apply} added it. */
    public static void remove(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Read before the markers are deleted, since it decides below whether the custom name is
        // removed.
        boolean named = tag.getBooleanOr(NAMED, false);
        tag.remove(TAG);
        tag.remove(NAMED);
        // An emptied tag drops the whole component rather than leaving empty custom data behind.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Puts back the model from the item's prototype, which undoes the override apply set.
        stack.set(DataComponents.ITEM_MODEL, stack.getPrototype().get(DataComponents.ITEM_MODEL));
        if (named) stack.remove(DataComponents.CUSTOM_NAME);
        // Lore is removed outright, not just the skin lines.
        stack.remove(DataComponents.LORE);
    }

    /** The skin id on a stack, or null if it has none. */
    public static String skinOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || data.isEmpty()) return null;
        // A missing key reads as an empty string, which is reported as no skin.
        String s = data.copyTag().getStringOr(TAG, "");
        return s.isEmpty() ? null : s;
    }

    public static String displayName(String skin) {
        // Only SCYTHE has a friendly name; any other id is shown as the raw id.
        return SCYTHE.equals(skin) ? "Chaos Duskfall" : skin;
    }
}
