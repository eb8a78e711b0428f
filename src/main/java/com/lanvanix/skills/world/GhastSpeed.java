/*
 * Scales the flying speed of every ridden Happy Ghast by one server-wide multiplier. The
 * multiplier is read from a text file at startup and changed by an operator command, which also
 * writes it back to the file. Once a second, a tick listener applies it through apply as a
 * transient modifier. The change only reaches ghasts that a player is riding at that moment, so a
 * ghast keeps its last modifier until it is ridden again.
 */
package com.lanvanix.skills.world;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.lanvanix.skills.LanvanixSkills;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;

/**
 * Adjustable Happy Ghast speed — server-side, applies to EVERYONE (one
 * shared multiplier; nobody can set it individually). /ghastspeed is OP-only.
 *
 * Applied via a transient ADD_MULTIPLIED_BASE modifier on FLYING_SPEED.
 * Transient = never written to the ghast's save data, and changing the
 * multiplier never needs an entity scan — the periodic pass just overwrites
 * it for ghasts you're currently riding.
 * Multiplier persists by hand to a .txt file (no config-library dependency).
 */
public final class GhastSpeed {
    private GhastSpeed() {}

    private static final Identifier MOD_ID =
            Identifier.fromNamespaceAndPath("ziellskills", "ghast_speed");
    private static final double DEFAULT = 2.0;
    /**
     * This is the single value that the command, the tick listener and save all read. Only the
     * command and load ever change it.
     */
    private static double multiplier = DEFAULT;

    public static void init() {
        // Runs before the command exists, so a value from the file is in place for the first
        // query.
        load();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(Commands.literal("ghastspeed")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Happy Ghast speed: " + multiplier + "x (1.0 = vanilla)"), false);
                    return 1;
                })
                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(1.0, 5.0))
                    .executes(ctx -> {
                        // The new value is not pushed to any ghast here; it takes effect at the
                        // next 20-tick pass.
                        multiplier = DoubleArgumentType.getDouble(ctx, "speed");
                        save();
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Happy Ghast speed set to " + multiplier + "x"), true);
                        return 1;
                    }))));

        // Once a second, re-sync the modifier on any ghast a player is riding.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % 20 != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                Entity v = p.getVehicle();
                if (v instanceof HappyGhast ghast) apply(ghast);
            }
        });
    }

    /** Top up (or clear) the flying-speed modifier to match the current multiplier. */
    private static void apply(HappyGhast ghast) {
        AttributeInstance attr = ghast.getAttribute(Attributes.FLYING_SPEED);
        if (attr == null) return;
        // For example, 2.0 gives 1.0, and ADD_MULTIPLIED_BASE then adds base times 1.0, doubling
        // the base flying speed.
        double amount = multiplier - 1.0;          // 0 at 1.0x (vanilla)
        AttributeModifier cur = attr.getModifier(MOD_ID);
        // At 1.0x the modifier is removed entirely rather than kept at zero.
        if (amount <= 0.0001) {
            if (cur != null) attr.removeModifier(MOD_ID);
            return;
        }
        // Skips the rewrite when the existing amount already matches, so a steady multiplier costs
        // nothing each second.
        if (cur != null && Math.abs(cur.amount() - amount) < 1.0e-6) return;
        attr.addOrUpdateTransientModifier(new AttributeModifier(MOD_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills_ghast.txt");
    }

    private static void load() {
        try {
            Path f = file();
            if (Files.exists(f)) {
                // Whitespace is trimmed first. An out-of-range number is silently ignored, and
                // unparsable text lands in the catch; either way the default stays.
                double v = Double.parseDouble(Files.readString(f).trim());
                if (v >= 1.0 && v <= 5.0) multiplier = v;
            }
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read ziellskills_ghast.txt, using {}x", DEFAULT);
        }
    }

    private static void save() {
        try {
            Files.writeString(file(), Double.toString(multiplier));
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not save ziellskills_ghast.txt", e);
        }
    }
}
