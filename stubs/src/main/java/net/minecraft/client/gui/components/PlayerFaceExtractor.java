// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Draws a player's face (skin face + hat layer) as a square at x, y.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerFaceExtractor {
    private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        face(g, skin.body().texturePath(), x, y, size);
    }

    /** A profile whose skin is not known yet is drawn with the default skin. */
    public static void extractRenderState(GuiGraphicsExtractor g, ResolvableProfile profile, int x, int y, int size) {
        face(g, DEFAULT_SKIN, x, y, size);
    }

    private static void face(GuiGraphicsExtractor g, Identifier texture, int x, int y, int size) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(size / 8f, size / 8f);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 8, 8, 8, 8, 64, 64);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 40, 8, 8, 8, 64, 64);
        g.pose().popMatrix();
    }
}
