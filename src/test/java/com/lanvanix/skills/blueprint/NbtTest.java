/*
 * Writes one gzip NBT file by hand: a root compound holding a Size compound, a list of palette
 * compounds and a long array. It then checks that Nbt.read returns these as nested maps, a list
 * and a long[], which Nbt.map, Nbt.list and Nbt.num unwrap.
 */
package com.lanvanix.skills.blueprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nbt reads a gzip NBT file into the maps, lists and arrays BlueprintFile reads. */
class NbtTest {
    @Test
    void readsCompoundListAndLongArray(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("region.litematic");
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            o.writeByte(10); o.writeUTF("");
            o.writeByte(10); o.writeUTF("Size");
            o.writeByte(3); o.writeUTF("x"); o.writeInt(4); o.writeByte(0);
            // List header: element type 10 then count 2; the elements carry no type bytes or names
            // of their own.
            o.writeByte(9); o.writeUTF("BlockStatePalette"); o.writeByte(10); o.writeInt(2);
            for (String name : List.of("minecraft:air", "minecraft:stone")) { o.writeByte(8); o.writeUTF("Name"); o.writeUTF(name); o.writeByte(0); }
            // -1L checks that all 64 bits of a long, sign included, come back unchanged.
            o.writeByte(12); o.writeUTF("BlockStates"); o.writeInt(2); o.writeLong(0x5L); o.writeLong(-1L);
            o.writeByte(0);
        }
        Map<String, Object> root = Nbt.read(file);
        assertEquals(4, Nbt.num(Nbt.map(root.get("Size")).get("x")));
        List<Object> palette = Nbt.list(root.get("BlockStatePalette"));
        assertEquals("minecraft:stone", Nbt.map(palette.get(1)).get("Name"));
        // The long array is returned as a plain long[], not wrapped in a list.
        assertArrayEquals(new long[] {5L, -1L}, (long[]) root.get("BlockStates"));
    }
}
