// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A level's square border: centre and side length.
package net.minecraft.world.level.border;

public class WorldBorder {
    private final double centerX = 0, centerZ = 0, size = 5.9999968E7;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
}
