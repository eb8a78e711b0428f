// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The first-person pass: for each hand, submitArmWithItem draws the held item, or the bare main
// arm (through the player's AvatarRenderer) when that hand is empty.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class FirstPersonHandsAndItemsRenderer {
    private final EntityRenderDispatcher dispatcher;

    public FirstPersonHandsAndItemsRenderer(EntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

    public void submitHandsWithItems(float tilt, PoseStack poseStack, SubmitNodeCollector collector,
                                     PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state) {
        int light = playerState.avatarRenderState != null ? playerState.avatarRenderState.lightCoords : 0x00F000F0;
        poseStack.pushPose();
        poseStack.mulPose(new Matrix4f().rotationX((float) Math.toRadians(tilt)));
        collector.beginLayer("first person main hand");
        submitArmWithItem(playerState, state, tilt, 1f - state.mainHandHeight, InteractionHand.MAIN_HAND, state.attackAnim,
                state.mainHandItem, 0f, poseStack, collector, light);
        collector.beginLayer("first person off hand");
        // The off hand never swings here, unlike Minecraft, which gives the swing to whichever
        // hand the player is swinging with.
        submitArmWithItem(playerState, state, tilt, 1f - state.offHandHeight, InteractionHand.OFF_HAND, 0f,
                state.offHandItem, 0f, poseStack, collector, light);
        poseStack.popPose();
    }

    private void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                   float tilt, float equipProgress, InteractionHand hand, float attack, ItemStack item,
                                   float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector collector, int light) {
        AvatarRenderState avatar = playerState.avatarRenderState;
        HumanoidArm mainArm = avatar != null ? avatar.mainArm : HumanoidArm.RIGHT;
        boolean right = (hand == InteractionHand.MAIN_HAND) == (mainArm == HumanoidArm.RIGHT);
        float side = right ? 1f : -1f;
        poseStack.pushPose();
        // Hand position in view space, lowered while the hand is (re)equipping and moved by the swing.
        poseStack.translate(side * 0.56f, -0.52f - equipProgress * 0.6f - inverseArmHeight, -0.72f);
        poseStack.mulPose(new Matrix4f().rotationY(side * (float) Math.sin(Math.sqrt(attack) * Math.PI) * 0.35f));
        // Every held item takes this one plain path here, unlike Minecraft, which draws a held
        // filled map together with the player's arms.
        if (!item.isEmpty()) {
            ItemStackRenderState itemState = new ItemStackRenderState();
            itemState.update(item);
            itemState.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        } else if (hand == InteractionHand.MAIN_HAND && avatar != null && !avatar.isInvisible) {
            AvatarRenderer<?> renderer = dispatcher.getRenderer(avatar);
            if (right) renderer.renderRightHand(poseStack, collector, light, renderer.getTextureLocation(avatar), avatar.showRightSleeve);
            else renderer.renderLeftHand(poseStack, collector, light, renderer.getTextureLocation(avatar), avatar.showLeftSleeve);
        }
        poseStack.popPose();
    }
}
