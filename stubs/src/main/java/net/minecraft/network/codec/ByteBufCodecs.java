// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Basic wire formats over a netty ByteBuf, laid out as Minecraft does (VarInt = 7 bits per byte,
// strings and arrays prefixed by their VarInt length).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Bad input throws IllegalArgumentException in this stub. Minecraft's codecs throw netty's
 * EncoderException or DecoderException instead, so code that catches those types will not catch
 * these errors.
 */
public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((buf, v) -> buf.writeBoolean(v), ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> writeVarLong(buf, v & 0xFFFFFFFFL), buf -> (int) readVarLong(buf, 5));

    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> writeVarLong(buf, v), buf -> readVarLong(buf, 10));

    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarLong(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int n = (int) readVarLong(buf, 5);
        if (n < 0 || n > MAX_STRING_LENGTH * 3) throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + n);
        if (n > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + n + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("The received string is too long: " + s.length());
        return s;
    });

    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, a) -> {
        writeVarLong(buf, a.length);
        buf.writeBytes(a);
    }, buf -> {
        int n = (int) readVarLong(buf, 5);
        if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + buf.readableBytes());
        byte[] a = new byte[n];
        buf.readBytes(a);
        return a;
    });

    /** A VarInt count, then key and value of each entry. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, m) -> {
            writeVarLong(buf, m.size());
            m.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int n = (int) readVarLong(buf, 5);
            if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("Map with " + n + " entries in " + buf.readableBytes() + " bytes");
            M m = factory.apply(n);
            for (int i = 0; i < n; i++) {
                K k = keyCodec.decode(buf);
                m.put(k, valueCodec.decode(buf));
            }
            return m;
        });
    }

    private static void writeVarLong(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    private static long readVarLong(ByteBuf buf, int maxBytes) {
        long v = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt too big (more than " + maxBytes + " bytes)");
    }
}
