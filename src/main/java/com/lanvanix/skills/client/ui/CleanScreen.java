/*
 * Shared base for full-screen menus. init clamps and centres the panel rectangle px, py, pw, ph.
 * Each frame, extractRenderState clears hots, paints the backdrop and paper panel, calls the
 * subclass's draw, then overlays the toast. The button, option and closeButton helpers draw
 * controls and register Hot click areas during that same pass, so clickable regions always match
 * the last drawn frame. mouseClicked runs the last registered area under the cursor; the remaining
 * static helpers handle shapes, text and colour arithmetic.
 */
package com.lanvanix.skills.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Base for clean-look screens: a dimmed backdrop, a paper panel, hand-drawn controls whose
 * click areas are collected each frame, and a fading toast message.
 */
public abstract class CleanScreen extends Screen {

    // ---- palette (ARGB) ----
    public static final int BG = 0xB0142338;
    public static final int PANEL = 0xFFF4F1EA;
    public static final int CARD = 0xFFFCFBF7;
    public static final int LINE = 0xFFE0D9CB;
    /**
     * These two are not final, so any code can reassign them, and every screen uses the new value
     * on its next draw.
     */
    public static int CARD_HI = 0xFFE7F3F5;
    public static int TEAL = Celestial.TEAL;
    public static final int TEXT = 0xFF1C3550;
    public static final int MUTED = 0xFF55697C;
    public static final int DIM = 0xFF9AA6B0;
    public static final int GOLD = 0xFFE39A3B;
    public static final int PURPLE = 0xFF7A5BC8;
    public static final int GREEN = 0xFF3C9E74;
    public static final int RED = 0xFFD9606C;
    public static final int REX = 0xFFB98510;
    public static final int HOVER = 0xFFEFEAE0;

    /**
     * A click rectangle in screen pixels paired with the action it runs.
     */
    public record Hot(int x, int y, int w, int h, Runnable action) {}

    /**
     * Rebuilt every frame, so a control that was not drawn in the last frame cannot be clicked.
     */
    protected final List<Hot> hots = new ArrayList<>();
    protected final Screen parent;
    protected int px;
    protected int py;
    protected int pw;
    protected int ph;

    /**
     * toastMsg stays null until the first toast(); toastAt is a wall-clock millisecond timestamp.
     */
    private String toastMsg;
    private boolean toastOk;
    private long toastAt;

    protected CleanScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** Panel size; subclasses override to resize. */
    protected int panelW() {
        return 420;
    }

    protected int panelH() {
        return 250;
    }

    @Override
    protected void init() {
        // Keeps an 8 px margin on each side; for example, width 400 gives pw=384 and px=8.
        pw = Math.min(this.width - 16, panelW());
        ph = Math.min(this.height - 16, panelH());
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** ESC returns to the parent screen. */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        // Cleared before draw() so the helpers register this frame's areas onto an empty list.
        hots.clear();
        g.fill(0, 0, this.width, this.height, BG);
        Celestial.paper(g, px, py, pw, ph);
        draw(g, mx, my, pt);
        if (toastMsg != null && System.currentTimeMillis() - toastAt < 3000) {
            // Full opacity until the last 400 ms of the 3000 ms window, then a linear fade; for
            // example, 2800 ms elapsed gives 200/400 = 0.5.
            float a = Math.min(1f, (3000 - (System.currentTimeMillis() - toastAt)) / 400f);
            int w = this.font.width(toastMsg) + 24;
            int x = this.width / 2 - w / 2;
            int y = py + ph + 6;
            // When the 18 px strip would run off the bottom of the screen, it moves up inside the
            // panel's lower edge.
            if (y + 18 > this.height) {
                y = py + ph - 24;
            }
            round(g, x, y, w, 18, alpha(toastOk ? 0xFFDDF0E6 : 0xFFF6DADD, a));
            textC(g, toastMsg, this.width / 2, y + 5, alpha(toastOk ? GREEN : RED, a));
        }
    }

    /** Content hook; runs after the panel is painted. */
    protected abstract void draw(GuiGraphicsExtractor g, int mx, int my, float pt);

