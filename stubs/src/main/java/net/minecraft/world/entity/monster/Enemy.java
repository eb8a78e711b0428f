// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
