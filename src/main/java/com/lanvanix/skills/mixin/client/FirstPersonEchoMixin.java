/*
 * Replaces the vanilla first person arms and items with arms posed on a rig's bones plus a weapon
 * layer, while the local player holds the Echo Warden weapon or Cupid is active. Two HEAD hooks
 * feed lanvanix$tryDraw: the whole hands pass, lit by the avatar state, and the per arm pass, which
 * skips the off hand. lanvanix$tryDraw fetches the first person frame, draws inside a pushed pose and
 * returns true so the caller cancels vanilla. All flags are static, and one failure switches the
 * feature off for the session.
 */
package com.lanvanix.skills.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.ShaderCompat;
import com.lanvanix.skills.client.cupid.CupidWorld;
import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoData;
import com.lanvanix.skills.client.echo.EchoLayer;
import com.lanvanix.skills.client.echo.EchoWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces the first person hands and items with the animated Echo Warden / Cupid rig
// while one of them is held.
@Mixin(value = FirstPersonHandsAndItemsRenderer.class, priority = 500)
public abstract class FirstPersonEchoMixin {

    @Unique private static boolean lanvanix$warned;

    // Set after a failed draw; the animated first person stays off from then on.
    @Unique private static boolean lanvanix$broken;

    // Logs once that the animated first person was drawn.
    @Unique private static boolean lanvanix$logged;

    // Logs once that the hook was reached.
    @Unique private static boolean lanvanix$hooked;

    @Unique private static final float EYE_Y = 27.6F;

    @Unique private static final float SCALE = 0.9375F;

    // Flips X and Y about a point 24 units up; C_INV undoes it.
    @Unique private static final Matrix4f C = new Matrix4f()
            .translate(0.0F, 24.0F, 0.0F)
            .scale(-1.0F, -1.0F, 1.0F);

    /**
     * The flip is its own inverse, so C_INV equals C. For example, (2, 10, 0) maps to (-2, 14, 0)
     * and back to (2, 10, 0).
     */
    @Unique private static final Matrix4f C_INV = new Matrix4f(C).invert();

    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanvanix$echoAllHands(float tilt, PoseStack ps, SubmitNodeCollector nc,
                                    PlayerRenderState prs, FirstPersonHandsAndItemsRenderState frs,
                                    CallbackInfo ci) {
        // Without an avatar state there is no light to take, so vanilla runs.
        if (prs == null || prs.avatarRenderState == null) return;

        if (!lanvanix$hooked) {
            lanvanix$hooked = true;
            LanvanixSkills.LOGGER.info("Lanvanix Skills: first person hook reached (hands pass)");
        }

        // The hold test happens inside lanvanix$tryDraw, so vanilla is cancelled only when the rig
        // actually drew.
        if (lanvanix$tryDraw(prs, ps, nc, prs.avatarRenderState.lightCoords)) ci.cancel();
    }

    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanvanix$echoHands(
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState firstPersonState,
            float swing,
            float equipProgress,
            InteractionHand hand,
            float armYaw,
            ItemStack heldItem,
            float armPitch,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int packedLight,
            CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || lanvanix$broken) return;

        // Tested before the hand check, so the off hand is cancelled only while a rig weapon is
        // held.
        if (!EchoWorld.holds(mc.player) && !CupidWorld.active(mc.player)) return;

        // The rig draws both arms from the main hand pass; the off hand pass is skipped.
        if (hand != InteractionHand.MAIN_HAND) {
            // This cancel stands even if the main hand draw then returns false, in which case the
            // off hand draws nothing.
            ci.cancel();
            return;
        }

