/*
 * Draws a Battle Pass panel entirely from the last JSON object the server pushed into receive, and
 * turns clicks into short "bp:" action strings sent through ClientGacha. Each frame, draw lays out
 * a left banner with a live player preview and a right column: header, level card, tab strip, the
 * chosen tab's page and a fixed premium code box. Every clickable region is registered as a Hot in
 * that same pass, so what can be clicked always matches what was drawn. The waiting flag is set by
 * act and cleared only by receive, and it keeps action buttons disabled until the server answers.
 * Layout state such as page, missionScroll and the mission list bounds is written while drawing
 * and read by mouseScrolled, which therefore acts on the last frame's geometry.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;
import com.lanvanix.skills.client.ui.Currency;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Battle Pass screen.
 *
 * The left column is a banner with the player's own model as a preview, which can be pinned to
 * any of its animations. The right side shows the level, the reward track, missions, cosmetics
 * and the premium code box.
 *
 * All state comes from the server through {@link #receive(JsonObject)}; this screen keeps no
 * progress of its own.
 */
public class BattlePassScreen extends CleanScreen {

    // Paper, edges, ink weights and accents.
    private static final int PAPER    = 0xFFF4F1EA;
    private static final int CARD_L   = 0xFFFCFBF7;
    private static final int EDGE     = 0xFFE0D9CB;
    private static final int EDGE_HI  = 0xFFC9BFAE;
    private static final int INK      = 0xFF1C3550;
    private static final int INK2     = 0xFF55697C;
    private static final int FAINT    = 0xFF9AA6B0;
    private static final int STAR     = 0xFFF0A660;
    private static final int STAR_L   = 0xFFFDE1BC;
    private static final int OK       = 0xFF3C9E74;
    private static final int BAD      = 0xFFD9606C;

    /**
     * The order matters: tabs() looks up each label by ordinal, so a new constant needs its label
     * inserted at the same position in that array.
     */
    private enum Tab { REWARDS, DAILY, WEEKLY, COSMETICS }

    /**
     * Starts empty so every getter returns its default (0, empty string, false) until the first
     * receive arrives.
     */
    private JsonObject data = new JsonObject();
    private Tab tab = Tab.REWARDS;
    /**
     * -1 means not yet placed. The first Rewards draw replaces it with a column near the current
     * level, and every Rewards draw clamps it to 0..maxPage, which also bounds the unclamped
     * increment in mouseScrolled.
     */
    private int page = -1;          // reward column paging
    /**
     * Set by act and cleared only by receive. While it is true, act drops new requests and the
     * action buttons are drawn disabled.
     */
    private boolean waiting;        // a request is in flight, lock the buttons
    private EditBox codeBox;

    /**
     * Clears any earlier pin so the preview opens on its automatic loop. onClose clears it again,
     * so a pin chosen here does not carry past the screen.
     */
    public BattlePassScreen() {
        super("Battle Pass", null);
        // Start the preview on its automatic loop.
        EchoAnimator.pin(null);
    }

    /**
     * Fixed panel size. The layout arithmetic in draw (banner 158 wide, premium box 54 from the
     * bottom) is worked against these values.
     */
    @Override protected int panelW() { return 486; }
    @Override protected int panelH() { return 286; }

    @Override
    protected void init() {
        super.init();
        // init can run again on the same screen, for example on a resize, so the text typed so far
        // is read from the old box and copied into the new one.
        String keep = codeBox == null ? "" : codeBox.getValue();
        // Position and width here are placeholders. premiumBox moves and resizes the box every
        // frame to follow the card.
        codeBox = new EditBox(font, 0, 0, 120, 12, Component.literal("Code"));
        codeBox.setMaxLength(32);
        codeBox.setValue(keep);
        codeBox.setHint(Component.literal("EW-XXXX-XXXX").withColor(FAINT));
        codeBox.setBordered(false);
        codeBox.setTextColor(INK);
        codeBox.setTextShadow(false);
        addWidget(codeBox);
    }

    /** Everything from the server, one source of truth. A toast may ride along. */
    public void receive(JsonObject resp) {
        // The response replaces the whole state rather than merging into it, so any key it omits
        // falls back to its default on the next frame.
        data = resp;
        waiting = false;
        if (resp.has("toast")) {
            String toastText = resp.get("toast").getAsString();
            // A leading '!' marks a failure. '!Bad code' shows 'Bad code' with the refusal sound
            // at pitch 1, while any other text shows as a success with the level-up sound at pitch
            // 1.5.
            boolean bad = toastText.startsWith("!");
            toast(bad ? toastText.substring(1) : toastText, !bad);
            sound(bad ? SoundEvents.VILLAGER_NO : SoundEvents.PLAYER_LEVELUP, bad ? 1f : 1.5f);
            // Only a success clears the code box, so a rejected code stays in place to be
            // corrected.
            if (!bad && codeBox != null) codeBox.setValue("");
        }
    }

    private void act(String action) {
        // Drops the request while another is pending. The action is prefixed with 'bp:', so
        // act("claim") sends 'bp:claim'.
        if (waiting) return;
        waiting = true;
        ClientGacha.send("bp:" + action);
    }

    /**
     * Missing keys yield 0, 0L, an empty string or false. A key that is present but not a JSON
     * primitive makes the Gson accessor throw.
     */
    private int getInt(String key) { return data.has(key) ? data.get(key).getAsInt() : 0; }
    private long getLong(String key) { return data.has(key) ? data.get(key).getAsLong() : 0L; }
    private String getString(String key) { return data.has(key) ? data.get(key).getAsString() : ""; }
    private boolean getBool(String key) { return data.has(key) && data.get(key).getAsBoolean(); }

