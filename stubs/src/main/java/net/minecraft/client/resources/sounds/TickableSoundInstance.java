// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.client.resources.sounds;

/** A sound that the sound manager ticks every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
