// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Anything that can own scores and team membership (players, by their scoreboard name).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
