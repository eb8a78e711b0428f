// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An Ogg Vorbis stream. The stand-in reads the Ogg pages and the Vorbis identification header for
// real (channels, sample rate) and counts samples from each page's granule position, but has no
// Vorbis decoder: every sample it hands out is silence (0). Lengths, offsets and timing are exact.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final DataInputStream in;
    private final AudioFormat format;
    private long granule;
    private boolean eos;
    private long pending; // silent samples (all channels) decoded but not yet handed out by read()

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.in = new DataInputStream(input);
        byte[] first = nextPage();
        if (first == null || first.length < 16 || first[0] != 1 || !new String(first, 1, 6, java.nio.charset.StandardCharsets.US_ASCII).equals("vorbis"))
            throw new IOException("Not an Ogg Vorbis stream");
        int channels = first[11] & 0xFF;
        int rate = (first[12] & 0xFF) | (first[13] & 0xFF) << 8 | (first[14] & 0xFF) << 16 | (first[15] & 0xFF) << 24;
        this.format = new AudioFormat(rate, 16, channels, true, false);
    }

    @Override public AudioFormat getFormat() { return format; }

    /** Hands the next page's samples (interleaved, all channels) to output; false once the stream has ended. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        if (eos) return false;
        long before = granule;
        if (nextPage() == null) { eos = true; return false; }
        long samples = Math.max(0, granule - before) * format.getChannels();
        for (long i = 0; i < samples; i++) output.accept(0f);
        return true;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        while (pending * 2 < size && readChunk(f -> pending++)) { }
        int bytes = (int) Math.min(size, pending * 2) & ~1;
        pending -= bytes / 2;
        return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override public void close() throws IOException { in.close(); }

    /** Reads one Ogg page, updates the granule position and returns its body (null at the end). */
    private byte[] nextPage() throws IOException {
        byte[] head = new byte[27];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        if (head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S') throw new IOException("Bad Ogg page");
        long g = 0;
        for (int i = 13; i >= 6; i--) g = g << 8 | (head[i] & 0xFF);
        if (g != -1) granule = Math.max(granule, g);
        byte[] segs = new byte[head[26] & 0xFF];
        in.readFully(segs);
        int len = 0;
        for (byte s : segs) len += s & 0xFF;
        byte[] body = new byte[len];
        in.readFully(body);
        return body;
    }
}
