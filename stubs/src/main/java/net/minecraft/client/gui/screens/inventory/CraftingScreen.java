// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The crafting table menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractContainerScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, Identifier.withDefaultNamespace("textures/gui/container/crafting_table.png"));
        this.titleLabelX = 29;
    }
}
