// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
