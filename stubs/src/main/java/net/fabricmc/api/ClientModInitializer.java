// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The launcher calls the "client" entrypoints from fabric.mod.json after the main ones.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
