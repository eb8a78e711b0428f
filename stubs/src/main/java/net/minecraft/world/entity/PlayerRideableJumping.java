// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A vehicle whose jump the rider charges (horses); no stand-in entity is one.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    boolean canJump();
}
