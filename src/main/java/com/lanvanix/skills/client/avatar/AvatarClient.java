/*
 * Keeps the client's record of which skin and model hash each player wears. Missing files are
 * fetched from the server in numbered parts, checked against their hash, and cached on disk or in
 * memory. They are turned into registered textures and parsed models on demand. receive fills the
 * player map and calls need for each hash, and data reassembles the parts and writes the cache.
 * skinTexture and model read through bytes, memoize what they build, and record failures in
 * BROKEN. skinFor and modelFor let rendering swap in these assets, with the preview fields
 * overriding the local player. Uploads are queued by upload and drained each tick by pumpUpload,
 * and all state is static and cleared on disconnect except LOCAL.
 */
package com.lanvanix.skills.client.avatar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.avatar.AvatarDataPayload;
import com.lanvanix.skills.avatar.AvatarUploadPayload;
import com.lanvanix.skills.client.gacha.ClientGacha;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * HD Avatar · client side.
 *
 * Any state that references a file (who wears what skin and model) carries only its hash
 * (20 hex characters). The client checks its local cache at ziellskills/avatars/ first.
 * If the file is there, nothing moves. If it is missing, a single request goes up and the
 * server sends it back in parts.
 */
public final class AvatarClient {
    /** Skin and model hashes worn by a player. */
    public record Info(String skin, boolean slim, String model) {
    }

    /**
     * Player UUID to worn hashes; the whole map is replaced by each av_map message.
     */
    private static final Map<UUID, Info> MAP = new HashMap<>();

    /** Hash to registered texture. */
    private static final Map<String, Identifier> SKINS = new HashMap<>();
    /**
     * Parsed models by key; MODEL_TEX holds the texture registered from each model's own png bytes
     * under the same key.
     */
    private static final Map<String, AvatarModel> MODELS = new HashMap<>();
    private static final Map<String, Identifier> MODEL_TEX = new HashMap<>();

    /** In-memory copies, used when the disk cache can't be written or set through putLocal. */
    private static final Map<String, byte[]> LOCAL = new HashMap<>();

    /** Keys that failed to load (not square, broken JSON), so they aren't retried every frame. */
    private static final Set<String> BROKEN = new HashSet<>();

    /** Hashes already requested, so each is asked for only once. */
    private static final Set<String> ASKED = new HashSet<>();

    /**
     * Partial downloads by hash, with NEXT holding the part index expected next; both entries are
     * created on part 0 and removed together on completion or a gap.
     */
    private static final Map<String, ByteArrayOutputStream> INCOMING = new HashMap<>();
    private static final Map<String, Integer> NEXT = new HashMap<>();

    /**
     * Per-entity-id simulation state, created lazily by sim and pruned by the tick handler in
     * init.
     */
    private static final Map<Integer, AvatarModel.Sim> SIMS = new HashMap<>();

    /** Preview overrides applied to the local player. */
    public static boolean preview;
    /**
     * Keys used by skinFor and modelFor while preview is on for the local player; an empty pvModel
     * means no model at all.
     */
    public static String pvSkin;
    public static String pvModel;
    public static boolean pvSlim;
    /**
     * Last av_me payload; null again after disconnect.
     */
    public static JsonObject me;

    /**
     * Pending upload pieces; uploadTotal and uploadSent feed uploadProgress.
     */
    private static final ArrayDeque<Piece> UPLOAD = new ArrayDeque<>();
    private static int uploadTotal;
    private static int uploadSent;

    private AvatarClient() {
    }

