/*
 * Registers the /armor command, which sets or clears bits in the player's stored hideArmor mask
 * and reports the result. Each command branch passes a part name to bit(), and set() applies the
 * mask in GachaStore and saves it. It then calls SkinApplier.apply and Gacha.sync and prints the
 * status line. Bits 0 to 3 mean helmet, chestplate, leggings and boots, and bit() and status()
 * must keep that order.
 */
package com.lanvanix.skills.gacha;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /armor command: hides or shows chosen armor pieces visually. The
 * hidden pieces still protect the player.
 */
public final class ArmorHide {

    private ArmorHide() {}

    /**
     * Only feeds tab suggestions; bit() also accepts aliases such as head, pants or shoes, which
     * are never suggested.
     */
    private static final String[] NAMES = {"helmet", "chest", "legs", "boots"};

    public static void init() {
        // Bare /armor only prints the status and returns 1; hide or show without a part acts as
        // "all". getPlayerOrException fails the command when the source is not a player.
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(
                Commands.literal("armor")
                        .executes(ctx -> {
                            status(ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.literal("hide")
                                .executes(ctx -> set(ctx.getSource().getPlayerOrException(), "all", true))
                                .then(Commands.argument("part", StringArgumentType.word())
                                        .suggests((c, b) -> { b.suggest("all"); for (String n : NAMES) b.suggest(n); return b.buildFuture(); })
                                        .executes(ctx -> set(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "part"), true))))
                        .then(Commands.literal("show")
                                .executes(ctx -> set(ctx.getSource().getPlayerOrException(), "all", false))
                                .then(Commands.argument("part", StringArgumentType.word())
                                        .suggests((c, b) -> { b.suggest("all"); for (String n : NAMES) b.suggest(n); return b.buildFuture(); })
                                        .executes(ctx -> set(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "part"), false))))));
    }

    /**
     * Case-insensitive; "all" sets all four bits, and any unknown word yields 0, which set()
     * rejects.
     */
    private static int bit(String part) {
        return switch (part.toLowerCase(Locale.ROOT)) {
            case "all" -> 0b1111;
            case "helmet", "head", "helm" -> 1 << 0;
            case "chest", "chestplate", "body" -> 1 << 1;
            case "legs", "leggings", "pants" -> 1 << 2;
            case "boots", "feet", "shoes" -> 1 << 3;
            default -> 0;
        };
    }

    /**
     * Returns 0 after printing usage for an unknown part, else 1. Hiding ORs bits in and showing
     * clears them, so repeats change nothing: mask 0b0101 with "show helmet" becomes 0b0100.
     */
    private static int set(ServerPlayer p, String part, boolean hide) {
        int b = bit(part);
        if (b == 0) {
            p.sendSystemMessage(Component.literal("Use: all, helmet, chest, legs or boots").withStyle(ChatFormatting.RED));
            return 0;
        }
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        d.hideArmor = hide ? (d.hideArmor | b) : (d.hideArmor & ~b);
        GachaStore.save(p.getUUID());
        SkinApplier.apply(p);
        Gacha.sync(p);
        status(p);
        return 1;
    }

    /**
     * Bit i pairs with label[i]; mask 0b1001 prints Helmet hidden, Chestplate shown, Leggings
     * shown, Boots hidden, with " · " between entries but not after the last.
     */
    private static void status(ServerPlayer p) {
        int m = GachaStore.get(p.getUUID()).hideArmor;
        StringBuilder sb = new StringBuilder("🛡 Armor: ");
        String[] label = {"Helmet", "Chestplate", "Leggings", "Boots"};
        for (int i = 0; i < 4; i++)
            sb.append(label[i]).append((m & (1 << i)) != 0 ? " hidden" : " shown")
              .append(i < 3 ? " · " : "");
        p.sendSystemMessage(Component.literal(sb.toString()).withStyle(ChatFormatting.AQUA));
        p.sendSystemMessage(Component.literal("/armor hide [all|helmet|chest|legs|boots] · /armor show [...] · it still protects you")
                .withStyle(ChatFormatting.GRAY));
    }
}
