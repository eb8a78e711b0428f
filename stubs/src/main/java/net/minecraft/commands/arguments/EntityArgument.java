// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player / entity target typed as a name, UUID or selector (see EntitySelector).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static EntityArgument entity() { return new EntityArgument(true, false); }

    public static EntityArgument entities() { return new EntityArgument(false, false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    /** At least one entity; "No entity was found" otherwise. */
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw new CommandSyntaxException(playersOnly
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one", reader.getString(), start);
        }
        if (playersOnly && selector.includesEntities()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities",
                    reader.getString(), start);
        }
        return selector;
    }

    /** Online players' names when the source is a CommandSourceStack. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are offered, and all of them whatever has been typed; the
        // game's own argument also suggests selectors such as @a and @e and narrows the list to
        // entries that match the typed text.
        if (context.getSource() instanceof CommandSourceStack source)
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) builder.suggest(p.getGameProfile().name());
        return builder.buildFuture();
    }
}
