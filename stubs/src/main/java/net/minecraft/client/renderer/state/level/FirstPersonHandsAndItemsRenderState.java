// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What the first-person pass needs: the held items, the swing and how far each hand is raised.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    /** Swing progress 0..1 of the main hand. */
    public float attackAnim;
    /** 1 = fully raised (no equip animation running). */
    public float mainHandHeight = 1f, offHandHeight = 1f;
}
