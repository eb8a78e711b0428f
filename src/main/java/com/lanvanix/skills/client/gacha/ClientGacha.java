/*
 * Keeps a client-side copy of the player's gacha wallet, pity counters, worn skins, ownership,
 * battle-pass flags and constellation levels as static fields, which read() overwrites from each
 * "sync" or "open:" packet. init() registers a receiver that parses each packet's JSON and
 * dispatches on its kind: it calls read(), opens or updates a screen, or forwards the packet to
 * another client handler. A one-time "pg:hello" action goes out on join, or on the first packet if
 * the channel was not yet available. Disconnect clears known, the hello flag and ownership, so the
 * next session starts stale until a sync arrives. Outgoing actions pass through send(), which
 * drops them when the server does not accept the action channel.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvanix.skills.client.avatar.AvatarClient;
import com.lanvanix.skills.client.cupid.CupidWorld;
import com.lanvanix.skills.client.music.CdClient;
import com.lanvanix.skills.client.scythe.ScytheAnimator;
import com.lanvanix.skills.gacha.GachaActionPayload;
import com.lanvanix.skills.gacha.GachaPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Client mirror of the server's premium wallet, applied straight from the server's
 * packets.
 */
public final class ClientGacha {
    /**
     * Becomes true only once read() has run, and goes back to false on disconnect.
     */
    public static boolean known;
    public static int tickets, pity5, pity4, pulls;
    public static boolean guaranteed;
    public static boolean dailyClaimed;
    public static int rex;
    /**
     * These starting values match the fallbacks read() uses when the server omits the matching
     * keys.
     */
    public static int evRank = 1, evColor = 0xAAAAAA, evInto, evNeed = 100;
    public static String evTitle = "Novice";
    public static int hideArmor;
    // Worn equipment, as the chosen skin's dressId ("" = the base model).
    public static String wings = "";
    /**
     * Holds the worn dressId for every slot without its own field, keyed by the Slot enum name,
     * for example "ELYTRA" never lands here but any slot outside the default branch of worn()
     * does.
     */
    public static final java.util.Map<String, String> MORE = new java.util.HashMap<>();
    public static String sword = "";
    public static String head = "", legs = "", chest = "", feet = "";
    public static String bow = "";
    public static String axe = "", pickaxe = "";

    /** Worn dressId for a slot. */
    public static String worn(com.lanvanix.skills.gacha.SkinCatalog.Slot s) {
        // Fixed slots return their field directly; any other slot is looked up in MORE by its enum
        // name and yields "" when nothing was stored.
        return switch (s) {
            case ELYTRA -> wings; case SWORD -> sword;
            case HEAD -> head; case LEGS -> legs; case CHEST -> chest; case FEET -> feet;
            case BOW -> bow; case AXE -> axe; case PICKAXE -> pickaxe;
            default -> MORE.getOrDefault(s.name(), "");
        };
    }

    /** Set the worn dressId for a slot. */
    public static void setWorn(com.lanvanix.skills.gacha.SkinCatalog.Slot s, String id) {
        // Only the MORE branch maps a null id to ""; the fixed fields take id exactly as given.
        switch (s) {
            case ELYTRA -> wings = id; case SWORD -> sword = id;
            case HEAD -> head = id; case LEGS -> legs = id;
            case CHEST -> chest = id; case FEET -> feet = id;
            case BOW -> bow = id; case AXE -> axe = id; case PICKAXE -> pickaxe = id;
            default -> MORE.put(s.name(), id == null ? "" : id);
        }
    }
    public static String rateUp = "";
    public static long rateUpEnds;
    public static String yokoColor = "crimson";
    public static long yokoEnds;
    /** The limited skin this player locked in ("" = none yet). */
    public static String pick = "";
    /** The pickup this player locked in ("" = none yet). */
    public static String pickYoko = "";
    public static int standardCount;
    /**
     * Refilled from scratch on every read() and also emptied on disconnect, so a skin id is
     * present only if the latest sync listed it.
     */
    public static final Set<String> OWNED = new HashSet<>();
    public static final Set<String> BP_OWNED = new HashSet<>();
    public static boolean bpTitleOn, bpHaloOn, staffOn;
    public static String staffTitle = "";
    /** In-game contact, overridable by the server. */
    public static String contact = "ServerAdmin";
    /** Per-character constellation level. */
    public static final Map<String, Integer> CONS = new HashMap<>();

    private ClientGacha() {}

    /** Register the client receiver + connection lifecycle. */
    public static void init() {
        // Every gacha packet goes to receive() with its kind string and raw JSON text.
        ClientPlayNetworking.registerGlobalReceiver(GachaPayload.TYPE,
                (payload, context) -> receive(payload.kind(), payload.json()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The other mirrored fields keep their last values; known=false marks them as stale
            // until the next sync.
            known = false; hello = false; OWNED.clear(); com.lanvanix.skills.client.social.ClientFriends.reset();
        });
        // Say hello the moment we're on the server.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(ClientGacha::hello));
    }

