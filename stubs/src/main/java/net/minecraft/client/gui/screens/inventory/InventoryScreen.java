// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player's own inventory (survival), with its 2x2 crafting grid.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"),
                Identifier.withDefaultNamespace("textures/gui/container/inventory.png"));
        this.titleLabelX = 97;
        this.titleLabelY = 8;
    }
}
