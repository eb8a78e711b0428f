// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The server's command set: the vanilla stand-ins this mod runs (summon, kill, tp, ride, data merge,
// tag) plus everything registered through Fabric's CommandRegistrationCallback when it is built.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.DataCommands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.RideCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TagCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public class Commands {
    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Which server kind the commands are built for (passed on to the registration callback). */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    public Commands(CommandSelection selection, CommandBuildContext context) {
        SummonCommand.register(dispatcher, context);
        KillCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        RideCommand.register(dispatcher);
        DataCommands.register(dispatcher);
        TagCommand.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }

    /** Resends the command tree a player may use; the stand-in client keeps no tree, so nothing goes out. */
    public void sendCommands(ServerPlayer player) {}

    /** Runs a typed command ("/" optional); syntax errors go back to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
    }
}
