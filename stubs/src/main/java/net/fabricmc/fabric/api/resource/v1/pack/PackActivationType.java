// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.resource.v1.pack;

public class PackActivationType {
}
