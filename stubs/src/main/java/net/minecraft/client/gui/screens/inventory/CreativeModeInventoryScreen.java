// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The creative inventory (a wider, 195 px panel over the player's inventory).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.inventory"),
                Identifier.withDefaultNamespace("textures/gui/container/creative_inventory/tab_inventory.png"));
        this.imageWidth = 195;
        this.imageHeight = 136;
        this.inventoryLabelY = imageHeight - 94;
    }
}
