/*
 * Draws a two-pane chat screen: friend rows on the left and, on the right, the thread for the uuid
 * in with, with a one-line input and a Send button. All friend and message data is static state in
 * ClientFriends (FRIENDS, CHAT, chatWith, chatVersion). The screen reads that state every frame
 * and only issues string commands through ClientFriends.send: "open", "chat:<uuid>" and
 * "msg:<uuid>:<text>". Opening a thread empties CHAT before requesting it, so draw must cope with
 * an empty thread. Messages are re-wrapped by layout on every frame and painted bottom-up, offset
 * by scroll.
 */
package com.lanvanix.skills.client.social;

import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import com.mojang.blaze3d.platform.InputConstants;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Private chat with one friend: friend list on the left, the open thread
 * with its message box on the right.
 */
public class FriendChatScreen extends CleanScreen {
    /**
     * Set only through open, which runs from init when the constructor got a uuid, or from onList;
     * every thread-dependent branch of draw checks it.
     */
    private String with;                 // uuid of the open thread, or null
    private EditBox box;
    /**
     * draw clamps it to 0..lines.size()-maxRows and resets it to 0 whenever chatVersion changes.
     */
    private int scroll;                  // lines scrolled up from the end
    /**
     * Index of the first friend row shown; mouseScrolled may push it out of range, and the next
     * draw clamps it back.
     */
    private int listScroll;
    /**
     * Starts at -1, so the first frame whose chatVersion differs from it resets scroll to the
     * newest line.
     */
    private long seenVersion = -1;

    /**
     * One formatter shared by every instance and used only by layout for the divider stamps.
     */
    private static final SimpleDateFormat HM =
            new SimpleDateFormat("HH:mm");

    public FriendChatScreen(Screen parent, String with) {
        super("Friend chat", parent);
        this.with = with;
    }

    @Override protected int panelW() { return 460; }
    @Override protected int panelH() { return 270; }

    @Override
    protected void init() {
        super.init();
        // init can run again on the same screen, so the typed text is copied from the old box
        // before a new box replaces it.
        String keep = box == null ? "" : box.getValue();
        box = new EditBox(font, 0, 0, 200, 12, Component.literal("Message"));
        box.setMaxLength(200);
        box.setValue(keep);
        box.setHint(Component.literal("Write a message…  (Enter to send)")
                .withColor(0xFF9AA6B0));
        box.setBordered(false);
        box.setTextColor(0xFF1C3550);
        box.setTextShadow(false);
        addWidget(box);
        setInitialFocus(box);
        // Sent on every init, so running init again also asks for the list again.
        ClientFriends.send("open");
        // Reopening empties CHAT and requests the thread afresh.
        if (with != null) open(with);
    }

    /** Opens the first friend with unread messages, else the first friend. */
    void onList() {
        // Returning here keeps a list refresh from switching away from the open chat; with an
        // empty FRIENDS list nothing is opened.
        if (with != null) return;                // a thread is already open
        ClientFriends.Card pick = null;
        for (ClientFriends.Card c : ClientFriends.FRIENDS)
            if (c.unread() > 0) { pick = c; break; }
        if (pick == null && !ClientFriends.FRIENDS.isEmpty())
            pick = ClientFriends.FRIENDS.get(0);
        if (pick != null) open(pick.uuid());
    }

    /**
     * Empties CHAT and points chatWith at the cached card before sending chat:<uuid>, so draw
     * shows the empty-thread hint until messages exist. If find returns null, draw falls back to
     * its own lookup.
     */
    private void open(String uuid) {
        with = uuid; scroll = 0;
        ClientFriends.CHAT.clear();
        ClientFriends.chatWith = ClientFriends.find(uuid);
        ClientFriends.send("chat:" + uuid);
    }

