// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Copies every constructor argument into the inherited fields; the delay it sets goes unread in
 * this stub, unlike Minecraft, where getDelay returns it.
 */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation,
                               double x, double y, double z, boolean relative) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A menu sound: at the listener, no attenuation. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25f); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }
}
