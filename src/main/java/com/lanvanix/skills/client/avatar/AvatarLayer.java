/*
 * Draws an HD model over a player's body parts. For a render state carrying a model key, it loads
 * the model and texture through AvatarClient. It then advances that entity's simulation with the
 * state's position, time, rotations and walk values, and builds quads per body part with
 * ScytheData. Each part's quads are placed through that part's current transform. Any throwable is
 * caught so only this layer is skipped, and it is logged only the first time.
 */
package com.lanvanix.skills.client.avatar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.scythe.ScytheData;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * HD player model layer. Draws the model's cubes on the player's body parts.
 * The model is simulated through AvatarModel.Sim and its geometry is built with ScytheData.
 * If drawing fails, the error is logged once and nothing is drawn.
 */
public class AvatarLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Static, so a single error is logged for all instances for the whole session.
     */
    private static boolean warned;

    public AvatarLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState s,
                       float yRot, float xRot) {
        // Invisible players and states without a key draw nothing.
        if (s.isInvisible)
            return;
        String key = ((AvatarHolder) s).lanvanix$avatar();
        if (key == null)
            return;
        try {
            draw(poseStack, collector, light, s, key);
        } catch (Throwable t) {
            if (!warned) {
                warned = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: HD model failed to draw", t);
            }
        }
    }

    private void draw(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState s,
                      String key) {
        AvatarModel m = AvatarClient.model(key);
        if (m == null)
            return;
        Identifier tex = AvatarClient.modelTexture(key, m);
        if (tex == null)
            return;

        AvatarModel.Sim sim = AvatarClient.sim(s.id);
        // Time is passed in seconds as ageInTicks / 20, and walk speed is capped at 1.
        m.step(sim, new AvatarModel.Motion(
                s.x, s.y, s.z,
                s.ageInTicks / 20f,
                s.bodyRot, s.xRot,
                s.walkAnimationPos, Math.min(1f, s.walkAnimationSpeed),
                s.isCrouching));
        Matrix4f[] world = m.world(sim);
        float t = s.ageInTicks / 20f;
        // Blink and glance take the entity id as well as the time.
        boolean[] skip = m.skip(AvatarModel.blinking(t, s.id));
        m.look(world, AvatarModel.glance(t, s.id) * 0.3f);

        PlayerModel pm = getParentModel();
        // The array index is the part index given to m.has and m.cubes, so this order defines the
        // model's part numbering.
        ModelPart[] parts = {pm.head, pm.body, pm.rightArm, pm.leftArm, pm.rightLeg, pm.leftLeg};
        RenderType type = RenderTypes.entityCutout(tex);

        for (int i = 0; i < parts.length; i++) {
            if (!m.has(i) || !parts[i].visible)
                continue;
            // model space to the part's local space.
            PartPose ip = parts[i].getInitialPose();
            // Applied to a point in reverse order: flip x and y, add 24 to y, subtract the part's
            // initial pivot, scale by 1/16; a point at y = 0 with pivot y = 12 ends at (24 - 12) /
            // 16 = 0.75.
            Matrix4f pre = new Matrix4f()
                    .scale(0.0625f)
                    .translate(-ip.x(), -ip.y(), -ip.z())
                    .translate(0f, 24f, 0f)
                    .scale(-1f, -1f, 1f);
            float[] q = ScytheData.build(m.cubes(i), world, pre, m.tw, m.th, skip);
            // Parts that produce no quads skip the pose push and submission.
            if (q.length == 0)
                continue;
            // Push and pop keep one part's transform from leaking into the next.
            poseStack.pushPose();
            parts[i].translateAndRotate(poseStack); // apply the part's current transform
            collector.submitCustomGeometry(poseStack, type,
                    (pose, vc) -> ScytheData.emit(q, pose, vc, light, -1));
            poseStack.popPose();
        }
    }
}
