/*
 * Runs the server side of HD avatars: players send a skin PNG or a cube-model JSON in numbered
 * chunks, and the server checks and rebuilds it, stores it under its content hash in the world
 * folder and records it in an index keyed by player UUID. Uploads from approvers go live at once;
 * all others sit in a pending slot until an approver accepts or rejects them through the command
 * handler. All state lives in static fields that the server-start event fills and the stopping
 * event clears, so every entry point first checks that a server is running. Each tick pushes
 * queued file chunks to clients. Every 40 ticks the list of players with a visible avatar is
 * rebuilt and broadcast, but only when it differs from the last one sent. Clients learn hashes
 * from that broadcast or from their own status message and then request the files by hash.
 */
package com.lanvanix.skills.avatar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.music.CdStudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * HD Avatar, server side: chunked uploads of high-res skins and cube models, approval of
 * uploads, content-addressed storage under the world folder, and chunked file transfer to
 * clients.
 *
 *   • {@code <hash>.png|json}  — content-addressed files (first 20 hex chars of the SHA-1).
 *   • {@code index.json}       — uuid → { skin, model, pending… }.
 *
 * Uploading needs a Premium Pass (or op). Uploads by players who can approve go live at
 * once; everyone else's wait until an approver accepts them.
 *
 * Model format as stored after sanitizing:
 *
 *   {v, tw, th, tex (b64 PNG), bones [...], cubes [...]}
 *     bones  {n, p, a, o:[x,y,z], r:[x,y,z], ph} — one flat array, a parent always comes
 *            before its children.
 *     cubes  {b, f:[x,y,z], t:[x,y,z], o, r, fc}
 *     fc     {north:[u,v,w,h,rot], …} — rot = 0/90/180/270.
 */
public final class Avatars {
    private Avatars() {}

    /**
     * Pretty printing only affects index.json on disk; stored model files are written with a plain
     * Gson, and their hash is taken over those compact bytes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Upload limits in bytes: 4 MiB for skins and 2 MiB for models. The chunk-count check in
     * receive lets an upload run past them by less than one 24000-byte chunk.
     */
    static final int MAX_SKIN_BYTES = 4 * 1024 * 1024;
    static final int MAX_MODEL_BYTES = 2 * 1024 * 1024;
    static final int MAX_SKIN_PX = 1024;      // per side — "high-res" = up to 1024² skins
    static final int MAX_MODEL_TEX = 512;      // model texture per side
    /**
     * Hard limits that make sanitize reject a model outright rather than trim it.
     */
    static final int MAX_BONES = 96;
    static final int MAX_CUBES = 800;
    /**
     * Allowed attach points for a bone; any other value becomes body.
     */
    private static final Set<String> ATTACH = Set.of("head","body","right_arm","left_arm","right_leg","left_leg");
    /**
     * Face keys read from a cube's fc object, in this order; any other key is dropped.
     */
    private static final String[] DIRS = { "north","south","east","west","up","down" };
    /**
     * Matches exactly the 20 lowercase hex characters that hash produces; it is checked wherever a
     * hash from a client or from the index is turned into a file path.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{20}");

    /**
     * Set on server start and cleared on stop; a null value turns uploads, commands and ticks into
     * no-ops.
     */
    private static MinecraftServer server;
    /**
     * Maps a player UUID string to that player's entry. load replaces the whole map, and insertion
     * order decides the order of the pending list.
     */
    private static Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * JSON of the last broadcast avatar map. Setting it to the empty string forces a rebroadcast
     * at the next 40-tick check, because mapJson always returns at least an empty array.
     */
    private static String lastMap = "";
    /**
     * Tick counter for the 40-tick broadcast interval.
     */
    private static int tick;

    /**
     * One stored file: its content hash, the slim-arms flag (used for skins), its size in bytes
     * and the time it was stored in epoch milliseconds.
     */
    public static final class Part { public String hash; public boolean slim; public long bytes; public long at; }
    /**
     * Per-player record. Each kind has one live slot and one pending slot, and a new pending
     * upload replaces the previous one.
     */
    public static final class Entry {
        public String uuid; public String name;
        public Part skin, model;                 // approved (what everyone sees)
        public Part skinPending, modelPending;   // awaiting approval
    }

