// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Permission sets by op level: a command-level permission is granted when this level reaches it.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(PermissionLevel.ALL), MODERATOR(PermissionLevel.MODERATORS), GAMEMASTER(PermissionLevel.GAMEMASTERS),
    ADMIN(PermissionLevel.ADMINS), OWNER(PermissionLevel.OWNERS);

    private final PermissionLevel level;

    LevelBasedPermissionSet(PermissionLevel level) { this.level = level; }

    public PermissionLevel level() { return level; }

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel h && level.isEqualOrHigherThan(h.level());
    }
}
