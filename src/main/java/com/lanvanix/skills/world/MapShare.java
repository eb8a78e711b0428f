/*
 * Once every 20 server ticks, builds a snapshot of each non-spectator player's identity and block
 * position. It then sends that snapshot, with the overworld seed, as a MapInfoPayload to every
 * connected client that accepts the channel.
 */
package com.lanvanix.skills.world;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Pushes the overworld seed + live player positions to each client ~1/sec. */
public final class MapShare {
    private MapShare() {}

    public static void init() {
        // The payload type must be registered before the first send, which is why it happens ahead
        // of the tick listener.
        PayloadTypeRegistry.clientboundPlay().register(MapInfoPayload.TYPE, MapInfoPayload.CODEC);

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % 20 != 0) return;
            send(server);
        });
    }

    private static void send(MinecraftServer server) {
        StringBuilder sb = new StringBuilder();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Spectators are left out of the list but still receive the payload below.
            if (p.isSpectator()) continue;
            // Each line reads uuid|name|dimension id|x|y|z, using block coordinates, and ends with
            // a newline.
            sb.append(p.getUUID()).append('|')
              .append(p.getGameProfile().name()).append('|')
              .append(p.level().dimension().identifier()).append('|')
              .append(p.getBlockX()).append('|')
              .append(p.getBlockY()).append('|')
              .append(p.getBlockZ()).append('\n');
        }
        long seed = server.overworld().getSeed();
        MapInfoPayload payload = new MapInfoPayload(seed, sb.toString());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Clients that never declared this channel are skipped rather than sent an unknown
            // payload.
            if (ServerPlayNetworking.canSend(p, MapInfoPayload.TYPE)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }
}
