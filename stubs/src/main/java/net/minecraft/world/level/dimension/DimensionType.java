// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What kind of world a dimension is: sky light, ceiling, build range.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
}
