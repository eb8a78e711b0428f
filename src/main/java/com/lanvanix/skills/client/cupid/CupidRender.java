/*
 * Submits a frame's skin cubes as custom geometry, one render layer per texture tag in the
 * `EchoData`. `submit` chooses the layers from the frame's set. Dual sets draw a base with a
 * shared black texture, a body with the skin texture and an emissive trim. Other sets draw the
 * body, trim, wings, a light swirl and a burst layer. Base layers get the caller's `lt` light and
 * effect layers get `glow`. `part` builds world-space quads through `ScytheData.build` and emits
 * them.
 */
package com.lanvanix.skills.client.cupid;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoData;
import com.lanvanix.skills.client.scythe.ScytheData;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** Draws skin cubes in world space; fx layers are emissive and use the glow light. */
public final class CupidRender {
    private CupidRender() {}

    /**
     * For example, `id("cupid_mace_fx")` resolves to `textures/skins/cupid_mace_fx.png` in the
     * `ziellskills` namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/" + path + ".png");
    }

    private static final Identifier WINGS = id("cupid_wings");
    private static final Identifier LIGHT = id("cupid_light");
    private static final Identifier BOOM = id("cupid_boom");
    private static final Identifier BLACK = id("dual_black");

    public static void submit(PoseStack pose, SubmitNodeCollector out, EchoData d, EchoAnimator.Frame f,
            Matrix4f pre, boolean[] hide, int lt, int glow) {
        String set = f.set;
        if (set.startsWith("dual_")) {
            // dual blades: black base, skin body, emissive trim
            part(pose, out, d, f, pre, hide, "w", RenderTypes.entityCutout(BLACK), lt);
            // The skin name is both the body texture and the trim's prefix, e.g. `dual_void` and
            // `dual_void_fx`.
            part(pose, out, d, f, pre, hide, "w2", RenderTypes.entityCutout(id(set)), lt);
            part(pose, out, d, f, pre, hide, "fx", RenderTypes.entityTranslucentEmissive(id(set + "_fx")), glow);
            return;
        }
        // The set name picks the body texture and `set + "_fx"` its trim, e.g. `cupid_trident` and
        // `cupid_trident_fx`.
        part(pose, out, d, f, pre, hide, "w", RenderTypes.entityCutout(id(set)), lt);
        part(pose, out, d, f, pre, hide, "fx", RenderTypes.entityTranslucentEmissive(id(set + "_fx")), glow);
        part(pose, out, d, f, pre, hide, "wg", RenderTypes.entityTranslucentEmissive(WINGS), glow);
        part(pose, out, d, f, pre, hide, "lt", RenderTypes.energySwirl(LIGHT, 0, 0), glow);
        part(pose, out, d, f, pre, hide, "bm", RenderTypes.entityTranslucentEmissive(BOOM), glow);
    }

    private static void part(PoseStack pose, SubmitNodeCollector out, EchoData d, EchoAnimator.Frame f,
            Matrix4f pre, boolean[] hide, String tag, RenderType type, int light) {
        List<ScytheData.Cube> cubes = d.byTex.get(tag);
        // A skin with no cubes under a tag simply skips that layer, so sets without wings or burst
        // cubes cost nothing.
        if (cubes == null || cubes.isEmpty()) return;
        // A tag with no recorded texture size is mapped as 1024 by 1024 pixels for its UVs.
        float[] size = d.texSize.getOrDefault(tag, new float[]{1024, 1024});
        float[] q = ScytheData.build(cubes, f.world, pre, size[0], size[1], hide);
        // No quads came back from the build, so nothing is submitted for this layer.
        if (q.length == 0) return;
        // The lambda captures the built quads and this layer's light value; drawing runs when the
        // collector calls it.
        out.submitCustomGeometry(pose, type, (e, vc) -> ScytheData.emit(q, e, vc, light, -1));
    }
}