    public static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("ziellskills").resolve("avatars");
    }

    public static void init() {
        // Data payloads go to data; disconnect runs reset on the client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(AvatarDataPayload.TYPE, (pk, ctx) -> data(pk));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(AvatarClient::reset));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            pumpUpload();
            // Every 600 game ticks, sims whose seen time is older than 60000 ms are dropped, so
            // entities no longer rendered don't keep state.
            if (mc.level != null && mc.level.getGameTime() % 600 == 0)
                SIMS.values().removeIf(s -> System.currentTimeMillis() - s.seen > 60_000);
        });
    }

    /**
     * Textures are released from the texture manager before the maps are cleared; LOCAL is not
     * cleared, so putLocal assets survive a disconnect.
     */
    private static void reset() {
        MAP.clear();
        ASKED.clear();
        INCOMING.clear();
        NEXT.clear();
        SIMS.clear();
        UPLOAD.clear();
        me = null;
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (Identifier id : SKINS.values())
            tm.release(id);
        for (Identifier id : MODEL_TEX.values())
            tm.release(id);
        SKINS.clear();
        MODEL_TEX.clear();
        MODELS.clear();
        BROKEN.clear();
    }

    // ---- State ----------------------------------------------------

    public static void receive(String kind, JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        switch (kind) {
            case "av_map" -> {
                // Entries with a malformed UUID throw IllegalArgumentException and are skipped
                // without stopping the loop; each present hash is handed to need.
                MAP.clear();
                for (var e : o.getAsJsonArray("list")) {
                    JsonObject j = e.getAsJsonObject();
                    try {
                        UUID id = UUID.fromString(j.get("uuid").getAsString());
                        String skin = j.has("skin") ? j.get("skin").getAsString() : null;
                        String model = j.has("model") ? j.get("model").getAsString() : null;
                        MAP.put(id, new Info(
                                skin,
                                j.has("slim") && j.get("slim").getAsBoolean(),
                                model));
                        if (skin != null)
                            need(skin, "png");
                        if (model != null)
                            need(model, "json");
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            case "av_me" -> {
                me = o;
                // The open AvatarScreen is refreshed so it shows the new data.
                if (mc.gui.screen() instanceof AvatarScreen s)
                    s.refresh();
            }
            case "av_toast" -> {
                // Shown inside AvatarScreen when it is open, otherwise as an overlay message; a
                // missing msg becomes an empty text.
                boolean ok = o.has("ok") && o.get("ok").getAsBoolean();
                String msg = o.has("msg") ? o.get("msg").getAsString() : "";
                if (mc.gui.screen() instanceof AvatarScreen s)
                    s.toast(msg, ok);
                else if (mc.player != null)
                    mc.player.sendOverlayMessage(Component.literal("✦ " + msg));
            }
        }
    }

    // ---- Cache --------------------------------------------------

    static boolean isHash(String k) {
        // Exactly 20 lowercase hex characters, the length hash produces; other keys never reach
        // the disk cache or the network.
        return k != null && k.matches("[0-9a-f]{20}");
    }

    private static Path file(String hash, String ext) {
        return dir().resolve(hash + "." + ext);
    }

    /** Check the cache. If it is not there, ask the server once. */
    public static void need(String hash, String ext) {
        // Skipped when the key isn't a hash, the file with this extension exists, a download is
        // running, or ASKED already holds it; ASKED.add returns false on a repeat, so calls every
        // frame still send a single request until a failure or reset clears it.
        if (!isHash(hash) || Files.exists(file(hash, ext)) || INCOMING.containsKey(hash) || !ASKED.add(hash))
            return;
        ClientGacha.send("av:get:" + hash);
    }

    /** Number of parts received so far; -1 when not downloading. */
    public static float progress(String hash) {
        // A count of received parts, not a fraction: after parts 0 and 1 arrive this returns 2.
        Integer n = NEXT.get(hash);
        return n == null ? -1f : n;
    }

    private static void data(AvatarDataPayload pl) {
        String h = pl.meta();
        if (!isHash(h))
            return;
        // Part 0 always starts a fresh buffer, discarding any earlier partial download of the same
        // hash.
        if (pl.part() == 0) {
            INCOMING.put(h, new ByteArrayOutputStream());
            NEXT.put(h, 0);
        }
        ByteArrayOutputStream buf = INCOMING.get(h);
        // A part without a started buffer or out of order drops the download and clears ASKED so
        // the next need asks again.
        if (buf == null || pl.part() != NEXT.get(h)) {
            INCOMING.remove(h);
            NEXT.remove(h);
            ASKED.remove(h);
            return;
        }
        buf.writeBytes(pl.data());
        NEXT.put(h, pl.part() + 1);
        // With total 3, parts 0 and 1 return here; part 2 gives 3, not below 3, and finishes.
        if (pl.part() + 1 < pl.total())
            return;
        INCOMING.remove(h);
        NEXT.remove(h);
        byte[] b = buf.toByteArray();
        // Content that doesn't hash to its name is discarded and may be requested again.
        if (!h.equals(hash(b))) {
            ASKED.remove(h);
            return;
        }
        // PNG header check; any other content is stored as json, so the file extension follows the
        // bytes, not the request.
        boolean png = b.length > 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P';
        try {
            Files.createDirectories(dir());
            // Written to a .part file first and then moved, so a half-written file never sits
            // under the name bytes reads.
            Path tmp = dir().resolve(h + ".part");
            Files.write(tmp, b);
            Files.move(tmp, file(h, png ? "png" : "json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // If the disk write fails the bytes stay in memory, which bytes checks first.
            LOCAL.put(h, b);
        }
        // Clearing BROKEN lets the next skinTexture or model call try the new bytes.
        BROKEN.remove(h);
    }

    /** First 10 bytes of the SHA-1, as 20 hex characters. */
    public static String hash(byte[] data) {
        try {
            // The 20-byte digest is cut to its first 10 bytes, each written as two lowercase hex
            // digits, giving 20 characters as isHash expects.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++)
                sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Bytes from memory or the disk cache; missing or corrupt files are requested. */
    private static byte[] bytes(String key, String ext) {
        // LOCAL is checked first, so putLocal keys, which need not be hashes, and memory fallbacks
        // win over disk.
        byte[] b = LOCAL.get(key);
        if (b != null)
            return b;
        if (!isHash(key))
            return null;
        Path f = file(key, ext);
        if (!Files.exists(f)) {
            need(key, ext);
            return null;
        }
        try {
            b = Files.readAllBytes(f);
            // Cache files are re-hashed on each read; on mismatch the file is deleted and ASKED
            // cleared so need sends a fresh request.
            if (!key.equals(hash(b))) {
                // broken cache, discard and ask again.
                Files.deleteIfExists(f);
                ASKED.remove(key);
                need(key, ext);
                return null;
            }
            return b;
        } catch (Exception e) {
            // Read errors return null without marking BROKEN, so the next call tries again.
            return null;
        }
    }

    // ---- Local assets ----------------------------------------

    /** Stores bytes in memory and drops textures and models built from the old ones. */
    public static void putLocal(String key, byte[] data) {
        // Cached textures and models built from the old bytes are dropped so the next lookup
        // rebuilds them.
        LOCAL.put(key, data);
        BROKEN.remove(key);
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        Identifier id = SKINS.remove(key);
        if (id != null)
            tm.release(id);
        id = MODEL_TEX.remove(key);
        if (id != null)
            tm.release(id);
        MODELS.remove(key);
    }

    // ---- Textures and models --------------------------

    public static Identifier skinTexture(String key) {
        // Keys in BROKEN return null at once until putLocal, data or reset clears them.
        if (key == null || key.isEmpty() || BROKEN.contains(key))
            return null;
        Identifier id = SKINS.get(key);
        if (id != null)
            return id;
        byte[] b = bytes(key, "png");
        if (b == null)
            return null;
        try {
            NativeImage img = NativeImage.read(b);
            int w = img.getWidth();
            // Only square images at least 64 wide are accepted; s scales the 64-pixel layout, so a
            // 128-pixel skin gives s = 2.
            if (w != img.getHeight() || w < 64) {
                img.close();
                BROKEN.add(key);
                return null;
            }
            int s = w / 64;
            // base layer areas are forced opaque
            opaque(img, 0, 0, 32 * s, 16 * s);
            opaque(img, 0, 16 * s, 64 * s, 32 * s);
            opaque(img, 16 * s, 48 * s, 48 * s, 64 * s);
            // Characters outside a-z, 0-9 and underscore become underscores so non-hash local keys
            // still form a valid path.
            id = Identifier.fromNamespaceAndPath("ziellskills", "avatar/skin_" + key.replaceAll("[^a-z0-9_]", "_"));
            DynamicTexture tex = new DynamicTexture(() -> "lanvanix_avatar_skin", img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            tex.upload();
            // Cached so each key's image is decoded and uploaded once.
            SKINS.put(key, id);
            return id;
        } catch (Exception e) {
            BROKEN.add(key);
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not load HD skin " + key, e);
            return null;
        }
    }

    /**
     * ORing 0xFF000000 sets the alpha byte to full and keeps the colour bytes.
     */
    private static void opaque(NativeImage img, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                img.setPixel(x, y, img.getPixel(x, y) | 0xFF000000);
    }

    public static AvatarModel model(String key) {
        if (key == null || key.isEmpty() || BROKEN.contains(key))
            return null;
        AvatarModel m = MODELS.get(key);
        if (m != null)
            return m;
        byte[] b = bytes(key, "json");
        if (b == null)
            return null;
        try {
            // Bytes are parsed as UTF-8 JSON; any parse or model construction error marks the key
            // broken.
            m = new AvatarModel(JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject());
            MODELS.put(key, m);
            return m;
        } catch (Exception e) {
            BROKEN.add(key);
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not load HD model " + key, e);
            return null;
        }
    }

    /**
     * No null or BROKEN check here; AvatarLayer calls it only after model succeeds, and a failure
     * marks the key broken so model returns null from then on.
     */
    public static Identifier modelTexture(String key, AvatarModel m) {
        Identifier id = MODEL_TEX.get(key);
        if (id != null)
            return id;
        try {
            NativeImage img = NativeImage.read(m.png);
            id = Identifier.fromNamespaceAndPath("ziellskills", "avatar/model_" + key.replaceAll("[^a-z0-9_]", "_"));
            DynamicTexture tex = new DynamicTexture(() -> "lanvanix_avatar_model", img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            tex.upload();
            MODEL_TEX.put(key, id);
            return id;
        } catch (Exception e) {
            BROKEN.add(key);
            return null;
        }
    }

    // ---- Substitute ----------------------------------------------

    public static AvatarModel.Sim sim(int entityId) {
        // Created on first use per entity id and kept until tick pruning or reset.
        return SIMS.computeIfAbsent(entityId, k -> new AvatarModel.Sim());
    }

    private static boolean previewing(AbstractClientPlayer p) {
        // Preview applies only to the local player.
        return preview && p == Minecraft.getInstance().player;
    }

    /** Skin to use instead of the base one. Null means keep the base skin. */
    public static PlayerSkin skinFor(AbstractClientPlayer p, PlayerSkin base) {
        // Null keeps the base skin; only the texture and model type change, while cape, elytra and
        // secure are copied from base.
        if (base == null)
            return null;
        String key;
        boolean slim;
        if (previewing(p) && pvSkin != null) {
            key = pvSkin;
            slim = pvSlim;
        } else {
            Info i = MAP.get(p.getUUID());
            if (i == null || i.skin == null)
                return null;
            key = i.skin;
            slim = i.slim;
        }
        Identifier id = skinTexture(key);
        if (id == null)
            return null;
        return new PlayerSkin(
                new ClientAsset.ResourceTexture(id, id),
                base.cape(), base.elytra(),
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                base.secure());
    }

    public static String modelFor(Entity e) {
        if (e instanceof AbstractClientPlayer p) {
            // An empty pvModel forces no model even when MAP has one; a null pvModel falls through
            // to MAP.
            if (previewing(p) && pvModel != null)
                return pvModel.isEmpty() ? null : pvModel;
            Info i = MAP.get(p.getUUID());
            return i == null ? null : i.model;
        }
        return null;
    }

    public static Info info(UUID id) {
        return MAP.get(id);
    }

    // ---- Send (Chunks) ----------------------------------------------

    private record Piece(String meta, int part, int total, byte[] data) {
    }

    /** Queues a skin or model upload in chunks. Returns null when started, otherwise the reason for failure. */
    public static String upload(String kind, byte[] all, boolean slim) {
        // One upload at a time, and only when the server accepts the upload payload.
        if (!UPLOAD.isEmpty())
            return "Wait for the current upload to finish";
        if (!ClientPlayNetworking.canSend(AvatarUploadPayload.TYPE))
            return "This server doesn't have HD Avatar yet";
        // Meta is "skin|slim", "skin|wide" or "model".
        String meta = kind.equals("skin") ? "skin|" + (slim ? "slim" : "wide") : "model";
        int chunk = 24000;
        // Ceiling division: 50000 bytes gives 3 pieces of 24000, 24000 and 2000; an empty array
        // still yields one empty piece.
        int total = Math.max(1, (all.length + chunk - 1) / chunk);
        for (int i = 0; i < total; i++) {
            int from = i * chunk;
            int to = Math.min(all.length, from + chunk);
            UPLOAD.add(new Piece(meta, i, total, Arrays.copyOfRange(all, from, to)));
        }
        uploadTotal = total;
        uploadSent = 0;
        return null;
    }

    /** Sending progress from 0 to 1; negative when nothing is queued. */
    public static float uploadProgress() {
        // With 3 pieces and 2 sent this returns about 0.67; once the last piece is polled the
        // queue is empty, so it returns -1 rather than 1.
        return UPLOAD.isEmpty() ? -1f : (float) uploadSent / Math.max(1, uploadTotal);
    }

    private static void pumpUpload() {
        // At most 4 pieces per tick; if sending becomes impossible the rest are dropped and
        // progress reads -1.
        for (int i = 0; i < 4 && !UPLOAD.isEmpty(); i++) {
            if (!ClientPlayNetworking.canSend(AvatarUploadPayload.TYPE)) {
                UPLOAD.clear();
                return;
            }
            Piece p = UPLOAD.poll();
            ClientPlayNetworking.send(new AvatarUploadPayload(p.meta, p.part, p.total, p.data));
            uploadSent++;
        }
    }
}
