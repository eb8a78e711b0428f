/*
 * Reads an NBT file (gzip-compressed or plain) into plain Java values, for BlueprintFile: a compound
 * becomes a Map<String,Object>, a list a List<Object>, byte/int/long arrays stay byte[]/int[]/long[],
 * numbers are Numbers and strings Strings. map, list and num read a value as that kind, giving an
 * empty map, an empty list or 0 for anything else, never null.
 */
package com.lanvanix.skills.blueprint;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** A small reader of the NBT file format into maps, lists, arrays and boxed numbers. */
final class Nbt {
    private Nbt() {}

    static Map<String, Object> read(Path file) throws IOException {
        byte[] bytes;
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(file))) {
            raw.mark(2);
            // The gzip magic number 1f 8b tells a compressed file from a plain one.
            boolean gz = raw.read() == 0x1f & raw.read() == 0x8b;
            raw.reset();
            if (gz) {
                try (InputStream z = new GZIPInputStream(raw)) { bytes = z.readAllBytes(); }
            } else {
                bytes = raw.readAllBytes();
            }
        }
        // Read from memory, so every stored length can be checked against the bytes that are left.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int type = in.readByte();
            if (type != 10) throw new IOException("Not an NBT file (root is not a compound)");
            in.readUTF();                       // root name
            return map(value(in, type, 0));
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List<?> l ? (List<Object>) l : List.of(); }

    static int num(Object o) { return o instanceof Number n ? n.intValue() : 0; }

    private static Object value(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[length(in, 1)]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: {
                int t = in.readByte(), n = length(in, 1);
                List<Object> l = new ArrayList<>(Math.min(n, 4096));
                for (int i = 0; i < n; i++) l.add(value(in, t, depth + 1));
                return l;
            }
            case 10: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0; ) { String k = in.readUTF(); m.put(k, value(in, t, depth + 1)); }
                return m;
            }
            case 11: { int[] a = new int[length(in, 4)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[length(in, 8)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /** A stored length of elements of at least size bytes each, refused when the file can't hold them. */
    private static int length(DataInputStream in, int size) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available() / size) throw new IOException("Bad NBT length " + n);
        return n;
    }
}