    private void sendMsg() {
        String t = box.getValue().trim();
        // Blank text, or no open thread, sends nothing.
        if (t.isEmpty() || with == null) return;
        // The text keeps any colons: "a:b" to friend u goes out as "msg:u:a:b". Nothing is added
        // to CHAT here.
        ClientFriends.send("msg:" + with + ":" + t);
        box.setValue(""); scroll = 0;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // friend list
        closeButton(g, mx, my);
        int lx = px + 10, lw = 128, ly = py + 12;
        textS(g, "✉", lx + 2, ly, 1.4f, Celestial.TEAL);
        text(g, "Chats", lx + 18, ly + 2, 0xFF1C3550);
        button(g, mx, my, lx + lw - 40, ly - 2, 40, 14, "♥ List",
                0xFFFCFBF7, 0xFF55697C, true,
                () -> Minecraft.getInstance().gui.setScreen(new FriendsScreen(this)));
        ly += 18;
        // visible counts the whole 24-pixel rows that fit; if ph is 270, lh is 238 and 9 rows
        // show.
        int rowH = 24, lh = ph - 32, visible = lh / rowH;
        List<ClientFriends.Card> fr = ClientFriends.FRIENDS;
        // Upper bound is size-visible, so the last page stays full; with fewer friends than rows
        // it pins to 0.
        listScroll = Math.max(0, Math.min(listScroll,
                Math.max(0, fr.size() - visible)));
        if (fr.isEmpty())
            wrap(g, ClientFriends.listKnown
                            ? "No friends yet. Add some in ESC → ♥ Friends."
                            : "Loading…",
                    lx + 4, ly + 6, lw - 8, 0xFF55697C);
        for (int i = 0; i < visible && i + listScroll < fr.size(); i++) {
            ClientFriends.Card c = fr.get(i + listScroll);
            int ry = ly + i * rowH;
            boolean sel = c.uuid().equals(with), h = over(mx, my, lx, ry, lw, rowH - 2);
            round(g, lx, ry, lw, rowH - 2,
                    sel ? Celestial.ICE : h ? 0xFFEFEAE0 : 0xFFFCFBF7);
            if (sel) g.fill(lx, ry + 3, lx + 2, ry + rowH - 5, Celestial.TEAL);
            ClientFriends.face(g, c.uuid(), lx + 5, ry + 3, 16);
            Celestial.disc(g, lx + 19, ry + 17, 2, c.online() ? 0xFF3C9E74 : 0xFFB9B2A4);
            text(g, clip(c.name(), lw - 46), lx + 26, ry + 7, 0xFF1C3550);
            // The selected row has no badge, and counts above 9 read "9+".
            if (c.unread() > 0 && !sel) {
                String n = c.unread() > 9 ? "9+" : String.valueOf(c.unread());
                int w = font.width(n) + 8;
                round(g, lx + lw - 6 - w, ry + 6, w, 10, 0xFFD9606C);
                textC(g, n, lx + lw - 6 - w / 2, ry + 7, 0xFFFFFFFF);
            }
            // One click region per drawn row; a click opens that friend's thread even when it is
            // already open.
            hots.add(new CleanScreen.Hot(lx, ry, lw, rowH - 2, () -> { click(); open(c.uuid()); }));
        }
        // thread
        int cx = px + 146, cw = pw - 156, cy = py + 10, ch = ph - 20;
        card(g, cx, cy, cw, ch, 0xFFFCFBF7, 0xFFE0D9CB);
        // Prefers chatWith only when its uuid matches with; otherwise it looks the uuid up, and a
        // null result shows the placeholder.
        ClientFriends.Card c = ClientFriends.chatWith != null
                && ClientFriends.chatWith.uuid().equals(with)
                ? ClientFriends.chatWith : with == null ? null
                : ClientFriends.find(with);
        if (c == null) {
            textC(g, ClientFriends.FRIENDS.isEmpty()
                            ? "Make a friend first ♥" : "Pick a friend to chat with",
                    cx + cw / 2, cy + ch / 2 - 4, 0xFF9AA6B0);
            // Hides the input while no thread is shown; the return skips all thread drawing below.
            box.visible = false;
            return;
        }
        ClientFriends.face(g, c.uuid(), cx + 8, cy + 6, 20);
        ClientFriends.iconName(g, font, c, cx + 34, cy + 6, 0xFF1C3550);
        text(g, c.online() ? "● Online" : c.lastSeen(), cx + 34, cy + 17,
                c.online() ? 0xFF3C9E74 : 0xFF55697C);
        textR(g, "Lv " + c.evRank() + " " + c.evTitle(), cx + cw - 30, cy + 11,
                ink(c.evColor()));
        g.fill(cx + 6, cy + 31, cx + cw - 6, cy + 32, 0xFFE0D9CB);
        // bubbles, drawn bottom-up from the newest line
        int mx0 = cx + 8, mw = cw - 16, top = cy + 36, bottom = cy + ch - 32;
        // Bubbles wrap at two thirds of the thread width; if pw is 460, cw is 304, mw is 288 and
        // text wraps at 192 pixels.
        List<Line> lines = layout(mw * 2 / 3);
        // Any change to the thread jumps the view back to the newest line.
        if (seenVersion != ClientFriends.chatVersion) {
            seenVersion = ClientFriends.chatVersion; scroll = 0;
        }
        // Counts how many of the oldest lines fit by their real heights, so the limit lets the
        // oldest line reach the top of the view.
        int maxRows = 0, used = 0;
        while (maxRows < lines.size() && (used += lines.get(maxRows).h) <= bottom - 4 - top) maxRows++;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - maxRows)));
        g.enableScissor(cx + 2, top, cx + cw - 2, bottom);
        int y = bottom - 4;
        // Starts scroll lines above the newest and walks upward, stopping once y has gone more
        // than 12 pixels above top.
        for (int i = lines.size() - 1 - scroll; i >= 0 && y > top - 12; i--) {
            Line l = lines.get(i);
            y -= l.h;
            // A null text marks a time divider, drawn centred with no bubble.
            if (l.text == null) {
                textC(g, l.stamp, cx + cw / 2, y + 2, 0xFF9AA6B0);
                continue;
            }
            int w = font.width(l.text) + 12;
            // Your own messages are right-aligned, so their bubbles end at the right edge of the
            // message area.
            int bx = l.me ? mx0 + mw - w : mx0;
            int fill = l.me ? Celestial.TEAL : 0xFFEFEAE0;
            // bubble hugs consecutive lines of the same message
            if (l.first) round(g, bx, y, w, l.h + (l.last ? -1 : 0), fill);
            else g.fill(bx, y, bx + w, y + l.h - (l.last ? 1 : 0), fill);
            // Fills the bottom pixel of a non-final piece, so it joins the next piece of the same
            // message with no gap.
            if (!l.last) g.fill(bx, y + l.h - 1, bx + w, y + l.h, fill);
            // First pieces are 12 tall, so their text sits 3 pixels down instead of 1.
            text(g, l.text, bx + 6, y + (l.first ? 3 : 1),
                    l.me ? 0xFFFFFFFF : 0xFF1C3550);
        }
        g.disableScissor();
        if (ClientFriends.CHAT.isEmpty())
            textC(g, "Say hi to " + c.name() + "! ✧", cx + cw / 2, (top + bottom) / 2, 0xFF9AA6B0);
        if (!c.online())
            textC(g, "Offline — they'll see your messages when they come back",
                    cx + cw / 2, bottom - 10, 0xFF9AA6B0);
        // input
        box.visible = true;
        // fy sits 26 above the card bottom; the field takes the width left after the 44-pixel Send
        // button and a 4-pixel gap.
        int fy = cy + ch - 26, bw = 44, fw = cw - 16 - bw - 4;
        card(g, cx + 8, fy, fw, 20, 0xFFFFFFFF, box.isFocused() ? Celestial.TEAL : 0xFFC9BFAE);
        // The box is moved every frame to follow the panel.
        box.setX(cx + 14); box.setY(fy + 6); box.setWidth(fw - 12);
        box.extractRenderState(g, mx, my, pt);
        // Send is enabled only while the box holds non-blank text.
        button(g, mx, my, cx + 8 + fw + 4, fy, bw, 20, "Send",
                Celestial.TEAL, 0xFFFFFFFF, !box.getValue().isBlank(), this::sendMsg);
    }

    /**
     * Either a divider (text null, stamp set, height 12) or one wrapped piece of a message. Height
     * is 12 for a first piece and 10 for others, plus 4 on the last, so a one-line message is 16
     * tall. first and last let draw round only the top and close the bottom.
     */
    private record Line(boolean me, String text, String stamp, int h,
                        boolean first, boolean last) {}

    /** Wrap each message (and its divider stamps) into display lines. */
    private List<Line> layout(int maxW) {
        List<Line> out = new ArrayList<>();
        // prev starts at 0, so the first message always gets a stamp. After that a gap over 300000
        // ms adds one: messages at 12:00 and 12:06 are split by a divider.
        long prev = 0;
        for (ClientFriends.Msg m : ClientFriends.CHAT) {
            if (m.at() - prev > 5 * 60_000L)
                out.add(new Line(false, null, HM.format(new Date(m.at())), 12, false, false));
            prev = m.at();
            List<String> parts = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Splits on single spaces, so a run of spaces gives empty words that come back as
            // extra spaces.
            for (String w : m.text().split(" ")) {
                // A word wider than maxW is cut at the longest fitting prefix, always at least one
                // character. The pending line is flushed first, so the cut pieces start on their
                // own lines.
                while (font.width(w) > maxW) {          // split words too wide for one line
                    int k = w.length();
                    while (k > 1 && font.width(w.substring(0, k)) > maxW) k--;
                    if (line.length() > 0) { parts.add(line.toString()); line = new StringBuilder(); }
                    parts.add(w.substring(0, k));
                    w = w.substring(k);
                }
                // Greedy fill: a word that would overflow a non-empty line starts the next one.
                String test = line.length() == 0 ? w : line + " " + w;
                if (font.width(test) > maxW && line.length() > 0) {
                    parts.add(line.toString()); line = new StringBuilder(w);
                } else line = new StringBuilder(test);
            }
            if (line.length() > 0) parts.add(line.toString());
            for (int i = 0; i < parts.size(); i++) {
                boolean first = i == 0, last = i == parts.size() - 1;
                out.add(new Line(m.me(), parts.get(i), null, (first ? 12 : 10) + (last ? 4 : 0),
                        first, last));
            }
        }
        return out;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Either of two key codes sends while the box has focus, and the key is consumed.
        if (box.isFocused() && (e.key() == InputConstants.KEY_RETURN || e.key() == InputConstants.KEY_NUMPADENTER)) { sendMsg(); return true; }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the friend column, each wheel notch moves one row. Over the thread it moves two
        // lines, and a positive sy scrolls toward older messages.
        if (mx < px + 146) listScroll -= (int) Math.signum(sy);
        else scroll += (int) Math.signum(sy) * 2;
        return true;
    }
}
