// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A boss bar shown to a set of players: each sees "[bossbar] title" when added and when the title changes.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.receive("[bossbar] " + name.getString());
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.receive("[bossbar removed] " + name.getString());
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : new ArrayList<>(players)) removePlayer(p);
    }

    @Override
    public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) for (ServerPlayer p : players) p.receive("[bossbar] " + name.getString());
    }
}
