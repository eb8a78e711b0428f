/*
 * Lets a premium player pick a skin PNG or a Blockbench model, either by dropping it on the window
 * or from a short list of recent files, and check it locally. The screen previews it on the
 * player's own character and then uploads or removes it through AvatarClient and ClientGacha
 * commands. Approvers can switch to a Review list of pending submissions and approve or reject
 * each one. Everything shown is driven by the AvatarClient.me JSON. refresh rebuilds the pending
 * list from it, and draw re-registers click regions every frame. drawPlayer sets the AvatarClient
 * preview fields only while it builds the render state.
 */
package com.lanvanix.skills.client.avatar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** "HD Avatar": drop your own skin or Blockbench model onto the window, preview it,
 *  upload it, or remove it. Approvers get a Review tab. */
public class AvatarScreen extends CleanScreen {
    /**
     * Fixed keys that stand in for hashes. drawPlayer passes them as the preview skin or model
     * while a picked file has not been uploaded yet.
     */
    private static final String LOCAL_SKIN = "local_skin", LOCAL_MODEL = "local_model";

    /**
     * One row of me.pending. `with` is the hash of the other part the submission would be worn
     * with, and withSlim is that skin's arm flag when the pending part is a model.
     */
    private record Pending(String uuid, String name, String kind, String hash,
                           long bytes, String with, boolean slim, boolean withSlim) {}

    /**
     * Set back to false whenever a file is picked, so the preview switches to the player's own new
     * file.
     */
    private boolean review;                 // approvers only: Review tab
    private final List<Pending> pending = new ArrayList<>();
    /**
     * sel is an index into pending, or -1 for none. scroll is the first visible review row and is
     * clamped only inside drawReview.
     */
    private int sel = -1, scroll;

    // Files picked but not uploaded yet.
    private Path skinFile;                  // a dropped/picked .png awaiting upload
    private Path modelFile;                 // a dropped/picked .bbmodel awaiting upload
    /**
     * Set and cleared together with skinFile. The skin card reads skinBytes.length whenever
     * skinFile is non-null, so the two must stay in step.
     */
    private byte[] skinBytes;
    private int skinPx;
    /**
     * slimKnown stops refresh from overwriting the toggle once it has been seeded from the server
     * or set by the player.
     */
    private boolean slim, slimKnown;        // the slim toggle for the next skin
    /**
     * Set together with modelFile in pick, and cleared together with it on upload or cancel.
     * drawModelCard relies on modelFile being non-null whenever this is.
     */
    private BbConvert.Result model;         // converted, awaiting upload

    private final List<Path> recent = new ArrayList<>();
    private float yaw = 20f;
    /**
     * Spin start time. The preview yaw is derived from the time elapsed since then, not
     * accumulated per frame.
     */
    private long opened = System.currentTimeMillis();

    public AvatarScreen(Screen parent) { super("HD Avatar", parent); }

    @Override protected int panelW() { return 480; }
    @Override protected int panelH() { return 292; }

    /**
     * Rescans the recent folders, sends "av:open", then rebuilds from whatever AvatarClient.me
     * already holds.
     */
    @Override protected void init() {
        super.init();
        findRecent();
        ClientGacha.send("av:open");
        refresh();
    }

    /**
     * If me is null, pending stays empty and nothing else changes. sel is clamped after the
     * rebuild: sel 3 with two entries becomes 1, and with no entries it becomes -1.
     */
    void refresh() {
        JsonObject me = AvatarClient.me;
        pending.clear();
        if (me == null) return;
        // Seed the slim toggle from your real skin (so it shows its true state).
        if (!slimKnown) {
            // The active skin is preferred over a pending one when seeding the arm width.
            JsonObject s = me.has("skin") ? me.getAsJsonObject("skin")
                : me.has("skinPending") ? me.getAsJsonObject("skinPending") : null;
            if (s != null) { slim = s.get("slim").getAsBoolean(); slimKnown = true; }
        }
        // uuid, name, kind, hash, bytes and slim are read without checks. `with` is optional and
        // becomes null when absent, and withSlim defaults to false.
        if (me.has("pending")) for (JsonElement e : me.getAsJsonArray("pending")) {
            JsonObject j = e.getAsJsonObject();
            pending.add(new Pending(j.get("uuid").getAsString(), j.get("name").getAsString(),
                j.get("kind").getAsString(), j.get("hash").getAsString(), j.get("bytes").getAsLong(),
                j.has("with") ? j.get("with").getAsString() : null, j.get("slim").getAsBoolean(),
                j.has("withSlim") && j.get("withSlim").getAsBoolean()));
        }
        if (sel >= pending.size()) sel = pending.size() - 1;
        // Make sure the cached assets behind anything we show are pulled.
        for (String k : new String[]{"skin", "skinPending"}) if (me.has(k)) AvatarClient.need(me.getAsJsonObject(k).get("hash").getAsString(), "png");
        for (String k : new String[]{"model", "modelPending"}) if (me.has(k)) AvatarClient.need(me.getAsJsonObject(k).get("hash").getAsString(), "json");
    }

