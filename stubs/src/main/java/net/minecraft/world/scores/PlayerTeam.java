// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A scoreboard team: member names, name-tag prefix, visibility and friendly fire.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.empty();
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public Collection<String> getPlayers() { return players; }

    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }

    public void setNameTagVisibility(Visibility visibility) { this.nameTagVisibility = visibility; }

    public void setAllowFriendlyFire(boolean allow) { this.allowFriendlyFire = allow; }
}
