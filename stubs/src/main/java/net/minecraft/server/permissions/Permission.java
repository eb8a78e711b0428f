// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A permission that a PermissionSet can be asked about; only command levels exist in the stand-in.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
