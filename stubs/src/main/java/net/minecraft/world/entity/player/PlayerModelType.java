// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.world.entity.player;

/** Arm width of a player skin's model. */
public enum PlayerModelType {
    SLIM, WIDE
}
