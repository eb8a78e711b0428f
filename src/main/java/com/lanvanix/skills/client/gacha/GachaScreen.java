/*
 * Draws a wish (gacha) screen with three tabs: wishing on two banners, a wardrobe that previews
 * and equips cosmetic skins on a live 3D model of the local player, and a form for redeeming
 * codes. Each frame extractRenderState clears the hot list, then draws the header and the active
 * tab, and every enabled button, tab or tile adds its rectangle and action to hots; mouseClicked
 * later walks that list from the newest entry, so whatever was drawn last wins. Counts, ownership,
 * pity and worn skins are all read from ClientGacha, and every action goes out through
 * ClientGacha.send as a colon-separated string. A pull or a redeem sets waiting until the server
 * answers through playResults or toast, or until a six-second timeout runs out. playResults starts
 * an Anim that takes over drawing and clicks until it is closed.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.Currency;
import com.lanvanix.skills.gacha.Constellation;
import com.lanvanix.skills.gacha.SkinCatalog;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The Starfall Wish screen: banners, pity, wish buttons, the 3D wardrobe and
 *  code redeeming. Pulls, pity and wear state come from the server
 *  (ClientGacha), this class only draws and sends. */
public class GachaScreen extends Screen {

    // Theme colors.
    private static final int BG = 0xB0142338;
    /**
     * Colors are packed ARGB ints with alpha in the top byte; alpha() and mix() take them apart by
     * shifting, so any new color must keep that layout.
     */
    private static final int PANEL = 0xFFF4F1EA;        // warm parchment
    private static final int CARD = 0xFFFCFBF7;
    private static final int CARD_HI = 0xFFE7F3F5;
    private static final int LINE = 0xFFE0D9CB;
    private static final int TEXT = 0xFF1C3550;
    private static final int MUTED = 0xFF55697C;
    private static final int DIM = 0xFF9AA6B0;
    private static final int GOLD = 0xFFE39A3B;          // 5★
    private static final int GOLD_DARK = 0xFFB0741E;
    private static final int PURPLE = 0xFF7A5BC8;        // 4★
    private static final int BLUE = Celestial.TEAL;
    private static final int GREEN = 0xFF3C9E74;
    private static final int RED = 0xFFD9606C;
    private static final int HOVER = 0xFFEFEAE0;
    private static final int OFF = 0xFFE6E1D6;           // disabled button fill

    /**
     * Light colors for text drawn over the sky backgrounds instead of the parchment panel.
     */
    private static final int ON_SKY = 0xFFFFFFFF;       // text on the banner
    private static final int ON_SKY2 = 0xFFC9DDEA;
    private static final int ON_SKY3 = 0xFF8FA9C2;

    /**
     * The screen that onClose returns to, so closing this one goes back to whatever opened it.
     */
    private final Screen parent;
    /**
     * The active tab. Header clicks, showTab and playResults change it, and the scroll and Enter
     * handlers read it to decide whether they apply.
     */
    private Tab tab;

    /**
     * Panel rectangle, recomputed in init on every open and resize; all tab layouts are offsets
     * from it.
     */
    private int px, py, pw, ph;

    /** A rect drawn earlier this frame with the action it triggers. */
    private record Hot(int x, int y, int w, int h, Runnable action) {}
    /**
     * Rebuilt every frame: it is cleared at the start of extractRenderState and again inside
     * constellation(), then filled as controls are drawn. Clicks are tested against the rectangles
     * of the most recent frame, and later entries count as on top because they were drawn last.
     */
    private final List<Hot> hots = new ArrayList<>();

    private enum Tab { GACHA, WARDROBE, REDEEM }

    /**
     * The tab key picks the starting tab, and parse sends unknown or null keys to the Wish tab.
     */
    public GachaScreen(Screen parent, String tab) {
        super(Component.literal("Starfall Wish"));
        this.parent = parent;
        this.tab = parse(tab);
        // Requests a sync only while ClientGacha has no data yet, so reopening the screen after
        // the first sync sends nothing.
        if (!ClientGacha.known) ClientGacha.send("sync");
    }

    /**
     * The null check is needed because a switch on a null String throws; any key other than the
     * two listed opens the Wish tab.
     */
    private static Tab parse(String key) {
        return switch (key == null ? "" : key) {
            case "wardrobe" -> Tab.WARDROBE;
            case "redeem" -> Tab.REDEEM;
            default -> Tab.GACHA;
        };
    }

    /** Switch to the tab named by the key. */
    public void showTab(String t) { tab = parse(t); updateWidgets(); }

    /**
     * Created in init, so it is null before the first init; updateWidgets and keyPressed check for
     * that.
     */
    private EditBox codeBox;

    @Override
    protected void init() {
        // The panel is at most 500×290 and keeps an 8px margin on each side in small windows; for
        // example, a 400px-wide window gives pw = 384 and px = 8.
        pw = Math.min(this.width - 16, 500);
        ph = Math.min(this.height - 16, 290);
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
        // init runs again on every resize and builds a new box, so the text typed so far is copied
        // over from the old one.
        String keep = codeBox == null ? "" : codeBox.getValue();
        // This position is only a starting point: redeem() moves and resizes the box every frame
        // so it sits inside its drawn input card.
        codeBox = new EditBox(
                this.font, px + pw / 2 - 110, py + 92, 150, 18, Component.literal("Code"));
        codeBox.setMaxLength(32);
        codeBox.setValue(keep);
        codeBox.setHint(Component.literal("e.g. EVANTHE-2026")
                .withColor(DIM));
        codeBox.setBordered(false);
        codeBox.setTextColor(TEXT);
        codeBox.setTextShadow(false);
        // addWidget registers the box for input but not for drawing; it appears only when redeem()
        // calls extractRenderState on it.
        addWidget(codeBox);
        updateWidgets();
    }

