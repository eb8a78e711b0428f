/*
 * Get and set pairs for an EchoAnimator.Frame and a halo flag; EchoLayer reaches them through an
 * instanceof check on the render state.
 */
package com.lanvanix.skills.client.echo;

/** Carries the per-frame echo pose on the render state to {@link EchoLayer}. */
public interface EchoHolder {
    EchoAnimator.Frame lanvanix$echo();

    void lanvanix$setEcho(EchoAnimator.Frame frame);

    boolean lanvanix$halo();

    void lanvanix$setHalo(boolean halo);
}
