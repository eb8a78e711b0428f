// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A sound by id; played sounds are reported to players as "[sound] namespace:path".
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }
}
