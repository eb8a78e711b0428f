// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A chunk of a running level (always loaded in the stand-in).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, int chunkX, int chunkZ) { super(level, chunkX, chunkZ); }

    public Level getLevel() { return level; }
}
