// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Base of the furnace, smoker and blast furnace menus; each names its own panel texture.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractFurnaceScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected AbstractFurnaceScreen(T menu, Inventory playerInventory, Component title, Identifier texture) {
        super(menu, playerInventory, title, texture);
    }
}
