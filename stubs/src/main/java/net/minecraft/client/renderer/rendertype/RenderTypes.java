// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Factories for the render types entity renderers and layers use.
package net.minecraft.client.renderer.rendertype;

import java.util.Locale;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture, ""); }

    public static RenderType entityCutoutCull(Identifier texture) { return new RenderType("entity_cutout_cull", texture, ""); }

    public static RenderType entityCutoutNoCull(Identifier texture) { return new RenderType("entity_cutout_no_cull", texture, ""); }

    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture, ""); }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture, "");
    }

    public static RenderType eyes(Identifier texture) { return new RenderType("eyes", texture, ""); }

    public static RenderType armorCutoutNoCull(Identifier texture) { return new RenderType("armor_cutout_no_cull", texture, ""); }

    public static RenderType outline(Identifier texture) { return new RenderType("outline", texture, ""); }

    /** Scrolls the texture by (u, v) per frame; used for glint-like shells. */
    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return new RenderType("energy_swirl", texture, String.format(Locale.ROOT, "u=%.2f v=%.2f", u, v));
    }
}
