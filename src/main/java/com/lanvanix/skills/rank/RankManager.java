/*
 * Keeps a leaderboard of every player's per-skill levels, keyed by profile name, which is loaded
 * lazily from a text file in the config directory and rewritten in full on every change. update
 * snapshots the player's current levels, compares the rank before and after to announce
 * promotions, and calls applyNameTag. applyNameTag puts the player in a team whose prefix shows
 * the icon and badge, and writes the best skill below the name through BelowName. A separate
 * persisted set of UUIDs marks players who hid their name tag. Join and respawn events re-run
 * update, and the leaderboard reaches clients as a RankSyncPayload or, for clients without it,
 * through the server menu.
 */
package com.lanvanix.skills.rank;

import com.lanvanix.skills.Skill;
import com.lanvanix.skills.SkillManager;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.menu.ServerMenus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

public final class RankManager {
    private RankManager() {
    }

    // name -> taso joka skillille (ordinalin mukaan)
    private static final Map<String, int[]> BOARD = new LinkedHashMap<>();
    /**
     * Set before reading, so a failed or partial read is not retried, and later saves overwrite
     * the file with whatever was loaded.
     */
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills_ranks.txt");
    }

    public static void init() {
        // Registers the clientbound payload type so that sendBoard can check whether a client
        // accepts it.
        PayloadTypeRegistry.clientboundPlay().register(RankSyncPayload.TYPE, RankSyncPayload.CODEC);

        // Re-apply the name tag when a player joins
        ServerPlayerEvents.JOIN.register(player -> update(player, false));

        // Apply the name tag again to the respawned player
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> update(newPlayer, false));

        // /rank and /top behave the same way: both request the board with open true, so a client
        // without the payload gets the server menu instead.
        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) -> {
            dispatcher.register(Commands.literal("rank")
                    .executes(ctx -> {
                        sendBoard(ctx.getSource().getPlayerOrException(), true);
                        return 1;
                    }));
            // oma nimi pois pallosta: /hidename
            dispatcher.register(Commands.literal("hidename")
                    .executes(ctx -> setHidden(ctx.getSource().getPlayerOrException(),
                            !HIDDEN.contains(ctx.getSource().getPlayerOrException().getUUID())))
                    .then(Commands.literal("on").executes(ctx ->
                            setHidden(ctx.getSource().getPlayerOrException(), true)))
                    .then(Commands.literal("off").executes(ctx ->
                            setHidden(ctx.getSource().getPlayerOrException(), false))));
            dispatcher.register(Commands.literal("top")
                    .executes(ctx -> {
                        sendBoard(ctx.getSource().getPlayerOrException(), true);
                        return 1;
                    }));
        });
    }

    // ---- /hidename : piilotetut nimet tallessa tiedostossa ----
    private static final Set<UUID> HIDDEN = new HashSet<>();
    /**
     * Same lazy pattern as loaded: the file is read at most once, on first use by isHidden or
     * setHidden.
     */
    private static boolean hiddenLoaded = false;

    private static Path hiddenFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills").resolve("hidden_names.txt");
    }

    private static void loadHidden() {
        if (hiddenLoaded) return;
        hiddenLoaded = true;
        try {
            if (Files.exists(hiddenFile())) {
                for (String l : Files.readAllLines(hiddenFile())) {
                    // One UUID per line, with blank lines skipped; a malformed line throws and
                    // ends the read, keeping only the UUIDs read before it.
                    if (!l.isBlank()) HIDDEN.add(UUID.fromString(l.trim()));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isHidden(ServerPlayer p) {
        loadHidden();
        return HIDDEN.contains(p.getUUID());
    }

    /**
     * Rewrites the whole set to disk each time, and a write failure is ignored, so the change
     * still applies for this session. The name tag is then rebuilt because visibility is fixed per
     * team, and a hidden player moves to a team whose name ends in "_h".
     */
    private static int setHidden(ServerPlayer p, boolean hide) {
        loadHidden();
        if (hide) HIDDEN.add(p.getUUID());
        else HIDDEN.remove(p.getUUID());
        try {
            Files.createDirectories(hiddenFile().getParent());
            StringBuilder sb = new StringBuilder();
            for (UUID u : HIDDEN) sb.append(u).append('\n');
            Files.writeString(hiddenFile(), sb.toString());
        } catch (Exception ignored) {
        }
        update(p, false); // nimi katoaa/palautuu heti
        p.sendSystemMessage(Component.literal(hide
                ? "👻 Your name is hidden. Others can't see your name above your head. /hidename off to show it."
                : "Your name is visible again.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            for (String line : Files.readAllLines(f)) {
                String[] parts = line.split("\\|");
                // Each line is "name|l1,l2,..."; lines without exactly one separator, including
                // blank ones, are skipped.
                if (parts.length != 2) continue;
                String[] nums = parts[1].split(",");
                // Sized to the current skill count, so extra saved numbers are dropped and missing
                // or unparsable ones stay 0; with three skills, "Steve|3,x" becomes {3, 0, 0}.
                int[] levels = new int[Skill.values().length];
                for (int i = 0; i < levels.length && i < nums.length; i++) {
                    try {
                        levels[i] = Integer.parseInt(nums[i].trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                BOARD.put(parts[0], levels);
            }
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Could not read ranks file", e);
        }
    }

    private static void save() {
        StringBuilder sb = new StringBuilder();
        // Writes the same format that load parses, one player per line in BOARD's insertion order,
        // which is the order players were first seen.
        BOARD.forEach((name, levels) -> sb.append(name).append('|').append(join(levels)).append('\n'));
        try {
            Files.writeString(file(), sb.toString());
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Could not save ranks file", e);
        }
    }

    private static String join(int[] levels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(levels[i]);
        }
        return sb.toString();
    }

    /**
     * Plain sum of the levels, for example {10, 5, 12} gives 27; this total picks the RankTitle
     * and drives the sort order.
     */
    public static int total(int[] levels) {
        int t = 0;
        for (int l : levels) t += l;
        return t;
    }

    /**
     * Stores the player's current levels and applies the name tag.
     * announce = a higher title than before is broadcast to chat.
     */
    public static void update(ServerPlayer player, boolean announce) {
        // Loaded first so the old entry is available and the save below does not replace the file
        // with only this player.
        load();
        String name = player.getGameProfile().name();

        int[] levels = new int[Skill.values().length];
        for (Skill s : Skill.values()) levels[s.ordinal()] = SkillManager.getLevel(player, s);

        // Read before the put below, because the old title is needed for the promotion check; a
        // player with no entry yet gets null and is never announced on that call.
        int[] before = BOARD.get(name);
        RankTitle oldTitle = before == null ? null : RankTitle.forTotal(total(before));

        BOARD.put(name, levels);
        // Saved on every update, including joins, respawns and icon or visibility changes, even
        // when the levels are unchanged.
        save();

        int total = total(levels);
        RankTitle title = RankTitle.forTotal(total);
        MinecraftServer server = player.level().getServer();

        applyNameTag(server, player, title, total);

        // Announces only a move to a higher title; for example going from 340 to 360 total moves
        // Master to Grandmaster, while drops or unchanged titles stay silent.
        if (announce && oldTitle != null && title.ordinal() > oldTitle.ordinal()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("★ ").withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                            .append(Component.literal(" is now ").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal(title.displayName).withStyle(title.color))
                            .append(Component.literal("! (" + total + " total levels)")
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    /**
     * Name tag above the head: icon + rank badge (or staff/pass title) as the team prefix.
     * Below the name: the player's best skill, e.g. "Lv 12 Mining", and the overall total ✦.
     */
    private static void applyNameTag(MinecraftServer server, ServerPlayer player,
                                     RankTitle title, int total) {
        try {
            ServerScoreboard board = server.getScoreboard();
            String icon = NameIcons.get(player);
            boolean hidden = isHidden(player);
            GachaStore.PlayerData pd =
                    GachaStore.get(player.getUUID());
            // Premium echo title replaces the rank badge as the prefix
            boolean passTitle = pd.bpTitleOn && pd.bpCosmetics.contains("title_echo");
            // Echo halo gets its own team
            boolean halo = pd.bpHaloOn && pd.bpCosmetics.contains("halo_echo");
            // Staff title overrides the pass title and the rank badge
            String staff = (pd.staffTitleOn && pd.staffTitle != null
                    && NameIcons.STAFF.contains(pd.staffTitle)) ? pd.staffTitle : "";

            // Everything that changes the team's prefix or visibility is encoded in the name,
            // because a team is configured only when it is first created. For example Adept with
            // heart, the pass title and hidden gives "zs_adept_heart_bpt_h", and a staff title
            // replaces "_bpt" with "_st" plus the title.
            String teamName = "zs_" + title.name().toLowerCase(Locale.ROOT) + "_" + icon
                    + (!staff.isEmpty() ? "_st" + staff : (passTitle ? "_bpt" : ""))
                    + (halo ? "_halo" : "") + (hidden ? "_h" : "");
            PlayerTeam team = board.getPlayerTeam(teamName);
            if (team == null) {
                team = board.addPlayerTeam(teamName);
                if (hidden) {
                    // /hidename : nimi ei näy kellekään muulle kuin itselle
                    team.setNameTagVisibility(Team.Visibility.NEVER);
                }
                team.setPlayerPrefix(Component.literal(
                        NameIcons.glyph(icon) + " "
                                + (!staff.isEmpty() ? NameIcons.staffGlyph(staff)
                                : passTitle ? NameIcons.PASS_BADGE
                                : NameIcons.badgeGlyph(title)) + " ")
                        .withStyle(ChatFormatting.WHITE));
                // Teams here only group players by look, so members sharing a rank and icon can
                // still damage each other.
                team.setAllowFriendlyFire(true);
            }
            // A player can only be in one team, this either swaps us in or leaves the existing team in place
            PlayerTeam current = player.getTeam();
            // A team from outside this code is left alone, so that player shows no prefix, but the
            // below-name line is still written.
            if (current != null && !current.getName().startsWith("zs_")) {
                LanvanixSkills.LOGGER.info(
                        "Name tag: {} is already in team '{}' (from another mod/datapack), so no icon/title above the head",
                        player.getGameProfile().name(), current.getName());
            } else if (current != team) {
                board.addPlayerToTeam(player.getScoreboardName(), team);
            }

            // Below name: best skill
            Skill best = Skill.values()[0];
            // Starts at -1 so the first skill is taken even at level 0; the strict comparison
            // keeps the earliest skill when levels tie.
            int bestLevel = -1;
            for (Skill s : Skill.values()) {
                int l = SkillManager.getLevel(player, s);
                if (l > bestLevel) {
                    bestLevel = l;
                    best = s;
                }
            }
            Component below = Component.literal(NameIcons.skillGlyph(best.ordinal()) + " ")
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("Lv " + bestLevel + " " + best.displayName)
                            .withStyle(best.color))
                    .append(Component.literal("  ✦" + total).withStyle(ChatFormatting.GRAY));
            // The score value is the best level, while the text actually shown is this line with
            // the symbol, level, skill name and total.
            BelowName.set(board, player, bestLevel, below);
        } catch (Exception e) {
            // Any failure is only logged, so the caller's update still completes.
            LanvanixSkills.LOGGER.warn("Could not update name tag", e);
        }
    }

    /**
     * Sends the leaderboard to the client. If the client can't receive it and open is true,
     * the server-side ranks menu is opened instead.
     */
    public static void sendBoard(ServerPlayer player, boolean open) {
        load();
        // When the client cannot receive the payload and open is false, nothing is sent at all.
        if (!ServerPlayNetworking.canSend(player, RankSyncPayload.TYPE)) {
            // client without the payload: fall back to the server menu
            if (open) {
                ServerMenus.openRanks(player);
            }
            return;
        }
        // The first line, "me|" plus the requester's name, comes before the same unsorted
        // per-player lines that the file holds.
        StringBuilder sb = new StringBuilder("me|").append(player.getGameProfile().name()).append('\n');
        BOARD.forEach((name, levels) -> sb.append(name).append('|').append(join(levels)).append('\n'));
        ServerPlayNetworking.send(player, new RankSyncPayload(open, sb.toString()));
    }

    /** Sorted leaderboard (highest total first). */
    public static List<Map.Entry<String, int[]>> sorted() {
        load();
        // Copied into a new list so that sorting leaves BOARD's order untouched; equal totals keep
        // insertion order because List.sort is stable.
        List<Map.Entry<String, int[]>> list = new ArrayList<>(BOARD.entrySet());
        list.sort((a, b) -> Integer.compare(total(b.getValue()), total(a.getValue())));
        return list;
    }

    private static void sendChatBoard(ServerPlayer player) {
        List<Map.Entry<String, int[]>> list = new ArrayList<>(BOARD.entrySet());
        list.sort((a, b) -> Integer.compare(total(b.getValue()), total(a.getValue())));
        player.sendSystemMessage(Component.literal("★ Top players ★")
                .withStyle(ChatFormatting.GOLD));
        // Shows at most ten rows, and each title is computed from the stored total rather than the
        // player's live levels.
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            int t = total(list.get(i).getValue());
            RankTitle title = RankTitle.forTotal(t);
            player.sendSystemMessage(Component.literal(" #" + (i + 1) + " ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(list.get(i).getKey()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + t + " levels  ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(title.displayName).withStyle(title.color)));
        }
    }
}
