/*
 * Manages the small glyphs drawn in name tags: a persistent per-player icon choice, Battle Pass
 * icons gated by owned cosmetics, staff title badges, rank badges and skill symbols. Each glyph is
 * one character, found by adding a list index or an ordinal to a fixed base code point. The icon
 * lives in an entity attachment, and set validates a choice, stores it, then calls
 * RankManager.update so the team prefix is rebuilt with the new glyph. init registers the
 * /stafftitle admin command, which writes the title into GachaStore data, and /icon, which either
 * lists the free icons or passes a name to set.
 */
package com.lanvanix.skills.rank;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class NameIcons {
    private NameIcons() {
    }

    /**
     * Order matters: glyph adds an icon's index to its base, so reordering or inserting entries
     * changes which character every stored icon name renders as.
     */
    public static final List<String> ICONS = List.of("heart", "maple", "clover", "star", "moon",
            "sakura", "crown", "paw", "flame", "snow", "mushroom", "gem", "music", "sword", "fish", "bunny");
    // Battle Pass icon rewards, usable via /icon once unlocked (Premium)
    public static final List<String> PASS_ICONS = List.of("echostar", "moonring", "soulskull");
    public static final String PASS_BADGE = "\uE040";

    // Staff titles shown as a badge in the name tag
    public static final List<String> STAFF = List.of("dev", "creator", "admin");

    /**
     * Returns an empty string for any id outside STAFF; for example "creator" is index 1, which
     * gives the character 0xE051.
     */
    public static String staffGlyph(String id) {
        int i = STAFF.indexOf(id);
        return i < 0 ? "" : String.valueOf((char) (0xE050 + i));
    }

    /**
     * Free icons are owned by everyone, and pass icons need an "icon_"-prefixed entry in the
     * player's Battle Pass cosmetics. For example "moon" is always owned, "moonring" needs
     * "icon_moonring", and any other name is never owned.
     */
    public static boolean owns(ServerPlayer player, String icon) {
        if (ICONS.contains(icon)) return true; // free basic icons
        if (!PASS_ICONS.contains(icon)) return false;
        return GachaStore.get(player.getUUID()).bpCosmetics.contains("icon_" + icon);
    }

    /**
     * Holds the chosen icon name; a new player starts with "star", and the value is saved with the
     * player and carried over to the respawned entity.
     */
    public static final AttachmentType<String> ICON = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ziellskills", "name_icon"),
            builder -> builder
                    .initializer(() -> "star")
                    .persistent(Codec.STRING)
                    .copyOnDeath()
    );

    /**
     * Pass icons are checked first and use their own range from 0xE041. An unknown name falls back
     * to star's index, so "clover" gives 0xE002 and "xyz" gives 0xE003.
     */
    public static String glyph(String icon) {
        int pi = PASS_ICONS.indexOf(icon);
        if (pi >= 0) return String.valueOf((char) (0xE041 + pi));
        int i = ICONS.indexOf(icon);
        if (i < 0) i = ICONS.indexOf("star");
        return String.valueOf((char) (0xE000 + i));
    }

    // Rank badge: one glyph per rank
    public static String badgeGlyph(RankTitle title) {
        // Relies on RankTitle's declaration order, so adding or reordering ranks shifts every
        // badge.
        return String.valueOf((char) (0xE010 + title.ordinal()));
    }

    // Skill glyph, in line with Skill.ordinal, a symbol per skill
    public static String skillGlyph(int skillOrdinal) {
        return String.valueOf((char) (0xE020 + skillOrdinal));
    }

    // Stored icon, falling back to "star" when missing or unknown
    public static String get(ServerPlayer player) {
        // Re-validates the stored name because it is whatever was saved earlier; a value found in
        // neither list renders as star, and the attachment itself is left unchanged.
        String s = player.getAttached(ICON);
        return s != null && (ICONS.contains(s) || PASS_ICONS.contains(s)) ? s : "star";
    }

    public static void set(ServerPlayer player, String icon) {
        // Ownership is checked inside set rather than in the command, so every caller of set gets
        // the Premium check.
        if (PASS_ICONS.contains(icon)) {
            if (!owns(player, icon)) {
                player.sendSystemMessage(Component.literal(
                        "That icon is a Battle Pass reward (Premium).").withStyle(ChatFormatting.RED));
                return;
            }
        } else if (!ICONS.contains(icon)) {
            player.sendSystemMessage(Component.literal("Unknown icon. Pick one of: "
                    + String.join(", ", ICONS)).withStyle(ChatFormatting.RED));
            return;
        }
        // Stored before the update call, because RankManager reads the icon through get when it
        // builds the team name and prefix.
        player.setAttached(ICON, icon);
        RankManager.update(player, false);
        player.sendOverlayMessage(Component.literal(glyph(icon) + " Name tag icon: " + icon)
                .withStyle(ChatFormatting.WHITE));
    }

    public static void init() {
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
                dispatcher.register(Commands.literal("stafftitle")
                        .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("title", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            for (String i : STAFF) b.suggest(i);
                                            b.suggest("none");
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            // Lowercased so that "Admin" matches; "none" clears
                                            // the title by storing an empty string, which also
                                            // turns the flag off.
                                            String t = StringArgumentType.getString(ctx, "title").toLowerCase(Locale.ROOT);
                                            if (!t.equals("none") && !STAFF.contains(t)) {
                                                ctx.getSource().sendFailure(Component.literal("Use dev, creator, admin or none"));
                                                return 0;
                                            }
                                            GachaStore.PlayerData d =
                                                    GachaStore.get(target.getUUID());
                                            d.staffTitle = t.equals("none") ? "" : t;
                                            // applyNameTag shows the staff badge only when this
                                            // flag is on and the title is still in STAFF.
                                            d.staffTitleOn = !d.staffTitle.isEmpty();
                                            // Persisted before RankManager.update rebuilds the
                                            // name tag from this same data.
                                            GachaStore.save(target.getUUID());
                                            RankManager.update(target, false);
                                            Gacha.sync(target);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Staff title of " + target.getGameProfile().name() + ": "
                                                            + (d.staffTitle.isEmpty() ? "none" : staffGlyph(d.staffTitle)
                                                            + " " + d.staffTitle)), true);
                                            if (!d.staffTitle.isEmpty()) {
                                                target.sendSystemMessage(Component.literal("✦ You got the ")
                                                        .withStyle(ChatFormatting.GOLD)
                                                        .append(Component.literal(staffGlyph(d.staffTitle))
                                                                .withStyle(ChatFormatting.WHITE))
                                                        .append(Component.literal(" title! Switch it in Profile → Title.")
                                                                .withStyle(ChatFormatting.GOLD)));
                                            }
                                            return 1;
                                        })))));
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) ->
                dispatcher.register(Commands.literal("icon")
                        .executes(ctx -> {
                            // With no argument, lists each free icon next to its glyph; pass icons
                            // are not included in this list.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            MutableComponent line = Component.literal("Icons: ").withStyle(ChatFormatting.GOLD);
                            for (String i : ICONS) {
                                line.append(Component.literal(glyph(i) + " ").withStyle(ChatFormatting.WHITE))
                                        .append(Component.literal(i + "  ").withStyle(ChatFormatting.GRAY));
                            }
                            p.sendSystemMessage(line);
                            p.sendSystemMessage(Component.literal("Use /icon <name>, e.g. /icon heart")
                                    .withStyle(ChatFormatting.DARK_GRAY));
                            return 1;
                        })
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions cover only the free icons, although set also
                                    // accepts an owned pass icon typed by name.
                                    for (String i : ICONS) b.suggest(i);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    set(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "name").toLowerCase());
                                    return 1;
                                }))));
    }
}
