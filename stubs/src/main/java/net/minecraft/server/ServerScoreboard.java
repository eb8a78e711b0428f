// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The server's scoreboard (MinecraftServer.getScoreboard()).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) { this.server = server; }
}
