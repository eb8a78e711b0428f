// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The item a hand (or slot) shows this frame; submit records it as an item submission.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }

    public boolean isEmpty() { return stack.isEmpty(); }

    /** Shows this stack (a copy), or nothing for an empty one. */
    public void update(ItemStack stack) { this.stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy(); }

    public ItemStack stack() { return stack; }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) collector.submitItem(poseStack, stack, light);
    }
}
