/*
 * Shows the guild menu from JSON snapshots the server pushes: `receive` replaces the whole
 * snapshot, can switch the page, and shows a toast. `draw` then renders a shared header and hands
 * the content area to `home`, `quests`, `rank` or `shop`, chosen by `page`. Clicks go out as
 * `"guild:..."` strings through `ClientGacha.send`. `go` and `act` set `waiting` and drop further
 * requests until the next `receive` clears it. Only the Back button changes `page` locally. Every
 * other page switch waits for a reply carrying a `page` key.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GuildScreen extends CleanScreen {
    private static final int ACCENT = 0xFFE0A85C;
    /**
     * Replaced wholesale on every reply, so any key a reply leaves out reads as 0, "" or false
     * through `i`, `s` and `b`.
     */
    private JsonObject data = new JsonObject();
    /**
     * Any value other than the three named pages falls through to the home layout in both switches
     * of `draw`.
     */
    private String page = "home"; // home | quests | rank | shop
    private String greet = "Welcome, adventurer! What can the guild do for you?";
    /**
     * Cleared only in `receive`, so if no reply comes this instance ignores `go` and `act` and
     * draws those buttons disabled.
     */
    private boolean waiting;

    public GuildScreen() { super("Guild", null); }

    /**
     * A toast with a leading "!" is a failure: the "!" is stripped and it plays the refusal sound
     * with 1f. Otherwise it is a success with the level-up sound at 1.5f. For example, "!No Rex"
     * shows "No Rex" as a failure.
     */
    public void receive(JsonObject o) {
        data = o; waiting = false;
        // Unlike `data`, `page` and `greet` keep their previous values when a reply omits them.
        if (o.has("page")) page = o.get("page").getAsString();
        if (o.has("greet")) greet = o.get("greet").getAsString();
        if (o.has("toast")) {
            String t = o.get("toast").getAsString();
            boolean bad = t.startsWith("!");
            toast(bad ? t.substring(1) : t, !bad);
            sound(bad ? SoundEvents.VILLAGER_NO : SoundEvents.PLAYER_LEVELUP, bad ? 1f : 1.5f);
        }
    }

    @Override protected int panelH() { return 292; }

    /**
     * Sends e.g. "guild:open:shop" but leaves `page` unchanged; the server's reply must name the
     * page to switch.
     */
    private void go(String p) { if (waiting) return; waiting = true; ClientGacha.send("guild:open:" + p); }
    private void act(String a) { if (waiting) return; waiting = true; ClientGacha.send("guild:" + a); }

    private int i(String k) { return data.has(k) ? data.get(k).getAsInt() : 0; }
    private String s(String k) { return data.has(k) ? data.get(k).getAsString() : ""; }
    private boolean b(String k) { return data.has(k) && data.get(k).getAsBoolean(); }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Header origin; when the Back button is drawn, the title is moved right by 56 so it does
        // not overlap it.
        int hx = px + 16, hy = py + 12;
        if (!page.equals("home")) {
            boolean h = over(mx, my, hx - 4, hy - 3, 54, 16);
            text(g, "‹ Back", hx, hy + 1, h ? 0xFF1C3550 : 0xFF55697C);
            // Hit areas are re-registered every frame. Back resets `page` locally and, unlike
            // `go`, ignores `waiting`.
            hots.add(new Hot(hx - 4, hy - 3, 54, 16, () -> { click(); page = "home"; }));
            hx += 56;
        }
        String s = switch (page) { case "quests" -> "Daily Quests"; case "rank" -> "Evanthe Rank"; case "shop" -> "Astral Shop"; default -> "✦ Guild"; };
        textS(g, s, hx, hy - 1, 1.4f, 0xFF1C3550);
        closeButton(g, mx, my);
        // currency chips
        chip(g, px + pw - 30, py + 8, i("astral") + " Astral", 0xFFE39A3B);
        // Right-aligns the Rex chip left of the Astral chip by measuring that label plus an 18 px
        // gap. A 40 px label puts it at px+pw-88.
        chip(g, px + pw - 30 - font.width(i("astral") + " Astral") - 18, py + 8, i("rex") + " Rex", 0xFFB98510);
        g.fill(px + 14, py + 32, px + pw - 14, py + 33, 0xFFE0D9CB);

        // The content area is inset 16 px per side and starts 42 px down, below the divider drawn
        // at py+32.
        int x = px + 16, y = py + 42, w = pw - 32, h = ph - 54;
        switch (page) {
            case "quests" -> quests(g, mx, my, x, y, w, h);
            case "rank" -> rank(g, mx, my, x, y, w, h);
            case "shop" -> shop(g, mx, my, x, y, w, h);
            default -> home(g, mx, my, x, y, w, h);
        }
    }

    private void home(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // greeting
        int bh = 44;
        round(g, x, y, w, bh, 0xFFE0D9CB);
        Celestial.sky(g, x + 1, y + 1, w - 2, bh - 2, true, 53);
        text(g, "Guild", x + 12, y + 8, 0xFFFFE6B0);
        wrap(g, greet, x + 12, y + 21, w - 60, 0xFFFFFFFF);

        int oy = y + bh + 8, oh = 28, gap = 5;
        JsonArray qs = data.has("quests") ? data.getAsJsonArray("quests") : new JsonArray();
        int done = 0, ready = 0;
        // `done` counts finished quests and `ready` counts finished but unclaimed ones. Every
        // entry must carry both `done` and `claimed`.
        for (JsonElement e : qs) { JsonObject q = e.getAsJsonObject(); if (q.get("done").getAsBoolean()) done++; if (q.get("done").getAsBoolean() && !q.get("claimed").getAsBoolean()) ready++; }
        // The newcomer option appears only while the flag is true, and it pushes every later row
        // down one slot.
        if (b("newcomer")) {
            option(g, mx, my, x, oy, w, oh, "🎁", "Newcomer Pack", "Free starter kit + 3 Astral + 100 Rex · claim once",
                    0xFF3C9E74, () -> act("newcomer"));
            oy += oh + gap;
        }
        // If quests are not taken, it prompts to take them. With 2 ready it reads "2 rewards ready
        // to claim!". With none ready and 3 of 5 done it reads "3 / 5 done today".
        String qsub = !b("taken") ? "Take today's 5 quests" : ready > 0 ? ready + " reward" + (ready > 1 ? "s" : "") + " ready to claim!" : done + " / " + qs.size() + " done today";
        option(g, mx, my, x, oy, w, oh, "✎", "Daily Quests", qsub, ACCENT, () -> go("quests"));
        oy += oh + gap;
        String rsub = s("title") + " · Rank " + i("rank") + (i("pending") > 0 ? "  ·  reward ready!" : "");
        option(g, mx, my, x, oy, w, oh, "⚔", "Evanthe Rank", rsub, ink(i("titleColor")), () -> go("rank"));
        oy += oh + gap;
        // The right half takes w-hw-6 so odd widths still fill the row. With w=301, hw=147 and the
        // right half is 148.
        int hw = (w - 6) / 2;
        option(g, mx, my, x, oy, hw, oh, "✦", "Astral Shop", i("price") + " Rex = 1 Astral", 0xFFE39A3B, () -> go("shop"));
        option(g, mx, my, x + hw + 6, oy, w - hw - 6, oh, "?", "Player Guide", "How Evanthe works", TEAL,
                () -> Minecraft.getInstance().gui.setScreen(new GuideScreen(this)));
        oy += oh + gap;
        // travel row: Basecamp + Explore
        option(g, mx, my, x, oy, hw, oh, "⌂", "Basecamp", "Back to the Guild · /spawn", 0xFF8A6AD8,
                () -> { ClientGacha.send("guild:spawn"); onClose(); });
        // `rtpWait` is seconds. 125 shows "Ready in 2m" and 45 shows "Ready in 45s".
        long wait = i("rtpWait");
        option(g, mx, my, x + hw + 6, oy, w - hw - 6, oh, "➶", "Explore",
                wait > 0 ? "Ready in " + (wait >= 60 ? wait / 60 + "m" : wait + "s") : "Random far place · /rtp", 0xFF3C8FC4,
                () -> { ClientGacha.send("guild:rtp"); if (i("rtpWait") <= 0) onClose(); });
        oy += oh + gap;
        // "Goodbye" sits one row below the travel row, centred in an 80 px hit area.
        boolean hb = over(mx, my, x + w / 2 - 40, oy + 1, 80, 14);
        textC(g, "Goodbye", x + w / 2, oy + 4, hb ? 0xFF1C3550 : 0xFF9AA6B0);
        hots.add(new Hot(x + w / 2 - 40, oy + 1, 80, 14, this::onClose));
    }

    private void quests(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // `reset` is seconds until new quests. 5430 renders "New quests in 1h 30m".
        long secs = i("reset");
        text(g, "New quests in " + secs / 3600 + "h " + (secs % 3600) / 60 + "m", x, y, 0xFF55697C);
        textR(g, "Each quest: " + i("rexPer") + " Rex", x + w, y, 0xFF9AA6B0);
        JsonArray qs = data.has("quests") ? data.getAsJsonArray("quests") : new JsonArray();
        // An empty list is treated like untaken quests, so the take prompt also appears if the
        // server sends no entries.
        if (!b("taken") || qs.isEmpty()) {
            textC(g, "You haven't taken today's quests yet.", x + w / 2, y + 60, 0xFF1C3550);
            button(g, mx, my, x + w / 2 - 80, y + 80, 160, 26, "Take today's quests", ACCENT, -14018048, !waiting, () -> act("take"));
            return;
        }
        // Rows step 28 px while cards are 24 px tall, leaving a 4 px gap. Row count is not limited
        // to the space above the claim bar.
        int ry = y + 16, rh = 28;
        for (JsonElement e : qs) {
            JsonObject q = e.getAsJsonObject();
            boolean done = q.get("done").getAsBoolean(), claimed = q.get("claimed").getAsBoolean();
            int prog = q.get("prog").getAsInt(), target = q.get("target").getAsInt();
            // Only finished but unclaimed quests get the highlighted card and border.
            card(g, x, ry, w, rh - 4, done && !claimed ? 0xFFE3F3EA : 0xFFFCFBF7, done && !claimed ? 0xFF8FCBA8 : 0xFFE0D9CB);
            // A registry lookup that yields null or the empty (air) item falls back to a paper icon.
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(q.get("icon").getAsString()));
            g.item(new ItemStack(it == null || it == Items.AIR ? Items.PAPER : it), x + 6, ry + 4);
            int nameColor = claimed ? 0xFF9AA6B0 : ink(q.get("color").getAsInt());
            text(g, q.get("name").getAsString(), x + 28, ry + 3, nameColor);
            // The task text is clipped to leave about 110 px on the right for the status or
            // progress bar.
            text(g, clip(q.get("task").getAsString(), w - 28 - 110), x + 28, ry + 13, claimed ? 0xFF9AA6B0 : 0xFF55697C);
            int bx = x + w - 100;
            // Claimed wins over done, which wins over in-progress, so a claimed quest never shows
            // its bar.
            if (claimed) textR(g, "✔ Claimed", x + w - 8, ry + 8, 0xFF9AA6B0);
            else if (done) textR(g, "✔ Done", x + w - 8, ry + 8, 0xFF3C9E74);
            else { bar(g, bx, ry + 13, 70, prog, target, ACCENT); textR(g, prog + " / " + target, x + w - 8, ry + 3, 0xFF1C3550); }
            ry += rh;
        }
        // claim all bar
        int rex = i("rexReady"), exp = i("expReady");
        int by = y + h - 26;
        // Enabled only when `rexReady` is positive, so EXP alone does not enable claiming.
        button(g, mx, my, x + w - 190, by, 190, 24,
                rex > 0 ? "Claim  +" + rex + " Rex · +" + exp + " EXP" : "Nothing to claim yet",
                0xFF3C9E74, 0xFFFFFFFF, rex > 0 && !waiting, () -> act("claim"));
        // The footer total is computed as five times `rexPer`, not from the quest list's size.
        text(g, "All 5 done = " + (i("rexPer") * 5) + " Rex + bonus EXP", x, by + 8, 0xFF9AA6B0);
    }

    private void rank(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // `ink` turns the server's `titleColor` into the draw colour, shared by the title text and
        // the EXP bar.
        int tc = ink(i("titleColor"));
        card(g, x, y, w, 70, 0xFFFCFBF7, 0xFFE0D9CB);
        textS(g, s("title"), x + 14, y + 12, 2f, tc);
        textR(g, "Rank " + i("rank"), x + w - 14, y + 16, 0xFF1C3550);
        // At max rank the EXP bar and "to Rank n+1" line are replaced by the max notice.
        if (b("max")) {
            text(g, "Max rank reached!", x + 14, y + 40, 0xFFE39A3B);
        } else {
            bar(g, x + 14, y + 40, w - 28, i("into"), i("need"), tc);
            text(g, i("into") + " / " + i("need") + " EXP to Rank " + (i("rank") + 1), x + 14, y + 52, 0xFF55697C);
        }
        // milestone reward band
        int ry = y + 80;
        // `pending` is the Astral amount waiting to be claimed; any positive value switches the
        // band to its claim layout.
        int pend = i("pending");
        card(g, x, ry, w, 34, pend > 0 ? 0xFFE3F3EA : 0xFFFCFBF7, pend > 0 ? 0xFF8FCBA8 : 0xFFE0D9CB);
        if (pend > 0) {
            text(g, "Rank reward ready!", x + 12, ry + 13, 0xFF3C9E74);
            button(g, mx, my, x + w - 140, ry + 5, 130, 24, "Claim +" + pend + " Astral", 0xFF3C9E74, 0xFFFFFFFF, !waiting, () -> act("rank"));
        } else {
            text(g, "Next reward: Rank " + i("nextMs") + "  ·  +" + i("nextAstral") + " Astral", x + 12, ry + 9, 0xFF1C3550);
            text(g, "Every 5 ranks. Quests give Evanthe EXP.", x + 12, ry + 20, 0xFF9AA6B0);
        }
        // titles
        int ly = ry + 44;
        text(g, "Titles", x, ly, 0xFF55697C);
        JsonArray ts = data.has("titles") ? data.getAsJsonArray("titles") : new JsonArray();
        // Title chips flow left to right with 4 px spacing and wrap to a new 18 px line when the
        // next chip would pass x+w.
        int cx = x, cy = ly + 13;
        for (JsonElement e : ts) {
            JsonObject t = e.getAsJsonObject();
            String nm = t.get("name").getAsString() + " " + t.get("rank").getAsInt();
            int cw = font.width(nm) + 12;
            // A chip wider than the whole area still starts a line at x and overflows, since
            // wrapping only resets the cursor.
            if (cx + cw > x + w) { cx = x; cy += 18; }
            // A title counts as reached by comparing ranks. It is marked current only by its name
            // matching `title`.
            boolean reached = i("rank") >= t.get("rank").getAsInt();
            boolean current = t.get("name").getAsString().equals(s("title"));
            round(g, cx, cy, cw, 15, current ? CARD_HI : 0xFFFCFBF7);
            textC(g, nm, cx + cw / 2, cy + 4, reached ? ink(t.get("color").getAsInt()) : 0xFF9AA6B0);
            cx += cw + 4;
        }
    }

    private void shop(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        int price = i("price"), rex = i("rex");
        card(g, x, y, w, 60, 0xFFFCFBF7, 0xFFE0D9CB);
        text(g, "Your Rex", x + 14, y + 12, 0xFF55697C);
        textS(g, rex + "", x + 14, y + 26, 2f, 0xFFB98510);
        textR(g, price + " Rex = 1 Astral", x + w - 14, y + 12, 0xFF55697C);
        textR(g, "You have " + i("astral") + " Astral", x + w - 14, y + 30, 0xFFE39A3B);
        int by = y + 74;
        int bw = (w - 10) / 2;
        // Buy 1 needs `rex` >= price and buy 10 needs `rex` >= price*10. Both also need no pending
        // request.
        button(g, mx, my, x, by, bw, 34, "Buy 1 Astral  ·  " + price + " Rex", 0xFF7A5BC8, 0xFFFFFFFF,
                rex >= price && !waiting, () -> act("buy:1"));
        button(g, mx, my, x + bw + 10, by, bw, 34, "Buy 10 Astral  ·  " + (price * 10) + " Rex", 0xFFE39A3B, -14018048,
                rex >= price * 10 && !waiting, () -> act("buy:10"));
        int ty = by + 48;
        text(g, "How to get Rex", x, ty, 0xFF55697C);
        String[] lines = {"Daily quests: " + i("rexPer") + " Rex each", "Villager trades: +2 Rex each",
                "Rex Coins in chests and hidden treasure", "Achievements (Advancements tab)"};
        // The four help lines are 12 px apart, starting 14 px under the heading.
        for (int k = 0; k < lines.length; k++) text(g, "·  " + lines[k], x, ty + 14 + k * 12, 0xFF9AA6B0);
        int cy = ty + 14 + lines.length * 12 + 6;
        // The contact card is drawn only if its 22 px height fits inside the content area, so
        // short panels simply omit it.
        if (cy + 22 <= y + h) {
            // Falls back to a fixed name when the reply has no `contact` or an empty one.
            String who = s("contact").isEmpty() ? "Morwen" : s("contact");
            card(g, x, cy, w, 22, 0xFFFFF4E0, 0xFFE39A3B);
            text(g, clip("✦ Top up Rex / Premium Pass: chat " + who + " on Discord (price list + code)", w - 16), x + 8, cy + 7, 0xFFE39A3B);
        }
    }

    /**
     * Clears the screen entirely rather than returning anywhere, matching the null parent passed
     * to the constructor.
     */
    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(null); }
}
