/*
 * Hooks the end of the client player's skin getter and passes the player and the vanilla skin to
 * AvatarClient.skinFor. A non-null result replaces the skin, and null keeps the vanilla one.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.avatar.AvatarClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces a player's skin with the HD avatar skin when one is available.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AvatarSkinMixin {

    /**
     * Static, so only the first failure across all players is logged. Later failures stay silent
     * and keep the vanilla skin.
     */
    @Unique private static boolean lanvanix$warned;

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true, require = 0)
    private void lanvanix$hdSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        try {
            PlayerSkin hd = AvatarClient.skinFor((AbstractClientPlayer) (Object) this, cir.getReturnValue());
            if (hd != null) cir.setReturnValue(hd);
        } catch (Throwable t) {
            if (!lanvanix$warned) {
                lanvanix$warned = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: HD skin failed, using the normal skin", t);
            }
        }
    }
}
