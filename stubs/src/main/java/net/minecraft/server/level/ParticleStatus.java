// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.server.level;

/** The particles option: how many particles the client shows. */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
