/*
 * Plays a cached OGG file as a tickable sound placed at the listener, with its volume recomputed
 * each tick from the player's distance to the CD position. CdClient builds it with the file,
 * position and start offset and hands it to the sound manager, which then calls getAudioStream to
 * open the file and skip decoded samples up to the offset. end() sets a flag, and tick() keeps
 * calling stop() for as long as that flag is set.
 */
package com.lanvanix.skills.client.music;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * One CD playing in the world. Its volume follows the player's distance from
 * the CD's position, and a CD already in progress starts mid-song.
 *
 * <p>Streams from a local file rather than loading the whole song into memory.
 */
public class CdSound extends AbstractTickableSoundInstance {

    // Shared event for all CDs; the audio itself comes from the local file in
    // getAudioStream.
    private static final SoundEvent STREAM = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("ziellskills", "cd_stream"));

    private final Path file;
    private final double jx, jy, jz;
    private final long offsetMs;
    private final boolean preview;
    /**
     * Set by end(); once true, every tick calls stop() again.
     */
    private volatile boolean ended;
    /** When this sound was created. */
    final long born = System.currentTimeMillis();

    CdSound(Path file, double x, double y, double z, long offsetMs, boolean preview) {
        super(STREAM, SoundSource.RECORDS, RandomSource.create());
        this.file = file;
        this.jx = x;
        this.jy = y;
        this.jz = z;
        // A negative offset is clamped to 0, so the song plays from the beginning.
        this.offsetMs = Math.max(0, offsetMs);
        this.preview = preview;
        // Fully manual: played at the listener with no vanilla attenuation; the
        // volume is computed from the distance to the CD instead.
        this.attenuation = SoundInstance.Attenuation.NONE;
        // Relative positioning at zero puts the source at the listener, so distance is conveyed
        // only through volume, not direction.
        this.relative = true;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.looping = false;
        // Previews play at full volume wherever the player stands.
        this.volume = preview ? 1f : volumeAt();
    }

    void end() {
        ended = true;
        stop();
    }

    private float volumeAt() {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no player the volume is 0; canStartSilent lets the sound start anyway.
        if (p == null) return 0f;
        double d = Math.sqrt(p.distanceToSqr(jx, jy, jz));
        // Full volume within 12 blocks, fading to silence at 64.
        if (d <= 12) return 1f;
        if (d >= 64) return 0f;
        // Between 12 and 64 blocks: at 38 blocks t = 26/52 = 0.5, so the volume is 0.25.
        float t = (float) ((64 - d) / 52);
        return t * t; // quadratic falloff
    }

    @Override
    public void tick() {
        if (ended) {
            stop();
            return;
        }
        if (!preview) volume = volumeAt();
    }

    @Override
    public boolean canStartSilent() {
        // Lets a CD start at volume 0, for example beyond 64 blocks, so it is already at the right
        // point when the player comes closer.
        return true;
    }

    /** Open the file and skip ahead, so a CD already in progress starts mid-song. */
    public java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getAudioStream(
            net.minecraft.client.sounds.SoundBufferLibrary loader, Identifier id, boolean repeatInstantly) {
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.io.InputStream in = null;
            try {
                in = new java.io.BufferedInputStream(Files.newInputStream(file));
                net.minecraft.client.sounds.JOrbisAudioStream s =
                        new net.minecraft.client.sounds.JOrbisAudioStream(in);
                if (offsetMs > 0) {
                    // No seek: decode and discard samples up to the offset.
                    long skip = (long) (offsetMs / 1000.0 * s.getFormat().getSampleRate())
                            * s.getFormat().getChannels();
                    long[] left = {skip};
                    it.unimi.dsi.fastutil.floats.FloatConsumer eat = f -> left[0]--;
                    // Stops at the offset or at the end of the stream; because whole chunks are
                    // read, playback can begin slightly past the offset.
                    while (left[0] > 0 && s.readChunk(eat)) {
                    }
                }
                return s;
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (java.io.IOException ignored) {
                    }
                }
                // Any failure, including a missing file, makes the future complete exceptionally.
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }
}
