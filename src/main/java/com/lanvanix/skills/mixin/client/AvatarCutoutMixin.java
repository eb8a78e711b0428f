/*
 * Hooks the end of the living entity renderer's render type lookup. For player renderers only, it
 * swaps the result for an entity cutout type built from the same texture. The swap happens only
 * when the body is visible, it is not translucent and ShaderCompat reports shaders active. It also
 * draws a player's fox pet at the start of submit, while the pose stack is still at the entity origin.
 */
package com.lanvanix.skills.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.client.ShaderCompat;
import com.lanvanix.skills.client.kitsune.FoxPet;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders visible, non-translucent player bodies with the entity cutout render type
 * while a shader pack is active.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class AvatarCutoutMixin {

    /**
     * require = 0 makes the injection optional, so a missing target leaves the vanilla render type
     * in place.
     */
    @Inject(method = "getRenderType", at = @At("RETURN"), cancellable = true, require = 0)
    private void lanvanix$cutoutAvatar(LivingEntityRenderState state, boolean bodyVisible,
            boolean translucent, boolean glowing, CallbackInfoReturnable<RenderType> cir) {
        // The cast through Object is needed because the mixin class has no static relation to
        // AvatarRenderer. The glowing flag plays no part in the choice.
        if ((Object) this instanceof AvatarRenderer && bodyVisible && !translucent) {
            // Only while shaders are drawing; otherwise the vanilla render type stays.
            if (!ShaderCompat.active()) return;
            cir.setReturnValue(RenderTypes.entityCutout(((LivingEntityRenderer) (Object) this).getTextureLocation(state)));
        }
    }

    /** The fox pet's maths expects the entity origin, before the renderer's own rotations. */
    @Inject(method = "submit", at = @At("HEAD"))
    private void lanvanix$foxPet(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo ci) {
        if ((Object) this instanceof AvatarRenderer && state instanceof AvatarRenderState s) FoxPet.submit(s, poseStack, collector);
    }
}
