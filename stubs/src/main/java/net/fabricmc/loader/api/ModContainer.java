// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A loaded mod; in the stand-in only the mod itself (and the host pseudo-mods) have one.
package net.fabricmc.loader.api;

public interface ModContainer {
}
