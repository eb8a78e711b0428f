// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Draws the items in the render state's hand item states at the ends of the model's arms.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws each non-empty hand item at the end of its arm inside its own push and pop, so the pose
 * stack depth that LivingEntityRenderer checks stays unchanged.
 */
public class ItemInHandLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) { super(renderer); }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        submitArm(poseStack, collector, light, state.rightHandItemState, getParentModel().rightArm, false);
        submitArm(poseStack, collector, light, state.leftHandItemState, getParentModel().leftArm, true);
    }

    private void submitArm(PoseStack poseStack, SubmitNodeCollector collector, int light, ItemStackRenderState item,
                           ModelPart arm, boolean left) {
        if (item.isEmpty()) return;
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        poseStack.mulPose(new Matrix4f().rotationX((float) -Math.PI / 2f).rotateY((float) Math.PI));
        poseStack.translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
        item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }
}
