// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Something with a lower-case name used in block-state strings ("north", "bottom").
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