    /** The code box is only visible (and only takes keys) on the Redeem tab
     *  and while the reveal animation is closed. */
    private void updateWidgets() {
        // Called after every tab change and when the reveal opens or closes, so the box is hidden
        // whenever the Redeem panel is not on screen.
        if (codeBox != null) {
            codeBox.visible = tab == Tab.REDEEM && anim == null;
            // Focusing the box as soon as it shows lets the player type right after switching to
            // Redeem.
            if (codeBox.visible) setFocused(codeBox);
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }

    /** A short message at the bottom of the panel: green for success, red for
     *  errors. */
    private String toastMsg;
    /**
     * Picks the toast's green or red colors and its success or failure sound.
     */
    private boolean toastOk;
    /**
     * Start time of the current toast; extractRenderState draws it for 3500 ms from here.
     */
    private long toastAt;
    /**
     * True between sending a pull or redeem and the server's reply. It disables the wish and
     * redeem buttons, so only one such request is outstanding at a time.
     */
    private boolean waiting;
    /** When waiting started: if the server stays silent past the timeout the
     *  screen tells the player instead of waiting forever. */
    private long waitingAt;
    /** The banner shown on the Wish tab: "duskfall" or "yoko". */
    private static String banner = "duskfall";

    /**
     * Any server reply shown as a toast also ends waiting, which re-enables the buttons and stops
     * the timeout check. A success on the Redeem tab empties the code box. Success plays the
     * level-up sound at pitch 1.6; failure plays the villager refusal at 1.0.
     */
    public void toast(String msg, boolean ok) {
        toastMsg = msg;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
        waiting = false;
        if (ok && tab == Tab.REDEEM && codeBox != null) codeBox.setValue("");
        sound(ok ? SoundEvents.PLAYER_LEVELUP : SoundEvents.VILLAGER_NO, ok ? 1.6f : 1.0f);
    }

    // === drawing helpers ===

    /** Filled rect with rounded corners (faked with stepped edges). */
    private static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        // Three overlapping fills shave the corners. The first is inset 2px left and right, the
        // third 2px top and bottom, and the middle one 1px on every side, which leaves a one-pixel
        // staircase at each corner.
        g.fill(x + 2, y, x + w - 2, y + h, c);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, c);
        g.fill(x, y + 2, x + w, y + h - 2, c);
    }

    private static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        // The border color is drawn as a full rounded rect and the fill one pixel inside it, so
        // the border is one pixel wide.
        round(g, x, y, w, h, border);
        round(g, x + 1, y + 1, w - 2, h - 2, fill);
    }

    /** Word-wrap into lines of at most maxW pixels. Returns the y below the
     *  last line plus 1px of paragraph spacing. */
    private int wrap(GuiGraphicsExtractor g, String s, int x, int y, int maxW, int c) {
        // Greedy wrap on single spaces: a word joins the current line while the line still fits,
        // otherwise the line is drawn and the word starts a new one. A lone word wider than maxW
        // is still drawn whole, because a break needs a non-empty line. Each drawn line adds 10px,
        // and callers chain paragraphs by passing the returned y into the next call.
        StringBuilder line = new StringBuilder();
        for (String w : s.split(" ")) {
            String test = line.length() == 0 ? w : line + " " + w;
            if (font.width(test) > maxW && line.length() > 0) {
                text(g, line.toString(), x, y, c);
                y += 10;
                line = new StringBuilder(w);
            } else line = new StringBuilder(test);
        }
        if (line.length() > 0) {
            text(g, line.toString(), x, y, c);
            y += 10;
        }
        return y + 1;
    }

    /** Trim to fit maxW, adding "…" if cut. */
    private String clip(String s, int maxW) {
        // Drops one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so a very small maxW can still return text wider than maxW.
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private void text(GuiGraphicsExtractor g, String s, int x, int y, int c) {
        g.text(font, s, x, y, c, false);
    }

    /** Centered text at a given x center and top y, without shadow. */
    private void textC(GuiGraphicsExtractor g, String s, int cx, int y, int c) {
        // Integer halving of the width: a string 9px wide starts 4px left of cx.
        g.text(font, s, cx - font.width(s) / 2, y, c, false);
    }

    /** Text drawn at a scale, top-left at (x, y). */
    private void textS(GuiGraphicsExtractor g, String s, int x, int y, float scale, int c) {
        // Translating before scaling keeps the top-left corner at (x, y) while the glyphs grow;
        // the push and pop keep the transform from reaching later draws.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, c, false);
        g.pose().popMatrix();
    }

    /** Scaled text centered on cx. */
    private void textSC(GuiGraphicsExtractor g, String s, int cx, int y, float scale, int c) {
        // The half width is measured in scaled pixels, so a string 40px wide drawn at scale 2
        // starts 40px left of cx.
        textS(g, s, Math.round(cx - font.width(s) * scale / 2f), y, scale, c);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Left and top edges count as inside and right and bottom edges do not, so two rects that
        // touch never both claim a point.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Same color with its alpha scaled by a. */
    private static int alpha(int argb, float a) {
        // Scales only the alpha byte and clamps it to 0–255: alpha(0xFF1C3550, 0.5f) keeps the RGB
        // and gives alpha round(127.5) = 128, so 0x801C3550.
        int al = Math.max(0, Math.min(255, Math.round(((argb >>> 24) & 0xFF) * a)));
        return (al << 24) | (argb & 0xFFFFFF);
    }

    /** Linear blend between two colors, alpha included (t = 0..1). */
    private static int mix(int a, int b, float t) {
        // t is clamped to 0..1 first, and each of the four channels is interpolated and rounded on
        // its own; mixing opaque black and opaque white at 0.5 gives 0xFF808080.
        t = Math.max(0f, Math.min(1f, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Colored card button with centered label, active only when enabled. */
    private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                        String label, int color, int textColor, boolean enabled, Runnable action) {
        // Disabled buttons are drawn in the OFF fill with DIM text and add no Hot, so a click on
        // them falls through to whatever was drawn beneath.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        // Hover lightens toward white.
        int c = !enabled ? OFF : hover ? mix(color, 0xFFFFFFFF, 0.15f) : color;
        round(g, x, y, w, h, c);
        // A one-pixel strip, 22% darker, along the bottom edge of enabled buttons only.
        if (enabled) g.fill(x + 2, y + h - 1, x + w - 2, y + h, mix(color, 0xFF000000, 0.22f));
        textC(g, label, x + w / 2, y + (h - 8) / 2, enabled ? textColor : DIM);
        // The click sound is wrapped around the caller's action, so every enabled button plays it
        // before it acts.
        if (enabled) hots.add(new Hot(x, y, w, h, () -> {
            sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f);
            action.run();
        }));
    }

    private static void sound(SoundEvent e, float pitch) {
        // A UI sound instance plays at the listener at normal volume, whatever the player's
        // position.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(e, pitch));
    }

    /**
     * Draws the Astral currency item at 75% size, so the 16px item becomes 12px, shifted up and
     * left to fit the 15px-high chips in the header.
     */
    private void ticketIcon(GuiGraphicsExtractor g, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x - 1, y - 2);
        g.pose().scale(0.75f, 0.75f);
        g.item(Currency.astral(), 0, 0);
        g.pose().popMatrix();
    }

    private void ticketIconOld(GuiGraphicsExtractor g, int x, int y) {
        // Small Astral Ticket: a golden ticket with a color stub.
        g.fill(x, y + 1, x + 11, y + 8, GOLD);
        g.fill(x + 1, y, x + 10, y + 9, GOLD);
        g.fill(x, y + 3, x + 1, y + 6, CARD);
        g.fill(x + 10, y + 3, x + 11, y + 6, CARD);
        g.fill(x + 4, y + 2, x + 5, y + 7, GOLD_DARK);
    }

    // === animations ===

    private static int starColor(int r) {
        // Rarity 5 or more is gold, 4 is purple, and every other rarity uses the blue accent.
        return r >= 5 ? GOLD : r == 4 ? PURPLE : BLUE;
    }

    // === player preview (live 3D) ===

    private void drawPlayer(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size, float yawDeg, String[] look) {
        // Returns without drawing when there is no local player, for example before a world is
        // joined.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null) return;
        // The SkinPreview fields are set just before createRenderState and reset in finally,
        // whether the call returns or throws, so they apply only to this one call.
        SkinPreview.active = true;
        // Indices 0–5 are read by position, while look() fills its array by Slot ordinal, so the
        // two orders must match for each part to reach the right field.
        SkinPreview.wings = look[0];
        SkinPreview.sword = look[1];
        SkinPreview.head = look[2];
        SkinPreview.legs = look[3];
        SkinPreview.chest = look[4];
        SkinPreview.feet = look[5];
        // Older or shorter look arrays may have no bow entry, so the length is checked before
        // indexing by the bow's ordinal.
        SkinPreview.bow = look.length > SkinCatalog.Slot.BOW.ordinal() ? look[SkinCatalog.Slot.BOW.ordinal()] : null;
        EntityRenderState st;
        try {
            // Asks the player's own renderer for a fresh render state with partial tick 1.
            st = mc.getEntityRenderDispatcher().getRenderer(pl).createRenderState(pl, 1f);
        } catch (Throwable t) {
            // If building the state fails for any reason, the preview is simply left out for this
            // frame.
            return;
        } finally {
            SkinPreview.active = false;
            SkinPreview.wings = SkinPreview.sword = SkinPreview.head = SkinPreview.legs = SkinPreview.chest = SkinPreview.feet = SkinPreview.bow = null;
        }
        // Shadow pieces and the outline color are cleared from the state before it is drawn into
        // the GUI box.
        st.shadowPieces.clear();
        st.outlineColor = 0;
        // Turn the body by yawDeg and keep the head looking straight ahead.
        if (st instanceof LivingEntityRenderState l) {
            // The body angle is offset from 180 by yawDeg; head yaw and pitch are zeroed so the
            // head follows the body.
            l.bodyRot = 180f + yawDeg;
            l.yRot = 0f;
            l.xRot = 0f;
            // Undo the entity's scale so the model draws at normal size.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1.0f;
        }
        // Tilt the camera slightly and aim just above the model's middle.
        Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-6));
        // rot is a half turn about Z combined with the same 6° X tilt as cam; the model is aimed
        // at half its box height plus 0.06.
        Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(cam);
        g.entity(st, size,
                new Vector3f(0, st.boundingBoxHeight / 2f + 0.06f, 0),
                rot, cam, x0, y0, x1, y1);
    }

    /** The skin's value if the skin belongs to the slot, else null. */
    private static String valueIn(String skinId, SkinCatalog.Slot slot) {
        // Returns null both for an unknown id and for a skin from another slot, which lets look()
        // treat foreign or stale worn ids as empty.
        SkinCatalog.Skin s = SkinCatalog.get(skinId);
        return s != null && s.slot() == slot ? s.value() : null;
    }

    /** Replace one slot with the selected skin, or with "" when the
     *  selection is a slot's own default token ("default:HEAD").
     *  Unrelated slots keep what is actually worn. */
    private String[] look(String skinId) {
        // Builds one entry per Slot, indexed by ordinal, from what ClientGacha reports as worn.
        // For the four armor slots "nothing" is "", and for the others it is null.
        SkinCatalog.Slot[] all = SkinCatalog.Slot.values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            String v = valueIn(ClientGacha.worn(all[i]), all[i]);
            // Armor slots get "" when nothing is worn.
            out[i] = v == null && (all[i] == SkinCatalog.Slot.HEAD || all[i] == SkinCatalog.Slot.LEGS
                    || all[i] == SkinCatalog.Slot.CHEST || all[i] == SkinCatalog.Slot.FEET) ? "" : v;
        }
        // The bow entry is always cleared, and it is set again only when the selected skin itself
        // is a bow skin.
        out[SkinCatalog.Slot.BOW.ordinal()] = null;
        SkinCatalog.Skin sk = SkinCatalog.get(skinId);
        if (sk != null) {
            // The selected skin overrides its own slot. An elytra skin blanks the chest, and a
            // chest skin removes the elytra, so the preview never shows both.
            out[sk.slot().ordinal()] = sk.value();
            // Elytra sits over the torso: show one or the other.
            if (sk.slot() == SkinCatalog.Slot.ELYTRA) out[SkinCatalog.Slot.CHEST.ordinal()] = "";
            if (sk.slot() == SkinCatalog.Slot.CHEST) out[SkinCatalog.Slot.ELYTRA.ordinal()] = null;
        } else if (skinId != null && skinId.startsWith("default:")) {
            // substring(8) drops the eight-character "default:" prefix, so "default:HEAD" clears
            // the HEAD entry. An unknown slot name makes valueOf throw, and the look is then left
            // as worn.
            try { out[SkinCatalog.Slot.valueOf(skinId.substring(8)).ordinal()] = ""; }
            catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    // === frame ===

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The waiting timeout is checked before anything is drawn, so its toast appears in this
        // same frame.
        super.extractRenderState(g, mx, my, pt);
        // toast() sets waiting to false, so this fires once per request. The text depends on
        // ClientGacha.online(): a server that is online but silent asks for a retry, otherwise the
        // server is reported as lacking the update.
        if (waiting && System.currentTimeMillis() - waitingAt > 6000L) {
            toast(ClientGacha.online()
                    ? "Server didn't answer, try again."
                    : "Server is missing the Lanvanix Skills update.", false);
        }
        // Clearing here means only controls drawn in this frame can be clicked.
        hots.clear();
        g.fill(0, 0, width, height, BG);
        // While the reveal runs it replaces the panel, the header and the toast, and its buttons
        // become the only hots.
        if (anim != null) { anim.draw(g, mx, my); return; }

        Celestial.paper(g, px, py, pw, ph);
        header(g, mx, my);
        switch (tab) {
            case GACHA -> gacha(g, mx, my);
            case WARDROBE -> wardrobe(g, mx, my);
            case REDEEM -> redeem(g, mx, my, pt);
        }
        // The toast is opaque for its first 3100 ms, then fades out over the last 400 ms: at 3300
        // ms the alpha factor is (3500 − 3300) / 400 = 0.5.
        if (toastMsg != null && System.currentTimeMillis() - toastAt < 3500) {
            float a = Math.min(1f, (3500 - (System.currentTimeMillis() - toastAt)) / 400f);
            int w = font.width(toastMsg) + 20;
            // Centered on the screen and 24px above the panel's bottom edge, 20px wider than the
            // message.
            int x = width / 2 - w / 2, y = py + ph - 24;
            round(g, x, y, w, 16, alpha(toastOk ? 0xFFDDF0E6 : 0xFFF6DADD, a));
            textC(g, toastMsg, width / 2, y + 4, alpha(toastOk ? GREEN : RED, a));
        }
    }

    // === header: title, tabs, Rex and Astral, close ===

    private void header(GuiGraphicsExtractor g, int mx, int my) {
        // Tabs follow the title: each is its label width plus 16px wide, with 4px between tabs.
        int x = px + 10, y = py + 8;
        Celestial.star(g, x + 5, y + 7, 4, GOLD);
        text(g, "Starfall", x + 13, y + 4, TEXT);
        int tx = x + 13 + font.width("Starfall") + 14;
        String[] names = {"Wish", "Wardrobe", "Redeem"};
        Tab[] tabs = {Tab.GACHA, Tab.WARDROBE, Tab.REDEEM};
        for (int i = 0; i < 3; i++) {
            int w = font.width(names[i]) + 16;
            boolean sel = tabs[i] == tab, hover = over(mx, my, tx, y, w, 15);
            round(g, tx, y, w, 15, sel ? TEXT : (hover ? HOVER : PANEL));
            textC(g, names[i], tx + w / 2, y + 4, sel ? 0xFFFFFFFF : MUTED);
            Tab t = tabs[i];
            // t is copied per iteration for the lambda; switching tabs also closes the rates
            // overlay and reapplies code-box visibility.
            hots.add(new Hot(tx, y, w, 15, () -> {
                tab = t;
                showRates = false;
                updateWidgets();
                sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f);
            }));
            tx += w + 4;
        }
        // Astral count.
        String tk = ClientGacha.known ? String.valueOf(ClientGacha.tickets) : "-";
        int cw = font.width(tk) + 26;
        // The chips are laid out right to left from the close button: a 10px margin, the 15px
        // close button and a 6px gap, then the Rex chip 4px left of the Astral chip.
        int cx = px + pw - 10 - 15 - 6 - cw;
        round(g, cx, y, cw, 15, CARD);
        ticketIcon(g, cx + 5, y + 3);
        text(g, tk, cx + 20, y + 4, GOLD_DARK);
        if (over(mx, my, cx, y, cw, 15))
            g.setTooltipForNextFrame(Component.literal("Astral · 1 per wish"), mx, my);
        // Rex next to it.
        String rx = (ClientGacha.known ? String.valueOf(ClientGacha.rex) : "-") + " Rex";
        int rw = font.width(rx) + 24;
        int rxx = cx - 4 - rw;
        round(g, rxx, y, rw, 15, CARD);
        g.pose().pushMatrix();
        g.pose().translate(rxx + 4, y + 1);
        g.pose().scale(0.75f, 0.75f);
        g.item(Currency.rex(), 0, 0);
        g.pose().popMatrix();
        text(g, rx, rxx + 18, y + 4, 0xFFB98510);
        if (over(mx, my, rxx, y, rw, 15))
            g.setTooltipForNextFrame(Component.literal("Rex · 100 Rex = 1 Astral at the Guild NPC"), mx, my);
        // Close.
        int bx = px + pw - 10 - 15;
        boolean hx = over(mx, my, bx, y, 15, 15);
        round(g, bx, y, 15, 15, hx ? 0xFFF6DADD : CARD);
        textC(g, "✕", bx + 8, y + 4, hx ? RED : MUTED);
        // The close button calls onClose, which returns to the parent screen.
        hots.add(new Hot(bx, y, 15, 15, this::onClose));
        g.fill(px + 10, py + 28, px + pw - 10, py + 29, LINE);
    }

    // === Wish tab ===

    private void gacha(GuiGraphicsExtractor g, int mx, int my) {
        // The tab area is split into a banner card of width bw on the left and a fixed 148px
        // column on the right, with a 10px gap.
        int x0 = px + 12, y0 = py + 36;
        int w = pw - 24, h = ph - 48;
        int side = 148;
        int bw = w - side - 10;
        long now = System.currentTimeMillis();

        boolean yoko = "yoko".equals(banner);
        // The Duskfall pool is every catalog skin of family "scythe", in catalog order. It drives
        // the rate-up fallback, the collection swatches and the guaranteed pick row.
        List<SkinCatalog.Skin> dusk = new ArrayList<>();
        for (SkinCatalog.Skin s : SkinCatalog.all())
            if (s.family().equals("scythe")) dusk.add(s);
        // The six Yoko colors. Piece ids are built by appending one to a slot prefix, such as
        // "head:ears_" + "snow".
        String[] ycs = {"crimson", "onyx", "snow", "azure", "nightshade", "sakura"};
        SkinCatalog.Skin up = SkinCatalog.get(ClientGacha.rateUp);
        // If ClientGacha names no known rate-up skin, the first Duskfall skin stands in, so the
        // banner always has a name and a preview.
        if (up == null && !dusk.isEmpty()) up = dusk.get(0);
        // The first color in ycs is used until the server has sent a Yoko color.
        String yc = ClientGacha.yokoColor == null || ClientGacha.yokoColor.isEmpty()
                ? ycs[0] : ClientGacha.yokoColor;
        SkinCatalog.Skin yokoEars = SkinCatalog.get("head:ears_" + yc);
        // An end time of 0 or less means no timer; the banner then shows a fixed line instead of a
        // countdown.
        long ends = yoko ? ClientGacha.yokoEnds : ClientGacha.rateUpEnds;
        int accent = yoko ? 0xFFE07A93 : 0xFF8C78E8;

        // Two banners, one at a time.
        String[] names = {"Duskfall", "Yoko Senko"};
        String[] keys = {"duskfall", "yoko"};
        int bx = x0;
        // Banner selector chips; the selected one gets a bordered card and an accent underline in
        // its banner's color.
        for (int i = 0; i < 2; i++) {
            int bwid = font.width(names[i]) + 22;
            boolean sel = keys[i].equals(banner), hov = over(mx, my, bx, y0, bwid, 16);
            round(g, bx, y0, bwid, 16, sel ? CARD : (hov ? HOVER : PANEL));
            if (sel) {
                round(g, bx, y0, bwid, 16, LINE);
                round(g, bx + 1, y0 + 1, bwid - 2, 14, CARD);
            }
            if (sel) g.fill(bx + 6, y0 + 15, bx + bwid - 6, y0 + 16, i == 1 ? 0xFFE07A93 : 0xFF8C78E8);
            textC(g, names[i], bx + bwid / 2, y0 + 4, sel ? TEXT : MUTED);
            String k = keys[i];
            // banner is static, so the chosen banner survives closing and reopening the screen.
            hots.add(new Hot(bx, y0, bwid, 16, () -> {
                banner = k;
                showRates = false;
                sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f);
            }));
            bx += bwid + 4;
        }
        // The banner card starts 22px below the selector row and fills the rest of the height.
        int cy0 = y0 + 22, ch = h - 22;

        // --- left: current rate-up banner over the live sky ---
        round(g, x0, cy0, bw, ch, 0xFFD9B470);
        g.pose().pushMatrix();
        Celestial.sky(g, x0 + 1, cy0 + 1, bw - 2, ch - 2, true, yoko ? 31 : 17);
        g.pose().popMatrix();
        g.fill(x0 + 1, cy0 + 1, x0 + 3, cy0 + ch - 1, accent);
        Celestial.frame(g, x0 + 4, cy0 + 4, bw - 8, ch - 8, 0x66F2D28A);

        int tx = x0 + 16, ty = cy0 + 14;
        // The text column takes the left half of the banner, and the preview uses the right half.
        int colW = bw / 2 - 12;     // text column width (dummy sits on the right)
        text(g, "★★★★★  RATE-UP", tx, ty, 0xFFFFD58A);
        int nameColor;
        String upName;
        if (yoko) {
            // OR-ing in 0xFF000000 makes the catalog RGB color fully opaque.
            nameColor = 0xFF000000 | (yokoEars == null ? 0xF08CBC : yokoEars.color());
            upName = cap(yc) + " Yoko Senko";
            // The name is drawn at 1.6× scale, so it is clipped to colW / 1.6 unscaled pixels;
            // with colW = 150 the clip width is 94 and the drawn text ends near 150.
            textS(g, clip(upName, Math.round(colW / 1.6f)), tx, ty + 14, 1.6f, nameColor);
            text(g, ends > 0 ? "New rate-up in " + timeLeft(ends - now) : "Rate-up set by an admin",
                    tx, ty + 32, ON_SKY2);
        } else {
            nameColor = 0xFF000000 | (up == null ? 0xB08CFF : up.color());
            upName = up == null ? "Duskfall" : up.name();
            textS(g, clip(upName, Math.round(colW / 1.6f)), tx, ty + 14, 1.6f, nameColor);
            text(g, ends > 0 ? "New rate-up in " + timeLeft(ends - now) : "Rate-up set by an admin",
                    tx, ty + 32, ON_SKY2);
        }

        // Each wrap returns the next free y, so the paragraphs and the optional pick row stack
        // without overlapping.
        int ly = ty + 48;
        ly = wrap(g, "Win the 50/50: " + upName + (yoko ? " (one piece)." : "."), tx, ly, colW, 0xFFFFFFFF);
        ly = wrap(g, "Lose it: another color, then your next ★5 is guaranteed and you choose it.",
                tx, ly + 2, colW, ON_SKY2);
        // The color picker appears only after a lost 50/50, when the next ★5 is guaranteed.
        if (ClientGacha.guaranteed) {
            ly = pickRow(g, mx, my, tx, ly + 4, colW, yoko, up, yc, ycs, dusk);
        }

        // Collection: Duskfall color swatches, or Yoko's piece grid.
        int by0 = cy0 + ch - 34;
        // Divider on the left half so the swatch/piece rows never run under the dummy.
        g.fill(tx, by0 - 6, x0 + bw / 2, by0 - 5, 0x55F2D28A);
        if (yoko) {
            String[] pieces = {"head:ears_", "legs:tails_", "chest:foxfire_", "feet:pet_"};
            String[] labels = {"Ears", "Tails", "Fire", "Fox"};
            int total = 0;
            // Counts owned pieces over all 4 × 6 prefix and color pairs; pairs missing from the
            // catalog are skipped, so the total can stay under the fixed "/ 24".
            for (int i = 0; i < 4; i++) for (String c : ycs) {
                SkinCatalog.Skin sk = SkinCatalog.get(pieces[i] + c);
                if (sk != null && ClientGacha.OWNED.contains(sk.id())) total++;
            }
            text(g, "Collected  " + total + " / 24", tx, by0, ON_SKY2);
            int cx = tx;
            for (int i = 0; i < 4; i++) {
                int own = 0;
                for (String c : ycs) {
                    SkinCatalog.Skin sk = SkinCatalog.get(pieces[i] + c);
                    if (sk != null && ClientGacha.OWNED.contains(sk.id())) own++;
                }
                String lab = labels[i] + " " + own;
                int cw2 = font.width(lab) + 10;
                // Chips that would run past the middle of the banner are dropped, so they never
                // draw under the preview.
                if (cx + cw2 > x0 + bw / 2) break;
                round(g, cx, by0 + 13, cw2, 12, own > 0 ? 0x55FFFFFF : 0x22FFFFFF);
                textC(g, lab, cx + cw2 / 2, by0 + 15, own > 0 ? 0xFFFFFFFF : ON_SKY3);
                cx += cw2 + 4;
            }
        } else {
            int own = 0;
            for (SkinCatalog.Skin s : dusk) if (ClientGacha.OWNED.contains(s.id())) own++;
            text(g, "Collected  " + own + " / " + dusk.size(), tx, by0, ON_SKY2);
            // One 10px swatch per Duskfall skin, 14px apart, in the skin's color when owned and
            // faint white otherwise.
            for (int i = 0; i < dusk.size(); i++) {
                SkinCatalog.Skin s = dusk.get(i);
                boolean o = ClientGacha.OWNED.contains(s.id());
                round(g, tx + i * 14, by0 + 13, 10, 10, o ? (0xFF000000 | s.color()) : 0x33FFFFFF);
            }
        }

        // Right: slowly turning showcase.
        String[] lk = yoko ? lookYoko(yc) : look(up == null ? null : up.id());
        // The showcase swings between −15° and 55° (20 ± 35), with a period of 2π × 2.6 s, about
        // 16 s.
        float spin = (float) Math.sin(now / 2600.0) * 35f + 20f;
        // The model fills the right half of the card; its size is a third of the usable height,
        // capped at 64.
        drawPlayer(g, x0 + bw / 2 + 4, cy0 + 6, x0 + bw - 6, cy0 + ch - 6, Math.min(64, (ch - 16) / 3), spin, lk);

        // --- right: side panel ---
        int sx = x0 + bw + 10;
        card(g, sx, y0, side, 92, CARD, LINE);
        Celestial.crescent(g, sx + side - 14, y0 + 12, 5, 0x77D9B470);  // pity = the moon
        text(g, "Pity", sx + 10, y0 + 9, TEXT);
        // Pity counters from ClientGacha drawn against their hard caps, 90 for ★5 and 10 for ★4.
        bar(g, sx + 10, y0 + 26, side - 20, "★5", ClientGacha.pity5, 90, GOLD);
        bar(g, sx + 10, y0 + 50, side - 20, "★4", ClientGacha.pity4, 10, PURPLE);
        text(g, ClientGacha.guaranteed ? "Next ★5 guaranteed" : "Next ★5: 50/50",
                sx + 10, y0 + 76, ClientGacha.guaranteed ? GREEN : MUTED);
        if (over(mx, my, sx, y0, side, 92))
            g.setTooltipForNextFrame(Component.literal(ClientGacha.guaranteed
                    ? "You lost the last 50/50: the next ★5 is the one you pick on the banner."
                    : "50% rate-up, 50% another color"), mx, my);

        // Rates toggle.
        int ry = y0 + 100;
        boolean ho = over(mx, my, sx, ry, side, 16);
        round(g, sx, ry, side, 16, LINE);
        round(g, sx + 1, ry + 1, side - 2, 14, ho ? HOVER : CARD);
        textC(g, showRates ? "Close rates" : "Rates & rules", sx + side / 2, ry + 4, ho ? TEXT : MUTED);
        hots.add(new Hot(sx, ry, side, 16, () -> showRates = !showRates));

        // Wish buttons pinned at the bottom.
        int by = y0 + h - 26;
        // Both wish buttons are off while a request is in flight, and each also needs enough
        // Astral for its count.
        boolean can10 = ClientGacha.tickets >= 10 && !waiting;
        boolean can1 = ClientGacha.tickets >= 1 && !waiting;
        button(g, mx, my, sx, by, side, 26, waiting ? "…" : "Wish ×10  ·  10 Astral",
                GOLD, 0xFFFFFFFF, can10, () -> wish(10));
        // The single wish sits 30px above the ten-wish button.
        button(g, mx, my, sx, by - 30, side, 26, waiting ? "…" : "Wish ×1  ·  1 Astral",
                PURPLE, 0xFFFFFFFF, can1, () -> wish(1));
        // With fewer than 10 Astral the hint shows the shortfall: 7 tickets gives "3 more for
        // ×10".
        if (!can1 && !waiting)
            textC(g, "No Astral yet", sx + side / 2, by - 44, DIM);
        else if (!can10 && !waiting)
            textC(g, (10 - ClientGacha.tickets) + " more for ×10", sx + side / 2, by - 44, DIM);

        // Drawn last, so the rates overlay covers the banner card.
        if (showRates) rates(g, x0, cy0, bw, ch);
    }

    /** Swatches to choose which color the guaranteed ★5 delivers. Returns the
     *  y below the row. */
    private int pickRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w,
                        boolean yoko, SkinCatalog.Skin up, String yc, String[] ycs,
                        List<SkinCatalog.Skin> dusk) {
        // The highlighted choice is the stored pick; with none stored, it is the current Yoko
        // color or the rate-up skin.
        String cur = yoko
                ? (ClientGacha.pickYoko.isEmpty() ? yc : ClientGacha.pickYoko)
                : (ClientGacha.pick.isEmpty() ? (up == null ? "" : up.id()) : ClientGacha.pick);
        String curName = yoko ? cap(cur) + " piece"
                : (SkinCatalog.get(cur) == null ? "Duskfall" : SkinCatalog.get(cur).name());
        text(g, clip("Your guaranteed ★5: " + curName, w), x, y, 0xFF9BE8BC);
        int sx = x, sy = y + 12;
        int n = yoko ? ycs.length : dusk.size();
        for (int i = 0; i < n; i++) {
            String key = yoko ? ycs[i] : dusk.get(i).id();
            // Yoko swatches take their color from that color's ears skin, with a grey fallback
            // when the catalog has none.
            int col = yoko ? (SkinCatalog.get("head:ears_" + ycs[i]) == null ? 0xAAAAAA
                    : SkinCatalog.get("head:ears_" + ycs[i]).color()) : dusk.get(i).color();
            boolean sel = key.equals(cur), hov = over(mx, my, sx, sy, 14, 14);
            if (sel || hov) round(g, sx - 1, sy - 1, 16, 16, sel ? 0xFF9BE8BC : 0xAAFFFFFF);
            round(g, sx, sy, 14, 14, 0xFF000000 | col);
            String k = key;
            String label = yoko ? cap(ycs[i]) + " Yoko Senko" : dusk.get(i).name();
            if (hov) g.setTooltipForNextFrame(Component.literal("Guarantee " + label), mx, my);
            // Sends "pick:<banner>:<key>", where the key is a Yoko color or a Duskfall skin id,
            // and stores it in ClientGacha at once so the highlight moves before any reply.
            hots.add(new Hot(sx, sy, 14, 14, () -> {
                ClientGacha.send("pick:" + (yoko ? "yoko" : "duskfall") + ":" + k);
                if (yoko) ClientGacha.pickYoko = k; else ClientGacha.pick = k;
                sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f);
            }));
            // Swatches are 14px wide and 18px apart; the row is not limited to the column width.
            sx += 18;
        }
        // The next free y, just below the 14px swatches.
        return sy + 18;
    }

    private static String cap(String s) {
        // Upper-cases only the first character; null and empty both give "".
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * One 7px chip per skin of the family in catalog order, 9px apart; unowned chips get a dark
     * overlay.
     */
    private void swatchRow(GuiGraphicsExtractor g, int x, int y, String family, String label) {
        int i = 0;
        for (SkinCatalog.Skin s : SkinCatalog.all()) {
            if (!s.family().equals(family)) continue;
            boolean own = ClientGacha.OWNED.contains(s.id());
            round(g, x + i * 9, y, 7, 7, 0xFF000000 | s.color());
            if (!own) g.fill(x + i * 9 + 1, y + 1, x + i * 9 + 6, y + 6, 0x99000000);
            i++;
        }
        // The label starts after at least five chip widths, so short families still line their
        // labels up.
        text(g, label, x + Math.max(5, i) * 9 + 4, y, MUTED);
    }

    /**
     * Draws the label and "value / max" above a 5px track.
     */
    private void bar(GuiGraphicsExtractor g, int x, int y, int w, String label, int value, int max, int color) {
        text(g, label, x, y, color);
        String v = value + " / " + max;
        text(g, v, x + w - font.width(v), y, TEXT);
        round(g, x, y + 11, w, 5, 0xFFE9E4D8);
        // The fill is clamped at full: with w = 128, value 45 and max 90 it is round(126 × 0.5) =
        // 63px.
        int fw = Math.round((w - 2) * Math.min(1f, (float) value / max));
        if (fw > 0) g.fillGradient(x + 1, y + 12, x + 1 + fw, y + 15, color, mix(color, 0xFFFFFFFF, 0.3f));
        // Only the 90 bar gets a tick at 74/90 of the track (round(126 × 74 / 90) = 104px in),
        // matching wish 74 in the rules text.
        if (max == 90) {
            int sp = x + 1 + Math.round((w - 2) * 74f / 90f);
            g.fill(sp, y + 10, sp + 1, y + 17, 0x881C3550);
        }
    }

    /**
     * Draws over the banner card and adds no hots of its own.
     */
    private void rates(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        card(g, x, y, w, h, 0xFAFCFBF7, LINE);
        Celestial.frame(g, x + 3, y + 3, w - 6, h - 6, 0x55D9B470);
        int tx = x + 16, ty = y + 14, tw = w - 32;
        textS(g, "Rates & rules", tx, ty, 1.4f, TEXT);
        ty += 22;
        // The rarity, the chance and a description, each in its own column.
        String[][] lines = {
            {"★5", "0.6%", "Banner skin · more likely from wish 74 · sure at 90"},
            {"★4", "5.1%", "Seraphim / Ashbringer wings or an item · sure every 10"},
            {"★3", "94.3%", "Iron, gold, emeralds, pearls, XP, Astral"},
        };
        int[] colors = {GOLD, PURPLE, BLUE};
        for (int i = 0; i < 3; i++) {
            text(g, lines[i][0], tx, ty, colors[i]);
            text(g, lines[i][1], tx + 24, ty, TEXT);
            // The description starts 66px in, so it is clipped 70px short of the text width.
            text(g, clip(lines[i][2], tw - 70), tx + 66, ty, MUTED);
            ty += 14;
        }
        ty += 6;
        g.fill(tx, ty, tx + tw, ty + 1, LINE);
        ty += 8;
        ty = wrap(g, "★5 is 50/50: the rate-up color (new every 3 days) or another color. "
                + "Lose it and the next ★5 is guaranteed: pick its color on the banner.", tx, ty, tw, MUTED);
        ty = wrap(g, "Both banners share the same pity.", tx, ty + 2, tw, MUTED);
        ty = wrap(g, "Duskfall you already own: unlocks a constellation (C1-C6) with a weapon buff.", tx, ty + 2, tw, MUTED);
        ty = wrap(g, "Other duplicates: ★5 +5 Astral, ★4 +2 Astral.", tx, ty + 2, tw, MUTED);
        ty = wrap(g, "Get Astral: every 20 skill levels, Evanthe rank, the Battle Pass, "
                + "100 Rex at the Guild (daily login gives 25 Rex).", tx, ty + 8, tw, GOLD_DARK);
    }

    /**
     * Under a day it shows hours and leftover minutes, otherwise days and hours: 5,400,000 ms
     * gives "1h 30m" and 93,600,000 ms gives "1d 2h". Zero or less reads "soon".
     */
    private static String timeLeft(long ms) {
        if (ms <= 0) return "soon";
        long h = ms / 3600000L;
        long d = h / 24;
        return d > 0 ? (d + "d " + h % 24 + "h") : (h + "h " + (ms / 60000L) % 60 + "m");
    }

    /**
     * Checks the ticket count locally first, then sends "pull:<banner>:<n>". waiting stays set
     * until playResults, a toast or the timeout clears it.
     */
    private void wish(int n) {
        if (ClientGacha.tickets < n) {
            toast("Not enough Astral", false);
            return;
        }
        waiting = true;
        waitingAt = System.currentTimeMillis();
        ClientGacha.send("pull:" + banner + ":" + n);
    }

    /**
     * Starts from the worn look with no selection, then puts the bare color name into the four
     * armor slots, rather than a catalog value, and clears the wings.
     */
    private String[] lookYoko(String color) {
        String[] out = look(null);
        out[SkinCatalog.Slot.HEAD.ordinal()] = color;
        out[SkinCatalog.Slot.LEGS.ordinal()] = color;
        out[SkinCatalog.Slot.CHEST.ordinal()] = color;
        out[SkinCatalog.Slot.FEET.ordinal()] = color;
        out[SkinCatalog.Slot.ELYTRA.ordinal()] = null;
        return out;
    }

    // === Wardrobe tab ===

    private float yaw = 28f;
    /**
     * Set by pressing on the stage; while set, mouseDragged turns the model, and mouseReleased
     * clears it.
     */
    private boolean dragging;
    /**
     * Time of the last drag or release; the automatic spin waits 2.5 s after it.
     */
    private long lastDrag;

    /**
     * Slot shown on the Wardrobe tab; it starts on the elytra.
     */
    private SkinCatalog.Slot wSlot = SkinCatalog.Slot.ELYTRA;
    /**
     * Rates overlay on the Wish tab; closed on a tab or banner switch and when results play.
     */
    private boolean showRates;
    /**
     * Display order of the slot strip, independent of the Slot enum's own order.
     */
    private static final SkinCatalog.Slot[] SLOT_ORDER = {
            SkinCatalog.Slot.ELYTRA, SkinCatalog.Slot.SWORD, SkinCatalog.Slot.HEAD,
            SkinCatalog.Slot.CHEST, SkinCatalog.Slot.LEGS, SkinCatalog.Slot.FEET,
            SkinCatalog.Slot.BOW, SkinCatalog.Slot.CROSSBOW, SkinCatalog.Slot.SPEAR, SkinCatalog.Slot.TRIDENT,
            SkinCatalog.Slot.MACE, SkinCatalog.Slot.KNIFE, SkinCatalog.Slot.SHIELD, SkinCatalog.Slot.AXE,
            SkinCatalog.Slot.PICKAXE, SkinCatalog.Slot.SHOVEL, SkinCatalog.Slot.HOE, SkinCatalog.Slot.ROD,
    };
    /** Scroll offset into SLOT_ORDER: the strip shows a window, the arrows page. */
    private int slotOff;
    /** Last drawn strip rect plus which slot the offset tracked last frame, for
     *  mouse-wheel paging and follow-the-selection. */
    private int stripX, stripY, stripW;
    /**
     * Slot for which the strip last snapped its page; comparing against it makes the snap happen
     * once per selection change.
     */
    private SkinCatalog.Slot shownSlot;
    /** Last drawn grid rect + scroll rows, so the wheel knows where it hit. */
    private int gridOff, gridX, gridY, gridW, gridH;
    /** The currently selected wardrobe option (skin id, "default:SLOT" = default).
     *  Browsing never changes what you wear; "Wear" switches it. */
    private String selected;

    /**
     * The left 160px is the stage with the model; the right part holds the slot strip, the tile
     * grid and the action row.
     */
    private void wardrobe(GuiGraphicsExtractor g, int mx, int my) {
        int x0 = px + 12, y0 = py + 36;
        int w = pw - 24, h = ph - 48;
        int lw = 160;
        // The selection is filled only when empty; switching slots resets it to what that slot
        // wears.
        if (selected == null) selected = currentFor(wSlot);

        // Left: the character on a live 3D stage under the sky. Drag to turn,
        // otherwise it spins slowly.
        round(g, x0, y0, lw, h, LINE);
        Celestial.sky(g, x0 + 1, y0 + 1, lw - 2, h - 2, false, 23);
        Celestial.frame(g, x0 + 4, y0 + 4, lw - 8, h - 8, 0x70FFFFFF);
        // The automatic spin adds 0.35° per frame, so its speed follows the frame rate. It stops
        // during a drag and for 2.5 s after one.
        if (!dragging && System.currentTimeMillis() - lastDrag > 2500) yaw += 0.35f;
        String[] lk = look(selected);
        // The figure ends above the name box at the bottom of the stage.
        int nameY = y0 + h - 34;
        drawPlayer(g, x0 + 4, y0 + 6, x0 + lw - 4, nameY - 8,
                Math.min(66, (nameY - y0 - 20) / 3), yaw, lk);
        // Pressing anywhere on the stage above the name box starts a drag.
        hots.add(new Hot(x0, y0, lw, nameY - 6 - y0, () -> dragging = true));
        SkinCatalog.Skin selSkin = SkinCatalog.get(selected);
        // Under the figure: name + subline on a light ground.
        round(g, x0 + 8, nameY - 2, lw - 16, 28, 0xE8FFFFFF);
        // With no catalog skin selected (a default token), the name falls back to "Default" and
        // the slot's tab label.
        textC(g, clip(selSkin == null ? "Default " + wSlot.tab.toLowerCase() : selSkin.name(), lw - 24),
                x0 + lw / 2, nameY + 3, selSkin == null ? MUTED : Celestial.readable(selSkin.color()));
        // Battle Pass skins (family "echo") show their source instead of a star count.
        String sub = selSkin == null ? "drag to turn"
                : ("echo".equals(selSkin.family()) ? "Battle Pass · " + wSlot.label
                        : selSkin.stars() + "★ · " + wSlot.label);
        textC(g, clip(sub, lw - 24), x0 + lw / 2, nameY + 14, DIM);

        // Right: one slot picker (a paged strip, any slot count), then the
        // skins for it as a scrolling tile grid. Browsing only sets the
        // selection; "Wear" switches it.
        int rx = x0 + lw + 10, rw = w - lw - 10;
        // Cells are sized to the width: 5 cells from 290px, 4 from 230px, else 3. A 500px panel
        // gives rw = 306, vis = 5 and segW = (306 − 4 − 20) / 5 = 56.
        SkinCatalog.Slot[] slots = SLOT_ORDER;
        int n = slots.length, aw = 10;
        // As many cells as fit, capped; the rest is reached with the arrows.
        int vis = Math.min(n, rw >= 290 ? 5 : rw >= 230 ? 4 : 3);
        int segW = (rw - 4 - 2 * aw) / vis;
        // Snap the page to the selection when (and only when) it changes: a
        // mouse-wheel scroll over the strip must page without snapping back.
        int curIdx = 0;
        // If wSlot were missing from SLOT_ORDER, curIdx would stay 0.
        for (int q = 0; q < n; q++) if (slots[q] == wSlot) curIdx = q;
        // Moves the page only as far as needed to bring the new slot into view, then records it as
        // handled.
        if (wSlot != shownSlot) {
            if (curIdx < slotOff) slotOff = curIdx;
            if (curIdx >= slotOff + vis) slotOff = curIdx - vis + 1;
            shownSlot = wSlot;
        }
        // Arrows and the wheel may push slotOff out of range; this clamps it back to 0..n − vis
        // each frame.
        slotOff = Math.max(0, Math.min(n - vis, slotOff));
        // The strip width is rebuilt from segW, so leftover pixels from the integer division are
        // dropped.
        int stripWidth = segW * vis + 4 + 2 * aw;
        // Saved for mouseScrolled, which uses it to tell whether the wheel is over the strip.
        stripX = rx; stripY = y0; stripW = stripWidth;
        round(g, rx, y0, stripWidth, 26, LINE);
        round(g, rx + 1, y0 + 1, stripWidth - 2, 24, CARD);
        boolean canL = slotOff > 0, canR = slotOff + vis < n;
        textC(g, "<", rx + 2 + aw / 2, y0 + 9, canL ? TEXT : DIM);
        textC(g, ">", rx + stripWidth - 2 - aw / 2, y0 + 9, canR ? TEXT : DIM);
        // The arrows only change the offset; the next frame clamps it and redraws the page.
        if (canL) hots.add(new Hot(rx, y0, aw + 2, 26, () -> slotOff--));
        if (canR) hots.add(new Hot(rx + stripWidth - aw - 2, y0, aw + 2, 26, () -> slotOff++));
        for (int k = 0; k < vis; k++) {
            SkinCatalog.Slot sl = slots[slotOff + k];
            int sx = rx + 2 + aw + k * segW;
            boolean sel = sl == wSlot;
            if (sel) round(g, sx, y0 + 2, segW, 22, TEXT);
            int owned = 0, total = 0;
            // Counts owned and listed skins per slot from the same filtered list the grid uses; a
            // slot with no listed skins shows "soon".
            for (SkinCatalog.Skin skin : visible(sl)) {
                total++;
                if (ClientGacha.OWNED.contains(skin.id())) owned++;
            }
            textC(g, clip(sl.tab, segW - 3), sx + segW / 2, y0 + 5, sel ? 0xFFFFFFFF : MUTED);
            textC(g, total == 0 ? "soon" : owned + "/" + total, sx + segW / 2, y0 + 15,
                    sel ? 0xFFFFD58A : DIM);
            // Picking a slot resets the selection to what that slot wears and scrolls the grid to
            // the top.
            hots.add(new Hot(sx, y0 + 2, segW, 22, () -> {
                wSlot = sl;
                selected = currentFor(sl);
                gridOff = 0;
            }));
        }

        // Skins for the slot as a scrolling tile grid.
        List<String> ids = new ArrayList<>();
        // The default token always comes first, so each slot has at least one tile.
        ids.add("default:" + wSlot.name());
        for (SkinCatalog.Skin s : visible(wSlot)) ids.add(s.id());
        int cols = 4, gap = 6;
        // Four columns with 6px gaps: a 306px area gives tiles (306 − 18) / 4 = 72px wide.
        int cw = (rw - gap * (cols - 1)) / cols;
        int ch = 40;
        int gy = y0 + 32;
        int bottom = y0 + h - 22 - 4;             // above the action row
        // Rows that fit above the action row: with h = 242 there are 184px, and (184 + 6) / 46
        // gives 4 rows; there is always at least one.
        int fitRows = Math.max(1, (bottom - gy + gap) / (ch + gap));
        int rows = (ids.size() + cols - 1) / cols;
        int maxOff = Math.max(0, rows - fitRows);
        // The wheel may push gridOff past the end; it is clamped here before drawing.
        gridOff = Math.max(0, Math.min(maxOff, gridOff));
        gridX = rx; gridY = gy; gridW = rw; gridH = fitRows * (ch + gap);
        // Draws only the tiles in the visible window of rows, from gridOff to gridOff + fitRows.
        for (int i = gridOff * cols; i < ids.size() && i < (gridOff + fitRows) * cols; i++) {
            String id = ids.get(i);
            int k = i - gridOff * cols;
            int cx = rx + k % cols * (cw + gap);
            int cy = gy + k / cols * (ch + gap);
            tile(g, mx, my, cx, cy, cw, ch, id);
        }
        if (rows > fitRows) {
            boolean up = gridOff > 0, down = gridOff + fitRows < rows;
            String hint = (up ? "▲ " : "") + "scroll for more" + (down ? " ▼" : "");
            text(g, hint, rx + rw - font.width(hint), gy + fitRows * (ch + gap) - 4,
                    down ? GOLD : DIM);
        }

        // Bottom action row.
        int by = y0 + h - 22;
        // "worn" compares against the default token too, so a selected default counts as worn when
        // the slot is empty.
        boolean owned = isOwned(selected), worn = selected.equals(currentFor(wSlot));
        boolean dusk = selSkin != null && selSkin.family().equals("scythe");
        // Constellations are only for Duskfall.
        if (dusk) {
            // The constellation button opens the viewer on the next locked star; at C6 it stays on
            // star 6.
            int c = ClientGacha.CONS.getOrDefault(selSkin.id(), 0);
            button(g, mx, my, rx, by, 128, 22, "✦ Constellation  C" + c + "/6", 0xFF5B3A8A, 0xFFFFD6FF, true, () -> {
                consView = true;
                consSel = Math.max(1, Math.min(6, c + 1 > 6 ? 6 : c + 1));
            });
        }
        // On an armor slot, a toggle shows or hides that armor piece.
        int armorBit = wSlot == SkinCatalog.Slot.HEAD ? 1 : wSlot == SkinCatalog.Slot.CHEST ? 2
                : wSlot == SkinCatalog.Slot.LEGS ? 4 : wSlot == SkinCatalog.Slot.FEET ? 8 : 0;
        // The bits are 1, 2, 4 and 8 for head, chest, legs and feet; other slots get no toggle.
        boolean armorToggle = armorBit != 0;
        if (armorToggle) {
            boolean hidden = (ClientGacha.hideArmor & armorBit) != 0;
            String what = wSlot.tab.toLowerCase();
            int tw = 118;
            button(g, mx, my, rx, by, tw, 22,
                    hidden ? "◌ " + wSlot.tab + " hidden" : "● " + wSlot.tab + " shown",
                    hidden ? 0xFF8A6AD8 : OFF, hidden ? 0xFFFFFFFF : TEXT, true, () -> {
                // XOR flips only this slot's bit, and the whole mask is sent, so a mask of 5 means
                // head and legs are hidden.
                ClientGacha.hideArmor ^= armorBit;
                ClientGacha.send("armor:" + ClientGacha.hideArmor);
            });
            if (over(mx, my, rx, by, tw, 22))
                g.setTooltipForNextFrame(Component.literal(hidden
                                ? "Your " + what + " is invisible (it still protects you). Click to show it."
                                : "Click to make your " + what + " invisible. It still protects you; skins like ears stay visible."),
                        mx, my);
        }
        // Only the default tile exists, so a placeholder line explains the empty grid.
        if (ids.size() <= 1)
            textC(g, "No " + wSlot.tab.toLowerCase() + " skins yet · coming in a later season",
                    rx + rw / 2, gy + 58, DIM);
        if (!owned) {
            String how = selSkin != null && "echo".equals(selSkin.family())
                    ? "Locked · Battle Pass Premium Lv 40"
                    : "Locked · get it from Starfall Wish";
            // The lock text is pushed right past the constellation button (128px + 8) or the armor
            // toggle (118px + 8) when either is present.
            int off = dusk ? 136 : armorToggle ? 126 : 0;
            textC(g, clip(how, rw - 8 - off), rx + off + (rw - off) / 2, by + 7, MUTED);
        } else if (worn) {
            // The badge takes the Wear button's place, 110px at the right edge.
            round(g, rx + rw - 110, by, 110, 22, 0xFFDDF0E6);
            textC(g, "✔ Wearing", rx + rw - 55, by + 7, GREEN);
            // The constellation line fills the space left of the badge.
            if (!dusk && !armorToggle) consLine(g, rx, by + 7, rw - 118);
        } else {
            if (!dusk && !armorToggle) consLine(g, rx, by + 7, rw - 118);
            String sel = selected;
            // sel is captured so the button wears what was selected when it was drawn.
            button(g, mx, my, rx + rw - 110, by, 110, 22, "Wear", BLUE, 0xFFFFFFFF, true, () -> {
                ClientGacha.send("wear:" + sel);
                // Updates the local state at once, storing a default token as "" (nothing worn),
                // so the badge and preview switch before any reply.
                ClientGacha.setWorn(wSlot, sel.startsWith("default:") ? "" : sel);
                sound(SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 1.2f);
            });
        }
        // Constellation replaces the panel while browsing one of Duskfall's skins.
        if (consView) {
            // The viewer closes itself once the selection is no longer a Duskfall skin.
            if (dusk) constellation(g, mx, my, rx, y0, rw, h, selSkin);
            else consView = false;
        }
    }

    /** One line with the selected skin's constellation buff, or a note that
     *  skins are looks only. */
    private void consLine(GuiGraphicsExtractor g, int x, int y, int maxW) {
        // Skins without a constellation color only get the looks-only note.
        SkinCatalog.Skin s = SkinCatalog.get(selected);
        String color = s == null ? null : Constellation.colorOf(s.id());
        if (color == null) {
            text(g, clip("Skins are looks only: stats stay the same.", maxW), x, y, DIM);
            return;
        }
        int c = ClientGacha.CONS.getOrDefault(s.id(), 0);
        // At C0 it previews the C1 buff; otherwise it shows the current level's buff.
        String line = c > 0
                ? "✦ C" + c + " · " + Constellation.describe(color, c)
                : "C0 · pull again for C1: " + Constellation.describe(color, 1);
        // Trimmed without an ellipsis, keeping at least four characters.
        while (font.width(line) > maxW && line.length() > 4)
            line = line.substring(0, line.length() - 1);
        // Two lines centered around y: the buff 5px above it and the note 6px below.
        text(g, line, x, y - 5, c > 0 ? PURPLE : MUTED);
        text(g, clip("Buff works while holding a sword with this skin", maxW), x, y + 6, DIM);
    }

    // === Constellation viewer ===

    private boolean consView;
    /**
     * Star shown in the detail pane, 1–6; set by the constellation button and by clicks on stars.
     */
    private int consSel = 1;

    private void constellation(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                               SkinCatalog.Skin sk) {
        // Clearing drops every hot drawn earlier this frame, so while the viewer is open only its
        // close X and stars respond; the header and tiles under it do not.
        hots.clear();
        String color = Constellation.colorOf(sk.id());
        int c = ClientGacha.CONS.getOrDefault(sk.id(), 0);
        boolean own = ClientGacha.OWNED.contains(sk.id());
        int col = 0xFF000000 | sk.color();

        card(g, x, y, w, h, 0xFAFCFBF7, LINE);
        Celestial.frame(g, x + 3, y + 3, w - 6, h - 6, 0x55D9B470);
        // A soft band in the skin's color that fades from 28% alpha to clear over the top 45px.
        g.fillGradient(x + 1, y + 1, x + w - 1, y + 46, alpha(col, .28f), alpha(col, 0f));
        textS(g, sk.name(), x + 14, y + 12, 1.4f, Celestial.readable(sk.color()));
        text(g, "Constellation  ·  C" + c + " / 6" + (own ? "" : "  ·  not owned yet"), x + 14, y + 30, MUTED);
        // Close X.
        int bx = x + w - 22;
        boolean hx = over(mx, my, bx, y + 8, 14, 14);
        round(g, bx, y + 8, 14, 14, hx ? 0xFFF6DADD : CARD);
        textC(g, "✕", bx + 7, y + 11, hx ? RED : MUTED);
        hots.add(new Hot(bx, y + 8, 14, 14, () -> consView = false));

        // Star chain: a curved line of six nodes, C1 top to C6 bottom.
        int ax = x + 30, ay = y + 56, ah = h - 70;
        // Arrays use indexes 1–6 to match C1–C6; index 0 is unused.
        int[] nx = new int[7], ny = new int[7];
        for (int i = 1; i <= 6; i++) {
            float k = (i - 1) / 5f;
            ny[i] = ay + Math.round(k * ah);
            // Stars run evenly down the height and bow right along a half sine, up to 34px: star 3
            // (k = 0.4) sits round(0.951 × 34) = 32px to the right.
            nx[i] = ax + Math.round((float) Math.sin(k * Math.PI) * 34f);
        }
        // Links carry the skin's own color once both ends are unlocked.
        for (int i = 1; i < 6; i++) {
            // A link between stars i and i + 1 is colored only when both are unlocked, that is
            // when c ≥ i + 1.
            boolean lit = c >= i + 1;
            int steps = 12;
            for (int j = 0; j <= steps; j++) {
                // Each link is 13 dots placed by integer interpolation from one star's center to
                // the next.
                int px2 = nx[i] + (nx[i + 1] - nx[i]) * j / steps;
                int py2 = ny[i] + (ny[i + 1] - ny[i]) * j / steps;
                g.fill(px2, py2, px2 + 1, py2 + 1, lit ? Celestial.readable(sk.color()) : LINE);
            }
        }
        String[] roman = {"", "I", "II", "III", "IV", "V", "VI"};
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 6; i++) {
            boolean lit = c >= i;
            boolean sel = consSel == i;
            boolean hov = over(mx, my, nx[i] - 9, ny[i] - 9, 18, 18);
            if (lit) {    // gentle pulse on the lit stars
                // Lit stars pulse their halo alpha between 0.18 and 0.33; the + i phase offset
                // keeps them out of step.
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 400.0 + i);
                round(g, nx[i] - 11, ny[i] - 11, 22, 22, alpha(col, 0.18f + 0.15f * pulse));
            }
            if (sel || hov) round(g, nx[i] - 10, ny[i] - 10, 20, 20, sel ? GOLD : 0xFFC9BFAE);
            round(g, nx[i] - 9, ny[i] - 9, 18, 18, lit ? col : OFF);
            textC(g, roman[i], nx[i], ny[i] - 4, lit ? 0xFF1A1430 : DIM);
            int idx = i;
            // Clicking a star only changes which one the detail pane describes.
            hots.add(new Hot(nx[i] - 10, ny[i] - 10, 20, 20, () -> {
                consSel = idx;
                sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f);
            }));
        }

        // Detail for the selected star.
        int dx = x + 96, dw = w - 110, dy = y + 60;
        // The selected star counts as unlocked when the owned level reaches it.
        boolean lit = c >= consSel;
        text(g, "C" + consSel, dx, dy, lit ? GOLD : DIM);
        text(g, clip(Constellation.unlockName(color, consSel), dw - 24), dx + 22, dy,
                lit ? TEXT : MUTED);
        dy = wrap(g, Constellation.unlockText(color, consSel), dx, dy + 14, dw, lit ? TEXT : MUTED);
        dy = wrap(g, lit ? "✔ Unlocked"
                : "Locked · get another " + sk.name() + " from Starfall Wish",
                dx, dy + 4, dw, lit ? GREEN : DIM);
        g.fill(dx, dy + 6, dx + dw, dy + 7, LINE);
        dy += 14;
        text(g, "Weapon buff", dx, dy, TEXT);
        // Shows the buff at the current level, or the C1 buff as a preview at C0.
        String buff = c > 0 ? Constellation.describe(color, c)
                : "C1: " + Constellation.describe(color, 1);
        dy = wrap(g, buff, dx, dy + 12, dw, c > 0 ? PURPLE : MUTED);
        wrap(g, "Works while holding a sword with this skin. Charge: hold left click in the air.",
                dx, dy + 4, dw, DIM);
    }

    /**
     * The item drawn on a grid card for a won skin; null and the elytra slot both give an elytra.
     */
    private static Item icon(SkinCatalog.Skin sk) {
        if (sk == null) return Items.ELYTRA;  // default item
        return switch (sk.slot()) {
            case SWORD -> Items.NETHERITE_SWORD;
            case HEAD -> Items.GOLDEN_HELMET;
            case LEGS -> Items.GOLDEN_LEGGINGS;
            case CHEST -> Items.GOLDEN_CHESTPLATE;
            case FEET -> Items.GOLDEN_BOOTS;
            case BOW -> Items.BOW;
            case AXE -> Items.NETHERITE_AXE;
            case PICKAXE -> Items.NETHERITE_PICKAXE;
            case SPEAR -> Items.NETHERITE_SPEAR;
            case CROSSBOW -> Items.CROSSBOW;
            case TRIDENT -> Items.TRIDENT;
            case MACE -> Items.MACE;
            case SHOVEL -> Items.NETHERITE_SHOVEL;
            case HOE -> Items.NETHERITE_HOE;
            case ROD -> Items.FISHING_ROD;
            case SHIELD -> Items.SHIELD;
            case KNIFE -> Items.IRON_SWORD;
            default -> Items.ELYTRA;
        };
    }

    /** The skin the slot holds, or the default token when nothing is equipped. */
    private String currentFor(SkinCatalog.Slot s) {
        // Null and "" both mean nothing worn, and both map to the "default:<SLOT>" token that
        // tiles and the selection compare against.
        String cur = ClientGacha.worn(s);
        return cur == null || cur.isEmpty() ? "default:" + s.name() : cur;
    }

    /** Skins for a slot; OP-only skins are listed only once owned. */
    private static List<SkinCatalog.Skin> visible(SkinCatalog.Slot s) {
        // OP-only skins appear only after they are owned; every other skin is listed whether owned
        // or not.
        List<SkinCatalog.Skin> out = new ArrayList<>();
        for (SkinCatalog.Skin k : SkinCatalog.of(s))
            if (!k.opOnly() || ClientGacha.OWNED.contains(k.id())) out.add(k);
        return out;
    }

    /**
     * Default tokens always count as owned, so they can always be worn.
     */
    private static boolean isOwned(String id) {
        return id.startsWith("default:") || ClientGacha.OWNED.contains(id);
    }

    /**
     * A tile shows ownership, selection and worn state, plus a constellation badge when one is
     * set.
     */
    private void tile(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h, String id) {
        boolean own = isOwned(id), sel = id.equals(selected), worn = id.equals(currentFor(wSlot));
        boolean hover = over(mx, my, x, y, w, h);
        SkinCatalog.Skin s = SkinCatalog.get(id);
        int border = sel ? BLUE : (hover ? 0xFFC9BFAE : LINE);
        // Owned tiles use the card fill, tinted when selected; locked tiles get a darker fill.
        card(g, x, y, w, h, own ? (sel ? CARD_HI : CARD) : 0xFFF0ECE3, border);
        if (sel) g.fill(x + 4, y + h - 2, x + w - 4, y + h - 1, GOLD);
        // Color chip, or ? when locked.
        int color = s == null ? 0xFFC9C2B4 : (0xFF000000 | s.color());
        if (own) {
            round(g, x + 6, y + 6, 12, 12, color);
            if (s == null) textC(g, "–", x + 12, y + 8, MUTED);
            // Bow skins also show a bow item at the top right.
            if (s != null && s.slot() == SkinCatalog.Slot.BOW)
                g.item(new ItemStack(Items.BOW), x + w - 20, y + 4);
        } else {
            round(g, x + 6, y + 6, 12, 12, 0xFFE2DCCF);
            textC(g, "?", x + 12, y + 8, DIM);
        }
        if (worn) textC(g, "✔", x + w - 8, y + 6, GREEN);
        // Constellation badge on owned skins that have one.
        int cons = s == null ? 0 : ClientGacha.CONS.getOrDefault(s.id(), 0);
        if (own && cons > 0) {
            String cs = "C" + cons;
            // The badge moves 12px left when the worn check mark takes the corner.
            int bxx = x + w - 8 - font.width(cs) - (worn ? 12 : 0);
            round(g, bxx - 3, y + 4, font.width(cs) + 6, 11, 0xFF5B3A8A);
            text(g, cs, bxx, y + 6, 0xFFFFD6FF);
        }
        String name = s == null ? "Default" : s.name();
        String l1, l2;
        // Locked echo skins name the Battle Pass requirement.
        if (!own && s != null && "echo".equals(s.family())) { l1 = "Echo Warden"; l2 = "Pass Lv 40"; }
        else if (!own) { l1 = "???"; l2 = "★5"; }
        else if (s == null) { l1 = "Default"; l2 = wSlot.label.replace(" skin", ""); }
        else {
            // Owned skins split their name at the first space: "Crimson Yoko Senko" becomes
            // "Crimson" and "Yoko Senko".
            int sp = name.indexOf(' ');
            l1 = sp > 0 ? name.substring(0, sp) : name;
            l2 = sp > 0 ? name.substring(sp + 1) : "";
        }
        text(g, clip(l1, w - 12), x + 6, y + 20, own ? TEXT : DIM);
        text(g, clip(l2, w - 12), x + 6, y + 30, own ? MUTED : DIM);
        // Clicking a tile only changes the selection; wearing it needs the Wear button.
        hots.add(new Hot(x, y, w, h, () -> {
            selected = id;
            sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f);
        }));
    }

    // === Redeem tab ===

    private void redeem(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Both cards are 300px wide and centered on the screen width rather than on the panel.
        int cw = 300;
        int cx = width / 2 - cw / 2;
        int y0 = py + 40;
        // Code entry; Enter also sends.
        card(g, cx, y0, cw, 102, CARD, LINE);
        Celestial.sky(g, cx + 1, y0 + 1, cw - 2, 30, false, 41);
        textS(g, "Redeem Code", cx + 16, y0 + 10, 1.4f, 0xFFFFFFFF);
        text(g, "Got a code from an event or a top-up? Type it here.", cx + 16, y0 + 38, MUTED);
        // The input is 300 − 32 − 100 = 168px wide; with the 8px gap and the 92px button that
        // leaves a 16px margin on each side.
        int bx = cx + 16, by = y0 + 58, inW = cw - 32 - 100;
        card(g, bx, by, inW, 26, 0xFFF7F4EC, codeBox.isFocused() ? BLUE : LINE);
        // The box follows its card every frame, overriding the position set in init.
        codeBox.setX(bx + 8);
        codeBox.setY(by + 9);
        codeBox.setWidth(inW - 16);
        // Drawn here by hand because it was added only as a widget.
        codeBox.extractRenderState(g, mx, my, pt);
        String val = codeBox.getValue().trim();
        // Enabled only for a non-empty trimmed code while nothing is in flight; it sends the same
        // "redeem:" message as Enter.
        button(g, mx, my, bx + inW + 8, by, 92, 26,
                waiting ? "…" : "Redeem", BLUE, 0xFFFFFFFF,
                !val.isEmpty() && !waiting, () -> {
                    waiting = true;
                    waitingAt = System.currentTimeMillis();
                    ClientGacha.send("redeem:" + val);
                });

        // How to earn Astral.
        int y1 = y0 + 110;
        card(g, cx, y1, cw, 112, CARD, LINE);
        Celestial.star(g, cx + cw - 18, y1 + 14, 4, 0x99D9B470);
        text(g, "Ways to get Astral", cx + 16, y1 + 12, TEXT);
        // The daily row turns green once ClientGacha reports today's claim.
        row(g, cx + 16, y1 + 30, cw - 32, "Daily login", ClientGacha.dailyClaimed ? "✔ today" : "+25 Rex", ClientGacha.dailyClaimed ? GREEN : GOLD_DARK);
        row(g, cx + 16, y1 + 46, cw - 32, "Every 20 skill levels", "+1", GOLD_DARK);
        row(g, cx + 16, y1 + 62, cw - 32, "Evanthe rank (Guild NPC)", "+2", GOLD_DARK);
        row(g, cx + 16, y1 + 78, cw - 32, "Battle Pass (O)", "Astral + Rex", GOLD_DARK);
        row(g, cx + 16, y1 + 94, cw - 32, "Guild shop", "100 Rex = 1", 0xFFB98510);
    }

    /**
     * Left label, right-aligned value, and a rule 12px below.
     */
    private void row(GuiGraphicsExtractor g, int x, int y, int w, String l, String r, int rc) {
        text(g, l, x, y, TEXT);
        text(g, r, x + w - font.width(r), y, rc);
        g.fill(x, y + 12, x + w, y + 13, LINE);
    }

    // === input ===

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // While the reveal is open it takes every click, in any position and with any button.
        if (anim != null) { anim.click(e.x(), e.y()); return true; }
        // Only left clicks (button 0) are matched against the hot list; all others go to the
        // superclass.
        if (e.button() == InputConstants.MOUSE_BUTTON_LEFT) {
            // Topmost (last drawn) wins.
            for (int i = hots.size() - 1; i >= 0; i--) {
                Hot h = hots.get(i);
                if (over(e.x(), e.y(), h.x(), h.y(), h.w(), h.h())) {
                    h.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Turns 1.6° per pixel of horizontal drag, so 50px turns the model 80°.
        if (dragging) {
            yaw += (float) dx * 1.6f;
            lastDrag = System.currentTimeMillis();
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel pages the wardrobe grid. Up moves up.
        if (tab == Tab.WARDROBE && anim == null && sy != 0 && over(mx, my, gridX, gridY, gridW, gridH)) {
            // Scrolling down (sy < 0) moves one row further; the range is clamped on the next
            // frame in wardrobe(). The grid rect is the one from the last frame.
            gridOff += sy < 0 ? 1 : -1;
            return true;
        }
        // Wheel over the slot strip pages it too.
        if (tab == Tab.WARDROBE && anim == null && sy != 0 && over(mx, my, stripX, stripY, stripW, 26)) {
            // The same for the strip, clamped the same way.
            slotOff += sy < 0 ? 1 : -1;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Releasing also restarts the 2.5 s pause before the automatic spin resumes.
        if (dragging) { dragging = false; lastDrag = System.currentTimeMillis(); }
        return super.mouseReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Enter (or keypad Enter) redeems while the code box is focused.
        if (tab == Tab.REDEEM && codeBox != null && codeBox.isFocused()
                && (e.key() == InputConstants.KEY_RETURN || e.key() == InputConstants.KEY_NUMPADENTER)) {
            // Enter is consumed even when nothing is sent, because the code is empty or a request
            // is in flight.
            String v = codeBox.getValue().trim();
            if (!v.isEmpty() && !waiting) {
                waiting = true;
                waitingAt = System.currentTimeMillis();
                ClientGacha.send("redeem:" + v);
            }
            return true;
        }
        // Escape closes the reveal.
        if (anim != null && e.key() == InputConstants.KEY_ESCAPE) { anim = null; updateWidgets(); return true; }
        // All other keys, including typing into the code box, go to the superclass and its focused
        // widget.
        return super.keyPressed(e);
    }

    // === wish reveal animation ===

    /** Reveal: a comet streaks in, a flash with light shafts (and a shake for
     *  a 5★), then the cards flip one by one. */
    private Anim anim;

    /** Timeline (ms): comet until T_BURST, flash until T_REVEAL, then one card
     *  flips every FLIP. */
    private static final long T_BURST = 1300, T_REVEAL = 2150, FLIP = 140;

    /**
     * Called with the server's result array: it ends waiting, forces the Wish tab, closes the
     * rates overlay and hides the code box for the reveal.
     */
    public void playResults(JsonArray results) {
        waiting = false;
        tab = Tab.GACHA;
        showRates = false;
        anim = new Anim(results);
        updateWidgets();
    }

    private final class Anim {
        /**
         * The result objects are read by key: "r" for rarity and "type", "name", "id", "isNew",
         * "item" and others depending on the type.
         */
        final List<JsonObject> res = new ArrayList<>();
        /**
         * Highest rarity in the results; it sets the comet color, the sounds, the shake and the
         * number of rays.
         */
        final int best;
        /**
         * Start of the timeline. Skipping and replaying work by moving it into the past, never by
         * changing the phase constants.
         */
        long start = System.currentTimeMillis();
        boolean burstSound, revealSound;
        /**
         * Highest card index whose flip sound has played, so each sound plays once even as frames
         * repeat.
         */
        int flipped = -1;        // highest card sound already played
        /**
         * Index of the spotlighted result, or −1 for the grid; a single pull always opens in the
         * spotlight.
         */
        int focus = -1;          // single-pull spotlight index
        /**
         * Fixes the background star positions for the whole reveal, so they twinkle in place
         * instead of jumping.
         */
        final long seed = System.nanoTime();

        Anim(JsonArray arr) {
            // Rarity starts at 3, so an empty array still gives a valid best.
            int b = 3;
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                res.add(o);
                b = Math.max(b, o.get("r").getAsInt());
            }
            best = b;
            GachaScreen.sound(SoundEvents.AMETHYST_BLOCK_CHIME, best >= 5 ? 0.6f : best == 4 ? 0.8f : 1.1f);
            // A single result skips the grid and shows the spotlight card.
            if (res.size() == 1) focus = 0;
        }

        long t() { return System.currentTimeMillis() - start; }

        void click(double mx, double my) {
            long t = t();
            // A click during the comet or the flash jumps straight to the cards.
            if (t < T_REVEAL) { start = System.currentTimeMillis() - T_REVEAL; return; }   // skip to cards
            // A click during a multi-pull's flips jumps past all of them, plus 200 ms: ten cards
            // give T_REVEAL + 1400 + 200 = 3750 ms.
            if (res.size() > 1 && focus < 0 && t < T_REVEAL + FLIP * res.size() + 200) {
                start = System.currentTimeMillis() - (T_REVEAL + FLIP * res.size() + 200); // skip all flips
                return;
            }
            // Topmost button (e.g. Back) wins.
            for (int i = hots.size() - 1; i >= 0; i--) {
                // Only afterwards do clicks reach the Wear, Continue, Back or spotlight hots.
                Hot h = hots.get(i);
                if (over(mx, my, h.x(), h.y(), h.w(), h.h())) { h.action().run(); return; }
            }
        }

        void draw(GuiGraphicsExtractor g, int mx, int my) {
            long t = t();
            int cx = width / 2, cy = height / 2;
            // The comet, ray and star color follows the best rarity.
            int tail = best >= 5 ? GOLD : best == 4 ? 0xFFC59BFF : 0xFFBFE6FF;

            // Void + stars always present.
            g.fillGradient(0, 0, width, height, Celestial.NIGHT_TOP, 0xFF2B5C86);
            // 70 stars taken from the seed; their positions come from modulo on the width and
            // height, with guards against zero sizes.
            for (int i = 0; i < 70; i++) {
                long r = (seed + i * 7919L) & 0xFFFFFF;
                int sx = (int) (r % Math.max(1, width)), sy = (int) ((r / 7) % Math.max(1, height));
                // Each star's brightness swings between 0.3 and 1.0, then scales to at most 80%
                // alpha.
                float tw = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.sin(t / 400.0 + i));
                g.fill(sx, sy, sx + 1, sy + 1, alpha(0xFFFFFFFF, tw * 0.8f));
            }

            // The comet phase draws alone and returns, so no cards or buttons exist yet.
            if (t < T_BURST) {
                // Comet streak flying in from the left.
                float k = t / (float) T_BURST;
                // Ease-out: at half time (k = 0.5) the head is already 0.75 of the way.
                float e = 1f - (1f - k) * (1f - k);                        // ease-out
                // The head moves from 40px off the left edge, 12% down, to the screen center.
                float hx = -40 + (cx + 40) * e, hy = height * 0.12f + (cy - height * 0.12f) * e;
                g.pose().pushMatrix();
                g.pose().translate(hx, hy);
                // Rotates the local frame along the flight path so the tail drawn along −x trails
                // behind the head.
                g.pose().rotate((float) Math.atan2(cy - height * 0.12f, cx + 40));
                // 40 segments of 3px each, fading from 0.9 alpha to almost nothing over 120px.
                for (int i = 0; i < 40; i++) {
                    float a = (1f - i / 40f) * 0.9f;
                    int len = 3;
                    g.fill(-i * len - len, -1, -i * len, 1, alpha(tail, a));
                }
                g.fill(-3, -3, 3, 3, 0xFFFFFFFF);
                g.fill(-5, -1, 5, 1, alpha(tail, 0.8f));
                g.fill(-1, -5, 1, 5, alpha(tail, 0.8f));
                g.pose().popMatrix();
                textC(g, "click to skip", cx, height - 16, alpha(ON_SKY2, 0.8f));
                return;
            }

            // Impact: center flash + light shafts.
            if (!burstSound) {
                // The impact sound plays once: two sounds for a ★5, one for a ★4, a softer one
                // otherwise.
                burstSound = true;
                if (best >= 5) {
                    GachaScreen.sound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f);
                    GachaScreen.sound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f);
                } else if (best == 4) GachaScreen.sound(SoundEvents.PLAYER_LEVELUP, 1.5f);
                else GachaScreen.sound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
            }
            // Screen shake right after impact (5★ only).
            float shake = best >= 5 && t < T_BURST + 1100 ? Math.max(0f, 1f - (t - T_BURST) / 1100f) * 4f : 0f;
            // The shake starts at 4px and decays linearly over 1100 ms: 550 ms after impact it is
            // 2px. Sine and cosine at different rates make the offset wander.
            int ox = shake > 0 ? Math.round((float) Math.sin(t * 0.09) * shake) : 0;
            int oy = shake > 0 ? Math.round((float) Math.cos(t * 0.11) * shake) : 0;
            // bk goes from 0 to 1 over 850 ms, exactly the gap between T_BURST and T_REVEAL, so it
            // is full when the cards appear.
            float bk = Math.min(1f, (t - T_BURST) / 850f);

            g.pose().pushMatrix();
            g.pose().translate(cx + ox, cy + oy);
            // Rays spin slowly around the center and stay behind the cards at 45% strength after
            // the reveal.
            int rays = best >= 5 ? 16 : 10;
            for (int i = 0; i < rays; i++) {
                g.pose().pushMatrix();
                g.pose().rotate((float) (i * Math.PI * 2 / rays + t / 2200.0));
                // Ray length grows from a quarter to three quarters of the larger screen side as
                // bk rises.
                int len = (int) (Math.max(width, height) * (0.25f + 0.5f * bk));
                g.fillGradient(-2, 0, 2, len, alpha(tail, 0.55f * (t < T_REVEAL ? 1f : 0.45f)), alpha(tail, 0f));
                g.pose().popMatrix();
            }
            g.pose().popMatrix();
            // Flash phase: a cross of white lines grows while it fades, and the frame returns
            // before any cards are drawn.
            if (t < T_REVEAL) {
                int r = (int) (10 + bk * Math.max(width, height) * 0.6f);
                float a = 1f - bk;
                g.fill(cx - r + ox, cy - 1 + oy, cx + r + ox, cy + 1 + oy, alpha(0xFFFFFFFF, a));
                g.fill(cx - 1 + ox, cy - r + oy, cx + 1 + ox, cy + r + oy, alpha(0xFFFFFFFF, a));
                // A white wash starts at 0.75 alpha and is gone once bk passes about 0.58.
                g.fill(0, 0, width, height, alpha(0xFFFFFFFF, Math.max(0, 0.75f - bk * 1.3f)));
                // One star per rarity level of the best result.
                String stars = "★".repeat(best);
                textSC(g, stars, cx, cy - 8, 2.2f, alpha(tail, Math.min(1f, bk * 2f)));
                return;
            }

            // === reveal ===
            if (!revealSound) { revealSound = true; GachaScreen.sound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.2f); }
            // The cards get their own clock starting at the reveal, so card timings do not depend
            // on the intro length.
            if (focus >= 0) single(g, mx, my, res.get(focus), t - T_REVEAL);
            else grid(g, mx, my, t - T_REVEAL);
        }

        /** One result on a card that pops in. */
        void single(GuiGraphicsExtractor g, int mx, int my, JsonObject o, long t) {
            // Draws one spotlighted result card over 380 ms.
            int r = o.get("r").getAsInt();
            int col = starColor(r);
            float k = Math.min(1f, t / 380f);
            // Back-out easing: e is 0 at k = 0, overshoots above 1 along the way and lands on
            // exactly 1 at k = 1.
            float s = 1.70158f, e = 1f + (s + 1) * (float) Math.pow(k - 1, 3) + s * (float) Math.pow(k - 1, 2);
            int w = 230, h = 190;
            int x = width / 2 - w / 2, y = height / 2 - h / 2;
            g.pose().pushMatrix();
            g.pose().translate(width / 2f, height / 2f);
            // The scale is kept at 0.01 or more so the first frame, where e is 0, never scales to
            // nothing.
            g.pose().scale(Math.max(0.01f, e), Math.max(0.01f, e));
            g.pose().translate(-width / 2f, -height / 2f);
            card(g, x, y, w, h, 0xF8FCFBF7, col);
            if (r >= 5) {
                // Pulsing outer border for a 5★.
                float pulse = 0.5f + 0.5f * (float) Math.sin(t / 250.0);
                card(g, x - 2, y - 2, w + 4, h + 4, 0, alpha(GOLD, 0.25f + 0.35f * pulse));
                // The glow card is drawn under the main card, so the main card is drawn again over
                // it.
                card(g, x, y, w, h, 0xF8FCFBF7, col);
            }
            Celestial.frame(g, x + 3, y + 3, w - 6, h - 6, 0x66D9B470);
            String type = o.get("type").getAsString();
            textC(g, "★".repeat(r), width / 2, y + h - 58, col);
            String name = o.get("name").getAsString();
            // Skins read in their own color.
            int nameColor = type.equals("skin")
                    ? Celestial.readable(o.get("color").getAsInt()) : TEXT;
            textSC(g, name, width / 2, y + h - 46, 1.3f, nameColor);
            g.pose().popMatrix();

            // Skin results get the 3D preview; every other type gets a large item icon.
            if (type.equals("skin")) {
                // Turning preview once the card has landed.
                if (k >= 1f) {
                    // The preview is drawn outside the scaled pose, so it waits until the card has
                    // landed.
                    String id = o.get("id").getAsString();
                    String[] lk = GachaScreen.this.look(id);
                    GachaScreen.this.drawPlayer(g, x + 10, y + 8, x + w - 10, y + h - 62, 44,
                            20f + t / 25f, lk);
                }
                // "isNew" is read only for skins.
                boolean isNew = o.get("isNew").getAsBoolean();
                if (isNew) {
                    round(g, x + 8, y + 8, 30, 12, 0xFFE8524F);
                    textC(g, "NEW!", x + 23, y + 10, 0xFFFFFFFF);
                }
                // A new ★4 is wings, a new ★5 names the 50/50 outcome, and a repeat ★5 shows its
                // constellation if the result has "cons", otherwise the Astral refund.
                String sub = r < 5
                        ? (isNew ? "New ★4 wings · wear them in the Wardrobe" : "Already owned · +" + o.get("refund").getAsInt() + " Astral")
                        : (isNew ? (o.get("featured").getAsBoolean() ? "Rate-up! Won the 50/50" : "Rate off · your next ★5 is guaranteed")
                                : (o.has("cons") ? "✦ Constellation C" + o.get("cons").getAsInt() + " · " + o.get("consText").getAsString()
                                        : "Already owned · +" + o.get("refund").getAsInt() + " Astral"));
                textC(g, clip(sub, w - 16), width / 2, y + h - 30, MUTED);
            } else {
                // Other types look their item up in the registry from the "item" id string;
                // tickets draw the Astral currency instead.
                Item item = type.equals("ticket") ? Items.PAPER
                        : BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("item").getAsString()));
                // The icon appears once the card is 60% of the way in.
                if (k >= 0.6f) {
                    g.pose().pushMatrix();
                    g.pose().translate(width / 2f - 24, y + 30);
                    g.pose().scale(3f, 3f);
                    g.item(type.equals("ticket") ? Currency.astral() : new ItemStack(item), 0, 0);
                    g.pose().popMatrix();
                }
                textC(g, type.equals("lost") ? "Rate off · your next ★5 is guaranteed"
                        : type.equals("ticket") ? "Added to your Astral" : "Added to your inventory", width / 2, y + h - 30, MUTED);
            }
            // The buttons appear only after the card has landed.
            if (k >= 1f) buttons(g, mx, my, y + h + 10, o);
        }

        /** Multi pull: a grid of cards that flip one after another. */
        void grid(GuiGraphicsExtractor g, int mx, int my, long t) {
            // Lays results out five to a row with fixed-size cards.
            int n = res.size();
            int cols = 5, cw = 64, ch = 84, gap = 8;
            int gw = cols * cw + (cols - 1) * gap;
            // The grid height is fixed at two rows, which is what centers the block and places the
            // buttons.
            int gh = 2 * ch + gap;
            int x0 = width / 2 - gw / 2, y0 = height / 2 - gh / 2 - 10;
            // Number of whole flip intervals since the reveal; it decides when the buttons appear.
            int now = (int) (t / FLIP);
            for (int i = 0; i < n; i++) {
                JsonObject o = res.get(i);
                int r = o.get("r").getAsInt();
                int x = x0 + (i % cols) * (cw + gap), y = y0 + (i / cols) * (ch + gap);
                // Card i starts flipping i × 140 ms after the reveal.
                long ft = t - i * FLIP;
                // The flip sound's pitch rises 0.08 per card, and its instrument follows the
                // rarity.
                if (i > flipped && ft >= 0) {
                    flipped = i;
                    GachaScreen.sound(r >= 5 ? SoundEvents.NOTE_BLOCK_BELL.value()
                            : r == 4 ? SoundEvents.NOTE_BLOCK_PLING.value() : SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f + i * 0.08f);
                }
                // Flip: width shrinks to 0 at the midpoint, then re-expands.
                float fk = Math.max(0f, Math.min(1f, ft / 220f));
                // |cos| takes the card's width from 1 down to 0 at the halfway point, then back to
                // 1: at 55 ms (fk = 0.25) it is about 0.71.
                float sx = Math.abs((float) Math.cos(fk * Math.PI));
                // The face switches at the midpoint, while the card is at its thinnest.
                boolean front = fk >= 0.5f;
                g.pose().pushMatrix();
                g.pose().translate(x + cw / 2f, y + ch / 2f);
                g.pose().scale(Math.max(0.02f, sx), 1f);
                g.pose().translate(-(x + cw / 2f), -(y + ch / 2f));
                int col = starColor(r);
                if (!front) {                               // face-down back
                    card(g, x, y, cw, ch, 0xFF1F3B66, 0xFF4E7DAE);
                    Celestial.star(g, x + cw / 2, y + ch / 2, 5, 0xCCF2D28A);
                } else {
                    // The front is tinted 10% toward the rarity color.
                    card(g, x, y, cw, ch, mix(CARD, col, 0.1f), col);
                    g.fillGradient(x + 1, y + 1, x + cw - 1, y + 30, alpha(col, 0.35f), alpha(col, 0f));
                    String type = o.get("type").getAsString();
                    if (type.equals("skin")) {
                        SkinCatalog.Skin sk = SkinCatalog.get(o.get("id").getAsString());
                        // Skin cards show a slot item from icon() instead of a 3D model.
                        g.item(new ItemStack(icon(sk)), x + cw / 2 - 8, y + 16);
                        if (o.get("isNew").getAsBoolean()) {
                            round(g, x + 3, y + 3, 24, 10, 0xFFE8524F);
                            textC(g, "NEW", x + 15, y + 4, 0xFFFFFFFF);
                        }
                    } else {
                        Item item = type.equals("ticket") ? Items.PAPER
                                : BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("item").getAsString()));
                        g.item(type.equals("ticket") ? Currency.astral() : new ItemStack(item), x + cw / 2 - 8, y + 16);
                    }
                    textC(g, "★".repeat(r), x + cw / 2, y + 40, col);
                    // Full item name, word-wrapped under the stars.
                    String name = o.get("name").getAsString();
                    // Names wrap to the card width, and at most three lines are drawn.
                    List<String> lines = wrap(name, cw - 8);
                    for (int l = 0; l < Math.min(3, lines.size()); l++)
                        textC(g, lines.get(l), x + cw / 2, y + 52 + l * 9, TEXT);
                    // Tap a landed ★5 skin to spotlight it (bigger, with the turning preview).
                    if (r >= 5 && type.equals("skin")) {
                        // Only ★5 skins that are face up can be clicked to open the spotlight.
                        final int idx = i;
                        // Setting start back to T_REVEAL replays the spotlight's pop-in from zero.
                        hots.add(new Hot(x, y, cw, ch, () -> { focus = idx; start = System.currentTimeMillis() - T_REVEAL; }));
                    }
                }
                g.pose().popMatrix();
            }
            // The buttons appear from t = (n + 2) × 140 ms, which is 1680 ms for ten cards.
            if (now > n + 1) buttons(g, mx, my, y0 + gh + 14, firstNewSkin());
        }

        /** The first newly-won skin (to drive Wear buttons), or null. */
        JsonObject firstNewSkin() {
            // Only the first new skin gets a Wear button; later new skins must be worn from the
            // Wardrobe.
            for (JsonObject o : res)
                if (o.get("type").getAsString().equals("skin") && o.get("isNew").getAsBoolean()) return o;
            return null;
        }

        /** Continue (+ Wear for a new skin), pinned below the reveal. */
        void buttons(GuiGraphicsExtractor g, int mx, int my, int y, JsonObject o) {
            // With a skin result the row holds Wear and Continue side by side (230px wide);
            // otherwise it holds only Continue.
            boolean wear = o != null && o.get("type").getAsString().equals("skin");
            int w = wear ? 230 : 110;
            int x = width / 2 - w / 2;
            if (wear) {
                String id = o.get("id").getAsString();
                // Sends "wear:<id>", updates the worn slot locally and closes the reveal.
                button(g, mx, my, x, y, 110, 22, "Wear now", GOLD, 0xFF2A1A00, true, () -> {
                    ClientGacha.send("wear:" + id);
                    SkinCatalog.Skin sk = SkinCatalog.get(id);
                    if (sk != null) ClientGacha.setWorn(sk.slot(), id);
                    close();
                });
                x += 120;
            }
            // In a spotlight opened from a multi-pull grid, the second button goes back to the
            // grid.
            boolean backToGrid = res.size() > 1 && focus >= 0;
            button(g, mx, my, x, y, 110, 22, backToGrid ? "Back" : "Continue", CARD_HI, TEXT, true, () -> {
                if (backToGrid) {
                    // Puts the timeline 400 ms past the last flip, so the grid returns with every
                    // card face up, its buttons already shown and no flip sounds replayed.
                    focus = -1; start = System.currentTimeMillis() - (T_REVEAL + FLIP * res.size() + 400);
                } else close();
            });
        }

        /**
         * Returns to the normal screen; updateWidgets reapplies code-box visibility.
         */
        void close() {
            anim = null;
            updateWidgets();
        }
    }

    /** Break words into lines no wider than w pixels, so item names fit a
     *  reveal card instead of running past the edge. */
    private List<String> wrap(String s, int w) {
        // The same greedy algorithm as the drawing wrap, returning the lines instead of drawing
        // them. A word wider than w stays on its own line unbroken.
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (font.width(test) > w && !line.isEmpty()) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(test);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
