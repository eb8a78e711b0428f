// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Which parts of a teleport target are relative to the current position/rotation.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA
}
