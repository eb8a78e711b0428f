/*
 * Runs the CD Studio screen, where a player uploads audio files, browses the server's CD catalogue
 * and acts on its tracks. On init it builds the title and search boxes, scans the home folders for
 * recent media files and sends "cd:open"; the server's reply comes back through receive, which
 * replaces the permission flags, limits and track list. draw runs every frame: it lays out the
 * upload pane and a filtered, scrollable list, and registers Hot click regions that send "cd:"
 * commands through ClientGacha or call CdClient for uploads and previews. A file becomes the
 * upload candidate through pick, reached from onFilesDrop or the recent-file rows, and Upload
 * stays disabled until a file is picked and a title is typed. Leaving the screen stops any
 * preview.
 */
package com.lanvanix.skills.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The CD Studio: upload audio, browse and approve the library, preview songs, and take a CD
 * for any jukebox. Uploads come from dragging files onto the window or picking a recent file.
 */
public class CdStudioScreen extends CleanScreen {
    /**
     * One catalogue entry as the server sends it: by is compared with me to decide ownership,
     * byName is what is shown and searched, and status picks colours and actions, with any value
     * other than approved or rejected treated as waiting.
     */
    private record Track(String id, String title, String by, String byName, String status, int seconds,
            long bytes) {}

    /** Audio and video file extensions accepted for upload. */
    private static final Set<String> EXT = Set.of("ogg", "mp4", "mp3", "m4a", "wav", "webm",
            "mov", "flac", "aac");

    /**
     * Replaced wholesale by each receive; kept in server order, except that approvers get pending
     * tracks moved to the front.
     */
    private final List<Track> tracks = new ArrayList<>();
    /**
     * At most four newest matching files, rebuilt by findRecent on every init.
     */
    private final List<Path> recent = new ArrayList<>();
    /**
     * All false until the first server reply, so the upload pane and the approve, reject and
     * delete chips stay hidden while loading.
     */
    private boolean canApprove, canUpload, instant;
    /**
     * Starts true and becomes false only when the reply explicitly says so; while false, non-ogg
     * picks get a warning and the drop zone says only .ogg works.
     */
    private boolean ffmpeg = true;
    /**
     * Set by the first receive; it lets an empty list show "Loading…" before the reply and a "No
     * CDs yet" message after it.
     */
    private boolean known;
    /**
     * Server-side id of this player, matched against Track.by to offer delete on the player's own
     * tracks.
     */
    private String me = "";
    /**
     * Shown only in the upload pane footer; these defaults stay when the reply omits the keys.
     */
    private int maxMb = 64, maxMin = 10;

    /** The chosen file, if one is armed by drag-and-drop (or a quick-pick) awaiting its title + Upload. */
    private Path picked;
    private EditBox titleBox;
    /** Live search filter over the CD list. */
    private EditBox searchBox;
    /**
     * Index of the first shown row; the wheel can push it out of range, and draw clamps it before
     * use.
     */
    private int scroll;
    /** Two-tap delete guard: first click arms it, the second within 3s confirms. */
    private String armedDelete;
    /**
     * When the delete guard was armed; together with armedDelete it expires after 3000 ms.
     */
    private long armedAt;

    public CdStudioScreen(Screen parent) {
        super("CD Studio", parent);
    }

    @Override
    protected int panelW() {
        return 470;
    }

    @Override
    protected int panelH() {
        return 276;
    }

