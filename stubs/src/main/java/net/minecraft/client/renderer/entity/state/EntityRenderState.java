// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a renderer extracted from an entity for one frame; submit reads only this, never the entity.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight;
    public boolean isInvisible;
    /** 0 = no outline (the entity isn't glowing). */
    public int outlineColor;
    /** Packed block/sky light at the entity. */
    public int lightCoords = 0x00F000F0;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** One patch of the ground shadow, relative to the entity's feet. */
    public record ShadowPiece(double relativeX, double relativeY, double relativeZ, float alpha) {
    }
}
