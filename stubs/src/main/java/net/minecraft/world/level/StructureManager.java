// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Finds structures in a level; the flat stand-in world has none.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
}
