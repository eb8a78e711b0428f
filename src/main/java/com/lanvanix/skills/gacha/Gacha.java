/*
 * Runs the server side of a skin gacha. Players spend Astral on single pulls or ten-pulls against
 * two banners, Duskfall and Yoko Senko, and each pull rolls ★5, ★4 or ★3 using pity counters, a
 * 50/50 rate-up with a guarantee carried over after a loss, constellation levels for duplicate
 * Duskfall skins, and item prizes. init registers the payloads, the lifecycle, join and tick
 * hooks, and the /gacha, /wardrobe, /tiket and /redeem commands. Client actions arrive as prefixed
 * strings that dispatch routes to pulling, wearing, redeeming or other modules. Per-player state
 * lives in GachaStore.PlayerData, and each change is saved and then pushed to modded clients by
 * sync as a JSON snapshot.
 */
package com.lanvanix.skills.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.lanvanix.skills.avatar.Avatars;
import com.lanvanix.skills.cupid.CupidBoom;
import com.lanvanix.skills.music.CdStudio;
import com.lanvanix.skills.party.PartyGames;
import com.lanvanix.skills.quest.BattlePass;
import com.lanvanix.skills.quest.Quests;
import com.lanvanix.skills.quest.Wanderers;
import com.lanvanix.skills.skins.Skins;
import com.lanvanix.skills.social.Friends;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class Gacha {
    private Gacha() {}

    // daily logins and rate-up windows follow Jakarta time
    public static final ZoneId WIB = ZoneId.of("Asia/Jakarta");

    // -------- pools --------
    private static final Prize[] FOUR = {
            new Prize(Items.DIAMOND, 3, "Diamond ×3"),
            new Prize(Items.NETHERITE_SCRAP, 1, "Netherite Scrap"),
            new Prize(Items.TOTEM_OF_UNDYING, 1, "Totem of Undying"),
            new Prize(Items.ENCHANTED_GOLDEN_APPLE, 1, "Enchanted Golden Apple"),
            new Prize(null, 1, "1 Astral")
    };
    /**
     * ★3 prize table; each ★3 roll gives one entry, picked uniformly. FOUR above holds the ★4 item
     * prizes, and its entry with a null item pays Astral instead of an item (see give).
     */
    private static final Prize[] THREE = {
            new Prize(Items.IRON_INGOT, 8, "Iron Ingot ×8"),
            new Prize(Items.GOLD_INGOT, 6, "Gold Ingot ×6"),
            new Prize(Items.EMERALD, 6, "Emerald ×6"),
            new Prize(Items.GOLDEN_APPLE, 1, "Golden Apple"),
            new Prize(Items.ENDER_PEARL, 4, "Ender Pearl ×4"),
            new Prize(Items.EXPERIENCE_BOTTLE, 8, "Bottle o' Enchanting ×8")
    };

    /**
     * One shared SecureRandom for every roll: the rarity draw, the 50/50, prize and skin choice,
     * and random redeem codes.
     */
    private static final Random RNG = new SecureRandom();
    /**
     * Set on SERVER_STARTED and cleared on SERVER_STOPPED. While it is null, sync and syncAll do
     * nothing and tick() reports 0.
     */
    private static MinecraftServer server;

    // ---- daily login Rex + level-up Astral ----
    public static final int DUPLICATE_REFUND = 5;

    /**
     * Grants the daily Rex at most once per calendar day in WIB. The check compares today's ISO
     * date string with the stored lastDaily, so calling it again on the same day returns before
     * anything changes. It is safe to call on join and from the minute timer alike.
     */
    public static void daily(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        String today = LocalDate.now(WIB).toString();
        // lastDaily is written before the Rex is paid, so a second call later in the same day
        // stops here.
        if (today.equals(d.lastDaily)) return;
        d.lastDaily = today;
        // Quests.addRex receives the already-fetched PlayerData, so the save on the next line also
        // persists whatever addRex changed on it.
        Quests.addRex(p, d, DAILY_REX, "daily login");
        GachaStore.save(p.getUUID());
        p.sendSystemMessage(star("Daily login: ")
                .append(Component.literal("+" + DAILY_REX + " Rex").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("  (" + d.rex + " Rex · 100 Rex = 1 Astral at the Guild)")
                        .withStyle(ChatFormatting.GRAY)));
        sync(p);
    }

    /**
     * Awards one Astral for every multiple of 20 crossed between the old and new level. Examples:
     * old 38, new 41 gives 2 − 1 = 1; old 19, new 60 gives 3 − 0 = 3. A negative old level counts
     * as 0, and a drop in level gives no Astral.
     */
    public static void onLevelUp(ServerPlayer p, int oldLevel, int newLevel) {
        int levels = newLevel / 20 - Math.max(0, oldLevel) / 20;
        // Zero or negative means no boundary was crossed, so the data is not touched and nothing
        // is saved.
        if (levels <= 0) return;
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        d.tickets += levels;
        GachaStore.save(p.getUUID());
        p.sendSystemMessage(Component.literal("  ✦ +" + levels + " Astral").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("  (" + d.tickets + " total · /gacha)").withStyle(ChatFormatting.GRAY)));
        sync(p);
    }

    /**
     * Builds one staff subcommand of /tiket. "give" adds the amount, "take" subtracts it but never
     * goes below 0, and any other mode (used here for "set") overwrites the balance. amount is
     * limited to 0..100000 by the argument type.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> ticketAdmin(String mode, Predicate<CommandSourceStack> op) {
        return Commands.literal(mode).requires(op)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 100000)).executes(ctx -> {
                            ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                            int n = IntegerArgumentType.getInteger(ctx, "amount");
                            GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                            switch (mode) {
                                case "give" -> d.tickets += n;
                                // Example for take: 3 Astral minus 10 leaves 0, not −7.
                                case "take" -> d.tickets = Math.max(0, d.tickets - n);
                                default -> d.tickets = n;
                            }
                            GachaStore.save(t.getUUID());
                            sync(t);
                            // Only a gift is announced to the target; take and set are silent for
                            // them. The staff feedback is broadcast to ops because of the true
                            // flag.
                            if (mode.equals("give")) t.sendSystemMessage(star("+" + n + " Astral!").withStyle(ChatFormatting.GOLD));
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    t.getName().getString() + " now has " + d.tickets + " Astral"), true);
                            return 1;
                        })));
    }

    // -------- wiring --------

    public static void init() {
        // Payload types must be registered for both directions before any receiver or send uses
        // them. Every client action comes in as one string and goes through handle, which catches
        // exceptions.
        PayloadTypeRegistry.clientboundPlay().register(GachaPayload.TYPE, GachaPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GachaActionPayload.TYPE, GachaActionPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(GachaActionPayload.TYPE,
                (payload, context) -> handle(context.player(), payload.action()));

        // Sibling systems register their own hooks here, after the payloads and before the
        // lifecycle listeners below.
        Constellation.init();
        ScytheSkills.init();
        BattlePass.init();
        // The store starts only after the server exists, so GachaStore.get is not ready before
        // SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; GachaStore.start(s); });
        // On stop the store shuts down first, then server is cleared and pending broadcasts are
        // dropped. Their tick stamps belong to this server's tick counter and would be wrong after
        // a restart.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            GachaStore.stop();
            server = null;
            BROADCASTS.clear();
        });

        // On join: claim the daily, re-apply the worn skins, then push the full state. daily()
        // already syncs when it pays out; this final sync covers the days with no payout.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            ServerPlayer p = handler.getPlayer();
            daily(p);
            SkinApplier.apply(p);
            sync(p);
        });
        // Forgets the cached player data on disconnect; the next GachaStore.get will load it
        // again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> GachaStore.forget(handler.getPlayer().getUUID()));

        // delayed server-wide ★5 broadcasts
        final List<Broadcast> broadcasts = BROADCASTS;
        // Runs after every server tick. It sends each queued ★5 broadcast whose due tick has
        // passed, removing it through the iterator so the list is not modified while it is walked.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            long now = s.getTickCount();
            Iterator<Broadcast> it = broadcasts.iterator();
            while (it.hasNext()) {
                Broadcast b = it.next();
                if (b.tick <= now) {
                    s.getPlayerList().broadcastSystemMessage(b.msg, false);
                    it.remove();
                }
            }
            // skins every second, daily login check once a minute
            if (now % 20 == 0) for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                SkinApplier.apply(p);
                if (now % 1200 == 0) daily(p);
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Staff subcommands all share this gamemaster permission check.
            Predicate<CommandSourceStack> op = src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            dispatcher.register(Commands.literal("gacha")
                    .executes(ctx -> {
                        open(ctx.getSource().getPlayerOrException(), "gacha");
                        return 1;
                    })
                    // choose your own guaranteed pick / Yoko color
                    .then(Commands.literal("pick")
                            .then(Commands.argument("choice", StringArgumentType.word())
                                    .suggests((ctx, b) -> {
                                        b.suggest("auto");
                                        for (SkinCatalog.Skin sk : duskfallAll()) b.suggest(sk.value().substring(7));
                                        for (String c : YOKO_COLORS) b.suggest("yoko_" + c);
                                        return b.buildFuture();
                                    }).executes(ctx -> {
                                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                                        // The choice is lower-cased, so "Void" and "void" resolve
                                        // the same.
                                        String c = StringArgumentType.getString(ctx, "choice").toLowerCase(java.util.Locale.ROOT);
                                        boolean ok;
                                        String shown;
                                        if (c.equals("auto")) {
                                            // "auto" clears both picks so both banners fall back
                                            // to their rate-up. setPick accepts an empty value
                                            // without checks, so both calls run and succeed.
                                            ok = setPick(p, "duskfall", "") && setPick(p, "yoko", "");
                                            shown = "the rate-up";
                                        } else if (c.startsWith("yoko_")) {
                                            ok = setPick(p, "yoko", c.substring(5));
                                            shown = "Yoko Senko " + c.substring(5);
                                        } else {
                                            // Any other word is taken as a Duskfall colour and
                                            // rebuilt into a catalog id by adding the
                                            // "sword:scythe_" prefix.
                                            SkinCatalog.Skin sk = SkinCatalog.get("sword:scythe_" + c);
                                            ok = sk != null && setPick(p, "duskfall", sk.id());
                                            shown = sk == null ? c : sk.name();
                                        }
                                        if (!ok) {
                                            ctx.getSource().sendFailure(Component.literal("Unknown choice: " + c));
                                            return 0;
                                        }
                                        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
                                        // The text depends on whether the player already holds a
                                        // guarantee: with one, the pick applies to the next ★5;
                                        // without one, only after the next lost 50/50.
                                        p.sendSystemMessage(star("Your guaranteed ★5 will be " + shown
                                                + (d.guaranteed ? "." : " (after you lose a 50/50).")));
                                        return 1;
                                    })))
                    // staff override of the rate-ups; auto = rotate every three days
                    .then(Commands.literal("rateup").requires(op)
                            .then(Commands.literal("duskfall")
                                    .then(Commands.argument("skin", StringArgumentType.greedyString())
                                            .suggests((ctx, b) -> {
                                                b.suggest("auto");
                                                for (SkinCatalog.Skin s : SkinCatalog.ofStars(5))
                                                    if (s.family().equals("scythe")) b.suggest(s.id());
                                                return b.buildFuture();
                                            }).executes(ctx -> setRateUp(ctx.getSource(), StringArgumentType.getString(ctx, "skin")))))
                            .then(Commands.literal("yoko")
                                    .then(Commands.argument("color", StringArgumentType.word())
                                            .suggests((ctx, b) -> {
                                                b.suggest("auto");
                                                for (String c : YOKO_COLORS) b.suggest(c);
                                                return b.buildFuture();
                                            }).executes(ctx -> setYoko(ctx.getSource(), StringArgumentType.getString(ctx, "color"))))))
                    // the standard ★5 pool (lost 50/50s win one of these)
                    .then(Commands.literal("standard").requires(op)
                            .then(Commands.literal("list").executes(ctx -> {
                                List<String> st = GachaStore.settings().standard;
                                ctx.getSource().sendSuccess(() -> Component.literal(st.isEmpty()
                                        ? "Standard ★5 pool is empty (lost 50/50 = nothing)"
                                        : "Standard ★5: " + String.join(", ", st)), false);
                                return 1;
                            }))
                            .then(Commands.literal("clear").executes(ctx -> {
                                // Clearing changes the standard count that every client shows, so
                                // all online players are re-synced.
                                GachaStore.settings().standard.clear();
                                GachaStore.saveSettings();
                                syncAll();
                                ctx.getSource().sendSuccess(() -> Component.literal("Standard ★5 pool cleared"), true);
                                return 1;
                            }))
                            .then(Commands.literal("add")
                                    .then(Commands.argument("skin", StringArgumentType.greedyString())
                                            .suggests((ctx, b) -> {
                                                for (SkinCatalog.Skin s : SkinCatalog.ofStars(5)) b.suggest(s.id());
                                                return b.buildFuture();
                                            }).executes(ctx -> standard(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "skin").trim(), true))))
                            .then(Commands.literal("remove")
                                    .then(Commands.argument("skin", StringArgumentType.greedyString())
                                            .suggests((ctx, b) -> {
                                                for (String s : GachaStore.settings().standard) b.suggest(s);
                                                return b.buildFuture();
                                            }).executes(ctx -> standard(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "skin").trim(), false)))))
                    .then(Commands.literal("pity").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .executes(ctx -> {
                                        ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                t.getName().getString() + ": " + d.tickets + " Astral, "
                                                        + "★5 pity " + d.pity5 + "/90, "
                                                        + "★4 pity " + d.pity4 + "/10, "
                                                        + (d.guaranteed ? "next ★5 guaranteed" + (d.pick.isEmpty() ? "" : " (" + d.pick + ")") : "50/50") + ", "
                                                        + d.owned.size() + "/" + SkinCatalog.all().size() + " skins, "
                                                        + d.totalPulls + " pulls"), false);
                                        return 1;
                                    })))
                    // staff: hand out any skin
                    .then(Commands.literal("unlock").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("skin", StringArgumentType.greedyString())
                                            .suggests((ctx, b) -> {
                                                for (SkinCatalog.Skin s : SkinCatalog.all()) b.suggest(s.id());
                                                return b.buildFuture();
                                            }).executes(ctx -> {
                                                ServerPlayer t = EntityArgument.getPlayer(ctx, "player");
                                                SkinCatalog.Skin sk = SkinCatalog.get(StringArgumentType.getString(ctx, "skin").trim());
                                                if (sk == null) {
                                                    ctx.getSource().sendFailure(Component.literal("Unknown skin"));
                                                    return 0;
                                                }
                                                // A staff unlock only marks the skin as owned. It
                                                // never raises a constellation and never changes
                                                // what the player wears.
                                                GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                if (!d.owned.contains(sk.id())) d.owned.add(sk.id());
                                                GachaStore.save(t.getUUID());
                                                sync(t);
                                                ctx.getSource().sendSuccess(() -> Component.literal("Unlocked " + sk.name()
                                                        + " for " + t.getName().getString()), true);
                                                return 1;
                                            }))))
                    .then(Commands.literal("cons").requires(op)
                            .then(Commands.argument("player", EntityArgument.player())
                                    .then(Commands.argument("color", StringArgumentType.word())
                                            .suggests((ctx, b) -> {
                                                for (SkinCatalog.Skin sk : duskfallAll()) b.suggest(sk.value().substring(7));
                                                return b.buildFuture();
                                            })
                                            .then(Commands.literal("add").executes(ctx ->
                                                    setCons(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                            StringArgumentType.getString(ctx, "color"), -1)))
                                            .then(Commands.argument("level", IntegerArgumentType.integer(0, 6))
                                                    .executes(ctx ->
                                                            setCons(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                    StringArgumentType.getString(ctx, "color"),
                                                                    IntegerArgumentType.getInteger(ctx, "level")))))))
            );

            // Opens the wardrobe tab on modded clients, or the wardrobe chest menu on vanilla ones
            // (see open).
            dispatcher.register(Commands.literal("wardrobe").executes(ctx -> {
                open(ctx.getSource().getPlayerOrException(), "wardrobe");
                return 1;
            }));

            // Astral balance
            dispatcher.register(Commands.literal("tiket")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
                        p.sendSystemMessage(star("You have ")
                                .append(Component.literal(d.tickets + " Astral").withStyle(ChatFormatting.GOLD))
                                .append(Component.literal("  ·  /gacha").withStyle(ChatFormatting.GRAY)));
                        return 1;
                    })
                    .then(ticketAdmin("give", op))
                    .then(ticketAdmin("take", op))
                    .then(ticketAdmin("set", op)));

            // redeem codes, typed by players: /redeem ABCD-EFGH
            dispatcher.register(Commands.literal("redeem")
                    .executes(ctx -> {
                        open(ctx.getSource().getPlayerOrException(), "redeem");
                        return 1;
                    })
                    .then(Commands.literal("create").requires(op)
                            .then(Commands.argument("code", StringArgumentType.word())
                                    .then(Commands.argument("tickets", IntegerArgumentType.integer(1, 10000))
                                            .executes(ctx -> createCode(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "code"),
                                                    IntegerArgumentType.getInteger(ctx, "tickets"), 0))
                                            .then(Commands.argument("maxUses", IntegerArgumentType.integer(0, 100000))
                                                    .executes(ctx -> createCode(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "code"),
                                                            IntegerArgumentType.getInteger(ctx, "tickets"),
                                                            IntegerArgumentType.getInteger(ctx, "maxUses")))))))
                    // rex codes: type RANDOM to roll the whole code on the spot
                    .then(Commands.literal("rex").requires(op)
                            .then(Commands.argument("code", StringArgumentType.word())
                                    .then(Commands.argument("rex", IntegerArgumentType.integer(1, 1000000))
                                            .executes(ctx -> createRexCode(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "code"),
                                                    IntegerArgumentType.getInteger(ctx, "rex"), 1))
                                            .then(Commands.argument("maxUses", IntegerArgumentType.integer(0, 100000))
                                                    .executes(ctx -> createRexCode(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "code"),
                                                            IntegerArgumentType.getInteger(ctx, "rex"),
                                                            IntegerArgumentType.getInteger(ctx, "maxUses")))))))
                    .then(Commands.literal("delete").requires(op)
                            .then(Commands.argument("code", StringArgumentType.word()).executes(ctx -> {
                                // Codes are stored upper-case, so the lookup key is upper-cased
                                // too.
                                String c = StringArgumentType.getString(ctx, "code").toUpperCase(java.util.Locale.ROOT);
                                if (GachaStore.codes().remove(c) == null) {
                                    ctx.getSource().sendFailure(Component.literal("No code " + c));
                                    return 0;
                                }
                                // The code file is saved only when something was actually removed.
                                GachaStore.saveCodes();
                                ctx.getSource().sendSuccess(() -> Component.literal("Deleted code " + c), true);
                                return 1;
                            })))
                    .then(Commands.literal("list").requires(op).executes(ctx -> {
                        java.util.Map<String, GachaStore.Code> all = GachaStore.codes();
                        if (all.isEmpty()) ctx.getSource().sendSuccess(() -> Component.literal("No redeem codes."), false);
                        for (java.util.Map.Entry<String, GachaStore.Code> e : all.entrySet()) {
                            GachaStore.Code c = e.getValue();
                            // maxUses 0 has no limit, so only the count of players who used it is
                            // shown.
                            String uses = c.maxUses == 0 ? c.usedBy.size() + " used (everyone once)"
                                    : c.usedBy.size() + "/" + c.maxUses + " used";
                            ctx.getSource().sendSuccess(() -> Component.literal(e.getKey() + " · "
                                    + (c.rex > 0 ? c.rex + " Rex" : c.tickets + " Astral") + " · " + uses), false);
                        }
                        return 1;
                    }))
                    .then(Commands.argument("code", StringArgumentType.word()).executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        String[] r = redeem(p, StringArgumentType.getString(ctx, "code"));
                        // redeem returns {status, message}, and the status picks the colour and
                        // the command result.
                        p.sendSystemMessage(star(r[1]).withStyle("ok".equals(r[0]) ? ChatFormatting.GREEN : ChatFormatting.RED));
                        return "ok".equals(r[0]) ? 1 : 0;
                    }))
            );
        });
    }

    /**
     * Tick clock used to time broadcasts. It gives 0 while no server is set, so a broadcast queued
     * then is due at once.
     */
    static long tick() { return server == null ? 0 : server.getTickCount(); }
    static UUID id(ServerPlayer p) { return p.getUUID(); }

    /**
     * One pending ★5 announcement and the server tick at or after which it goes out.
     */
    private record Broadcast(long tick, Component msg) {}

    /**
     * Filled by pull and drained by the END_SERVER_TICK hook; cleared when the server stops.
     */
    private static final java.util.List<Broadcast> BROADCASTS = new java.util.ArrayList<>();

    /**
     * Gold ✦ prefix followed by white text. This is the common style for this feature's chat
     * messages.
     */
    private static MutableComponent star(String text) {
        return Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Sets the Duskfall rate-up override. "auto" in any case is stored as an empty string, which
     * makes rateUp() rotate again. Any other value must be a known scythe skin id, and it is not
     * lower-cased because catalog ids are matched exactly.
     */
    private static int setRateUp(CommandSourceStack src, String arg) {
        String a = arg.trim();
        if (a.equalsIgnoreCase("auto")) a = "";
        else if (SkinCatalog.get(a) == null || !SkinCatalog.get(a).family().equals("scythe")) {
            src.sendFailure(Component.literal("Duskfall rate-up must be a Duskfall skin: " + a));
            return 0;
        }
        GachaStore.settings().rateUp = a;
        GachaStore.saveSettings();
        // Read back through rateUp() so the reply names the skin that is really featured now.
        SkinCatalog.Skin now = rateUp();
        src.sendSuccess(() -> Component.literal("Duskfall rate-up is now " + now.name()
                + (GachaStore.settings().rateUp.isEmpty() ? " (automatic)" : "")), true);
        // Clients show the rate-up and its end time, so everyone online is re-synced.
        syncAll();
        return 1;
    }

    /**
     * Same as setRateUp, for the Yoko colour. Input is lower-cased and must be one of YOKO_COLORS,
     * or "auto" to return to rotation.
     */
    private static int setYoko(CommandSourceStack src, String arg) {
        String a = arg.trim().toLowerCase(java.util.Locale.ROOT);
        if (a.equals("auto")) a = "";
        else if (!java.util.Arrays.asList(YOKO_COLORS).contains(a)) {
            src.sendFailure(Component.literal("Color must be one of " + String.join(", ", YOKO_COLORS)));
            return 0;
        }
        GachaStore.settings().rateUpYoko = a;
        GachaStore.saveSettings();
        String now = yokoColor();
        src.sendSuccess(() -> Component.literal("Yoko Senko rate-up is now " + now
                + (GachaStore.settings().rateUpYoko.isEmpty() ? " (automatic)" : "")), true);
        syncAll();
        return 1;
    }

    /**
     * Adds or removes a skin id in the standard ★5 pool. Adding checks that the id is a ★5 skin
     * and ignores duplicates. Removing fails if the id is missing, and in both failure cases
     * nothing is saved.
     */
    private static int standard(CommandSourceStack src, String id, boolean add) {
        List<String> st = GachaStore.settings().standard;
        if (add) {
            SkinCatalog.Skin s = SkinCatalog.get(id);
            if (s == null || s.stars() != 5) {
                src.sendFailure(Component.literal("Not a ★5 skin: " + id));
                return 0;
            }
            if (!st.contains(id)) st.add(id);
        } else if (!st.remove(id)) {
            src.sendFailure(Component.literal("Not in the standard pool: " + id));
            return 0;
        }
        GachaStore.saveSettings();
        syncAll();
        src.sendSuccess(() -> Component.literal("Standard ★5 pool: " + (st.isEmpty() ? "(empty)" : String.join(", ", st))), true);
        return 1;
    }

    /**
     * Re-sends the state to every online player, for settings that all clients display. Before
     * start or after stop there is no one to send to.
     */
    private static void syncAll() {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }

    /**
     * Length in days of one rate-up window, used by period() and nextChange().
     */
    public static final int RATE_UP_DAYS = 3;

    // Rex paid for each daily login
    public static final int DAILY_REX = 25;

    // Astral refunded for a duplicate ★4 wings skin
    public static final int WINGS_REFUND = 2;

    /**
     * Index of the current rate-up window: the WIB epoch day divided by 3, rounded down. For
     * example, days 20001, 20002 and 20003 all give 6667, and day 20004 gives 6668. The index
     * therefore changes at midnight WIB every third day.
     */
    private static long period() {
        return Math.floorDiv(LocalDate.now(WIB).toEpochDay(), RATE_UP_DAYS);
    }

    /**
     * A valid manual override wins. Otherwise the ★5 scythe skins are walked with a stride that is
     * coprime to their count. With 7 skins the stride is 3, so windows 0..6 land on indexes
     * 0,3,6,2,5,1,4. With 6 skins, 3 and 4 share a factor with 6, so the stride becomes 5.
     */
    public static SkinCatalog.Skin rateUp() {
        SkinCatalog.Skin manual = SkinCatalog.get(GachaStore.settings().rateUp);
        if (manual != null && manual.family().equals("scythe")) return manual;
        List<SkinCatalog.Skin> all = new java.util.ArrayList<>();
        for (SkinCatalog.Skin s : SkinCatalog.ofStars(5)) if (s.family().equals("scythe")) all.add(s);
        int n = all.size(), step = 3;
        while (gcd(step, n) != 1) step++; // step coprime to n -> visits every skin before any repeats
        // floorMod keeps the index in 0..n−1 even for negative products, and the multiply is done
        // in long before the cast.
        return all.get((int) Math.floorMod(period() * step, (long) n));
    }

    // one Yoko Senko color per three-day window (staff can override with /gacha rateup yoko)
    public static final String[] YOKO_COLORS = {"crimson", "onyx", "snow", "azure", "nightshade", "sakura"};

    /**
     * A staff override wins. Otherwise the colour index is (period × 5 + 1) mod 6, so period 0
     * gives index 1 (onyx) and period 1 gives index 0 (crimson). Because 5 and 6 are coprime, all
     * six colours come up once before any repeats.
     */
    public static String yokoColor() {
        String manual = GachaStore.settings().rateUpYoko;
        if (manual != null && !manual.isEmpty()) return manual;
        return YOKO_COLORS[(int) Math.floorMod(period() * 5 + 1, (long) YOKO_COLORS.length)];
    }

    /**
     * Euclid's algorithm, for example gcd(3, 6) → gcd(6, 3) → gcd(3, 0) = 3. Used only to pick the
     * rotation stride.
     */
    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    // OP: set a player's constellation level (-1 = next one)
    private static int setCons(CommandSourceStack src, ServerPlayer t, String color, int level) {
        // The colour is lower-cased and rebuilt into a catalog id, and only scythe-family skins
        // are accepted.
        SkinCatalog.Skin sk = SkinCatalog.get("sword:scythe_" + color.toLowerCase(java.util.Locale.ROOT));
        if (sk == null || !sk.family().equals("scythe")) {
            src.sendFailure(Component.literal("Unknown Duskfall color: " + color
                    + " (chaos, void, frost, solar, jade, sakura, moon)"));
            return 0;
        }
        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
        // Setting a constellation also grants the skin if the player did not have it.
        if (!d.owned.contains(sk.id())) d.owned.add(sk.id());
        // −1 means one above the current level, capped at 6; from C6 it stays C6. An explicit 0
        // removes the entry, so the level lookup then starts again from nothing.
        int now = level < 0 ? Math.min(6, Constellation.level(d, sk.id()) + 1) : level;
        if (now == 0) d.cons.remove(sk.id());
        else d.cons.put(sk.id(), now);
        GachaStore.save(t.getUUID());
        // Skins are re-applied because a constellation level can change what SkinApplier puts on
        // the player.
        SkinApplier.apply(t);
        sync(t);
        src.sendSuccess(() -> Component.literal(sk.name() + " of " + t.getName().getString()
                + " is now C" + now), true);
        if (now > 0) t.sendSystemMessage(star(sk.name() + " C" + now + ": "
                + Constellation.unlockName(Constellation.colorOf(sk.id()), now)));
        return 1;
    }

    /**
     * Epoch milliseconds of the next window change: the first day of window period+1 at midnight
     * WIB. For example, period 6667 gives day 20004 at 00:00 in Jakarta. Clients use it as the
     * rate-up countdown.
     */
    private static long nextChange() {
        long day = (period() + 1) * RATE_UP_DAYS;
        return java.time.LocalDate.ofEpochDay(day).atStartOfDay(WIB).toInstant().toEpochMilli();
    }

    // ---- redeem codes ----

    // Rex codes: like Astral codes, but paying Rex
    private static int createRexCode(CommandSourceStack src, String code, int rex, int maxUses) {
        // Codes are stored upper-case. The word RANDOM, in any case, is replaced by a generated
        // code before the format check.
        String c = code.toUpperCase(java.util.Locale.ROOT);
        if (c.equals("RANDOM")) c = randomCode();
        // The length and character check runs after RANDOM is expanded. A generated code is 9
        // characters from the allowed set, so it always passes.
        if (!c.matches("[A-Z0-9_-]{3,32}")) {
            src.sendFailure(Component.literal("Code: 3-32 letters, numbers, - or _"));
            return 0;
        }
        GachaStore.Code k = new GachaStore.Code();
        k.rex = rex;
        k.maxUses = maxUses;
        k.created = System.currentTimeMillis();
        // An existing code with the same name is replaced by this new entry.
        GachaStore.codes().put(c, k);
        GachaStore.saveCodes();
        // Effectively final copy so the lambda below can capture it; c was reassigned above.
        String fc = c;
        // click the code to copy it
        src.sendSuccess(() -> Component.literal("Rex code ")
                .append(Component.literal(fc).withStyle(s -> s.withColor(ChatFormatting.GOLD)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.CopyToClipboard(fc))))
                .append(Component.literal(" = " + rex + " Rex, "
                        + (maxUses == 0 ? "everyone once" : maxUses + " player(s)")
                        + " (click to copy)")), true);
        return 1;
    }

    /**
     * Same flow as createRexCode but fills tickets, so redeem pays Astral. The reply has no
     * copy-on-click.
     */
    private static int createCode(CommandSourceStack src, String code, int tickets, int maxUses) {
        String c = code.toUpperCase(java.util.Locale.ROOT);
        if (c.equals("RANDOM")) c = randomCode();
        if (!c.matches("[A-Z0-9_-]{3,32}")) {
            src.sendFailure(Component.literal("Code: 3-32 letters, numbers, - or _"));
            return 0;
        }
        GachaStore.Code k = new GachaStore.Code();
        k.tickets = tickets;
        k.maxUses = maxUses;
        k.created = System.currentTimeMillis();
        GachaStore.codes().put(c, k);
        GachaStore.saveCodes();
        String fc = c;
        src.sendSuccess(() -> Component.literal("Redeem code ")
                .append(Component.literal(fc).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" = " + tickets + " Astral, "
                        + (maxUses == 0 ? "everyone once" : maxUses + " player(s)"))), true);
        return 1;
    }

    /**
     * Eight characters from a 32-symbol alphabet with a dash after the fourth, giving the form
     * XXXX-XXXX; there are 32^8 possible codes. On a collision with an existing code it recurses
     * and draws a new one.
     */
    private static String randomCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O or 1/I
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) sb.append('-');
            sb.append(abc.charAt(RNG.nextInt(abc.length())));
        }
        return GachaStore.codes().containsKey(sb.toString()) ? randomCode() : sb.toString();
    }

    // returns {"ok"|"no", message}
    public static String[] redeem(ServerPlayer p, String raw) {
        // Input is trimmed and upper-cased to match the stored key; a null input becomes "", which
        // then fails the lookup.
        String c = raw == null ? "" : raw.trim().toUpperCase(java.util.Locale.ROOT);
        GachaStore.Code k = GachaStore.codes().get(c);
        if (k == null) return new String[]{"no", "That code doesn't exist."};
        String me = p.getUUID().toString();
        if (k.usedBy.contains(me)) return new String[]{"no", "You already used this code."};
        // maxUses 0 skips this limit, so the only barrier is the once-per-player check above.
        if (k.maxUses > 0 && k.usedBy.size() >= k.maxUses) return new String[]{"no", "This code has run out."};
        k.usedBy.add(me);
        GachaStore.saveCodes();
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // Both amounts are added; a code from these commands carries only one of them, so the
        // other adds 0.
        d.tickets += k.tickets;
        d.rex += k.rex;
        d.redeemed.add(c);
        GachaStore.save(p.getUUID());
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
        sync(p);
        // Builds the reward text from whichever amounts are non-zero. Tickets 10 and Rex 0 give
        // "+10 Astral"; both non-zero are joined with a comma.
        String got = (k.tickets > 0 ? "+" + k.tickets + " Astral" : "") + (k.tickets > 0 && k.rex > 0 ? ", " : "")
                + (k.rex > 0 ? "+" + k.rex + " Rex" : "");
        return new String[]{"ok", "Code redeemed: " + got + "!"};
    }

    // ---- Yoko Senko: four pieces per color ----

    public static List<SkinCatalog.Skin> yokoPieces(String color) {
        // Looks up the four slot-prefixed ids for one colour. Pieces missing from the catalog are
        // skipped, so the list can hold fewer than four.
        List<SkinCatalog.Skin> out = new java.util.ArrayList<>();
        // slot:base prefixes -> a Yoko Senko piece
        for (String prefix : new String[]{"head:ears_", "legs:tails_", "chest:foxfire_", "feet:pet_"}) {
            SkinCatalog.Skin s = SkinCatalog.get(prefix + color);
            if (s != null) out.add(s);
        }
        return out;
    }

    /**
     * Every Yoko piece of every colour, in YOKO_COLORS order. offRateYoko falls back to this list
     * when it has nothing else to use.
     */
    public static List<SkinCatalog.Skin> yokoAll() {
        List<SkinCatalog.Skin> all = new java.util.ArrayList<>();
        for (String c : YOKO_COLORS) all.addAll(yokoPieces(c));
        return all;
    }

    /**
     * Any banner id other than exactly "yoko" is named Duskfall.
     */
    public static String bannerName(String banner) {
        return "yoko".equals(banner) ? "Yoko Senko" : "Duskfall";
    }

    // banner ids
    public static final String DUSKFALL = "duskfall", YOKO = "yoko";

    // ---- rates ----
    //
    // ★5: 0.6% per pull, +6% per pull from pull 74 on, certain at 90.
    // ★4: 5.1% per pull, 56.1% on pull 9, certain at 10.

    public static float rate5(int pull) {
        // At 90 pulls without a ★5 the ★5 is certain. The pull number counts this pull, so pity5
        // 89 means pull 90.
        if (pull >= 90) return 1f;
        if (pull < 74) return 0.006f;
        // From pull 74 the chance rises by 6% per pull: 74 gives 0.066 and 89 gives 0.966. min()
        // caps it at 1.
        return Math.min(1f, 0.006f + 0.06f * (pull - 73));
    }

    /**
     * ★4 odds by pulls since the last ★4 or ★5, counting this pull: 5.1%, then 56.1% on the ninth
     * and certain from the tenth.
     */
    public static float rate4(int pull) {
        if (pull >= 10) return 1f;
        if (pull == 9) return 0.561f;
        return 0.051f;
    }

    // spends n Astral, returns results or null if broke
    public static JsonArray pull(ServerPlayer p, int n) { return pull(p, n, DUSKFALL); }

    /**
     * Astral is checked and deducted for all n pulls at once, so a ten-pull needs 10 up front and
     * a shortfall leaves everything unchanged. Each pull draws one float r that is compared
     * against both rarity thresholds. Refunds and Astral prizes are added back to the balance as
     * they happen. Everything is saved once at the end and skins are re-applied, but the caller is
     * left to sync.
     */
    public static JsonArray pull(ServerPlayer p, int n, String banner) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        if (d.tickets < n) return null;
        d.tickets -= n;
        JsonArray out = new JsonArray();
        boolean yoko = YOKO.equals(banner);
        for (int i = 0; i < n; i++) {
            d.totalPulls++;
            // The pity values are taken as this pull's number, one more than the stored counters,
            // which is what rate5 and rate4 expect.
            int p5 = d.pity5 + 1, p4 = d.pity4 + 1;
            float r = RNG.nextFloat();
            JsonObject o = new JsonObject();
            if (r < rate5(p5)) {
                // ★5: 50/50 for this banner's rate-up, guaranteed after a loss
                d.pity5 = 0;
                d.pity4 = 0; // a ★5 resets ★4 pity too
                SkinCatalog.Skin got;
                boolean win;
                // A held guarantee short-circuits the coin flip. The featured skin is chosen
                // before guaranteed is cleared, because featuredDuskfall and featuredYoko honour
                // the player's pick only while guaranteed is still true. Winning a plain 50/50
                // therefore gives the rate-up, not the pick.
                if (d.guaranteed || RNG.nextBoolean()) {
                    win = true;
                    got = yoko ? pickFresh(d, yokoPieces(featuredYoko(d))) : featuredDuskfall(d);
                    d.guaranteed = false;
                    // Both picks are cleared after any win, so a new choice is needed for the next
                    // guarantee.
                    d.pick = "";
                    d.pickYoko = "";
                } else {
                    win = false;
                    // Losing sets the guarantee for the next ★5 on either banner. A non-empty
                    // standard pool is used before the banner's off-rate skins.
                    d.guaranteed = true;
                    SkinCatalog.Skin std = pickStandard(d);
                    got = std != null ? std : (yoko ? offRateYoko(d) : offRateDuskfall(d));
                }
                o.addProperty("r", 5);
                o.addProperty("banner", banner);
                // When no skin came back, the pity and the guarantee are already updated. The
                // result is a grey-dye placeholder added here, and continue skips the duplicate
                // handling and the broadcast.
                if (got == null) {
                    // no skin to give
                    o.addProperty("type", "lost");
                    o.addProperty("name", "50/50 lost");
                    o.addProperty("item", "minecraft:gray_dye");
                    o.addProperty("count", 1);
                    o.addProperty("featured", false);
                    out.add(o);
                    continue;
                }
                o.addProperty("type", "skin");
                o.addProperty("id", got.id());
                o.addProperty("name", got.name());
                o.addProperty("color", got.color());
                o.addProperty("featured", win);
                int cons = Constellation.level(d, got.id());
                // New skins, non-scythe duplicates and duplicates already at C6 take this branch.
                // Only a scythe duplicate below C6 goes to the constellation branch instead.
                if (!d.owned.contains(got.id()) || !got.family().equals("scythe") || cons >= 6) {
                    if (d.owned.contains(got.id())) {
                        // A duplicate here refunds DUPLICATE_REFUND Astral, for example a second
                        // copy of a Yoko piece, or a scythe skin already at C6.
                        d.tickets += DUPLICATE_REFUND;
                        o.addProperty("isNew", false);
                        o.addProperty("refund", DUPLICATE_REFUND);
                    } else {
                        o.addProperty("refund", 0);
                        d.owned.add(got.id());
                        o.addProperty("isNew", true);
                        // A new skin is put on at once only if its slot is empty, so it never
                        // replaces what the player chose to wear.
                        if (d.worn(got.slot()) == null) d.setWorn(got.slot(), got.id());
                    }
                } else {
                    // a duplicate Duskfall skin raises its constellation instead of refunding
                    cons++;
                    // Example: owning a scythe skin at C2 and pulling it again stores C3. The C3
                    // text goes both into the result and into a chat line.
                    d.cons.put(got.id(), cons);
                    o.addProperty("isNew", false);
                    o.addProperty("refund", 0);
                    o.addProperty("cons", cons);
                    o.addProperty("consText", Constellation.describe(Constellation.colorOf(got.id()), cons));
                    // Effectively final copy for the style lambda below.
                    int cc = cons;
                    p.sendSystemMessage(Component.literal("✦ Constellation C" + cc + " unlocked: ")
                            .withStyle(ChatFormatting.LIGHT_PURPLE)
                            .append(Component.literal(got.name()).withStyle(s -> s.withColor(got.color())))
                            .append(Component.literal("  " + Constellation.describe(Constellation.colorOf(got.id()), cc))
                                    .withStyle(ChatFormatting.GRAY)));
                }
                // server-wide broadcast 100 ticks later
                BROADCASTS.add(new Broadcast(tick() + 100, Component.literal("✦ ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(p.getName().getString()).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" got ").withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(got.name()).withStyle(s -> s.withColor(got.color())))
                        .append(Component.literal(" ★5 from the " + bannerName(banner) + " wish!")
                                .withStyle(ChatFormatting.GOLD))));
            } else if (r < rate5(p5) + rate4(p4) || p4 >= 10) {
                // A ★4 keeps the ★5 count rising but resets the ★4 count; a ★3 below raises both.
                d.pity5 = p5;
                d.pity4 = 0;
                // ★4: wings skin or a ★4 prize, half and half
                if (RNG.nextBoolean()) giveWings(d, o);
                else give(p, FOUR[RNG.nextInt(FOUR.length)], 4, o, d);
            } else {
                d.pity5 = p5;
                d.pity4 = p4;
                give(p, THREE[RNG.nextInt(THREE.length)], 3, o, d);
            }
            out.add(o);
        }
        // One save for the whole batch, after the loop.
        GachaStore.save(p.getUUID());
        SkinApplier.apply(p);
        return out;
    }

    // lost 50/50 with no standard pool: any Duskfall skin but the rate-up
    private static SkinCatalog.Skin offRateDuskfall(GachaStore.PlayerData d) {
        // Takes out only the current rotation or override skin, not the player's pick. If the
        // banner has one skin, the excluded list is empty and the full list is used.
        SkinCatalog.Skin up = rateUp();
        List<SkinCatalog.Skin> pool = new java.util.ArrayList<>();
        for (SkinCatalog.Skin s : duskfallAll()) if (!s.id().equals(up.id())) pool.add(s);
        return pickFresh(d, pool.isEmpty() ? duskfallAll() : pool); // one-skin edge case
    }

    private static SkinCatalog.Skin offRateYoko(GachaStore.PlayerData d) {
        // Removes the current rate-up colour's pieces. If no other colour has pieces, all Yoko
        // pieces are used.
        String up = yokoColor();
        List<SkinCatalog.Skin> pool = new java.util.ArrayList<>();
        for (String c : YOKO_COLORS) if (!c.equals(up)) pool.addAll(yokoPieces(c));
        return pickFresh(d, pool.isEmpty() ? yokoAll() : pool);
    }

    // the standard ★5 pool a lost 50/50 draws from; null when empty
    private static SkinCatalog.Skin pickStandard(GachaStore.PlayerData d) {
        // Stored ids that no longer resolve to a ★5 skin are skipped, so stale settings are
        // ignored without an error.
        List<SkinCatalog.Skin> pool = new java.util.ArrayList<>();
        for (String id : GachaStore.settings().standard) {
            SkinCatalog.Skin s = SkinCatalog.get(id);
            if (s != null && s.stars() == 5) pool.add(s);
        }
        return pool.isEmpty() ? null : pickFresh(d, pool);
    }

    // the player's pick when guaranteed, else the rate-up
    private static SkinCatalog.Skin featuredDuskfall(GachaStore.PlayerData d) {
        // The pick counts only while guaranteed and only if it is still a scythe skin; otherwise
        // the current rate-up is returned.
        SkinCatalog.Skin pick = d.guaranteed ? SkinCatalog.get(d.pick) : null;
        return pick != null && pick.family().equals("scythe") ? pick : rateUp();
    }

    private static String featuredYoko(GachaStore.PlayerData d) {
        // A null or unknown pick colour falls back to the current rotation colour.
        String c = d.guaranteed ? d.pickYoko : "";
        return c != null && java.util.Arrays.asList(YOKO_COLORS).contains(c) ? c : yokoColor();
    }

    // player choice for their guaranteed ★5 (Duskfall skin or Yoko color);
    // validated so the field can only ever hold a real skin/color
    public static boolean setPick(ServerPlayer p, String banner, String value) {
        // An empty value is always accepted and clears the pick, sending it back to the rate-up.
        // An invalid value returns false and changes nothing.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        if (YOKO.equals(banner)) {
            if (!value.isEmpty() && !java.util.Arrays.asList(YOKO_COLORS).contains(value)) return false;
            d.pickYoko = value;
        } else {
            SkinCatalog.Skin s = SkinCatalog.get(value);
            if (!value.isEmpty() && (s == null || !s.family().equals("scythe"))) return false;
            d.pick = value;
        }
        GachaStore.save(p.getUUID());
        sync(p);
        return true;
    }

    /**
     * All ★5 skins of the scythe family, in catalog order. This is the Duskfall banner's whole ★5
     * list.
     */
    public static List<SkinCatalog.Skin> duskfallAll() {
        List<SkinCatalog.Skin> all = new java.util.ArrayList<>();
        for (SkinCatalog.Skin s : SkinCatalog.ofStars(5)) if (s.family().equals("scythe")) all.add(s);
        return all;
    }

    // a random pick, preferring skins the player doesn't have
    private static SkinCatalog.Skin pickFresh(GachaStore.PlayerData d, List<SkinCatalog.Skin> list) {
        // Prefers skins the player does not own; once all are owned, it picks from the whole list.
        // The list must not be empty, since nextInt needs a positive bound.
        List<SkinCatalog.Skin> fresh = new java.util.ArrayList<>();
        for (SkinCatalog.Skin s : list) if (!d.owned.contains(s.id())) fresh.add(s);
        List<SkinCatalog.Skin> pool = fresh.isEmpty() ? list : fresh;
        return pool.get(RNG.nextInt(pool.size()));
    }

    /**
     * Gives a ★4 skin, preferring ones not yet owned. A duplicate refunds WINGS_REFUND Astral. A
     * new one is worn at once only if no wings are worn.
     */
    private static void giveWings(GachaStore.PlayerData d, JsonObject o) {
        List<SkinCatalog.Skin> fresh = new java.util.ArrayList<>();
        List<SkinCatalog.Skin> all = SkinCatalog.ofStars(4);
        for (SkinCatalog.Skin s : all) if (!d.owned.contains(s.id())) fresh.add(s);
        List<SkinCatalog.Skin> pool = fresh.isEmpty() ? all : fresh;
        SkinCatalog.Skin got = pool.get(RNG.nextInt(pool.size()));
        o.addProperty("r", 4);
        o.addProperty("type", "skin");
        o.addProperty("id", got.id());
        o.addProperty("name", got.name());
        o.addProperty("color", got.color());
        o.addProperty("featured", false);
        if (d.owned.contains(got.id())) {
            d.tickets += WINGS_REFUND;
            o.addProperty("isNew", false);
            o.addProperty("refund", WINGS_REFUND);
        } else {
            d.owned.add(got.id());
            o.addProperty("isNew", true);
            o.addProperty("refund", 0);
            if (d.wearWings == null) d.wearWings = got.id();
        }
    }

    /**
     * Writes a prize result and grants it. A null item means an Astral prize and adds its count to
     * the balance; otherwise the item stack goes to the inventory.
     */
    private static void give(ServerPlayer p, Prize prize, int rarity, JsonObject o, GachaStore.PlayerData d) {
        o.addProperty("r", rarity);
        o.addProperty("name", prize.name());
        if (prize.item == null) {
            d.tickets += prize.count;
            o.addProperty("type", "ticket");
            o.addProperty("count", prize.count);
            return;
        }
        o.addProperty("type", "item");
        // The client gets the registry id string of the item so it can show it.
        o.addProperty("item", BuiltInRegistries.ITEM.getKey(prize.item).toString());
        o.addProperty("count", prize.count);
        ItemStack stack = new ItemStack(prize.item, prize.count);
        // Whatever the inventory could not take is dropped at the player's feet as an item entity,
        // so a full inventory does not lose the prize.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) {
            p.level().addFreshEntity(new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), stack));
        }
    }

    // -------- wardrobe (applied by SkinApplier) --------

    public static boolean isOp(ServerPlayer p) { return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER); }

    /**
     * Op-only skins depend on the current permission and not on ownership, so losing op also loses
     * access.
     */
    public static boolean canWear(ServerPlayer p, GachaStore.PlayerData d, SkinCatalog.Skin s) {
        if (s.opOnly()) return isOp(p);
        return d.owned.contains(s.id());
    }

    // returns false (rejects the wear) instead of throwing, so a bad id from a
    // spoofed packet can never crash the handler
    public static boolean wear(ServerPlayer p, String id) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // "default:<SLOT>" clears a slot. The slot name must match a SkinCatalog.Slot constant
        // exactly, case included; otherwise valueOf throws and false is returned.
        if (id.startsWith("default:")) {
            try {
                d.setWorn(SkinCatalog.Slot.valueOf(id.substring("default:".length())), null);
            } catch (IllegalArgumentException e) { return false; }
        } else {
            SkinCatalog.Skin s = SkinCatalog.get(id);
            // Unknown ids and skins the player may not wear are refused before anything is saved.
            if (s == null || !canWear(p, d, s)) return false;
            d.setWorn(s.slot(), id);
        }
        GachaStore.save(p.getUUID());
        SkinApplier.apply(p);
        sync(p);
        return true;
    }

    // -------- packets --------

    private static void handle(ServerPlayer p, String action) {
        // A single wrapper for every client action: any exception is logged with the action text
        // and answered with a generic message to the player.
        try {
            dispatch(p, action);
        } catch (Exception e) {
            // whatever blew up, it must not crash the server thread
            LoggerFactory.getLogger("ziellskills")
                    .error("Gacha action '{}' from {} failed", action, p.getName().getString(), e);
            send(p, "msg", msg(false, "Something went wrong, tell an admin."));
        }
    }

    private static void dispatch(ServerPlayer p, String action) {
        if (action.startsWith("pull:")) {
            // "pull:10" gives a banner of duskfall and n 10, and "pull:yoko:1" gives banner yoko
            // and n 1. Any last segment other than "10" counts as a single pull.
            String[] a = action.split(":");
            String banner = a.length >= 3 ? a[1] : DUSKFALL;
            if (!YOKO.equals(banner)) banner = DUSKFALL; // never trust the wire
            int n = a[a.length - 1].equals("10") ? 10 : 1;
            JsonArray res = pull(p, n, banner);
            // A null result means too little Astral; nothing was spent.
            if (res == null) { send(p, "msg", msg(false, "Not enough Astral.")); return; }
            JsonObject o = new JsonObject();
            o.add("results", res);
            send(p, "result", o.toString());
            sync(p);
        } else if (action.startsWith("armor:")) {
            try {
                GachaStore.PlayerData d = GachaStore.get(p.getUUID());
                // Only the low four bits are kept, for example "armor:21" gives 21 & 15 = 5. Text
                // that is not a number is ignored.
                d.hideArmor = Integer.parseInt(action.substring("armor:".length())) & 0xF;
                GachaStore.save(p.getUUID());
                SkinApplier.apply(p);
                sync(p);
            } catch (NumberFormatException ignored) {}
        } else if (action.startsWith("wear:")) {
            wear(p, action.substring("wear:".length()));
        } else if (action.startsWith("redeem:")) {
            String[] r = redeem(p, action.substring("redeem:".length()));
            send(p, "msg", msg("ok".equals(r[0]), r[1]));
        } else if (action.startsWith("pick:")) {
            // The split is limited to three parts so a value that contains colons stays whole:
            // "pick:duskfall:sword:scythe_x" gives the value "sword:scythe_x". A missing value
            // clears the pick.
            String[] a = action.split(":", 3);
            String banner = a.length > 1 && YOKO.equals(a[1]) ? YOKO : DUSKFALL;
            String v = a.length > 2 ? a[2] : "";
            if (!setPick(p, banner, v)) send(p, "msg", msg(false, "You can't pick that."));
        } else if (action.startsWith("wand:")) {
            Wanderers.action(p, action.substring("wand:".length()));
        } else if (action.startsWith("scy:")) {
            ScytheSkills.action(p, action.substring("scy:".length()));
        } else if (action.startsWith("cup:")) {
            // cupid / twin weapon actions, echoed to the player and everyone tracking them
            String a = action.substring("cup:".length());
            // The action is checked against the held item's skin set.
            ItemStack held = p.getMainHandItem();
            String set = Skins.skinOf(held);
            boolean cupid = ("cupid_chainsaw".equals(set) && held.is(ItemTags.SWORDS))
                    || ("cupid_mace".equals(set) && held.is(Items.MACE));
            boolean twin = set != null && set.startsWith("dual_") && held.is(net.minecraft.tags.ItemTags.SWORDS);
            boolean known = Set.of("charge", "release", "cancel", "ult").contains(a);
            // Only the four known actions are accepted. The cupid path needs op, a matching held
            // item and CupidBoom.event returning true; the twin path needs a "dual_" sword set and
            // CupidBoom.cosmetic returning true. Only then is the echo sent.
            if (known && ((isOp(p) && cupid && CupidBoom.event(p, set, a)) || (twin && CupidBoom.cosmetic(p, a)))) {
                JsonObject j = new JsonObject();
                j.addProperty("e", p.getId());
                j.addProperty("a", a);
                send(p, "cup", j.toString());
                // The player is skipped here because they were already sent the echo above.
                for (ServerPlayer o : PlayerLookup.tracking(p)) if (o != p) send(o, "cup", j.toString());
            }
        } else if (action.equals("sync")) {
            sync(p);
        } else if (action.startsWith("bp:")) {
            BattlePass.action(p, action.substring("bp:".length()));
        } else if (action.startsWith("av:")) {
            Avatars.action(p, action.substring("av:".length()));
        } else if (action.startsWith("cd:")) {
            CdStudio.action(p, action.substring("cd:".length()));
        } else if (action.startsWith("fr:")) {
            Friends.action(p, action.substring("fr:".length()));
        } else if (action.startsWith("guild:")) {
            Quests.action(p, action.substring("guild:".length()));
        } else if (action.startsWith("pg:")) {
            PartyGames.action(p, action.substring("pg:".length()));
        }
    }

    /**
     * Builds the {"ok":…, "msg":…} JSON used by every "msg" packet.
     */
    private static String msg(boolean ok, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("msg", text);
        return o.toString();
    }

    /**
     * Sends only to clients that registered the payload channel, so vanilla clients never receive
     * these packets.
     */
    public static void send(ServerPlayer p, String kind, String json) {
        if (ServerPlayNetworking.canSend(p, GachaPayload.TYPE)) {
            ServerPlayNetworking.send(p, new GachaPayload(kind, json));
        }
    }

    /**
     * Skipped before the server starts or after it stops.
     */
    public static void sync(ServerPlayer p) {
        if (server == null) return;
        send(p, "sync", syncJson(p));
    }

    /**
     * Full client snapshot: balances, pity, picks, the current rate-ups with their end times, worn
     * slots with "" for empty, owned skins, battle-pass and staff-title flags, and constellations.
     */
    public static String syncJson(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        JsonObject o = new JsonObject();
        o.addProperty("tickets", d.tickets);
        o.addProperty("rex", d.rex);
        int evRank = Quests.rank(d.evExp);
        o.addProperty("evRank", evRank);
        o.addProperty("evTitle", Quests.title(evRank));
        // 0xFFFFFF (white) is used when the rank's title colour has no RGB.
        Integer evc = Quests.rgb(Quests.titleColor(evRank));
        o.addProperty("evColor", evc == null ? 0xFFFFFF : evc);
        o.addProperty("evInto", Quests.expInto(d.evExp));
        o.addProperty("evNeed", Quests.expToNext(evRank));
        o.addProperty("pity5", d.pity5);
        o.addProperty("pity4", d.pity4);
        o.addProperty("guaranteed", d.guaranteed);
        o.addProperty("pick", d.pick == null ? "" : d.pick);
        o.addProperty("pickYoko", d.pickYoko == null ? "" : d.pickYoko);
        o.addProperty("pulls", d.totalPulls);
        o.addProperty("rateUp", rateUp().id());
        // An end time is sent only while the rotation is automatic; under a staff override it is
        // 0, since no scheduled change applies.
        o.addProperty("rateUpEnds", GachaStore.settings().rateUp.isEmpty() ? nextChange() : 0);
        o.addProperty("yokoColor", yokoColor());
        o.addProperty("yokoEnds", GachaStore.settings().rateUpYoko.isEmpty() ? nextChange() : 0);
        o.addProperty("standard", GachaStore.settings().standard.size());
        o.addProperty("wings", d.wearWings == null ? "" : d.wearWings);
        o.addProperty("sword", d.wearSword == null ? "" : d.wearSword);
        o.addProperty("head", d.wearHead == null ? "" : d.wearHead);
        o.addProperty("legs", d.wearLegs == null ? "" : d.wearLegs);
        o.addProperty("chest", d.wearChest == null ? "" : d.wearChest);
        o.addProperty("feet", d.wearFeet == null ? "" : d.wearFeet);
        o.addProperty("bow", d.wearBow == null ? "" : d.wearBow);
        o.addProperty("axe", d.wearAxe == null ? "" : d.wearAxe);
        o.addProperty("pickaxe", d.wearPickaxe == null ? "" : d.wearPickaxe);
        o.addProperty("hideArmor", d.hideArmor);
        // True once today's daily Rex has been claimed.
        o.addProperty("daily", LocalDate.now(WIB).toString().equals(d.lastDaily));
        JsonArray owned = new JsonArray();
        boolean op = isOp(p);
        for (String s : d.owned) {
            // op stash stays hidden from non-ops even if somehow granted
            SkinCatalog.Skin sk = SkinCatalog.get(s);
            // Op-only ids stored on the player are always left out here. Ops then get every
            // op-only skin appended below, and non-ops see none.
            if (sk != null && sk.opOnly()) continue;
            owned.add(s);
        }
        if (op) for (SkinCatalog.Skin sk : SkinCatalog.all()) if (sk.opOnly()) owned.add(sk.id());
        o.add("owned", owned);
        JsonObject more = new JsonObject();
        // Extra worn slots are copied, skipping null values.
        if (d.wearMore != null) for (var e : d.wearMore.entrySet())
            if (e.getValue() != null) more.addProperty(e.getKey(), e.getValue());
        o.add("more", more);
        // battle pass state
        JsonArray bpOwned = new JsonArray();
        for (String c : d.bpCosmetics) bpOwned.add(c);
        o.add("bpOwned", bpOwned);
        o.addProperty("bpTitleOn", d.bpTitleOn);
        o.addProperty("bpHaloOn", d.bpHaloOn);
        o.addProperty("staffTitle", d.staffTitle == null ? "" : d.staffTitle);
        o.addProperty("staffOn", d.staffTitleOn);
        o.addProperty("contact", GachaStore.settings().bpContact);
        JsonObject cons = new JsonObject();
        for (var e : d.cons.entrySet()) cons.addProperty(e.getKey(), e.getValue());
        o.add("cons", cons);
        return o.toString();
    }

    // kind-prefixed so the client can route tabs while opening
    public static void open(ServerPlayer p, String tab) {
        // Modded clients get the tab in the kind, "open:<tab>", along with the full snapshot in
        // one packet, so no separate sync is needed.
        if (ServerPlayNetworking.canSend(p, GachaPayload.TYPE)) {
            ServerPlayNetworking.send(p, new GachaPayload("open:" + tab, syncJson(p)));
        } else {
            // vanilla client: chest menus, and a chat hint for codes
            switch (tab) {
                case "wardrobe" -> GachaMenus.openWardrobe(p);
                case "redeem" -> p.sendSystemMessage(star("Type ")
                        .append(Component.literal("/redeem <code>").withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(" to use a code from an admin.").withStyle(ChatFormatting.WHITE)));
                // Any tab other than wardrobe or redeem opens the gacha chest menu.
                default -> GachaMenus.openGacha(p);
            }
        }
    }

    /**
     * One prize: an item and how many of it, or a null item meaning count Astral, plus the name
     * shown in results.
     */
    private record Prize(net.minecraft.world.item.Item item, int count, String name) {}
}
