/*
 * Turns a schematic file into a flat list of block placements. load reads the NBT tree and chooses
 * a reader from the lower-cased file extension. Each reader resolves its palette through state()
 * and appends positions through add(), which enforces the maxBlocks cap. normalize then shifts
 * every entry so the minimum corner is the origin, orders entries by layer and fills in the sizes.
 * Air, structure void and ids the game doesn't know are dropped at every step. Resolved blocks are
 * cached by id in a static map shared by all loads.
 */
package com.lanvanix.skills.blueprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A blueprint: a set of placements plus its bounding-box size, normalized to start at
 * the origin (yMin = 0, so the lowest layer is layer 0). Produced by {@link #load(Path, int)}
 * from a {@code .litematic}, Sponge {@code .schem}, or vanilla structure {@code .nbt}.
 */
final class BlueprintFile {

    /**
     * After normalize, coordinates are offsets from the minimum corner, so each is in the range 0
     * to size minus 1.
     */
    record Entry(int x, int y, int z, BlockState state) {}

    final String name;
    final List<Entry> blocks = new ArrayList<>();
    /**
     * These are set only by normalize and stay 0 when no block survives loading.
     */
    int sizeX, sizeY, sizeZ;
    int unknown = 0;

    private BlueprintFile(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------- loading

    static BlueprintFile load(Path file, int maxBlocks) throws IOException {
        // The name is lower-cased only for the extension test. The stored name keeps its original
        // case.
        String fn = file.getFileName().toString().toLowerCase(Locale.ROOT);
        Map<String, Object> root = Nbt.read(file);
        BlueprintFile bp = new BlueprintFile(file.getFileName().toString());
        if (fn.endsWith(".litematic")) bp.readLitematic(root, maxBlocks);
        else if (fn.endsWith(".schem")) bp.readSponge(root, maxBlocks);
        else bp.readStructure(root, maxBlocks);   // everything else is treated as a structure .nbt
        bp.normalize();
        return bp;
    }

    /** Litematica. Regions have a palette + a bit-packed long-array of per-block indices. */
    private void readLitematic(Map<String, Object> root, int maxBlocks) throws IOException {
        Map<String, Object> regions = Nbt.map(root.get("Regions"));
        if (regions.isEmpty()) throw new IOException("No regions in .litematic");
        for (Object region : regions.values()) {
            Map<String, Object> r = Nbt.map(region);
            Map<String, Object> pos = Nbt.map(r.get("Position"));
            Map<String, Object> size = Nbt.map(r.get("Size"));
            int sx = Nbt.num(size.get("x")), sy = Nbt.num(size.get("y")), sz = Nbt.num(size.get("z"));
            // Region size can be negative; the region extends in the negative direction.
            int ox = Nbt.num(pos.get("x")) + (sx < 0 ? sx + 1 : 0);
            int oy = Nbt.num(pos.get("y")) + (sy < 0 ? sy + 1 : 0);
            int oz = Nbt.num(pos.get("z")) + (sz < 0 ? sz + 1 : 0);
            sx = Math.abs(sx); sy = Math.abs(sy); sz = Math.abs(sz);

            List<BlockState> palette = new ArrayList<>();
            for (Object o : Nbt.list(r.get("BlockStatePalette"))) {
                Map<String, Object> p = Nbt.map(o);
                palette.add(state(String.valueOf(p.get("Name")), props(Nbt.map(p.get("Properties")))));
            }
            long[] data = r.get("BlockStates") instanceof long[] la ? la : null;
            // A region without a long-array of states adds nothing, and the loop moves on to the
            // next region.
            if (data == null) continue;
            // Litematica uses max(2, ceilLog2(paletteSize)) bits per entry.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
            long mask = (1L << bits) - 1L;
            // The count is computed in long so that large regions cannot overflow int.
            long total = (long) sx * sy * sz;
            for (long i = 0; i < total; i++) {
                long bit = i * bits;
                // An entry can straddle two longs. With 5 bits at i = 12, bit = 60, so a = 0, b =
                // 1 and off = 60; the value joins the top 4 bits of data[0] with the low bit of
                // data[1] shifted up by 4.
                int a = (int) (bit >> 6), b = (int) (((i + 1) * bits - 1) >> 6);
                // The loop stops once an entry would need a long past the end of the array.
                if (b >= data.length) break;
                int off = (int) (bit & 63);
                long idx = (a == b) ? (data[a] >>> off) & mask
                        : ((data[a] >>> off) | (data[b] << (64 - off))) & mask;
                if (idx >= palette.size()) continue;
                BlockState st = palette.get((int) idx);
                if (skip(st)) continue;
                // Storage order is x fastest, then z, then y. With sx = 4 and sz = 3, i = 17 gives
                // x = 1, z = 1 and y = 1.
                int x = (int) (i % sx), z = (int) ((i / sx) % sz), y = (int) (i / ((long) sx * sz));
                add(ox + x, oy + y, oz + z, st, maxBlocks);
            }
        }
    }

    /** Vanilla structure .nbt. Positions are taken as stored; normalize() shifts them. */
    private void readStructure(Map<String, Object> root, int maxBlocks) throws IOException {
        // A single "palette" is preferred. Otherwise the first entry of "palettes" is used.
        List<Object> paletteTag = Nbt.list(root.get("palette"));
        if (paletteTag.isEmpty()) {
            List<Object> palettes = Nbt.list(root.get("palettes"));
            if (!palettes.isEmpty()) paletteTag = Nbt.list(palettes.get(0));
        }
        if (paletteTag.isEmpty()) throw new IOException("No palette in .nbt (is this a structure file?)");
        List<BlockState> palette = new ArrayList<>();
        for (Object o : paletteTag) {
            Map<String, Object> p = Nbt.map(o);
            palette.add(state(String.valueOf(p.get("Name")), props(Nbt.map(p.get("Properties")))));
        }
        for (Object o : Nbt.list(root.get("blocks"))) {
            Map<String, Object> b = Nbt.map(o);
            List<Object> p = Nbt.list(b.get("pos"));
            int idx = Nbt.num(b.get("state"));
            // Entries whose pos has fewer than three values, or whose state index is outside the
            // palette, are skipped.
            if (p.size() < 3 || idx < 0 || idx >= palette.size()) continue;
            BlockState st = palette.get(idx);
            if (skip(st)) continue;
            add(Nbt.num(p.get(0)), Nbt.num(p.get(1)), Nbt.num(p.get(2)), st, maxBlocks);
        }
    }

    /** Sponge .schem. Handles both v3 (Schematic/Blocks) and v2 (Width/Palette/BlockData). */
    private void readSponge(Map<String, Object> root, int maxBlocks) throws IOException {
        // Version 3 nests everything under "Schematic". Version 2 keeps the fields at the root.
        Map<String, Object> r = root.containsKey("Schematic") ? Nbt.map(root.get("Schematic")) : root;
        // Masking to the low 16 bits reads each dimension as unsigned, so a stored -1 becomes
        // 65535.
        int w = Nbt.num(r.get("Width")) & 0xFFFF, h = Nbt.num(r.get("Height")) & 0xFFFF,
                l = Nbt.num(r.get("Length")) & 0xFFFF;
        Map<String, Object> paletteTag;
        Object dataObj;
        if (r.containsKey("Blocks")) {           // v3
            Map<String, Object> blocks = Nbt.map(r.get("Blocks"));
            paletteTag = Nbt.map(blocks.get("Palette"));
            dataObj = blocks.get("Data");
        } else {                                  // v2
            paletteTag = Nbt.map(r.get("Palette"));
            dataObj = r.get("BlockData");
        }
        if (!(dataObj instanceof byte[] data) || paletteTag.isEmpty()) {
            throw new IOException("Unsupported .schem file");
        }
        Map<Integer, BlockState> palette = new HashMap<>();
        for (Map.Entry<String, Object> e : paletteTag.entrySet()) {
            // The file maps a state string to a number. Here it is inverted so the numbers read
            // from the data stream look up states.
            palette.put(Nbt.num(e.getValue()), parseStateString(e.getKey()));
        }
        // Varint stream; index = x + z*Width + y*Width*Length  ->  x = i % Width, y = i / (Width*Length).
        int i = 0, index = 0;
        while (i < data.length) {
            // Each byte adds 7 bits, lowest group first, and the loop continues while the high bit
            // is set. For example, 0x81 0x01 decodes to 1 + (1 << 7) = 129.
            int value = 0, shift = 0;
            byte b;
            do {
                b = data[i++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && i < data.length);
            BlockState st = palette.get(value);
            // A skipped or unknown value still advances index below, so later blocks keep their
            // correct positions.
            if (st != null && !skip(st)) {
                int x = index % w;
                int z = (index / w) % l;
                int y = index / (w * l);
                // Positions at or above the stated height are ignored.
                if (y < h) add(x, y, z, st, maxBlocks);
            }
            index++;
        }
    }

    // ------------------------------------------------------------- helpers

    private void add(int x, int y, int z, BlockState st, int maxBlocks) throws IOException {
        // The check runs before adding, so the list never exceeds maxBlocks. The block after the
        // limit aborts the whole load with an IOException.
        if (blocks.size() >= maxBlocks) {
            throw new IOException("Blueprint is too big (more than " + maxBlocks + " blocks)");
        }
        blocks.add(new Entry(x, y, z, st));
    }

    /** Air, structure_void and unresolved states are never added. */
    private static boolean skip(BlockState st) {
        return st == null || st.isAir() || st.is(Blocks.STRUCTURE_VOID);
    }

    /** Shift so the minimum corner is the origin and sort bottom layer first. */
    private void normalize() {
        // With no blocks, the sizes stay at 0.
        if (blocks.isEmpty()) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Entry e : blocks) {
            minX = Math.min(minX, e.x()); minY = Math.min(minY, e.y()); minZ = Math.min(minZ, e.z());
            maxX = Math.max(maxX, e.x()); maxY = Math.max(maxY, e.y()); maxZ = Math.max(maxZ, e.z());
        }
        List<Entry> moved = new ArrayList<>(blocks.size());
        for (Entry e : blocks) {
            moved.add(new Entry(e.x() - minX, e.y() - minY, e.z() - minZ, e.state()));
        }
        blocks.clear();
        blocks.addAll(moved);
        // Bottom layer first so the build grows upward.
        blocks.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y()) : 0);
        // With x ranging from -2 to 5, sizeX is 5 - (-2) + 1 = 8.
        sizeX = maxX - minX + 1;
        sizeY = maxY - minY + 1;
        sizeZ = maxZ - minZ + 1;
    }

    private static Map<String, String> props(Map<String, Object> tag) {
        Map<String, String> m = new HashMap<>();
        // Values are turned into strings with String.valueOf so that state() can parse them as
        // property values.
        for (Map.Entry<String, Object> e : tag.entrySet()) m.put(e.getKey(), String.valueOf(e.getValue()));
        return m;
    }

    /** Parses a Sponge palette key such as {@code "minecraft:stone[variant=andesite]"}. */
    private static BlockState parseStateString(String s) {
        // For "minecraft:oak_stairs[facing=north, half=bottom]", the name is everything before '['
        // and the properties are facing=north and half=bottom. Pairs without a key before '=' are
        // dropped. A missing closing ']' leaves no properties, but the name is still cut at '['.
        int br = s.indexOf('[');
        String name = br < 0 ? s : s.substring(0, br);
        Map<String, String> props = new HashMap<>();
        if (br >= 0 && s.endsWith("]")) {
            for (String kv : s.substring(br + 1, s.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return state(name, props);
    }

    // ---------------------------------------------------- block resolution

    private static final Map<String, Block> BLOCK_CACHE = new HashMap<>();

    /**
     * Builds a {@link BlockState} from a namespaced block id + string properties. Returns
     * the air state for an air id, and {@code null} for a block id this game doesn't have.
     */
    private static BlockState state(String name, Map<String, String> props) {
        // The cache is keyed by the raw id string. An id without a colon gets the minecraft
        // namespace, so "stone" is looked up as minecraft:stone.
        Block block = BLOCK_CACHE.computeIfAbsent(name, n -> {
            String ns = "minecraft", path = n;
            int c = n.indexOf(':');
            if (c >= 0) { ns = n.substring(0, c); path = n.substring(c + 1); }
            try {
                Block b = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(ns, path));
                return b;  // getValue returns air for an unregistered id
            } catch (RuntimeException e) {
                return Blocks.AIR;
            }
        });
        if (block == null || block == Blocks.AIR) {
            // Distinguish a genuine air block from an unknown id: an unknown id returns air
            // from getValue, so air ids give the air state and the rest give null.
            return name.endsWith("air") ? Blocks.AIR.defaultBlockState() : null;
        }
        BlockState st = block.defaultBlockState();
        for (Map.Entry<String, String> e : props.entrySet()) {
            // Property names this block doesn't define are ignored, leaving the default value in
            // place.
            Property<?> p = block.getStateDefinition().getProperty(e.getKey());
            if (p != null) st = with(st, p, e.getValue());
        }
        return st;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState st, Property<T> p, String value) {
        // A value string the property cannot parse leaves the state unchanged rather than failing
        // the load.
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? st.setValue(p, v.get()) : st;
    }
}
