// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.resource.v1.pack;

/** Whether a built-in pack starts selected, and whether the player can turn it off. */
public enum PackActivationType {
    NORMAL, DEFAULT_ENABLED, ALWAYS_ENABLED;

    public boolean isEnabledByDefault() { return this != NORMAL; }
}