    /**
     * If the JSON does not parse, or is not an object, the packet is silently ignored. Kinds are
     * tested in order, so exact matches such as "guild" are tried before the prefix checks further
     * down.
     */
    private static void receive(String kind, String json) {
        JsonObject o;
        try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (Exception e) { return; }
        Minecraft mc = Minecraft.getInstance();
        // Catches the case where JOIN fired before the action channel was sendable, so the hello
        // goes out at the first packet instead.
        if (!hello) hello();
        if (kind.equals("sync") || kind.startsWith("open:")) {
            read(o);
            if (kind.startsWith("open:")) {
                // Strips the five-character "open:" prefix; for example "open:bp" yields the tab
                // "bp".
                String tab = kind.substring(5);
                // An already open GachaScreen only switches tabs; otherwise a new one is opened
                // with the current screen as its parent.
                if (mc.gui.screen() instanceof GachaScreen gs) gs.showTab(tab);
                else mc.gui.setScreen(new GachaScreen(mc.gui.screen(), tab));
            }
        } else if (kind.equals("guild")) {
            // The same pattern recurs for each screen kind: feed the open screen, or build one,
            // feed it, and only then show it.
            if (mc.gui.screen() instanceof GuildScreen gs) gs.receive(o);
            else { GuildScreen gs = new GuildScreen(); gs.receive(o); mc.gui.setScreen(gs); }
        } else if (kind.equals("party")) {
            // Without a "page" key the packet counts as "home". "close" shuts the screen only when
            // a PartyScreen is the one showing.
            String pg = o.has("page") ? o.get("page").getAsString() : "home";
            if (pg.equals("close")) {
                if (mc.gui.screen() instanceof PartyScreen) { mc.gui.setScreen(null); }
            } else if (mc.gui.screen() instanceof PartyScreen ps) ps.receive(o);
            else { PartyScreen ps = new PartyScreen(); ps.receive(o); mc.gui.setScreen(ps); }
        } else if (kind.equals("guide")) {
            mc.gui.setScreen(new GuideScreen(mc.gui.screen()));
        } else if (kind.equals("bp")) {
            if (mc.gui.screen() instanceof BattlePassScreen bs) bs.receive(o);
            else { BattlePassScreen bs = new BattlePassScreen(); bs.receive(o); mc.gui.setScreen(bs); }
        } else if (kind.equals("result")) {
            JsonArray res = o.getAsJsonArray("results");
            // When no GachaScreen is open, one is created with a null parent on the "gacha" tab.
            // It is shown before the results play.
            if (mc.gui.screen() instanceof GachaScreen gs) gs.playResults(res);
            else { GachaScreen gs = new GachaScreen(null, "gacha"); mc.gui.setScreen(gs); gs.playResults(res); }
        } else if (kind.equals("wanderer")) {
            if (mc.gui.screen() instanceof WandererScreen ws) ws.receive(o);
            else { WandererScreen ws = new WandererScreen(); ws.receive(o); mc.gui.setScreen(ws); }
        } else if (kind.equals("cup")) {
            // The event is forwarded only when both the "e" number and the "a" string are present.
            if (o.has("e") && o.has("a")) CupidWorld.event(o.get("e").getAsInt(), o.get("a").getAsString());
        } else if (kind.equals("scy")) {
            if (o.has("e") && o.has("a")) ScytheAnimator.event(o.get("e").getAsInt(), o.get("a").getAsString());
        } else if (kind.startsWith("av_")) {
            // Every kind starting with "av_" goes to AvatarClient, and likewise "cd_" to CdClient
            // and "friend" to ClientFriends, with the full kind passed on.
            AvatarClient.receive(kind, o);
        } else if (kind.startsWith("cd_")) {
            CdClient.receive(kind, o);
        } else if (kind.startsWith("friend")) {
            com.lanvanix.skills.client.social.ClientFriends.receive(kind, o);
        } else if (kind.equals("msg")) {
            boolean ok = o.has("ok") && o.get("ok").getAsBoolean();
            String msg = o.has("msg") ? o.get("msg").getAsString() : "";
            // The toast is shown only while a GachaScreen is open; otherwise the message is
            // dropped.
            if (mc.gui.screen() instanceof GachaScreen gs) gs.toast(msg, ok);
        }
    }

