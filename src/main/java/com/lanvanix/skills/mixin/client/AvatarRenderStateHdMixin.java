/*
 * Adds a string slot to every player render state for AvatarHolder callers to read and write. It
 * starts null and keeps whatever key was last set, unchecked.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.client.avatar.AvatarHolder;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the chosen avatar key on the render state.
 */
@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateHdMixin implements AvatarHolder {

    @Unique private String lanvanix$avatarKey;

    @Override
    public String lanvanix$avatar() {
        return lanvanix$avatarKey;
    }

    @Override
    public void lanvanix$setAvatar(String key) {
        this.lanvanix$avatarKey = key;
    }
}
