/*
 * Keeps a small social graph in three in-memory maps keyed by UUID strings. seen holds appearance
 * snapshots, recs holds each player's friends, pending requests and unread counts, and chats holds
 * message histories keyed by an order-independent pair key. The maps are loaded from JSON when the
 * server starts. They are written back every 200 ticks if something is dirty, and again when the
 * server stops. Client requests enter through action, which parses the op string and dispatches to
 * handlers. Every handler mutates both players' records symmetrically, sets dirty and answers with
 * JSON payloads through Gacha.send. Join and disconnect refresh the joining or leaving player's
 * snapshot, and a join also tells online friends.
 */
package com.lanvanix.skills.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanvanix.skills.Skill;
import com.lanvanix.skills.SkillManager;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.quest.Quests;
import com.lanvanix.skills.rank.NameIcons;
import com.lanvanix.skills.rank.RankTitle;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Friends — a lightweight social graph the in-game UI leans on: a directory
 * of seen players, friend requests, and small chats (DMs).
 *
 * Persistence: world/ziellskills/friends/{seen,friends,chats}.json — debounced
 * saves + a save on server stop; chat history capped at the last 80
 * messages per pair.
 *
 * Appearance (rank badge glyph, rank title + color, name icon glyph,
 * evolution-quest rank, title + color) is snapshotted server-side into the
 * "seen" directory whenever a player is remembered.
 *
 * Actions ("<op>[:<arg>[:<rest>]]"):
 *   open            → friends
 *   search:<query>  → friend_search
 *   add:<uuid>      → request (or accept if they already asked) + toast + list refresh
 *   accept:<uuid> / deny:<uuid> / cancel:<uuid> / remove:<uuid>
 *   chat:<uuid>     → friend_chat (history)
 *   msg:<uuid>:<text> → friend_chat for the sender + friend_msg for an online recipient
 * Replies: friend_toast {ok,msg}; friends {friends,incoming,outgoing,me};
 * friend_search {query,results}; friend_chat {with, msgs:[{me,text,at}]};
 * friend_msg {from, text, at}.
 *
 * Caps: 100 friends per player, 80-message history per pair, ≤200-char
 * messages with control codes and §-formatting stripped.
 */
public final class Friends {
    private Friends() {}

    /**
     * Pretty printing only affects the on-disk JSON layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Checked in add against the requester's own friend list, and in accept against both lists.
     */
    private static final int MAX_FRIENDS = 100;
    private static final int MAX_HISTORY = 80;
    private static final int MAX_TEXT = 200;
    /**
     * Null before the server starts and after it stops; save, online and action all return early
     * while it is null.
     */
    private static MinecraftServer server;

    /** Last-known rich profile of a player (everything the UI renders). */
    public static class Seen {
        public String name = "";
        /** Badge glyph: staff title, pass title, or rank badge. */
        public String badge = "";
        public String title = "";
        public int titleColor = 0xFFFFFF;
        /** Glyph of the equipped name icon (NameIcons). */
        public String icon = "";
        /** Evolution-quest rank, its title + color. */
        public int evRank = 0;
        public String evTitle = "";
        public int evColor = 0xFFFFFF;
        /**
         * Wall-clock milliseconds of the latest snapshot.
         */
        public long last;
    }

    /**
     * Lists may come back null from older JSON; rec() repairs them before use.
     */
    public static class Rec {
        public List<String> friends  = new ArrayList<>();
        public List<String> incoming = new ArrayList<>();   // requests waiting on me
        public List<String> outgoing = new ArrayList<>();   // requests I sent
        /** Unread DMs per friend (reset when the chat is opened). */
        public Map<String, Integer> unread = new HashMap<>();
    }

    public static class Msg {
        public String from;
        public String text;
        public long at;
        /**
         * No-argument constructor lets Gson build instances when reading chats.json.
         */
        Msg() {}
        Msg(String from, String text, long at) { this.from = from; this.text = text; this.at = at; }
    }

    /**
     * All three maps are replaced wholesale by load().
     */
    private static Map<String, Seen> seen = new HashMap<>();
    private static Map<String, Rec> recs = new HashMap<>();
    private static Map<String, List<Msg>> chats = new HashMap<>();   // pairKey -> history
    private static boolean dirty;
    /**
     * Counts this class's own ticks; only used to space out saves.
     */
    private static int tick;

