// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The recording vertex consumer: counts the vertices a submission writes, keeps their bounds, the
// render states they carried (light, colour) and notes vertices that lack an element.
package com.mojang.blaze3d.vertex;

import java.util.Locale;

public class BufferBuilder implements VertexConsumer {
    private int vertices, incomplete;
    private int elements; // bits of the current vertex: 1 colour, 2 uv, 4 overlay, 8 light, 16 normal
    private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
    private int lastColor = -1, lastLight;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        endVertex();
        vertices++;
        elements = 0;
        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        return this;
    }

    @Override public VertexConsumer setColor(int argb) { lastColor = argb; elements |= 1; return this; }

    @Override public VertexConsumer setUv(float u, float v) { elements |= 2; return this; }

    @Override public VertexConsumer setOverlay(int packedOverlay) { elements |= 4; return this; }

    @Override public VertexConsumer setLight(int packedLight) { lastLight = packedLight; elements |= 8; return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { elements |= 16; return this; }

    private void endVertex() {
        if (vertices > 0 && elements != 31) incomplete++;
    }

    public int vertexCount() { return vertices; }

    /** "N verts" plus the bounds (in blocks, relative to the entity's feet) and the last light/colour. */
    public String describe() {
        endVertex();
        elements = 31;
        if (vertices == 0) return "0 verts";
        String s = String.format(Locale.ROOT, "%d verts box (%.2f %.2f %.2f)..(%.2f %.2f %.2f) light %X color %08X",
                vertices, minX, minY, minZ, maxX, maxY, maxZ, lastLight, lastColor);
        if (vertices % 4 != 0) s += " (not whole quads)";
        if (incomplete > 0) s += " (" + incomplete + " incomplete vertices)";
        return s;
    }
}
