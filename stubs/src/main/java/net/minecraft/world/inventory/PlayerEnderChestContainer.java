// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's 27-slot ender chest.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
