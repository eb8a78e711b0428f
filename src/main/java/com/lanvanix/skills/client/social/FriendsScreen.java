/*
 * Shows friend management: a tab strip picks which ClientFriends list fills the left column
 * (FRIENDS, INCOMING followed by OUTGOING, or search RESULTS). The right panel draws the card of
 * the selected uuid, with buttons chosen by the card's state. Every action is a string command
 * sent through ClientFriends.send ("open", "search:", "add:", "accept:", "deny:", "cancel:",
 * "remove:"). The screen never edits the lists itself and redraws whatever they hold. selected
 * holds a uuid rather than an index, so it survives list refreshes. tick picks the first search
 * result once searching is false.
 */
package com.lanvanix.skills.client.social;

import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Three tabs: your FRIENDS, REQUESTS inbox, and FIND (username search).
 * The right-hand card shows anyone you pick — friends, people who sent you
 * a request, or search results — with a one-click Add button.
 */
public class FriendsScreen extends CleanScreen {
    private int tab;                    // 0 friends, 1 requests, 2 find
    /**
     * uuid of the card on the right; setTab, search and a confirmed remove clear it.
     */
    private String selected;
    /**
     * Index of the first visible row, clamped in draw against the current tab's list.
     */
    private int scroll;
    private EditBox searchBox;
    /**
     * Time in ms of the first Remove click; a second click within 3000 ms removes. 0 means
     * disarmed, since the current time is far past 0 + 3000.
     */
    private long removeArmed;           // click twice to remove

    public FriendsScreen(Screen parent) { this(parent, 0); }

    /** Open straight on a tab. */
    public FriendsScreen(Screen parent, int tab) {
        super("Friends", parent);
        this.tab = tab;
    }

    @Override protected int panelW() { return 460; }
    @Override protected int panelH() { return 270; }

