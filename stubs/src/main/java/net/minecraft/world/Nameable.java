// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();

    default Component getCustomName() { return null; }

    default boolean hasCustomName() { return getCustomName() != null; }

    default Component getDisplayName() { return getName(); }
}
