/*
 * Keeps a per-name female/male mark, decides from it whether a player may use /bot, and serves the
 * /gender command that reads and changes marks. Marks, admins and the unmarked setting are loaded
 * from the config folder as soon as init runs. The set of known names is filled when the server
 * starts from usercache.json and players_seen.txt, and it grows as players join. Every map is
 * keyed by lowercased name, while SEEN keeps the display spelling as its value. Each mark change
 * rewrites genders.txt at once and resends the command tree to the affected online player, so /bot
 * appears or vanishes for them.
 */
package com.lanvanix.skills.social;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanvanix.skills.LanvanixSkills;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional community gender marks and the permission gate for /bot.
 *
 * <p>/gender works on <b>names</b>, so offline players can be marked too.
 * Names are collected from the server's own usercache.json plus anyone who
 * joins. If a name is spelled differently from the in-game name, a mark on
 * the wrong name simply has no effect - run /gender again with the exact name.</p>
 *
 * <p>Female may use /bot, male may not, others decide via unmarkedCanUseBot.
 * The /gender command itself is gated by a whitelist that is deliberately
 * separate from OP: being an operator does not mean you may assign genders.</p>
 */
public final class Gender {
    /**
     * Holds only static members; the private constructor stops instances.
     */
    private Gender() {}

    public enum Kind { FEMALE, MALE }

    /**
     * Maps a lowercased name to its mark, and a missing key means unmarked. The LinkedHashMap
     * writes genders.txt back in the order entries were first added.
     */
    private static final Map<String, Kind> MARKS = new LinkedHashMap<>();
    /**
     * Holds lowercased names from genderAdmins, checked with contains, so duplicates are harmless.
     */
    private static final List<String> ADMINS = new ArrayList<>();
    /** Lowercase name -> display name; every player who has ever joined. */
    private static final Map<String, String> SEEN = new TreeMap<>();
    /**
     * Number of names shown per page of /gender list and /gender unmarked.
     */
    private static final int PAGE = 12;

    /**
     * Set only by load; it is true only when gender.properties says true, in any case.
     */
    private static boolean unmarkedCanUseBot = false;
    /**
     * Stays null until SERVER_STARTED fires; while it is null, set skips the command-tree resend.
     */
    private static MinecraftServer server;