    @Override
    public void onClose() {
        EchoAnimator.pin(null);
        super.onClose();
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The whole page: pixel edge, paper, grain. The banner fills the left column.
        round(g, px - 1, py - 1, pw + 2, ph + 2, EDGE_HI);
        round(g, px, py, pw, ph, PAPER);
        paperGrain(g, px + 2, py + 2, pw - 4, ph - 4);

        int bw = 158;                       // the banner, left column, always in frame.
        banner(g, mx, my, px + 8, py + 8, bw, ph - 16);

        // With the fixed 486x286 panel, the right column starts 178 px in from the panel edge and
        // is 298 px wide.
        int x = px + bw + 20;
        int w = pw - bw - 30;
        int y = py + 12;
        int ty;

        header(g, mx, my, x, y, w);
        levelCard(g, x, y + 30, w);
        ty = y + 76;
        tabs(g, mx, my, x, ty, w);

        // With ph = 286 the page starts 108 px below the panel top and gets ch = 286 - 108 - 58 =
        // 120 px. The premium box then sits at py + 232 and ends 8 px above the bottom edge.
        int cy = ty + 20;
        int ch = ph - (cy - py) - 58;       // the premium box keeps its height, the rest belongs to the page
        // Only the selected tab is drawn, so only its hot zones exist for this frame.
        switch (tab) {
            case REWARDS -> rewards(g, mx, my, x, cy, w, ch);
            case DAILY -> missions(g, mx, my, x, cy, w, ch, "daily", "New daily missions in " + time(getLong("dailyIn")));
            case WEEKLY -> missions(g, mx, my, x, cy, w, ch, "weekly", "New weekly missions in " + time(getLong("weeklyIn")));
            case COSMETICS -> cosmetics(g, mx, my, x, cy, w, ch);
        }
        premiumBox(g, mx, my, x, py + ph - 54, w, 46);
    }

    // The banner: sky, rings and fireflies, the season line, the player preview and its
    // animation buttons.
    private void banner(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        round(g, x, y, w, h, EDGE);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, Celestial.SKY_TOP, Celestial.SKY_BOT);
        // Time wraps every 120 s, which keeps the float small enough to stay precise. The drift
        // therefore restarts from the same place every two minutes.
        float t = (System.currentTimeMillis() % 120000L) / 1000f;

        // Rings over the sky and a little moon.
        ring(g, x + w - 34, y + 34, 18, 0x66FFFFFF);
        disc(g, x + w - 34, y + 34, 12, 0xF2FFFFFF);   // a little moon
        ring(g, x + 22, y + h - 70, 46, 0x40FFFFFF);
        ring(g, x + 22, y + h - 70, 30, 0x30FFFFFF);
        ring(g, x + w - 10, y + h / 2 + 10, 38, 0x38FFFFFF);

        // Fireflies drifting slowly across the sky.
        for (int k = 0; k < 9; k++) {
            // The horizontal position swings with a sine of time, while the vertical position is
            // fixed per index. (k*37)%100 spreads them out, so k = 3 sits 11% of the way down the
            // sky band.
            double ang = k * 0.7 + t * 0.05;
            int dx = x + 10 + (int) ((w - 20) * ((Math.sin(ang * 1.7 + k) + 1.0) / 2.0));
            int dy = y + 14 + (int) ((h - 60) * (((k * 37) % 100) / 100f));
            g.fill(dx, dy, dx + 2, dy + 2, 0x9EDCFBFF);
        }

        // Two stars.
        star(g, x + 16, y + 50, 5, 0xCCFFFFFF);
        star(g, x + w - 18, y + h - 96, 4, 0xB0FFFFFF);

        // Season number and time left.
        text(g, "SEASON " + getString("season").replaceAll("[^0-9]", ""), x + 10, y + 10, 0xFFEAF7FF);
        long ends = getLong("endsIn");
        // Only whole days are shown: an endsIn of 200000 s reads '2 days left'. The digit strip on
        // the line above turns a season id such as 's3' into SEASON 3.
        text(g, getBool("running") ? (ends / 86400) + " days left" : "Season ended", x + 10, y + 21, 0xFFD7EEF7);

        // The player's own model, playing whichever animation is picked below.
        int cx0 = x + 4, cy0 = y + 46, cx1 = x + w - 4, cy1 = y + h - 40;
        // The preview box leaves 46 px at the top for the season lines and 40 px at the bottom for
        // the buttons and status line.
        drawPlayer(g, cx0, cy0, cx1, cy1, 42);

