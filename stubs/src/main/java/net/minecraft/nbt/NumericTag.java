// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A number tag (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
