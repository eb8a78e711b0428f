/*
 * Gives operators a /villagerbook command that appends an enchanted-book trade to the villager in
 * the player's line of sight, or removes that villager's last trade. The command picks the
 * villager with target, using a view cone, a distance limit and a line-of-sight test. The price
 * comes from fairPrice unless one is given, and the offer is added to the villager's offer list.
 * removelast pops the final entry of that same list.
 */
package com.lanvanix.skills.villager;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.Vec3;

/**
 * Lanvanix Skills - {@code /villagerbook}: adds an enchanted-book trade to the villager you're
 * looking at. {@link #fairPrice(Holder, int)} computes the default emerald cost;
 * {@code /villagerbook removelast} removes the villager's last trade.
 */
public final class VillagerBook {

    private VillagerBook() {
    }

    /**
     * Gamemaster permission is required. The enchantment alone means maximum level and the
     * computed price, adding a level (1-10) keeps the computed price, and adding a price (1-64)
     * sets it directly. A value of -1 marks an argument as not given.
     */
    public static void init() {
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) -> dispatcher.register(
                Commands.literal("villagerbook")
                        .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("removelast").executes(VillagerBook::removeLast))
                        .then(Commands.argument("enchantment", ResourceArgument.resource(reg, Registries.ENCHANTMENT))
                                .executes(ctx -> add(ctx, -1, -1))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                        .executes(ctx -> add(ctx, IntegerArgumentType.getInteger(ctx, "level"), -1))
                                        .then(Commands.argument("price", IntegerArgumentType.integer(1, 64))
                                                .executes(ctx -> add(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "level"),
                                                        IntegerArgumentType.getInteger(ctx, "price"))))))));
    }

    /**
     * Returns the best-scoring villager within 8 blocks that the player can see, or null. The
     * score is the cosine between the look direction and the direction to the villager's centre,
     * minus 0.002 per block, so of two villagers in the cone the nearer one wins.
     */
    private static AbstractVillager target(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1.0f);
        AbstractVillager best = null;
        double bestScore = 0.96; // ~16 degree cone, nearer wins
        for (AbstractVillager v : p.level().getEntitiesOfClass(AbstractVillager.class,
                p.getBoundingBox().inflate(8.0))) {
            Vec3 to = v.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            // The search box is an inflated cube, so this trims it to an 8-block sphere. The lower
            // bound skips a near-zero vector before it is normalized.
            if (dist > 8.0 || dist < 0.01) {
                continue;
            }
            // At 8 blocks the penalty is 0.016, so the cosine must exceed 0.976. At 1 block it
            // only needs to exceed 0.962.
            double score = to.normalize().dot(look) - dist * 0.002;
            if (score > bestScore && p.hasLineOfSight(v)) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    /** The offer's emerald cost: midpoint of 2+3*level and 2+3*level+4+10*level,
     *  doubled for tagged enchantments, capped at 64. */
    static int fairPrice(Holder<Enchantment> e, int lvl) {
        // Worked example for level 3: min 11, max 11+4+30 = 45, price 28, or 56 if the enchantment
        // is tagged. Level 1 gives min 5, max 19, price 12.
        int min = 2 + 3 * lvl;
        int max = min + 4 + 10 * lvl;
        int price = (min + max) / 2;
        if (e.is(EnchantmentTags.DOUBLE_TRADE_PRICE)) {
            price *= 2;
        }
        // The cap keeps the cost within one emerald stack. Level 5 tagged gives (17+71)/2*2 = 88,
        // which becomes 64.
        return Math.min(64, price);
    }

    private static int add(CommandContext<CommandSourceStack> ctx, int level, int price)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        Holder<Enchantment> e = ResourceArgument.getEnchantment(ctx, "enchantment");
        int max = e.value().getMaxLevel();
        // With no level given the enchantment's maximum is used. A larger level is clamped, so 10
        // on a max-3 enchantment becomes 3.
        int lvl = level < 0 ? max : Math.min(level, max);

        AbstractVillager v = target(p);
        if (v == null) {
            ctx.getSource().sendFailure(Component.literal("Look at a villager (within 8 blocks) first."));
            return 0;
        }
        // Jobless villagers and nitwits can't trade, so the offer would be useless.
        if (v instanceof Villager vil) {
            Holder<VillagerProfession> prof = vil.getVillagerData().profession();
            if (prof.is(VillagerProfession.NONE) || prof.is(VillagerProfession.NITWIT)) {
                ctx.getSource().sendFailure(Component.literal(
                        "This villager has no job, so nobody can trade with it. Give it a workstation first."));
                return 0;
            }
        }

        // An explicit price is used as given, without the doubling or the cap from fairPrice.
        int emeralds = price > 0 ? price : fairPrice(e, lvl);
        ItemStack book = EnchantmentHelper.createBook(new EnchantmentInstance(e, lvl));
        // Payment is emeralds plus a plain book; 12 uses, 30 xp, 0.2 price multiplier.
        MerchantOffer offer = new MerchantOffer(
                new ItemCost(Items.EMERALD, emeralds),
                Optional.of(new ItemCost(Items.BOOK)),
                book, 12, 30, 0.2f);
        // The offer goes to the end of the list, which is the entry removelast takes off.
        v.getOffers().add(offer);

        Component name = Enchantment.getFullname(e, lvl);
        // The true flag also reports the change to other operators, not only to the sender.
        ctx.getSource().sendSuccess(() -> Component.literal("\u2726 Added to this villager: ")
                .withStyle(ChatFormatting.GREEN)
                .append(name.copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" book for " + emeralds + " emeralds + 1 book. Undo: /villagerbook removelast")
                        .withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    private static int removeLast(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        AbstractVillager v = target(p);
        if (v == null || v.getOffers().isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Look at a villager with trades first."));
            return 0;
        }
        // Removes whatever offer is last, whether it came from this command or was one of the
        // villager's own trades.
        MerchantOffer last = v.getOffers().remove(v.getOffers().size() - 1);
        ctx.getSource().sendSuccess(() -> Component.literal("Removed the last trade: "
                + last.getResult().getHoverName().getString())
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

}
