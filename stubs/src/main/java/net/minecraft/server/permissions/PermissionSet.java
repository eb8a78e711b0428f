// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a command source (or player) is allowed to do.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
