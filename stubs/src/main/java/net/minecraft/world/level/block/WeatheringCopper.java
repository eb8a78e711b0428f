// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The oxidation stages of copper (used by the copper golem).
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState { UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED }
}