    /**
     * A null me counts as not premium and not an approver.
     */
    private boolean premium() { return AvatarClient.me != null && AvatarClient.me.get("premium").getAsBoolean(); }
    private boolean canApprove() { return AvatarClient.me != null && AvatarClient.me.get("canApprove").getAsBoolean(); }

    /** The hash of a (possibly pending) part of YOUR own submission, or null. */
    private static String hashOf(String key) {
        JsonObject me = AvatarClient.me;
        return me != null && me.has(key) ? me.getAsJsonObject(key).get("hash").getAsString() : null;
    }

    /**
     * Lower-cased text after the last dot, so "Skin.PNG" gives "png", "a.tar.gz" gives "gz", and a
     * name with no dot gives "".
     */
    private static String ext(Path f) {
        String n = f.getFileName().toString();
        int d = n.lastIndexOf('.');
        return d < 0 ? "" : n.substring(d + 1).toLowerCase(Locale.ROOT);
    }

    /** Edge length of a square power-of-two PNG skin (64–1024 px), or -1 otherwise. */
    private static int skinSize(Path f) {
        try (InputStream in = Files.newInputStream(f)) {
            int[] wh = BbConvert.pngSize(in.readNBytes(24));
            if (wh == null || wh[0] != wh[1] || wh[0] < 64 || wh[0] > 1024 || Integer.bitCount(wh[0]) != 1) return -1;
            return wh[0];
        } catch (IOException e) { return -1; }
    }

