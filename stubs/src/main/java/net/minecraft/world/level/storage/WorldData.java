// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The saved world's settings; the stand-in has only its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
