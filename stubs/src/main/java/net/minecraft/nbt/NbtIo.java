// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Reads and writes Minecraft's binary NBT (a named root compound), plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, found type " + type);
        in.readUTF();
        // Read failures from readPayload, including a quota or depth overrun, reach the caller
        // here as a plain IOException; Minecraft wraps a failure while loading the root tag in a
        // ReportedNbtException carrying a crash report.
        return (CompoundTag) readPayload(type, in, accounter);
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return new ShortTag(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return new IntTag(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return new StringTag(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, acc, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                byte elem = in.readByte();
                // The stub charges a list 24 bytes plus 4 per element through length(); Minecraft
                // charges a list a fixed 37 bytes plus 4 per element, so quota limits here are
                // slightly looser for lists.
                int n = length(in, acc, 4);
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) {
                    Tag t = readPayload(elem, in, acc);
                    // a mixed list stores other types wrapped as {"": value}
                    if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) t = c.get("");
                    list.add(t);
                }
                acc.popDepth();
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(48);
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(28 + 2L * key.length() + 36);
                    c.put(key, readPayload(t, in, acc));
                }
                acc.popDepth();
                return c;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        acc.accountBytes(24 + (long) elementBytes * n);
        return n;
    }
}
