// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A sound the client plays: its sound id, where and how loud. getAudioStream opens the audio of a streamed sound.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }

    default boolean canPlaySound() { return true; }

    /** The audio of a streamed sound, by default the sound's .ogg file from the assets. */
    default CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id, boolean repeatInstantly) {
        return loader.getStream(id, repeatInstantly);
    }

    enum Attenuation { NONE, LINEAR }
}
