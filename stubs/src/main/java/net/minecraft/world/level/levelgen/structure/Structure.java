// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Only the element type of StructureTags / Registries.STRUCTURE; no structures are generated in the stand-in.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
