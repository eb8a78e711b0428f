/*
 * Cancels drawing of a player's vanilla armor piece when the stack is a kitsune preview, carries a
 * true lanvanix_hide_armor tag, or holds the kitsune color that matches its slot. The checks run in
 * that order and the first match cancels; other entities and unmatched stacks render normally.
 */
package com.lanvanix.skills.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.kitsune.Kitsune;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hilangkan piece armor vanilla pemain bila stack-nya preview kitsune, ditandai
 * "lanvanix_hide_armor", atau membawa warna kitsune untuk slot tersebut.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class KitsuneArmorHideMixin {

    /**
     * Injecting at HEAD with cancellable lets ci.cancel() skip the whole piece; require = 0 keeps
     * loading if the method is absent.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanvanix$hideKitsune(PoseStack poseStack, SubmitNodeCollector collector,
            ItemStack stack, EquipmentSlot slot, int light, HumanoidRenderState state, CallbackInfo ci) {
        if (!(state instanceof AvatarRenderState)) return; // hanya untuk pemain
        if (Kitsune.isPreview(stack)) { // preview — selalu hide
            ci.cancel();
            return;
        }
        // A stack with no custom data, or without the key, reads as false and is not hidden by
        // this check.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd != null && cd.copyTag().getBooleanOr("lanvanix_hide_armor", false)) {
            ci.cancel();
            return;
        }
        // Slot yang punya warna kitsune → cancel piece vanilla-nya.
        if (slot == EquipmentSlot.HEAD
                && Kitsune.colorOf(stack, "lanvanix_ears") != null) { ci.cancel(); return; }
        if (slot == EquipmentSlot.LEGS
                && Kitsune.colorOf(stack, "lanvanix_tails") != null) { ci.cancel(); return; }
        if (slot == EquipmentSlot.CHEST
                && Kitsune.colorOf(stack, "lanvanix_foxfire") != null) { ci.cancel(); return; }
        if (slot == EquipmentSlot.FEET
                && Kitsune.colorOf(stack, "lanvanix_pet") != null) { ci.cancel(); }
    }
}
