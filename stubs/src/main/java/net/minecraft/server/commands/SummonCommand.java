// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// "summon <entity> [<x> <y> <z> [<snbt>]]": creates the entity through its EntityType, applies the
// SNBT (Entity.load) and adds it, with any Passengers riding it, to the source's level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private static final double LIMIT = 3.0E7;

    private SummonCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition(), new CompoundTag()))
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg(-LIMIT, LIMIT))
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-LIMIT, LIMIT))
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg(-LIMIT, LIMIT))
                                                .executes(ctx -> summon(ctx, at(ctx), new CompoundTag()))
                                                .then(Commands.argument("nbt", StringArgumentType.greedyString())
                                                        .executes(ctx -> summon(ctx, at(ctx), TagParser.parseCompoundFully(
                                                                StringArgumentType.getString(ctx, "nbt"))))))))));
    }

    private static Vec3 at(CommandContext<CommandSourceStack> ctx) {
        return new Vec3(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z"));
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 pos, CompoundTag nbt)
            throws CommandSyntaxException {
        Holder.Reference<EntityType<?>> type = ResourceArgument.getSummonableEntityType(ctx, "entity");
        ServerLevel level = ctx.getSource().getLevel();
        CompoundTag tag = nbt.copy();
        tag.putString("id", type.key().identifier().toString());
        Entity e = EntityType.loadEntityRecursive(DataCommands.input(level, tag), level, EntitySpawnReason.COMMAND, x -> {
            x.setPos(pos.x, pos.y, pos.z);
            return x;
        });
        if (e == null) throw new CommandSyntaxException("Unable to summon entity");
        addWithPassengers(level, e);
        ctx.getSource().sendSuccess(() -> Component.literal("Summoned new " + e.getName().getString()), true);
        return 1;
    }

    private static void addWithPassengers(ServerLevel level, Entity e) {
        level.addFreshEntity(e);
        for (Entity rider : e.getPassengers()) addWithPassengers(level, rider);
    }
}
