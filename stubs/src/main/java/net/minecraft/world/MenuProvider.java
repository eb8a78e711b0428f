// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Opens a menu: ServerPlayer.openMenu calls createMenu and shows getDisplayName as the title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
