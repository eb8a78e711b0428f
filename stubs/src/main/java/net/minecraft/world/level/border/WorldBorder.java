// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A level's square border: centre and side length.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
}
