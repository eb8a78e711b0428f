/*
 * The op's "Blueprints (OP)" screen: pick a .litematic, .schem or .nbt file (dropped on the window
 * or from the recent files) and upload it to the server, which shows it as a ghost where the
 * player stands (Blueprints). upload splits the file into BlueprintUploadPayload chunks of
 * BlueprintUploadPayload.CHUNK bytes, every chunk carrying the file name and the same total, and
 * tick sends up to four of them per tick in order. The server answers in chat; a game-message
 * listener, registered once, hands lines starting with ⬚ or ✖ to the open screen while an upload
 * is running or awaiting its answer, and draw shows them under the progress bar.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.blueprint.BlueprintUploadPayload;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Blueprint upload for operators: drop a schematic, upload it, see the ghost where you stand. */
public class BlueprintScreen extends CleanScreen {
    /** File types the server can load. */
    private static final Set<String> EXT = Set.of("litematic", "schem", "nbt");
    private static boolean listening;

    private final List<Path> recent = new ArrayList<>();
    private Path picked;
    /** Chunks not sent yet; sent and total feed the progress bar. */
    private final ArrayDeque<BlueprintUploadPayload> queue = new ArrayDeque<>();
    private int sent, total;
    /** True once the last chunk went out, until the server's answer arrives. */
    private boolean waiting;
    /** The server's last answer, or null before one arrives. */
    private String reply;

    public BlueprintScreen(Screen parent) {
        super("Blueprints", parent);
    }

    @Override
    protected int panelW() {
        return 400;
    }

    @Override
    protected int panelH() {
        return 236;
    }