    public static void init() {
        // The server must be stored first because dir() reads the world path from it.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; load(); });
        // save runs before the server is cleared, since save does nothing once it is null.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> { save(); server = null; });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // At 20 ticks per second, 200 ticks is about ten seconds between saves, and a save
            // happens only if something changed.
            if (++tick % 200 == 0 && dirty) save();     // debounce ~10s
        });
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> {
            ServerPlayer p = h.getPlayer();
            // Snapshot first, so friends' cards already show the newest appearance.
            remember(p);
            Rec r = rec(p.getUUID().toString());
            // Total unread across all friends, e.g. {A:2, B:1} gives 3.
            int unread = r.unread.values().stream().mapToInt(Integer::intValue).sum();
            // With 3 unread and 1 request the line reads "3 new messages · 1 friend request
            // (press I, or ESC → ♥)"; with neither, nothing is sent.
            if (unread > 0 || !r.incoming.isEmpty()) {
                p.sendSystemMessage(Component.literal("♥ ")
                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(
                        (unread > 0 ? unread + " new message" + (unread > 1 ? "s" : "") : "")
                        + (unread > 0 && !r.incoming.isEmpty() ? " · " : "")
                        + (!r.incoming.isEmpty() ? r.incoming.size() + " friend request"
                            + (r.incoming.size() > 1 ? "s" : "") : "")
                        + "  (press I, or ESC → ♥)")
                        .withStyle(ChatFormatting.WHITE)));
            }
            // Tell any online friends that they just logged in.
            for (String f : r.friends) {
                // Offline friends are skipped; online ones get an action-bar overlay rather than a
                // chat line.
                ServerPlayer fp = online(f);
                if (fp != null) fp.sendOverlayMessage(Component.literal(
                    "♥ " + p.getGameProfile().name() + " is online")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        });
        // Capture changed appearance (title/icon/level) the moment someone leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> remember(h.getPlayer()));
    }

    // ---------------- persistence ----------------

    private static Path dir() {
        return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("friends");
    }

    private static void load() {
        // The anonymous TypeToken subclasses keep the generic map types, so Gson builds Seen, Rec
        // and Msg objects instead of plain maps.
        seen = read("seen.json", new TypeToken<HashMap<String, Seen>>() {}.getType(), new HashMap<>());
        recs = read("friends.json", new TypeToken<HashMap<String, Rec>>() {}.getType(), new HashMap<>());
        chats = read("chats.json", new TypeToken<HashMap<String, List<Msg>>>() {}.getType(), new HashMap<>());
    }

    /**
     * A missing file, JSON that parses to null, or any read or parse exception all yield the
     * supplied default; exceptions are also logged, and an unreadable file is first copied aside
     * so a later save does not erase its contents.
     */
    private static <T> T read(String file, Type type, T def) {
        try {
            Path p = dir().resolve(file);
            if (!Files.exists(p)) return def;
            T t = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), type);
            return t == null ? def : t;
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not read friends/" + file, e);
            try {
                Path p = dir().resolve(file);
                Files.copy(p, p.resolveSibling(file + "." + System.currentTimeMillis() + ".unreadable"),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
            return def;
        }
    }

    private static void save() {
        if (server == null) return;
        // Cleared before writing; a write that fails is only logged and is retried on the next
        // dirty save.
        dirty = false;
        write("seen.json", seen);
        write("friends.json", recs);
        write("chats.json", chats);
    }

    private static void write(String file, Object v) {
        try {
            Path p = dir().resolve(file);
            Files.createDirectories(p.getParent());
            // Writes to a sibling .tmp file and then moves it over the target. A crash during the
            // write then damages only the temp file and leaves the previous file in place.
            Path tmp = p.resolveSibling(file + ".tmp");
            Files.writeString(tmp, GSON.toJson(v), StandardCharsets.UTF_8);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not save friends/" + file, e);
        }
    }

    // ---------------- model helpers ----------------

    private static Rec rec(String id) {
        // Any lookup creates an empty record for an unknown id. The null repairs cover records
        // loaded from JSON that lack a list or map.
        Rec r = recs.computeIfAbsent(id, k -> new Rec());
        if (r.friends == null) r.friends = new ArrayList<>();
        if (r.incoming == null) r.incoming = new ArrayList<>();
        if (r.outgoing == null) r.outgoing = new ArrayList<>();
        if (r.unread == null) r.unread = new HashMap<>();
        return r;
    }

    private static ServerPlayer online(String id) {
        if (server == null) return null;
        // A malformed id makes UUID.fromString throw, and that is treated like an offline player.
        try { return server.getPlayerList().getPlayer(UUID.fromString(id)); }
        catch (Exception e) { return null; }
    }

    /** Snapshot a player's current rich appearance into the directory. */
    private static void remember(ServerPlayer p) {
        // Badge priority: the staff glyph if a staff title is enabled. Otherwise the fixed pass
        // glyph when the battle-pass title is on and title_echo is owned. Otherwise the badge for
        // the rank from total skill level.
        Seen s = seen.computeIfAbsent(p.getUUID().toString(), k -> new Seen());
        s.name = p.getGameProfile().name();
        int total = 0;
        // Total is the sum of levels across every skill, e.g. levels 10, 5 and 0 give 15, which is
        // passed to RankTitle.forTotal.
        for (Skill sk : Skill.values()) total += SkillManager.getLevel(p, sk);
        RankTitle rt = RankTitle.forTotal(total);
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        String staff = (d.staffTitleOn && d.staffTitle != null) ? NameIcons.staffGlyph(d.staffTitle) : "";
        boolean pass = d.bpTitleOn && d.bpCosmetics.contains("title_echo");
        s.badge = !staff.isEmpty() ? staff : (pass ? "\ue040" : NameIcons.badgeGlyph(rt));
        s.title = rt.displayName;
        // Masks off the alpha byte of the ARGB value, e.g. 0xFF55AAFF becomes 0x55AAFF.
        s.titleColor = rt.argb & 0xFFFFFF;
        s.icon = NameIcons.glyph(NameIcons.get(p));
        s.evRank = Quests.rank(d.evExp);
        s.evTitle = Quests.title(s.evRank);
        Integer c = Quests.rgb(Quests.titleColor(s.evRank));
        // A null colour lookup falls back to white.
        s.evColor = c == null ? 0xFFFFFF : c;
        s.last = System.currentTimeMillis();
        dirty = true;
    }

    /** The full card for one player, tailored to this viewer. */
    private static JsonObject card(String id, String viewer) {
        ServerPlayer op = online(id);
        // Online players are re-snapshotted each time their card is built. For an id with no
        // snapshot, a blank Seen supplies the fields and nothing is stored.
        if (op != null) remember(op);                 // always fresh while online
        Seen s = seen.getOrDefault(id, new Seen());
        JsonObject o = new JsonObject();
        o.addProperty("uuid", id);
        o.addProperty("name", s.name);
        o.addProperty("online", op != null);
        o.addProperty("badge", s.badge);
        o.addProperty("title", s.title);
        o.addProperty("titleColor", s.titleColor);
        o.addProperty("icon", s.icon);
        o.addProperty("evRank", s.evRank);
        o.addProperty("evTitle", s.evTitle);
        o.addProperty("evColor", s.evColor);
        o.addProperty("last", s.last);
        // With a viewer, the card also gets the relation state and that viewer's unread count from
        // this player.
        if (viewer != null) {
            Rec r = rec(viewer);
            // Checked in this order: self, friend, request sent, request received, none.
            String state = id.equals(viewer) ? "me"
                : r.friends.contains(id) ? "friend"
                : r.outgoing.contains(id) ? "sent"
                : r.incoming.contains(id) ? "incoming" : "none";
            o.addProperty("state", state);
            o.addProperty("unread", r.unread.getOrDefault(id, 0));
        }
        return o;
    }

    // ---------------- actions ----------------

    public static void action(ServerPlayer p, String a) {
        if (server == null) return;
        String me = p.getUUID().toString();
        remember(p);
        // A limit of 3 keeps colons inside the message text, e.g. "msg:<uuid>:hi: there" gives
        // rest "hi: there".
        String[] w = a.split(":", 3);
        String cmd = w[0];
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (cmd) {
            case "open" -> sendList(p);
            // Takes everything after the 7 characters of "search:" instead of arg, so a query may
            // contain colons; a bare "search" searches for "".
            case "search" -> search(p, a.length() > 7 ? a.substring(7) : "");
            case "add" -> add(p, arg);
            case "accept" -> accept(p, arg);
            // Clears the request on both sides and refreshes only the caller's list, with no
            // toast.
            case "deny" -> {
                Rec r = rec(me);
                r.incoming.remove(arg);
                if (recs.containsKey(arg)) rec(arg).outgoing.remove(me);
                dirty = true;
                sendList(p);
            }
            case "cancel" -> {
                Rec r = rec(me);
                r.outgoing.remove(arg);
                if (recs.containsKey(arg)) rec(arg).incoming.remove(me);
                dirty = true;
                sendList(p);
            }
            // Drops the friendship on both sides and refreshes both lists if the other player is
            // online; the chat history in chats is left in place.
            case "remove" -> {
                rec(me).friends.remove(arg);
                if (recs.containsKey(arg)) rec(arg).friends.remove(me);
                dirty = true;
                toast(p, "Removed from your friends", true);
                sendList(p);
                ServerPlayer o = online(arg);
                if (o != null) sendList(o);
            }
            case "chat" -> sendChat(p, arg);
            case "msg" -> message(p, arg, rest);
            // Unknown ops are ignored silently.
            default -> {}
        }
    }

    private static void toast(ServerPlayer p, String text, boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("msg", text);
        Gacha.send(p, "friend_toast", o.toString());
    }

    /** The viewer's whole social panel in one payload. */
    private static void sendList(ServerPlayer p) {
        String me = p.getUUID().toString();
        Rec r = rec(me);
        JsonObject o = new JsonObject();
        JsonArray f = new JsonArray(), in = new JsonArray(), out = new JsonArray();
        // Online friends first, then by name.
        List<String> sorted = new ArrayList<>(r.friends);
        // false sorts before true, so online friends come first. online() is re-evaluated on every
        // comparison.
        sorted.sort(Comparator.<String, Boolean>comparing(id -> online(id) == null)
            .thenComparing(id -> seen.getOrDefault(id, new Seen()).name.toLowerCase()));
        for (String id : sorted) f.add(card(id, me));
        for (String id : r.incoming) in.add(card(id, me));
        for (String id : r.outgoing) out.add(card(id, me));
        o.add("friends", f);
        o.add("incoming", in);
        o.add("outgoing", out);
        o.add("me", card(me, me));
        Gacha.send(p, "friends", o.toString());
    }

    private static String norm(String name) {
        // Lowercases, trims, strips leading non-alphanumeric characters and turns spaces into
        // underscores, e.g. "  #Steve Two" becomes "steve_two".
        String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        while (!s.isEmpty() && !Character.isLetterOrDigit(s.charAt(0))) s = s.substring(1);
        return s.replace(" ", "_");
    }

    private static void search(ServerPlayer p, String q) {
        String n = norm(q);
        String me = p.getUUID().toString();
        JsonObject o = new JsonObject();
        JsonArray res = new JsonArray();
        o.addProperty("query", q);
        // Queries shorter than 2 characters after normalizing still get a reply, with an empty
        // result list.
        if (n.length() >= 2) {
            // Fold in everyone online right now so the roster is complete.
            for (ServerPlayer op : server.getPlayerList().getPlayers()) remember(op);
            List<Map.Entry<String, Seen>> hits = new ArrayList<>();
            for (Map.Entry<String, Seen> e : seen.entrySet()) {
                String sn = norm(e.getValue().name);
                // Substring match on normalized names, so "ali" hits "Ali", "Alice" and "Natalie".
                if (sn.contains(n)) hits.add(e);
            }
            // Exact matches first; then online first; then shorter names first.
            hits.sort(Comparator.<Map.Entry<String, Seen>, Boolean>comparing(
                    hit -> !norm(hit.getValue().name).equals(n))
                .thenComparing(hit -> online(hit.getKey()) == null)
                .thenComparing(hit -> hit.getValue().name.length()));
            // At most 8 results are returned.
            for (int i = 0; i < Math.min(8, hits.size()); i++)
                res.add(card(hits.get(i).getKey(), me));
        }
        o.add("results", res);
        Gacha.send(p, "friend_search", o.toString());
    }

    private static void add(ServerPlayer p, String id) {
        String me = p.getUUID().toString();
        // Only players already in the seen directory can be requested, and never yourself.
        if (id.equals(me) || !seen.containsKey(id)) {
            toast(p, "Player not found", false);
            return;
        }
        Rec r = rec(me);
        Rec t = rec(id);
        String name = seen.get(id).name;
        if (r.friends.contains(id)) { toast(p, name + " is already your friend", true); return; }
        // If the target has already asked the caller, adding accepts their request instead of
        // sending a new one.
        if (r.incoming.contains(id)) { accept(p, id); return; }       // they asked me → accept
        if (r.friends.size() >= MAX_FRIENDS) { toast(p, "Your friend list is full (" + MAX_FRIENDS + ")", false); return; }
        // Guarded adds keep repeated requests from creating duplicate entries.
        if (!r.outgoing.contains(id)) r.outgoing.add(id);
        if (!t.incoming.contains(me)) t.incoming.add(me);
        dirty = true;
        toast(p, "Friend request sent to " + name, true);
        sendList(p);
        ServerPlayer o = online(id);
        if (o != null) {
            o.sendSystemMessage(Component.literal("♥ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(p.getGameProfile().name()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" wants to be your friend! Open ESC → ♥ Friends → Requests")
                    .withStyle(ChatFormatting.GRAY)));
            o.level().playSound(null, o.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    private static void accept(ServerPlayer p, String id) {
        String me = p.getUUID().toString();
        Rec r = rec(me);
        if (!r.incoming.contains(id) && !recs.containsKey(id)) { sendList(p); return; }
        Rec t = rec(id);
        // Proceeds if either side still records the request; otherwise it only refreshes the
        // caller's list.
        if (!r.incoming.contains(id) && !t.outgoing.contains(me)) { sendList(p); return; }
        if (!r.friends.contains(id) && r.friends.size() >= MAX_FRIENDS) { toast(p, "Your friend list is full (" + MAX_FRIENDS + ")", false); return; }
        if (!t.friends.contains(me) && t.friends.size() >= MAX_FRIENDS) { toast(p, "Their friend list is full (" + MAX_FRIENDS + ")", false); return; }
        // Removes requests in both directions, so a crossed pair of requests does not linger after
        // acceptance.
        r.incoming.remove(id);
        t.outgoing.remove(me);
        r.outgoing.remove(id);
        t.incoming.remove(me);
        if (!r.friends.contains(id)) r.friends.add(id);
        if (!t.friends.contains(me)) t.friends.add(me);
        dirty = true;
        // An unknown id gives an empty name in the toast.
        String name = seen.getOrDefault(id, new Seen()).name;
        toast(p, "You and " + name + " are now friends ♥", true);
        sendList(p);
        ServerPlayer o = online(id);
        if (o != null) {
            o.sendSystemMessage(Component.literal("♥ " + p.getGameProfile().name()
                + " accepted your friend request!").withStyle(ChatFormatting.LIGHT_PURPLE));
            sendList(o);
        }
    }

    private static String pair(String a, String b) {
        // Lexicographic order makes both directions share one key, e.g. pair("b","a") and
        // pair("a","b") are both "a|b".
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static void sendChat(ServerPlayer p, String id) {
        String me = p.getUUID().toString();
        Rec r = rec(me);
        if (!r.friends.contains(id)) { toast(p, "You can only chat with friends", false); return; }
        // Opening the chat clears the caller's unread count for this friend.
        r.unread.remove(id);
        dirty = true;
        JsonObject o = new JsonObject();
        o.add("with", card(id, me));
        JsonArray arr = new JsonArray();
        // A pair with no history sends an empty list.
        for (Msg m : chats.getOrDefault(pair(me, id), List.of())) {
            JsonObject j = new JsonObject();
            // me is true when the viewer wrote the message, so the same history renders
            // differently for each side.
            j.addProperty("me", me.equals(m.from));
            j.addProperty("text", m.text);
            j.addProperty("at", m.at);
            arr.add(j);
        }
        o.add("msgs", arr);
        Gacha.send(p, "friend_chat", o.toString());
    }

    private static void message(ServerPlayer p, String id, String text) {
        String me = p.getUUID().toString();
        if (!rec(me).friends.contains(id)) { toast(p, "You can only chat with friends", false); return; }
        // Strips control characters and § codes, then trims. Text that is empty after this is
        // dropped with no reply.
        String t = text == null ? "" : text.replaceAll("[\\p{Cntrl}§]", "").trim();
        if (t.isEmpty()) return;
        // Truncation happens after cleaning, so the stored text is at most 200 characters.
        if (t.length() > MAX_TEXT) t = t.substring(0, MAX_TEXT);
        long now = System.currentTimeMillis();
        List<Msg> h = chats.computeIfAbsent(pair(me, id), k -> new ArrayList<>());
        h.add(new Msg(me, t, now));
        while (h.size() > MAX_HISTORY) h.remove(0);
        dirty = true;
        // Sends the whole updated history back to the sender through the same path as opening the
        // chat.
        sendChat(p, id);                                    // echo to the sender
        ServerPlayer o = online(id);
        Rec tr = rec(id);
        // An offline recipient only gets an unread increment. An online one gets the live message
        // and also an increment, which stays until they open this chat.
        if (o == null) { tr.unread.merge(me, 1, Integer::sum); return; }
        JsonObject j = new JsonObject();
        // The sender's card is built with the recipient as viewer, so its state and unread count
        // are from the recipient's side.
        j.add("from", card(me, id));
        j.addProperty("text", t);
        j.addProperty("at", now);
        Gacha.send(o, "friend_msg", j.toString());
        tr.unread.merge(me, 1, Integer::sum);
        o.level().playSound(null, o.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.PLAYERS, 0.5f, 1.6f);
    }
}