    /**
     * tickets, pity5, pity4, pulls, guaranteed, daily, rateUp, rateUpEnds, wings, sword and owned
     * must be present, because Gson's get returns null for a missing key. Any exception leaves the
     * fields assigned before it already updated.
     */
    private static void read(JsonObject o) {
        // Set before any parsing, so it stays true even if a later required key fails.
        known = true;
        tickets = o.get("tickets").getAsInt();
        rex = o.has("rex") ? o.get("rex").getAsInt() : 0;
        evRank = o.has("evRank") ? o.get("evRank").getAsInt() : 1;
        evTitle = o.has("evTitle") ? o.get("evTitle").getAsString() : "Novice";
        evColor = o.has("evColor") ? o.get("evColor").getAsInt() : 0xAAAAAA;
        evInto = o.has("evInto") ? o.get("evInto").getAsInt() : 0;
        evNeed = o.has("evNeed") ? o.get("evNeed").getAsInt() : 100;
        pity5 = o.get("pity5").getAsInt();
        pity4 = o.get("pity4").getAsInt();
        pulls = o.get("pulls").getAsInt();
        guaranteed = o.get("guaranteed").getAsBoolean();
        pick = o.has("pick") ? o.get("pick").getAsString() : "";
        pickYoko = o.has("pickYoko") ? o.get("pickYoko").getAsString() : "";
        dailyClaimed = o.get("daily").getAsBoolean();
        rateUp = o.get("rateUp").getAsString();
        rateUpEnds = o.get("rateUpEnds").getAsLong();
        yokoColor = o.has("yokoColor") ? o.get("yokoColor").getAsString() : "crimson";
        yokoEnds = o.has("yokoEnds") ? o.get("yokoEnds").getAsLong() : 0L;
        standardCount = o.has("standard") ? o.get("standard").getAsInt() : 0;
        wings = o.get("wings").getAsString();
        sword = o.get("sword").getAsString();
        head = o.has("head") ? o.get("head").getAsString() : "";
        legs = o.has("legs") ? o.get("legs").getAsString() : "";
        chest = o.has("chest") ? o.get("chest").getAsString() : "";
        feet = o.has("feet") ? o.get("feet").getAsString() : "";
        bow = o.has("bow") ? o.get("bow").getAsString() : "";
        axe = o.has("axe") ? o.get("axe").getAsString() : "";
        pickaxe = o.has("pickaxe") ? o.get("pickaxe").getAsString() : "";
        hideArmor = o.has("hideArmor") ? o.get("hideArmor").getAsInt() : 0;
        // Cleared before refilling, so skins the server no longer lists disappear.
        OWNED.clear();
        for (JsonElement e : o.getAsJsonArray("owned")) OWNED.add(e.getAsString());
        // Remaining body slots as their chosen skin's dressId ("" = base model).
        MORE.clear();
        // A sync without "more" leaves every extra slot at "".
        if (o.has("more")) for (var me : o.getAsJsonObject("more").entrySet()) MORE.put(me.getKey(), me.getValue().getAsString());
        // Battle Pass state
        BP_OWNED.clear();
        // Emptied and rebuilt like OWNED; absent boolean flags read as false.
        if (o.has("bpOwned")) for (JsonElement e : o.getAsJsonArray("bpOwned")) BP_OWNED.add(e.getAsString());
        bpTitleOn = o.has("bpTitleOn") && o.get("bpTitleOn").getAsBoolean();
        bpHaloOn = o.has("bpHaloOn") && o.get("bpHaloOn").getAsBoolean();
        staffTitle = o.has("staffTitle") ? o.get("staffTitle").getAsString() : "";
        staffOn = o.has("staffOn") && o.get("staffOn").getAsBoolean();
        // Unlike the other fields, contact is overwritten only when the key is present, so it
        // keeps its previous or default value otherwise.
        if (o.has("contact")) contact = o.get("contact").getAsString();
        // Emptied and then refilled from "cons", so a character missing from the sync has no entry
        // at all, not a zero.
        CONS.clear();
        if (o.has("cons")) for (var ce : o.getAsJsonObject("cons").entrySet())
            CONS.put(ce.getKey(), ce.getValue().getAsInt());
    }

    /**
     * Limits the hello to once per connection; the disconnect handler resets it.
     */
    private static boolean hello;
    private static void hello() {
        // When the channel is not sendable yet, the flag stays false, so the next receive()
        // retries.
        if (hello || !online()) return;
        hello = true;
        send("pg:hello");
    }

    /** Whether the server accepts gacha actions. */
    public static boolean online() {
        // This is true only when the server has announced that it accepts GachaActionPayload.
        return ClientPlayNetworking.canSend(GachaActionPayload.TYPE);
    }

    public static void send(String action) {
        // Actions sent while offline are dropped, not queued.
        if (online()) ClientPlayNetworking.send(new GachaActionPayload(action));
    }
}
