// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A 16x16 column of a level, as a view: it reads and writes through the level's block map.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    protected final int chunkX, chunkZ;

    protected ChunkAccess(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** Highest block y in the column that counts for the heightmap (x, z inside the chunk, 0..15); minY - 1 if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (chunkX << 4) + (x & 15), (chunkZ << 4) + (z & 15)) - 1;
    }

    /** The block entities inside this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(chunkX, chunkZ); }
}