        if (lanvanix$tryDraw(playerRenderState, poseStack, nodeCollector, packedLight)) ci.cancel();
    }

    /**
     * Draws the animated arms and weapon in first person. Returns true when it drew, so the
     * vanilla hands can be skipped.
     */
    @Unique
    private static boolean lanvanix$tryDraw(
            PlayerRenderState playerRenderState,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int packedLight
    ) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || lanvanix$broken) return false;

        boolean echo = EchoWorld.holds(player);
        if (!echo && !CupidWorld.active(player)) return false;

        try {
            EchoAnimator.Frame f = echo
                    ? EchoWorld.frame(player, true)
                    : CupidWorld.frame(player, true);

            // With no frame or no world bone matrices, vanilla stays in charge; nothing has been
            // pushed yet.
            if (f == null || f.world == null) return false;

            // The pop in finally keeps the pose stack balanced even when drawing throws and the
            // catch turns that into false.
            poseStack.pushPose();
            try {
                lanvanix$draw(mc, playerRenderState, f, poseStack, nodeCollector, packedLight);
            } finally {
                poseStack.popPose();
            }

            if (!lanvanix$logged) {
                lanvanix$logged = true;
                // A frame with no set name is reported as Echo Warden.
                LanvanixSkills.LOGGER.info("Lanvanix Skills: first person active ({}, clip {})",
                        f.set == null ? "Echo Warden" : f.set, f.clip);
            }

            return true;

        } catch (Throwable t) {
            // Any throwable disables the animated first person for good. Every later call returns
            // false at the first check.
            lanvanix$broken = true;
            if (!lanvanix$warned) {
                lanvanix$warned = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: animated first person failed, using the normal item", t);
            }
            return false;
        }
    }

    /**
     * Draws the player's arms on the rig's arm bones, then the weapon layer.
     */
    @Unique
    private static void lanvanix$draw(
            Minecraft mc,
            PlayerRenderState playerRenderState,
            EchoAnimator.Frame frame,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int packedLight
    ) {
        EchoData data = frame.data;

        // JOML applies the later translate first, so a rig point p lands at (p - (0, EYE_Y, 0)) *
        // SCALE / 16. A point 16 units above EYE_Y therefore ends up 0.9375 above the pose origin.
        Matrix4f cam = new Matrix4f()
                .scale(SCALE / 16.0F)
                .translate(0.0F, -EYE_Y, 0.0F);

        AvatarRenderState as = playerRenderState.avatarRenderState;
        // Invisible players get no arms, but the weapon layer is still submitted.
        if (as != null && !as.isInvisible) {
            AvatarRenderer<?> r = mc.getEntityRenderDispatcher().getRenderer(as);
            PlayerModel m = (PlayerModel) (Object) r.getModel();
            var skin = as.skin.body().texturePath();
            lanvanix$arm(poseStack, nodeCollector, packedLight, r, m.rightArm, data, frame, "arm_r", true, skin, as.showRightSleeve, cam);
            lanvanix$arm(poseStack, nodeCollector, packedLight, r, m.leftArm, data, frame, "arm_l", false, skin, as.showLeftSleeve, cam);
        }

        // The hidden mask comes from this frame's bone matrices and is passed on to EchoLayer.
        boolean[] hide = data.hidden(frame.world);

        // Without shaders the weapon is drawn full bright.
        boolean shaders = ShaderCompat.active();
        EchoLayer.submit(
                poseStack, nodeCollector, data, frame, cam, hide,
                packedLight,
                shaders ? packedLight : EchoLayer.FULL_BRIGHT);
    }

    // Draws one arm posed on the named bone; skipped when the rig has no such bone.
    @Unique
    private static void lanvanix$arm(
            PoseStack ps,
            SubmitNodeCollector nc,
            int light,
            AvatarRenderer<?> r,
            ModelPart part,
            EchoData d,
            EchoAnimator.Frame f,
            String hand,
            boolean right,
            Identifier skin,
            boolean sleeve,
            Matrix4f cam
    ) {
        // The name is arm_r or arm_l from lanvanix$draw; a negative index means the rig lacks that
        // bone.
        int bone = d.bone(hand);
        if (bone < 0) return;

        // Bone transform, with a slight outward tilt of the arm about its rest pivot.
        PartPose rest = part.getInitialPose();
        // Read right to left for a vertex: scale by 16, then tilt 0.1 radians about the rest pivot
        // (negative for the right arm). Next, undo the flip with C_INV, apply the bone's world
        // matrix, and finally apply the camera matrix.
        Matrix4f pix = new Matrix4f(cam)
                .mul(f.world[bone])
                .mul(C_INV)
                .translate(rest.x(), rest.y(), rest.z())
                .rotateZ(right ? -0.1F : 0.1F)
                .translate(-rest.x(), -rest.y(), -rest.z())
                .scale(16.0F);

        ps.pushPose();
        // The matrix is multiplied onto the current pose, so the caller's transform still applies.
        // Push and pop keep each arm's transform from reaching the next.
        ps.mulPose(pix);
        try {
            if (right) {
                r.renderRightHand(ps, nc, light, skin, sleeve);
            } else {
                r.renderLeftHand(ps, nc, light, skin, sleeve);
            }
        } finally {
            ps.popPose();
        }
    }
}
