// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// How a slot was clicked: PICKUP = plain left/right click, QUICK_MOVE = shift-click.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
