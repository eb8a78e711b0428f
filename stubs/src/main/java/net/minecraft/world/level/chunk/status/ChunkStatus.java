// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