        // Preview controls: "Auto" clears the pin, the others pin one animation.
        String playing = EchoAnimator.playing();
        // Each entry pairs a button label with the clip id handed to EchoAnimator.pin. The null id
        // stands for the automatic loop.
        String[][] moves = {{"Auto", null}, {"Idle", "idle"}, {"Hit", "hit"}, {"Charge", "charge_attack"},
                {"Ultimate", "ultimate"}, {"Spin", "idle_spin"}, {"Float", "idle_float"}};
        int px0 = x + 6, py0 = y + h - 36, rowW = w - 12, bx = px0, by = py0;
        for (String[] m : moves) {
            int bwid = font.width(m[0]) + 10;
            // Buttons flow left to right and wrap to a new row 15 px lower when the next one would
            // pass the banner's inner width.
            if (bx + bwid > px0 + rowW) { bx = px0; by += 15; }
            // The highlight follows the pin, not the clip actually playing, so Auto is lit
            // whenever nothing is pinned.
            boolean on = m[1] == null ? EchoAnimator.pinned() == null : m[1].equals(EchoAnimator.pinned());
            boolean hover = over(mx, my, bx, by, bwid, 13);
            round(g, bx, by, bwid, 13, on ? 0xF0FFFFFF : hover ? 0x80FFFFFF : 0x50FFFFFF);
            textC(g, m[0], bx + bwid / 2, by + 3, on ? Celestial.TEAL_D : 0xFFFFFFFF);
            final String clip = m[1];
            // The clip is captured per button, so each hot zone pins its own clip when clicked
            // later.
            hots.add(new Hot(bx, by, bwid, 13, () -> { click(); EchoAnimator.pin(clip); }));
            bx += bwid + 3;
        }
        // The status line names the clip EchoAnimator reports as playing, so under Auto it follows
        // whatever the loop shows. Unknown ids read as Idle.
        String status = switch (playing) {
            case "hit" -> "Hit · lightning shot";
            case "charge_attack" -> "Charge attack";
            case "ultimate" -> "Ultimate · Warden's Echo";
            case "idle_spin" -> "Long idle · spin";
            case "idle_float" -> "Long idle · float";
            default -> "Idle";
        };
        textC(g, status, x + w / 2, cy1 - 10, 0xFF1B4A63);
    }

    /**
     * The local player's own model as the preview, posed at a fixed three-quarter turn and always
     * drawn at full size.
     */
    private void drawPlayer(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Without a local player there is nothing to preview, so nothing is drawn.
        if (player == null) return;
        EchoAnimator.previewActive = true;   // marks the state extraction as a preview
        EntityRenderState state;
        // The finally block resets the flag even when extraction throws. A throw only skips the
        // preview for this frame and does not break the screen.
        try {
            state = mc.getEntityRenderDispatcher().getRenderer(player).createRenderState(player, 1f);
        } catch (Throwable t) {
            return;
        } finally {
            EchoAnimator.previewActive = false;
        }
        state.shadowPieces.clear();     // no shadow under a preview
        state.outlineColor = 0;
        if (state instanceof LivingEntityRenderState living) {
            // Body turned to three-quarter view, head facing the camera.
            float turn = 142f;
            // Only the body turns, to 142 degrees. Head yaw and pitch are zeroed so the head faces
            // the camera.
            living.bodyRot = turn;
            living.yRot = 0f;
            living.xRot = 0f;
            // Undo any model scale so the preview always draws at full size.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            // The bounding box is divided while scale still holds the old value. Setting scale to
            // 1 first would leave the box sized for the scaled model.
            living.scale = 1f;
        }
        // A slight downward camera pitch; the model is rolled 180 degrees on top of it.
        Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-8)); // look down a little
        Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(cam); // roll 180, keep downward pitch
        // The translation lifts the model by half its bounding height plus 0.12, so it sits
        // centred in the preview box.
        g.entity(state, size, new Vector3f(0f, state.boundingBoxHeight / 2f + 0.12f, 0f),
                rot, cam, x0, y0, x1, y1);
    }

    private void header(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        text(g, "BATTLE PASS", x, y, Celestial.TEAL);
        // The name is drawn at 1.35x, so its clip width is divided by 1.35: with w = 298 the name
        // may take about 109 unscaled px. An empty name falls back to the default title.
        textS(g, clip(getString("name").isEmpty() ? "Echo of the Warden" : getString("name"), (int) ((w - 150) / 1.35f)),
                x, y + 11, 1.35f, INK);
        // The close button is placed from the panel edge, not from x, so it stays in the top-right
        // corner whatever the column width.
        int bx = px + pw - 22, by = py + 8;
        boolean h = over(mx, my, bx, by, 14, 14);
        round(g, bx, by, 14, 14, h ? 0xFFF3D9DC : CARD_L);
        textC(g, "✕", bx + 7, by + 3, h ? BAD : INK2);
        hots.add(new Hot(bx, by, 14, 14, this::onClose));

        // Balances are read as integers, and a missing key shows 0.
        String astral = getInt("astral") + " Astral";
        String rex = getInt("rex") + " Rex";
        int rx = bx - 6;
        // Currency balances, laid out right to left next to the close button.
        rx = pill(g, rx, by, astral, STAR_L, 0xFF9A5A1E);
        pill(g, rx - 4, by, rex, 0xFFEFF3D6, 0xFF6E7A22);
    }

    /**
     * Draws the pill right-aligned at rightX and returns its left edge, so pills chain leftwards.
     * A 50 px label gives a pill from rightX - 62 to rightX.
     */
    private int pill(GuiGraphicsExtractor g, int rightX, int y, String label, int bg, int col) {
        int pw2 = font.width(label) + 12;
        round(g, rightX - pw2, y, pw2, 14, bg);
        textC(g, label, rightX - pw2 / 2, y + 3, col);
        return rightX - pw2;
    }

    /** The current level, progress to the next one, and the pass type. */
    private void levelCard(GuiGraphicsExtractor g, int x, int y, int w) {
        card(g, x, y, w, 40, CARD_L, EDGE);
        // The level is shown as at least 1, even before any data arrives.
        int lv = Math.max(1, getInt("level"));
        disc(g, x + 20, y + 20, 14, Celestial.TEAL);
        ring(g, x + 20, y + 20, 16, Celestial.ICE_D);
        textC(g, String.valueOf(lv), x + 20, y + 16, 0xFFFFFFFF);

        // A max of 0 (for example, a missing key) never counts as maxed. At max, the headline
        // switches from 'Level n → n+1' to the banked bonus count.
        boolean max = lv >= getInt("max") && getInt("max") > 0;
        int bx = x + 42, bw = w - 42 - 92;
        String head = max ? "Level " + lv + " · Bonus " + getInt("bonus") : "Level " + lv + "  →  " + (lv + 1);
        text(g, clip(head, bw), x + 42, y + 8, INK);

        round(g, bx, y + 22, bw, 7, 0xFFE6EEF0);
        int need = Math.max(1, getInt("need"));
        // need ≤ 0 fills the bar; otherwise into/need is capped at 1. With bw = 164, into 30 of
        // need 120 gives 0.25 × 162 = 40.5, which rounds to 41 px.
        float f = Math.min(1f, getInt("need") <= 0 ? 1f : (float) getInt("into") / need);
        int fw = Math.round((bw - 2) * f);
        if (fw > 0) g.fillGradient(bx + 1, y + 23, bx + 1 + fw, y + 28, Celestial.TEAL, Celestial.TEAL_D);
        text(g, getInt("into") + " / " + getInt("need") + " XP", bx, y + 31 - 1, FAINT);

        boolean prem = getBool("premium");
        int sx = x + w - 84;
        round(g, sx, y + 10, 76, 20, prem ? STAR : 0xFFEDE8DE);
        if (prem) star(g, sx + 10, y + 20, 4, 0xFFFFFFFF);
        // The leading spaces leave room for the star drawn at the label's left.
        textC(g, prem ? "  PREMIUM" : "FREE PASS", sx + 38, y + 16, prem ? 0xFFFFFFFF : INK2);
    }

    private void tabs(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        String[] names = {"Rewards", "Daily", "Weekly", "Cosmetics"};
        int tx = x;
        for (Tab t : Tab.values()) {
            String n = names[t.ordinal()];
            // The Rewards label carries a badge with the number of claimable rewards, e.g.
            // 'Rewards  •3'.
            if (t == Tab.REWARDS && getInt("ready") > 0) n += "  •" + getInt("ready");
            int tw = font.width(n) + 14;
            boolean on = tab == t, hover = over(mx, my, tx, y, tw, 16);
            if (on) round(g, tx, y, tw, 16, CARD_L);
            textC(g, n, tx + tw / 2, y + 4, on ? Celestial.TEAL_D : (hover ? INK : INK2));
            if (on) g.fill(tx + 6, y + 14, tx + tw - 6, y + 16, Celestial.TEAL);
            final Tab tt = t;
            // Switching tab only changes the field. The new page appears on the next draw.
            hots.add(new Hot(tx, y, tw, 16, () -> { click(); tab = tt; }));
            tx += tw + 4;
        }
        g.fill(x, y + 17, x + w, y + 18, EDGE);
    }

    // ───────────────────────────── Rewards: the level track ─────────────────────────────

    /**
     * The reward track: a free and a premium row per level, paged by the arrows or the wheel.
     * It opens near the current level, and each cell names its reward on hover.
     */
    private void rewards(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // A missing levels array gives an empty track that still shows the bonus column.
        JsonArray lv = data.has("levels") ? data.getAsJsonArray("levels") : new JsonArray();
        int n = lv.size();
        int level = getInt("level");
        boolean prem = getBool("premium");
        int labelW = 46, colW = 40, gap = 4;
        // With w = 298: (298 - 46 - 24) / 44 = 5 columns. At least one column is always shown.
        int cols = Math.max(1, (w - labelW - 24) / (colW + gap));
        int total = n + 1;                                  // plus the bonus column
        // page is the first visible column, so maxPage is the index that puts the bonus column at
        // the right edge: 50 levels and 5 columns give 51 - 5 = 46.
        int maxPage = Math.max(0, total - cols);
        // Opens two columns before the current level: level 10 opens at column index 8.
        if (page < 0) page = Math.max(0, Math.min(maxPage, level - 2));     // pre-select the current level
        page = Math.max(0, Math.min(maxPage, page));

        // With h = 120: (120 - 39) / 2 = 40, which is capped to 34. The 28..34 range keeps cells
        // from growing too tall or collapsing on a short page.
        int cellH = Math.max(28, Math.min(34, (h - 13 - 4 - 4 - 18) / 2));  // keep both rows + footer in frame
        int rowFree = y + 13, rowPrem = rowFree + cellH + 4;
        text(g, "FREE", x, rowFree + 14, INK2);
        text(g, "PREMIUM", x, rowPrem + 14, prem ? 0xFFB06A28 : FAINT);

        int ax = x + labelW;
        // The arrows page by a whole screen of columns, while the wheel in mouseScrolled moves one
        // column at a time.
        arrow(g, mx, my, ax - 2, rowFree + 30, "‹", page > 0, () -> page = Math.max(0, page - cols));
        arrow(g, mx, my, x + w - 12, rowFree + 30, "›", page < maxPage, () -> page = Math.min(maxPage, page + cols));
        int cx = ax + 12;

        // Index n, one past the last level entry, is the bonus column.
        for (int k = page; k < Math.min(total, page + cols); k++) {
            // The last column is the bonus past the final level.
            if (k == n) { bonusColumn(g, mx, my, cx, y, rowFree, rowPrem, colW, cellH, prem); cx += colW + gap; continue; }
            JsonObject o = lv.get(k).getAsJsonObject();
            int lvl = o.get("lv").getAsInt();
            boolean reached = lvl <= level;
            textC(g, String.valueOf(lvl), cx + colW / 2, y + 2, lvl == level ? Celestial.TEAL_D : (reached ? INK : FAINT));
            if (lvl == level) g.fill(cx + colW / 2 - 6, y + 11, cx + colW / 2 + 6, y + 12, Celestial.TEAL);

            // fc and pc are the claimed flags for the free and premium cells. The free row always
            // counts as unlocked, the premium row only with Premium. A level without a free reward
            // gets a blank placeholder cell.
            if (o.has("free")) cell(g, mx, my, cx, rowFree, colW, cellH, o.getAsJsonObject("free"), reached, o.get("fc").getAsBoolean(), true, false);
            else {
                round(g, cx, rowFree, colW, cellH, 0xFFEFEBE2);
                textC(g, "·", cx + colW / 2, rowFree + 14, FAINT);
            }
            // Unlike free, every level entry must carry a prem object and a pc flag.
            cell(g, mx, my, cx, rowPrem, colW, cellH, o.getAsJsonObject("prem"), reached, o.get("pc").getAsBoolean(), prem, true);
            cx += colW + gap;
        }

        int ready = getInt("ready");
        int by = rowPrem + cellH + 4;
        // One line, clipped if the track is narrow; the full text shows on hover.
        String note = "Free: item each level · +1 Astral every 10";
        // 104 px are held back for the 96 px claim button and an 8 px gap.
        String shown = clip(note, w - 104);
        text(g, shown, x, by + 5, FAINT);
        if (!shown.equals(note) && over(mx, my, x, by, w - 104, 18)) g.setTooltipForNextFrame(Component.literal(note), mx, my);
        // The button is enabled only when something is ready and no request is pending.
        lightButton(g, mx, my, x + w - 96, by, 96, 18,
                ready > 0 ? "Claim " + ready : "Claimed", ready > 0 && !waiting, ready > 0 ? Celestial.TEAL : 0xFFE3DED3,
                () -> act("claim"));
    }

    /** The bonus column past the last level: every further level's worth of XP banks a small bonus. */
    private void bonusColumn(GuiGraphicsExtractor g, int mx, int my, int cx, int y, int rowFree, int rowPrem,
                             int colW, int cellH, boolean prem) {
        // bonusReady counts the bonuses banked and waiting to be claimed. The column reads as
        // reached once the level is at or past max.
        int ready = getInt("bonusReady");
        int lvMax = getInt("max");
        boolean reached = getInt("level") >= lvMax;
        textC(g, lvMax + "+", cx + colW / 2, y + 2, reached ? Celestial.TEAL_D : FAINT);
        boolean rdy = ready > 0;
        if (rdy) {
            // The glow swings between ICE_D and TEAL along a sine of time. At 220 ms per radian,
            // one full cycle takes about 1.4 s.
            float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 220.0);
            round(g, cx - 1, rowFree - 1, colW + 2, cellH + 2, mix(Celestial.ICE_D, Celestial.TEAL, pulse));
        }
        // Free row: a bundle with the number of banked bonuses.
        card(g, cx, rowFree, colW, cellH, 0xFFF1F8F8, rdy ? Celestial.TEAL : EDGE);
        g.item(new ItemStack(Items.BUNDLE), cx + colW / 2 - 8, rowFree + 3);
        textC(g, rdy ? "×" + ready : "bonus", cx + colW / 2, rowFree + 22, rdy ? Celestial.TEAL_D : FAINT);
        // Premium row: the Rex bonus, locked without Premium.
        card(g, cx, rowPrem, colW, cellH, 0xFFFFF8EE, EDGE);
        textC(g, "+" + getInt("bonusRex"), cx + colW / 2, rowPrem + 9, prem ? 0xFF6E7A22 : FAINT);
        textC(g, "Rex", cx + colW / 2, rowPrem + 20, prem ? INK2 : FAINT);
        // The Rex value is shown either way, but without Premium it is dimmed and locked.
        if (!prem) lock(g, cx + colW - 9, rowPrem + 3, FAINT);
        // The hover area covers both rows and the 4 px gap between them. The tooltip uses need as
        // the XP per bonus.
        if (over(mx, my, cx, rowFree, colW, (rowPrem + cellH) - rowFree)) {
            String tip = "After Lv " + lvMax + ": every " + getInt("need")
                    + " XP = a small bonus" + (prem ? " + " + getInt("bonusRex") + " Rex" : "");
            g.setTooltipForNextFrame(Component.literal(tip), mx, my);
        }
    }

    /**
     * A cell is ready only when it is reached, unlocked and not yet claimed, and only ready cells
     * get the pulsing border.
     */
    private void cell(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                      JsonObject cell, boolean reached, boolean claimed, boolean unlocked, boolean premRow) {
        String type = cell.get("type").getAsString();
        boolean cos = type.equals("cos");
        boolean ready = reached && unlocked && !claimed;

        // The claimed tint wins over the cosmetic tint, which wins over the premium-row tint.
        int bg = claimed ? 0xFFEDEFE9 : cos ? 0xFFFFF3E2 : (premRow ? 0xFFFFF8EE : CARD_L);
        int edge = ready ? Celestial.TEAL : (cos ? STAR : EDGE);
        if (ready) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 220.0);
            round(g, x - 1, y - 1, w + 2, h + 2, mix(Celestial.ICE_D, Celestial.TEAL, pulse));
        }
        card(g, x, y, w, h, bg, edge);

        int c = x + w / 2;
        // Centres a 34 px layout: h = 34 puts the icon 3 px down, while h = 28 would give 0 and is
        // raised to 1.
        int iy = Math.max(1, (h - 34) / 2 + 3);
        int ny = y + h - 12;
        switch (type) {
            case "astral" -> {
                g.item(Currency.astral(), c - 8, y + iy);
                textC(g, "×" + cell.get("n").getAsInt(), c, ny, claimed ? FAINT : INK);
            }
            case "rex" -> {
                g.item(Currency.rex(), c - 8, y + iy);
                textC(g, String.valueOf(cell.get("n").getAsInt()), c, ny, claimed ? FAINT : 0xFF8A6418);
            }
            case "item" -> {
                // A missing item id falls back to paper, and so does an id for which the registry
                // returns null or air.
                Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(
                        cell.has("item") ? cell.get("item").getAsString() : "minecraft:paper"));
                g.item(new ItemStack(it == null || it == Items.AIR ? Items.PAPER : it), c - 8, y + iy);
                textC(g, "×" + cell.get("n").getAsInt(), c, ny, claimed ? FAINT : INK);
            }
            case "random" -> {
                g.item(new ItemStack(Items.BUNDLE), c - 8, y + iy);
                textC(g, "?", c, ny, claimed ? FAINT : 0xFF9A5A1E);
            }
            // The default branch covers 'cos' and any unknown type, all drawn as a cosmetic. n > 0
            // prints as '+n✦'; otherwise the label comes from cosShort, which is empty for unknown
            // ids.
            default -> {
                String cid = cell.has("cos") ? cell.get("cos").getAsString() : "";
                cosIcon(g, cid, c, y + h / 2 - 5, 1f);
                int n = cell.get("n").getAsInt();
                textC(g, n > 0 ? "+" + n + "✦" : cosShort(cid), c, y + h - 10, claimed ? FAINT : 0xFFB06A28);
            }
        }

        // The check mark is tested before the lock, so a claimed premium cell never shows a lock.
        if (claimed) textR(g, "✔", x + w - 3, y + 2, OK);
        else if (premRow && !unlocked) lock(g, x + w - 9, y + 3, FAINT);
        if (over(mx, my, x, y, w, h)) {
            // Suffixes are tested in order: claimed, then missing Premium, then not reached, else
            // ready. A premium cell that is both locked and unreached reads '· Premium'.
            g.setTooltipForNextFrame(Component.literal(cell.get("label").getAsString()
                    + (claimed ? " · claimed" : (!unlocked ? " · Premium" : (!reached ? " · locked" : " · ready!")))), mx, my);
        }
    }

    private void arrow(GuiGraphicsExtractor g, int mx, int my, int x, int y, String label, boolean on, Runnable onClick) {
        // A disabled arrow is drawn with colour 0, which is fully transparent in ARGB. It gets no
        // hover and registers no hot zone, so it cannot be clicked.
        boolean h = on && over(mx, my, x - 2, y - 6, 12, 18);
        round(g, x - 2, y - 6, 12, 18, !on ? 0 : h ? Celestial.ICE_D : CARD_L);
        textC(g, label, x + 4, y - 1, on ? Celestial.TEAL_D : EDGE);
        if (on) hots.add(new Hot(x - 2, y - 6, 12, 18, () -> { click(); onClick.run(); }));
    }

    /** The icon for a cosmetic: a real item, a drawn halo, or a font glyph. */
    private void cosIcon(GuiGraphicsExtractor g, String cos, int cx, int cy, float scale) {
        // Item cosmetics draw their 16 px item centred on cx, cy. The halo is built from rings and
        // stars rather than an item.
        switch (cos) {
            case "echo_bow" -> g.item(new ItemStack(Items.BOW), cx - 8, cy - 8);
            case "echo_skull" -> g.item(new ItemStack(Items.SKELETON_SKULL), cx - 8, cy - 8);
            case "halo_echo" -> {
                ring(g, cx, cy, 6, 0xFF7FD9E3);
                ring(g, cx, cy, 5, 0xFFBDEDEF);
                star(g, cx, cy - 6, 2, STAR);
                star(g, cx + 6, cy, 2, STAR);
                star(g, cx - 6, cy, 2, STAR);
            }
            // The offset scales along with the glyph, so the title stays centred at any scale.
            case "title_echo" -> glyph(g, "\ue040", cx - Math.round(17.6f * scale), cy - 3, 0.55f * scale);
            // Name icons; anything else falls back to the last one.
            default -> {
                // The three name icons map to consecutive code points from 0xE041, in the same
                // order cosmetics() uses for its tiles.
                int idx = cos.equals("icon_echostar") ? 0 : (cos.equals("icon_moonring") ? 1 : 2);
                glyph(g, String.valueOf((char) (0xE041 + idx)), cx - Math.round(7.2000003f * scale), cy - Math.round(7.2000003f * scale), 1.6f * scale);
            }
        }
    }

    /**
     * Gives the short label under a cosmetic cell that has no count. Unknown ids give an empty
     * label.
     */
    private static String cosShort(String cos) {
        return switch (cos) {
            case "title_echo" -> "title";
            case "halo_echo" -> "halo";
            case "icon_echostar", "icon_moonring", "icon_soulskull" -> "icon";
            default -> "";
        };
    }

    /** A font glyph, scaled. */
    private void glyph(GuiGraphicsExtractor g, String glyphText, int x, int y, float scale) {
        // Pushing before and popping after keeps the translate and scale from leaking into later
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, Component.literal(glyphText), 0, 0, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    /**
     * A linear search of the owned id array. A missing array means nothing is owned.
     */
    private boolean owns(String id) {
        if (!data.has("owned")) return false;
        for (JsonElement e : data.getAsJsonArray("owned")) if (e.getAsString().equals(id)) return true;
        return false;
    }

    // ── Cosmetics: the season's title, halo, name icons and the bow and skull.
    private void cosmetics(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Rows are 24 px with 3 px gaps, so the four rows take 108 px of the 120 px page.
        int rh = 24;
        int ry = y + 2;
        // Each toggle row sends its action word, 'title' or 'halo', and reads its on state from
        // titleOn or haloOn.
        cosRow(g, mx, my, x, ry, w, rh, "title_echo", "Title: ECHO WARDEN",
                "Shown above your name instead of the skill title", "Lv 15", "title", getBool("titleOn"));
        ry += rh + 3;
        cosRow(g, mx, my, x, ry, w, rh, "halo_echo", "Warden's Halo",
                "A glowing ring above your head, everyone sees it", "Lv 28", "halo", getBool("haloOn"));
        ry += rh + 3;
        // The name icons: one row, pick yours.
        card(g, x, ry, w, rh, CARD_L, EDGE);
        text(g, "Name icons", x + 8, ry + 3, INK);
        text(g, clip("Exclusive to this season", w - 66 - 24), x + 8, ry + 13, FAINT);
        String[][] icons = {{"echostar", "Lv 1"}, {"moonring", "Lv 10"}, {"soulskull", "Lv 35"}};
        // The three 20 px tiles sit 22 px apart and fill the last 66 px before a 6 px margin.
        int bx = x + w - 66 - 6;
        for (int k = 0; k < icons.length; k++) {
            String id = icons[k][0];
            // Ownership checks the 'icon_' prefixed id, while the current pick and the click
            // action use the bare id, such as 'echostar'.
            boolean have = owns("icon_" + id), cur = id.equals(getString("icon"));
            int ix = bx + k * 22, iy = ry + 2;
            boolean hover = have && over(mx, my, ix, iy, 20, 20);
            round(g, ix, iy, 20, 20, cur ? Celestial.ICE_D : (hover ? 0xFFEFF7F8 : 0xFFF3EFE6));
            if (cur) g.fill(ix + 5, iy + 18, ix + 15, iy + 19, Celestial.TEAL);
            glyph(g, String.valueOf((char) (0xE041 + k)), ix + 3, iy + 3, 1.55f);
            // Unowned tiles are veiled with translucent paper and get a lock but no hot zone.
            if (!have) { g.fill(ix, iy, ix + 20, iy + 20, 0x88F4F1EA); lock(g, ix + 13, iy + 2, FAINT); }
            if (have) hots.add(new Hot(ix, iy, 20, 20, () -> { click(); act("icon:" + id); }));
            if (over(mx, my, ix, iy, 20, 20)) g.setTooltipForNextFrame(Component.literal(have ? "Use as name icon" : "Premium " + icons[k][1]), mx, my);
        }
        ry += rh + 3;
        // The Echo Warden bow and skull.
        card(g, x, ry, w, rh, 0xFFF1F8F8, EDGE);
        cosIcon(g, "echo_bow", x + 12, ry + 12, 1f);
        cosIcon(g, "echo_skull", x + 30, ry + 12, 1f);
        text(g, clip("Echo Warden Bow (Lv 40) + Echo Skull (Lv 20)", w - 52), x + 44, ry + 3, INK);
        // The hint switches to wearing instructions as soon as either piece is owned.
        text(g, clip(!owns("echo_bow") && !owns("echo_skull")
                ? "See them in action on the preview" : "Owned · wear it: Wardrobe › Bow, then hold any bow", w - 52), x + 44, ry + 13, INK2);
    }

    private void cosRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                        String id, String name, String sub, String lv, String action, boolean on) {
        // Owned items get an On/Off button that sends the action through act. Unowned ones show
        // the unlock level next to a lock.
        boolean have = owns(id);
        card(g, x, y, w, h, CARD_L, (have && on) ? Celestial.TEAL : EDGE);
        // The title glyph is wider, so it is centred further right and its text starts at 48
        // instead of 40.
        cosIcon(g, id, x + (id.equals("title_echo") ? 24 : 20), y + h / 2, 1f);
        int tx = id.equals("title_echo") ? x + 48 : x + 40;
        // The right side is an on/off toggle when owned, otherwise the level that unlocks it.
        String tag = "Premium " + lv;
        // The space kept on the right is 60 px for the 52 px button and its margin, or the tag
        // width plus 20 for the tag and the lock.
        int right = have ? 60 : font.width(tag) + 20;
        text(g, clip(name, w - (tx - x) - right), tx, y + 3, INK);
        text(g, clip(sub, w - (tx - x) - right), tx, y + 13, FAINT);
        if (!have) {
            textR(g, tag, x + w - 6, y + (h - 8) / 2, FAINT);
            lock(g, x + w - 14 - font.width(tag), y + (h - 8) / 2, FAINT);
        } else {
            lightButton(g, mx, my, x + w - 58, y + (h - 18) / 2, 52, 18, on ? "On" : "Off", !waiting,
                    on ? Celestial.TEAL : 0xFFB9B2A4, () -> act(action));
        }
    }

    // ── Missions: a scrollable checklist ──
    private String missionKey = "";
    /**
     * The viewport of the last drawn mission list. mouseScrolled reads it to decide whether the
     * wheel belongs to the list.
     */
    private int listX, listY, listW, listH;

    private void missions(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                          String key, String reset) {
        if (!key.equals(missionKey)) { missionKey = key; missionScroll = 0; }   // a new tab starts at the top
        JsonArray ms = data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
        int done = 0;
        // Counts the entries whose done flag is true. Every entry must carry done, prog, target,
        // icon, name, task and xp.
        for (var e : ms) if (e.getAsJsonObject().get("done").getAsBoolean()) done++;
        text(g, clip(reset, w - 70), x, y + 2, INK2);
        textR(g, done + "/" + ms.size() + " done", x + w, y + 2, FAINT);

        int rh = 24;
        // With h = 120, the list gets 106 px below its header line.
        int top = y + 14, viewH = h - 14;
        int contentH = ms.size() * rh;
        // For example, 6 missions make 144 px of content, allowing up to 38 px of scroll. When all
        // rows fit, maxScroll is 0.
        float maxScroll = Math.max(0, contentH - viewH);
        // Clamped here because mouseScrolled changes the value without bounds.
        missionScroll = Math.max(0, Math.min(maxScroll, missionScroll));
        listX = x; listY = top; listW = w; listH = viewH;
        // Each row: icon, name and task, the progress, then the XP chip on the right.
        int chipW = font.width("+1500 XP") + 10;
        int progW = 58;

        // The scissor clips rows that are only partly inside the viewport.
        g.enableScissor(x - 1, top, x + w + 1, top + viewH);
        int ry = top - Math.round(missionScroll);
        for (var e : ms) {
            JsonObject m = e.getAsJsonObject();
            int ch = rh - 3;
            // Rows wholly above or below the viewport are skipped, but they still advance the
            // offset.
            if (ry + ch < top || ry > top + viewH) { ry += rh; continue; }
            boolean ok = m.get("done").getAsBoolean();
            int prog = m.get("prog").getAsInt(), target = m.get("target").getAsInt();
            card(g, x, ry, w, ch, ok ? 0xFFEAF5EE : CARD_L, ok ? 0xFFBFDDC9 : EDGE);
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(m.get("icon").getAsString()));
            g.item(new ItemStack(it == null || it == Items.AIR ? Items.PAPER : it), x + 3, ry + (ch - 16) / 2);

            // The text gets what is left after the 20 px icon area, the progress column, the chip
            // and the gaps.
            int textW = w - 24 - progW - chipW - 16;
            text(g, clip(m.get("name").getAsString(), textW), x + 23, ry + 2, ok ? OK : INK);
            text(g, clip(m.get("task").getAsString(), textW), x + 23, ry + 11, INK2);

            // The XP chip, right-aligned.
            int cx = x + w - chipW - 4;
            round(g, cx, ry + (ch - 12) / 2, chipW, 12, ok ? 0xFFD3ECDD : 0xFFE1F2F4);
            textC(g, "+" + m.get("xp").getAsInt() + " XP", cx + chipW / 2, ry + (ch - 12) / 2 + 2, ok ? OK : Celestial.TEAL_D);

            // Progress: the count over a bar, or a done mark.
            int px0 = cx - progW - 6;
            if (ok) {
                textC(g, "✔ Done", px0 + progW / 2, ry + (ch - 8) / 2, OK);
            } else {
                textC(g, fmt(prog) + " / " + fmt(target), px0 + progW / 2, ry + 3, INK);
                round(g, px0, ry + 13, progW, 5, 0xFFE6EEF0);
                // target ≤ 0 shows a full bar. 300 of 1000 fills 0.3 × 56 = 16.8, which rounds to
                // 17 px.
                int fw = Math.round((progW - 2) * Math.min(1f, target <= 0 ? 1f : (float) prog / target));
                if (fw > 0) g.fill(px0 + 1, ry + 14, px0 + 1 + fw, ry + 17, Celestial.TEAL);
            }
            // The viewport is checked too, because a clipped row can still lie under the mouse.
            if (my >= top && my < top + viewH && over(mx, my, x, ry, w, ch))
                g.setTooltipForNextFrame(Component.literal(m.get("task").getAsString()), mx, my);
            ry += rh;
        }
        g.disableScissor();

        // A slim scrollbar, only when there's somewhere to scroll.
        if (maxScroll > 0) {
            int bx = x + w + 4;
            g.fill(bx, top, bx + 2, top + viewH, 0xFFE6E1D7);
            // Thumb length is proportional to the visible share, never below 12: 106 × 106 / 144 ≈
            // 78 px.
            int th = Math.max(12, Math.round(viewH * viewH / (float) contentH));
            // Thumb travel maps scroll 0..maxScroll onto 0..(viewH − th).
            int ty = top + Math.round((viewH - th) * (missionScroll / maxScroll));
            g.fill(bx, ty, bx + 2, ty + th, Celestial.TEAL);
            // A downward caret at the foot while there is more below.
            if (missionScroll < maxScroll) textC(g, "▾", x + w / 2, top + viewH - 7, FAINT);
        }
    }

    /**
     * Pixels scrolled from the top of the mission list. It is reset by a tab change and clamped on
     * each draw.
     */
    private float missionScroll;

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The hit area is widened by 8 px so the wheel also works over the scrollbar to the list's
        // right. Each notch moves 14 px.
        if ((tab == Tab.DAILY || tab == Tab.WEEKLY) && over(mx, my, listX, listY, listW + 8, listH)) {
            missionScroll -= (float) sy * 14;       // wheel up scrolls up
            return true;
        }
        // On the Rewards tab the wheel walks the level track, one column either way.
        if (tab == Tab.REWARDS && over(mx, my, px, py, pw, ph)) {
            // Only the lower bound is applied here. The upper bound comes from the clamp at the
            // next Rewards draw.
            if (sy < 0) page++;
            else if (sy > 0) page = Math.max(0, page - 1);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** 12000 → "12k", 750 → "750". */
    private static String fmt(int n) {
        // From 10000 up, the value always shortens to k and truncates: 12500 → '12k'. Between 1000
        // and 9999 only exact thousands shorten, so 2000 → '2k' but 1500 stays '1500'.
        if (n >= 10000) return (n / 1000) + "k";
        if (n >= 1000 && n % 1000 == 0) return (n / 1000) + "k";
        return String.valueOf(n);
    }

    // ── Premium: a code, entered here and checked by the server.
    private void premiumBox(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        boolean prem = getBool("premium");
        card(g, x, y, w, h, prem ? 0xFFFFF4E4 : CARD_L, prem ? STAR : EDGE);
        // A missing contact falls back to a built-in name.
        String who = getString("contact").isEmpty() ? "Corvin" : getString("contact");

        if (prem) {
            star(g, x + 14, y + h / 2, 6, STAR);
            text(g, clip("Premium active — thanks for supporting Lumenvale!", w - 34), x + 26, y + 10, 0xFF9A5A1E);
            text(g, clip("Claim every premium reward on the Rewards tab.", w - 34), x + 26, y + 24, INK2);
            // The box is hidden while Premium is active. draw sets visible back to true once
            // Premium is gone.
            codeBox.visible = false;
            return;
        }
        codeBox.visible = true;
        text(g, clip("Want Premium? Chat " + who + " on Discord for the price list & a code.", w - 16), x + 8, y + 6, INK);
        int fy = y + 20, bw = 60;
        int fw = w - 16 - bw - 6;
        card(g, x + 8, fy, fw, 20, 0xFFFFFFFF, codeBox.isFocused() ? Celestial.TEAL : EDGE_HI);
        // Position and width are set every frame so the box follows its card. It is drawn here
        // through extractRenderState because it was added with addWidget, not as a renderable.
        codeBox.setX(x + 14);
        codeBox.setY(fy + 6);
        codeBox.setWidth(fw - 12);
        codeBox.extractRenderState(g, mx, my, 0f);
        // The trimmed value is captured at draw time, so a click redeems the text shown in that
        // frame.
        String v = codeBox.getValue().trim();
        lightButton(g, mx, my, x + 8 + fw + 6, fy, bw, 20, "Redeem", !v.isEmpty() && !waiting, STAR,
                () -> act("redeem:" + v));
    }

    private void lightButton(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                             String label, boolean on, int color, Runnable onClick) {
        // Disabled buttons draw grey with faint text and register no hot zone. Hover blends the
        // colour 18% toward white.
        boolean hover = on && over(mx, my, x, y, w, h);
        round(g, x, y, w, h, !on ? 0xFFE6E1D7 : (hover ? mix(color, 0xFFFFFFFF, 0.18f) : color));
        textC(g, label, x + w / 2, y + (h - 8) / 2, on ? 0xFFFFFFFF : FAINT);
        if (on) hots.add(new Hot(x, y, w, h, () -> { click(); onClick.run(); }));
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // While the code box has focus, these two key codes redeem the trimmed code. They are
        // consumed even when the box is empty, so they never reach the parent screen.
        if (codeBox != null && codeBox.isFocused() && (e.key() == InputConstants.KEY_RETURN || e.key() == InputConstants.KEY_NUMPADENTER)) {
            String v = codeBox.getValue().trim();
            if (!v.isEmpty()) act("redeem:" + v);
            return true;
        }
        return super.keyPressed(e);
    }

    private static String time(long secs) {
        // One day or more shows days and hours, e.g. 90061 s → '1d 1h'. Below that it shows hours
        // and minutes, e.g. 3700 s → '1h 1m'.
        if (secs >= 86400) return (secs / 86400) + "d " + ((secs % 86400) / 3600) + "h";
        return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
    }

    /** A few faint specks on the paper, placed by a fixed-seed generator so they never move. */
    private static void paperGrain(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Reseeded on every call, so the same 140 specks land on the same pixels each frame.
        long seed = 1234567L;
        for (int k = 0; k < 140; k++) {
            // A 64-bit linear congruential step. Java long multiplication wraps modulo 2^64, which
            // this step depends on.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // Different bit slices of the same state give x and y, and both unsigned shifts leave
            // a non-negative value. Math.max(1, …) avoids a zero modulus on an empty area.
            int dx = (int) ((seed >>> 33) % Math.max(1, w));
            int dy = (int) ((seed >>> 13) % Math.max(1, h));
            g.fill(x + Math.abs(dx), y + Math.abs(dy), x + Math.abs(dx) + 1, y + Math.abs(dy) + 1, 0x14806A50);
        }
    }

    private static void star(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // A plus shape whose arms thicken toward the centre. With r = 5, t is 1 for |d| ≤ 2 and 0
        // beyond, so a 3 px core tapers to 1 px tips.
        for (int d = -r; d <= r; d++) {
            int t = Math.max(0, (r - Math.abs(d)) / 3);
            g.fill(cx + d, cy - t, cx + d + 1, cy + t + 1, color);
            g.fill(cx - t, cy + d, cx + t + 1, cy + d + 1, color);
        }
    }

    /** A little padlock, drawn, not a font glyph, so it cannot fail to render. */
    private static void lock(GuiGraphicsExtractor g, int x, int y, int color) {
        // A 4 px shackle top, two 2 px sides, then an 8 × 5 body that starts 1 px left of x.
        g.fill(x + 1, y, x + 5, y + 1, color);
        g.fill(x, y + 1, x + 1, y + 3, color);
        g.fill(x + 5, y + 1, x + 6, y + 3, color);
        g.fill(x - 1, y + 3, x + 7, y + 8, color);
    }

    /** A pixel ring outline and a filled pixel disc. */
    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // Walked step by step, skipping a step that lands on the pixel just drawn.
        int steps = Math.max(24, r * 7);
        // r = 18 gives 126 steps, and small rings get at least 24. Starting from MIN_VALUE ensures
        // the first point is always drawn.
        int lx = Integer.MIN_VALUE, ly = Integer.MIN_VALUE;
        for (int k = 0; k < steps; k++) {
            double a = (k * Math.PI * 2) / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            // Skipping a repeat matters for the translucent colours used here, since filling the
            // same pixel twice darkens it. Only consecutive repeats are caught.
            if (x != lx || y != ly) { g.fill(x, y, x + 1, y + 1, color); lx = x; ly = y; }
        }
    }

    private static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The half-width of each row comes from the circle equation: r = 12, dy = 0 gives 12,
            // so the middle row spans 25 px, while dy = ±12 gives a single pixel.
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

}
