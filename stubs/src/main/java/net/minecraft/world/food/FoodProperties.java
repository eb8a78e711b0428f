// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The food component of an item: how much hunger and saturation eating it restores.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
