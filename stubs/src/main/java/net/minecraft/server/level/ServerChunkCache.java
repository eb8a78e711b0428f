// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A level's chunks; in the stand-in every chunk is loaded and is a view over the level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return new LevelChunk(level, chunkX, chunkZ); }
}
