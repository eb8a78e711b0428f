// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The biped model: head (with hat), body, arms and legs, posed from a HumanoidRenderState (head
// look, limb swing while walking, crouching, riding).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        float deg = (float) Math.PI / 180f;
        head.yRot = state.yRot * deg;
        head.xRot = state.isFallFlying ? -(float) Math.PI / 4f : state.xRot * deg;
        float pos = state.walkAnimationPos, speed = state.walkAnimationSpeed;
        rightArm.xRot = (float) Math.cos(pos * 0.6662f + Math.PI) * speed;
        leftArm.xRot = (float) Math.cos(pos * 0.6662f) * speed;
        rightLeg.xRot = (float) Math.cos(pos * 0.6662f) * 1.4f * speed;
        leftLeg.xRot = (float) Math.cos(pos * 0.6662f + Math.PI) * 1.4f * speed;
        if (state.isPassenger) {
            rightArm.xRot -= (float) Math.PI / 5f;
            leftArm.xRot -= (float) Math.PI / 5f;
            rightLeg.xRot = leftLeg.xRot = -1.4137f;
            rightLeg.yRot = (float) Math.PI / 10f;
            leftLeg.yRot = -(float) Math.PI / 10f;
        }
        if (state.isCrouching) {
            body.xRot = 0.5f;
            body.y += 3.2f;
            head.y += 4.2f;
            rightArm.xRot += 0.4f;
            leftArm.xRot += 0.4f;
            rightArm.y += 3.2f;
            leftArm.y += 3.2f;
            rightLeg.z += 4f;
            leftLeg.z += 4f;
            rightLeg.y += 0.2f;
            leftLeg.y += 0.2f;
        }
    }
}
