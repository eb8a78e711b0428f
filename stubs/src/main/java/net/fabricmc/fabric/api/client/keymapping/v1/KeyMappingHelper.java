// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** Adds a mod key mapping to the game's controls (the stand-in's mappings listen from creation). */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) { return mapping; }
}
