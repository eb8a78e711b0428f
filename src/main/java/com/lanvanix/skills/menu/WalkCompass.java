/*
 * The server-side twin of client/Waypoint for players without the mod: after a shift-click on a
 * home in the Homes menu, or /walk <home>, an overlay line shows an arrow toward the home, the horizontal distance
 * and a height hint, refreshed every half second until the player arrives. Targets live in memory
 * only and are dropped when the player leaves.
 */
package com.lanvanix.skills.menu;

import com.lanvanix.skills.homes.HomeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.brigadier.arguments.StringArgumentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Walk-there compass shown in the action bar. */
public final class WalkCompass {
    private WalkCompass() {}

    private record Target(String name, GlobalPos pos) {}

    private static final Map<UUID, Target> TARGETS = new HashMap<>();
    // Eight arrows: relative yaw rounded to the nearest 45°, as the client compass draws them.
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % 10 == 0) tick(server);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> TARGETS.remove(handler.getPlayer().getUUID()));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("walk")
                        .then(Commands.argument("home", StringArgumentType.word())
                                .suggests(HomeManager.HOME_NAMES)
                                .executes(ctx -> {
                                    start(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "home"));
                                    return 1;
                                }))));
    }

    public static void start(ServerPlayer player, String homeName) {
        GlobalPos home = HomeManager.getHomes(player).get(homeName);
        if (home == null) {
            player.sendSystemMessage(Component.literal("You have no home called \"" + homeName + "\".").withStyle(ChatFormatting.RED));
            return;
        }
        TARGETS.put(player.getUUID(), new Target(homeName, home));
        player.sendSystemMessage(Component.literal("⌂ Compass set to " + homeName + ". Walk there!").withStyle(ChatFormatting.AQUA));
        show(player, TARGETS.get(player.getUUID()));
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Target t = TARGETS.get(p.getUUID());
            if (t != null) show(p, t);
        }
    }

    private static void show(ServerPlayer p, Target t) {
        String dim = t.pos().dimension().identifier().toString();
        if (!p.level().dimension().identifier().toString().equals(dim)) {
            p.sendOverlayMessage(Component.literal("⌂ " + t.name() + " is in " + HomeManager.dimensionName(dim)).withStyle(ChatFormatting.GRAY));
            return;
        }
        double dx = t.pos().pos().getX() + 0.5 - p.getX();
        double dy = t.pos().pos().getY() - p.getY();
        double dz = t.pos().pos().getZ() + 0.5 - p.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 4 && Math.abs(dy) < 4) {
            TARGETS.remove(p.getUUID());
            p.sendOverlayMessage(Component.literal("✔ You arrived at " + t.name() + "!").withStyle(ChatFormatting.GREEN));
            return;
        }
        // World yaw: 0 = south (+Z), -90 = east (+X); relative = direction to the home minus my yaw.
        double rel = Math.toDegrees(Math.atan2(-dx, dz)) - p.getYRot();
        int idx = (int) Math.floor((((rel % 360) + 720 + 22.5) % 360) / 45.0);
        String height = dy > 4 ? "  ▲" + (int) dy : dy < -4 ? "  ▼" + (int) -dy : "";
        p.sendOverlayMessage(Component.literal(ARROWS[idx % 8] + " ⌂ " + t.name() + "   " + Math.round(dist) + "m" + height)
                .withStyle(ChatFormatting.AQUA));
    }
}
