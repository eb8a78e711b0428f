// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A mouse button at a gui-scaled position: left = 0, right = 1.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
