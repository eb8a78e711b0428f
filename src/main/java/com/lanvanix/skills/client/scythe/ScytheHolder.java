/*
 * Get and set pair for a ScytheAnimator.Frame; ScytheLayer and HumanoidModelScytheMixin reach it
 * through an instanceof check on the render state.
 */
package com.lanvanix.skills.client.scythe;

/** Carries the per-frame scythe pose on the render state to {@link ScytheLayer}. */
public interface ScytheHolder {
    ScytheAnimator.Frame lanvanix$scythe();

    void lanvanix$setScythe(ScytheAnimator.Frame frame);
}
