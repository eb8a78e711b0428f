// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Structure tags the mod names; membership is a test on the structure id's path.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    private StructureTags() {}

    public static final TagKey<Structure> VILLAGE = TagKey.of(Registries.STRUCTURE, "village", p -> p.startsWith("village_"));
}