    @Override
    protected void init() {
        super.init();
        // Keeps the typed query when init runs again on the same screen.
        String keep = searchBox == null ? "" : searchBox.getValue();
        searchBox = new EditBox(font, 0, 0, 150, 12, Component.literal("Find"));
        searchBox.setMaxLength(24);
        searchBox.setValue(keep);
        searchBox.setHint(Component.literal("Username (Java or Xbox)").withColor(0xFF9AA6B0));
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFF1C3550);
        searchBox.setTextShadow(false);
        addWidget(searchBox);
        // The list is requested only when it is not yet known or the friends tab is shown, so
        // opening on Requests or Find with a known list sends nothing.
        if (!ClientFriends.listKnown || tab == 0) ClientFriends.send("open");
    }

    /**
     * The Requests tab builds a fresh list on each call, incoming before outgoing; the other tabs
     * return the ClientFriends lists themselves.
     */
    private List<ClientFriends.Card> rows() {
        return switch (tab) {
            case 1 -> { List<ClientFriends.Card> l = new ArrayList<>(ClientFriends.INCOMING);
                        l.addAll(ClientFriends.OUTGOING); yield l; }
            case 2 -> ClientFriends.RESULTS;
            default -> ClientFriends.FRIENDS;
        };
    }

    /**
     * Looks in the current tab first, then through find, then in RESULTS. A player who drops off
     * every list deselects visually by returning null.
     */
    private ClientFriends.Card selectedCard() {
        if (selected == null) return null;
        for (ClientFriends.Card c : rows()) if (c.uuid().equals(selected)) return c;
        ClientFriends.Card c = ClientFriends.find(selected);
        if (c != null) return c;
        for (ClientFriends.Card r : ClientFriends.RESULTS)
            if (r.uuid().equals(selected)) return r;
        return null;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        textS(g, "♥", px + 16, py + 12, 1.6f, Celestial.TEAL);
        textS(g, "Friends", px + 32, py + 13, 1.4f, 0xFF1C3550);
        closeButton(g, mx, my);
        int online = 0;
        for (ClientFriends.Card c : ClientFriends.FRIENDS) if (c.online()) online++;
        text(g, online + " online · " + ClientFriends.FRIENDS.size() + " friends",
                px + 100, py + 16, 0xFF55697C);

        // tabs
        String[] names = {"Friends",
                "Requests" + (ClientFriends.INCOMING.isEmpty() ? ""
                        : " (" + ClientFriends.INCOMING.size() + ")"), "＋ Find"};
        int tx = px + 14, ty = py + 34;
        for (int i = 0; i < 3; i++) {
            // Tab width follows the label, so the Requests tab grows when a count is appended.
            int w = font.width(names[i]) + 18;
            boolean on = tab == i, h = over(mx, my, tx, ty, w, 16);
            round(g, tx, ty, w, 16, on ? Celestial.TEAL : h ? 0xFFEFEAE0 : 0xFFFCFBF7);
            textC(g, names[i], tx + w / 2, ty + 4, on ? 0xFFFFFFFF : 0xFF1C3550);
            // A dot flags pending incoming requests while another tab is active.
            if (i == 1 && !ClientFriends.INCOMING.isEmpty() && !on)
                Celestial.disc(g, tx + w - 3, ty + 2, 2, 0xFFD9606C);
            // Copies i because the lambda needs an effectively final value.
            int t = i;
            hots.add(new CleanScreen.Hot(tx, ty, w, 16, () -> { click(); setTab(t); }));
            tx += w + 4;
        }

        // list
        int lx = px + 12, lw = 216, ly = py + 56, lh = ph - 68;
        searchBox.visible = tab == 2;
        if (tab == 2) {
            card(g, lx, ly, lw - 52, 20, 0xFFFFFFFF,
                    searchBox.isFocused() ? Celestial.TEAL : 0xFFC9BFAE);
            searchBox.setX(lx + 6); searchBox.setY(ly + 6);
            searchBox.setWidth(lw - 64);
            searchBox.extractRenderState(g, mx, my, pt);
            // Search needs at least 2 trimmed characters, and shows "…" while
            // ClientFriends.searching is set.
            button(g, mx, my, lx + lw - 48, ly, 48, 20, ClientFriends.searching
                            ? "…" : "Search", Celestial.TEAL, 0xFFFFFFFF,
                    searchBox.getValue().trim().length() >= 2, this::search);
            // On the Find tab the search row takes 26 pixels from the top of the list.
            ly += 26; lh -= 26;
        }
        List<ClientFriends.Card> rows = rows();
        // If ph is 270, lh is 202 and 6 rows fit; on Find, lh is 176 and 5 fit.
        int rowH = 30, visible = lh / rowH;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        if (rows.isEmpty()) {
            String msg = switch (tab) {
                case 1 -> "No friend requests right now.";
                // An empty lastQuery means no search has run yet, so the empty list is not
                // reported as "no match".
                case 2 -> ClientFriends.lastQuery.isEmpty()
                        ? "Type a name and press Enter."
                        : "Nobody called \"" + ClientFriends.lastQuery + "\" has played here.";
                default -> ClientFriends.listKnown
                        ? "No friends yet — try the ＋ Find tab!" : "Loading…";
            };
            wrap(g, msg, lx + 8, ly + 10, lw - 16, 0xFF55697C);
        }
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            ClientFriends.Card c = rows.get(i + scroll);
            int ry = ly + i * rowH;
            boolean sel = c.uuid().equals(selected), h = over(mx, my, lx, ry, lw, rowH - 3);
            card(g, lx, ry, lw, rowH - 3, sel ? Celestial.ICE : h ? 0xFFEFEAE0 : 0xFFFCFBF7,
                    sel ? Celestial.TEAL : 0xFFE0D9CB);
            ClientFriends.face(g, c.uuid(), lx + 5, ry + 4, 19);
            Celestial.disc(g, lx + 22, ry + 21, 2, c.online() ? 0xFF3C9E74 : 0xFFB9B2A4);
            ClientFriends.iconName(g, font, c, lx + 30, ry + 4, 0xFF1C3550);
            // Known request states replace the last-seen text; every other state falls back to
            // lastSeen.
            String sub = switch (c.state()) {
                case "incoming" -> "wants to be friends";
                case "sent" -> "request sent";
                case "me" -> "that's you";
                default -> c.lastSeen();
            };
            text(g, clip(sub, lw - 80), lx + 30, ry + 15,
                    c.online() ? 0xFF3C9E74 : 0xFF55697C);
            textR(g, "Lv " + c.evRank(), lx + lw - 8, ry + 4, ink(c.evColor()));
            if (c.unread() > 0) {
                String n = c.unread() > 9 ? "9+" : String.valueOf(c.unread());
                int w = font.width(n) + 8;
                round(g, lx + lw - 8 - w, ry + 14, w, 10, 0xFFD9606C);
                textC(g, n, lx + lw - 8 - w / 2, ry + 15, 0xFFFFFFFF);
            }
            // Selecting a row also disarms a pending Remove, so a confirmation can't carry over to
            // another player.
            hots.add(new CleanScreen.Hot(lx, ry, lw, rowH - 3,
                    () -> { click(); selected = c.uuid(); removeArmed = 0; }));
        }
        // The thumb is proportional, at least 16 tall. With 12 rows, 6 visible and lh 202, it is
        // 101 tall and sits 101 down at scroll 6.
        if (rows.size() > visible) {
            int sh = Math.max(16, lh * visible / rows.size());
            int sy = ly + (lh - sh) * scroll / Math.max(1, rows.size() - visible);
            g.fill(lx + lw + 2, ly, lx + lw + 4, ly + lh, 0x22000000);
            g.fill(lx + lw + 2, sy, lx + lw + 4, sy + sh, Celestial.TEAL);
        }

        // ── card panel ──
        int cx = px + 238, cw = pw - 250, cy = py + 34, ch = ph - 46;
        ClientFriends.Card c = selectedCard();
        // On the friends tab with nothing selected, your own card is shown.
        if (c == null && tab == 0 && ClientFriends.me != null) c = ClientFriends.me;
        drawCard(g, mx, my, c, cx, cy, cw, ch);
    }

    private void drawCard(GuiGraphicsExtractor g, int mx, int my, ClientFriends.Card c,
                          int x, int y, int w, int h) {
        card(g, x, y, w, h, 0xFFFCFBF7, 0xFFE0D9CB);
        if (c == null) {
            textC(g, "Pick a player to see their card", x + w / 2, y + h / 2 - 4, 0xFF9AA6B0);
            return;
        }
        // sky header with the player in it
        int bh = 54;
        // The header gets the uuid's hash code, a value that is the same for a player on every
        // frame.
        Celestial.sky(g, x + 1, y + 1, w - 2, bh, false, c.uuid().hashCode());
        Celestial.frame(g, x + w / 2 - 22, y + bh - 26, 44, 44, 0xFFD9B470);
        g.fill(x + w / 2 - 21, y + bh - 25, x + w / 2 + 21, y + bh + 17, 0xFFFFFFFF);
        ClientFriends.face(g, c.uuid(), x + w / 2 - 18, y + bh - 22, 36);
        Celestial.disc(g, x + w / 2 + 18, y + bh + 14, 4, 0xFFFFFFFF);
        Celestial.disc(g, x + w / 2 + 18, y + bh + 14, 3, c.online() ? 0xFF3C9E74 : 0xFFB9B2A4);

        int ty = y + bh + 24;
        // name with icon
        float sc = ClientFriends.iconNameWidth(font, c) * 1.3f > w - 16 ? 1f : 1.3f;
        int nw = Math.round(ClientFriends.iconNameWidth(font, c) * sc);
        // Push and pop keep the translate and scale from reaching later draws.
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2 - nw / 2, ty);
        g.pose().scale(sc, sc);
        ClientFriends.iconName(g, font, c, 0, 0, 0xFF1C3550);
        g.pose().popMatrix();
        ty += 14;
        // A badge, when present, takes the line a title would use.
        if (!c.badge().isEmpty()) {
            g.text(font, c.badge(), x + w / 2 - font.width(c.badge()) / 2, ty, 0xFFFFFFFF, false);
            ty += 14;
        } else if (!c.title().isEmpty()) {
            textC(g, c.title(), x + w / 2, ty, ink(c.titleColor()));
            ty += 14;
        }
        // Evanthe tag
        String ev = "✦ Evanthe Lv " + c.evRank() + " · " + c.evTitle();
        int ew = font.width(ev) + 16;
        // OR-ing 0xFF000000 gives evColor full alpha before it is blended at 18% into white.
        round(g, x + w / 2 - ew / 2, ty, ew, 15, mix(0xFFFFFFFF, 0xFF000000 | c.evColor(), 0.18f));
        textC(g, ev, x + w / 2, ty + 4, ink(c.evColor()));
        ty += 21;
        textC(g, c.lastSeen(), x + w / 2, ty,
                c.online() ? 0xFF3C9E74 : 0xFF55697C);

        // action buttons
        int by = y + h - 28, bw = (w - 24) / 2;
        switch (c.state()) {
            case "friend" -> {
                button(g, mx, my, x + 8, by, bw, 20, "✉ Chat", Celestial.TEAL,
                        0xFFFFFFFF, true, () -> Minecraft.getInstance().gui.setScreen(
                                new FriendChatScreen(this, c.uuid())));
                // Read at draw time to pick the label and colours.
                boolean armed = System.currentTimeMillis() - removeArmed < 3000;
                button(g, mx, my, x + 16 + bw, by, bw,
                        20, armed ? "Sure? Click again" : "Remove",
                        armed ? 0xFFD9606C : 0xFFEFE9DF,
                        armed ? 0xFFFFFFFF : 0xFF55697C, true, () -> {
                            // Checked again at click time, so a click more than 3 s after arming
                            // re-arms instead of removing.
                            if (System.currentTimeMillis() - removeArmed < 3000) {
                                ClientFriends.send("remove:" + c.uuid());
                                removeArmed = 0; selected = null;
                            } else removeArmed = System.currentTimeMillis();
                        });
            }
            case "incoming" -> {
                button(g, mx, my, x + 8, by, bw, 20, "✔ Accept", 0xFF3C9E74, 0xFFFFFFFF, true,
                        () -> ClientFriends.send("accept:" + c.uuid()));
                button(g, mx, my, x + 16 + bw, by, bw, 20, "Decline", 0xFFEFE9DF, 0xFF55697C,
                        true, () -> ClientFriends.send("deny:" + c.uuid()));
            }
            case "sent" ->
                    button(g, mx, my, x + 8, by, w - 16, 20, "Request sent · Cancel",
                            0xFFEFE9DF, 0xFF55697C, true,
                            () -> ClientFriends.send("cancel:" + c.uuid()));
            case "me" -> textC(g, "This is your card ✧", x + w / 2, by + 6, 0xFF9AA6B0);
            // Any other state, including search results that are not yet friends, gets Add.
            default -> button(g, mx, my, x + 8, by, w - 16, 20, "＋ Add friend",
                    Celestial.TEAL, 0xFFFFFFFF, true,
                    () -> ClientFriends.send("add:" + c.uuid()));
        }
    }

    private void setTab(int t) {
        // Switching tabs resets scroll and selection, because both refer to the previous list.
        tab = t; scroll = 0; selected = null;
        // The Find tab only focuses the box; every other tab asks for a fresh list.
        if (t == 2) setFocused(searchBox);
        else ClientFriends.send("open");
    }

    private void search() {
        String q = searchBox.getValue().trim();
        if (q.length() < 2) return;
        // The flag is set before sending; tick waits for it to clear before auto-selecting.
        ClientFriends.searching = true;
        selected = null;
        ClientFriends.send("search:" + q);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Either of two key codes runs the search, but only on Find with the box focused;
        // otherwise the key goes to the base screen.
        if (tab == 2 && searchBox.isFocused() && (e.key() == InputConstants.KEY_RETURN || e.key() == InputConstants.KEY_NUMPADENTER)) {
            search(); return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One row per notch, in either direction; draw clamps the result.
        scroll -= (int) Math.signum(sy);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Auto-selects the first result once searching is false; it acts only while selected is
        // null, so a user's pick is kept.
        if (tab == 2 && selected == null && !ClientFriends.RESULTS.isEmpty()
                && !ClientFriends.searching) selected = ClientFriends.RESULTS.get(0).uuid();
    }
}
