// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Objectives, display slots, scores per holder name and teams, all kept in maps.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    /** holder name -> objective -> score */
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate,
                                  NumberFormat numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectives.put(name, o);
        return o;
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displays.get(slot); }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot); else displays.put(slot, objective);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Score s = scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>())
                .computeIfAbsent(objective, k -> new Score());
        return s;
    }

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }

    public PlayerTeam getPlayersTeam(String holderName) { return teamsByPlayer.get(holderName); }

    /** Moves the holder into the team (leaving any previous one); false if it was already in it. */
    public boolean addPlayerToTeam(String holderName, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(holderName);
        if (old == team) return false;
        if (old != null) old.getPlayers().remove(holderName);
        teamsByPlayer.put(holderName, team);
        team.getPlayers().add(holderName);
        return true;
    }

    /** One holder's value in one objective, with its optional display override. */
    static final class Score implements ScoreAccess {
        int value;
        NumberFormat format;

        @Override public int get() { return value; }

        /**
         * Only stores the number. In the game, a changed score is also passed to the scoreboard's
         * score-change handling, which this stub skips.
         */
        @Override public void set(int value) { this.value = value; }

        @Override public void numberFormatOverride(NumberFormat format) { this.format = format; }
    }
}
