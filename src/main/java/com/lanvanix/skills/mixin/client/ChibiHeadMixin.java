/*
 * After the humanoid model sets its pose, scales the head on all three axes from the render
 * state's scale. This applies to states whose class name marks a player, while the chibi setting
 * is on (default true).
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.client.ui.ClientSettings;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Enlarges the head of small-scaled players.
@Mixin(HumanoidModel.class)
public abstract class ChibiHeadMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
            at = @At("TAIL"), require = 0)
    private void ziellskills$chibi(HumanoidRenderState state, CallbackInfo ci) {
        // The scale is written on every call, so other renders get the normal head back.
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        float s = 1.0F;
        // Smaller players get a bigger head, capped at 1.6.
        if (ClientSettings.flag("chibi", true) && isPlayer(state) && state.scale < 0.86F) {
            // Scale 0.85 gives 1.07, and 0.5 gives 1 + 0.4 * 1.4 = 1.56. Scale 0.4 would give 1.7,
            // so it is capped to 1.6; the cap takes over at about 0.47 and below.
            s = Math.min(1.6F, 1.0F + (0.9F - state.scale) * 1.4F);
        }
        self.head.xScale = s;
        self.head.yScale = s;
        self.head.zScale = s;
    }

    private static boolean isPlayer(Object state) {
        // Matches AvatarRenderState and any class whose simple name contains Player. Subclasses
        // named otherwise keep the normal head.
        String n = state.getClass().getSimpleName();
        return n.contains("Avatar") || n.contains("Player");
    }
}
