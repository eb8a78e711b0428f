// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Decoded audio handed to the sound engine: 16-bit PCM in the stream's format.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to size bytes of PCM (fewer, or none, at the end of the stream). */
    ByteBuffer read(int size) throws IOException;
}
