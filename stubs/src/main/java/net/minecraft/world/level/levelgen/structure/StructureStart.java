// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A generated structure. The flat stand-in world generates none, so only the invalid one exists.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    private StructureStart() {}

    public boolean isValid() { return this != INVALID_START; }
}