    /** Pull the three most recent avatar-capable files from common folders. */
    private void findRecent() {
        recent.clear();
        Path home = Path.of(System.getProperty("user.home"));
        List<Path> all = new ArrayList<>();
        for (String d : List.of("Downloads", "Desktop", "Documents")) {
            Path dir = home.resolve(d);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isRegularFile)
                 .filter(f -> ext(f).equals("bbmodel") || (ext(f).equals("png") && skinSize(f) > 0))
                 .forEach(all::add);
            } catch (IOException | SecurityException ignored) {}
        }
        // Sorted newest first. A file whose modification time cannot be read counts as 0 and sorts
        // last.
        all.sort(Comparator.comparingLong((Path f) -> {
            try { return Files.getLastModifiedTime(f).toMillis(); } catch (IOException e) { return 0L; }
        }).reversed());
        for (int i = 0; i < Math.min(3, all.size()); i++) recent.add(all.get(i));
    }

    // ── Drag & drop (also used for the "recent" buttons) ─────────────────────

    /** One dropped/picked file: route by extension. */
    private void pick(Path f) {
        String e = ext(f);
        try {
            if (e.equals("png")) {
                int px = skinSize(f);
                if (px < 0) { toast("A skin must be a square .png: 64, 128, 256, 512 or 1024 px", false); return; }
                byte[] bytes = Files.readAllBytes(f);
                // The limit is 4 × 1024 × 1024 = 4,194,304 bytes. A larger file is rejected before
                // any state changes.
                if (bytes.length > 4 * 1024 * 1024) { toast("That skin file is too big (max 4 MB)", false); return; }
                skinBytes = bytes;
                skinFile = f; skinPx = px;
                AvatarClient.putLocal(LOCAL_SKIN, skinBytes);  // preview the DROPPED file before upload
                review = false;
            } else if (e.equals("bbmodel")) {
                model = BbConvert.convert(f);
                modelFile = f;
                AvatarClient.putLocal(LOCAL_MODEL, model.json());
                review = false;
            } else {
                toast("Drop a skin (.png) or a Blockbench model (.bbmodel)", false);
            }
        } catch (IllegalArgumentException ex) {
            toast(ex.getMessage(), false);
        } catch (Exception ex) {
            toast("Could not read " + f.getFileName(), false);
        }
    }

    /**
     * Each file is routed on its own. A PNG and a .bbmodel dropped together fill both cards, while
     * two PNGs leave the last valid one picked.
     */
    public void onFilesDrop(List<Path> files) {
        if (!premium()) { toast("HD Avatar needs an active Premium Pass", false); return; }
        for (Path f : files) pick(f);
    }

    // ── Draw ─────────────────────────────────────────────────────────────────

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        closeButton(g, mx, my);
        textS(g, "\u263A", px + 16, py + 10, 1.7f, Celestial.TEAL);
        textS(g, "HD Avatar", px + 32, py + 13, 1.4f, -14928560);
        text(g, "Premium Pass \u00B7 HD skin & your own model", px + 112, py + 16, -11179652);

        // Tabs (approvers only).
        if (canApprove()) {
            // Tabs are laid out right to left from just inside the close button, each as wide as
            // its label plus 16.
            int tx = px + pw - 32;
            String lab = "Review (" + pending.size() + ")";
            int w = font.width(lab) + 16; tx -= w;
            button(g, mx, my, tx, py + 9, w, 16, lab, review ? Celestial.TEAL : -1054241, review ? -1 : -14928560, true, () -> {
                review = true; if (sel < 0 && !pending.isEmpty()) sel = 0;
            });
            w = font.width("My avatar") + 16; tx -= w + 4;
            button(g, mx, my, tx, py + 9, w, 16, "My avatar", !review ? Celestial.TEAL : -1054241, !review ? -1 : -14928560, true, () -> review = false);
        }

        // Preview stage (left) + content (right).
        int lx = px + 12, ly = py + 34, lw = 150, lh = ph - 46;
        card(g, lx, ly, lw, lh, -197641, -2041397);
        // Division and modulo run before the +20. After 1 s, 1000/40 = 25 gives yaw 45, and the
        // spin completes one turn every 14.4 s.
        yaw = 20f + (System.currentTimeMillis() - opened) / 40f % 360f;
        // The character size is capped at 62. With lh = 246, (246−30)/3 = 72 would be larger, so
        // the cap applies.
        drawPlayer(g, lx + 4, ly + 6, lx + lw - 4, ly + lh - 22, Math.min(62, (lh - 30) / 3), yaw);
        textC(g, previewLabel(), lx + lw / 2, ly + lh - 15, -11179652);

        int rx = px + 172, rw = pw - 184, ry = py + 34;
        if (AvatarClient.me == null) { textC(g, "Loading…", rx + rw / 2, ry + 60, -6642000); return; }

        if (review) { drawReview(g, mx, my, rx, ry, rw, ph - 46); return; }
        if (!premium()) {
            card(g, rx, ry, rw, 90, -197641, -2041397);
            textS(g, "✧", rx + 14, ry + 14, 1.6f, -1861061);
            text(g, "HD Avatar is a Premium Pass perk", rx + 34, ry + 16, -14928560);
            wrap(g, "Use an HD skin (up to 1024 px) and your own Blockbench model with hair that swings. Unlock the Premium Pass in the Battle Pass (O), then come back here.", rx + 14, ry + 36, rw - 28, -11179652);
            return;
        }

        // Skin card
        drawSkinCard(g, mx, my, rx, ry, rw, 104);
        // Model card
        drawModelCard(g, mx, my, rx, ry + 110, rw, 112);

        // Upload progress (shared bar under the cards).
        int by = ry + 228;
        // A negative progress means no upload is running. While one is, the bar replaces the
        // recent-file chips, and both Upload buttons are disabled.
        float up = AvatarClient.uploadProgress();
        if (up >= 0f) {
            bar(g, rx + 4, by + 2, rw - 8, Math.round(up * 100), 100, Celestial.TEAL);
            textC(g, "Uploading " + Math.round(up * 100) + "%", rx + rw / 2, by + 11, -11179652);
        } else if (!recent.isEmpty()) {
            text(g, "Recent:", rx + 2, by, -6642000);
            int x = rx + 42;
            for (Path f : recent) {
                String n = clip(f.getFileName().toString(), 96);
                int w = font.width(n) + 10;
                // Chips that would pass the card's right edge are dropped along with all later
                // ones.
                if (x + w > rx + rw) break;
                boolean h = over(mx, my, x, by - 3, w, 13);
                round(g, x, by - 3, w, 13, h ? Celestial.ICE : -1054241);
                textC(g, n, x + w / 2, by, -14928560);
                // Click regions are added on every frame, so a chip is only clickable where it was
                // last drawn.
                hots.add(new Hot(x, by - 3, w, 13, () -> { click(); pick(f); }));
                x += w + 4;
            }
        } else {
            text(g, "Drag a .png skin or a .bbmodel onto this window", rx + 2, by, -6642000);
        }
    }

    /** "In use" vs "Waiting for approval" vs nothing for one part. */
    private String status(String active, String waiting) {
        JsonObject me = AvatarClient.me;
        if (me.has(waiting)) return "Waiting for approval";
        if (me.has(active)) return "In use";
        return "None";
    }
    private int statusColor(String s) {
        // The colour is matched on the exact strings that status returns.
        return s.equals("In use") ? -12804492 : s.startsWith("Waiting") ? -5213154 : -6642000;
    }

    private void drawSkinCard(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        card(g, x, y, w, h, -197641, -2041397);
        text(g, "HD Skin", x + 10, y + 8, -14928560);
        String st = status("skin", "skinPending");
        textR(g, st, x + w - 10, y + 8, statusColor(st));

        int yy = y + 24;
        // Slim/wide toggle (applies to the next skin you give it)
        text(g, "Arms:", x + 10, yy + 3, -11179652);
        button(g, mx, my, x + 42, yy, 46, 14, "Wide", !slim ? Celestial.TEAL : -1054241, !slim ? -1 : -14928560, true, () -> setSlim(false));
        button(g, mx, my, x + 92, yy, 46, 14, "Slim", slim ? Celestial.TEAL : -1054241, slim ? -1 : -14928560, true, () -> setSlim(true));
        yy += 20;

        if (skinFile != null) {
            round(g, x + 8, yy, w - 16, 28, Celestial.ICE);
            text(g, clip(skinFile.getFileName().toString(), w - 30), x + 14, yy + 4, -14928560);
            // Integer division, so 70,000 bytes shows as 68 KB.
            text(g, skinPx + "×" + skinPx + " px · " + skinBytes.length / 1024 + " KB · shown on the left", x + 14, yy + 16, -11179652);
            yy += 34;
            boolean busy = AvatarClient.uploadProgress() >= 0f;
            button(g, mx, my, x + 8, yy, w - 76, 18, "⇪ Upload skin", Celestial.TEAL, -1, !busy, () -> {
                // A null result means the upload was accepted. The pick is then cleared, and the
                // preview falls back to the pending or active hash from me.
                String err = AvatarClient.upload("skin", skinBytes, slim);
                if (err != null) toast(err, false); else { skinFile = null; skinBytes = null; }
            });
            button(g, mx, my, x + w - 64, yy, 56, 18, "Cancel", -1054241, -14928560, true, () -> { skinFile = null; skinBytes = null; });
        } else {
            wrap(g, "Drop a square .png (64, 128, 256, 512 or 1024 px, normal skin layout) onto this window.", x + 10, yy, w - 20, -11179652);
            yy += 34;
            // Remove only appears when the server reports an active or pending skin.
            if (!st.equals("None")) button(g, mx, my, x + w - 74, yy, 66, 18, "Remove", -599331, -2531220, true, () -> ClientGacha.send("av:remove:skin"));
        }
    }

    /**
     * With no local file and a skin already on the server, the new arm width is sent right away.
     * Otherwise it is only stored and goes out with the next skin upload.
     */
    private void setSlim(boolean s) {
        slim = s; slimKnown = true;
        if (skinFile == null && AvatarClient.me != null && (AvatarClient.me.has("skin") || AvatarClient.me.has("skinPending")))
            ClientGacha.send("av:slim:" + (s ? "1" : "0")); // change the arm width without re-uploading
    }

    private void drawModelCard(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        card(g, x, y, w, h, -197641, -2041397);
        text(g, "Model (hair, ears, ribbons…)", x + 10, y + 8, -14928560);
        String st = status("model", "modelPending");
        textR(g, st, x + w - 10, y + 8, statusColor(st));

        int yy = y + 24;
        if (model != null) {
            round(g, x + 8, yy, w - 16, 40, Celestial.ICE);
            text(g, clip(modelFile.getFileName().toString(), w - 30), x + 14, yy + 4, -14928560);
            text(g, model.bones() + " groups · " + model.cubes() + " cubes · " + model.phys() + " swinging", x + 14, yy + 16, -11179652);
            text(g, clip(model.notes().isEmpty() ? "Looks good ✓" : "⚠ " + String.join(" · ", model.notes()), w - 30),
                 x + 14, yy + 28, model.notes().isEmpty() ? -12804492 : -5213154);
            yy += 46;
            boolean busy = AvatarClient.uploadProgress() >= 0f;
            button(g, mx, my, x + 8, yy, w - 76, 18, "⇪ Upload model", Celestial.TEAL, -1, !busy, () -> {
                // Models are always uploaded with slim false, because the arm width belongs to the
                // skin.
                String err = AvatarClient.upload("model", model.json(), false);
                if (err != null) toast(err, false); else { model = null; modelFile = null; }
            });
            button(g, mx, my, x + w - 64, yy, 56, 18, "Cancel", -1054241, -14928560, true, () -> { model = null; modelFile = null; });
        } else {
            // The Remove button is anchored to the card's bottom edge rather than to yy, because
            // the wrapped text height varies.
            yy = wrap(g, "Drop a Blockbench .bbmodel (cubes, one texture up to 512 px). Groups named head, body, right_arm, left_arm, right_leg, left_leg follow that part. Put \"phys\" in a group's name to make it swing.", x + 10, yy, w - 20, -11179652);
            if (!st.equals("None")) button(g, mx, my, x + w - 74, y + h - 24, 66, 18, "Remove", -599331, -2531220, true, () -> ClientGacha.send("av:remove:model"));
        }
    }

    private void drawReview(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        text(g, "Waiting for approval (" + pending.size() + ")", x + 2, y, -14928560);
        y += 14; h -= 14;
        if (pending.isEmpty()) { textC(g, "Nothing waiting ✓", x + w / 2, y + 40, -6642000); return; }
        // Only whole rows are shown. For example, with h = 200 there are 5 visible rows, and with
        // 12 entries scroll is clamped to 0–7.
        int rowH = 34, visible = h / rowH;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, pending.size() - visible)));
        for (int i = 0; i < visible && i + scroll < pending.size(); i++) {
            int idx = i + scroll;
            Pending p = pending.get(idx);
            int ty = y + i * rowH;
            boolean on = idx == sel;
            card(g, x, ty, w, rowH - 4, on ? CARD_HI : -197641, on ? Celestial.TEAL : -2041397);
            // The selection region stops 120 px short of the right edge, so clicking Approve or
            // Reject does not also select the row.
            hots.add(new Hot(x, ty, w - 120, rowH - 4, () -> { click(); sel = idx; }));
            text(g, clip(p.name, w - 140), x + 10, ty + 5, -14928560);
            text(g, (p.kind.equals("skin") ? "HD skin" + (p.slim ? " · slim" : " · wide") : "Model")
                + " · " + (p.bytes / 1024) + " KB" + (on ? " · shown on the left" : " · click to see"),
                x + 10, ty + 17, on ? Celestial.TEAL_D : -11179652);
            // Approve and reject commands identify a submission by its uuid and kind.
            String who = p.uuid + ":" + p.kind;
            button(g, mx, my, x + w - 112, ty + 7, 58, 16, "✔ Approve", -12804492, -1, true, () -> ClientGacha.send("av:approve:" + who));
            button(g, mx, my, x + w - 50, ty + 7, 44, 16, "Reject", -599331, -2531220, true, () -> ClientGacha.send("av:reject:" + who));
        }
    }

    private String previewLabel() {
        // The review label falls back to a prompt when sel is outside pending.
        if (review) return sel >= 0 && sel < pending.size() ? pending.get(sel).name : "Pick one to review";
        if (skinFile != null || model != null) return "Not uploaded yet";
        JsonObject me = AvatarClient.me;
        if (me != null && (me.has("skinPending") || me.has("modelPending"))) return "Incl. waiting uploads";
        return "You";
    }

    /** Render the preview character through the vanilla renderer so it keeps the
     *  player's layers, with the previewed skin and model swapped in. */
    private void drawPlayer(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size, float yawDeg) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null) return;

        // What skin/model hashes to preview. In review: the pending part plus the
        // part it would be worn with (`with`); otherwise your own parts, pending first.
        String skin, mdl;
        boolean sl;
        if (review) {
            Pending p = (sel < 0 || sel >= pending.size()) ? null : pending.get(sel);
            if (p == null) { skin = ""; mdl = ""; sl = false; }
            else if (p.kind.equals("skin")) { skin = p.hash; sl = p.slim; mdl = p.with == null ? "" : p.with; }
            else { mdl = p.hash; skin = p.with == null ? "" : p.with; sl = p.withSlim; }
            if (p != null) { AvatarClient.need(p.hash, p.kind.equals("skin") ? "png" : "json");
                             if (p.with != null) AvatarClient.need(p.with, p.kind.equals("skin") ? "json" : "png"); }
        } else {
            String s = hashOf("skinPending"); if (s == null) s = hashOf("skin");
            skin = skinFile != null ? LOCAL_SKIN : (s == null ? "" : s);
            sl = slim;
            String m = hashOf("modelPending"); if (m == null) m = hashOf("model");
            mdl = model != null ? LOCAL_MODEL : (m == null ? "" : m);
        }
        EntityRenderState st;
        // The preview fields hold only while createRenderState runs. The finally block clears the
        // skin, model and preview flag so later in-world renders do not pick them up.
        AvatarClient.preview = true; AvatarClient.pvSkin = skin; AvatarClient.pvSlim = sl; AvatarClient.pvModel = mdl;
        try {
            st = mc.getEntityRenderDispatcher().getRenderer(pl).createRenderState(pl, 1.0f); // your real layers
        } catch (Throwable t) { return; }
        finally { AvatarClient.preview = false; AvatarClient.pvSkin = null; AvatarClient.pvModel = null; }

        // Separate render id so the preview is kept apart from the in-world player.
        if (st instanceof AvatarRenderState ar)
            ar.id = -1000 - pl.getId();
        st.shadowPieces.clear();   // no ground shadow
        st.outlineColor = 0;       // (field on every EntityRenderState)
        // Face the viewer at unit scale, with a slow spin so the bones' swing is visible.
        if (st instanceof LivingEntityRenderState ls) {
            ls.bodyRot = 180f + yawDeg;  // model renderer mirrors Y and wants 180 to face front
            ls.yRot = 0f; ls.xRot = 0f;
            // Dividing by the old scale restores the unit-scale box. For example, scale 0.5 with
            // width 0.3 gives 0.6, before scale is reset to 1.
            ls.boundingBoxWidth /= ls.scale;   // undo the entity's scale
            ls.boundingBoxHeight /= ls.scale;
            ls.scale = 1f;
        }
        // A 6° downward tilt. rot flips the model by π around Z and then applies the same tilt.
        Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-6.0));
        Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(cam);
        // The pivot sits at half the unit-scale height plus 0.06, so the whole body is centred in
        // the stage.
        g.entity(st, size, new Vector3f(0f, st.boundingBoxHeight / 2.0f + 0.06f, 0f), rot, cam, x0, y0, x1, y1);
    }

    /**
     * Each wheel notch moves one row, and scrolling up lowers scroll. The value is only clamped
     * when drawReview runs, and the event is always consumed.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) { scroll -= (int) Math.signum(sy); return true; }
}
