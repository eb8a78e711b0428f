// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The single value of a flag-like data component (e.g. UNBREAKABLE).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
