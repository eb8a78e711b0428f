/*
 * Running at TAIL puts the decoration after the screen's own content in the same extractor; the
 * mouse position and partial tick are not passed on to ThemeDecor.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.client.ui.ThemeDecor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pasang lapisan dekorasi tema ke tiap layar lewat satu inject di akhir
 * Screen.extractRenderState. {@link ThemeDecor#draw} yang memutuskan
 * layar mana yang berhias.
 */
@Mixin(Screen.class)
public abstract class ScreenDecorMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void ziellskills$decor(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick, CallbackInfo ci) {
        // The double cast is the usual mixin way to reach the target instance as a Screen.
        ThemeDecor.draw((Screen) (Object) this, g);
    }
}
