/*
 * Holds a client-side copy of friend state in static lists and fields that screens read directly.
 * receive applies each server frame by kind. A "friends" frame rebuilds the three relationship
 * lists and re-tags any open search results. "friend_chat" loads a conversation, and "friend_msg"
 * either appends to the open chat or bumps the sender's unread count. Outgoing actions go through
 * send, which prefixes "fr:". reset empties the lists and clears the card fields.
 */
package com.lanvanix.skills.client.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.LanvanixSkillsClient;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Client mirror of the server's friend data — the roster, the requests, search results and the
 * open chat, fed by the friend frames the server sends. Actions go out as {@code fr:<action>} sends.
 */
public final class ClientFriends {

    /** One person's card as shown on the roster and in chat. */
    public record Card(String uuid, String name, boolean online, String badge, String title,
                       int titleColor, String icon, int evRank, String evTitle, int evColor,
                       long last, String state, int unread) {
        /**
         * Missing keys fall back to empty strings, false, rank 1, white colors and zero for last
         * and unread, so a partial object still yields a card.
         */
        static Card of(JsonObject j) {
            return new Card(s(j, "uuid"), s(j, "name"), b(j, "online"), s(j, "badge"),
                    s(j, "title"), i(j, "titleColor", 0xFFFFFF), s(j, "icon"), i(j, "evRank", 1),
                    s(j, "evTitle"), i(j, "evColor", 0xFFFFFF),
                    j.has("last") ? j.get("last").getAsLong() : 0L, s(j, "state"), i(j, "unread", 0));
        }

        /** "Online now" for anyone connected, otherwise how long ago they were seen. */
        public String lastSeen() {
            if (online) return "Online now";
            if (last <= 0L) return "Offline";
            // Whole minutes since last: 90 minutes ago gives m=90, which prints "Seen 1h ago".
            // 3000 minutes gives "Seen 2d ago".
            long m = (System.currentTimeMillis() - last) / 60_000L;
            if (m < 1) return "Seen just now";
            if (m < 60) return "Seen " + m + "m ago";
            if (m < 60 * 24) return "Seen " + (m / 60) + "h ago";
            return "Seen " + (m / (60 * 24)) + "d ago";
        }
    }

    /** One chat message; {@code me} is true for messages you sent. */
    public record Msg(boolean me, String text, long at) {}

    /**
     * Each list is cleared and refilled by fill in the order the server sends. Callers should read
     * them rather than keep references to the cards.
     */
    public static final List<Card> FRIENDS = new ArrayList<>();
    public static final List<Card> INCOMING = new ArrayList<>();
    public static final List<Card> OUTGOING = new ArrayList<>();
    public static final List<Card> RESULTS = new ArrayList<>();
    /** Your own card, when the server included it. */
    public static Card me;
    /** True once the first roster sync has arrived. */
    public static boolean listKnown;
    /** True while a search is awaiting its results. */
    public static boolean searching;

    /** The query of the last {@code friend_search} reply. */
    public static String lastQuery = "";

    /** The chat currently in progress, if any (the partner). */
    public static Card chatWith;
    /**
     * Messages of the conversation with chatWith, rebuilt by friend_chat and appended to by
     * friend_msg.
     */
    public static final List<Msg> CHAT = new ArrayList<>();
    /** Bumped whenever the open chat's messages change. */
    public static long chatVersion;

    /**
     * Unresolved profiles kept per uuid string so each face reuses the same profile across frames.
     */
    private static final Map<String, ResolvableProfile> FACES = new HashMap<>();

    private ClientFriends() {}

    /** Sends a friend action as {@code fr:<action>}. */
    public static void send(String action) {
        // Goes out through ClientGacha.send, so "remove:x" is sent as "fr:remove:x".
        ClientGacha.send("fr:" + action);
    }

    /** Total unread across every friend. */
    public static int unreadTotal() {
        int n = 0;
        for (Card c : FRIENDS) n += c.unread();
        return n;
    }

