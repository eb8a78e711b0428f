// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Command permission levels 0..4, as in server.properties / ops.json.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public boolean isEqualOrHigherThan(PermissionLevel other) { return ordinal() >= other.ordinal(); }
}
