// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// World-wide data; here only its spawn point record (ServerLevel keeps its own RespawnData).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    /** Where players without their own respawn point appear, with the facing they get. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos, yaw, pitch);
        }
    }
}
