// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Renders a living entity: poses its model from the render state (setupAnim), submits the body with
// the render type from getRenderType, then calls each attached layer's submit.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.state.CameraRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Matrix4f;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    /** The attached layers in call order (the stand-in's render listing reads them). */
    public List<RenderLayer<S, M>> layers() { return layers; }

    @Override
    public M getModel() { return model; }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.getYRot();
        state.yRot = 0f; // the stand-in's entities turn head and body together
        state.xRot = entity.getXRot();
        state.scale = (float) entity.getAttributeValue(Attributes.SCALE);
        double dx = entity.getDeltaMovement().x, dz = entity.getDeltaMovement().z;
        state.walkAnimationSpeed = (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0);
        state.walkAnimationPos = state.ageInTicks * state.walkAnimationSpeed;
        state.pose = entity.getPose();
        state.isInvisible = entity.hasEffect(MobEffects.INVISIBILITY);
        state.appearsGlowing = false;
    }

    /** The body's render type, or null when the body is not drawn at all. */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        if (translucent) return RenderTypes.entityTranslucent(texture);
        if (bodyVisible) return RenderTypes.entityCutoutNoCull(texture);
        return glowing ? RenderTypes.outline(texture) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        poseStack.mulPose(new Matrix4f().rotationY((float) Math.toRadians(180f - state.bodyRot)));
        // Model space: y down, 24 px from the feet to the pivot plane; 1.501 blocks up.
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0f, -1.501f, 0f);
        ((EntityModel<S>) model).setupAnim(state);
        boolean bodyVisible = !state.isInvisible;
        RenderType type = getRenderType(state, bodyVisible, false, state.appearsGlowing);
        collector.beginLayer("body");
        if (type != null) {
            collector.submitModel(model, poseStack, type, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
        for (RenderLayer<S, M> layer : layers) {
            collector.beginLayer(layer.getClass().getSimpleName());
            int depth = poseStack.depth();
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
            if (poseStack.depth() != depth) {
                throw new IllegalStateException(layer.getClass().getName() + " left the pose stack unbalanced ("
                        + (poseStack.depth() - depth) + ")");
            }
        }
        poseStack.popPose();
    }
}
