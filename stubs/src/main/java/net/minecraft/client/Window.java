// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The game window: 854x480 pixels at GUI scale 2, so screens lay out in 427x240.
package net.minecraft.client;

public class Window {
    private final int width = 854, height = 480, guiScale = 2;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
