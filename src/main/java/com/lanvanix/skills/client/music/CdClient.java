/*
 * Turns server JSON messages into CD sounds, fetches missing song files from the server, and
 * splits user uploads into chunks that are sent over several ticks. A "cd_play" or "cd_preview"
 * message builds a Pending entry. That entry starts at once if the file on disk matches the
 * expected size; otherwise it waits in WAITING until data() has assembled every part into the
 * cache file. SOUNDS maps each play key to its live sound, INCOMING, NEXT and TOTAL track
 * downloads per id, and UPLOAD holds outgoing pieces that pumpUpload drains. init must run once so
 * the receiver, the disconnect cleanup and the tick pump are registered.
 */
package com.lanvanix.skills.client.music;

import com.google.gson.JsonObject;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.music.CdDataPayload;
import com.lanvanix.skills.music.CdUploadPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client side of the CD Studio. Plays CDs, streams each OGG from the server into
 * a local cache, and sends user uploads to the server in chunks.
 */
public final class CdClient {

    /**
     * Keyed by the server's play key, or by "preview:" plus the song id for previews; there is at
     * most one sound per key because the old one is stopped before a new one is put.
     */
    private static final Map<String, CdSound> SOUNDS = new HashMap<>();
    /**
     * Plays whose file is not cached yet; data() removes and begins every entry whose id matches a
     * finished download, and stop or stopPreviews remove entries by key.
     */
    private static final List<Pending> WAITING = new ArrayList<>();

    private CdClient() {
    }

