// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player model: the humanoid parts plus the skin's outer layer (hat, jacket, sleeves, pants),
// wide or slim arms, on the 64×64 skin layout.
package net.minecraft.client.model.player;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    public PlayerModel(ModelPart root) {
        super(root);
        leftSleeve = leftArm.getChild("left_sleeve");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants");
        rightPants = rightLeg.getChild("right_pants");
        jacket = body.getChild("jacket");
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        hat.visible = state.showHat;
        jacket.visible = state.showJacket;
        leftSleeve.visible = state.showLeftSleeve;
        rightSleeve.visible = state.showRightSleeve;
        leftPants.visible = state.showLeftPants;
        rightPants.visible = state.showRightPants;
    }

    /** The part tree of a player model; slim skins have 3 pixel wide arms. */
    public static ModelPart createRoot(boolean slim) {
        int arm = slim ? 3 : 4;
        ModelPart head = part("head", new Cube(0, 0, -4, -8, -4, 8, 8, 8, 0), PartPose.ZERO,
                part("hat", new Cube(32, 0, -4, -8, -4, 8, 8, 8, 0.5f), PartPose.ZERO));
        ModelPart body = part("body", new Cube(16, 16, -4, 0, -2, 8, 12, 4, 0), PartPose.ZERO,
                part("jacket", new Cube(16, 32, -4, 0, -2, 8, 12, 4, 0.25f), PartPose.ZERO));
        // Both arms pivot at y 2 here even for slim skins, unlike Minecraft, where slim arms pivot
        // at y 2.5.
        ModelPart rightArm = part("right_arm", new Cube(40, 16, 1 - arm, -2, -2, arm, 12, 4, 0), PartPose.offset(-5f, 2f, 0f),
                part("right_sleeve", new Cube(40, 32, 1 - arm, -2, -2, arm, 12, 4, 0.25f), PartPose.ZERO));
        ModelPart leftArm = part("left_arm", new Cube(32, 48, -1, -2, -2, arm, 12, 4, 0), PartPose.offset(5f, 2f, 0f),
                part("left_sleeve", new Cube(48, 48, -1, -2, -2, arm, 12, 4, 0.25f), PartPose.ZERO));
        ModelPart rightLeg = part("right_leg", new Cube(0, 16, -2, 0, -2, 4, 12, 4, 0), PartPose.offset(-1.9f, 12f, 0f),
                part("right_pants", new Cube(0, 32, -2, 0, -2, 4, 12, 4, 0.25f), PartPose.ZERO));
        ModelPart leftLeg = part("left_leg", new Cube(16, 48, -2, 0, -2, 4, 12, 4, 0), PartPose.offset(1.9f, 12f, 0f),
                part("left_pants", new Cube(0, 48, -2, 0, -2, 4, 12, 4, 0.25f), PartPose.ZERO));
        return new ModelPart("root", List.of(), PartPose.ZERO, head, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    private static ModelPart part(String name, Cube cube, PartPose pose, ModelPart... children) {
        return new ModelPart(name, List.of(cube), pose, children);
    }
}
