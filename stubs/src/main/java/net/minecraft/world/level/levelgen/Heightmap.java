// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Column heights. The stand-in has no stored heightmaps: Level.getHeight scans the column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(s -> !s.getCollisionShape(null, null).isEmpty()),
        MOTION_BLOCKING(s -> !s.getCollisionShape(null, null).isEmpty() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (!s.getCollisionShape(null, null).isEmpty() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        /** Which blocks count as the top of a column for this heightmap. */
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
