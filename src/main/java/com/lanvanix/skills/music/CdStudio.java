/*
 * Lets players send audio files in chunks, turns them into Ogg Vorbis tracks stored under the
 * world folder, and streams those tracks to players near jukeboxes that hold a tagged disc. An
 * upload arrives part by part in receive, which writes it to an incoming file and hands the
 * finished file to a daemon thread running convert. That thread checks length and size, then posts
 * the new Track to the server thread through server.execute, where added stores it. Every server
 * tick, tick sends queued audio chunks and runs the container-fed playlists. It also updates
 * listeners and ends songs for each playing jukebox. init must run before the server starts so the
 * payloads, receivers and lifecycle hooks exist.
 */
package com.lanvanix.skills.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.rank.NameIcons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/**
 * CD Studio: players upload their own music as data CDs. The server turns the
 * file into .ogg with ffmpeg (or takes an .ogg as is), keeps a list of songs,
 * and streams the audio to players near a jukebox that holds such a CD.
 *
 * Staff and OPs upload and manage the list; creator, admin and OPs approve.
 * Premium players can upload too, and their songs are approved at once.
 */
public final class CdStudio {
    /**
     * Holds only static state and is never instantiated.
     */
    private CdStudio() {}

    /**
     * Name of the custom-data entry that carries a track id on a disc item; disc writes it and
     * cdId reads it.
     */
    public static final String KEY = "lanvanix_cd";
    /**
     * Pretty-printed JSON is used for cds/index.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Limits.
    static final long MAX_UPLOAD = 64L * 1024 * 1024; // raw upload
    /**
     * Checked in convert against the final .ogg bytes, not against the raw upload.
     */
    static final long MAX_OGG = 12L * 1024 * 1024;    // what finally plays
    /**
     * Passed to ffmpeg as -t and checked with two seconds of slack in convert; sendList reports it
     * as whole minutes (600 / 60 = 10).
     */
    static final int MAX_SECONDS = 600;
    /**
     * Counts every stored track whatever its status, rejected ones included.
     */
    static final int MAX_TRACKS = 200;
    /**
     * Only tracks still marked pending by the same uploader count toward this.
     */
    static final int MAX_PENDING_EACH = 5;
    /**
     * An extension is matched after lower-casing and stripping non-alphanumerics; anything other
     * than ogg also needs ffmpeg.
     */
    static final Set<String> EXT = Set.of("ogg", "mp4", "mp3", "m4a", "wav", "webm", "mov", "flac", "aac");

    /**
     * Set when the server starts and cleared when it stops; most entry points return early while
     * it is null.
     */
    private static MinecraftServer server;
    /**
     * Newest first, because added inserts at index 0; load replaces the whole list.
     */
    private static List<Track> tracks = new ArrayList<>();
    /**
     * Volatile because the checker thread writes it while the server thread and conversion threads
     * read it.
     */
    private static volatile String ffmpeg; // null until found
    /**
     * Lets receive tell "no ffmpeg was found" apart from "the check has not finished yet".
     */
    private static volatile boolean ffmpegChecked;

    // Players without a staff rank can own at most this many songs that are not rejected.
    static final int MAX_PREMIUM_EACH = 15;