    /** Draws a player's head, or a flat block if the uuid can't be drawn. */
    public static void face(GuiGraphicsExtractor g, String uuid, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // A malformed uuid throws here and lands in the catch, which draws the flat block.
            UUID id = UUID.fromString(uuid);
            PlayerInfo info = mc.getConnection() == null ? null
                    : mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x, y, size);
            } else {
                // Not on the connection's player list — use an unresolved profile, cached per uuid.
                ResolvableProfile prof = FACES.computeIfAbsent(uuid,
                        k -> ResolvableProfile.createUnresolved(id));
                PlayerFaceExtractor.extractRenderState(g, prof, x, y, size);
            }
        } catch (Exception ignored) {
            // The same fallback covers any exception thrown while drawing the head.
            g.fill(x, y, x + size, y + size, 0xFF9E937F);
        }
    }

    /** Draws the icon glyph (if any) ahead of the name and returns the total width. */
    public static int iconName(GuiGraphicsExtractor g, Font font, Card c, int x, int y, int color) {
        int w = 0;
        if (!c.icon().isEmpty()) {
            g.text(font, c.icon(), x, y, 0xFFFFFFFF, false);
            // The width includes a trailing space, so the name starts one space after the icon.
            w = font.width(c.icon() + " ");
        }
        g.text(font, c.name(), x + w, y, color, false);
        return w + font.width(c.name());
    }

    /**
     * Gives the same width iconName returns, without drawing, for layout before rendering.
     */
    public static int iconNameWidth(Font font, Card c) {
        return (c.icon().isEmpty() ? 0 : font.width(c.icon() + " ")) + font.width(c.name());
    }

    /** Applies one server frame to the mirror. */
    public static void receive(String kind, JsonObject j) {
        Minecraft mc = Minecraft.getInstance();
        switch (kind) {
            case "friends" -> {
                // A missing array leaves that list empty rather than stale.
                fill(FRIENDS, j.getAsJsonArray("friends"));
                fill(INCOMING, j.getAsJsonArray("incoming"));
                fill(OUTGOING, j.getAsJsonArray("outgoing"));
                // Without "me" the own card is cleared to null.
                me = j.has("me") ? Card.of(j.getAsJsonObject("me")) : null;
                listKnown = true;
                // Keep any open search results in step with the refreshed relationships.
                for (int i = 0; i < RESULTS.size(); i++) {
                    Card r = RESULTS.get(i);
                    Card f = find(r.uuid());
                    if (f != null) RESULTS.set(i, f);
                    else if (!"me".equals(r.state())) RESULTS.set(i, withState(r,
                            OUTGOING.stream().anyMatch(c -> c.uuid().equals(r.uuid())) ? "sent"
                            : INCOMING.stream().anyMatch(c -> c.uuid().equals(r.uuid())) ? "incoming"
                            : "none"));
                }
                // An open chat screen is told the roster changed.
                if (mc.gui.screen() instanceof FriendChatScreen cs) cs.onList();
            }
            case "friend_search" -> {
                fill(RESULTS, j.getAsJsonArray("results"));
                // The reply's query is kept so the screen can match results to what was typed; no
                // query reads as empty.
                lastQuery = j.has("query") ? j.get("query").getAsString() : "";
                searching = false;
            }
            case "friend_chat" -> {
                // The whole conversation is replaced, not merged: CHAT is cleared and rebuilt from
                // msgs.
                chatWith = Card.of(j.getAsJsonObject("with"));
                CHAT.clear();
                JsonArray msgs = j.getAsJsonArray("msgs");
                for (JsonElement e : msgs) {
                    JsonObject m = e.getAsJsonObject();
                    CHAT.add(new Msg(m.get("me").getAsBoolean(), m.get("text").getAsString(),
                            m.get("at").getAsLong()));
                }
                // Screens compare chatVersion to spot new content without diffing CHAT.
                chatVersion++;
                for (int i = 0; i < FRIENDS.size(); i++) {
                    // The roster entry takes the card from the chat frame, so the server's unread
                    // value replaces the local count.
                    if (FRIENDS.get(i).uuid().equals(chatWith.uuid())) FRIENDS.set(i, chatWith);
                }
            }
            case "friend_msg" -> {
                Card from = Card.of(j.getAsJsonObject("from"));
                String text = j.get("text").getAsString();
                // The message goes into CHAT only when a chat screen is showing and its partner is
                // the sender.
                boolean open = mc.gui.screen() instanceof FriendChatScreen
                        && chatWith != null && chatWith.uuid().equals(from.uuid());
                if (open) {
                    CHAT.add(new Msg(false, text, j.get("at").getAsLong()));
                    chatVersion++;
                    // Sends "fr:chat:<uuid>" for the sender right after appending the message to
                    // the open chat.
                    send("chat:" + from.uuid());
                } else {
                    boolean have = false;
                    for (int i = 0; i < FRIENDS.size(); i++) {
                        Card c = FRIENDS.get(i);
                        if (c.uuid().equals(from.uuid())) {
                            // Cards are immutable, so the entry is replaced by a copy with one
                            // more unread.
                            FRIENDS.set(i, withUnread(c, c.unread() + 1));
                            have = true;
                        }
                    }
                    // A sender not on the roster is put at the front with one unread.
                    if (!have) FRIENDS.add(0, withUnread(from, 1));
                    // Chat notice naming the key currently bound to the friend chat.
                    if (mc.player != null) {
                        // Falls back to "I" when no key binding is registered.
                        String key = LanvanixSkillsClient.friendChatKey == null ? "I"
                                : LanvanixSkillsClient.friendChatKey.getTranslatedKeyMessage().getString();
                        mc.player.sendSystemMessage(
                                Component.literal("\u2709 ").withStyle(ChatFormatting.LIGHT_PURPLE)
                                        .append(Component.literal(from.name())
                                                .withStyle(ChatFormatting.WHITE))
                                        .append(Component.literal(": " + text)
                                                .withStyle(ChatFormatting.GRAY))
                                        .append(Component.literal("  [" + key + " to reply]")
                                                .withStyle(ChatFormatting.DARK_GRAY)));
                    }
                }
            }
            case "friend_toast" -> {
                // A missing ok reads as false.
                boolean ok = j.has("ok") && j.get("ok").getAsBoolean();
                String msg = j.has("msg") ? j.get("msg").getAsString() : "";
                // A CleanScreen shows the toast itself; otherwise it goes to the overlay when a
                // player exists.
                if (mc.gui.screen() instanceof CleanScreen cs) cs.toast(msg, ok);
                else if (mc.player != null) mc.player.sendOverlayMessage(
                        Component.literal("\u2665 " + msg));
            }
            default -> {}
        }
    }

    /** Anyone currently held in any relationship by this uuid, or null. */
    public static Card find(String uuid) {
        // Friends are checked first, then incoming, then outgoing, so a uuid present in several
        // lists returns its friend card.
        for (Card c : FRIENDS) if (c.uuid().equals(uuid)) return c;
        for (Card c : INCOMING) if (c.uuid().equals(uuid)) return c;
        for (Card c : OUTGOING) if (c.uuid().equals(uuid)) return c;
        return null;
    }

    /**
     * Copies every field but state.
     */
    private static Card withState(Card c, String state) {
        return new Card(c.uuid(), c.name(), c.online(), c.badge(), c.title(), c.titleColor(),
                c.icon(), c.evRank(), c.evTitle(), c.evColor(), c.last(), state, c.unread());
    }

    /**
     * Copies every field but unread.
     */
    private static Card withUnread(Card c, int unread) {
        return new Card(c.uuid(), c.name(), c.online(), c.badge(), c.title(), c.titleColor(),
                c.icon(), c.evRank(), c.evTitle(), c.evColor(), c.last(), c.state(), unread);
    }

    private static void fill(List<Card> into, JsonArray arr) {
        into.clear();
        // The target list is always cleared, even when the array is missing.
        if (arr == null) return;
        for (JsonElement e : arr) into.add(Card.of(e.getAsJsonObject()));
    }

    /** Drops everything shown. */
    public static void reset() {
        // lastQuery, searching and chatVersion keep their values.
        FRIENDS.clear();
        INCOMING.clear();
        OUTGOING.clear();
        RESULTS.clear();
        CHAT.clear();
        me = null;
        chatWith = null;
        listKnown = false;
    }

    private static String s(JsonObject j, String k) {
        // A JSON null counts as missing and gives an empty string.
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    private static boolean b(JsonObject j, String k) {
        // Missing gives false.
        return j.has(k) && j.get(k).getAsBoolean();
    }

    private static int i(JsonObject j, String k, int d) {
        // Missing gives the caller's default; a present value is read as an int with no range
        // check.
        return j.has(k) ? j.get(k).getAsInt() : d;
    }
}
