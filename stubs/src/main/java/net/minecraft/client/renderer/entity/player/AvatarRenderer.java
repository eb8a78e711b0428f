// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player renderer (one per arm width): fills an AvatarRenderState from a player (id, skin,
// equipment, held items, crouch/flight/riding), draws the player model with the skin, armor and
// held-item layers plus any layers Fabric's registration callback attached, and draws single arms
// for the first-person view.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Builds an AvatarRenderState from a player and draws the player model with its layers; unlike the
 * game's player renderer, this stub attaches only the armor and held-item layers itself, without
 * the cape, elytra, parrot and other built-in layers.
 */
public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    private final boolean slim;

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(PlayerModel.createRoot(slim)));
        this.slim = slim;
        addLayer(new HumanoidArmorLayer<>(this));
        addLayer(new ItemInHandLayer<>(this));
    }

    public boolean isSlim() { return slim; }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.id = entity.getId();
        state.skin = entity instanceof AbstractClientPlayer p ? p.getSkin() : defaultSkin(slim);
        state.isSpectator = entity.isSpectator();
        state.isCrouching = entity.isCrouching();
        state.isFallFlying = entity.isFallFlying();
        state.isVisuallySwimming = entity.isSwimming();
        state.isPassenger = entity.isPassenger();
        state.mainArm = entity.getMainArm();
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        state.rightHandItemState.update(right ? entity.getMainHandItem() : entity.getOffhandItem());
        state.leftHandItemState.update(right ? entity.getOffhandItem() : entity.getMainHandItem());
        state.swingAnimation = entity.getSwingAnimation(partialTick);
        state.currentSwing = entity.isSwinging() ? new AvatarRenderState.Swing(entity.swingingArm) : null;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return (state.skin != null ? state.skin : defaultSkin(slim)).body().texturePath();
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(poseStack, collector, light, skin, model.rightArm, model.rightSleeve, sleeve);
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(poseStack, collector, light, skin, model.leftArm, model.leftSleeve, sleeve);
    }

    private void renderHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
                            ModelPart arm, ModelPart sleevePart, boolean sleeve) {
        arm.resetPose();
        sleevePart.visible = sleeve;
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skin), light, OverlayTexture.NO_OVERLAY);
    }

    /** The skin of a player the client has no skin for. */
    private static PlayerSkin defaultSkin(boolean slim) {
        // Unlike the game, which picks a default skin from the player's UUID, this stub uses alex
        // or steve by arm width.
        String name = slim ? "slim/alex" : "wide/steve";
        ClientAsset.ResourceTexture body = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/" + name),
                Identifier.withDefaultNamespace("textures/entity/player/" + name + ".png"));
        return new PlayerSkin(body, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }
}
