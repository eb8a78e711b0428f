// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The command tree: register literal roots, parse typed input token by token (literals before
// arguments), run the command reached and offer completions from the nodes' suggestion providers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /**
     * Returns the node stored under the root with that name, which is the earlier node when the
     * literal merged into one already registered; Brigadier returns the node just built.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty()
                    ? "Unknown or incomplete command" : "Incorrect argument for command",
                    reader.getString(), reader.getCursor());
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null)
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        return command.run(parse.getContext().build(reader.getString()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    /** Tries each usable child at the reader; keeps the attempt that read furthest (a complete one wins). */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (best == null || better(result, best)) best = result;
            if (!best.getReader().canRead() && best.getContext().getCommand() != null) break;
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
    }

    /**
     * Ranks an attempt that read all input and reached a command first, then the furthest cursor,
     * and parseNodes stops at the first such attempt. Brigadier tries every child and ranks by
     * input fully read, then by fewer errors.
     */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead() && a.getContext().getCommand() != null;
        boolean bDone = !b.getReader().canRead() && b.getContext().getCommand() != null;
        if (aDone != bDone) return aDone;
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    /** Completions for the word at the end of the parsed input, from the children of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int start = input.lastIndexOf(' ') + 1;
        CommandContextBuilder<S> context = parse.getContext();
        CommandNode<S> parent = root;
        if (start > 0) {
            ParseResults<S> head = parse(input.substring(0, start - 1), context.getSource());
            if (head.getReader().canRead()) return Suggestions.empty();
            List<CommandNode<S>> nodes = head.getContext().getNodes();
            if (nodes.isEmpty()) return Suggestions.empty();
            parent = nodes.get(nodes.size() - 1);
            context = head.getContext();
        }
        // Prefix filtering happens here, case-insensitively, on the text after the last space. In
        // Brigadier the providers filter, and the parent node comes from the parsed context rather
        // than from parsing the input again.
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                Suggestions s = child.listSuggestions(context.build(input), new SuggestionsBuilder(input, start)).join();
                List<Suggestion> matching = new ArrayList<>();
                for (Suggestion x : s.getList()) if (x.text().toLowerCase(Locale.ROOT).startsWith(typed)) matching.add(x);
                all.add(new Suggestions(matching));
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
