/*
 * Draws the Party Games menu as a single screen whose content is chosen by the `page` string,
 * refreshed from JSON objects that the server pushes through `receive`. `draw` redraws everything
 * each frame and registers click areas in `hots`. Button actions call `act`, which sends one "pg:"
 * command and blocks further commands until the next `receive` clears `waiting`. A "tutorial"
 * payload is kept apart in `tut` and takes over the whole panel. The game gallery and the tutorial
 * share `howTo`, which runs a clock-driven step animation and calls one `d…` demo per game id.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Party Games menu: home, invite list, milestone event & rules, the 15-game
 *  gallery and one "how to play" page per game. State comes from the server. */
public class PartyScreen extends CleanScreen {

    /**
     * Colours are packed ARGB ints. The leading 0xFF makes each one fully opaque.
     */
    private static final int PINK   = 0xFFD8589A;
    private static final int PINK_L = 0xFFFBE3EF;
    private static final int C_RED  = 0xFFE05A5A;
    private static final int C_GRN  = 0xFF4CB86B;
    private static final int C_YEL  = 0xFFF2C744;
    private static final int C_BLU  = 0xFF4A86E0;
    private static final int C_ORG  = 0xFFF0954A;
    private static final int C_PUR  = 0xFFA772E0;
    private static final int C_CYA  = 0xFF3FC1C9;
    private static final int C_DARK = 0xFF2E3440;
    private static final int C_GRAY = 0xFFB9BEC6;
    private static final int C_WHITE= 0xFFFFFFFF;
    /**
     * Sets how long each how-to step stays on screen. `howTo` divides wall-clock time by this
     * value to pick the current step and its 0..1 progress `k`.
     */
    private static final long STEP_MS = 2800L;

    /**
     * Holds the latest non-tutorial payload. It starts as an empty object, so before the first
     * `receive` the accessors `i`, `s`, `b` and `arr` return 0, "", false or an empty array.
     */
    private JsonObject data  = new JsonObject();
    /**
     * `tut` is the last tutorial payload; `game` is the gallery entry the player clicked in
     * `games`. Either may be null, and the code that reads them guards against that.
     */
    private JsonObject tut, game;
    /**
     * `draw` switches on this value. Any string that matches no case falls through to the home
     * layout.
     */
    private String page = "home";   // home | invite | event | games | game | how | tutorial
    /**
     * Set by `act` and cleared only by `receive`. While it is true, every further `act`, the
     * periodic refresh and most buttons stay disabled.
     */
    private boolean waiting;
    private boolean meReady;
    /**
     * Records when the current tutorial payload arrived. The footer countdown subtracts the
     * seconds elapsed since this moment from the server's "left" value.
     */
    private long tutAt;
    /**
     * Zero-based page index into the invite list. `invite` re-clamps it every frame, so the
     * Prev/Next lambdas can simply step it by one.
     */
    private int invOff;
    /**
     * A value of -1 means no step is pinned. Otherwise the step stays fixed until `pinUntil`, and
     * `howTo` resets it to -1 once that time has passed.
     */
    private int stepPin = -1;       // pinned how-to step
    private long pinUntil;
    /**
     * Starts at construction, so the first automatic refresh goes out about 3 s after the screen
     * opens.
     */
    private long lastRefresh = System.currentTimeMillis();
    private static final int GOLD_TXT = 0xFFB0741E;

    public PartyScreen() { super("Party Games", null); }

