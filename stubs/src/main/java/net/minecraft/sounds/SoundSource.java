// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS, BLOCKS, NEUTRAL, PLAYERS, UI
}
