// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// How submitted geometry is drawn: a named pipeline (cutout, translucent, emissive ...) plus the
// texture it samples and any extra parameters; prints as name(texture params).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderType {
    private final String name;
    private final Identifier texture;
    private final String params;

    RenderType(String name, Identifier texture, String params) {
        this.name = name;
        this.texture = texture;
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType r && r.name.equals(name) && java.util.Objects.equals(r.texture, texture)
                && r.params.equals(params);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(name, texture, params); }

    @Override
    public String toString() { return name + "(" + texture + (params.isEmpty() ? "" : " " + params) + ")"; }
}
