// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A named GPU pipeline; the stand-in only keeps the name so recorded draws can say which one.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