    /**
     * Registers payloads, network receivers, lifecycle and tick hooks, and the jukebox use
     * handler, so it must run once before the server starts.
     */
    public static void init() {
        // Both payload types are registered before the upload receiver, which the networking API
        // needs in order to encode and decode them.
        PayloadTypeRegistry.serverboundPlay().register(CdUploadPayload.TYPE, CdUploadPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CdDataPayload.TYPE, CdDataPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CdUploadPayload.TYPE, (payload, context) ->
                receive(context.player(), payload));

        // On start the server reference is stored and the index is loaded; the ffmpeg probe runs
        // on a daemon thread so a slow binary never delays startup.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            load();
            Thread t = new Thread(CdStudio::findFfmpeg, "lanvanix-cd-ffmpeg-check");
            t.setDaemon(true);
            t.start();
        });
        // Play and playlist state is dropped without sending stop messages; with server null, tick
        // and receive do nothing afterwards.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            PLAYING.clear();
            AUTO.clear();
            server = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(CdStudio::tick);
        // A leaving player loses any unfinished upload, queued audio and listener membership, so
        // on rejoin listen sends them a fresh cd_play.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            UUID id = h.getPlayer().getUUID();
            Upload gone = UPLOADS.remove(id);
            if (gone != null) closeQuietly(gone, true);
            SENDS.remove(id);
            for (Play p : PLAYING.values()) p.listeners.remove(id);
        });

        // A CD goes into an empty jukebox by hand, same feel as Minecraft music discs.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Client-side calls and non-server players fall through to normal handling.
            if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            ItemStack stack = sp.getItemInHand(hand);
            String id = cdId(stack);
            // Items without a CD id are left to normal handling.
            if (id == null) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            BlockState st = level.getBlockState(pos);
            // Other blocks and jukeboxes that already hold a record pass, so the normal jukebox
            // behaviour handles them.
            if (!st.is(Blocks.JUKEBOX) || st.getValue(JukeboxBlock.HAS_RECORD)) return InteractionResult.PASS;
            if (!(level.getBlockEntity(pos) instanceof JukeboxBlockEntity jb)) return InteractionResult.PASS;
            Track t = track(id);
            // A disc whose track was deleted or is not approved is refused with FAIL, and the held
            // stack is not consumed.
            if (t == null || !"approved".equals(t.status)) {
                sp.sendOverlayMessage(Component.literal("♪ This CD was removed").withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            // One copy goes into the jukebox; players with infinite materials keep their stack
            // unchanged.
            jb.setTheItem(stack.copyWithCount(1));
            if (!sp.hasInfiniteMaterials()) stack.shrink(1);
            // The position is made immutable because start stores it in the Play that tick keeps
            // checking.
            start((ServerLevel) level, pos.immutable(), t);
            sp.sendOverlayMessage(Component.literal("♪ Now playing: " + t.title).withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.SUCCESS;
        });
    }

    // ---- storage ----

    private static Path dir() {
        // Resolves to <world root>/ziellskills/cds; this needs server to be non-null.
        return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("cds");
    }

    /**
     * Reads index.json into tracks and drops entries that cannot be played; a read error keeps the
     * current list and is logged.
     */
    private static void load() {
        try {
            Path p = dir().resolve("index.json");
            if (Files.exists(p)) {
                List<Track> l = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8),
                        new TypeToken<ArrayList<Track>>() {}.getType());
                // Gson gives null for an empty file, in which case the existing list is kept.
                if (l != null) tracks = l;
            }
            // A song with no file on disk is useless.
            tracks.removeIf(t -> t == null || t.id == null || !Files.exists(dir().resolve(t.id + ".ogg")));
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not read cds/index.json", e);
            try { Path p = dir().resolve("index.json"); Files.copy(p, p.resolveSibling("index.json.broken-" + System.currentTimeMillis())); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the whole track list; it does nothing while no server is running.
     */
    private static void save() {
        if (server == null) return;
        try {
            Path p = dir().resolve("index.json");
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling("index.json.tmp");
            Files.writeString(tmp, GSON.toJson(tracks), StandardCharsets.UTF_8);
            // Writing to a temp file and then moving it over the index means an interrupted write
            // leaves the previous index intact.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not save cds/index.json", e);
        }
    }

    /**
     * Linear search by id; a null id matches nothing, so track(cdId(emptyStack)) simply gives
     * null.
     */
    static Track track(String id) {
        for (Track t : tracks) if (t.id.equals(id)) return t;
        return null;
    }

    // ---- permissions and ffmpeg ----

    private static boolean op(ServerPlayer p) {
        // OPs are players whose command source has gamemaster permission.
        return p.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Gives an empty string when the player has no staff title, so the equals checks below never
     * meet null.
     */
    private static String staff(ServerPlayer p) {
        String s = GachaStore.get(p.getUUID()).staffTitle;
        return s == null ? "" : s;
    }

    /** Staff titles and OPs may upload without a cap and manage the list. */
    public static boolean canUpload(ServerPlayer p) {
        // Staff here means an OP or a title listed in NameIcons.STAFF; this gates list management
        // and removes the per-player song cap.
        return op(p) || NameIcons.STAFF.contains(staff(p));
    }

    /** Lanvanix Premium? These players can upload on their own, within a limit, and their songs are approved at once. */
    static boolean premium(ServerPlayer p) {
        // Premium players may send songs without a staff title, and their songs are approved at
        // once.
        return GachaStore.get(p.getUUID()).bpPremium;
    }

    /** May send a song at all: staff, or a premium player. */
    static boolean maySend(ServerPlayer p) {
        return canUpload(p) || premium(p);
    }

    /**
     * Narrower than canUpload: only OPs and the creator and admin titles may approve, reject, or
     * delete others' songs.
     */
    public static boolean canApprove(ServerPlayer p) {
        String s = staff(p);
        return op(p) || s.equals("creator") || s.equals("admin");
    }

    /**
     * Probes candidate ffmpeg binaries in order and keeps the first that answers -version with
     * exit code 0 within 10 seconds.
     */
    private static void findFfmpeg() {
        // A static Linux ffmpeg shipped next to the server jar works with no install at all.
        // Binaries in the server folder are tried before the one on the PATH.
        List<String> tries = new ArrayList<>();
        Path here = Path.of("").toAbsolutePath();
        for (String n : List.of("ffmpeg", "ffmpeg.exe", "ffmpeg/ffmpeg", "ffmpeg/ffmpeg.exe",
                "ffmpeg/bin/ffmpeg", "ffmpeg/bin/ffmpeg.exe")) {
            Path f = here.resolve(n);
            if (Files.isRegularFile(f)) {
                // A copied binary may lack the execute bit, so it is set before trying; a failure
                // here is ignored and the probe decides.
                try { f.toFile().setExecutable(true); } catch (Exception ignored) {}
                tries.add(f.toString());
            }
        }
        // The bare name is tried last and relies on the process builder finding it on the PATH.
        tries.add("ffmpeg");
        for (String c : tries) {
            try {
                Process pr = new ProcessBuilder(c, "-hide_banner", "-version").redirectErrorStream(true).start();
                // Output is drained before waiting so the child cannot block on a full pipe.
                pr.getInputStream().readAllBytes();
                if (pr.waitFor(10, TimeUnit.SECONDS) && pr.exitValue() == 0) {
                    ffmpeg = c;
                    LanvanixSkills.LOGGER.info("Lanvanix Skills: CD Studio uses ffmpeg at " + c);
                    break;
                }
            } catch (Exception ignored) {}
        }
        if (ffmpeg == null) LanvanixSkills.LOGGER.info(
                "Lanvanix Skills: CD Studio found no ffmpeg; only .ogg (Vorbis) uploads are accepted. Put a static Linux ffmpeg in the server folder to allow .mp4/.mp3.");
        // Set after ffmpeg, so through the volatile writes any thread that sees the check finished
        // also sees its final result.
        ffmpegChecked = true;
    }

    // ---- upload in ----

    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    /**
     * Accepts one upload part; part 0 checks the request and opens the target file, and every part
     * is appended in order until the last one starts conversion.
     */
    private static void receive(ServerPlayer p, CdUploadPayload pl) {
        if (server == null || !maySend(p)) return;
        // Part 0 always begins a new upload, discarding and deleting any unfinished one from the
        // same player.
        if (pl.part() == 0) {
            Upload old = UPLOADS.remove(p.getUUID());
            if (old != null) closeQuietly(old, true);

            // Meta has the form ext|title, for example "MP3|My Song" gives ext "mp3" and title "My
            // Song".
            String[] m = pl.meta().split("\\|", 2);
            String ext = m[0].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            // Control characters, the section sign and the pipe are stripped; an empty result
            // becomes "Untitled", and a long one is cut to 40 characters.
            String title = (m.length > 1 ? m[1] : "").replaceAll("[\\p{Cntrl}§|]", "").trim();
            if (title.isEmpty()) title = "Untitled";
            if (title.length() > 40) title = title.substring(0, 40);

            if (!EXT.contains(ext)) { toast(p, "That file type can't be used (" + ext + ")", false); return; }
            if (ffmpeg == null && !ext.equals("ogg")) {
                toast(p, ffmpegChecked ? "This server has no ffmpeg yet: only .ogg files for now"
                                         : "Still starting up, try again in a moment", false);
                return;
            }
            // Chunks are 24000 bytes; one partial chunk over the limit is allowed.
            if (pl.total() <= 0 || (long) pl.total() * 24000L > MAX_UPLOAD + 24000L) {
                toast(p, "File too big (max 64 MB)", false);
                return;
            }
            // The store-wide cap is checked before any per-player cap.
            if (tracks.size() >= MAX_TRACKS) { toast(p, "CD Studio is full (" + MAX_TRACKS + "). Delete old ones first.", false); return; }
            // Applies to every sender, staff included.
            long mine = tracks.stream().filter(t -> "pending".equals(t.status) && p.getUUID().toString().equals(t.by)).count();
            if (mine >= MAX_PENDING_EACH) { toast(p, "You already have " + MAX_PENDING_EACH + " CDs waiting for approval", false); return; }
            // Staff have no cap on their own songs.
            if (!canUpload(p)) {
                long own = tracks.stream().filter(t ->
                        p.getUUID().toString().equals(t.by) && !"rejected".equals(t.status)).count();
                if (own >= MAX_PREMIUM_EACH) {
                    toast(p, "You have " + MAX_PREMIUM_EACH + " songs already. Delete one first.", false);
                    return;
                }
            }

            // The incoming file is named after the player's UUID, a random suffix and the
            // extension, so each upload has its own file there.
            Upload u = new Upload();
            u.ext = ext; u.title = title; u.total = pl.total();
            try {
                Files.createDirectories(dir().resolve("incoming"));
                u.file = dir().resolve("incoming").resolve(p.getUUID() + "-" + UUID.randomUUID() + "." + ext);
                u.out = Files.newOutputStream(u.file);
            } catch (IOException e) {
                toast(p, "The server could not save the upload", false);
                return;
            }
            UPLOADS.put(p.getUUID(), u);
        }

        // Parts with no upload in progress are ignored silently.
        Upload u = UPLOADS.get(p.getUUID());
        if (u == null) return;
        // A part that is out of order, carries a different total, or holds more than 24000 bytes
        // aborts the upload and deletes the file.
        if (pl.part() != u.next || pl.total() != u.total || pl.data().length > 24000) {
            UPLOADS.remove(p.getUUID());
            closeQuietly(u, true);
            toast(p, "Upload broke off, please try again", false);
            return;
        }
        try {
            u.out.write(pl.data());
            u.size += pl.data().length;
        } catch (IOException e) {
            UPLOADS.remove(p.getUUID());
            closeQuietly(u, true);
            toast(p, "The server could not save the upload", false);
            return;
        }
        u.next++;
        // Returns until the last expected part has been written.
        if (u.next < u.total) return;

        UPLOADS.remove(p.getUUID());
        // Closed without deleting, because convert reads the file and deletes it afterwards.
        closeQuietly(u, false);
        toast(p, ffmpeg != null && !u.ext.equals("ogg") ? "Uploaded ✓ Converting to audio…" : "Uploaded ✓ Checking…", true);
        UUID who = p.getUUID();
        String name = p.getGameProfile().name();
        // Auto-approval is decided now, from the sender's rights at upload time.
        boolean auto = canApprove(p) || premium(p);
        // Conversion can take up to five minutes per codec try, so it runs off the server thread.
        Thread t = new Thread(() -> convert(who, name, auto, u), "lanvanix-cd-convert");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Closes the stream and optionally deletes the file, ignoring I/O errors in both steps.
     */
    private static void closeQuietly(Upload u, boolean delete) {
        try { if (u.out != null) u.out.close(); } catch (IOException ignored) {}
        if (delete && u.file != null) {
            try { Files.deleteIfExists(u.file); } catch (IOException ignored) {}
        }
    }

    // ---- convert ----

    private static void convert(UUID who, String name, boolean auto, Upload u) {
        // The id is the current time in base 36 plus a short random base-36 suffix; it names the
        // file and is stored on discs.
        String id = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt(1296), 36);
        Path out = dir().resolve(id + ".ogg");
        String error = null;
        try {
            if (ffmpeg != null) {
                // libvorbis is tried first; if it fails, ffmpeg's built-in vorbis encoder gets a
                // second try.
                error = runFfmpeg(u.file, out, "libvorbis");
                if (error != null) error = runFfmpeg(u.file, out, "vorbis");
            } else {
                // Without ffmpeg the upload must already be an .ogg; oggSeconds below decides
                // whether it really is Vorbis.
                Files.copy(u.file, out, StandardCopyOption.REPLACE_EXISTING);
            }
            if (error == null) {
                byte[] b = Files.readAllBytes(out);
                int secs = oggSeconds(b);
                // Two seconds of slack above MAX_SECONDS are allowed, so 602 s passes and 603 s is
                // refused.
                if (secs < 0) error = "that is not an .ogg (Vorbis) audio file";
                else if (secs > MAX_SECONDS + 2) error = "the song is longer than 10 minutes";
                else if (b.length > MAX_OGG) error = "the audio is too big (max 12 MB)";
                if (error == null) {
                    Track t = new Track();
                    t.id = id; t.title = u.title; t.by = who.toString(); t.byName = name;
                    t.status = auto ? "approved" : "pending";
                    // Duration is at least 1, because oggSeconds returns 0 for a non-positive
                    // granule and tick uses seconds to end playback.
                    t.bytes = b.length; t.seconds = Math.max(1, secs); t.at = System.currentTimeMillis();
                    MinecraftServer s = server;
                    // The track list and index are changed only on the server thread.
                    if (s != null) s.execute(() -> added(t));
                }
            }
        } catch (Exception e) {
            error = "conversion failed (" + e.getClass().getSimpleName() + ")";
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: CD convert failed", e);
        } finally {
            // The incoming file is deleted whatever the outcome.
            try { Files.deleteIfExists(u.file); } catch (IOException ignored) {}
        }
        if (error != null) {
            // On any error the output file is removed, so no .ogg is left without an index entry.
            try { Files.deleteIfExists(out); } catch (IOException ignored) {}
            String msg = "✖ " + error;
            MinecraftServer s = server;
            if (s != null) s.execute(() -> {
                ServerPlayer p = s.getPlayerList().getPlayer(who);
                if (p != null) {
                    toast(p, msg, false);
                    p.sendSystemMessage(Component.literal("♪ CD Studio: " + msg).withStyle(ChatFormatting.RED));
                }
            });
        }
    }

    /**
     * Returns null on success or a short message for the player; the ffmpeg output is logged only
     * on failure.
     */
    private static String runFfmpeg(Path in, Path out, String codec) {
        try {
            // Drops video and metadata, caps length at MAX_SECONDS, and forces stereo at 44100 Hz.
            List<String> cmd = new ArrayList<>(List.of(ffmpeg, "-y", "-hide_banner", "-loglevel", "error",
                    "-i", in.toString(), "-vn", "-map_metadata", "-1",
                    "-t", String.valueOf(MAX_SECONDS),
                    "-ac", "2", "-ar", "44100", "-c:a", codec));
            // The built-in vorbis encoder needs -strict -2 and gets a fixed bitrate; libvorbis
            // uses quality 3 instead.
            if (codec.equals("vorbis")) cmd.addAll(List.of("-strict", "-2", "-b:a", "112k"));
            else cmd.addAll(List.of("-q:a", "3"));
            cmd.addAll(List.of("-f", "ogg", out.toString()));
            Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try { pr.getInputStream().transferTo(buf); } catch (IOException ignored) {}
            }, "lanvanix-cd-ffmpeg-log");
            reader.setDaemon(true);
            reader.start();
            if (!pr.waitFor(5, TimeUnit.MINUTES)) { pr.destroyForcibly(); return "converting took too long"; }
            reader.join();
            byte[] log = buf.toByteArray();
            // A non-zero exit, a missing output, or one under 100 bytes all count as failure.
            if (pr.exitValue() != 0 || !Files.exists(out) || Files.size(out) < 100) {
                String l = new String(log, StandardCharsets.UTF_8).trim();
                LanvanixSkills.LOGGER.warn("Lanvanix Skills: ffmpeg (" + codec + ") failed: " + l);
                return "ffmpeg could not read that file";
            }
            return null;
        } catch (Exception e) {
            return "ffmpeg did not run (" + e.getMessage() + ")";
        }
    }

    /** Reads the Vorbis header and the last granule to find the real length, no deps. Returns -1 if it is not Vorbis. */
    static int oggSeconds(byte[] b) {
        // Anything under 64 bytes, or not starting with the Ogg capture pattern, is rejected.
        if (b.length < 64 || b[0] != 'O' || b[1] != 'g' || b[2] != 'g' || b[3] != 'S') return -1;
        // Header packet: \x01vorbis, then version(4), channels(1), rate(4) at +12.
        int v = indexOf(b, new byte[]{1, 118, 111, 114, 98, 105, 115}, 0, Math.min(b.length, 200));
        if (v < 0) return -1;
        // Sample rate, read little-endian; zero or negative means not usable Vorbis.
        long rate = le(b, v + 12, 4);
        if (rate <= 0) return -1;
        // Last granule position sits in the last page header (little-endian, 8 bytes at +6).
        for (int i = b.length - 27; i >= 0; i--) {
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') {
                long gran = le(b, i + 6, 8);
                return gran <= 0 ? 0 : (int) Math.ceil(gran / (double) rate);
            }
        }
        // No page header found when scanning back.
        return -1;
    }

    /**
     * Reads n bytes little-endian from position at; for example bytes 44 AC 00 00 give 0xAC44 =
     * 44100.
     */
    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    /**
     * Naive search for pat starting in [from, to - pat.length]; returns the first match index or
     * -1.
     */
    private static int indexOf(byte[] b, byte[] pat, int from, int to) {
    outer:
        for (int i = from; i <= to - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Runs on the server thread: stores the track at the front, saves, tells the uploader, and on
     * pending alerts approvers other than the uploader.
     */
    private static void added(Track t) {
        tracks.add(0, t);
        save();
        // by holds the uploader's UUID string, as set in convert.
        ServerPlayer up = server.getPlayerList().getPlayer(UUID.fromString(t.by));
        if (up != null) {
            toast(up, "approved".equals(t.status) ? "“" + t.title + "” is ready ✓" : "“" + t.title + "” sent for approval ✓", true);
            sendList(up);
        }
        if ("pending".equals(t.status)) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p != up && canApprove(p)) p.sendSystemMessage(
                        Component.literal("♪ New CD waiting for approval: ").withStyle(ChatFormatting.LIGHT_PURPLE)
                                .append(Component.literal("“" + t.title + "” by " + t.byName).withStyle(ChatFormatting.WHITE))
                                .append(Component.literal("  (ESC → ♪ CD Studio)").withStyle(ChatFormatting.GRAY)));
            }
        }
    }

    // ---- screen actions ----

    public static void action(ServerPlayer p, String a) {
        // Handles studio screen commands of the form cmd:id; an action without a colon gets an
        // empty id.
        if (server == null) return;
        String[] w = a.split(":", 2);
        String cmd = w[0];
        String id = w.length > 1 ? w[1] : "";

        // get skips the checks below; queueSend applies its own approved-or-staff rule.
        if (cmd.equals("get")) { queueSend(p, id); return; }

        // Listening, taking a CD and deleting your own stay open to everyone; the rest needs staff.
        Track t = track(id);
        // Open, preview or take of an approved track, and deleting your own, need no staff rights.
        boolean everyone = cmd.equals("open")
                || ((cmd.equals("preview") || cmd.equals("take")) && t != null && "approved".equals(t.status))
                || (cmd.equals("delete") && t != null && p.getUUID().toString().equals(t.by));
        // All other actions need canUpload; some check canApprove again below.
        if (!everyone && !canUpload(p)) { toast(p, "Only dev, creator and admin can do that", false); return; }

        switch (cmd) {
            case "open" -> sendList(p);
            case "preview" -> {
                if (t != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", t.id); o.addProperty("bytes", t.bytes); o.addProperty("title", t.title);
                    Gacha.send(p, "cd_preview", o.toString());
                    queueSend(p, id);
                }
            }
            case "approve", "reject" -> {
                // Approve and reject also need canApprove; otherwise they return without a
                // message.
                if (t == null || !canApprove(p)) return;
                t.status = cmd.equals("approve") ? "approved" : "rejected";
                save();
                // A rejected track stops on every jukebox; its discs stay in the world but are
                // refused on insert.
                if (t.status.equals("rejected")) stopTrack(t.id);
                toast(p, (t.status.equals("approved") ? "Approved “" : "Rejected “") + t.title + "”", true);
                sendList(p);
                ServerPlayer up = server.getPlayerList().getPlayer(UUID.fromString(t.by));
                if (up != null && up != p) up.sendSystemMessage(
                        Component.literal("♪ Your CD “" + t.title + "” was " + t.status + " by " + p.getGameProfile().name())
                                .withStyle(t.status.equals("approved") ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            case "take" -> {
                if (t == null || !"approved".equals(t.status)) return;
                ItemStack disc = disc(t);
                // A stack that does not fully fit in the inventory is dropped at the player's
                // feet.
                if (!p.getInventory().add(disc) && !disc.isEmpty())
                    p.level().addFreshEntity(new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), disc));
                toast(p, "♪ “" + t.title + "” CD added to your inventory", true);
            }
            case "delete" -> {
                // Approvers can remove anything; anyone can remove their own (even while waiting).
                if (t == null || !(canApprove(p) || p.getUUID().toString().equals(t.by))) return;
                tracks.remove(t);
                stopTrack(t.id);
                // The .ogg and any cached bytes are dropped; the track is already gone from the
                // list, so later get requests end in queueSend.
                try { Files.deleteIfExists(dir().resolve(t.id + ".ogg")); } catch (IOException ignored) {}
                CACHE.remove(t.id);
                save();
                toast(p, "Deleted “" + t.title + "”", true);
                sendList(p);
            }
            default -> {}
        }
    }

    // ---- messages to the screen ----

    private static void toast(ServerPlayer p, String text, boolean ok) {
        // Sends {ok, msg} as a cd_toast message for the screen.
        JsonObject o = new JsonObject(); o.addProperty("ok", ok); o.addProperty("msg", text);
        Gacha.send(p, "cd_toast", o.toString());
    }

    /** Sends the song list and what this player may do to the studio screen. */
    private static void sendList(ServerPlayer p) {
        JsonObject o = new JsonObject();
        // staff controls which tracks are listed, not approval rights.
        boolean staff = canUpload(p);
        o.addProperty("canApprove", canApprove(p));
        o.addProperty("canUpload", staff || premium(p));
        // Matches the auto flag in receive, so the screen can say whether a song skips approval.
        o.addProperty("instant", canApprove(p) || premium(p));
        o.addProperty("me", p.getUUID().toString());
        o.addProperty("ffmpeg", ffmpeg != null);
        // Limits are sent in screen units: 64 MB and 10 minutes.
        o.addProperty("maxMb", MAX_UPLOAD / (1024 * 1024));
        o.addProperty("maxMin", MAX_SECONDS / 60);
        JsonArray arr = new JsonArray();
        for (Track t : tracks) {
            // Pending and rejected ones are visible only to staff.
            if (!staff && !"approved".equals(t.status)) continue;
            JsonObject j = new JsonObject();
            j.addProperty("id", t.id);
            j.addProperty("title", t.title);
            j.addProperty("by", t.by);
            j.addProperty("byName", t.byName);
            j.addProperty("status", t.status);
            j.addProperty("seconds", t.seconds);
            j.addProperty("bytes", t.bytes);
            arr.add(j);
        }
        o.add("tracks", arr);
        Gacha.send(p, "cd_list", o.toString());
    }

    // ---- the item ----

    static ItemStack disc(Track t) {
        // Built on a vanilla disc for its look; the next line removes what makes it playable as
        // one.
        ItemStack s = new ItemStack(Items.MUSIC_DISC_OTHERSIDE);
        s.remove(DataComponents.JUKEBOX_PLAYABLE); // so the jukebox does not play it as the vanilla disc
        s.set(DataComponents.CUSTOM_NAME, Component.literal("♪ " + t.title)
                .withStyle(st -> st.withColor(0xF2B8D8).withItalic(false)));
        // The lore shows duration as m:ss, for example 125 seconds gives "2:05".
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Lanvanix CD · " + (t.seconds / 60) + ":" + String.format("%02d", t.seconds % 60))
                        .withStyle(st -> st.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("by " + t.byName).withStyle(st -> st.withColor(ChatFormatting.DARK_GRAY).withItalic(false)),
                Component.literal("Put it in a jukebox").withStyle(st -> st.withColor(ChatFormatting.DARK_GRAY).withItalic(false)))));
        CompoundTag tag = new CompoundTag();
        // The track id under KEY is all cdId needs to recognise the disc later.
        tag.putString(KEY, t.id);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    static String cdId(ItemStack s) {
        // Null for a null or empty stack, a stack without custom data, or a missing or blank id.
        if (s == null || s.isEmpty()) return null;
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        if (d == null) return null;
        String id = d.copyTag().getStringOr(KEY, "");
        return id.isEmpty() ? null : id;
    }

    // ---- audio out ----

    private static final Map<String, Play> PLAYING = new HashMap<>(); // key = dim + block pos
    /**
     * Counts server ticks; the playback and playlist checks use its remainders.
     */
    private static int tick;
    /**
     * Playlist state for jukeboxes fed from a container, using the same keys as PLAYING.
     */
    private static final Map<String, Auto> AUTO = new HashMap<>();

    /**
     * Example result: minecraft:overworld@10,64,-3.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.identifier() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Replaces any play at the same jukebox, stopping it for its listeners, then reaches nearby
     * players at once instead of waiting for the next tick check.
     */
    private static void start(ServerLevel level, BlockPos pos, Track t) {
        String k = key(level.dimension(), pos);
        Play old = PLAYING.remove(k);
        if (old != null) stop(k, old);
        Play p = new Play();
        p.dim = level.dimension(); p.pos = pos; p.track = t; p.start = System.currentTimeMillis();
        PLAYING.put(k, p);
        listen(k, p);
    }

    /**
     * Stops every jukebox currently playing the given track.
     */
    private static void stopTrack(String id) {
        PLAYING.entrySet().removeIf(e -> {
            if (!e.getValue().track.id.equals(id)) return false;
            stop(e.getKey(), e.getValue());
            return true;
        });
    }

    /**
     * Tells each listener still online to stop and clears the set; callers remove the entry from
     * PLAYING themselves.
     */
    private static void stop(String k, Play p) {
        JsonObject o = new JsonObject(); o.addProperty("key", k);
        for (UUID u : p.listeners) {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp != null) Gacha.send(sp, "cd_stop", o.toString());
        }
        p.listeners.clear();
    }

    /** Everyone who comes near the jukebox starts hearing it; those who move far away are stopped. */
    private static void listen(String k, Play p) {
        ServerLevel lvl = server.getLevel(p.dim);
        if (lvl == null) return;
        // Distances are measured from the block centre.
        double cx = p.pos.getX() + 0.5, cy = p.pos.getY() + 0.5, cz = p.pos.getZ() + 0.5;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            boolean here = sp.level() == lvl;
            // A player in another dimension counts as infinitely far away, so they get stopped.
            double d = here ? sp.distanceToSqr(cx, cy, cz) : Double.MAX_VALUE;
            // Playback starts within 56 blocks and stops beyond 80; a player in between keeps
            // their current state, so walking along the edge does not toggle it.
            if (!p.listeners.contains(sp.getUUID()) && d < 56.0 * 56.0) {
                JsonObject o = new JsonObject();
                o.addProperty("key", k); o.addProperty("id", p.track.id); o.addProperty("bytes", p.track.bytes);
                o.addProperty("title", p.track.title); o.addProperty("x", cx); o.addProperty("y", cy); o.addProperty("z", cz);
                // Elapsed milliseconds let a late listener start mid-song.
                o.addProperty("offset", System.currentTimeMillis() - p.start); // late listeners join in sync
                Gacha.send(sp, "cd_play", o.toString());
                p.listeners.add(sp.getUUID());
            } else if (p.listeners.contains(sp.getUUID()) && d > 80.0 * 80.0) {
                JsonObject o = new JsonObject(); o.addProperty("key", k);
                Gacha.send(sp, "cd_stop", o.toString());
                p.listeners.remove(sp.getUUID());
            }
        }
    }

    /**
     * Runs at the end of every server tick; chunks are sent each tick, everything else every tenth
     * tick.
     */
    private static void tick(MinecraftServer s) {
        if (server == null) return;
        // Send queued audio chunks.
        pumpSends();
        tick++;
        // Jukeboxes fed from a container, checked twice a second.
        if (tick % 10 == 0) try { autoplay(); } catch (Exception ex) { LanvanixSkills.LOGGER.error("Lanvanix CD autoplay", ex); }
        if (tick % 10 != 0 || PLAYING.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Play>> it = PLAYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Play> e = it.next();
            Play p = e.getValue();
            ServerLevel lvl = server.getLevel(p.dim);
            // Playback continues only while the chunk is loaded and the block is a jukebox holding
            // a disc with the same track id.
            boolean ok = lvl != null && lvl.isLoaded(p.pos)
                    && lvl.getBlockEntity(p.pos) instanceof JukeboxBlockEntity jb
                    && p.track.id.equals(cdId(jb.getTheItem()));
            // A song ends 1.5 seconds after its length; for example 125 s stops once more than
            // 126,500 ms have passed.
            boolean over = now - p.start > p.track.seconds * 1000L + 1500;
            if (!ok || over) { stop(e.getKey(), p); it.remove(); continue; }
            listen(e.getKey(), p);
            // One note particle every 40 ticks; the last argument steps through 24 values in turn.
            if (tick % 40 == 0) lvl.sendParticles(ParticleTypes.NOTE, p.pos.getX() + 0.5, p.pos.getY() + 1.2,
                    p.pos.getZ() + 0.5, 1, 0, 0, 0, (tick / 40 % 24) / 24.0);
        }
    }

    /**
     * A jukebox next to a container with CDs plays them on its own, one after
     * another. A redstone signal stops and starts it.
     */
    private static void autoplay() {
        // Called only on ticks divisible by 10, so this rescan happens every 40 ticks.
        if (tick % 40 == 0) findAutoplay();
        Iterator<Map.Entry<String, Auto>> it = AUTO.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Auto> e = it.next();
            Auto a = e.getValue();
            ServerLevel lvl = server.getLevel(a.dim);
            // State is dropped when the chunk unloads, the jukebox is gone, or no source container
            // is found; findAutoplay may add it back later.
            if (lvl == null || !lvl.isLoaded(a.pos)) { it.remove(); continue; }
            if (!(lvl.getBlockEntity(a.pos) instanceof JukeboxBlockEntity jb)) { it.remove(); continue; }
            Container chest = source(lvl, a.pos);
            if (chest == null) { it.remove(); continue; }
            String k = e.getKey();
            boolean pw = lvl.hasNeighborSignal(a.pos);
            // Only a rising edge toggles stopped, and powered is stored below, so a held signal
            // toggles once.
            if (pw && !a.powered) {
                a.stopped = !a.stopped;
                if (a.stopped) {
                    Play p = PLAYING.remove(k); if (p != null) stop(k, p);
                    ItemStack in = jb.getTheItem();
                    // On stop, the current CD goes back into the container if an empty slot
                    // accepts it.
                    if (cdId(in) != null && putBack(chest, in)) jb.setTheItem(ItemStack.EMPTY);
                }
                near(lvl, a.pos, a.stopped ? "♪ Playlist stopped" : "♪ Playlist on",
                        a.stopped ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE);
            }
            a.powered = pw;
            // While stopped or still playing nothing else happens; tick removes the PLAYING entry
            // when the song ends.
            if (a.stopped || PLAYING.containsKey(k)) continue;
            // Idle: put whatever CD is in there back into storage, then play the next one.
            ItemStack in = jb.getTheItem();
            // A finished CD is returned first; if it cannot be returned, or the item is not a CD,
            // the jukebox is left alone.
            if (!in.isEmpty()) {
                if (cdId(in) != null && putBack(chest, in)) jb.setTheItem(ItemStack.EMPTY);
                else continue; // full or someone put non-CD stuff in, leave it alone
            }
            int n = chest.getContainerSize();
            // Round robin from a.next, for example with 27 slots and next 5 it checks slots 5 to
            // 26, then 0 to 4.
            for (int i = 0; i < n; i++) {
                int slot = (a.next + i) % n;
                ItemStack st = chest.getItem(slot);
                Track t = track(cdId(st));
                // Slots without an approved track are skipped.
                if (t == null || !"approved".equals(t.status)) continue;
                // Only one disc is taken from the slot; an empty result moves on to the next slot.
                ItemStack one = chest.removeItem(slot, 1);
                if (one.isEmpty()) continue;
                chest.setChanged();
                jb.setTheItem(one);
                start(lvl, a.pos, t);
                // May equal the container size; the modulo above wraps it to slot 0.
                a.next = slot + 1;
                near(lvl, a.pos, "♪ Now playing: " + t.title, ChatFormatting.LIGHT_PURPLE);
                break;
            }
        }
    }

    /** Jukeboxes in loaded chunks near players get a playlist the first time they are seen with a source. */
    private static void findAutoplay() {
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            ServerLevel lvl = sp.level();
            // A block coordinate shifted right by 4 gives the chunk coordinate.
            int cx = sp.blockPosition().getX() >> 4, cz = sp.blockPosition().getZ() >> 4;
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                LevelChunk ch = lvl.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (ch == null) continue;
                for (BlockEntity be : ch.getBlockEntities().values()) {
                    if (!(be instanceof JukeboxBlockEntity)) continue;
                    BlockPos pos = be.getBlockPos().immutable();
                    String k = key(lvl.dimension(), pos);
                    if (AUTO.containsKey(k)) continue;
                    if (source(lvl, pos) == null) continue;
                    Auto a = new Auto();
                    // powered starts from the current signal, so a jukebox first seen while
                    // powered does not toggle.
                    a.dim = lvl.dimension(); a.pos = pos; a.powered = lvl.hasNeighborSignal(pos);
                    AUTO.put(k, a);
                }
            }
        }
    }

    /** The inventory a jukebox gets its CDs from: a neighbouring container that holds CDs. */
    private static Container source(ServerLevel lvl, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos at = pos.relative(d);
            // Neighbouring jukeboxes are skipped, so one jukebox never feeds from another.
            if (lvl.getBlockEntity(at) instanceof JukeboxBlockEntity) continue;
            Container c = HopperBlockEntity.getContainerAt(lvl, at);
            if (c == null) continue;
            for (int i = 0; i < c.getContainerSize(); i++) if (cdId(c.getItem(i)) != null) return c;
        }
        // None holds CDs: while the jukebox itself holds one, any neighbouring container will do.
        if (lvl.getBlockEntity(pos) instanceof JukeboxBlockEntity jb && cdId(jb.getTheItem()) != null) {
            for (Direction d : Direction.values()) {
                BlockPos at = pos.relative(d);
                if (lvl.getBlockEntity(at) instanceof JukeboxBlockEntity) continue;
                Container c = HopperBlockEntity.getContainerAt(lvl, at);
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * Puts one copy into the first empty slot that accepts it; returns false when no slot does,
     * and the caller then keeps the CD in the jukebox.
     */
    private static boolean putBack(Container c, ItemStack cd) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (c.getItem(i).isEmpty() && c.canPlaceItem(i, cd)) {
                c.setItem(i, cd.copyWithCount(1));
                c.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Overlay message to players within 16 blocks of the jukebox centre.
     */
    private static void near(ServerLevel lvl, BlockPos pos, String text, ChatFormatting color) {
        for (ServerPlayer sp : lvl.players())
            if (sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 16 * 16)
                sp.sendOverlayMessage(Component.literal(text).withStyle(color));
    }

    // ---- audio to the client: the visitor fetches it from us ----

    private static final Map<String, byte[]> CACHE = new LinkedHashMap<>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 6; }
    };
    /**
     * Per-player queue of tracks being streamed, consumed by pumpSends.
     */
    private static final Map<UUID, ArrayDeque<Send>> SENDS = new HashMap<>();

    /**
     * Queues a track's bytes for chunked sending to one player, reading from the cache or from
     * disk.
     */
    private static void queueSend(ServerPlayer p, String id) {
        Track t = track(id);
        if (t == null) return;
        // Songs that are not approved are only heard by staff, who may see them anyway.
        if (!"approved".equals(t.status) && !canUpload(p)) return;
        ArrayDeque<Send> q = SENDS.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        // A track already queued is not added again, and at most 4 can wait per player.
        for (Send s : q) if (s.id.equals(id)) return; // already on the way
        if (q.size() >= 4) return;
        byte[] data = CACHE.get(id);
        if (data == null) {
            try { data = Files.readAllBytes(dir().resolve(id + ".ogg")); }
            catch (IOException e) { return; }
            CACHE.put(id, data);
        }
        Send s = new Send();
        // Chunk count rounds up, for example 50,000 bytes give 3 chunks (24000, 24000, 2000); an
        // empty file still gives one empty chunk.
        s.id = id; s.data = data; s.total = Math.max(1, (data.length + 24000 - 1) / 24000);
        q.add(s);
    }

    /**
     * Each tick sends at most 3 chunks (72,000 bytes) per player, moving on to the next queued
     * track when one finishes.
     */
    private static void pumpSends() {
        if (SENDS.isEmpty()) return;
        Iterator<Map.Entry<UUID, ArrayDeque<Send>>> it = SENDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<Send>> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            ArrayDeque<Send> q = e.getValue();
            // A player who is offline, has nothing queued, or cannot receive the payload loses
            // their queue entry.
            if (p == null || q.isEmpty() || !ServerPlayNetworking.canSend(p, CdDataPayload.TYPE)) { it.remove(); continue; }
            for (int n = 0; n < 3 && !q.isEmpty(); n++) {
                Send s = q.peek();
                int from = s.next * 24000;
                int to = Math.min(s.data.length, from + 24000);
                ServerPlayNetworking.send(p, new CdDataPayload(s.id, s.next, s.total,
                        Arrays.copyOfRange(s.data, from, to)));
                // The head of the queue is removed after its last chunk.
                if (++s.next >= s.total) q.poll();
            }
        }
    }

    // ---- data shapes ----

    public static class Track {
        public String id;
        public String title;
        public String by;
        public String byName;
        public String status; // pending, approved, rejected
        /**
         * bytes is the .ogg size, at the creation time in epoch milliseconds, and seconds the
         * duration of at least 1.
         */
        public long bytes;
        public long at;
        public int seconds;
    }

    private static final class Upload {
        String ext, title;
        /**
         * total is the announced part count and next the index of the part expected next.
         */
        int total, next;
        long size;
        Path file;
        OutputStream out;
    }

    private static final class Play {
        ResourceKey<Level> dim;
        BlockPos pos;
        Track track;
        /**
         * Wall-clock start in milliseconds, used for the join offset and for ending the song.
         */
        long start;
        final Set<UUID> listeners = new HashSet<>();
    }

    private static final class Auto {
        ResourceKey<Level> dim;
        BlockPos pos;
        /**
         * stopped is toggled by each rising redstone edge and powered holds the last signal seen.
         */
        boolean stopped, powered;
        /**
         * Container slot where the next search for a CD begins.
         */
        int next;
    }

    private static final class Send {
        String id;
        byte[] data;
        /**
         * next is the index of the chunk to send next and total the number of chunks.
         */
        int next, total;
    }
}
