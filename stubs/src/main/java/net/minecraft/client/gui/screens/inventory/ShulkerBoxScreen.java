// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The shulker box menu (three rows of nine).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ShulkerBoxScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public ShulkerBoxScreen(AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, Identifier.withDefaultNamespace("textures/gui/container/shulker_box.png"));
        this.imageHeight = 167;
        this.inventoryLabelY = imageHeight - 94;
    }
}
