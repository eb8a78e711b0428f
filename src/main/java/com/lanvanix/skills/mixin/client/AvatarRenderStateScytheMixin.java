/*
 * Adds three slots to each player render state, exposed through the ScytheHolder and EchoHolder
 * interfaces: the scythe frame, the echo frame and the halo flag. The extraction hook in
 * AvatarRendererScytheMixin writes all three on every run. Later rendering reads them back from
 * the same state object. The accessors store values as given, including null.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoHolder;
import com.lanvanix.skills.client.scythe.ScytheAnimator;
import com.lanvanix.skills.client.scythe.ScytheHolder;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the scythe and echo frames computed during extraction through to rendering.
 */
@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateScytheMixin implements ScytheHolder, EchoHolder {

    /**
     * Null unless a scythe frame was computed. An echo frame always forces it back to null.
     */
    @Unique private ScytheAnimator.Frame lanvanix$scytheFrame;

    @Unique private EchoAnimator.Frame lanvanix$echoFrame;

    // Whether this player wears the halo.
    @Unique private boolean lanvanix$haloOn;

    @Override
    public ScytheAnimator.Frame lanvanix$scythe() {
        return this.lanvanix$scytheFrame;
    }

    @Override
    public void lanvanix$setScythe(ScytheAnimator.Frame frame) {
        this.lanvanix$scytheFrame = frame;
    }

    @Override
    public EchoAnimator.Frame lanvanix$echo() {
        return this.lanvanix$echoFrame;
    }

    @Override
    public boolean lanvanix$halo() {
        return this.lanvanix$haloOn;
    }

    @Override
    public void lanvanix$setHalo(boolean halo) {
        this.lanvanix$haloOn = halo;
    }

    @Override
    public void lanvanix$setEcho(EchoAnimator.Frame frame) {
        this.lanvanix$echoFrame = frame;
    }
}