    /**
     * Called once at setup: registers both payload types before the upload receiver, then hooks
     * the lifecycle, connection and tick events.
     */
    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(AvatarUploadPayload.TYPE, AvatarUploadPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AvatarDataPayload.TYPE, AvatarDataPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(AvatarUploadPayload.TYPE,
                (payload, context) -> receive(context.player(), payload));

        // Loading waits until the server has started, because dir() needs the world path.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; load(); lastMap = ""; });
        // Partial uploads and queued sends exist only in memory and are dropped here; the index is
        // already on disk because every change saves it.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> { server = null; UPLOADS.clear(); SENDS.clear(); });

        // The join work is deferred to the server thread with execute, so it touches entries on
        // the same thread as the tick code.
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> s.execute(() -> {
            ServerPlayer p = h.getPlayer();
            // keep the cached name fresh for the approval list
            Entry e = entries.get(p.getUUID().toString());
            // The index is rewritten only when the profile name has really changed.
            if (e != null && !p.getGameProfile().name().equals(e.name)) { e.name = p.getGameProfile().name(); save(); }
            // A joining player must receive the map even if it hasn't changed, so the cached copy
            // is cleared.
            lastMap = "";
            if (canApprove(p) && pendingCount() > 0)
                p.sendSystemMessage(Component.literal("✦ " + pendingCount() + " HD avatar upload(s) waiting for approval")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal("  (ESC → ☺ HD Avatar)").withStyle(ChatFormatting.GRAY)));
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            // Drops the player's partial upload and file queue; clearing lastMap makes the next
            // check send the smaller map.
            UUID id = h.getPlayer().getUUID();
            UPLOADS.remove(id); SENDS.remove(id);
            lastMap = "";
        });

        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Without a running server there are no players to look up or send to.
            if (server == null) return;
            pumpSends();
            // re-check the avatar map every 40 ticks and broadcast it if it changed
            if (++tick % 40 == 0) broadcastIfChanged();
        });
    }

    // ─────────── storage ───────────

    private static Path dir() { return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("avatars"); }

    /**
     * Reads index.json into entries. A missing file leaves entries empty, and a read error is only
     * logged.
     */
    private static void load() {
        entries = new LinkedHashMap<>();
        try {
            Path p = dir().resolve("index.json");
            if (Files.exists(p)) {
                // The TypeToken keeps the LinkedHashMap type, so the saved order survives a
                // reload.
                Map<String, Entry> m = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), new TypeToken<LinkedHashMap<String, Entry>>() {}.getType());
                if (m != null) entries = m;
            }
            // Drop dangling refs (file deleted out from under us).
            for (Entry e : entries.values()) {
                // A part whose file is gone, or whose hash fails the pattern, is cleared; these
                // clears reach disk only at the next save.
                if (e.skin != null && !exists(e.skin, "png")) e.skin = null;
                if (e.skinPending != null && !exists(e.skinPending, "png")) e.skinPending = null;
                if (e.model != null && !exists(e.model, "json")) e.model = null;
                if (e.modelPending != null && !exists(e.modelPending, "json")) e.modelPending = null;
            }
        } catch (Exception ex) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not read avatars/index.json", ex);
            try { Path p = dir().resolve("index.json"); Files.copy(p, p.resolveSibling("index.json.broken-" + System.currentTimeMillis())); } catch (Exception ignored) {}
        }
    }

    /**
     * The pattern is checked before the file system is touched, so only names of the form hash.ext
     * inside the avatars folder are ever looked up.
     */
    private static boolean exists(Part p, String ext) { return p.hash != null && HASH.matcher(p.hash).matches() && Files.exists(dir().resolve(p.hash + "." + ext)); }

    /**
     * Writes the whole map to a sibling temp file and then moves it over index.json, so a failed
     * write leaves the previous index in place. Errors are logged, not thrown.
     */
    private static void save() {
        if (server == null) return;
        try { Path p = dir().resolve("index.json"); Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling("index.json.tmp"); Files.writeString(tmp, GSON.toJson(entries), StandardCharsets.UTF_8);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) { LanvanixSkills.LOGGER.error("Lanvanix Skills: could not save avatars/index.json", ex); }
    }

    /**
     * Gets or creates the player's entry; a created entry lives only in memory until the caller
     * saves.
     */
    private static Entry entry(ServerPlayer p) {
        return entries.computeIfAbsent(p.getUUID().toString(), k -> { Entry e = new Entry(); e.uuid = k; e.name = p.getGameProfile().name(); return e; });
    }

    // ─────────── access checks ───────────

    public static boolean premium(ServerPlayer p) { return Gacha.isOp(p) || GachaStore.get(p.getUUID()).bpPremium; }

    /** The same approvers as {@link CdStudio}. */
    static boolean canApprove(ServerPlayer p) { return CdStudio.canApprove(p); }

    /**
     * Counts pending slots, not players: one player with both a pending skin and a pending model
     * counts as 2.
     */
    private static int pendingCount() {
        int n = 0;
        for (Entry e : entries.values()) { if (e.skinPending != null) n++; if (e.modelPending != null) n++; }
        return n;
    }

    // ─────────── chunked upload ───────────

    private static final class Upload { String kind; boolean slim; int total; int next; ByteArrayOutputStream buf = new ByteArrayOutputStream(); }
    /**
     * Maps a player UUID to that player's upload in progress. There is at most one per player, and
     * a new part 0 throws away the old one.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    /**
     * Part 0 carries the meta string kind|slim and the chunk count, and it starts a fresh upload.
     * Every chunk, part 0 included, must then arrive in order with the same total and at most
     * 24000 bytes. When the last chunk arrives the bytes are validated and stored.
     */
    private static void receive(ServerPlayer p, AvatarUploadPayload pl) {
        if (server == null) return;
        if (pl.part() == 0) {
            UPLOADS.remove(p.getUUID());
            if (!premium(p)) { toast(p, "HD Avatar needs an active Premium Pass", false); return; }
            // Meta is the kind, optionally followed by |slim; any other second field means classic
            // arms.
            String[] m = pl.meta().split("\\|");
            String kind = m[0];
            if (!kind.equals("skin") && !kind.equals("model")) return;
            int max = kind.equals("skin") ? MAX_SKIN_BYTES : MAX_MODEL_BYTES;
            // Compares chunk count × 24000 with the limit plus one chunk. For a skin the bound is
            // 4194304 + 24000 = 4218304, so 175 chunks pass (4200000) and 176 are refused. The
            // long cast keeps a huge total from overflowing.
            if (pl.total() <= 0 || (long) pl.total() * 24000 > max + 24000) {
                toast(p, "File too big (max " + max / 1024 + " KB)", false); return;
            }
            Upload u = new Upload(); u.kind = kind; u.slim = m.length > 1 && m[1].equals("slim"); u.total = pl.total();
            UPLOADS.put(p.getUUID(), u);
        }
        Upload u = UPLOADS.get(p.getUUID());
        // A chunk with no upload in progress, such as one after a cancelled upload, is ignored
        // silently.
        if (u == null) return;
        // A chunk that is out of order, carries a changed total or holds too much data cancels the
        // upload, and the client must restart from part 0.
        if (pl.part() != u.next || pl.total() != u.total || pl.data().length > 24000) {
            UPLOADS.remove(p.getUUID()); toast(p, "Upload broke off, please try again", false); return;
        }
        u.buf.writeBytes(pl.data());
        // Returns until the last chunk has arrived. The upload is removed before validation, so a
        // throwing check can't leave it behind.
        if (++u.next < u.total) return;
        UPLOADS.remove(p.getUUID());

        byte[] data = u.buf.toByteArray();
        String err;
        try {
            // Both add methods return null on success or a message for the player; any other
            // exception becomes a generic message.
            err = u.kind.equals("skin") ? addSkin(p, data, u.slim) : addModel(p, data);
        } catch (Exception ex) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: avatar upload failed", ex);
            err = "the server could not read that file";
        }
        if (err != null) toast(p, "✖ " + err, false);
        // Sent on success and on failure alike, so the client's view of its slots is always
        // refreshed.
        sendMe(p);
    }

    // ─────────── validation + storage ───────────

    private static String addSkin(ServerPlayer p, byte[] png, boolean slim) throws IOException {
        // Only the PNG header is read; the image data is not decoded here.
        int[] wh = pngSize(png);
        if (wh == null) return "that is not a .png image";
        // The width must equal the height, lie in 64..1024 and be a power of two: 256 passes,
        // while 96 (bit count 2) and 2048 fail. A negative width read from the header fails the <
        // 64 test.
        if (wh[0] != wh[1] || wh[0] < 64 || wh[0] > MAX_SKIN_PX || Integer.bitCount(wh[0]) != 1)
            return "a skin must be square: 64, 128, 256, 512 or 1024 px (this one is " + wh[0] + "×" + wh[1] + ")";
        // store reuses an existing file with the same content but returns a fresh Part, so slim
        // and at belong to this upload only.
        Part part = store(png, "png"); part.slim = slim;
        Entry e = entry(p);
        boolean auto = canApprove(p);
        // An approver's upload replaces the live skin and clears any pending one; anyone else only
        // overwrites their pending slot and keeps showing the live skin. A replaced part's file
        // stays on disk until a later tidy call finds it unreferenced.
        if (auto) { e.skin = part; e.skinPending = null; } else e.skinPending = part;
        save();
        afterUpload(p, e, "skin", auto);
        return null;
    }

    private static String addModel(ServerPlayer p, byte[] json) throws IOException {
        JsonObject clean;
        // The bytes are parsed as UTF-8 JSON and must form an object. Messages from sanitize's
        // IllegalArgumentException go to the player unchanged; any other error gets a generic
        // message.
        try { clean = sanitize(JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject()); }
        catch (IllegalArgumentException ex) { return ex.getMessage(); }
        catch (Exception ex) { return "that model could not be read"; }
        // Stores the rebuilt model, not the upload, so the hash names the sanitized content; two
        // uploads that clean up to the same JSON share one file.
        Part part = store(new Gson().toJson(clean).getBytes(StandardCharsets.UTF_8), "json");
        Entry e = entry(p);
        boolean auto = canApprove(p);
        if (auto) { e.model = part; e.modelPending = null; } else e.modelPending = part;
        save();
        afterUpload(p, e, "model", auto);
        return null;
    }

    /**
     * An auto-approved upload changes what others see, so the map is invalidated; a pending upload
     * instead alerts every other online approver.
     */
    private static void afterUpload(ServerPlayer p, Entry e, String what, boolean auto) {
        toast(p, auto ? "Your HD " + what + " is on ✓" : "HD " + what + " sent for approval ✓", true);
        if (auto) { lastMap = ""; return; }
        for (ServerPlayer o : server.getPlayerList().getPlayers())
            if (o != p && canApprove(o))
                o.sendSystemMessage(Component.literal("✦ New HD " + what + " waiting for approval: ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(e.name).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal("  (ESC → ☺ HD Avatar)").withStyle(ChatFormatting.GRAY)));
    }

    /**
     * The file name is the content hash, so an existing file already holds these bytes and is not
     * rewritten.
     */
    private static Part store(byte[] data, String ext) throws IOException {
        String hash = hash(data);
        Path f = dir().resolve(hash + "." + ext);
        Files.createDirectories(f.getParent());
        if (!Files.exists(f)) Files.write(f, data);
        Part part = new Part(); part.hash = hash; part.bytes = data.length; part.at = System.currentTimeMillis();
        return part;
    }

    /**
     * Hex of the first 10 bytes of the SHA-1 digest, which gives the 20-character names that HASH
     * accepts. Each byte is formatted as two lowercase digits, so a byte of -1 becomes ff.
     */
    static String hash(byte[] data) {
        try { byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** PNG width/height from the IHDR chunk, or null if it isn't a PNG. */
    static int[] pngSize(byte[] data) {
        // 33 bytes is the smallest span that holds the signature, the IHDR length and type, its 13
        // data bytes and the CRC.
        if (data.length < 33) return null;
        int[] sig = { 137, 80, 78, 71, 13, 10, 26, 10 };
        // The first eight bytes must match the fixed PNG signature.
        for (int i = 0; i < 8; i++) if ((data[i] & 0xFF) != sig[i]) return null;
        // bytes 8..11 = IHDR length, 12..15 = "IHDR"
        if (!(data[12] == 'I' && data[13] == 'H' && data[14] == 'D' && data[15] == 'R')) return null;
        // Width and height are big-endian 32-bit ints at bytes 16..19 and 20..23, and masking each
        // byte with 0xFF stops sign extension. A value with the top bit set comes out negative.
        int w = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16) | ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int h = ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16) | ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
        return new int[] { w, h };
    }

    // ─────────── model sanitizing ───────────

    /**
     * Rebuilds the model into a known-good shape: numbers are clamped, names cleaned, bad
     * parent/attach values reset and cubes with a dangling bone or no faces dropped. A model
     * that breaks the hard limits is rejected with an IllegalArgumentException whose message
     * is shown to the player. Returns the cleaned object.
     */
    static JsonObject sanitize(JsonObject in) {
        // Builds a new object field by field, so any key not copied below is dropped.
        JsonObject out = new JsonObject();
        out.addProperty("v", 1);
        // The texture size defaults to 64 and is clamped to 1..4096.
        float tw = clamp(num(in, "tw", 64), 1, 4096), th = clamp(num(in, "th", 64), 1, 4096);
        out.addProperty("tw", tw); out.addProperty("th", th);

        String tex = in.has("tex") ? in.get("tex").getAsString() : "";
        // Malformed Base64 is reported as a missing texture; a decodable value that isn't a PNG
        // fails the check below.
        byte[] png; try { png = Base64.getDecoder().decode(tex); } catch (Exception e) { throw new IllegalArgumentException("the model has no texture"); }
        int[] wh = pngSize(png);
        if (wh == null) throw new IllegalArgumentException("the model texture must be a .png");
        if (wh[0] > MAX_MODEL_TEX || wh[1] > MAX_MODEL_TEX || wh[0] < 1 || wh[1] < 1)
            throw new IllegalArgumentException("the model texture may be at most " + MAX_MODEL_TEX + "×" + MAX_MODEL_TEX + " px");
        // Re-encoded from the decoded bytes, so the stored string encodes exactly the bytes that
        // were checked.
        out.addProperty("tex", Base64.getEncoder().encodeToString(png));

        JsonArray bonesIn = in.getAsJsonArray("bones");
        JsonArray bones = new JsonArray();
        // The size limits are checked on the input arrays before any element is read.
        if (bonesIn == null || bonesIn.isEmpty()) throw new IllegalArgumentException("the model has no groups");
        if (bonesIn.size() > MAX_BONES) throw new IllegalArgumentException("too many groups (max " + MAX_BONES + ")");
        for (int i = 0; i < bonesIn.size(); i++) {
            JsonObject b = bonesIn.get(i).getAsJsonObject();
            JsonObject o = new JsonObject();
            // Names keep only letters, digits, underscore, dot and hyphen and are cut to 32
            // characters; a missing name becomes g plus the index, such as g3.
            String n = b.has("n") ? b.get("n").getAsString().replaceAll("[^A-Za-z0-9_.-]", "") : ("g" + i);
            o.addProperty("n", n.length() > 32 ? n.substring(0, 32) : n);
            int parent = b.has("p") ? b.get("p").getAsInt() : -1;          // FLAT: parent
            // A parent must point to an earlier bone, which keeps the flat array ordered and free
            // of cycles: at index 3, p = 5 or p = 3 becomes -1, a root.
            o.addProperty("p", (parent >= 0 && parent < i) ? parent : -1);  //       ALWAYS first
            String attach = b.has("a") ? b.get("a").getAsString() : "body";
            o.addProperty("a", ATTACH.contains(attach) ? attach : "body");
            // Origins are clamped per axis to ±256 and rotations to ±360, and missing or short
            // arrays are padded with 0.
            o.add("o", vec(b, "o", 256));   // rest origin
            o.add("r", vec(b, "r", 360));   // rest rotation, degrees
            // ph is true only when the key is present and true.
            o.addProperty("ph", b.has("ph") && b.get("ph").getAsBoolean());
            bones.add(o);
        }
        out.add("bones", bones);

        JsonArray cubesIn = in.getAsJsonArray("cubes");
        JsonArray cubes = new JsonArray();
        if (cubesIn == null || cubesIn.isEmpty()) throw new IllegalArgumentException("the model has no cubes");
        if (cubesIn.size() > MAX_CUBES) throw new IllegalArgumentException("too many cubes (max " + MAX_CUBES + ")");
        for (JsonElement el : cubesIn) {
            JsonObject c = el.getAsJsonObject();
            JsonObject o = new JsonObject();
            // A cube without b makes get return null and throw, which rejects the whole model with
            // the generic message; a b that is out of range only skips that cube.
            int bone = c.get("b").getAsInt();
            if (bone < 0 || bone >= bones.size()) continue;   // dangling ref: drop, don't crash
            o.addProperty("b", bone);
            JsonArray f = vec(c, "f", 256), t = vec(c, "t", 256);
            // The extent per axis is checked after both corners are clamped to ±256: f = -100 with
            // t = 40 gives 140 and rejects the model, whichever corner comes first.
            for (int k = 0; k < 3; k++)
                if (t.get(k).getAsFloat() - f.get(k).getAsFloat() > 128 || f.get(k).getAsFloat() - t.get(k).getAsFloat() > 128)
                    throw new IllegalArgumentException("a cube is too big (max 128 px)");
            o.add("f", f); o.add("t", t);
            o.add("o", vec(c, "o", 256));           // cube pivot
            o.add("r", vec(c, "r", 360));           // cube rotation
            JsonObject fcIn = c.getAsJsonObject("fc");
            JsonObject fc = new JsonObject();
            // Only the six known directions are read. Each face needs at least four numbers,
            // clamped to ±4096; a face with fewer makes get throw and rejects the model.
            if (fcIn != null) for (String d : DIRS) {
                if (!fcIn.has(d)) continue;
                JsonArray f2 = fcIn.getAsJsonArray(d);
                JsonArray q = new JsonArray();
                for (int k = 0; k < 4; k++) q.add(clamp(f2.get(k).getAsFloat(), -4096, 4096));
                int rot = f2.size() > 4 ? f2.get(4).getAsInt() : 0;
                // The rotation is truncated to a multiple of 90 and wrapped into 0..270: 45 → 0,
                // 450 → 90, and -90 → (-1 % 4 + 4) % 4 = 3 → 270.
                q.add(((rot / 90) % 4 + 4) % 4 * 90);   // face rotation: 0/90/180/270
                fc.add(d, q);
            }
            if (fc.isEmpty()) continue; // textured models only — a cube with no faces has nothing to paint
            o.add("fc", fc);
            cubes.add(o);
        }
        // Rejects the model when every cube was dropped, even if the input had cubes.
        if (cubes.isEmpty()) throw new IllegalArgumentException("the model has no textured cubes");
        out.add("cubes", cubes);
        return out;
    }

    /**
     * A value that isn't a number makes Gson throw, which aborts sanitize.
     */
    private static float num(JsonObject o, String k, float def) { return o.has(k) ? o.get(k).getAsFloat() : def; }
    /**
     * NaN would pass through Math.max and Math.min unchanged, so it is mapped to 0 first;
     * infinities are clamped to the bounds.
     */
    private static float clamp(float v, float lo, float hi) { if (Float.isNaN(v)) return 0; return Math.max(lo, Math.min(hi, v)); }
    /**
     * Always returns three numbers, each clamped to ±lim, with 0 for missing elements; extra
     * elements are ignored.
     */
    private static JsonArray vec(JsonObject o, String k, float lim) {
        JsonArray a = o.has(k) ? o.getAsJsonArray(k) : null;
        JsonArray out = new JsonArray();
        for (int i = 0; i < 3; i++) out.add(a != null && a.size() > i ? clamp(a.get(i).getAsFloat(), -lim, lim) : 0);
        return out;
    }

    // ─────────── C2S commands (from the ESC-menu tab) ───────────

    public static void action(ServerPlayer p, String cmd) {
        // Commands are colon-separated: open, get:hash, slim:0 or 1, remove:skin or model,
        // approve:uuid:kind and reject:uuid:kind. Unknown commands are ignored.
        if (server == null) return;
        String[] w = cmd.split(":");
        switch (w[0]) {
            case "open" -> sendMe(p);
            // get only queues the file; the tick pump sends it, after queueSend has checked that
            // the player may see it.
            case "get" -> { if (w.length > 1) queueSend(p, w[1]); }
            case "slim" -> {
                Entry e = entries.get(p.getUUID().toString());
                if (e == null || w.length < 2) return;
                // Anything other than 1 means classic arms. The flag goes to both the live and the
                // pending skin, so a later approval keeps the choice.
                boolean slim = w[1].equals("1");
                if (e.skin != null) e.skin.slim = slim;
                if (e.skinPending != null) e.skinPending.slim = slim;
                save(); lastMap = ""; sendMe(p);
            }
            case "remove" -> {
                Entry e = entries.get(p.getUUID().toString());
                if (e == null || w.length < 2) return;
                // Any second word other than skin clears the model slots.
                if (w[1].equals("skin")) { e.skin = null; e.skinPending = null; } else { e.model = null; e.modelPending = null; }
                // tidy drops the entry once all four slots are empty and deletes files that no
                // entry still uses.
                tidy(e); save(); lastMap = "";
                toast(p, "Removed", true); sendMe(p);
            }
            case "approve", "reject" -> {
                // Only approvers may act, and the command needs the target UUID and the kind; any
                // kind other than skin means model.
                if (!canApprove(p) || w.length < 3) return;
                Entry e = entries.get(w[1]);
                if (e == null) return;
                boolean ok = w[0].equals("approve"), skin = w[2].equals("skin");
                Part pend = skin ? e.skinPending : e.modelPending;
                if (pend == null) return;
                // The pending slot is cleared either way; only approval moves it into the live
                // slot. The replaced or rejected file is then deleted by tidy unless another slot
                // still points to it.
                if (skin) { if (ok) e.skin = pend; e.skinPending = null; }
                else { if (ok) e.model = pend; e.modelPending = null; }
                tidy(e); save(); lastMap = "";
                toast(p, (ok ? "Approved " : "Rejected ") + e.name + "'s HD " + (skin ? "skin" : "model"), true);
                sendMe(p);
                // The uploader is told only when online and not the approver, who has already had
                // a toast.
                ServerPlayer up = server.getPlayerList().getPlayer(UUID.fromString(e.uuid));
                if (up != null && up != p) {
                    up.sendSystemMessage(Component.literal("✦ Your HD " + (skin ? "skin" : "model") + " was "
                            + (ok ? "approved" : "rejected") + " by " + p.getGameProfile().name())
                            .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
                    sendMe(up);
                }
            }
            default -> { }
        }
    }

    private static void tidy(Entry e) {
        // The entry is removed first, so its own parts no longer count as used below.
        if (e.skin == null && e.model == null && e.skinPending == null && e.modelPending == null) entries.remove(e.uuid);
        // Hashes are collected from every entry, so a file shared by two players stays while
        // either of them uses it.
        Set<String> used = new HashSet<>();
        for (Entry x : entries.values())
            for (Part pt : new Part[] { x.skin, x.model, x.skinPending, x.modelPending })
                if (pt != null) used.add(pt.hash);
        // Delete stored files that no entry references any more.
        try (Stream<Path> s = Files.list(dir())) {
            // Files match when a 20-character hash comes before the first dot; index.json and its
            // temp file have their dot at position 5 and are skipped. Listing and delete errors
            // are ignored, and leftovers are caught by a later call.
            s.forEach(f -> { String n = f.getFileName().toString(); int dot = n.indexOf('.');
                if (dot == 20 && HASH.matcher(n.substring(0, dot)).matches() && !used.contains(n.substring(0, dot)))
                    try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
        } catch (IOException ignored) {}
    }

    /**
     * Sends a short status message to the client as JSON {ok, msg} under the av_toast key.
     */
    private static void toast(ServerPlayer p, String text, boolean ok) {
        JsonObject o = new JsonObject(); o.addProperty("ok", ok); o.addProperty("msg", text);
        Gacha.send(p, "av_toast", o.toString());
    }

    // ─────────── S2C: my data ───────────

    static void sendMe(ServerPlayer p) {
        // Status sent on open and after every change: the player's flags and limits, their own
        // four slots and, for approvers, the full pending list.
        JsonObject o = new JsonObject();
        o.addProperty("premium", premium(p));
        o.addProperty("canApprove", canApprove(p));
        o.addProperty("maxSkin", MAX_SKIN_PX);
        o.addProperty("maxTex", MAX_MODEL_TEX);
        o.addProperty("maxCubes", MAX_CUBES);
        Entry e = entries.get(p.getUUID().toString());
        if (e != null) {
            if (e.skin != null) o.add("skin", part(e.skin));
            if (e.skinPending != null) o.add("skinPending", part(e.skinPending));
            if (e.model != null) o.add("model", part(e.model));
            if (e.modelPending != null) o.add("modelPending", part(e.modelPending));
        }
        if (canApprove(p)) {
            JsonArray arr = new JsonArray();
            for (Entry x : entries.values())
                for (int k = 0; k < 2; k++) {
                    // k = 0 reads the pending skin and k = 1 the pending model, so each player can
                    // add two rows.
                    Part pt = k == 0 ? x.skinPending : x.modelPending;
                    if (pt == null) continue;
                    JsonObject j = part(pt);
                    j.addProperty("uuid", x.uuid); j.addProperty("name", x.name);
                    j.addProperty("kind", k == 0 ? "skin" : "model");
                    // For previews each pending row carries the uploader's other approved part: a
                    // pending skin gets the live model hash, and a pending model gets the live
                    // skin hash and its slim flag.
                    if (k == 0 && x.model != null) j.addProperty("with", x.model.hash);          // approved model, for preview
                    if (k == 1 && x.skin != null) { j.addProperty("with", x.skin.hash); j.addProperty("withSlim", x.skin.slim); }
                    arr.add(j);
                }
            o.add("pending", arr);
        }
        Gacha.send(p, "av_me", o.toString());
    }

    private static JsonObject part(Part p) {
        JsonObject o = new JsonObject();
        // Serializes a Part's four fields for the client.
        o.addProperty("hash", p.hash); o.addProperty("bytes", p.bytes); o.addProperty("slim", p.slim); o.addProperty("at", p.at);
        return o;
    }

    // ─────────── world-sync: who has an avatar (broadcast, tiny) ───────────

    private static String mapJson() {
        // Lists only online players who have an approved skin or model and pass premium; pending
        // parts never appear, and the order follows the server's player list.
        JsonArray arr = new JsonArray();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Entry e = entries.get(p.getUUID().toString());
            if (e == null || (e.skin == null && e.model == null)) continue;
            if (!premium(p)) continue;   // without an active pass the HD avatar is off
            JsonObject j = new JsonObject(); j.addProperty("uuid", e.uuid);
            if (e.skin != null) { j.addProperty("skin", e.skin.hash); j.addProperty("slim", e.skin.slim); j.addProperty("skinBytes", e.skin.bytes); }
            if (e.model != null) { j.addProperty("model", e.model.hash); j.addProperty("modelBytes", e.model.bytes); }
            arr.add(j);
        }
        return arr.toString();
    }

    private static void broadcastIfChanged() {
        // The map is rebuilt on each call, and comparing its text with the last one sent is the
        // whole change test.
        String m = mapJson();
        if (m.equals(lastMap)) return;
        lastMap = m;
        // The array text is parsed back so it can be embedded under list.
        JsonObject o = new JsonObject(); o.add("list", JsonParser.parseString(m));
        String s = o.toString();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) Gacha.send(p, "av_map", s);
    }

    // ─────────── S2C: file transfer (any size, via custom payload) ───────────

    private static final class Send { String hash; byte[] data; int next; int total; }
    /**
     * Maps a player UUID to the files waiting to be sent to that player, oldest first; each Send
     * tracks its next chunk index.
     */
    private static final Map<UUID, ArrayDeque<Send>> SENDS = new HashMap<>();

    /**
     * Approved art is visible to everyone, and a pending part only to its uploader or an approver.
     * Each request scans all entries.
     */
    private static boolean maySee(ServerPlayer p, String hash) {
        for (Entry e : entries.values()) {
            boolean mine = e.uuid.equals(p.getUUID().toString());
            for (Part pt : new Part[] { e.skin, e.model })
                if (pt != null && pt.hash.equals(hash)) return true;                       // everyone gets APPROVED art
            for (Part pt : new Part[] { e.skinPending, e.modelPending })
                if (pt != null && pt.hash.equals(hash) && (mine || canApprove(p))) return true;
        }
        return false;
    }

    private static void queueSend(ServerPlayer p, String hash) {
        // The pattern is checked first, so a string from the client reaches a path only when it is
        // a plain hash.
        if (!HASH.matcher(hash).matches() || !maySee(p, hash)) return;
        ArrayDeque<Send> q = SENDS.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        // A repeat request for a hash already queued is ignored, as is any request while 32 files
        // are waiting.
        for (Send s : q) if (s.hash.equals(hash)) return;     // already in flight
        if (q.size() >= 32) return;   // cap the queue per player
        byte[] data = null;
        // png is tried before json and the first existing file wins; a read error leaves data
        // null, so nothing is queued.
        for (String ext : new String[] { "png", "json" }) {
            Path f = dir().resolve(hash + "." + ext);
            if (Files.exists(f)) { try { data = Files.readAllBytes(f); } catch (IOException ignored) {} break; }
        }
        if (data == null) return;   // nothing readable on disk → nothing to queue
        Send s = new Send();
        s.hash = hash; s.data = data;
        // The chunk count rounds up: 50000 bytes → (50000 + 23999) / 24000 = 3 chunks of 24000,
        // 24000 and 2000. An empty file still counts as one empty chunk.
        s.total = Math.max(1, (data.length + 24000 - 1) / 24000);
        q.add(s);
    }

    /** Trickle every queued file out, a few chunks per player per tick. */
    private static void pumpSends() {
        if (SENDS.isEmpty()) return;
        Iterator<Map.Entry<UUID, ArrayDeque<Send>>> it = SENDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<Send>> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            ArrayDeque<Send> q = e.getValue();
            // A queue is dropped when its player is offline, the queue has drained, or the client
            // can't take the payload; a later get recreates it.
            if (p == null || q.isEmpty() || !ServerPlayNetworking.canSend(p, AvatarDataPayload.TYPE)) { it.remove(); continue; }
            // Continues the file at the head of the queue; if that file finishes and budget
            // remains, the next file starts in the same tick.
            for (int n = 0; n < 2 && !q.isEmpty(); n++) {   // at most 2 chunks per player per tick
                Send s = q.peek();
                // Chunk i covers bytes i × 24000 onward, up to 24000 bytes and cut at the file
                // end: chunk 2 of a 50000-byte file is bytes 48000..50000.
                int from = s.next * 24000;
                int to = Math.min(s.data.length, from + 24000);
                ServerPlayNetworking.send(p, new AvatarDataPayload(s.hash, s.next, s.total, Arrays.copyOfRange(s.data, from, to)));
                // A file leaves the queue only after its last chunk has been sent.
                if (++s.next >= s.total) q.poll();
            }
        }
    }
}