    /**
     * Meant to be called once at mod startup. Marks and config are read immediately, while the
     * name set waits for server start, when usercache.json is read.
     */
    public static void init() {
        load();
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            loadSeen();
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            String n = handler.getPlayer().getGameProfile().name();
            // Because put returns the previous value, the file is rewritten only for a brand-new
            // name. A known name with new capitalisation updates the display spelling in memory
            // only.
            if (SEEN.put(n.toLowerCase(Locale.ROOT), n) == null) saveSeen();
        });

        // The bare /gender has no requires, so any player can check their own mark. The list,
        // unmarked and player branches each need canManage.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("gender")
                        // Everyone may check their own mark.
                        .executes(ctx -> {
                            // Makes the bare command fail for the console, since it has no player
                            // and no mark.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            Kind k = of(p);
                            p.sendSystemMessage(Component.literal("Your mark: "
                                    + (k == null ? "not set" : k.name().toLowerCase(Locale.ROOT))
                                    + "   Bot: " + (botAllowed(p) ? "allowed" : "not allowed"))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                            return 1;
                        })
                        // Only the whitelisted group gets past here - *not* OP.
                        .then(Commands.literal("list")
                                .requires(Gender::canManage)
                                .executes(ctx -> list(ctx.getSource(), 1, false))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> list(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"), false))))
                        .then(Commands.literal("unmarked")
                                .requires(Gender::canManage)
                                .executes(ctx -> list(ctx.getSource(), 1, true))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> list(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"), true))))
                        // Names: offline players can be marked too.
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(Gender::canManage)
                                .suggests((ctx, b) -> {
                                    // Suggests every known display name, not only online ones,
                                    // since offline players can be marked.
                                    for (String n : SEEN.values()) b.suggest(n);
                                    return b.buildFuture();
                                })
                                .then(Commands.literal("female")
                                        .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "player"), Kind.FEMALE)))
                                .then(Commands.literal("male")
                                        .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "player"), Kind.MALE)))
                                .then(Commands.literal("clear")
                                        .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "player"), null))))));
    }

    /**
     * Looks up the lowercased profile name, matching how set and load store their keys.
     */
    public static Kind of(ServerPlayer p) {
        return MARKS.get(p.getGameProfile().name().toLowerCase(Locale.ROOT));
    }

    /** May this player use /bot? Female: yes. Male: no. Unmarked: per config. */
    public static boolean botAllowed(ServerPlayer p) {
        Kind k = of(p);
        if (k == Kind.FEMALE) return true;
        if (k == Kind.MALE) return false;
        return unmarkedCanUseBot;
    }

    /** Same decision by player name. */
    public static boolean botAllowed(String name) {
        // Gives the same decision as the player overload but takes a raw name, so set can report
        // the result for offline names.
        Kind k = MARKS.get(name.toLowerCase(Locale.ROOT));
        if (k == Kind.FEMALE) return true;
        if (k == Kind.MALE) return false;
        return unmarkedCanUseBot;
    }

    /** The server console always sees /bot; players only if they are allowed to use it. */
    public static boolean botCommandVisible(CommandSourceStack src) {
        // A null player means a non-player source such as the console, which short-circuits to
        // true.
        ServerPlayer p = src.getPlayer();
        return p == null || botAllowed(p);
    }

    /**
     * Who may set marks: the server console, or players listed in genderAdmins
     * in gender.properties. Being OP alone is not enough.
     */
    private static boolean canManage(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        // A non-player source, such as the console, is always allowed.
        if (p == null) return true;
        return ADMINS.contains(p.getGameProfile().name().toLowerCase(Locale.ROOT));
    }

    private static int set(CommandSourceStack src, String name, Kind k) {
        // Lowercasing makes "Alice" and "alice" hit the same entry, while the reply still echoes
        // the name as typed.
        String key = name.toLowerCase(Locale.ROOT);
        // The clear literal passes null and removes the entry. Clearing an unmarked name still
        // rewrites the file.
        if (k == null) MARKS.remove(key);
        else MARKS.put(key, k);
        save();
        src.sendSuccess(() -> Component.literal(name + " is now "
                + (k == null ? "not marked" : k.name().toLowerCase(Locale.ROOT))
                + " (bot " + (botAllowed(name) ? "allowed" : "not allowed") + ")"), true);
        // Resend the command tree so the player's /bot visibility updates.
        if (server != null) {
            // getPlayerByName finds online players only, so offline names skip the resend.
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p != null) server.getCommands().sendCommands(p);
        }
        return 1;
    }

    /** The player list, so you no longer have to know the exact spelling by heart. */
    private static int list(CommandSourceStack src, int page, boolean onlyUnmarked) {
        // Walks SEEN in its sorted key order; in unmarked mode, it skips every key that has a
        // mark.
        List<String> names = new ArrayList<>();
        for (var e : SEEN.entrySet()) {
            if (onlyUnmarked && MARKS.containsKey(e.getKey())) continue;
            names.add(e.getValue());
        }
        // Marked names that were never seen must show too, otherwise you lose
        // track of what you set.
        for (String k : MARKS.keySet())
            if (!onlyUnmarked && !SEEN.containsKey(k)) names.add(k);

        // Uses ceiling division with a floor of one page: 25 names give (25+11)/12 = 3 pages, and
        // 0 names give 1.
        int pages = Math.max(1, (names.size() + PAGE - 1) / PAGE);
        // A page past the end is clamped to the last page; the argument type already rejects
        // values below 1.
        page = Math.min(page, pages);

        int f = 0, m = 0;
        // Counts every mark, including names never seen, and any mark that isn't FEMALE is counted
        // as male.
        for (Kind k : MARKS.values()) { if (k == Kind.FEMALE) f++; else m++; }
        // The seen count is SEEN's size, regardless of the filter or page.
        final String head = "── Players (" + SEEN.size() + " seen, "
                + f + " female, " + m + " male) ──";
        src.sendSuccess(() -> Component.literal(head).withStyle(ChatFormatting.LIGHT_PURPLE), false);

        if (names.isEmpty()) {
            src.sendSuccess(() -> Component.literal(onlyUnmarked ? "Everyone is marked ✔"
                    : "Nobody has joined yet.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        // The console can't click, so it gets no buttons and a typed hint in the footer instead.
        boolean console = src.getPlayer() == null;
        // Takes the slice for the page: page 2 covers indices 12 through 23, capped at the list
        // size.
        for (int i = (page - 1) * PAGE; i < Math.min(names.size(), page * PAGE); i++) {
            String n = names.get(i);
            // Lowercases before the lookup because the list holds display spellings, or lowercase
            // keys for names never seen.
            Kind k = MARKS.get(n.toLowerCase(Locale.ROOT));
            MutableComponent line = Component.literal(n + "  ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(k == null ? "—  "
                            : k == Kind.FEMALE ? "♀ female  " : "♂ male  ")
                            .withStyle(k == null ? ChatFormatting.DARK_GRAY
                                    : k == Kind.FEMALE ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
            if (!console) {
                line.append(button("[♀]", "/gender " + n + " female", ChatFormatting.LIGHT_PURPLE))
                     .append(Component.literal(" "))
                     .append(button("[♂]", "/gender " + n + " male", ChatFormatting.AQUA))
                     .append(Component.literal(" "))
                     .append(button("[✕]", "/gender " + n + " clear", ChatFormatting.GRAY));
            }
            // Copies the line into an effectively final local so the lambda can capture it.
            MutableComponent fin = line;
            src.sendSuccess(() -> fin, false);
        }

        // Page was reassigned by the clamp, so it is copied for the same lambda-capture reason.
        final int pg = page;
        // The nav buttons rerun whichever subcommand produced this listing, keeping the filter
        // when paging.
        String cmd = onlyUnmarked ? "/gender unmarked " : "/gender list ";
        MutableComponent nav = Component.literal("Page " + pg + "/" + pages + "  ")
                .withStyle(ChatFormatting.GRAY);
        // Shows back only from page 2 on and next only before the last page, each pointing to the
        // neighbouring page number.
        if (pg > 1) nav.append(button("[◀ back]", cmd + (pg - 1), ChatFormatting.YELLOW)).append(Component.literal(" "));
        if (pg < pages) nav.append(button("[next ▶]", cmd + (pg + 1), ChatFormatting.YELLOW));
        if (console) nav.append(Component.literal("  (type: gender <name> female|male)"));
        src.sendSuccess(() -> nav, false);
        return 1;
    }

    /**
     * Builds chat text that runs the given command as the clicking player, so the canManage
     * requirement is still checked.
     */
    private static MutableComponent button(String text, String command, ChatFormatting color) {
        return Component.literal(text).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent.RunCommand(command)));
    }

    // ---- Player collection ----

    /** Reads the "name" fields of the server's usercache.json with a regex
     *  instead of a JSON library, plus our own players_seen.txt. */
    private static void loadSeen() {
        // Any failure is logged and leaves SEEN with whatever it already held.
        try {
            Path cache = FabricLoader.getInstance().getGameDir().resolve("usercache.json");
            if (Files.exists(cache)) {
                // Matches every "name": "..." pair anywhere in the text; putIfAbsent keeps the
                // first spelling found for each lowercase key.
                Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(Files.readString(cache));
                while (m.find()) SEEN.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
            }
            // This file is read after the cache, so the cache's spelling wins for a name found in
            // both.
            Path own = dir().resolve("players_seen.txt");
            if (Files.exists(own))
                for (String n : Files.readAllLines(own))
                    if (!n.isBlank()) SEEN.putIfAbsent(n.trim().toLowerCase(Locale.ROOT), n.trim());
            // Writes the merged set back, so players_seen.txt also gains the names from
            // usercache.json.
            saveSeen();
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read the player list: {}", e.toString());
        }
    }

    /**
     * Rewrites the whole file with one display name per line in key order; any write error is
     * silently dropped.
     */
    private static void saveSeen() {
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("players_seen.txt"), String.join("\n", SEEN.values()) + "\n");
        } catch (Exception ignored) {}
    }

    // ---- Loading / saving ----

    private static Path dir() { return FabricLoader.getInstance().getConfigDir().resolve("ziellskills"); }

    /**
     * Clears both collections first, so the result reflects only what the files hold.
     */
    private static void load() {
        MARKS.clear();
        ADMINS.clear();
        try {
            Path f = dir().resolve("genders.txt");
            // Only lines with an = after at least one character and not starting with # are read.
            if (Files.exists(f)) for (String line : Files.readAllLines(f)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    String v = line.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                    // Only the first letter of the value counts: "f" or "Female" give FEMALE,
                    // "m..." gives MALE, and anything else is skipped.
                    Kind k = v.startsWith("f") ? Kind.FEMALE : v.startsWith("m") ? Kind.MALE : null;
                    if (k != null) MARKS.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), k);
                }
            }
            // A missing file leaves Properties empty, so the defaults apply: no admins and
            // unmarked players denied.
            Path c = dir().resolve("gender.properties");
            Properties pr = new Properties();
            if (Files.exists(c)) try (BufferedReader in = Files.newBufferedReader(c)) { pr.load(in); }
            // Splitting an empty string yields one blank entry, which the isBlank check drops.
            for (String n : pr.getProperty("genderAdmins", "").split(","))
                if (!n.isBlank()) ADMINS.add(n.trim().toLowerCase(Locale.ROOT));
            unmarkedCanUseBot = pr.getProperty("unmarkedCanUseBot", "false").trim().equalsIgnoreCase("true");
            // Write the config back so every option shows up in the file.
            Files.createDirectories(dir());
            // Rewrites the whole file with normalised values, with admins lowercased and trimmed
            // and the flag as true or false. Any other lines in the file are replaced.
            Files.writeString(c, String.join("\n",
                    "# Who may use /gender <player> female|male (comma separated player names). OP alone is not enough.",
                    "# The server console can always use it.",
                    "genderAdmins=" + String.join(",", ADMINS),
                    "# Can players without a mark use /bot?",
                    "unmarkedCanUseBot=" + unmarkedCanUseBot, ""));
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read gender files: {}", e.toString());
            try { Path p = dir().resolve("genders.txt"); Files.copy(p, p.resolveSibling("genders.txt.broken-" + System.currentTimeMillis())); } catch (Exception ignored) {}
        }
    }

    /**
     * Rewrites genders.txt in full, starting with a # header line that load skips. Each entry is a
     * lowercase name with "female" or "male", which load reads back by first letter.
     */
    private static void save() {
        try {
            Files.createDirectories(dir());
            StringBuilder sb = new StringBuilder("# player name = female / male\n");
            MARKS.forEach((n, k) -> sb.append(n).append('=').append(k.name().toLowerCase(Locale.ROOT)).append('\n'));
            Files.writeString(dir().resolve("genders.txt"), sb.toString());
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not save genders.txt: {}", e.toString());
        }
    }
}
