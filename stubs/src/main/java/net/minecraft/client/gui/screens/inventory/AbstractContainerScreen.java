// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A menu screen: the menu's panel centred on screen, its slots' items, labels and the hovered slot's tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Component playerInventoryTitle;
    private final Identifier texture;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, Identifier texture) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.texture = texture;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The menu backdrop, then the panel texture at leftPos, topPos. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
    }

    /** Widgets, then each slot's item, the labels, and the tooltip of the hovered slot's item. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Slot hovered = null;
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            ItemStack stack = slot.getItem();
            g.item(stack, x, y);
            g.itemDecorations(font, stack, x, y);
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) {
                hovered = slot;
                g.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
            }
        }
        g.text(font, title, leftPos + titleLabelX, topPos + titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, leftPos + inventoryLabelX, topPos + inventoryLabelY, 0xFF404040, false);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            g.item(carried, mouseX - 8, mouseY - 8);
        } else if (hovered != null && hovered.hasItem()) {
            g.setTooltipForNextFrame(hovered.getItem().getHoverName(), mouseX, mouseY);
        }
    }

    /** Closing the screen closes the menu (back to the player's own inventory menu). */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
