/*
 * Represents wings as elytra stacks that carry a variant string in custom data under TAG. Variants
 * are either angel colours or evil colours with EVIL_PREFIX in front. create writes the marker
 * plus name, lore and unbreakability, and variantOf reads it back, returning it only if it is a
 * known variant. displayName and nameColor map a variant to its label and RGB name colour. A
 * server tick handler regularly clears marked stacks from every player's inventory and ender
 * chest, except those SkinApplier.isAuto accepts, and tells the player once per sweep.
 */
package com.lanvanix.skills.wings;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanvanix.skills.gacha.SkinApplier;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class Wings {

    /**
     * Custom data key whose string value is the variant name.
     */
    public static final String TAG = "lanvanix_wings";

    /**
     * Both lists contain blue and pink, so the prefix is what separates "blue" from "evil_blue".
     */
    public static final String EVIL_PREFIX = "evil_";

    public static final String[] VARIANTS = {"white", "cream", "black", "blue", "pink"};

    public static final String[] EVIL_VARIANTS = {"red", "purple", "gold", "blue", "pink"};

    private Wings() {}

    public static void init() {
        // Every 40 ticks, strip legacy wings items from inventories and ender chests.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs once every 40 server ticks, which is every 2 seconds at the normal 20 ticks per
            // second.
            if (server.getTickCount() % 40 != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // The two sweeps are added together, so the player gets at most one message per
                // sweep.
                int removed = removeOld(p.getInventory()) + removeOld(p.getEnderChestInventory());
                if (removed > 0) {
                    p.sendSystemMessage(Component.literal("✦ Old wings items were removed. Wings are skins now: get them from ")
                            .withStyle(s -> s.withColor(0xD8C8E8))
                            .append(Component.literal("/gacha").withStyle(s -> s.withColor(0xFFD36B)))
                            .append(Component.literal(" and wear them with ").withStyle(s -> s.withColor(0xD8C8E8)))
                            .append(Component.literal("/wardrobe").withStyle(s -> s.withColor(0xFFD36B))));
                }
            }
        });
    }

    /**
     * Empties every slot holding a recognised wings stack that SkinApplier.isAuto does not accept.
     * Returns the number of slots cleared, not the number of items.
     */
    private static int removeOld(Container c) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (variantOf(s) != null && !SkinApplier.isAuto(s)) { c.setItem(i, ItemStack.EMPTY); n++; }
        }
        return n;
    }

    /**
     * Builds "<root> give <player> <color>" for gamemaster-level sources only. colors drives
     * suggestions and validation, and prefix is prepended to form the variant; with EVIL_VARIANTS
     * and EVIL_PREFIX, "Gold" becomes "gold" and then "evil_gold".
     */
    private static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher,
            String root, String[] colors, String prefix) {
        dispatcher.register(Commands.literal(root)
                .requires(src -> src.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("color", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            for (String v : colors) b.suggest(v);
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            // Lowercasing lets mixed-case input match the
                                            // lowercase colour lists.
                                            String color = StringArgumentType.getString(ctx, "color").toLowerCase(Locale.ROOT);
                                            String variant = prefix + color;
                                            // The bare colour is checked, not the prefixed
                                            // variant, so the list passed in must match the
                                            // prefix.
                                            if (!contains(colors, color)) {
                                                ctx.getSource().sendFailure(Component.literal("Color must be " + String.join(", ", colors)));
                                                return 0;
                                            }
                                            ItemStack stack = create(variant);
                                            String name = displayName(variant);
                                            // If the inventory cannot take the stack, it is
                                            // dropped at the target's position instead.
                                            if (!target.getInventory().add(stack)) {
                                                net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(
                                                        target.level(), target.getX(), target.getY(), target.getZ(), stack);
                                                target.level().addFreshEntity(drop);
                                            }
                                            ctx.getSource().sendSuccess(() -> Component.literal("Gave " + name + " to "
                                                    + target.getName().getString()), true);
                                            return 1;
                                        })))));
    }

    /**
     * Exact, case-sensitive linear search; false for an empty list.
     */
    private static boolean contains(String[] list, String v) {
        for (String x : list) if (x.equals(v)) return true;
        return false;
    }

    public static boolean isEvil(String v) {
        return v != null && v.startsWith(EVIL_PREFIX);
    }

    /**
     * "evil_gold" loses its prefix, leaving "gold", which is in EVIL_VARIANTS, so true. Plain
     * "gold" is not in VARIANTS, so false, and "evil_white" is also false.
     */
    public static boolean isVariant(String v) {
        if (v == null) return false;
        if (isEvil(v)) return contains(EVIL_VARIANTS, v.substring(EVIL_PREFIX.length()));
        return contains(VARIANTS, v);
    }

    /**
     * Unknown colours fall back to a default (Red for evil, Cream otherwise) instead of failing,
     * so validity has to be checked with isVariant.
     */
    public static String displayName(String v) {
        if (isEvil(v)) return switch (v.substring(EVIL_PREFIX.length())) {
            case "purple" -> "Purple Ashbringer";
            case "gold" -> "Gold Ashbringer";
            case "blue" -> "Blue Ashbringer";
            case "pink" -> "Pink Ashbringer";
            default -> "Red Ashbringer";
        };
        return switch (v) {
            case "white" -> "White Seraphim";
            case "black" -> "Black Seraphim";
            case "blue" -> "Blue Seraphim";
            case "pink" -> "Pink Seraphim";
            default -> "Cream Seraphim";
        };
    }

    /**
     * Hex RGB values for the item name, with the same fallback rule as displayName.
     */
    private static int nameColor(String v) {
        if (isEvil(v)) return switch (v.substring(EVIL_PREFIX.length())) {
            case "purple" -> 0xB98AE0;
            case "gold" -> 0xF0C75A;
            case "blue" -> 0x7FA8E0;
            case "pink" -> 0xF08CC0;
            default -> 0xE0636E;
        };
        return switch (v) {
            case "white" -> 0xFFFFFF;
            case "black" -> 0xA79FB0;
            case "blue" -> 0xBFD8F0;
            case "pink" -> 0xF2BDD6;
            default -> 0xF3D9C9;
        };
    }

    /**
     * The variant is stored without validation, so an unknown one still gets a fallback name, but
     * variantOf will return null for that stack.
     */
    public static ItemStack create(String variant) {
        ItemStack stack = new ItemStack(Items.ELYTRA);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(displayName(variant))
                .withStyle(s -> s.withItalic(false).withColor(nameColor(variant))));
        String kind = isEvil(variant) ? "✦ Ashbringer (evil wings)" : "✦ Seraphim (angel wings)";
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(kind).withStyle(s -> s.withItalic(false).withColor(isEvil(variant) ? 0xC88A9A : 0xD8C8E8)),
                Component.literal("Glides like an Elytra").withStyle(s -> s.withItalic(false).withColor(0x9A94A3)),
                Component.literal("Permanent: never breaks").withStyle(s -> s.withItalic(false).withColor(0x9A94A3)))));

        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, variant);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Unbreakable keeps the stack from taking damage, which is what the "never breaks" lore
        // line states.
        stack.set(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
        return stack;
    }

    /**
     * Makes an existing wings stack unbreakable and clears any damage. Does nothing for unmarked
     * stacks or stacks that SkinApplier.isAuto accepts.
     */
    public static void makePermanent(ItemStack stack) {
        if (variantOf(stack) == null) return;
        if (SkinApplier.isAuto(stack)) return;
        if (!stack.has(DataComponents.UNBREAKABLE)) {
            stack.set(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
        }
        if (stack.isDamaged()) stack.setDamageValue(0);
    }

    /**
     * Returns null for a null or empty stack, missing or empty custom data, or an unknown value;
     * "evil_pink" is returned as is, while "green" gives null.
     */
    public static String variantOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || data.isEmpty()) return null;
        // A missing key yields the fallback, which is in neither list, so isVariant rejects it.
        String v = data.copyTag().getStringOr(TAG, "");
        return isVariant(v) ? v : null;
    }

    /**
     * Maps a variant to a path in the ziellskills namespace, for example "evil_red" gives
     * textures/wings/evil_red.png; the variant is not checked.
     */
    public static Identifier texture(String variant) {
        return Identifier.fromNamespaceAndPath("ziellskills", "textures/wings/" + variant + ".png");
    }
}