    /** A left click runs the topmost click area under the cursor. */
    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (e.button() == InputConstants.MOUSE_BUTTON_LEFT) {
            // Iterates backwards, so on overlap the area added last (drawn on top) wins; only
            // button 0 is handled here, and everything else goes to super.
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

    /** Fading message strip below the panel (inside it when there is no room). */
    public void toast(String msg, boolean ok) {
        // Replaces any current message and restarts the 3 second timer.
        this.toastMsg = msg;
        this.toastOk = ok;
        this.toastAt = System.currentTimeMillis();
    }

    // ---- geometry & type ----

    /** Flat rectangle with stepped 2px corners. */
    protected static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        // The three overlapping fills are inset 2, 1 and 0 px horizontally and 0, 1 and 2 px
        // vertically, which leaves stepped corners.
        g.fill(x + 2, y, x + w - 2, y + h, c);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, c);
        g.fill(x, y + 2, x + w, y + h - 2, c);
    }

    protected static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        round(g, x, y, w, h, border);
        // Filling one pixel in leaves the border colour as a 1 px ring.
        round(g, x + 1, y + 1, w - 2, h - 2, fill);
    }

    protected void text(GuiGraphicsExtractor g, String s, int x, int y, int c) {
        g.text(this.font, s, x, y, c, false);
    }

    protected void textC(GuiGraphicsExtractor g, String s, int cx, int y, int c) {
        g.text(this.font, s, cx - this.font.width(s) / 2, y, c, false);
    }

    protected void textR(GuiGraphicsExtractor g, String s, int rx, int y, int c) {
        g.text(this.font, s, rx - this.font.width(s), y, c, false);
    }

    /** Scaled text. */
    protected void textS(GuiGraphicsExtractor g, String s, int x, int y, float scale, int c) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(this.font, s, 0, 0, c, false);
        g.pose().popMatrix();
    }

    /** Word-wrapped text into a width; returns the y after the last line. */
    protected int wrap(GuiGraphicsExtractor g, String s, int x, int y, int maxW, int c) {
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so runs of spaces become empty words that rejoin as extra
        // spaces. A single word wider than maxW still gets its own line, because a break needs a
        // non-empty line. An empty string draws nothing and returns y unchanged.
        for (String w : s.split(" ")) {
            String test = line.length() == 0 ? w : line + " " + w;
            if (this.font.width(test) > maxW && line.length() > 0) {
                text(g, line.toString(), x, y, c);
                y += 11;
                line = new StringBuilder(w);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (line.length() > 0) {
            text(g, line.toString(), x, y, c);
            y += 11;
        }
        return y;
    }

    /** Clips a label to a pixel width with an ellipsis. */
    protected String clip(String s, int maxW) {
        if (this.font.width(s) <= maxW) {
            return s;
        }
        // Trims one character at a time but stops at one character, so the result is always at
        // least one character plus the ellipsis.
        while (s.length() > 1 && this.font.width(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /** A thin progress bar. */
    protected void bar(GuiGraphicsExtractor g, int x, int y, int w, int value, int max, int color) {
        round(g, x, y, w, 6, 0xFFE9E4D8);
        // The inner area is w-2 by 4 px; max<=0 counts as full and a negative value draws nothing.
        // For example, w=100, value 3 and max 4 give round(73.5)=74.
        int fw = Math.round((w - 2) * Math.min(1f, max <= 0 ? 1f : (float) value / max));
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + 5, color);
        }
    }

    /** Flat button; hover lightens, disabled is a muted pane. */
    protected void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
            String label, int color, int textColor, boolean enabled, Runnable action) {
        // Disabled buttons never hover and register no Hot, so clicks on them fall through to
        // whatever lies beneath.
        boolean hover = enabled && over(mx, my, x, y, w, h);
        int c = !enabled ? 0xFFE6E1D6 : hover ? mix(color, 0xFFFFFFFF, 0.15f) : color;
        round(g, x, y, w, h, c);
        textC(g, clip(label, w - 8), x + w / 2, y + (h - 8) / 2, enabled ? textColor : DIM);
        if (enabled) {
            // The click sound plays before the caller's action runs.
            hots.add(new Hot(x, y, w, h, () -> { click(); action.run(); }));
        }
    }

    /** Option row for pickers: tinted icon, title, sub-line and chevron. */
    protected void option(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
            String icon, String title, String sub, int accent, Runnable action) {
        boolean hover = over(mx, my, x, y, w, h);
        card(g, x, y, w, h, hover ? CARD_HI : CARD, hover ? accent : LINE);
        g.fill(x + 1, y + 3, x + 3, y + h - 3, accent);
        textS(g, icon, x + 12, y + (h - 12) / 2, 1.5f, accent);
        text(g, title, x + 34, y + h / 2 - 9, TEXT);
        text(g, clip(sub, w - 60), x + 34, y + h / 2 + 2, MUTED);
        textR(g, "›", x + w - 10, y + h / 2 - 4, hover ? TEXT : DIM);
        // Always registered, because option rows have no disabled state.
        hots.add(new Hot(x, y, w, h, () -> { click(); action.run(); }));
    }

    /** The small ✕ close button in the panel's top-right corner. */
    protected void closeButton(GuiGraphicsExtractor g, int mx, int my) {
        int bx = px + pw - 24;
        int by = py + 8;
        boolean h = over(mx, my, bx, by, 16, 16);
        round(g, bx, by, 16, 16, h ? 0xFFF6DADD : CARD);
        textC(g, "✕", bx + 8, by + 4, h ? RED : MUTED);
        // Calls onClose directly, without the click sound.
        hots.add(new Hot(bx, by, 16, 16, this::onClose));
    }

    /** A compact chip, right-aligned at rightX. */
    protected void chip(GuiGraphicsExtractor g, int rightX, int y, String s, int color) {
        // Display only: no Hot is registered, so chips are not clickable.
        int w = this.font.width(s) + 14;
        round(g, rightX - w, y, w, 16, CARD);
        textC(g, s, rightX - w / 2, y + 4, color);
    }

    /** Readable text color for an accent color. */
    protected static int ink(int rgb) {
        return Celestial.readable(rgb);
    }

    protected static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    protected static int alpha(int argb, float a) {
        // Only the alpha byte is scaled; for example, 0xFF at a=0.5 becomes round(127.5)=128, and
        // clamping keeps a>1 within one byte.
        int al = Math.max(0, Math.min(255, Math.round(((argb >>> 24) & 0xFF) * a)));
        return (al << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Linear per channel, including alpha, with t clamped to 0..1; for example, a channel value of
     * 64 moving toward 255 at t=0.15 gives 93. The alpha byte uses >>> so it stays unsigned.
     */
    protected static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255, aa = a >>> 24;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255, ba = b >>> 24;
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /** Plays the UI button click sound. */
    protected static void click() {
        sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f);
    }

    protected static void sound(SoundEvent e, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(e, pitch));
    }

}
