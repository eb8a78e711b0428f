/*
 * Keeps the perks each player has switched off as "uuid:perk" strings in one in-memory set,
 * mirrored to a text file. init loads the file and then registers /perk. Alone, /perk shows both
 * states, and /perk timber|vein on|off updates the set, rewrites the file and confirms in chat. on
 * is the query other code uses: a perk counts as on unless its key is in the set.
 */
package com.lanvanix.skills;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Per-player switches for Timber and Vein mine.
 *  /perk timber off means only ONE log breaks from now on, as holding Shift does temporarily.
 *  Default is ON; the switched-off perks are saved in the config folder. */
public final class PerkToggles {
    private PerkToggles() {}

    /**
     * Each entry is one line of the file. Being a set, adding an existing key or removing an
     * absent one changes nothing.
     */
    private static final Set<String> OFF = new HashSet<>();

    /**
     * perk must match the command names "timber" or "vein" exactly, because keys are built from
     * those names.
     */
    public static boolean on(ServerPlayer p, String perk) {
        return !OFF.contains(p.getUUID() + ":" + perk);
    }

    public static void init() {
        // Loading before registering means saved switches already apply when the first command or
        // query arrives.
        load();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
            Commands.literal("perk")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    say(p, "🪓 Timber (whole tree): " + (on(p, "timber") ? "ON" : "OFF")
                        + "   ⛏ Vein mine: " + (on(p, "vein") ? "ON" : "OFF"));
                    say(p, "/perk timber on|off   /perk vein on|off   (Shift = always just one block)");
                    return 1;
                })
                .then(perk("timber"))
                .then(perk("vein"))));
    }

    /**
     * The captured name goes verbatim into the stored key and into set's label choice.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> perk(String name) {
        return Commands.literal(name)
            .then(Commands.literal("on").executes(ctx -> set(ctx.getSource().getPlayerOrException(), name, true)))
            .then(Commands.literal("off").executes(ctx -> set(ctx.getSource().getPlayerOrException(), name, false)));
    }

    private static int set(ServerPlayer p, String perk, boolean on) {
        String key = p.getUUID() + ":" + perk;
        // Every change is written out at once, on the thread running the command.
        if (on) OFF.remove(key); else OFF.add(key);
        save();
        // Any name other than "timber" is labelled as Vein mine.
        say(p, (perk.equals("timber") ? "🪓 Timber" : "⛏ Vein mine") + " is now " + (on ? "ON" : "OFF") + ".");
        return 1;
    }

    private static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.GOLD));
    }

    private static java.nio.file.Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills").resolve("perks_off.txt");
    }

    /**
     * A missing file leaves the set empty, so every perk is on. Lines are trimmed and blank ones
     * skipped. A read error is swallowed and keeps whatever lines were added before it.
     */
    private static void load() {
        try {
            if (Files.exists(file())) {
                for (String l : Files.readAllLines(file())) {
                    if (!l.isBlank()) OFF.add(l.trim());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            // Replaces the whole file with the current set. HashSet order makes line order
            // arbitrary. Errors are swallowed, and the in-memory change stays in effect either
            // way.
            Files.writeString(file(), String.join("\n", OFF) + "\n");
        } catch (Exception ignored) {
        }
    }
}
