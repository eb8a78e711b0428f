// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An id ("sharpness", "minecraft:pig") resolved to the registered holder in one registry.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.enchantment.Enchantment;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final HolderLookup<T> registry;

    private ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
        this.registry = context.lookupOrThrow(registryKey);
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    public static Holder.Reference<Enchantment> getEnchantment(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return getResource(context, name, Registries.ENCHANTMENT);
    }

    public static Holder.Reference<EntityType<?>> getSummonableEntityType(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // No check that the type can be summoned is made here, so any registered entity type is
        // returned; the game's version throws when the type is not summonable.
        return getResource(context, name, Registries.ENTITY_TYPE);
    }

    @SuppressWarnings("unchecked")
    private static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name,
                                                       ResourceKey<Registry<T>> registryKey) throws CommandSyntaxException {
        Holder.Reference<T> ref = context.getArgument(name, Holder.Reference.class);
        if (!ref.key().isFor(registryKey))
            throw new CommandSyntaxException("Invalid element '" + ref.key().identifier() + "' for " + registryKey.identifier());
        return ref;
    }

    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);
        if (text.isEmpty() || id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid resource location", reader.getString(), start);
        }
        var found = registry.get(ResourceKey.create(registryKey, id));
        if (found.isEmpty()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Can't find element '" + id + "' of type '" + registryKey.identifier() + "'",
                    reader.getString(), start);
        }
        return found.get();
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }

    /** Every registered id, short form for the minecraft namespace. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Every id is offered whatever has been typed so far; the game's suggestion helper narrows
        // the list to ids that match the typed text.
        registry.listElements().forEach(ref -> {
            Identifier id = ref.key().identifier();
            builder.suggest(id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.toString());
        });
        return builder.buildFuture();
    }
}
