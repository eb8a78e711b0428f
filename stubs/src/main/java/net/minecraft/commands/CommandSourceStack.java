// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Who runs a command (a player or the server console), where, and with which permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds who runs a command, in which level, where, and with which permissions, and sends feedback
 * through tell. Unlike Minecraft, this stub keeps no rotation, anchor or result callbacks. Its
 * admin broadcast checks only the gamemaster permission, consults no game rule, and sends plain
 * unstyled text.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final PermissionSet permissions;
    private final String textName;
    private final Entity entity;
    private final boolean silent;

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, PermissionSet permissions,
                               String textName, Entity entity, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissions = permissions;
        this.textName = textName;
        this.entity = entity;
        this.silent = silent;
    }

    /** A player's source: at the player, with the player's permissions (ops get gamemaster and up). */
    public CommandSourceStack(ServerPlayer player) {
        this(player.level().getServer(), player.level(), player.position(),
                player.permissions(), player.getGameProfile().name(), player, false);
    }

    /** The server console's source: in the overworld at 0,0,0 with owner permission. */
    public CommandSourceStack(MinecraftServer server) {
        // The console source sits at 0,0,0 in this stub, whereas Minecraft places the server
        // console at the overworld's spawn point.
        this(server, server.overworld(), new Vec3(0, 0, 0), LevelBasedPermissionSet.OWNER, "Server", null, false);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public PermissionSet permissions() { return permissions; }
    public String getTextName() { return textName; }
    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(server, level, position, permissions, textName, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, permissions, textName, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, permissions, textName, entity, true);
    }

    /** Feedback to the source; with broadcastToAdmins the other online ops see "[Name: text]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) return;
        Component text = message.get();
        tell(text);
        if (broadcastToAdmins) {
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != entity && op.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                    op.receive("[" + textName + ": " + text.getString() + "]");
            }
        }
    }

    public void sendFailure(Component message) {
        if (!silent) tell(message);
    }

    public void sendSystemMessage(Component message) {
        if (!silent) tell(message);
    }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) server.sendSystemMessage(message);
    }
}