    @Override
    protected void init() {
        super.init();
        findRecent();
        if (!listening) {
            listening = true;
            // Overlay lines are never replies; chat lines only count while this screen waits.
            ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
                if (!overlay && Minecraft.getInstance().gui.screen() instanceof BlueprintScreen s) s.answer(message.getString());
            });
        }
    }

    /** Takes the server's ⬚ (loaded) or ✖ (refused) line while an upload runs or awaits it. */
    private void answer(String line) {
        if ((queue.isEmpty() && !waiting) || !(line.startsWith("⬚") || line.startsWith("✖"))) return;
        reply = line;
        waiting = false;
        // A refusal ends the upload on the server, so the remaining chunks are dropped.
        queue.clear();
    }

    /** Schematics in the usual spots (Litematica's schematics folder, Downloads/Desktop/Documents), newest first. */
    private void findRecent() {
        recent.clear();
        Path home = Path.of(System.getProperty("user.home"));
        List<Path> dirs = List.of(FabricLoader.getInstance().getGameDir().resolve("schematics"),
                home.resolve("Downloads"), home.resolve("Desktop"), home.resolve("Documents"));
        List<Path> all = new ArrayList<>();
        for (Path dir : dirs) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isRegularFile).filter(f -> EXT.contains(ext(f))).forEach(all::add);
            } catch (IOException | SecurityException ignored) {}
        }
        all.sort(Comparator.comparingLong((Path f) -> {
            try { return Files.getLastModifiedTime(f).toMillis(); } catch (IOException e) { return 0L; }
        }).reversed());
        for (int i = 0; i < Math.min(4, all.size()); i++) recent.add(all.get(i));
    }

    /** Lower-cased text after the last dot, or "" without a dot. */
    private static String ext(Path f) {
        String n = f.getFileName().toString();
        int d = n.lastIndexOf('.');
        return d < 0 ? "" : n.substring(d + 1).toLowerCase(Locale.ROOT);
    }

    /** Pick this file as the one to upload — used by both drag-and-drop and the recent list. */
    private void pick(Path f) {
        if (!EXT.contains(ext(f))) {
            toast("A blueprint must be a .litematic, .schem or .nbt file", false);
            return;
        }
        picked = f;
    }

    /** File-drop entry point; only the first of several files is used. */
    public void onFilesDrop(List<Path> files) {
        if (!files.isEmpty()) pick(files.get(0));
    }

    /** Splits the picked file into chunks for tick to send. */
    private void upload() {
        if (!ClientPlayNetworking.canSend(BlueprintUploadPayload.TYPE)) {
            toast("This server doesn't take blueprints", false);
            return;
        }
        byte[] all;
        try {
            all = Files.readAllBytes(picked);
        } catch (IOException e) {
            toast("Could not read " + picked.getFileName(), false);
            return;
        }
        String name = picked.getFileName().toString();
        int chunk = BlueprintUploadPayload.CHUNK;
        // Ceiling division: a 30,000-byte file goes as 24,000 + 6,000, an empty one as one empty
        // chunk. The server reads the name from part 0 and wants the same total on every part.
        total = Math.max(1, (all.length + chunk - 1) / chunk);
        for (int i = 0; i < total; i++) {
            int from = i * chunk, to = Math.min(all.length, from + chunk);
            queue.add(new BlueprintUploadPayload(name, i, total, Arrays.copyOfRange(all, from, to)));
        }
        sent = 0;
        reply = null;
        waiting = false;
    }

    @Override
    public void tick() {
        super.tick();
        // Up to four chunks per tick, in order; stop if the server no longer takes them.
        for (int i = 0; i < 4 && !queue.isEmpty(); i++) {
            if (!ClientPlayNetworking.canSend(BlueprintUploadPayload.TYPE)) {
                queue.clear();
                toast("Upload stopped", false);
                return;
            }
            BlueprintUploadPayload part = queue.poll();
            sent++;
            // Set before sending, since the answer may come back while send is still running.
            if (queue.isEmpty()) waiting = true;
            ClientPlayNetworking.send(part);
        }
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        closeButton(g, mx, my);
        textS(g, "▣", px + 16, py + 11, 1.7f, Celestial.TEAL);
        textS(g, "Blueprints", px + 32, py + 13, 1.4f, TEXT);
        text(g, "OP · preview a build as a ghost", px + 112, py + 16, MUTED);

        int lx = px + 12, lw = pw - 24, ly = py + 36;
        card(g, lx, ly, lw, ph - 48, CARD, LINE);
        int y = ly + 8;
        // Drop zone — highlighted while a file is picked.
        int dh = 46;
        round(g, lx + 8, y, lw - 16, dh, picked != null ? Celestial.ICE : 0xFFF7F4EE);
        Celestial.dots(g, lx + 10, y + 1, lx + lw - 10, y + 1, 4, 0xFFC9BFAE);
        Celestial.dots(g, lx + 10, y + dh - 2, lx + lw - 10, y + dh - 2, 4, 0xFFC9BFAE);
        if (picked != null) {
            textC(g, "▣", lx + lw / 2, y + 7, Celestial.TEAL);
            textC(g, clip(picked.getFileName().toString(), lw - 28), lx + lw / 2, y + 19, TEXT);
            long size = 0;
            try { size = Files.size(picked); } catch (IOException ignored) {}
            textC(g, String.format(Locale.ROOT, "%.1f KB · drop another to change", size / 1024.0),
                    lx + lw / 2, y + 31, MUTED);
        } else {
            textC(g, "Drag a blueprint file", lx + lw / 2, y + 10, TEXT);
            textC(g, "onto this window", lx + lw / 2, y + 22, MUTED);
            textC(g, ".litematic .schem .nbt", lx + lw / 2, y + 33, DIM);
        }
        y += dh + 6;
        if (!recent.isEmpty()) {
            text(g, "or pick a recent file:", lx + 10, y, DIM);
            y += 11;
            for (Path f : recent) {
                boolean h = over(mx, my, lx + 8, y, lw - 16, 12);
                boolean sel = f.equals(picked);
                if (h || sel) round(g, lx + 8, y, lw - 16, 12, sel ? Celestial.ICE : HOVER);
                text(g, clip("· " + f.getFileName(), lw - 24), lx + 12, y + 2, sel ? Celestial.TEAL_D : TEXT);
                hots.add(new Hot(lx + 8, y, lw - 16, 12, () -> { click(); pick(f); }));
                y += 12;
            }
            y += 4;
        }
        if (!queue.isEmpty()) {
            // sent out of total chunks, so 3 of 12 draws a 25% bar.
            bar(g, lx + 8, y + 7, lw - 16, sent, total, Celestial.TEAL);
            textC(g, "Uploading " + Math.round(100f * sent / Math.max(1, total)) + "%", lx + lw / 2, y + 16, MUTED);
        } else {
            button(g, mx, my, lx + 8, y, lw - 16, 20, "⇪ Upload & show where I stand", Celestial.TEAL, 0xFFFFFFFF,
                    picked != null, this::upload);
        }
        y += 28;
        if (reply != null) wrap(g, reply, lx + 10, y, lw - 20, reply.startsWith("✖") ? RED : GREEN);
        else if (waiting) text(g, "Sent · waiting for the server…", lx + 10, y, MUTED);
        else wrap(g, "Stand where the build should start: the ghost appears there.", lx + 10, y, lw - 20, DIM);
    }
}
