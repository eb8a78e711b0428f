/*
 * Builds a glinting written book with fixed styled pages and hands it to players, automatically on
 * first join and on demand through /guide. The command also sends a guide message to the client
 * through Gacha.send. Both paths use the guidebook counter in the player's GachaStore data as a
 * once-only flag and bump and save it before the book is given, so a first join hands out exactly
 * one copy. The h, t and g helpers style headings, body text and highlighted words, which book()
 * chains together into pages.
 */
package com.lanvanix.skills.quest;

import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * A written book, the in-game guide. It is given to every player once (tracked by
 * {@code stat("guidebook")}) and can always be pulled up again with {@code /guide}.
 *
 * <p>The author reads "Evanthe Guild".
 */
public final class Guidebook {
    private Guidebook() {}

    public static void init() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer p = handler.getPlayer();
            var d = GachaStore.get(p.getUUID());
            // Any positive counter means the book was already given, so later joins skip the rest.
            if (d.stat("guidebook") > 0) return;
            // The flag is bumped and saved before giving, so the record reaches disk before the
            // book is handed over.
            d.bump("guidebook", 1);
            GachaStore.save(p.getUUID());
            give(p);
            p.sendSystemMessage(Component.literal("✦ You got the Evanthe Guidebook! ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("New here? Type /guide for the picture guide (how the server works).").withStyle(ChatFormatting.GRAY)));
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> dispatcher.register(
            Commands.literal("guide").executes(ctx -> {
                // getPlayerOrException makes the command fail for sources that are not players,
                // such as the console.
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                var d = GachaStore.get(p.getUUID());
                // Sets the flag only while it is unset, so it stays at 1; the copy below is given
                // either way.
                if (d.stat("guidebook") <= 0) { d.bump("guidebook", 1); GachaStore.save(p.getUUID()); }
                give(p);
                p.sendSystemMessage(Component.literal("✦ Here is your Evanthe Guidebook.").withStyle(ChatFormatting.GOLD));
                Gacha.send(p, "guide", "{}"); // open the visual guide too
                // 1 is the command's success count.
                return 1;
            })));
    }

    /** Hands out a fresh guidebook, dropped at the player's feet when the inventory is full. */
    public static void give(ServerPlayer p) {
        ItemStack book = book();
        // Inventory.add shrinks the stack it places, so a stack still non-empty after a false
        // return did not fit and is dropped at the player's position.
        if (!p.getInventory().add(book) && !book.isEmpty()) {
            p.level().addFreshEntity(new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), book));
        }
    }

    private static MutableComponent h(String s) {
        // Headings end with a blank line, so the body text starts two lines lower.
        return Component.literal(s + "\n\n").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    private static MutableComponent t(String s) {
        // Body text is set to black.
        return Component.literal(s).withStyle(ChatFormatting.BLACK);
    }

    private static MutableComponent g(String s) {
        // Gold marks currency and item names inside the body text.
        return Component.literal(s).withStyle(ChatFormatting.GOLD);
    }

    /**
     * Builds a new stack on every call, so each copy handed out is separate.
     */
    public static ItemStack book() {
        List<Component> pages = new ArrayList<>();

        // Each page starts with a heading component and chains its body parts onto it with append.
        pages.add(h("✦ Evanthe Guidebook").append(t("Welcome, traveler!\n\nThis book shows how to get ")).append(g("Rex")).append(t(" and ")).append(g("Astral")).append(t(", where hidden treasure hides, and how Duskfall grows.\n\nTurn the page ➜")));

        // The figures on these pages are plain text and do not follow the values used elsewhere in
        // code.
        pages.add(h("Currencies").append(g("Rex")).append(t(": the coins of Evanthe. 100 Rex = 1 Astral at the Guild NPC.\n\n")).append(g("Astral")).append(t(": 1 wish in Starfall Wish (/gacha).\n\nRex Coins and Astral Tickets you pick up turn into your balance by themselves.")));

        pages.add(h("Rex · 1").append(t("• Daily login: +25 Rex.\n\n• Guild daily quests: 5 a day, 10 Rex each.\n\n• Villager trades: +2 Rex each (Rex from coins, trades and letters: max 60 a day).\n\n• Achievements: open Advancements, tab \"Evanthe Adventures\". Many give Rex or Astral.")));

        pages.add(h("Rex · 2").append(t("• Loot chests in villages, dungeons, mineshafts, shipwrecks, temples, bastions...\n\n• Mining ores: sometimes a Rex Coin pops out. Diamond, emerald and ancient debris drop more often.")));

        pages.add(h("Rex · 3").append(t("• Monsters you defeat sometimes drop a Rex Coin.\n\n• Bosses drop a pile of coins AND Astral Tickets:\nWither, Ender Dragon, Warden, Elder Guardian.")));

        pages.add(h("Hidden Treasure").append(t("Every few minutes a ")).append(g("Treasure Chest")).append(t(" may appear 20-56 blocks from you. A message and a chime tell you.\n\nLook in caves, under trees, in villages, deep in the Nether and on End islands.")));

        pages.add(h("Treasure tips").append(t("• Caves: search dark tunnels near you.\n\n• Nether and End chests hold more coins and often an Astral Ticket.\n\n• The first one to open it gets +10 Rex.")));

        pages.add(h("Get Astral").append(t("• Every 20 skill levels: +1\n• Evanthe rank (Guild): every 5 ranks\n• 100 Rex at the Guild\n• Astral Tickets: chests, ores, bosses\n• Codes: /redeem")));

        pages.add(h("Starfall Wish").append(t("A ★5 is 50/50: the rate-up color (changes every 3 days) or another color.\n\nLose it and your next ★5 is guaranteed: pick its color on the banner (or /gacha pick).")));

        pages.add(h("Constellations").append(t("Get a Duskfall color again = its next constellation:\n\nC1 colored slash\nC2 aura\nC3 own stance\nC4 enchanted shimmer\nC5 ultimate\nC6 Ascension (Void: twin scythe)")));

        pages.add(h("Duskfall skills").append(t("• Charge: hold left click in the air, let go for a heavy swing (needs the mod).\n\n• Ultimate (C5+): right click in the air or on the ground. 25 s cooldown.")));

        pages.add(h("Commands").append(t("/gacha · /wardrobe\n/redeem <code>\n/tiket (your Astral)\n/gacha pick <color>\n/guide (a new copy)\n\nHave fun on Evanthe! ✦")));

        List<Filterable<Component>> fp = new ArrayList<>();
        // WrittenBookContent takes Filterable pages; passThrough uses the same text for filtered
        // and unfiltered readers.
        for (Component c : pages) fp.add(Filterable.passThrough(c));

        ItemStack s = new ItemStack(Items.WRITTEN_BOOK);
        // The arguments are title, author, generation 0, the pages and resolved set to true, so
        // the pages are treated as already resolved components.
        s.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Evanthe Guidebook"), "Evanthe Guild", 0, fp, true));
        // Forces the enchantment glint on, although the book carries no enchantments.
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }
}
