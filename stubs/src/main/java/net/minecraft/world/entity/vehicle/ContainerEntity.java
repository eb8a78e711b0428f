// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Minecarts and boats with chests.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

public interface ContainerEntity extends Container {
}
