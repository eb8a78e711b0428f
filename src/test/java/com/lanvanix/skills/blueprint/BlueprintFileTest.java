/*
 * Writes small gzip NBT files by hand into a JUnit temp folder. It checks that BlueprintFile.load
 * turns litematic, Sponge v3 and v2, and structure layouts into block entries and sizes, and that
 * Nbt.read rejects broken input. Each file is built through nbt(), which frames a Body callback
 * between the unnamed root compound tag and its end byte. The helpers open, str, xyz and sponge
 * write tag headers and common payloads using NBT type ids. Block states can only be looked up
 * once the registry is filled, so boot() starts the shared Host before any test runs.
 */
package com.lanvanix.skills.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvanix.skills.Host;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;

/** BlueprintFile's three readers and Nbt's error paths, on files written here. */
class BlueprintFileTest {
    /**
     * JUnit gives each test a fresh folder, and every file below is written into it.
     */
    @TempDir Path dir;

    @BeforeAll
    static void boot() { Host.get(); } // the block registry is filled when the game boots

    /**
     * Writes the named tags inside the root compound; nbt() writes the header before it and the
     * end byte after it.
     */
    private interface Body { void write(DataOutputStream o) throws IOException; }

    /** A gzip NBT file whose unnamed root compound holds what body writes. */
    private Path nbt(String name, Body body) throws IOException {
        Path f = dir.resolve(name);
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(f)))) {
            // Type 10 (compound) with an empty name starts the root; writeUTF writes the two-byte
            // length prefix that NBT names use.
            o.writeByte(10); o.writeUTF("");
            body.write(o);
            o.writeByte(0);
        }
        return f;
    }

    /**
     * A tag header is the type byte then the name; the caller writes the payload right after.
     */
    private static void open(DataOutputStream o, int type, String name) throws IOException { o.writeByte(type); o.writeUTF(name); }
    private static void str(DataOutputStream o, String name, String v) throws IOException { open(o, 8, name); o.writeUTF(v); }
    /**
     * A compound of three int tags (type 3) named x, y and z, closed by its own end byte, in the
     * shape litematic Position and Size use.
     */
    private static void xyz(DataOutputStream o, String name, int x, int y, int z) throws IOException {
        open(o, 10, name);
        open(o, 3, "x"); o.writeInt(x); open(o, 3, "y"); o.writeInt(y); open(o, 3, "z"); o.writeInt(z);
        o.writeByte(0);
    }
    /**
     * Writes the Sponge fields straight into the current compound: three short dimensions (type
     * 2), a palette compound mapping each id to its int index, and a byte array (type 7). The key
     * names are parameters because versions name them differently.
     */
    private static void sponge(DataOutputStream o, int w, int h, int l, String paletteKey, String dataKey,
                               List<String> ids, List<Integer> nums, byte[] data) throws IOException {
        open(o, 2, "Width"); o.writeShort(w); open(o, 2, "Height"); o.writeShort(h); open(o, 2, "Length"); o.writeShort(l);
        open(o, 10, paletteKey);
        for (int i = 0; i < ids.size(); i++) { open(o, 3, ids.get(i)); o.writeInt(nums.get(i)); }
        o.writeByte(0);
        open(o, 7, dataKey); o.writeInt(data.length); o.write(data);
    }

    @Test
    void litematicReadsFiveBitEntriesAcrossTwoLongsInANegativeRegion() throws Exception {
        // 18 palette entries -> 5 bits each; entry 12 starts at bit 60 and ends in the second long.
        Path f = nbt("Tower.litematic", o -> {
            open(o, 10, "Regions"); open(o, 10, "main");
            xyz(o, "Position", 100, 64, -3);
            // A size x of -13 makes the region run toward negative x; the asserts still expect
            // entries from x 0 to 12 and a size of 13.
            xyz(o, "Size", -13, 1, 1);
            // List (9) of 18 compounds: index 0 is air, 1..15 are unknown nomod ids, 16 is an oak
            // log with axis x and 17 is stone.
            open(o, 9, "BlockStatePalette"); o.writeByte(10); o.writeInt(18);
            str(o, "Name", "minecraft:air"); o.writeByte(0);
            for (int k = 1; k <= 15; k++) { str(o, "Name", "nomod:thing_" + k); o.writeByte(0); }
            // Two end bytes follow: the first closes Properties, the second closes the log's
            // palette entry.
            str(o, "Name", "minecraft:oak_log"); open(o, 10, "Properties"); str(o, "axis", "x"); o.writeByte(0); o.writeByte(0);
            str(o, "Name", "minecraft:stone"); o.writeByte(0);
            // entry 0 = 16 (log), entry 5 = 3 (unknown id), entry 12 = 17 = 0b10001 (stone, straddling)
            open(o, 12, "BlockStates"); o.writeInt(2); o.writeLong(16L | 3L << 25 | 1L << 60); o.writeLong(1L);
            o.writeByte(0); o.writeByte(0);
        });
        BlueprintFile bp = BlueprintFile.load(f, 100);
        assertEquals("Tower.litematic", bp.name);
        // Air entries and the unknown id at entry 5 produce nothing, which leaves only the log and
        // the stone.
        assertEquals(2, bp.blocks.size(), bp.blocks.toString());
        BlueprintFile.Entry log = bp.blocks.get(0), stone = bp.blocks.get(1);
        assertEquals(List.of(0, 0, 0), List.of(log.x(), log.y(), log.z()));
        assertSame(Blocks.OAK_LOG, log.state().getBlock());
        assertEquals(Direction.Axis.X, log.state().getValue(RotatedPillarBlock.AXIS));
        // Stone at x 12 traced: bit 60 of long 0 gives entry 12 its low bit, and bit 0 of long 1
        // its top bit, so 1 + 16 = 17.
        assertEquals(List.of(12, 0, 0), List.of(stone.x(), stone.y(), stone.z()));
        assertSame(Blocks.STONE, stone.state().getBlock());
        // Sizes come back positive and span the kept blocks.
        assertEquals(List.of(13, 1, 1), List.of(bp.sizeX, bp.sizeY, bp.sizeZ));
    }

    @Test
    void spongeV3AndV2DecodeTheVarintStream() throws Exception {
        // v3: 2x2x2; 129 is a two-byte varint (0x81 0x01); id 2 is unknown; index 8 is above Height.
        byte[] data = {1, (byte) 0x81, 0x01, 0, 2, 1, 1, 0, 0, 1};
        // v3 nests everything under a Schematic compound with Version 3, and puts Palette and Data
        // inside a Blocks compound.
        Path v3 = nbt("v3.schem", o -> {
            open(o, 10, "Schematic"); open(o, 3, "Version"); o.writeInt(3);
            open(o, 2, "Width"); o.writeShort(2); open(o, 2, "Height"); o.writeShort(2); open(o, 2, "Length"); o.writeShort(2);
            open(o, 10, "Blocks");
            open(o, 10, "Palette");
            for (Object[] e : new Object[][] {{"minecraft:air", 0}, {"minecraft:stone", 1}, {"nomod:thing", 2}, {"minecraft:oak_log[axis=z]", 129}}) {
                open(o, 3, (String) e[0]); o.writeInt((Integer) e[1]);
            }
            o.writeByte(0);
            open(o, 7, "Data"); o.writeInt(data.length); o.write(data);
            // Closes Blocks, then Schematic.
            o.writeByte(0); o.writeByte(0);
        });
        BlueprintFile bp = BlueprintFile.load(v3, 100);
        List<String> got = bp.blocks.stream().map(e -> e.x() + "," + e.y() + "," + e.z() + " " + e.state().getBlock()).toList();
        // Index order is x first, then z, then y. Cells 2, 6 and 7 are air and cell 3 is the
        // unknown id; 0x81 0x01 decodes as 1 + (1 << 7) = 129, which is the z log.
        assertEquals(List.of("0,0,0 " + Blocks.STONE, "1,0,0 " + Blocks.OAK_LOG, "0,1,0 " + Blocks.STONE, "1,1,0 " + Blocks.STONE), got);
        assertEquals(Direction.Axis.Z, bp.blocks.get(1).state().getValue(RotatedPillarBlock.AXIS));
        // Kept blocks all lie at z 0, so sizeZ is 1 even though Length is 2.
        assertEquals(List.of(2, 2, 1), List.of(bp.sizeX, bp.sizeY, bp.sizeZ));

        // v2: fields at the root, "Palette" and "BlockData"; 3 wide, index -> x
        Path v2 = nbt("v2.SCHEM", o -> sponge(o, 3, 1, 1, "Palette", "BlockData",
                List.of("minecraft:dirt", "minecraft:stone"), List.of(0, 1), new byte[] {1, 0, 1}));
        // The upper-case .SCHEM extension still reaches the Sponge reader.
        BlueprintFile bp2 = BlueprintFile.load(v2, 100);
        // Palette index 0 is dirt here, so all three cells are kept: only air is dropped, not
        // index 0.
        assertEquals(3, bp2.blocks.size());
        assertSame(Blocks.DIRT, bp2.blocks.get(1).state().getBlock());
        assertEquals(1, bp2.blocks.get(1).x());
        assertEquals(3, bp2.sizeX);
    }

    @Test
    void structureRespectsMaxBlocks() throws Exception {
        Path f = nbt("hut.nbt", o -> {
            // A list (9) of two compounds: state 0 is stone and state 1 is air.
            open(o, 9, "palette"); o.writeByte(10); o.writeInt(2);
            str(o, "Name", "minecraft:stone"); o.writeByte(0);
            str(o, "Name", "minecraft:air"); o.writeByte(0);
            open(o, 9, "blocks"); o.writeByte(10); o.writeInt(4);
            // Each row is x, y, z, state; the air block at (0,5,0) is the one left out of the
            // count.
            int[][] blocks = {{-2, 5, 0, 0}, {0, 5, 0, 1}, {1, 6, 0, 0}, {3, 5, 1, 0}};
            for (int[] b : blocks) {
                // pos is a list (9) of three ints (type 3).
                open(o, 9, "pos"); o.writeByte(3); o.writeInt(3); o.writeInt(b[0]); o.writeInt(b[1]); o.writeInt(b[2]);
                open(o, 3, "state"); o.writeInt(b[3]);
                // Ends this block's compound; nbt() closes the root after the loop.
                o.writeByte(0);
            }
        });
        BlueprintFile bp = BlueprintFile.load(f, 3);   // air is not counted: exactly at the cap
        assertEquals(3, bp.blocks.size());
        // Kept x runs from -2 to 3 (width 6), y from 5 to 6 (height 2) and z from 0 to 1 (depth
        // 2).
        assertEquals(List.of(6, 2, 2), List.of(bp.sizeX, bp.sizeY, bp.sizeZ));
        // Three solid blocks over a cap of 2 fail the whole load instead of truncating it.
        IOException e = assertThrows(IOException.class, () -> BlueprintFile.load(f, 2));
        assertTrue(e.getMessage().contains("too big"), e.getMessage());
    }

    @Test
    void nbtRejectsBrokenFiles() throws Exception {
        Path notCompound = dir.resolve("plain.nbt");       // uncompressed, root is a string tag
        // Type 8 is a string tag with an empty name and the value "hi".
        try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(notCompound))) { o.writeByte(8); o.writeUTF(""); o.writeUTF("hi"); }
        IOException e = assertThrows(IOException.class, () -> Nbt.read(notCompound));
        // The message is about the root type, so read got past the missing gzip framing to inspect
        // the tag itself.
        assertTrue(e.getMessage().contains("not a compound"), e.getMessage());

        // A complete file holding three longs, decompressed next so its raw bytes can be cut.
        Path whole = nbt("whole.litematic", o -> { open(o, 12, "BlockStates"); o.writeInt(3); o.writeLong(1); o.writeLong(2); o.writeLong(3); });
        byte[] raw;
        try (var in = new java.util.zip.GZIPInputStream(Files.newInputStream(whole))) { raw = in.readAllBytes(); }
        Path cut = dir.resolve("cut.litematic");              // gzip stream of a file cut inside the long array
        // Dropping 12 bytes removes the root end byte, the third long and the last 3 bytes of the
        // second, so the read stops inside the array.
        try (OutputStream o = new GZIPOutputStream(Files.newOutputStream(cut))) { o.write(Arrays.copyOf(raw, raw.length - 12)); }
        assertThrows(IOException.class, () -> Nbt.read(cut));

        // Valid NBT, but with no Regions compound to read as a litematic.
        Path noRegions = nbt("empty.litematic", o -> str(o, "Author", "x"));
        assertThrows(IOException.class, () -> BlueprintFile.load(noRegions, 10));

        // Integer.MAX_VALUE - 8 longs would take about 16 GiB; assertThrows needs an IOException
        // here, so an OutOfMemoryError would fail the test.
        Path huge = nbt("huge.litematic", o -> { open(o, 12, "BlockStates"); o.writeInt(Integer.MAX_VALUE - 8); });
        assertThrows(IOException.class, () -> Nbt.read(huge));   // a stored length the file can't hold
    }
}
