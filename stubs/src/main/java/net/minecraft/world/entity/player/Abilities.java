// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a player may do: fly (and whether it is flying), build instantly, not get hurt.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
