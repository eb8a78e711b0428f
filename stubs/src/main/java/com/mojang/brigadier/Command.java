// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a node runs when typed input ends on it; the int is the command's result.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
