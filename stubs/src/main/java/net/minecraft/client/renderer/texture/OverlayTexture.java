// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The packed overlay coordinate (hurt flash / white tint) handed to vertices.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) { return u | v << 16; }
}
