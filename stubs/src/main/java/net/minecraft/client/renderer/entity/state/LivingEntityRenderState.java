// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    /** Body yaw in degrees; yRot is the head yaw relative to the body, xRot the head pitch. */
    public float bodyRot, yRot, xRot;
    public float scale = 1f;
    public float walkAnimationPos, walkAnimationSpeed;
    public Pose pose = Pose.STANDING;
    public boolean appearsGlowing;
}
