// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client's connection to the integrated server: the tab list (kept from the server's player list)
// and the system messages the server sends its player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(MinecraftServer server) { this.server = server; }

    /** Brings the tab list in line with the players online (the player info packets). */
    public void refresh() {
        Map<UUID, ServerPlayer> online = new LinkedHashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) online.put(p.getUUID(), p);
        players.keySet().retainAll(online.keySet());
        for (ServerPlayer p : online.values()) players.computeIfAbsent(p.getUUID(), id -> new PlayerInfo(p.getGameProfile())).setGameMode(p.gameMode());
    }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo i : players.values()) if (i.getProfile().name().equals(name)) return i;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** A system message for this client: Fabric's ClientReceiveMessageEvents.GAME fires with it. */
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
    }
}