    /**
     * Every server reply lands here, so this clears the in-flight flag before anything else. A
     * "tutorial" payload only replaces `tut`, leaving `data` and the menu state as they were. Any
     * other payload replaces `data` wholesale.
     */
    public void receive(JsonObject o) {
        waiting = false;
        String p = o.has("page") ? o.get("page").getAsString() : "home";
        if (p.equals("tutorial")) {
            // Compares the game ids of the old and new tutorial payloads. A payload for the same
            // game, such as an updated ready count, keeps the pinned step and plays no chime. Both
            // payloads must contain "game" with an "id".
            boolean newGame = tut == null || !tut.getAsJsonObject("game").get("id").getAsString()
                    .equals(o.getAsJsonObject("game").get("id").getAsString());
            // The countdown restarts from each new payload, so the server's "left" always counts
            // from the latest message.
            tut = o; tutAt = System.currentTimeMillis();
            // The server's view replaces the optimistic `meReady = true` set by the "Got it!"
            // click.
            meReady = o.has("me") && o.get("me").getAsBoolean();
            if (newGame) { stepPin = -1; sound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f); }
            page = "tutorial";
        } else {
            data = o;
            // The "keep" page updates the data but leaves the player on whatever page they are
            // viewing. `draw` relies on this for its periodic "pg:refresh".
            if (!p.equals("keep")) page = p;
        }
        if (o.has("toast")) {
            String t = o.get("toast").getAsString();
            // A leading "!" marks a failure. For example, "!Party is full" shows the toast "Party
            // is full" with the failure style and a villager "no" sound at pitch 1. "Joined" shows
            // a success toast with the level-up sound at pitch 1.6.
            boolean bad = t.startsWith("!");
            toast(bad ? t.substring(1) : t, !bad);
            sound(bad ? SoundEvents.VILLAGER_NO : SoundEvents.PLAYER_LEVELUP, bad ? 1f : 1.6f);
        }
    }

    /**
     * Clamps the panel width to 440..500 px, tracking the window width minus 16. For example, a
     * width of 480 gives 464, and any width below 456 still gives 440.
     */
    @Override protected int panelW() { return Math.max(440, Math.min(500, width - 16)); }
    @Override protected int panelH() { return 292; }

    /**
     * Closes by setting no screen at all, rather than returning to a previous screen.
     */
    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    /**
     * Allows only one command in flight. If the server never answers, `waiting` stays true and
     * every action stays blocked, because only `receive` resets it.
     */
    private void act(String a) {
        if (waiting) return;
        waiting = true;
        ClientGacha.send("pg:" + a);
    }

    /**
     * These read top-level fields of `data` and fall back to 0, "" or false when a key is missing.
     * A present key with the wrong JSON type would still throw.
     */
    private int i(String k) { return data.has(k) ? data.get(k).getAsInt() : 0; }
    private String s(String k) { return data.has(k) ? data.get(k).getAsString() : ""; }
    private boolean b(String k) { return data.has(k) && data.get(k).getAsBoolean(); }
    /**
     * Static counterparts for nested objects such as "party", "invite" or the selected game. They
     * also accept a null object.
     */
    private static int gi(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; }
    private static String gs(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsString() : ""; }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The tutorial draws its own header and footer and returns early, so no periodic refresh
        // is sent while it is shown.
        if (page.equals("tutorial") && tut != null) { tutorial(g, mx, my); return; }
        long now = System.currentTimeMillis();
        // The timer restarts even when the send is skipped because a command is pending. The next
        // refresh then waits another full 3 s.
        if (now - lastRefresh > 3000) {       // stay live: player list, queue ahead of us...
            lastRefresh = now;
            if (!waiting) ClientGacha.send("pg:refresh");
        }
        int hx = px + 16, hy = py + 12;
        if (!page.equals("home")) {
            boolean h = over(mx, my, hx - 4, hy - 3, 54, 16);
            text(g, "‹ Back", hx, hy + 1, h ? 0xFF1C3550 : 0xFF55697C);
            // The back target is the gallery for a single game page and home for every other page.
            String back = page.equals("game") ? "games" : page.equals("invite") ? "home" : "home";
            // Each frame re-adds this click area together with the title offset. `hx` then moves
            // 56 px so the title starts after the back label.
            hots.add(new Hot(hx - 4, hy - 3, 54, 16, () -> { click(); page = back; }));
            hx += 56;
        }
        String s;
        switch (page) {
            case "invite": s = "Invite Players"; break;
            case "event":  s = "Event & Rewards"; break;
            case "games":  s = "The 15 Games"; break;
            // `gs` accepts a null `game`, giving an empty title instead of an exception.
            case "game":   s = gs(game, "name"); break;
            case "how":    s = "How Party Games works"; break;
            default:       s = "🎪 Party Games"; break;
        }
        textS(g, s, hx, hy - 1, 1.4f, 0xFF1C3550);
        closeButton(g, mx, my);

        chip(g, px + pw - 30, py + 8, i("points") + " pts", 0xFFE39A3B);
        g.fill(px + 14, py + 32, px + pw - 14, py + 33, 0xFFE0D9CB);

        // Content area below the divider line at `py + 32`. For example, with the fixed panel
        // height of 292 this leaves h = 240.
        int x = px + 16, y = py + 40, w = pw - 32, h = ph - 52;
        switch (page) {
            case "invite": invite(g, mx, my, x, y, w, h); break;
            case "event":  event(g, mx, my, x, y, w, h); break;
            case "games":  games(g, mx, my, x, y, w, h); break;
            case "game":   howTo(g, mx, my, x, y, w, h, game, false); break;
            case "how":    how(g, x, y, w, h); break;
            default:       home(g, mx, my, x, y, w, h); break;
        }
    }

    // ─── Home ───────────────────────────────────────────────────
    private void home(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Whether "party" and "invite" are present decides which home layout appears. Party
        // membership takes priority over a pending invite.
        JsonObject pt = data.has("party") ? data.getAsJsonObject("party") : null;
        JsonObject inv = data.has("invite") ? data.getAsJsonObject("invite") : null;

        // Kiko greets the player with their exact situation.
        String greet;
        // Picks the greeting in priority order: a queue position above 0, then host, then member,
        // then a pending invite, then the default text. When "party" exists it must carry a
        // boolean "host".
        if (pt != null && gi(pt, "queue") > 0)
            greet = "The stage is busy right now. Your party is #" + gi(pt, "queue") + " in the queue and starts by itself!";
        else if (pt != null && pt.get("host").getAsBoolean())
            greet = "Your party is ready! Invite as many friends as you like, then press START.";
        else if (pt != null)
            greet = "You're in " + gs(pt, "hostName") + "'s party. Waiting for the host to press START…";
        else if (inv != null)
            greet = gs(inv, "from") + " invited you to a party! Want to join?";
        else
            greet = "Hi, I'm Kiko! Play 7 random minigames against your friends and win Rex. Your items stay safe!";
        // The greeting banner is 44 px tall, and the following blocks start 8 px below it.
        int bh = 44;
        round(g, x, y, w, bh, 0xFFE0D9CB);
        Celestial.sky(g, x + 1, y + 1, w - 2, bh - 2, false, 91L);
        text(g, "Kiko", x + 12, y + 8, 0xFFFFE6F2);
        wrap(g, greet, x + 12, y + 21, w - 24, C_WHITE);
        y += bh + 8;
        int oh = 28, gap = 5;

        // The party block (or the situation).
        if (pt != null) {
            JsonArray mem = pt.getAsJsonArray("members");
            int ch = 40;
            card(g, x, y, w, ch, PINK_L, 0xFFF2B8D3);
            text(g, "Party #" + gi(pt, "id") + " · " + mem.size() + " player" + (mem.size() == 1 ? "" : "s"), x + 10, y + 6, PINK);
            // Shown when the member count is below the server's "minPlayers". If "minPlayers" is
            // missing it reads as 0, so the note never appears.
            if (mem.size() < i("minPlayers"))
                textR(g, "1 player = practice, no rewards", x + w - 10, y + 6, 0xFF55697C);
            int cx = x + 10, cy = y + 20;
            for (JsonElement e : mem) {
                JsonObject m = e.getAsJsonObject();
                String lab = (m.get("host").getAsBoolean() ? "👑 " : "") + m.get("name").getAsString();
                int cw = font.width(lab) + 10;
                // Member chips flow left to right on one row. The first chip that would overrun
                // the right margin is replaced by "…" and the loop stops, so later members are not
                // drawn.
                if (cx + cw > x + w - 10) { textR(g, "…", x + w - 10, cy + 3, 0xFF55697C); break; }
                round(g, cx, cy, cw, 14, C_WHITE);
                text(g, lab, cx + 5, cy + 3, m.get("host").getAsBoolean() ? 0xFFE39A3B : 0xFF1C3550);
                cx += cw + 4;
            }
            y += ch + gap;
            boolean host = pt.get("host").getAsBoolean();
            // Two columns with a 6 px gap. The right column takes the remainder, so odd widths
            // still fill exactly; for example, w = 469 gives 231 and 232.
            int hw = (w - 6) / 2;
            if (host) {
                option(g, mx, my, x, y, hw, oh, "✉", "Invite players",
                    gi(pt, "invited") > 0 ? gi(pt, "invited") + " invited · invite more" : "Anyone online, no limit",
                    0xFF4A86E0, () -> { page = "invite"; invOff = 0; });
                // The subtitle reports the first blocking condition: no stage set up, then a busy
                // stage (the party will be queued), then the normal start.
                String sub = !b("stage") ? "An admin must set up the stage first"
                           : b("busy") ? "Stage busy: you'll be queued" : "Everyone goes to the lobby";
                // When disabled, the START button is drawn grey and registers no click area, so a
                // click does nothing.
                boolean ok = b("stage") && !waiting;
                int sx = x + hw + 6, sw = w - hw - 6;
                boolean hv = ok && over(mx, my, sx, y, sw, oh);
                round(g, sx, y, sw, oh, !ok ? 0xFFE6E1D6 : hv ? 0xFF5CC98A : 0xFF3C9E74);
                textS(g, "▶ START", sx + 10, y + 4, 1.3f, ok ? 0xFFFFFFFF : 0xFF9AA6B0);
                text(g, clip(sub, sw - 16), sx + 10, y + 17, ok ? 0xFFE8FFF0 : 0xFF9AA6B0);
                if (ok) hots.add(new Hot(sx, y, sw, oh, () -> { click(); act("start"); }));
            } else {
                // A non-host sees a narrower status card, which leaves 84 px plus a 6 px gap for
                // the "Leave party" button at the right.
                card(g, x, y, w - 90, oh, 0xFFFCFBF7, 0xFFE0D9CB);
                text(g, "Waiting for " + gs(pt, "hostName") + " to start…", x + 10, y + 10, 0xFF55697C);
            }
            int lx = host ? -1 : x + w - 84;
            if (!host) button(g, mx, my, lx, y, 84, oh, "Leave party", 0xFFF6DADD, 0xFFD9606C, !waiting,
                () -> act("leave"));
            // Every branch advances `y` by the height of its row, so the event and games entries
            // below always start on a fresh line.
            y += oh + gap;
        } else {
            if (inv != null) {
                int dw = 70;
                option(g, mx, my, x, y, w - dw - 6, oh, "✉",
                    "Join " + gs(inv, "from") + "'s party",
                    "Party #" + gi(inv, "id") + " · " + gi(inv, "count") + " player" + (gi(inv, "count") == 1 ? "" : "s") + " · click to join",
                    0xFF3C9E74, () -> act("join:" + gi(inv, "id")));
                button(g, mx, my, x + w - dw, y, dw, oh, "Decline", 0xFFF6DADD, 0xFFD9606C, !waiting,
                    () -> act("decline:" + gi(inv, "id")));
                y += oh + gap;
            }
            // The create option appears whenever the player has no party, even when an invite row
            // is shown above it.
            option(g, mx, my, x, y, w, oh, "🎉", "Create a party", "You are the host: invite anyone online, then start",
                PINK, () -> act("create"));
            y += oh + gap;
        }

        // Event + games entries.
        int hw = (w - 6) / 2;
        // Next milestone in the header: the goal is visible before you open it.
        int next = -1, nextRex = 0;
        // Takes the first milestone, in array order, that is not yet "got". If every milestone is
        // reached, `next` stays -1 and the subtitle switches to the completion text.
        for (JsonElement e : arr("milestones")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("got").getAsBoolean()) { next = m.get("need").getAsInt(); nextRex = m.get("rex").getAsInt(); break; }
        }
        // For example, 120 points with the next milestone at 200 worth 50 Rex reads "120 / 200 pts
        // → +50 Rex".
        option(g, mx, my, x, y, hw, oh, "★", "Event & Rewards",
            next > 0 ? i("points") + " / " + next + " pts → +" + nextRex + " Rex" : "All milestones done!",
            0xFFE39A3B, () -> page = "event");
        option(g, mx, my, x + hw + 6, y, w - hw - 6, oh, "🎮", "The 15 Games", "See how every game works",
            0xFFA772E0, () -> page = "games");
        y += oh + gap;
        option(g, mx, my, x, y, hw, oh, "?", "How it works", "Party → lobby → 7 games → rewards", TEAL,
            () -> page = "how");
        // Only the host gets this option. Other members already have the "Leave party" button next
        // to the status card.
        if (pt != null && pt.get("host").getAsBoolean())
            option(g, mx, my, x + hw + 6, y, w - hw - 6, oh, "🚪", "Leave party", "Someone else becomes host",
                0xFFD9606C, () -> act("leave"));
        y += oh + gap;
        // The "Goodbye" text link uses the same 80×14 rectangle for its hover check and its click
        // area, centred under the options.
        boolean hb = over(mx, my, x + w / 2 - 40, y + 1, 80, 14);
        textC(g, "Goodbye", x + w / 2, y + 4, hb ? 0xFF1C3550 : 0xFF9AA6B0);
        hots.add(new Hot(x + w / 2 - 40, y + 1, 80, 14, this::onClose));
    }

    /**
     * Returns a fresh empty array for a missing or non-array field, so callers can loop and call
     * `size()` without checks.
     */
    private JsonArray arr(String k) {
        return data.has(k) && data.get(k).isJsonArray() ? data.getAsJsonArray(k) : new JsonArray();
    }

    // ─── Invite list (paginated) ────────────────────────────────
    private void invite(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        JsonArray pl = arr("players");
        text(g, pl.isEmpty() ? "Nobody else is online right now." :
            pl.size() + " player" + (pl.size() == 1 ? "" : "s") + " online · they get a message in chat to join",
            x, y + 2, 0xFF55697C);
        button(g, mx, my, x + w - 140, y - 2, 140, 18, "📣 Invite everyone", 0xFF4A86E0, 0xFFFFFFFF,
            !pl.isEmpty() && !waiting, () -> act("inviteall"));
        int cols = 2, rh = 26, gap = 5, cw = (w - gap) / cols;
        // Reserves 60 px for the header and pager. With h = 240 that gives (240 − 60) / 31 = 5
        // rows, or 10 players per page.
        int rows = (h - 60) / (rh + gap);
        int per = rows * cols;
        // Keeps the page index between 0 and the last page, computed as (size − 1) / per. For
        // example, 23 players at 10 per page allow pages 0..2. With no players, (−1) / 10
        // truncates to 0.
        invOff = Math.max(0, Math.min(invOff, Math.max(0, (pl.size() - 1) / per)));
        int y0 = y + 22;
        // Draws only the slice that starts at `invOff * per`, stopping at whichever comes first,
        // the page size or the list end.
        for (int k = 0; k < per && invOff * per + k < pl.size(); k++) {
            JsonObject q = pl.get(invOff * per + k).getAsJsonObject();
            int cx = x + (k % cols) * (cw + gap), cy = y0 + (k / cols) * (rh + gap);
            // Each entry must carry "invited", "name" and "uuid". Invited players get a green card
            // and a "✔ Sent" label, but their button stays clickable.
            boolean sent = q.get("invited").getAsBoolean();
            card(g, cx, cy, cw, rh, sent ? 0xFFE3F3EA : 0xFFFCFBF7, sent ? 0xFF8FCBA8 : 0xFFE0D9CB);
            text(g, clip(q.get("name").getAsString(), cw - 90), cx + 10, cy + 9, 0xFF1C3550);
            // The uuid is copied into a local so the lambda sends this row's id, for example
            // "invite:<uuid>".
            String id = q.get("uuid").getAsString();
            button(g, mx, my, cx + cw - 78, cy + 4, 72, rh - 8, sent ? "✔ Sent" : "Invite",
                sent ? 0xFFD3EBDD : 0xFF4A86E0, sent ? 0xFF3C9E74 : 0xFFFFFFFF, !waiting,
                () -> act("invite:" + id));
        }
        // Ceiling division with at least one page. For example, 23 players at 10 per page give 3
        // pages, and 0 players give 1.
        int pages = Math.max(1, (pl.size() + per - 1) / per);
        if (pages > 1) {
            int by = y + h - 22;
            button(g, mx, my, x, by, 60, 18, "‹ Prev", 0xFFFCFBF7, 0xFF1C3550, invOff > 0, () -> invOff--);
            textC(g, (invOff + 1) + " / " + pages, x + w / 2, by + 5, 0xFF55697C);
            button(g, mx, my, x + w - 60, by, 60, 18, "Next ›", 0xFFFCFBF7, 0xFF1C3550, invOff < pages - 1, () -> invOff++);
        }
        // When the pager is shown, the Done button moves up 22 px to sit above it.
        button(g, mx, my, x + w / 2 - 70, y + h - (pages > 1 ? 44 : 22), 140, 18, "Done", TEAL, 0xFFFFFFFF, true,
            () -> page = "home");
    }

    // ─── Event & rewards ────────────────────────────────────────
    private void event(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        JsonArray ms = arr("milestones");
        int pts = i("points");
        // Next unreached milestone, and the last reached one as the bar's start.
        int next = -1, nextRex = 0, prev = 0;
        for (JsonElement e : ms) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("got").getAsBoolean()) { next = m.get("need").getAsInt(); nextRex = m.get("rex").getAsInt(); break; }
            prev = m.get("need").getAsInt();
        }
        card(g, x, y, w, 52, 0xFFFCFBF7, 0xFFE0D9CB);
        text(g, "SEASON " + s("season") + " · YOUR EVENT POINTS", x + 12, y + 7, 0xFF55697C);
        textS(g, String.valueOf(pts), x + 12, y + 19, 2.0f, 0xFFE39A3B);
        // The big number is drawn at scale 2, so the bar starts after twice its width plus 14 px,
        // and at least 60 px in.
        int bx = x + 12 + Math.max(60, font.width(String.valueOf(pts)) * 2 + 14), bw = w - (bx - x) - 12;
        if (next > 0) {
            // Shows progress between the two thresholds. For example, prev 500, next 1000 and 750
            // points give 250 of 500, a half-filled bar.
            bar(g, bx, y + 24, bw, pts - prev, next - prev, 0xFFE39A3B);
            text(g, "Next: " + next + " pts → +" + nextRex + " Rex (paid automatically)", bx, y + 34, 0xFF1C3550);
        } else text(g, "Every milestone reached. Amazing!", bx, y + 26, 0xFF3C9E74);
        text(g, "Best party: " + i("best") + " · played " + i("played") + "x · 1st place " + i("wins") + "x",
            x + 12, y + 41, 0xFF9AA6B0);

        // Milestones grid, all of them.
        int py0 = y + 60;
        text(g, "Milestones (points from all your parties add up)", x, py0, 0xFF55697C);
        // Seven milestone cells per row with 6 px gaps, so each cell is (w − 36) / 7 wide.
        int n = ms.size(), perRow = 7, nw = (w - 6 * (perRow - 1)) / perRow, nh = 26;
        for (int k = 0; k < n; k++) {
            JsonObject m = ms.get(k).getAsJsonObject();
            int cx = x + (k % perRow) * (nw + 6), cy = py0 + 12 + (k / perRow) * (nh + 5);
            boolean got = m.get("got").getAsBoolean();
            // Marks the cell whose "need" equals the next target. When every milestone is reached,
            // `next` is −1 and no cell is marked.
            boolean isNext = m.get("need").getAsInt() == next;
            card(g, cx, cy, nw, nh, got ? 0xFFE3F3EA : isNext ? 0xFFFFF4E0 : 0xFFFCFBF7,
                got ? 0xFF8FCBA8 : isNext ? 0xFFE39A3B : 0xFFE0D9CB);
            int need = m.get("need").getAsInt();
            // Thresholds of 1000 or more are shortened: 2000 becomes "2k", 2500 becomes "2.5k",
            // and 750 stays "750". `Locale.ROOT` keeps the decimal point a "." in every locale.
            String lab = need >= 1000 ? (need % 1000 == 0 ? need / 1000 + "k" : String.format(Locale.ROOT, "%.1fk", need / 1000.0)) : String.valueOf(need);
            textC(g, (got ? "✔ " : "") + lab, cx + nw / 2, cy + 4, got ? 0xFF3C9E74 : isNext ? 0xFFE39A3B : 0xFF55697C);
            textC(g, "+" + m.get("rex").getAsInt() + " Rex", cx + nw / 2, cy + 15, got ? 0xFF3C9E74 : 0xFF1C3550);
        }

        // Bottom: leaderboard + per-rank Rex.
        int ty = py0 + 12 + ((n + perRow - 1) / perRow) * (nh + 5) + 4;
        // The leaderboard takes three fifths of the width and the Rex card the rest, with an 8 px
        // gutter. Both stretch to the bottom of the content area.
        int lw = (w - 8) * 3 / 5, rw = w - lw - 8, bh = y + h - ty;
        card(g, x, ty, lw, bh, 0xFFFCFBF7, 0xFFE0D9CB);
        text(g, "🏆 Top 10 · Season " + s("season"), x + 8, ty + 5, 0xFFE39A3B);
        JsonArray top = arr("top");
        if (top.isEmpty()) text(g, "Nobody has played yet. Be the first!", x + 8, ty + 20, 0xFF9AA6B0);
        // Sizes rows to fit five of them in the card, limited to 9..11 px.
        int rowH = Math.max(9, Math.min(11, (bh - 18) / 5));
        for (int k = 0; k < top.size(); k++) {
            JsonObject r = top.get(k).getAsJsonObject();
            // Entries 0–4 go in the left column and 5–9 in the right. The loop stops at the first
            // entry whose row would pass the card's bottom edge.
            int col = k / 5, row = k % 5;
            int tx = x + 8 + col * (lw / 2), tyy = ty + 17 + row * rowH;
            if (tyy + 8 > ty + bh) break;
            boolean me = r.has("me") && r.get("me").getAsBoolean();
            String lab = (k + 1) + ". " + clip(r.get("name").getAsString(), lw / 2 - 60);
            // The player's own row is pink, and the top three ranks are gold.
            text(g, lab, tx, tyy, me ? PINK : (k < 3 ? 0xFFE39A3B : 0xFF1C3550));
            textR(g, String.valueOf(r.get("pts").getAsInt()), tx + lw / 2 - 14, tyy, 0xFF55697C);
        }
        int rx = x + lw + 8;
        card(g, rx, ty, rw, bh, 0xFFFCFBF7, 0xFFE0D9CB);
        text(g, "Rex for your place", rx + 8, ty + 5, 0xFF3C9E74);
        JsonArray rr = arr("rankRex");
        String[] pl = {"🥇 1st", "🥈 2nd", "🥉 3rd", "4th", "5th"};
        // At most five place labels exist, so only the first five "rankRex" values are listed.
        for (int k = 0; k < Math.min(5, rr.size()); k++) {
            int yy = ty + 17 + k * rowH;
            // Stops 10 px earlier than the leaderboard, keeping the footer line at the card's
            // bottom free.
            if (yy + 8 > ty + bh - 10) break;
            text(g, pl[k], rx + 8, yy, 0xFF1C3550);
            textR(g, rr.get(k).getAsInt() + " Rex", rx + rw - 8, yy, 0xFFB98510);
        }
        text(g, clip("Others " + i("rest") + " Rex · first " + i("paidMax") + " parties a day (" + i("paid") + "/" + i("paidMax") + ")", rw - 12),
            rx + 8, ty + bh - 11, 0xFF9AA6B0);
    }

    // ─── Game gallery ───────────────────────────────────────────
    private void games(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Shows at least 1 even when "perParty" is missing.
        text(g, "Every party plays " + Math.max(1, i("perParty")) + " of these, picked at random. Click one to see how it works!",
            x, y, 0xFF55697C);
        JsonArray gs = arr("games");
        // Three columns. Card height is sized for five rows and capped at 40 px, which fits the
        // 15-game gallery.
        int cols = 3, gap = 5, cw = (w - gap * (cols - 1)) / cols, ch = Math.min(40, (h - 16 - gap * 4) / 5);
        for (int k = 0; k < gs.size(); k++) {
            JsonObject o = gs.get(k).getAsJsonObject();
            int cx = x + (k % cols) * (cw + gap), cy = y + 14 + (k / cols) * (ch + gap);
            boolean hv = over(mx, my, cx, cy, cw, ch);
            card(g, cx, cy, cw, ch, hv ? CARD_HI : 0xFFFCFBF7, hv ? 0xFFA772E0 : 0xFFE0D9CB);
            // The "icon" field is a registry id. `item` turns it into an item, falling back to
            // paper when the id cannot be used.
            g.item(new ItemStack(item(gs(o, "icon"))), cx + 5, cy + (ch - 16) / 2);
            text(g, clip(gs(o, "name"), cw - 30), cx + 25, cy + ch / 2 - 9, 0xFF1C3550);
            text(g, clip(gs(o, "kind"), cw - 30), cx + 25, cy + ch / 2 + 2, 0xFF55697C);
            // Captures this card's JSON object as `game` and clears any pin left over from a
            // previous game page.
            hots.add(new Hot(cx, cy, cw, ch, () -> { click(); game = o; stepPin = -1; page = "game"; }));
        }
    }

    // Overview: how a party works, told with real items.
    private void how(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The 4-step flow, each step drawn as the actual thing it means.
        String[][] st = {{"PARTY", "Create one or", "accept an invite"}, {"LOBBY", "15 s countdown,", "everyone gathers"},
            {"7 GAMES", "A tutorial, then", "3-2-1 and play!"}, {"REWARDS", "Rex for your place", "+ event points"}};
        Item[] icons = {Items.CAKE, Items.BELL, Items.TARGET, Items.SUNFLOWER};
        int[] col = {PINK, TEAL, 0xFFA772E0, 0xFFE39A3B};
        // Four boxes with three 12 px gaps between them, which is why 36 is subtracted before
        // dividing by 4.
        int bw = (w - 36) / 4, bh = 62;
        for (int k = 0; k < 4; k++) {
            int bx = x + k * (bw + 12);
            card(g, bx, y, bw, bh, 0xFFFCFBF7, col[k]);
            g.item(new ItemStack(icons[k]), bx + bw / 2 - 8, y + 5);
            textC(g, st[k][0], bx + bw / 2, y + 24, col[k]);
            textC(g, clip(st[k][1], bw - 6), bx + bw / 2, y + 36, 0xFF55697C);
            textC(g, clip(st[k][2], bw - 6), bx + bw / 2, y + 46, 0xFF55697C);
            if (k < 3) arrowR(g, bx + bw + 2, y + bh / 2, 8, 0xFF55697C);
        }
        // A dot travels the flow, so the sequence reads as a process.
        long t = System.currentTimeMillis();
        // A 0..1 phase that repeats every 4 s. The dot moves from the first box centre across
        // three box-plus-gap spans to the fourth box centre.
        float k = (t % 4000) / 4000f;
        int dx = x + bw / 2 + Math.round(k * 3f * (bw + 12));
        Celestial.disc(g, dx, y + bh + 6, 3, PINK);

        String[] b = {"Your items, place and game mode are saved and the inventory is emptied. You get everything back after the event.",
            "Nobody can get hurt or die. Falling just puts you back.",
            "Before each game a tutorial shows how to play. Press \"Got it!\" when you understand.",
            "Your score of every game adds up. The best total wins the party.",
            "Rex for your place: needs " + i("minPlayers") + "+ players, the first " + i("paidMax") + " parties each day.",
            "Your party total also counts as event points: reach milestones for more Rex.",
            "Want to stop? Type /pg leave any time."};
        // Bullets are stacked using the y that `wrap` returns, plus 2 px. Any bullet that would
        // start within 10 px of the bottom is dropped.
        int by = y + bh + 16;
        for (String line : b) {
            if (by > y + h - 10) break;
            Celestial.star(g, x + 3, by + 4, 3, 0xFFE39A3B);   // tiny stars instead of list dots
            by = wrap(g, line, x + 12, by, w - 14, 0xFF1C3550) + 2;
        }
    }

    // ─── The tutorial: name, rules, physical goal and score, drawn as a demo ──
    private void tutorial(GuiGraphicsExtractor g, int mx, int my) {
        // `receive` already read "game" from this payload, so it is present whenever the tutorial
        // page is active.
        JsonObject o = tut.getAsJsonObject("game");
        int hx = px + 16, hy = py + 10;
        text(g, "GAME " + gi(tut, "gi") + " OF " + gi(tut, "total") + " · HOW TO PLAY", hx, hy, TEAL);
        textS(g, gs(o, "name"), hx, hy + 11, 1.5f, 0xFF1C3550);
        closeButton(g, mx, my);
        chip(g, px + pw - 30, py + 8, gs(o, "kind"), 0xFFA772E0);
        g.fill(px + 14, py + 34, px + pw - 14, py + 35, 0xFFE0D9CB);

        // Leaves 40 px at the bottom for the ready footer.
        int x = px + 16, y = py + 42, w = pw - 32, h = ph - 42 - 40;
        howTo(g, mx, my, x, y, w, h, o, true);

        // Footer: ready count, countdown and the ready button.
        int by = py + ph - 34;
        // Uses a count of at least 1 so the ready bar always has a nonzero total.
        int ready = gi(tut, "ready"), count = Math.max(1, gi(tut, "count"));
        // Counts down locally between server messages. For example, "left" = 20 with 7.5 s elapsed
        // gives 20 − 7 = 13, because the elapsed time is truncated to whole seconds. The value
        // never goes below 0.
        long left = Math.max(0, gi(tut, "left") - (System.currentTimeMillis() - tutAt) / 1000);
        bar(g, x, by + 4, 150, ready, count, 0xFF3C9E74);
        text(g, ready + " / " + count + " ready", x, by + 14, 0xFF1C3550);
        text(g, "· starts in " + left + "s", x + 6 + font.width(ready + " / " + count + " ready"),
            by + 14, 0xFF55697C);

        int bw = 170;
        // Once the player is ready, no click area is registered, so "pg:ready" is sent at most
        // once per payload.
        if (meReady) {
            round(g, x + w - bw, by - 2, bw, 28, 0xFFDDF0E6);
            textC(g, "✔ Ready! Waiting for the others…", x + w - bw / 2, by + 8, 0xFF3C9E74);
        } else {
            boolean hv = over(mx, my, x + w - bw, by - 2, bw, 28);
            // Pulsing frame, the one invitation to press.
            float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 250.0);
            round(g, x + w - bw - 1, by - 3, bw + 2, 30, alpha(0xFF3C9E74, 0.35f + 0.4f * pulse));
            round(g, x + w - bw, by - 2, bw, 28, hv ? 0xFF5CC98A : 0xFF3C9E74);
            // Centres text drawn at scale 1.5 by shifting it left by half its scaled width, that
            // is width × 0.75.
            textS(g, "✔ Got it!", x + w - bw / 2 - Math.round(font.width("✔ Got it!") * 0.75f),
                by + 5, 1.5f, 0xFFFFFFFF);
            // Sets `meReady` before the server answers and does not go through `act`, so it is not
            // blocked by `waiting` and does not set it.
            hots.add(new Hot(x + w - bw, by - 2, bw, 28, () -> { click(); meReady = true;
                ClientGacha.send("pg:ready"); }));
        }
    }

    // ─── One game, shown as a physical stage capture with moving dots ────
    // event = during the tutorial (no time line); otherwise it's the
    // gallery's explanation page. Click a step to pin it for a while.
    private void howTo(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h, JsonObject o, boolean event) {
        // An empty "game" page, with no gallery entry chosen, draws nothing.
        if (o == null) return;
        JsonArray st = o.getAsJsonArray("steps");
        // Uses at least 1 so the modulo and the layout never divide by zero when "steps" is empty.
        // The loops below still index `st`, so they assume at least one step.
        int n = Math.max(1, st.size());
        long t = System.currentTimeMillis();
        // For example, at t = 10000 ms with 3 steps: 10000 / 2800 = 3, and 3 % 3 = 0, so step 0
        // shows with k = 1600 / 2800 ≈ 0.57.
        int step = (int) ((t / STEP_MS) % n);
        float k = (t % STEP_MS) / (float) STEP_MS;
        // While pinned, the step is fixed and `k` restarts from the click time (`pinUntil` −
        // 9000), so the animation plays from the start. Once the 9 s have passed, the pin is
        // cleared.
        if (stepPin >= 0 && t < pinUntil) { step = stepPin; k = ((t - (pinUntil - 9000)) % STEP_MS) / (float) STEP_MS; }
        else stepPin = -1;

        // The demo panel takes at most 210 px or 45 % of the width. The right side holds the goal,
        // the steps and the score.
        int dw = Math.min(210, w * 45 / 100), dh = h - 2;
        round(g, x, y, dw, dh, 0xFFE0D9CB);
        round(g, x + 1, y + 1, dw - 2, dh - 2, 0xFFEFF6F8);
        // Gives the demo 14 px less height to keep room for the step dots. Any exception from a
        // demo is swallowed, so the rest of the page still draws.
        try { demo(g, gs(o, "id"), x + 1, y + 1, dw - 2, dh - 14, step, k); } catch (Exception ignored) {}
        // Centres n dots 12 px apart by starting (n − 1) × 6 px left of the panel centre.
        for (int q = 0; q < n; q++)
            Celestial.disc(g, x + dw / 2 - (n - 1) * 6 + q * 12, y + dh - 7, 3,
                q == step ? TEAL : 0xFFC9BFAE);

        int rx = x + dw + 10, rw = w - dw - 10;
        card(g, rx, y, rw, 34, 0xFFFFF4E0, 0xFFE39A3B);
        text(g, "GOAL", rx + 8, y + 4, 0xFFE39A3B);
        wrapMax(g, gs(o, "goal"), rx + 8, y + 14, rw - 14, 0xFF1C3550, 2);
        // Each step card gets an equal share of the remaining height, but never less than 30 px.
        int sy = y + 40, sh = Math.max(30, (h - 40 - 30) / n);
        for (int q = 0; q < n; q++) {
            boolean on = q == step;
            int cy = sy + q * (sh + 3);
            card(g, rx, cy, rw, sh, on ? 0xFFE1F2F5 : 0xFFFCFBF7, on ? TEAL : 0xFFE0D9CB);
            Celestial.disc(g, rx + 11, cy + sh / 2, 7, on ? TEAL : 0xFFC9BFAE);
            textC(g, String.valueOf(q + 1), rx + 11, cy + sh / 2 - 4, 0xFFFFFFFF);
            // `lines` is how many 10 px lines fit in the card. `textH` is the height the wrapped
            // text will actually take, used to centre it vertically.
            int lines = Math.max(1, (sh - 4) / 10);
            int textH = Math.min(lines, countLines(st.get(q).getAsString(), rw - 30)) * 10;
            wrapMax(g, st.get(q).getAsString(), rx + 24, cy + (sh - textH) / 2 + 1, rw - 30,
                on ? 0xFF1C3550 : 0xFF55697C, lines);
            final int qq = q;
            // Clicking a step card pins it for 9 s; a later click replaces the pin.
            hots.add(new Hot(rx, cy, rw, sh, () -> { stepPin = qq; pinUntil = System.currentTimeMillis() + 9000; }));
        }
        // The score line goes directly under the last step card.
        int scy = sy + n * (sh + 3) + 1;
        Celestial.star(g, rx + 4, scy + 5, 3, 0xFFE39A3B);
        wrapMax(g, "Score: " + gs(o, "score"), rx + 12, scy + 1, rw - 14, GOLD_TXT, 2);
        // `event` is true in the tutorial, so the time hint only appears on the gallery page.
        if (!event) textR(g, "Time: " + gi(o, "secs") + "s · click a step to see it", x + w, y + h + 2, 0xFF9AA6B0);
    }

    /**
     * Estimates the line count for vertical centring by adding word widths that each include a
     * trailing space. The limit is widened by one space so the last word's trailing space does not
     * force a wrap. An empty string counts as one line.
     */
    private int countLines(String s, int maxW) {
        int n = 1, lw = 0;
        for (String word : s.split(" ")) {
            int ww = font.width(word + " ");
            if (lw + ww > maxW + font.width(" ") && lw > 0) { n++; lw = ww; } else lw += ww;
        }
        return n;
    }

    /**
     * Greedy word wrap: a word moves to a new line only when the current line is non-empty. A
     * single word wider than `maxW` therefore stays on its own line unbroken.
     */
    private void wrapMax(GuiGraphicsExtractor g, String s, int x, int y, int maxW, int c, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            if (font.width(test) > maxW && line.length() > 0) { lines.add(line.toString()); line = new StringBuilder(word); }
            else line = new StringBuilder(test);
        }
        if (line.length() > 0) lines.add(line.toString());
        for (int q = 0; q < Math.min(maxLines, lines.size()); q++) {
            String l = lines.get(q);
            // When there are more lines than allowed, the last visible line has the next line
            // appended and is clipped to `maxW`, so overflow shows as a cut-off line.
            if (q == maxLines - 1 && lines.size() > maxLines) l = clip(l + " " + lines.get(q + 1), maxW);
            text(g, l, x, y + q * 10, c);
        }
    }

    /**
     * A parse failure of the id and a null or air registry result fall back to paper.
     */
    private static Item item(String id) {
        try { Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); return it == null || it == Items.AIR ? Items.PAPER : it; }
        catch (Exception e) { return Items.PAPER; }
    }

    // ─── Demos: one small animation per game ──────
    private void demo(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, int step, float k) {
        // Each id selects one animation, which receives the step and the 0..1 progress `k` from
        // `howTo`. An unknown id shows a centred "?".
        switch (id) {
            case "lantai_simbol" -> dSymbols(g, x, y, w, h, step, k);
            case "lampu_merah"   -> dRedLight(g, x, y, w, h, step, k);
            case "panah_simon"   -> dSimon(g, x, y, w, h, step, k);
            case "balon"         -> dBalloon(g, x, y, w, h, step, k);
            case "reaksi"        -> dReaction(g, x, y, w, h, step, k);
            case "hitung"        -> dCount(g, x, y, w, h, step, k);
            case "parkour"       -> dParkour(g, x, y, w, h, step, k);
            case "makan_kue"     -> dCake(g, x, y, w, h, step, k);
            case "pukul_tikus"   -> dWhack(g, x, y, w, h, step, k);
            case "jembatan_kaca" -> dBridge(g, x, y, w, h, step, k);
            case "cari_beda"     -> dOdd(g, x, y, w, h, step, k);
            case "lantai_runtuh" -> dCollapse(g, x, y, w, h, step, k);
            case "lorong_gelinding" -> dLogs(g, x, y, w, h, step, k);
            case "mata_elang"    -> dEagle(g, x, y, w, h, step, k);
            case "stop_detik"    -> dClock(g, x, y, w, h, step, k);
            default -> textC(g, "?", x + w / 2, y + h / 2, 0xFF55697C);
        }
    }

    /**
     * The player marker is a dark ring around a light centre, with the "you" label 15 px above.
     */
    private void you(GuiGraphicsExtractor g, int cx, int cy) {
        Celestial.disc(g, cx, cy, 5, 0xFF2E3440);
        Celestial.disc(g, cx, cy, 3, 0xFFFFD2A8);
        textC(g, "you", cx, cy - 15, 0xFF2E3440);
    }

    /**
     * Draws a 6 px wide, 20 px tall figure whose feet rest on the `foot` line, so callers pass a
     * ground y, not a centre.
     */
    private static void person(GuiGraphicsExtractor g, int cx, int foot, int shirt) {
        g.fill(cx - 3, foot - 20, cx + 3, foot - 14, 0xFFFFD2A8);   // head
        g.fill(cx - 3, foot - 20, cx + 3, foot - 18, 0xFF5A3B22);   // hair
        g.fill(cx - 3, foot - 14, cx + 3, foot - 7, shirt);         // body
        g.fill(cx - 3, foot - 7, cx - 1, foot, 0xFF34495E);         // legs
        g.fill(cx + 1, foot - 7, cx + 3, foot, 0xFF34495E);
    }

    // Mouse pointer; a ring around the tip shows a click.
    private void cursor(GuiGraphicsExtractor g, int x, int y, boolean press) {
        if (press) {
            Celestial.ring(g, x, y, 6, 0xFFFFFFFF);
            Celestial.ring(g, x, y, 7, 0xFF2E3440);
        }
        // Row i of the arrow is `i * 2 / 3` px wide (at least 1), giving a slanted pointer tip.
        // The inner loop redraws rows 1–7 in white, one pixel in from the left.
        for (int i = 0; i < 9; i++)
            g.fill(x, y + i, x + Math.max(1, i * 2 / 3), y + i + 1, 0xFF2E3440);      // outline
        for (int i = 1; i < 8; i++)
            g.fill(x + 1, y + i, x + Math.max(1, i * 2 / 3), y + i + 1, 0xFFFFFFFF); // fill
    }

    /**
     * The backdrop is sized from the scaled text width and a 9 px line height times `scale`, with
     * 6 px of padding each way.
     */
    private void banner(GuiGraphicsExtractor g, String s, int cx, int y, int color, float scale) {
        int tw = Math.round(font.width(s) * scale);
        round(g, cx - tw / 2 - 6, y - 3, tw + 12, Math.round(9 * scale) + 6, 0xEEFFFFFF);
        textS(g, s, cx - tw / 2, y, scale, color);
    }

    private void popup(GuiGraphicsExtractor g, String s, int cx, int y, float k, int color) {
        // Rises 10 px and fades as k goes from 0 to 1. Alpha is 1 − 0.8k, so it is still 0.2 at k
        // = 1 and reaches 0 at k = 1.25.
        int yy = y - Math.round(k * 10);
        textC(g, s, cx, yy, alpha(color, Math.max(0, 1f - k * 0.8f)));
    }

    /**
     * Smoothstep with input clamped to 0..1, so callers can pass scaled values such as k × 1.8.
     * For example, 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float ease(float k) { k = Math.max(0, Math.min(1, k)); return k * k * (3 - 2 * k); }
    /**
     * Rounds the interpolated value. Callers pass `k` in 0..1, eased or not.
     */
    private static int lerp(int a, int b, float k) { return Math.round(a + (b - a) * k); }

    private static void tile(GuiGraphicsExtractor g, int x, int y, int s, int c) {
        // The outer square is the colour mixed 25 % toward black. The inner fill leaves a 1 px
        // edge.
        g.fill(x, y, x + s, y + s, mix(c, 0xFF000000, 0.25f));
        g.fill(x + 1, y + 1, x + s - 1, y + s - 1, c);
    }

    private void item(GuiGraphicsExtractor g, Item it, int x, int y) { g.item(new ItemStack(it), x, y); }

    // Symbol floor: step 0 the tiles, step 1 the call, step 2 the other tiles drop.
    private static final int[] SYM = {0,1,2, 1,2,0, 1,0,2, 0,1,2};   // 0 ✖, 1 ◯, 2 ✚
    private static final String[] SYM_S = {"✖", "◯", "✚"};
    private static final int[] SYM_C = {0xFF8BD36B, 0xFFE07BD0, 0xFF5BD0DA};

    private void dSymbols(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        // Square cell size that fits 4 columns and 3 rows. The grid sits 8 px above the bottom so
        // the banners fit above it.
        int cols = 4, rows = 3, s = Math.min((w - 20) / cols, (h - 40) / rows);
        int gx = x + (w - cols * s) / 2, gy = y + h - rows * s - 8;
        // Index 6 is a circle cell (`SYM[6]` = 1), so the walker ends on a tile that stays when
        // the others drop.
        int target = 5, pIdx = 6;   // 2nd row, 3rd cell
        // Tiles: in step 2 every tile but the circles drops out.
        for (int i = 0; i < SYM.length; i++) {
            int tx = gx + (i % cols) * s, ty = gy + (i / cols) * s;
            // In step 2, the non-circle tiles become holes after 55 % of the step, just as the
            // walker arrives.
            boolean gone = step == 2 && k > 0.55f && SYM[i] != 1;
            if (gone) {
                g.fill(tx + 1, ty + 1, tx + s - 1, ty + s - 1, 0xFF20242C);  // dark hole
            } else {
                tile(g, tx, ty, s, SYM_C[SYM[i]]);
                textS(g, SYM_S[SYM[i]], tx + s / 2 - 6, ty + s / 2 - 6, 1.5f, 0xFF1C2430);
            }
        }
        // The player walks from top-left to a circle tile.
        int sx = gx + 0 * s + s / 2, sy = gy + 0 * s + s / 2;
        int ex = gx + (pIdx % cols) * s + s / 2, ey = gy + (pIdx / cols) * s + s / 2;
        // The walk runs as ease(k × 1.8), so it finishes at k ≈ 0.56, before the tiles vanish and
        // the score pops up.
        float m = step == 2 ? ease(k * 1.8f) : 0f;
        you(g, lerp(sx, ex, m), lerp(sy, ey, m));

        if (step == 0) banner(g, "Tiles with ✖ ◯ ✚", x + w / 2, y + 8, 0xFF1C3550, 1f);
        // During the call step the banner scale wobbles by ±0.1 around 1.4. In step 2 it holds at
        // 1.4.
        if (step >= 1) banner(g, "◯ CIRCLE!", x + w / 2, y + 6, 0xFFC0479F, 1.4f + (step == 1 ? 0.1f * (float) Math.sin(k * 20) : 0));
        // Maps k = 0.6..1 onto popup progress 0..1.
        if (step == 2 && k > 0.6f) popup(g, "Safe! +60", ex, ey - 22, (k - 0.6f) * 2.5f, 0xFF3C9E74);
    }

    // Red light: run or lose. step 0 run, 1 slow down, 2 dot freezes + rewind.
    private void dRedLight(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int ground = y + h - 18;
        g.fill(x, ground, x + w, y + h, 0xFFD9D2C3);
        g.fill(x + w - 30, ground - 2, x + w - 8, ground, 0xFFF0C030);   // goal
        textC(g, "finish", x + w - 19, ground + 4, GOLD_TXT);
        g.fill(x + 10, ground - 2, x + 13, ground, C_GRN);          // start line
        textC(g, "start", x + 12, ground + 4, 0xFF55697C);

        // The step number alone chooses the traffic light colour: green, yellow, then red.
        int lc = step == 0 ? C_GRN : step == 1 ? C_YEL : C_RED;
        int lx = x + w - 40, ly = y + 8;
        round(g, lx, ly, 30, 30, 0xFF2E3440);
        Celestial.disc(g, lx + 15, ly + 15, 10, lc);
        g.fill(lx + 14, ly + 30, lx + 16, ground - 2, 0xFF6B7380);

        // Position as a fraction of the track: 0 → 0.45 while running, 0.45 → 0.55 while slowing,
        // then fixed at 0.55 during the freeze.
        float pos = step == 0 ? ease(k) * 0.45f : step == 1 ? 0.45f + ease(k) * 0.1f : 0.55f;
        // A 1 px up-and-down bob every 120 ms, only while running.
        int run = step == 0 ? (int) ((System.currentTimeMillis() / 120) % 2) : 0;  // running bob
        int pxx = x + 16 + Math.round(pos * (w - 80));
        person(g, pxx, ground - run, C_BLU);

        textC(g, step == 0 ? "RUN!" : step == 1 ? "slow down…" : "FREEZE!", x + w / 2 - 20, y + 14,
            lc == C_YEL ? GOLD_TXT : lc);
        if (step == 2) {
            // Caught moving: a second player slides back to the start line.
            float b = Math.max(0, (k - 0.3f) / 0.7f);
            int ox = lerp(pxx + 20, x + 16, ease(b));
            person(g, ox, ground, 0xFFB0B5BE);
            if (b > 0) textC(g, "moved = back to start!", lerp(pxx + 20, x + 60, ease(b)), ground - 32, C_RED);
        }
    }

    // Simon says: four pads in a ring, the player in the middle.
    private static final int[] SIMON_C = {C_BLU, C_GRN, C_YEL, C_RED};
    /**
     * Indices into the pads, in the order `pos` lists them (top, right, bottom, left). This gives
     * the blue, yellow, green, red order the banner states.
     */
    private static final int[] SIMON_SEQ = {0, 2, 1, 3};   // the shown sequence

    private void dSimon(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cx = x + w / 2, cy = y + h / 2 + 6;
        int d = Math.min(w, h) / 3;
        int s = d * 2 / 3;
        // Pad corners, offset by half the pad size so each pad is centred on its spot. The top and
        // bottom pads are pulled 4 px toward the centre.
        int[][] pos = {{cx - s / 2, cy - d - s / 2 + 4}, {cx + d - s / 2, cy - s / 2},
            {cx - s / 2, cy + d - s / 2 - 4}, {cx - d - s / 2, cy - s / 2}};
        int lit = -1, litN = 0;
        // Each quarter of step 0 lights the next pad in the sequence. The last 25 % of every
        // quarter is dark, so the pads read as separate flashes.
        if (step == 0) { litN = Math.min(3, (int) (k * 4)); lit = SIMON_SEQ[litN]; if ((k * 4) % 1 > 0.75f) lit = -1; }
        // In step 2 a check mark is added per reached pad, scaled by 4.4 so all four appear before
        // the step ends.
        int done = step == 2 ? Math.min(4, (int) (k * 4.4f)) : 0;
        for (int i = 0; i < 4; i++) {
            boolean on = i == lit;
            tile(g, pos[i][0], pos[i][1], s, on ? mix(SIMON_C[i], 0xFFFFFFFF, 0.55f) : SIMON_C[i]);
            if (on) Celestial.ring(g, pos[i][0] + s / 2, pos[i][1] + s / 2, s / 2 + 3, 0xFFFFFFFF);
        }
        if (step == 0 && lit >= 0) {
            textC(g, "" + (litN + 1), pos[lit][0] + s / 2, pos[lit][1] + s / 2 - 4, 0xFF2E3440);
        }
        for (int q = 0; q < done && q < 4; q++) {
            int p = SIMON_SEQ[q];
            textC(g, "✔", pos[p][0] + s / 2, pos[p][1] + s / 2 - 4, 0xFFFFFFFF);
        }
        // Player: centre, then steps to each pad in turn.
        g.fill(cx - 7, cy - 7, cx + 7, cy + 7, 0xFFFFFFFF);
        int ux = cx, uy = cy;
        if (step == 2) {
            // `f` is capped at 3.99 so `a` never goes past the last pad. Each leg's progress is
            // eased at 1.4× so the player arrives early. For example, k = 0.5 gives f = 2.2, a =
            // 2, fr = ease(0.28).
            float f = Math.min(3.99f, k * 4.4f);
            int a = (int) f; float fr = ease((f - a) * 1.4f);
            int[] from = a == 0 ? new int[]{cx, cy} : center(pos[SIMON_SEQ[a - 1]], s);
            int[] to = center(pos[SIMON_SEQ[a]], s);
            ux = lerp(from[0], to[0], fr); uy = lerp(from[1], to[1], fr);
        }
        you(g, ux, uy);

        if (step == 0) banner(g, "Remember: blue, yellow, green, red", x + w / 2, y + 5, 0xFF1C3550, 0.8f);
        if (step == 1) banner(g, "GO! (back in the middle)", x + w / 2, y + 5, 0xFF3C9E74, 1f);
        if (step == 2) banner(g, "Same order!", x + w / 2, y + 5, 0xFF1C3550, 1f);
    }

    private static int[] center(int[] p, int s) { return new int[]{p[0] + s / 2, p[1] + s / 2}; }

    // Balloon: hold SHIFT in the green zone. step 0 inflate, 1 the zone moves, 2 overfill.
    private void dBalloon(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        // Zone centre in percent. In step 1 it swings 28..72 once per step; step 2 parks it at 45.
        float zone = step == 1 ? 50 + 22 * (float) Math.sin(k * Math.PI * 2)
            : step == 2 ? 45 : 50;
        // Fill percent. In step 1 it trails the zone by 0.04 of a cycle. In step 2 it climbs from
        // 45 and hits the 100 cap when ease(k × 1.4) reaches 1, at k ≈ 0.71.
        float v = step == 0 ? ease(k) * 50
            : step == 1 ? 50 + 22 * (float) Math.sin((k - 0.04f) * Math.PI * 2)
            : Math.min(100, 45 + ease(k * 1.4f) * 55);
        boolean popped = step == 2 && v >= 100;

        int bx = x + w / 2, by = y + h / 2 - 10;
        if (!popped) {
            // Radius grows from 8 to 30 px as the fill goes from 0 to 100 %.
            int r = 8 + Math.round(v / 100 * 22);
            Celestial.disc(g, bx, by, r, C_RED);
            Celestial.disc(g, bx - r / 3, by - r / 3, Math.max(2, r / 4), 0xFFFF9C9C);
            g.fill(bx, by + r, bx + 1, by + r + 14, 0xFF6B7380);   // string
        } else {
            for (int q = 0; q < 8; q++) {   // POP!
                double a = q * Math.PI / 4;
                // Eight fragments spaced 45° apart. Their distance grows with k from 10 px at k =
                // 0.55.
                int d = 10 + Math.round((k - 0.55f) * 40);
                g.fill(bx + (int) (Math.cos(a) * d), by + (int) (Math.sin(a) * d),
                    bx + (int) (Math.cos(a) * d) + 3, by + (int) (Math.sin(a) * d) + 3, C_RED);
            }
            textS(g, "POP! -25", bx - 26, by - 6, 1.4f, C_RED);
        }
        // The gauge: green zone, marker, SHIFT state.
        int barX = x + 10, barW = w - 20, barY = y + h - 22;
        g.fill(barX, barY, barX + barW, barY + 8, 0xFF3A404C);
        // The green zone spans ±11 percent around its centre and is clamped to the gauge ends.
        int z0 = barX + Math.round((zone - 11) / 100 * barW), z1 = barX + Math.round((zone + 11) / 100 * barW);
        g.fill(Math.max(barX, z0), barY + 1, Math.min(barX + barW, z1), barY + 7, C_GRN);
        // The last tenth of the gauge is always the red danger area, drawn over the green zone.
        g.fill(barX + barW - barW / 10, barY + 1, barX + barW, barY + 7, C_RED);   // danger zone
        int mxp = barX + Math.round(v / 100 * barW);
        g.fill(mxp - 1, barY - 3, mxp + 2, barY + 11, 0xFFFFFFFF);
        text(g, Math.round(v) + "%", barX, barY - 11, 0xFF1C3550);
        // SHIFT shows as released only during the part of the step 1 cycle where the sine drops
        // below −0.2.
        boolean hold = step == 0 || (step == 1 && Math.sin(k * Math.PI * 2) > -0.2) || step == 2;
        round(g, x + w - 52, y + 6, 44, 16, hold ? TEAL : 0xFFD0D5DC);
        textC(g, "SHIFT", x + w - 30, y + 10, hold ? 0xFFFFFFFF : 0xFF55697C);
        // `(k * 3) % 1` restarts the popup three times during the step.
        if (step == 1) popup(g, "in the zone +4", mxp, barY - 14, (k * 3) % 1, 0xFF3C9E74);
    }

    // Reaction: wait for GREEN. step 0 red, 1 green + click, 2 the yellow trap.
    private void dReaction(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        // Screen colour timeline: red in step 0. Step 1 turns green after 15 %. Step 2 shows
        // yellow for the first half, then red.
        int c = step == 0 ? C_RED : step == 1 ? (k < 0.15f ? C_RED : C_GRN)
            : (k < 0.5f ? C_YEL : C_RED);
        int wx = x + 14, wy = y + 14, ww = w - 28, wh = h - 50;
        g.fill(wx, wy, wx + ww, wy + wh, mix(c, 0xFF000000, 0.2f));
        g.fill(wx + 2, wy + 2, wx + ww - 2, wy + wh - 2, c);

        int cx = x + w / 2 + 10, cy = wy + wh / 2;
        // The click ring shows in a short window after the colour change in step 1, and after the
        // yellow press in step 2.
        boolean press = (step == 1 && k > 0.30f && k < 0.45f) || (step == 2 && k > 0.25f && k < 0.40f);
        cursor(g, cx, cy, press);
        String under = step == 0 ? "RED: wait…" : step == 1 ? (k > 0.3f ? "GREEN → click! 215 ms" : "GREEN → click!")
            : (k > 0.25f ? "Clicked on yellow: TOO EARLY! -20" : "YELLOW is a trap!");
        textC(g, under, x + w / 2, y + h - 30, step == 2 ? C_RED : step == 1 ? 0xFF3C9E74 : 0xFF1C3550);
        if (step == 1 && k > 0.35f) popup(g, "+75", cx + 14, cy - 8, (k - 0.35f) * 1.5f, 0xFFFFFFFF);
    }

    // Count red blocks: number them as you scan, then answer. Steps: show, scan, answer.
    // The 6x4 grid of colours (index into COUNT_C).
    private static final int[] COUNT_GRID = {0, 1, 2, 0, 3, 1, 2, 3, 0, 1, 0, 2, 3, 0, 1, 2, 3, 0, 2, 1, 0, 3, 1, 2};
    private static final int[] COUNT_C = {C_RED, C_BLU, C_YEL, C_GRN};

    private void dCount(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        if (step == 0) {
            banner(g, "COUNT RED!", x + w / 2, y + h / 2 - 20, C_RED, 1.8f);
            int s = 26;
            tile(g, x + w / 2 - s / 2, y + h / 2 + 4, s, C_RED);
            textC(g, "only the red ones", x + w / 2, y + h / 2 + 36, 0xFF55697C);
            return;
        }
        if (step == 1) {   // scan: number the 7 reds in read order
            int cols = 6, rows = 4, s = Math.min((w - 20) / cols, (h - 30) / rows);
            int gx = x + (w - cols * s) / 2, gy = y + 8;
            // Numbers up to 8 reds by the end of the step, so all 7 are labelled by k ≈ 0.82. The
            // caption caps the count at 7.
            int counted = (int) (k * 8.5f);
            int n = 0;
            for (int i = 0; i < COUNT_GRID.length; i++) {
                int tx = gx + (i % cols) * s, ty = gy + (i / cols) * s;
                tile(g, tx, ty, s, COUNT_C[COUNT_GRID[i]]);
                // `n` is incremented only for red cells, so the numbers follow reading order.
                if (COUNT_GRID[i] == 0 && ++n <= counted)
                    textC(g, String.valueOf(n), tx + s / 2, ty + s / 2 - 4, 0xFFFFFFFF);
            }
            textC(g, "1, 2, 3 … " + Math.min(7, counted) + " red", x + w / 2, y + h - 14, 0xFF1C3550);
            return;
        }
        // answer: four numbers, the dot walks to the right one
        int[] opts = {5, 7, 6, 8};
        int pw2 = (w - 20) / 4;
        for (int i = 0; i < 4; i++) {
            int tx = x + 10 + i * pw2;
            boolean right = opts[i] == 7;
            g.fill(tx + 2, y + h - 50, tx + pw2 - 2, y + h - 14,
                right && k > 0.6f ? 0xFF8CE0A8 : new int[]{C_ORG, C_PUR, 0xFF7FC3EA, 0xFFF29BC4}[i]);
            textS(g, String.valueOf(opts[i]), tx + pw2 / 2 - 6, y + h - 40, 2.0f, 0xFF1C2430);
        }
        int to = x + 10 + pw2 + pw2 / 2;
        int ux = lerp(x + w / 2, to, ease(k * 1.6f));
        // The walker descends 28 px onto the answer boxes while sliding sideways, both at ease(k ×
        // 1.6).
        you(g, ux, y + h - 30 - 30 + Math.round(ease(k * 1.6f) * 28) - 2);
        if (k > 0.6f) banner(g, "CORRECT! +100", x + w / 2, y + 10, 0xFF3C9E74, 1.2f);
        else banner(g, "Stand on the answer", x + w / 2, y + 10, 0xFF1C3550, 1f);
    }

    // Parkour: checkpoints with real blocks, fall between them and start again at the last one.
    private void dParkour(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int base = y + h - 30;
        // Fixed offsets from the left edge. Index 2 is the checkpoint and index 4 the finish.
        int[][] blocks = {{x + 8, base}, {x + 44, base - 10}, {x + 80, base - 10}, {x + 116, base - 20}, {x + 152, base - 14}};
        Item[] mats = {Items.QUARTZ_BLOCK, Items.QUARTZ_BLOCK, Items.GOLD_BLOCK, Items.PRISMARINE_BRICKS, Items.EMERALD_BLOCK};
        for (int i = 0; i < blocks.length; i++) {
            // A block is skipped when it would cross the demo's right edge in a narrow panel.
            if (blocks[i][0] + 16 < x + w) item(g, mats[i], blocks[i][0], blocks[i][1]);
        }
        textC(g, "checkpoint", blocks[2][0] + 8, blocks[2][1] + 18, GOLD_TXT);
        textC(g, "finish", Math.min(x + w - 20, blocks[4][0] + 8), blocks[4][1] + 18, 0xFF3C9E74);

        // Steps: hop forward, fall back to the checkpoint, sprint to the finish.
        int from, to; float f;
        // Step 0 is two hops of half a step each: block 0 → 1, then block 1 → 2.
        if (step == 0) { from = 0; to = k < 0.5f ? 1 : 2; f = (k < 0.5f ? k : k - 0.5f) * 2; if (k >= 0.5f) from = 1; }
        else if (step == 1) {
            if (k < 0.45f) {
                // For the first 45 % the figure drifts 22 px right and drops 40 px off the
                // checkpoint. It then stands back on the checkpoint, and the step returns before
                // the shared hop code.
                int[] a = blocks[2]; int bxp = lerp(a[0] + 8, a[0] + 30, k / 0.45f), byp = lerp(a[1], a[1] + 40, ease(k / 0.45f));
                person(g, bxp, byp, C_BLU); textC(g, "oops!", bxp, byp - 30, C_RED);
            } else { person(g, blocks[2][0] + 8, blocks[2][1], C_BLU); textC(g, "back on the checkpoint", x + w / 2, y + 8, GOLD_TXT); }
            return;
        } else { from = 3; to = 4; f = ease(k); if (k < 0.15f) textC(g, "SPRINT!", x + w / 2, y + 8, C_ORG); }
        int[] a = blocks[from], b = blocks[to];
        int bxp = lerp(a[0] + 8, b[0] + 8, f);
        // Raises the figure by a sine arc that peaks 18 px above the straight line at f = 0.5.
        int byp = lerp(a[1], b[1], f) - Math.round((float) Math.sin(f * Math.PI) * 18);  // arc
        person(g, bxp, byp, C_BLU);
        if (step == 2 && k > 0.9f) banner(g, "FINISH!", x + w / 2, y + 8, 0xFF3C9E74, 1.3f);
    }

    // Cake: eat your own cake; the other one is someone else's.
    private void dCake(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cx = x + w / 2 - 20, cy = y + h / 2;
        // In step 1 one bite is added every eighth of the step, up to 7. Step 2 starts from the
        // finished cake.
        int bites = step == 1 ? Math.min(7, (int) (k * 8)) : step == 2 ? 7 : 0;
        // After 35 % of step 2 the player's cake is drawn with 0 bites, showing the new cake.
        drawCake(g, cx - 22, cy - 10, 44, step == 2 && k > 0.35f ? 0 : bites);
        if (step == 0) { textC(g, "↓ YOUR cake", cx, cy - 34, 0xFF3C9E74); person(g, cx, y + h - 6, C_BLU); }
        if (step == 1) {
            boolean press = (System.currentTimeMillis() / 90) % 2 == 0;
            cursor(g, cx + 6, cy - 2, press);
            textC(g, "click click click! " + bites + "/7", x + w / 2, y + h - 16, 0xFF1C3550);
        }
        if (step == 2) {
            if (k > 0.35f) popup(g, "+15  new cake!", cx, cy - 30, (k - 0.35f) * 1.5f, 0xFF3C9E74);
            drawCake(g, x + w - 56, cy - 10, 40, 2);
            textC(g, "✖ not yours", x + w - 36, cy + 22, C_RED);
        }
    }

    private static void drawCake(GuiGraphicsExtractor g, int x, int y, int w, int bites) {
        // Width that remains after the bites. For example, w = 44 with 3 bites gives round(44 × 4
        // / 7) = 25 px; 7 bites leave nothing to draw.
        int left = Math.round(w * (7 - bites) / 7f);
        if (left <= 0) return;
        g.fill(x, y + 8, x + left, y + 22, 0xFFF2E6D0);     // body
        g.fill(x, y + 4, x + left, y + 9, 0xFFFFFFFF);      // icing
        // A berry every 7 px, kept 2 px inside each end of the remaining width.
        for (int i = 2; i < left - 2; i += 7) g.fill(x + i, y + 5, x + i + 2, y + 7, C_RED);   // berries
        g.fill(x, y + 22, x + left, y + 24, 0xFFB3895B);    // plate
    }

    // Whack-a-Mole: gold pops up, TNT tricks you.
    private void dWhack(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cols = 3, rows = 2, cw = (w - 20) / cols, ch = (h - 50) / rows;
        long t = System.currentTimeMillis();
        // In step 0 a block shows in one of the six holes, moving to the next every 700 ms,
        // independent of `k`.
        int up = (int) ((t / 700) % 6);
        for (int i = 0; i < 6; i++) {
            int hx = x + 10 + (i % cols) * cw + cw / 2, hy = y + 26 + (i / cols) * ch + ch / 2 + 6;
            g.fill(hx - 12, hy, hx + 12, hy + 5, 0xFF2B2117);          // hole
            if (step == 0 && i == up) item(g, Items.GOLD_BLOCK, hx - 8, hy - 14);
            if (step == 1 && i == 4 && k < 0.5f) item(g, Items.GOLD_BLOCK, hx - 8, hy - 14);
            if (step == 1 && i == 4) {
                // The cursor reaches hole 4 at k = 0.4 (k × 2.5 capped at 1). The click ring shows
                // between 0.4 and 0.55, and the block disappears at 0.5.
                cursor(g, lerp(x + 20, hx, ease(Math.min(1, k * 2.5f))), lerp(y + 20, hy - 6, ease(Math.min(1, k * 2.5f))),
                    k > 0.4f && k < 0.55f);
                if (k > 0.5f) popup(g, "+12", hx, hy - 20, (k - 0.5f) * 2f, GOLD_TXT);
            }
        }
        if (step == 0) banner(g, "Blocks pop up!", x + w / 2, y + 6, 0xFF1C3550, 1f);
        if (step == 1) banner(g, "Right-click it fast", x + w / 2, y + 6, 0xFF1C3550, 1f);
        if (step == 2) {
            // Step 2 covers the holes with a nearly opaque white sheet and shows the three kinds
            // of block with their points.
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xEEFFFFFF);
            Item[] it = {Items.GOLD_BLOCK, Items.DIAMOND_BLOCK, Items.TNT};
            String[] lab = {"+12", "+30", "-20"};
            int[] col = {GOLD_TXT, 0xFF2AA7B5, C_RED};
            for (int i = 0; i < 3; i++) {
                int ix = x + w / 2 - 70 + i * 52;
                float bob = (float) Math.sin(t / 250.0 + i) * 2;
                item(g, it[i], ix, y + h / 2 - 16 + Math.round(bob));
                textC(g, lab[i], ix + 8, y + h / 2 + 6, col[i]);
            }
            textC(g, "don't hit the TNT!", x + w / 2, y + h / 2 + 22, C_RED);
        }
    }

    // Glass bridge: green is solid, the rest breaks.
    private static final int[] BRIDGE = {1, 0, 0, 1, 2};   // safe column per row, bottom to top

    private void dBridge(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        // Plate size fits five rows plus the start strip vertically and three columns with gaps
        // horizontally.
        int rows = 5, s = Math.min((h - 30) / (rows + 1), (w - 40) / 3 - 4);
        int gx = x + (w - (3 * s + 8)) / 2, top = y + 6;
        int start = top + rows * (s + 4) + 2;
        g.fill(gx - 4, start, gx + 3 * s + 12, start + s / 2, 0xFF8A8F98);   // stone start
        // The bridge: in step 2 a fake plate breaks while the player crosses.
        float prog = step == 2 ? k * (rows + 0.6f) : -1;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 3; c++) {
            int tx = gx + c * (s + 4), ty = top + (rows - 1 - r) * (s + 4);
            boolean safe = BRIDGE[r] == c;
            int col = step == 0 && safe ? 0xFF8CE0A8 : 0xFFF4F8FA;
            // Column 2 in row 1 is not the solid plate (`BRIDGE[1]` is 0). After 20 % of step 2 it
            // shows as a broken hole.
            if (step == 2 && r == 1 && c == 2 && k > 0.20f) {   // a fake plate gave way
                g.fill(tx, ty, tx + s, ty + s, 0xFF20242C);
                textC(g, "✖", tx + s / 2, ty + s / 2 - 4, C_RED);   // it stays visible
            } else {
                g.fill(tx, ty, tx + s, ty + s, 0xFF9AB8C4);   // frame
                g.fill(tx + 1, ty + 1, tx + s - 1, ty + s - 1, col);
                if (step == 0 && safe) Celestial.ring(g, tx + s / 2, ty + s / 2, s / 2 - 1, C_GRN);
            }
        }
        // Start point on the stone strip under the middle column.
        int ux = gx + 1 * (s + 4) + s / 2, uy = start + s / 4;
        if (step == 2) {
            // Row being entered. The walker moves from the previous row's solid plate, or from the
            // start point for row 0, to this row's plate.
            int r = Math.min(rows - 1, (int) prog);
            float f = ease(Math.min(1, prog - r));
            int[] from = r == 0 ? new int[]{gx + 1 * (s + 4) + s / 2, start + s / 4} : cell(gx, top, s, rows, r - 1);
            int[] to = cell(gx, top, s, rows, r);
            if (prog >= 0) { ux = lerp(from[0], to[0], f); uy = lerp(from[1], to[1], f); }
        }
        you(g, ux, uy);
        String label = step == 0 ? "memorize the green ones" : step == 1 ? "now they all look the same"
            : "fake glass breaks!";
        textC(g, label, x + w / 2, y + h - 10, step == 2 ? C_RED : 0xFF1C3550);
    }

    /**
     * Centre of the solid plate in bottom-up row r, using the same geometry as the plate loop.
     */
    private static int[] cell(int gx, int top, int s, int rows, int r) {
        return new int[]{gx + BRIDGE[r] * (s + 4) + s / 2, top + (rows - 1 - r) * (s + 4) + s / 2};
    }

    // Spot the difference: the odd one out has lines the other way.
    private void dOdd(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cols = 6, rows = 4, s = Math.min((w - 20) / cols, (h - 34) / rows);
        int gx = x + (w - cols * s) / 2, gy = y + 8;
        // Cell 15 is row 2, column 3 of the 6-column grid.
        int odd = 15;
        for (int i = 0; i < cols * rows; i++) {
            int tx = gx + (i % cols) * s, ty = gy + (i / cols) * s;
            g.fill(tx, ty, tx + s, ty + s, 0xFF6E4E9E);
            g.fill(tx + 1, ty + 1, tx + s - 1, ty + s - 1, 0xFF9A78C8);
            if (i == odd) { for (int q = 3; q < s - 2; q += 4)        // horizontal lines
                g.fill(tx + 2, ty + q, tx + s - 2, ty + q + 1, 0xFFE8DDF7); }
            else { for (int q = 3; q < s - 2; q += 4)                 // vertical lines
                g.fill(tx + q, ty + 2, tx + q + 1, ty + s - 2, 0xFFE8DDF7); }
        }
        int ox = gx + (odd % cols) * s, oy = gy + (odd / cols) * s;
        if (step == 1) {
            float p = 0.5f + 0.5f * (float) Math.sin(k * 18);
            Celestial.ring(g, ox + s / 2, oy + s / 2, s / 2 + 2 + Math.round(p * 2), C_ORG);
            textC(g, "lines go the other way!", x + w / 2, y + h - 16, C_ORG);
        }
        if (step == 0) textC(g, "all the same… or not?", x + w / 2, y + h - 16, 0xFF1C3550);
        if (step == 2) {
            cursor(g, lerp(x + w - 20, ox + s / 2, ease(k * 2)), lerp(y + h - 20, oy + s / 2, ease(k * 2)),
                k > 0.50f && k < 0.62f);
            // A half-transparent green overlay (alpha 0x88) marks the found cell once the click
            // lands at 55 %.
            if (k > 0.55f) { g.fill(ox + 1, oy + 1, ox + s - 1, oy + s - 1, 0x8800FF66);
                popup(g, "FOUND! +100", ox + s / 2, oy - 4, (k - 0.55f) * 2f, 0xFF3C9E74); }
        }
    }

    // Falling floor: orange turns red, then the floor is gone. Keep MOVING!
    private static final int[][] WALK = {{1, 1}, {2, 1}, {3, 1}, {3, 2}, {4, 2}, {5, 2}, {5, 1}};

    private void dCollapse(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        if (step == 2) {   // three floors: a hole in floor 1 drops you to floor 2
            int lw = w - 60, lx = x + 30;
            // Three floor levels spread over the demo height, with the last floor near the bottom.
            int[] ly = {y + 30, y + 30 + (h - 50) / 2, y + h - 20};
            int[] lc = {C_GRN, C_YEL, 0xFF7FC3EA};
            String[] ln = {"floor 1", "floor 2", "floor 3 (last)"};
            for (int i = 0; i < 3; i++) {
                g.fill(lx, ly[i], lx + lw, ly[i] + 5, lc[i]);
                text(g, ln[i], lx + lw + 2 - font.width(ln[i]), ly[i] - 10, 0xFF55697C);
            }
            g.fill(lx + lw / 2 - 6, ly[0], lx + lw / 2 + 6, ly[0] + 5, 0xFFEFF6F8);  // hole in floor 1
            int py = lerp(ly[0], ly[1], ease(Math.min(1, k * 1.6f)));
            person(g, lx + lw / 2, py, C_BLU);
            textC(g, "fall off the last one = OUT", x + w / 2, y + 6, C_RED);
            return;
        }
        int cols = 7, rows = 4, s = Math.min((w - 16) / cols, (h - 30) / rows);
        int gx = x + (w - cols * s) / 2, gy = y + 18;
        // Path position in cells. Step 0 covers 0..2.2 and step 1 continues from 2.2 to 6.4, so
        // both read as one walk.
        float pos = step == 0 ? k * 2.2f : 2.2f + k * 4.2f;
        // Index of the last path cell reached, capped at the final entry.
        int at = Math.min(WALK.length - 1, (int) pos);
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
            int tx = gx + c * s, ty = gy + r * s;
            int col = C_GRN;
            for (int q = 0; q <= at; q++) if (WALK[q][0] == c && WALK[q][1] == r) {
                float since = pos - q;
                // Colour depends on time since the cell was stepped on. For example, at pos = 3.0,
                // cell q = 2 (since = 1.0) is red and cell q = 1 (since = 2.0) is a hole. Cells
                // not yet reached stay green.
                col = since < 0.6f ? C_ORG : since < 1.3f ? C_RED : 0;   // gone 1.3 steps after stepping on it
            }
            if (col == 0) g.fill(tx, ty, tx + s, ty + s, 0xFF20242C);    // the hole: gone
            else tile(g, tx, ty, s, col);
        }
        float f = pos - at;
        // At the last cell, `a` and `b` are the same, so the walker stops.
        int[] a = WALK[at], b = WALK[Math.min(WALK.length - 1, at + 1)];
        you(g, gx + lerp(a[0] * s + s / 2, b[0] * s + s / 2, Math.min(1, f)),
            gy + lerp(a[1] * s + s / 2, b[1] * s + s / 2, Math.min(1, f)));
        textC(g, step == 0 ? "orange → red → gone" : "keep moving!", x + w / 2, y + h - 10,
            step == 0 ? C_ORG : 0xFF1C3550);
    }

    // Rolling logs: hit one and you're knocked back.
    private void dLogs(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int ground = y + h - 20;
        g.fill(x, ground, x + w, y + h, 0xFFB7AFA0);
        g.fill(x + w - 22, ground - 2, x + w, ground, 0xFFF0C030);   // finish
        int px = x + 50;
        if (step == 0) {   // a log rolls toward you
            // In step 0 the log rolls in from the right edge and stops 20 px in front of the
            // figure.
            int lx = lerp(x + w, x + 70, k);
            item(g, Items.OAK_LOG, lx, ground - 16);
            textC(g, "← rolling at you", lx + 8, ground - 30, 0xFF55697C);
            person(g, px, ground, C_BLU);
        } else if (step == 1) {   // jump over it
            int lx = lerp(x + w, x - 16, k);
            item(g, Items.OAK_LOG, lx, ground - 16);
            // Distance from the log to the figure, in units of 40 px. The jump follows a cosine
            // arc that peaks at 22 px when the log is directly below and is 0 beyond one unit.
            float d = (lx + 8 - px) / 40f;
            int jump = Math.abs(d) < 1f ? Math.round((float) Math.cos(d * Math.PI / 2) * 22) : 0;
            person(g, px, ground - jump, C_BLU);
            textC(g, "JUMP!", x + w / 2, y + 8, 0xFF3C9E74);
        } else {   // you miss the right moment: bonk, back 5 blocks
            int lx = lerp(x + w, px + 4, Math.min(1, k * 2));
            // After halfway through the step the figure slides back up to 34 px, and the log rolls
            // on past it.
            int back = k > 0.5f ? Math.round(ease((k - 0.5f) * 2) * 34) : 0;
            item(g, Items.OAK_LOG, k > 0.5f ? px + 4 + Math.round((k - 0.5f) * 80) : lx, ground - 16);
            person(g, px - back, ground, C_BLU);
            if (k > 0.5f) { textS(g, "BONK!", px - 20, y + 10, 1.5f, C_RED);
                textC(g, "← 5 blocks back", px - back, ground - 32, C_RED); }
        }
    }

    // Eagle's eye: two changes between the memorize and answer grids.
    private static final int[] EAGLE = {-1, 0, -1, -1, 2, -1, -1, -1, 1, -1, -1, 3,
        1, -1, -1, 0, -1, -1, -1, -1, 2, -1, -1, -1};   // -1 empty, 0 red, 1 blue, 2 yellow, 3 green
    private static final int[] EAGLE_C = {C_RED, C_BLU, C_YEL, C_GRN};

    private void dEagle(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cols = 6, rows = 4, s = Math.min((w - 20) / cols, (h - 34) / rows);
        int gx = x + (w - cols * s) / 2, gy = y + 10;
        int c1 = 4, c2 = 13;   // the two changed cells in the answer grid
        for (int i = 0; i < cols * rows; i++) {
            int tx = gx + (i % cols) * s, ty = gy + (i / cols) * s;
            if (step == 1) tile(g, tx, ty, s, 0xFF8A8F98);   // blind grid, no cursor
            else {
                int v = EAGLE[i];
                if (step == 2 && i == c1) v = 1;   // yellow → blue
                if (step == 2 && i == c2) v = 0;   // empty → red
                tile(g, tx, ty, s, v < 0 ? 0xFFFFFFFF : EAGLE_C[v]);
            }
        }
        // Counts down 6..1 over step 0; k × 6 is truncated.
        if (step == 0) textC(g, "memorize! " + (6 - (int) (k * 6)) + "s", x + w / 2, y + h - 16, 0xFF1C3550);
        if (step == 1) { textS(g, "?", x + w / 2 - 6, gy + rows * s / 2 - 8, 2f, 0xFFFFFFFF);
            textC(g, "covered…", x + w / 2, y + h - 16, 0xFF55697C); }
        if (step == 2) {
            // The cursor visits the first changed cell in the first half of the step and the
            // second in the second half. `kk` is the progress within the current half.
            int t0 = k < 0.5f ? c1 : c2;
            int tx = gx + (t0 % cols) * s + s / 2, ty = gy + (t0 / cols) * s + s / 2;
            float kk = (k < 0.5f ? k : k - 0.5f) * 2;
            cursor(g, tx, ty, kk > 0.5f && kk < 0.7f);
            // A green ring marks each cell once its click has happened, at 25 % and 75 %.
            if (k > 0.25f) Celestial.ring(g, gx + (c1 % cols) * s + s / 2, gy + (c1 / cols) * s + s / 2, s / 2 + 1, C_GRN);
            if (k > 0.75f) Celestial.ring(g, gx + (c2 % cols) * s + s / 2, gy + (c2 / cols) * s + s / 2, s / 2 + 1, C_GRN);
            textC(g, "click what changed: " + (k > 0.75f ? 2 : k > 0.25f ? 1 : 0) + "/2",
                x + w / 2, y + h - 16, 0xFF3C9E74);
        }
    }

    // Stop at 10: a clock face, count in your head, click right.
    private void dClock(GuiGraphicsExtractor g, int x, int y, int w, int h, int step, float k) {
        int cx = x + w / 2, cy = y + h / 2 - 6;
        Celestial.disc(g, cx, cy, 28, 0xFFFFFFFF);
        Celestial.ring(g, cx, cy, 28, 0xFF2E3440);
        // Second hand: counts up, then stops where you clicked.
        double a = -Math.PI / 2 + (step == 1 ? k * Math.PI * 1.5 : step == 2 ? 3 * Math.PI / 2 + k * 0.8 : 0);
        // The hand is a dotted line of 2 px squares every 2 px, out to 20 px from the centre.
        for (int r = 0; r < 22; r += 2)
            g.fill(cx + (int) (Math.cos(a) * r), cy + (int) (Math.sin(a) * r),
                cx + (int) (Math.cos(a) * r) + 2, cy + (int) (Math.sin(a) * r) + 2, C_RED);
        if (step == 0) banner(g, "TARGET: 10 seconds", cx, y + 6, GOLD_TXT, 1.2f);
        if (step == 1) {
            // Counts 1..6 across step 1. Only 1–3 are shown, and higher counts appear as "???".
            int n = (int) (k * 6) + 1;
            String sh = n <= 3 ? String.valueOf(n) : "???";   // after 3 the number is hidden
            // Centres text drawn at scale 2.5 by shifting it left by width × 1.25.
            textS(g, sh, cx - Math.round(font.width(sh) * 1.25f), cy - 8, 2.5f, n <= 3 ? TEAL : 0xFF55697C);
            if (n > 3) textC(g, "count in your head: " + n + "…", cx, y + h - 14, 0xFF1C3550);
            else textC(g, "the numbers show only at first", cx, y + h - 14, 0xFF55697C);
        }
        if (step == 2) {
            cursor(g, cx + 30, cy + 10, k > 0.40f && k < 0.55f);
            if (k > 0.45f) banner(g, "10.15 s · off by 0.15 s · +145", cx, y + h - 18, 0xFF3C9E74, 0.9f);
            else textC(g, "…9… 10 → click!", cx, y + h - 14, 0xFF1C3550);
        }
    }

    /**
     * Draws a horizontal shaft `len` px long, ending in a small arrowhead made of two short
     * vertical strokes.
     */
    private static void arrowR(GuiGraphicsExtractor g, int x, int y, int len, int c) {
        g.fill(x, y, x + len, y + 1, c);
        g.fill(x + len - 2, y - 2, x + len - 1, y + 3, c);
        g.fill(x + len - 3, y - 1, x + len - 2, y + 2, c);
    }
}
