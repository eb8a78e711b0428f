// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The local player's part of a frame: its avatar state, used by the first-person hands pass.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
