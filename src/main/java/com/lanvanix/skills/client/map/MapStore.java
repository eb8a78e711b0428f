/*
 * Remembers one colour per block column for each 16-block cave slice or the surface, keyed by
 * chunk. A renderer reads those colours through color and watches version. tick, on the main
 * thread, first calls ensureLoaded: when the world or dimension key changes, it saves the old map
 * and reads the new one from disk. Next it picks a layer and spends a budget of up to six
 * successful chunk scans, nearest rings first. scanChunk builds a fresh 256-entry array, then
 * swaps it in and marks the store dirty. saveNow snapshots that state and writes it on a
 * background thread.
 */
package com.lanvanix.skills.client.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The map's memory: it remembers what it has seen, per dimension and per layer.
 *
 * <p>One colour per column of blocks — small in memory, cheap to draw at any zoom — saved to a file
 * per world and dimension so it's still there after you log out.
 *
 * <p>{@link #tick(long)} scans only a few chunks per call: it runs on the game's main thread, and reading
 * a chunk isn't free, so the map fills in as a trickle rather than a stutter.
 *
 * <p>Underground the heightmap gives the roof of your cave instead of the floor. So in a cave we read the
 * block column top-down from just above the current layer and record the floor we found; solid columns
 * are drawn as dark rock.
 */
public final class MapStore {

    /** A sentinel "no layer" — the surface. */
    public static final int SURFACE = Integer.MIN_VALUE;

    // layer key -> (chunk key -> 256 colours). Surface is the SURFACE key; underground it is the level
    // slice floor(y / 16).
    private static final java.util.Map<Integer, java.util.Map<Long, int[]>> LAYERS = new ConcurrentHashMap<>();
    /**
     * Maps a chunk key to the game time of its last successful scan. It holds no layer, so it is
     * cleared whenever the layer or world changes to force a fresh pass.
     */
    private static final java.util.Map<Long, Long> SCANNED_AT = new java.util.HashMap<>();

    /** The layer the map is currently showing. */
    public static int layer = SURFACE;

    /** True when you are standing under a ceiling and the map is showing under-world, not the ground. */
    public static boolean inCave() {
        // Also true in dimensions without skylight, where currentLayer never returns SURFACE.
        return layer != SURFACE;
    }
    /**
     * Key of the world and dimension whose data is in LAYERS. It is null before the first load and
     * after forgetWorld, so the next ensureLoaded always reloads.
     */
    private static String loadedKey = null;
    /**
     * Set by scanChunk when a chunk is stored and cleared by saveNow, so a save writes only when
     * something changed.
     */
    private static boolean dirty = false;
    /** The most recently started save thread; the next save waits for it first. */
    private static Thread saver = null;
    /** Bumped whenever the stored map changes, so the screen knows to rebuild its picture. */
    public static int version = 0;

    private MapStore() {}

    /**
     * cx fills the high 32 bits and cz the low 32; the mask stops a negative cz from
     * sign-extending over cx. Example: cx = 1, cz = -1 gives 0x00000001FFFFFFFF. The low half of
     * the shifted value is zero, so the XOR acts as an OR and each pair gets its own key.
     */
    public static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Combines world name or server address with the dimension id, then turns every character
     * outside letters, digits, '_', '.' and '-' into '_'. Example: level "New World" in
     * "minecraft:overworld" gives "sp_New_World__minecraft_overworld".
     */
    private static String worldKey(Minecraft mc) {
        String world;
        if (mc.getSingleplayerServer() != null) world = "sp_" + mc.getSingleplayerServer().getWorldData().getLevelName();
        else if (mc.getCurrentServer() != null) world = "mp_" + mc.getCurrentServer().ip;
        else world = "unknown";
        String dim = mc.level == null ? "none" : mc.level.dimension().identifier().toString();
        return (world + "__" + dim).replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    private static java.nio.file.Path file(String key) {
        // One file per world and dimension key, under the game's config directory.
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills_map").resolve(key + ".zmap");
    }

    /**
     * Written first by saveNow; ensureLoaded ignores any file whose first int differs.
     */
    private static final int MAGIC = 0x5A4D4150; // "ZMAP"

    /** Load whatever we already know about the world you are in (if it changed since the last call). */
    public static void ensureLoaded() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no dimension to key on, so nothing is loaded.
        if (mc.level == null) return;
        String key = worldKey(mc);
        if (key.equals(loadedKey)) return;
        // Must run before loadedKey is replaced, because saveNow writes to the file of the current
        // loadedKey. It copies LAYERS before returning, so the clear below does not empty what its
        // thread writes.
        saveNow();
        LAYERS.clear();
        SCANNED_AT.clear();
        loadedKey = key;
        // A new version tells the screen to drop the old world's picture even when no file exists
        // for the new one.
        version++;

        java.nio.file.Path f = file(key);
        if (!java.nio.file.Files.exists(f)) return;
        try (InputStream raw = java.nio.file.Files.newInputStream(f);
             DataInputStream in = new DataInputStream(new java.util.zip.GZIPInputStream(raw))) {
            // File layout: magic, format number, layer count, then for each layer its id, chunk
            // count and, per chunk, a long key followed by 256 colour ints.
            if (in.readInt() != MAGIC) return;
            in.readInt(); // format version
            int layers = in.readInt();
            for (int l = 0; l < layers; l++) {
                int id = in.readInt();
                int count = in.readInt();
                var map = layerMap(id);
                for (int i = 0; i < count; i++) {
                    long k = in.readLong();
                    int[] colors = new int[256];
                    for (int j = 0; j < 256; j++) colors[j] = in.readInt();
                    map.put(k, colors);
                }
            }
        } catch (Exception e) {
            // On a read error the chunks already read are kept, so a truncated file yields a
            // partial map instead of none.
            com.lanvanix.skills.LanvanixSkills.LOGGER.warn("Could not read map file", e);
        }
    }

    /** Save what we know, off the main thread so nothing hitches. */
    public static void saveNow() {
        // A save still writing is waited for first, so saves never overlap and a load that
        // follows sees the finished file.
        Thread pending = saver;
        if (pending != null) {
            try { pending.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (loadedKey == null || !dirty) return;
        dirty = false;
        // Copy first, then write — the map keeps filling in while this runs.
        java.util.Map<Integer, java.util.Map<Long, int[]>> copy = new java.util.HashMap<>();
        // Only the maps are copied. The int arrays are shared, which holds because scanChunk
        // always stores a new array and never writes into one already stored.
        LAYERS.forEach((id, m) -> copy.put(id, new java.util.HashMap<>(m)));
        java.nio.file.Path f = file(loadedKey);
        Thread t = new Thread(() -> {
            try {
                java.nio.file.Files.createDirectories(f.getParent());
                // Writing to a sibling .tmp file and then moving it over the real one means a
                // failed write leaves the previous file in place.
                java.nio.file.Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                try (OutputStream raw = java.nio.file.Files.newOutputStream(tmp);
                     DataOutputStream out = new DataOutputStream(new java.util.zip.GZIPOutputStream(raw))) {
                    out.writeInt(MAGIC);
                    out.writeInt(2);
                    out.writeInt(copy.size());
                    for (var layerEntry : copy.entrySet()) {
                        out.writeInt(layerEntry.getKey());
                        out.writeInt(layerEntry.getValue().size());
                        for (var e : layerEntry.getValue().entrySet()) {
                            out.writeLong(e.getKey());
                            for (int c : e.getValue()) out.writeInt(c);
                        }
                    }
                }
                java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                com.lanvanix.skills.LanvanixSkills.LOGGER.warn("Could not save map file", e);
            }
        }, "Lanvanix map saver");
        // A daemon thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        saver = t;
        t.start();
    }

    /** Save and drop the remembered map, so the next call reloads it. */
    public static void forgetWorld() {
        // The save snapshot is taken before the clear. Resetting loadedKey forces a reload on the
        // next ensureLoaded even for the same world.
        saveNow();
        LAYERS.clear();
        SCANNED_AT.clear();
        loadedKey = null;
    }

    /** The remembered colour of one block, or 0 if we have never been there. */
    public static int color(int x, int z) {
        // x >> 4 and x & 15 split a block coordinate into chunk and in-chunk parts, also for
        // negatives: x = -1 gives chunk -1, column 15. The index formula must match lx + lz * 16
        // in scanChunk. A 0 can also be a stored column that had no colour.
        int[] c = layerMap(layer).get(key(x >> 4, z >> 4));
        return c == null ? 0 : c[(x & 15) + (z & 15) * 16];
    }

    /**
     * Scans a few chunks around the player.
     *
     * @param gameTime the current level game time, for throttling rescans
     */
    public static void tick(long gameTime) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        // Switched off in settings: remember nothing.
        if (!com.lanvanix.skills.client.ui.ClientSettings.mapEnabled()) return;
        ensureLoaded();

        // Arithmetic shift floors, so block x = -5 is in chunk -1.
        int pcx = mc.player.getBlockX() >> 4;
        int pcz = mc.player.getBlockZ() >> 4;

        // Work out where you are standing: down a hole, or looking at the ground.
        int newLayer = currentLayer(level, mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ());
        // Switching layer throws away the scan times, so every chunk nearby is scanned again for
        // the new layer at the usual budget rate.
        if (newLayer != layer) { layer = newLayer; SCANNED_AT.clear(); version++; } // new picture, start again

        // budget counts only successful scans. Unloaded chunks cost nothing and get no timestamp,
        // so they are tried again on the next tick.
        int budget = 6;
        final int radius = 8;
        // Walks square rings of radius 0 to 8 (a 17x17 chunk area) from the player outward. Within
        // each square, cells not on the ring's edge are skipped, so nearer chunks always get the
        // budget first. Ring r has 8r chunks, or 1 for r = 0.
        for (int r = 0; r <= radius && budget > 0; r++) {
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = pcx + dx, cz = pcz + dz;
                    long k = key(cx, cz);
                    // Close chunks are re-read often, far ones rarely.
                    Long last = SCANNED_AT.get(k);
                    // The 3x3 chunks around the player are due again after 40 game ticks;
                    // everything farther out waits 600.
                    long refresh = r <= 1 ? 40L : 600L;
                    if (last == null || gameTime - last >= refresh) {
                        if (scanChunk(level, cx, cz, layer)) {
                            SCANNED_AT.put(k, gameTime);
                            budget--;
                        }
                    }
                }
            }
        }
    }

    /** Which slice you are looking at: surface, or a specific layer of a cave. */
    private static int currentLayer(ClientLevel level, int x, int y, int z) {
        boolean noSky = !level.dimensionType().hasSkyLight();
        // floorDiv keeps negative heights in the lower slice: y = -5 gives -1, where plain
        // division would give 0.
        if (noSky) return Math.floorDiv(y, 16); // no sky: always a cave layer
        net.minecraft.world.level.chunk.ChunkAccess access = level.getChunk(x >> 4, z >> 4,
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        // If the player's own chunk is not fully loaded, the current layer is kept instead of
        // guessing.
        if (!(access instanceof net.minecraft.world.level.chunk.LevelChunk chunk)) return layer;
        int ground = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x & 15, z & 15);
        // Counts as underground only when more than 7 blocks below the heightmap value. Example:
        // with a heightmap of 70, y = 62 gives layer floorDiv(62, 16) = 3, while y = 63 stays on
        // the surface.
        if (y < ground - 7) return Math.floorDiv(y, 16); // a layer under the ground
        return SURFACE;
    }

    /**
     * Read one chunk and remember it. Returns false if the chunk is not loaded.
     *
     * <p>On the surface: the highest ground, plus water, blended over what is under it — and a
     * shading for the slope, so hills read as hills.
     *
     * <p>In a cave: the heightmap is no use, so we read the column from just above the layer's top down
     * to at most 24 blocks below it and remember the floor found under the first air.
     */
    private static boolean scanChunk(ClientLevel level, int cx, int cz, int scanLayer) {
        net.minecraft.world.level.chunk.ChunkAccess access = level.getChunk(cx, cz,
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        if (!(access instanceof net.minecraft.world.level.chunk.LevelChunk chunk)) return false;

        boolean cave = scanLayer != SURFACE;
        // Top block of the slice, for example layer 3 gives 63. On the surface it is unused.
        int sliceTop = cave ? scanLayer * 16 + 15 : 0;

        int[] out = new int[256];
        int[] tops = new int[256]; // the y we stopped at, for the slope shading
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        int minY = level.getMinY();
        boolean any = false;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = (cx << 4) + lx, wz = (cz << 4) + lz;
                int y;
                if (cave) {
                    // Find the floor of the cavity: top-down until air opens into solid,
                    // starting a few blocks above the layer.
                    y = Math.min(sliceTop + 2, level.getMaxY() - 1);
                    int bottom = Math.max(minY, sliceTop - 24);
                    boolean foundAir = false;
                    for (; y > bottom; y--) {
                        boolean air = chunk.getBlockState(pos.set(wx, y, wz)).isAir()
                                || !chunk.getBlockState(pos).getFluidState().isEmpty();
                        if (air) { foundAir = true; continue; }
                        // The loop stops with y on the first solid block under open space. If the
                        // loop ends without this break, y is left at bottom and the colour pass
                        // starts there.
                        if (foundAir) break; // solid under the air: that is the floor
                    }
                    if (!foundAir) { // a solid column: the rock itself is the picture
                        net.minecraft.world.level.block.state.BlockState rock = chunk.getBlockState(pos.set(wx, sliceTop, wz));
                        net.minecraft.world.level.material.MapColor rc = rock.getMapColor(level, pos);
                        // Solid rock is the slice-top block's map colour darkened to 38%, or a
                        // fixed dark colour when that colour is 0. The relief pass below shades it
                        // again.
                        out[lx + lz * 16] = rc.col == 0 ? 0xFF1E1A18 : 0xFF000000 | shade(rc.col, 0.38f);
                        tops[lx + lz * 16] = sliceTop;
                        any = true;
                        continue;
                    }
                } else {
                    // The chunk's height is the y of the topmost non-air block, where the scan starts.
                    y = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, lx, lz);
                }

                int color = 0;
                int depth = 0;
                // Searches at most 64 blocks down. Water adds depth and supplies the water colour;
                // blocks without a map colour are passed over. The first coloured non-water block
                // ends the search. If the limit or the world floor comes first, the column keeps
                // the water colour or 0.
                for (int i = 0; i < 64 && y >= minY; i++) {
                    pos.set(wx, y, wz);
                    net.minecraft.world.level.block.state.BlockState state = chunk.getBlockState(pos);
                    net.minecraft.world.level.material.MapColor mc = state.getMapColor(level, pos);
                    if (mc == net.minecraft.world.level.material.MapColor.WATER) {
                        depth++;
                        if (color == 0) color = mc.col;
                        y--;
                        continue;
                    }
                    if (mc == net.minecraft.world.level.material.MapColor.NONE || mc.col == 0) { y--; continue; }
                    if (depth > 0) {
                        // Deeper water hides more of the bed: 1 block gives t = 0.51, 3 gives
                        // 0.63, and from 7 blocks on it is capped at 0.85.
                        float t = Math.min(0.85f, 0.45f + depth * 0.06f);
                        color = blend(mc.col, color, t);
                    } else {
                        color = mc.col;
                    }
                    break;
                }
                // Colours stored here have no alpha yet; the relief pass ORs in 0xFF000000 for
                // every non-zero entry.
                tops[lx + lz * 16] = y;
                out[lx + lz * 16] = color;
                if (color != 0) any = true;
            }
        }

        // Relief: light above the neighbour to the north, shade where it drops away.
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = lx + lz * 16;
                // Columns left at 0 stay 0, so color() reports them as nothing to draw.
                if (out[i] == 0) continue;
                // The first row has no neighbour inside this chunk and compares with itself, which
                // leaves its shade at 1.0.
                int north = lz > 0 ? tops[i - 16] : tops[i];
                // Higher than the northern neighbour brightens by 12%, lower darkens by 16%, and
                // equal leaves the colour unchanged.
                float f = tops[i] > north ? 1.12f : tops[i] < north ? 0.84f : 1.0f;
                out[i] = 0xFF000000 | shade(out[i], f);
            }
        }

        // An all-empty result is not stored, but the method still returns true, so the chunk is
        // timestamped and counted against the budget.
        if (any) {
            layerMap(scanLayer).put(key(cx, cz), out);
            dirty = true;
            version++;
        }
        return true;
    }

    private static java.util.Map<Long, int[]> layerMap(int l) {
        // Creates the layer's map on first use; color() reaches this too, so reading a layer that
        // has never been scanned leaves an empty map for it.
        return LAYERS.computeIfAbsent(l, k -> new ConcurrentHashMap<>());
    }

    /** Scale a colour's channels by a factor, capped at 255 (also used for the relief shading). */
    private static int shade(int rgb, float f) {
        // Example: channel 128 at f = 1.12 gives round(143.36) = 143. Alpha is dropped, and
        // callers add it back.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Blend two colours: t=0 is all {@code a}, t=1 is all {@code b}. */
    private static int blend(int a, int b, float t) {
        // Example: a red channel of 200 and b's red of 64 at t = 0.63 give round(74 + 40.32) =
        // 114. Alpha is dropped here too.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

}
