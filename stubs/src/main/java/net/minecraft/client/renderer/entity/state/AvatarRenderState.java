// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player (avatar) render state: entity id, skin, which outer skin layers show, swing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean showHat = true, showJacket = true, showLeftSleeve = true, showRightSleeve = true,
            showLeftPants = true, showRightPants = true;
    public boolean isSpectator;
    /** Progress 0..1 of the current arm swing, 0 when not swinging. */
    public float swingAnimation;
    /** The swing in progress, or null. */
    public Swing currentSwing;

    public record Swing(InteractionHand hand) {
    }
}
