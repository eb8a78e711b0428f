/*
 * Joins CupidBoom.hit to the game: every projectile hit (block or entity) passes through
 * Projectile.onHit, so one injection there catches arrows and tridents alike. Server side only;
 * hit itself ignores untagged shots and client levels.
 */
package com.lanvanix.skills.mixin;

import com.lanvanix.skills.cupid.CupidBoom;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tagged cupid trident and crossbow shots burst where they hit. */
@Mixin(Projectile.class)
public abstract class CupidArrowMixin {
    @Inject(method = "onHit", at = @At("HEAD"))
    private void lanvanix$cupidHit(HitResult result, CallbackInfo ci) {
        if ((Object) this instanceof AbstractArrow arrow) CupidBoom.hit(arrow, result);
    }
}