    @Override
    protected void init() {
        super.init();
        // init can run again while the screen is open, for example after a window resize, so the
        // old box's text is read before the box is replaced.
        String keep = titleBox == null ? "" : titleBox.getValue();
        titleBox = new EditBox(font, 0, 0, 150, 12, Component.literal("Title"));
        titleBox.setMaxLength(40);
        titleBox.setValue(keep);
        titleBox.setHint(Component.literal("Song title").withColor(0xFF9AA6B0));
        titleBox.setBordered(false);
        titleBox.setTextColor(0xFF1C3550);
        titleBox.setTextShadow(false);
        // Registered for input only; draw positions and renders it by hand each frame so it
        // follows the pane layout.
        addWidget(titleBox);
        String q = searchBox == null ? "" : searchBox.getValue();
        searchBox = new EditBox(font, 0, 0, 150, 12, Component.literal("Search"));
        searchBox.setMaxLength(40);
        searchBox.setValue(q);
        searchBox.setHint(Component.literal("⌕ Search songs or uploader").withColor(0xFF9AA6B0));
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFF1C3550);
        searchBox.setTextShadow(false);
        searchBox.setResponder(v -> scroll = 0); // a new query starts from the top
        addWidget(searchBox);
        // Rescanned on each init, so files saved while the screen was closed show up next time it
        // opens.
        findRecent();
        // Ask the server for the catalogue.
        ClientGacha.send("cd:open");
    }

    /**
     * Server reply handler; it overwrites every flag and limit, with missing boolean keys reading
     * as false except ffmpeg, which reads as true. The tracks array and each track's seven fields
     * are required, because Gson returns null for absent members and the reads here would then
     * throw.
     */
    public void receive(JsonObject o) {
        known = true;
        canApprove = o.has("canApprove") && o.get("canApprove").getAsBoolean();
        canUpload = o.has("canUpload") && o.get("canUpload").getAsBoolean();
        instant = o.has("instant") && o.get("instant").getAsBoolean();
        ffmpeg = !o.has("ffmpeg") || o.get("ffmpeg").getAsBoolean();
        me = o.has("me") ? o.get("me").getAsString() : "";
        maxMb = o.has("maxMb") ? o.get("maxMb").getAsInt() : 64;
        maxMin = o.has("maxMin") ? o.get("maxMin").getAsInt() : 10;
        tracks.clear();
        for (JsonElement e : o.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            tracks.add(new Track(t.get("id").getAsString(), t.get("title").getAsString(),
                    t.get("by").getAsString(), t.get("byName").getAsString(),
                    t.get("status").getAsString(), t.get("seconds").getAsInt(), t.get("bytes").getAsLong()));
        }
        // The key is "not pending", and false sorts before true, so pending tracks come first;
        // List.sort is stable, so server order holds inside each group.
        if (canApprove) tracks.sort(java.util.Comparator.comparing(t -> !t.status.equals("pending")));
    }

    /** Audio + video files in the usual spots (Downloads/Music/Videos/Desktop), newest first. */
    private void findRecent() {
        recent.clear();
        Path home = Path.of(System.getProperty("user.home"));
        List<Path> all = new ArrayList<>();
        for (String d : List.of("Downloads", "Music", "Videos", "Desktop")) {
            Path dir = home.resolve(d);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isRegularFile).filter(f -> EXT.contains(ext(f))).forEach(all::add);
            } catch (IOException | SecurityException ignored) {}
        }
        // A file whose time cannot be read sorts as 0 and so lands last after the reversal.
        all.sort(Comparator.comparingLong((Path f) -> {
            try { return Files.getLastModifiedTime(f).toMillis(); } catch (IOException e) { return 0L; }
        }).reversed());
        for (int i = 0; i < Math.min(4, all.size()); i++) recent.add(all.get(i));
    }

    /**
     * Returns the text after the last dot, lower-cased, so "Song.MP3" gives "mp3"; a name with no
     * dot gives an empty string, which EXT never contains.
     */
    private static String ext(Path f) {
        String n = f.getFileName().toString();
        int d = n.lastIndexOf('.');
        return d < 0 ? "" : n.substring(d + 1).toLowerCase(Locale.ROOT);
    }

    /** Pick this file as the one to upload — used by both drag-and-drop and the quick-pick list. */
    private void pick(Path f) {
        // An unsupported file is refused with a toast, and any earlier pick stays armed.
        if (EXT.contains(ext(f)) == false) {
            toast("That isn't a song or video file", false);
            return;
        }
        picked = f;
        // The title is filled only when blank, so a title the player typed survives picking
        // another file.
        if (titleBox.getValue().isBlank()) {
            String n = f.getFileName().toString();
            // Cuts at the last dot and turns underscores into spaces, so "my_song.mp3" becomes "my
            // song".
            n = n.substring(0, Math.max(1, n.lastIndexOf('.'))).replace('_', ' ');
            // Cut to 40 characters to match the box's setMaxLength(40).
            titleBox.setValue(n.length() > 40 ? n.substring(0, 40) : n);
        }
        // Only a warning; the file stays picked and the upload can still be tried.
        if (!ffmpeg && !ext(f).equals("ogg"))
            toast("This server has no ffmpeg yet: only .ogg works", false);
    }

    /** File-drop entry point. Only accepted when the player may upload. */
    public void onFilesDrop(List<Path> files) {
        // Only the first of several dropped files is used.
        if (!canUpload) return;
        if (!files.isEmpty()) pick(files.get(0));
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Everything is placed relative to the panel origin px, py; the upload pane is drawn only
        // for uploaders, and the list widens to fill the panel otherwise.
        closeButton(g, mx, my);
        textS(g, "♪", px + 16, py + 11, 1.7f, Celestial.TEAL);
        textS(g, "CD Studio", px + 32, py + 13, 1.4f, 0xFF1C3550);
        text(g, canApprove ? "Upload · listen · approve"
                : canUpload ? (instant ? "Premium Pass · your songs go live right away"
                                       : "Upload songs · a creator approves them")
                : "Listen · take a free CD for any jukebox", px + 110, py + 16, 0xFF55697C);

        // ── Upload pane (drop a file) — only for people allowed to share ────────
        titleBox.visible = canUpload;
        if (canUpload) {
            int lx = px + 12, lw = 196, ly = py + 36;
            // Same height as the list area, so both columns end at the panel's bottom margin.
            card(g, lx, ly, lw, ph - 48, 0xFFFCFBF7, 0xFFE0D9CB);
            int y = ly + 8;
            text(g, "New CD", lx + 10, y, 0xFF1C3550);
            y += 14;
            // Drop zone — highlighted while a file is picked.
            int dh = 46;
            boolean has = picked != null;
            round(g, lx + 8, y, lw - 16, dh, has ? Celestial.ICE : 0xFFF7F4EE);
            Celestial.dots(g, lx + 10, y + 1, lx + lw - 10, y + 1, 4, 0xFFC9BFAE);
            Celestial.dots(g, lx + 10, y + dh - 2, lx + lw - 10, y + dh - 2, 4, 0xFFC9BFAE);
            if (has) {
                textC(g, "♫", lx + lw / 2, y + 7, Celestial.TEAL);
                textC(g, clip(picked.getFileName().toString(), lw - 28), lx + lw / 2, y + 19, 0xFF1C3550);
                // The size is read from disk every frame; if that fails the zone shows 0.0 MB.
                long size = 0;
                try { size = Files.size(picked); } catch (IOException ignored) {}
                // Divides by 1048576 bytes per MB, so a 5,242,880-byte file shows "5.0 MB".
                textC(g, String.format(Locale.ROOT, "%.1f MB · drop another to change", size / 1048576.0),
                        lx + lw / 2, y + 31, 0xFF55697C);
            } else {
                textC(g, "Drag a song / video file", lx + lw / 2, y + 10, 0xFF1C3550);
                textC(g, "onto this window", lx + lw / 2, y + 22, 0xFF55697C);
                textC(g, ffmpeg ? ".mp4 .mp3 .ogg .m4a .wav" : "only .ogg on this server",
                        lx + lw / 2, y + 33, ffmpeg ? 0xFF9AA6B0 : 0xFFD9606C);
            }
            y += dh + 6;
            // Recent files already sitting on disk.
            if (!recent.isEmpty()) {
                text(g, "or pick a recent file:", lx + 10, y, 0xFF9AA6B0);
                y += 11;
                for (Path f : recent) {
                    boolean h = over(mx, my, lx + 8, y, lw - 16, 12);
                    boolean sel = f.equals(picked);
                    // A background is drawn only when hovered or selected; when both hold, the
                    // selected colour wins.
                    if (h || sel) round(g, lx + 8, y, lw - 16, 12, sel ? Celestial.ICE : 0xFFEFEAE0);
                    text(g, clip("· " + f.getFileName(), lw - 24), lx + 12, y + 2,
                            sel ? Celestial.TEAL_D : 0xFF1C3550);
                    // Each row registers its own click region, so clicking a row picks that file
                    // exactly as a drop would.
                    hots.add(new Hot(lx + 8, y, lw - 16, 12, () -> { click(); pick(f); }));
                    y += 12;
                }
                y += 4;
            }
            // Title field.
            card(g, lx + 8, y, lw - 16, 20, 0xFFFFFFFF,
                    titleBox.isFocused() ? Celestial.TEAL : 0xFFC9BFAE);
            titleBox.setX(lx + 14);
            titleBox.setY(y + 6);
            titleBox.setWidth(lw - 28);
            titleBox.extractRenderState(g, mx, my, pt);
            y += 26;
            // A negative value means no upload is running and shows the Upload button in place of
            // the bar.
            float up = CdClient.uploadProgress();
            if (up >= 0) {
                // Progress is passed as a value out of 100, so 0.42 draws a 42% bar labelled
                // "Uploading 42%".
                bar(g, lx + 8, y + 7, lw - 16, Math.round(up * 100), 100, Celestial.TEAL);
                textC(g, "Uploading " + Math.round(up * 100) + "%", lx + lw / 2, y + 16, 0xFF55697C);
            } else {
                button(g, mx, my, lx + 8, y, lw - 16, 20, "⇪ Upload", Celestial.TEAL, 0xFFFFFFFF,
                        picked != null && !titleBox.getValue().isBlank(), () -> {
                    // upload returns error text or null; on null the form is cleared for the next
                    // song, and on an error the file and title stay for a retry.
                    String err = CdClient.upload(picked, titleBox.getValue().trim());
                    if (err != null) toast(err, false); else {
                        picked = null;
                        titleBox.setValue("");
                    }
                });
            }
            // ly + ph - 48 is the pane's bottom edge, so the limits note always sits 22 pixels
            // above it whatever the pane holds.
            int fy = ly + ph - 48 - 22;
            wrap(g, "Max " + maxMb + " MB · " + maxMin + " min · use songs you're allowed to share",
                    lx + 10, fy, lw - 20, 0xFF9AA6B0);
        }

        // ── The CD list ─────────────────────────────────────────────────────────
        int rx = canUpload ? px + 216 : px + 12;
        // 228 is the list's 216-pixel offset plus its 12-pixel right margin.
        int rw = canUpload ? pw - 228 : pw - 24;
        int ry = py + 36, rh = ph - 48;
        int pending = 0;
        // Counted over all tracks, not only those matching the search.
        for (Track t : tracks) if (t.status.equals("pending")) pending++;
        text(g, "CDs (" + tracks.size() + ")", rx + 2, ry, 0xFF1C3550);
        if (pending > 0) textR(g, pending + " waiting for approval", rx + rw, ry, 0xFFB0741E);
        ry += 14;
        rh -= 14;

        // Search bar.
        card(g, rx, ry, rw, 18, 0xFFFFFFFF, searchBox.isFocused() ? Celestial.TEAL : 0xFFC9BFAE);
        searchBox.setX(rx + 6);
        searchBox.setY(ry + 5);
        searchBox.setWidth(rw - 24);
        searchBox.extractRenderState(g, mx, my, pt);
        String query = searchBox.getValue().trim();
        if (!query.isEmpty()) {
            boolean hx = over(mx, my, rx + rw - 15, ry + 2, 13, 14);
            textC(g, "✖", rx + rw - 9, ry + 5, hx ? 0xFFD9606C : 0xFF9AA6B0);
            hots.add(new Hot(rx + rw - 15, ry + 2, 13, 14, () -> {
                searchBox.setValue("");
                scroll = 0;
            }));
        }
        // Case-insensitive substring match on title or uploader name, so "rain" matches a title
        // "Purple Rain".
        String ql = query.toLowerCase(Locale.ROOT);
        // Match song titles and the uploader's name.
        List<Track> shown = new ArrayList<>();
        for (Track t : tracks) {
            if (ql.isEmpty() || t.title.toLowerCase(Locale.ROOT).contains(ql)
                    || t.byName.toLowerCase(Locale.ROOT).contains(ql)) shown.add(t);
        }
        // Skips the 18-pixel search bar plus a 4-pixel gap.
        ry += 22;
        rh -= 22;
        int rowH = 38;
        // Whole rows only: with ph at 276, rh is 228 - 14 - 22 = 192, and 192 / 38 gives 5 rows.
        int visible = rh / rowH;
        // Keeps scroll within 0 and shown minus visible; 8 matches in 5 rows allow a scroll of at
        // most 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - visible)));
        if (shown.isEmpty()) {
            textC(g, !known ? "Loading…"
                    : tracks.isEmpty() ? (canUpload ? "No CDs yet — upload the first one!" : "No CDs yet")
                                       : "No song matches “" + query + "”",
                    rx + rw / 2, ry + 30, 0xFF9AA6B0);
        }
        for (int i = 0; i < visible && i + scroll < shown.size(); i++) {
            Track t = shown.get(i + scroll);
            int ty = ry + i * rowH;
            card(g, rx, ty, rw, rowH - 4, 0xFFFCFBF7, 0xFFE0D9CB);
            // Any unknown status falls through to the amber waiting colour.
            int sc = switch (t.status) {
                case "approved" -> 0xFF3C9E74;
                case "rejected" -> 0xFFD9606C;
                default -> 0xFFB0741E;
            };
            g.fill(rx + 1, ty + 4, rx + 3, ty + rowH - 8, sc); // status stripe
            Celestial.disc(g, rx + 17, ty + 17, 9, 0xFF2B2F3A);
            Celestial.ring(g, rx + 17, ty + 17, 6, 0xFF4A5060);
            Celestial.disc(g, rx + 17, ty + 17, 3, sc);
            text(g, clip(t.title, rw - 110), rx + 32, ty + 5, 0xFF1C3550);
            // Shows the duration as m:ss, so 125 seconds reads "by name · 2:05".
            text(g, clip("by " + t.byName + " · " + (t.seconds / 60) + ":"
                            + String.format("%02d", t.seconds % 60), rw - 110),
                    rx + 32, ty + 18, 0xFF55697C);
            String s = switch (t.status) {
                case "approved" -> "Approved";
                case "rejected" -> "Rejected";
                default -> "Waiting";
            };
            int cw = font.width(s) + 10;
            round(g, rx + rw - cw - 6, ty + 4, cw, 11, mix(0xFFFFFFFF, sc, 0.18f));
            textC(g, s, rx + rw - 6 - cw / 2, ty + 6, sc);
            // Action chips — taken right-to-left off the row's bottom edge as they're added.
            int bx = rx + rw - 6;
            boolean mine = t.by.equals(me);
            if (canApprove || mine) {
                // The guard counts only for this track and only within 3 seconds, so an expired
                // guard quietly shows ✖ again without any reset.
                boolean armed = t.id.equals(armedDelete) && System.currentTimeMillis() - armedAt < 3_000;
                bx -= armed ? 40 : 16;
                small(g, mx, my, bx, ty + 18, armed ? 40 : 16, armed ? "Sure?" : "✖",
                        armed ? 0xFFD9606C : 0xFFEFE9DF, armed ? 0xFFFFFFFF : 0xFF55697C, () -> {
                    // Checked again at click time, because the guard seen when the row was drawn
                    // may have run out since.
                    if (t.id.equals(armedDelete) && System.currentTimeMillis() - armedAt < 3_000) {
                        ClientGacha.send("cd:delete:" + t.id);
                        armedDelete = null;
                    } else {
                        armedDelete = t.id;
                        armedAt = System.currentTimeMillis();
                    }
                });
                bx -= 4;
            }
            if (t.status.equals("pending") && canApprove) {
                bx -= 44;
                small(g, mx, my, bx, ty + 18, 44, "Reject", 0xFFF6DADD, 0xFFD9606C,
                        () -> ClientGacha.send("cd:reject:" + t.id));
                bx -= 4;
                bx -= 50;
                small(g, mx, my, bx, ty + 18, 50, "✔ Approve", 0xFF3C9E74, 0xFFFFFFFF,
                        () -> ClientGacha.send("cd:approve:" + t.id));
                bx -= 4;
            }
            if (t.status.equals("approved")) {
                bx -= 46;
                small(g, mx, my, bx, ty + 18, 46, "Get CD", Celestial.TEAL, 0xFFFFFFFF,
                        () -> ClientGacha.send("cd:take:" + t.id));
                bx -= 4;
            }
            // A non-negative value shows the download percentage on the preview chip in place of
            // the play symbol.
            float dl = CdClient.progress(t.id);
            boolean playing = CdClient.previewing(t.id);
            bx -= 18;
            small(g, mx, my, bx, ty + 18, 18,
                    dl >= 0 ? "" + Math.round(dl * 100) : playing ? "■" : "▶",
                    playing ? Celestial.TEAL : 0xFFEFE9DF, playing ? 0xFFFFFFFF : 0xFF1C3550, () -> {
                // The same chip plays or stops: while this track is previewing it stops all
                // previews, otherwise it asks the server for the song.
                if (playing) CdClient.stopPreviews();
                else ClientGacha.send("cd:preview:" + t.id);
            });
        }
        // Scrollbar once the list overflows.
        if (shown.size() > visible) {
            // Thumb height is proportional with a 16-pixel minimum; 5 of 10 rows in 192 pixels
            // gives 96.
            int sh = Math.max(16, rh * visible / shown.size());
            // The offset scales with scroll over its maximum, so scroll 5 of 5 puts the thumb's
            // bottom at the track's bottom.
            int sy = ry + (rh - sh) * scroll / Math.max(1, shown.size() - visible);
            g.fill(rx + rw + 3, ry, rx + rw + 5, ry + rh, 0x22000000);
            g.fill(rx + rw + 3, sy, rx + rw + 5, sy + sh, Celestial.TEAL);
        }
    }

    /**
     * Draws a 13-pixel-high chip, lightened on hover, and registers a Hot region that plays the
     * click sound before running the action.
     */
    private void small(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String label,
            int color, int textColor, Runnable r) {
        boolean h = over(mx, my, x, y, w, 13);
        round(g, x, y, w, 13, h ? mix(color, 0xFFFFFFFF, 0.2f) : color);
        textC(g, label, x + w / 2, y + 3, textColor);
        hots.add(new Hot(x, y, w, 13, () -> { click(); r.run(); }));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel-scroll the CD list, one song at a time.
        scroll -= (int) Math.signum(sy);
        // Always consumes the wheel event, wherever the cursor is.
        return true;
    }

    @Override
    public void removed() {
        super.removed();
        // Stops any running preview so audio does not go on once the screen is gone.
        CdClient.stopPreviews();
    }
}
