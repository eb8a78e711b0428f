// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The launcher reads the "main" entrypoints from fabric.mod.json and calls onInitialize once.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