    /** Where streamed CDs live on disk. */
    public static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("ziellskills").resolve("cds");
    }

    static Path file(String id) {
        // Keeps only lowercase letters and digits, so an id such as "Ab-12" maps to "b12.ogg"; ids
        // that differ only in stripped characters share one file.
        return dir().resolve(id.replaceAll("[^a-z0-9]", "") + ".ogg");
    }

    static boolean cached(String id, long bytes) {
        try {
            Path f = file(id);
            // A non-positive expected size skips the length check, so any existing file counts; a
            // file of any other length is treated as missing and fetched again.
            return Files.isRegularFile(f) && (bytes <= 0 || Files.size(f) == bytes);
        } catch (IOException e) {
            // An unreadable size counts as not cached, so the caller falls back to waiting for the
            // bytes.
            return false;
        }
    }

    /** Download progress for a CD (0..1), or -1 if it isn't being received. */
    public static float progress(String id) {
        Integer n = NEXT.get(id);
        Integer t = TOTAL.get(id);
        // This is the fraction of parts received, not bytes: with 3 of 12 parts in, the result is
        // 0.25.
        return n != null && t != null ? (float) n / t : -1f;
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CdDataPayload.TYPE,
                (payload, context) -> data(payload));
        // Cleanup is posted to the client thread, so all shared maps and the upload queue are
        // reset there on leaving a server.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(CdClient::stopAll));
        // Uploads are pumped every tick, whether or not the GUI is open.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> pumpUpload());
    }

    // ---- JSON from the server --------------------------------------------

    public static void receive(String kind, JsonObject json) {
        Minecraft mc = Minecraft.getInstance();
        switch (kind) {
            case "cd_play" -> {
                String key = json.get("key").getAsString();
                String id = json.get("id").getAsString();
                Pending p = new Pending(key, id,
                        json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
                        json.get("offset").getAsLong(), System.currentTimeMillis(), false);
                // Ends any earlier sound or pending wait on the same key before the new play is
                // decided.
                stop(key);
                if (cached(id, json.get("bytes").getAsLong())) {
                    begin(p);
                } else {
                    WAITING.add(p);
                    // Only the play path requests bytes; ask skips the request while a download
                    // for this id is already in progress.
                    ask(id);
                }
                if (mc.player != null)
                    mc.player.sendOverlayMessage(Component.literal("♪ " + json.get("title").getAsString()));
            }
            case "cd_stop" -> stop(json.get("key").getAsString());
            case "cd_preview" -> {
                String id = json.get("id").getAsString();
                // Pressing preview again on the song that's already playing stops it.
                boolean was = previewing(id);
                stopPreviews();
                // If the song was already previewing, stopPreviews has just ended it and nothing
                // new starts, so pressing preview again acts as a toggle.
                if (was) break;
                Pending p = new Pending("preview:" + id, id, 0, 0, 0, 0,
                        System.currentTimeMillis(), true);
                if (cached(id, json.get("bytes").getAsLong())) begin(p);
                else WAITING.add(p);
            }
            case "cd_list" -> {
                // Only an open CdStudioScreen consumes the list; otherwise the message is dropped.
                if (mc.gui.screen() instanceof CdStudioScreen s) s.receive(json);
            }
            case "cd_toast" -> {
                // A missing "ok" counts as failure and a missing "msg" becomes an empty message.
                boolean ok = json.has("ok") && json.get("ok").getAsBoolean();
                String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                if (mc.gui.screen() instanceof CdStudioScreen s) s.toast(msg, ok);
                else if (mc.player != null) mc.player.sendOverlayMessage(Component.literal("♪ " + msg));
            }
            default -> {
            }
        }
    }

    /** True while a preview of this song is sounding or waiting for its bytes. */
    public static boolean previewing(String id) {
        // True if the sound is live, or was created under 3 seconds ago, or a preview for this id
        // is still in WAITING.
        CdSound s = SOUNDS.get("preview:" + id);
        // Grace window: a freshly started sound counts as playing for a moment
        // before the sound manager reports it active.
        return (s != null && !s.isStopped()
                && (Minecraft.getInstance().getSoundManager().isActive(s)
                        || System.currentTimeMillis() - s.born < 3000))
                || WAITING.stream().anyMatch(p -> p.preview && p.id.equals(id));
    }

    /** Stop every preview, including ones still waiting for their bytes. */
    public static void stopPreviews() {
        WAITING.removeIf(Pending::preview);
        // Iterates over a copy of the keys because stop removes entries from SOUNDS.
        for (String k : new java.util.ArrayList<>(SOUNDS.keySet()))
            if (k.startsWith("preview:")) stop(k);
    }

    private static void ask(String id) {
        // The INCOMING check prevents a second request while parts for this id are still arriving.
        if (!INCOMING.containsKey(id)) ClientGacha.send("cd:get:" + id);
    }

    private static void begin(Pending p) {
        // Elapsed wall time since the play message is added to the server offset: an offset of
        // 30000 ms with a 2000 ms download starts at 32000 ms into the song.
        long offset = p.preview ? 0 : p.offset + (System.currentTimeMillis() - p.at);
        CdSound s = new CdSound(file(p.id), p.x, p.y, p.z, offset, p.preview);
        SOUNDS.put(p.key, s);
        Minecraft.getInstance().getSoundManager().play(s);
    }

    private static void stop(String key) {
        WAITING.removeIf(p -> p.key.equals(key));
        CdSound s = SOUNDS.remove(key);
        // end() also flags the sound, so its next tick stops it again.
        if (s != null) s.end();
    }

    private static void stopAll() {
        WAITING.clear();
        for (CdSound s : SOUNDS.values()) s.end();
        SOUNDS.clear();
        // Partial downloads and the upload queue are dropped too, so progress() and
        // uploadProgress() return -1 afterwards.
        INCOMING.clear();
        NEXT.clear();
        TOTAL.clear();
        UPLOAD.clear();
        uploadTotal = 0;
    }

    private static void data(CdDataPayload payload) {
        // Parts are consumed strictly in order; an out-of-order part drops the
        // whole transfer.
        String id = payload.meta();
        // Part 0 always resets the buffer, so a restarted transfer replaces any partial one for
        // the same id.
        if (payload.part() == 0) {
            INCOMING.put(id, new ByteArrayOutputStream());
            NEXT.put(id, 0);
            TOTAL.put(id, payload.total());
        }
        ByteArrayOutputStream buf = INCOMING.get(id);
        // A missing buffer or a wrong index discards all state for the id. With parts 0, 1 and 3,
        // the transfer drops at part 3, and later parts find no buffer until a new part 0 arrives.
        if (buf == null || payload.part() != NEXT.get(id)) {
            INCOMING.remove(id);
            NEXT.remove(id);
            TOTAL.remove(id);
            return;
        }
        buf.writeBytes(payload.data());
        NEXT.put(id, payload.part() + 1);
        // Returns until the last part arrives: with total 5, the file is written after part 4.
        if (payload.part() + 1 < payload.total()) return;

        INCOMING.remove(id);
        NEXT.remove(id);
        TOTAL.remove(id);
        try {
            Files.createDirectories(dir());
            // The bytes go to a ".part" file first and are then moved over the final name, so
            // cached() never sees a half-written ".ogg".
            Path tmp = dir().resolve(id.replaceAll("[^a-z0-9]", "") + ".part");
            Files.write(tmp, buf.toByteArray());
            Files.move(tmp, file(id), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // On a write failure, the waiting plays stay in WAITING and nothing starts.
            return;
        }
        // Every waiting entry for this id starts, so a world play and a preview of the same song
        // both begin.
        Iterator<Pending> it = WAITING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.id.equals(id)) {
                it.remove();
                begin(p);
            }
        }
    }

    // ---- Upload ------------------------------------------------------------

    /** Live progress for the GUI (0..1), or -1 if idle. */
    public static float uploadProgress() {
        // Counts pieces sent, not bytes; Math.max avoids a division by zero.
        return UPLOAD.isEmpty() ? -1f : (float) uploadSent / Math.max(1, uploadTotal);
    }

    /** Status text for the current upload. */
    public static String uploadStatus = "";

    /**
     * 64 × 1024 × 1024 bytes, the limit named in the refusal message.
     */
    static final long MAX_UPLOAD = 67108864L;

    /**
     * Queue a file for upload. Returns null when it started, otherwise why not.
     */
    public static String upload(Path f, String title) {
        // Only one upload runs at a time; a non-empty queue means one is still in progress.
        if (!UPLOAD.isEmpty()) return "Wait for the current upload to finish";
        String n = f.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // The lowercased extension is sent with the title as "ext|title" in every piece; a name
        // without a dot sends an empty extension.
        String ext = dot < 0 ? "" : n.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        try {
            long size = Files.size(f);
            if (size > MAX_UPLOAD) return "Too big (max 64 MB)";
            if (!ClientPlayNetworking.canSend(CdUploadPayload.TYPE))
                return "This server doesn't have CD Studio yet";
            byte[] all = Files.readAllBytes(f);
            String meta = ext + "|" + title;
            int chunk = 24_000;
            // Ceiling division: a 50,000-byte file gives pieces of 24,000, 24,000 and 2,000 bytes,
            // and an empty file still produces one empty piece.
            int total = Math.max(1, (all.length + chunk - 1) / chunk);
            for (int i = 0; i < total; i++) {
                int from = i * chunk, to = Math.min(all.length, from + chunk);
                UPLOAD.add(new Piece(meta, i, total, java.util.Arrays.copyOfRange(all, from, to)));
            }
            uploadTotal = total;
            uploadSent = 0;
            uploadStatus = "Uploading…";
            return null;
        } catch (IOException e) {
            return "Could not read " + n;
        }
    }

    private static int uploadTotal, uploadSent;

    /**
     * At four pieces per tick, a 64 MB file (2,797 pieces) takes 700 ticks.
     */
    private static void pumpUpload() {
        // Up to four parts per tick; drop the queue if the server can no longer
        // receive uploads.
        for (int i = 0; i < 4 && !UPLOAD.isEmpty(); i++) {
            if (!net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                    .canSend(com.lanvanix.skills.music.CdUploadPayload.TYPE)) { UPLOAD.clear(); return; }
            Piece p = UPLOAD.poll();
            ClientPlayNetworking.send(new CdUploadPayload(p.meta, p.part, p.total, p.data));
            uploadSent++;
        }
    }

    /**
     * Per-id download state, made of the assembled bytes, the next expected part index and the
     * declared part count; all three are added and removed together.
     */
    private static final Map<String, ByteArrayOutputStream> INCOMING = new HashMap<>();
    private static final Map<String, Integer> NEXT = new HashMap<>();
    private static final Map<String, Integer> TOTAL = new HashMap<>();

    private static final java.util.ArrayDeque<Piece> UPLOAD = new java.util.ArrayDeque<>();

    /**
     * at is the local time the play message arrived, which begin() combines with offset.
     */
    private record Pending(String key, String id, double x, double y, double z, long offset, long at,
            boolean preview) {
    }

    /**
     * One upload chunk with the shared meta, its index and the total piece count.
     */
    private record Piece(String meta, int part, int total, byte[] data) {
    }
}
