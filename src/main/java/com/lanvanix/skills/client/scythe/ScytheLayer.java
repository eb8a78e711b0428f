/*
 * Draws the scythe on a player avatar in up to five submissions: body mesh, optional twin shadow,
 * pulsing aura, glint shell and trail, plus the weapon-frame effect planes. Each piece is turned
 * into a float vertex array by ScytheData.build or ScytheData.glow from the frame's bone world
 * matrices. The array is then handed to the collector with a lambda that replays it through
 * ScytheData.emit or the local trail method. One matrix, pre, is built per call and shared by the
 * body, shadow, aura, shell and trail. The effect planes use the fixed FX_TRANSFORM instead.
 */
package com.lanvanix.skills.client.scythe;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvanix.skills.client.ShaderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the attuned scythe on a player model from the frame's solved bone world:
 * the body mesh, the optional twin shadow, the sigil aura and shimmer shell,
 * the combat trail and the weapon-frame effect planes.
 *
 * The transform is the frame's {@code k} calibration matrix pre-multiplied into
 * {@code ModelPart} space.
 */
public class ScytheLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Packed light passed to every emissive piece and to each trail vertex, so those pieces ignore
     * the light at the player's position.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/aura_glow.png");
    private static final Identifier SHADOW = Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/scythe_void_shadow.png");
    private static final Identifier PLAIN_TRAIL =
            Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/scythe_fx_plain.png");
    /**
     * Vanilla glint texture, scrolled by the energySwirl render type for the shell.
     */
    private static final Identifier SHIMMER = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    /** Maps a weapon-local article point to the wielded wireframe (item-in-hand space). */
    private static final Matrix4f FX_TRANSFORM = new Matrix4f()
            .scale(0.0625F).translate(0f, 24f, 0f).scale(-1f, -1f, 1f);

    public ScytheLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yRot, float xRot) {
        // Render states that do not carry ScytheHolder draw nothing from this layer.
        if (!(state instanceof ScytheHolder aux)) return;
        ScytheAnimator.Frame frame = aux.lanvanix$scythe();
        // Every piece below indexes frame.world by bone, so a frame without it draws nothing.
        if (frame == null || frame.world == null) return;

        // Prefer the frame's own data snapshot; fall back to the shared instance.
        ScytheData d = frame.data != null ? frame.data : ScytheData.get();
        if (d == null) return;

        // The local player in first person (with no screen open) gets no body mesh.
        Minecraft mc = Minecraft.getInstance();
        // This return comes before any submission, so the local first-person player also loses the
        // aura, trail and effect planes, not only the body.
        if (mc.player != null && state.id == mc.player.getId()
                && mc.options.getCameraType().isFirstPerson() && mc.gui.screen() == null) return;

        // Steps run on a point right to left: flip x and y, add 24 to y, apply k, then divide by
        // 16. With identity k, model point (0,0,0) becomes (0,1.5,0).
        Matrix4f pre = new Matrix4f().scale(0.0625F);
        if (frame.k != null) pre.mul(frame.k);
        pre.translate(0f, 24f, 0f).scale(-1f, -1f, 1f);

        // The assembled body + blade + haft, as one mesh (its own normals).
        int worldLight = packedLight;
        // A null skin picks scythe_chaos. A skin "abc" reads textures/skins/abc.png.
        Identifier tex = Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/" + (frame.skin == null ? "scythe_chaos" : frame.skin) + ".png");
        // A null skip array builds every cube.
        float[] body = ScytheData.build(d.cubes, frame.world, pre, d.texW, d.texH, null);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(tex),
                (e, v) -> ScytheData.emit(body, e, v, worldLight, -1));

        // Twin mode only when the rig has a kiri_arah bone and twin cubes, and that bone is visibly scaled.
        boolean grid = false;
        // A negative index means the rig has no such bone, and twin mode stays off.
        int kiriPri = d.bone("kiri_arah");
        if (!d.cubesL.isEmpty() && kiriPri >= 0) {
            Vector3f s = frame.world[kiriPri].getScale(new Vector3f());
            // Only x and y are tested, so a bone flattened on z alone still counts as visible.
            grid = s.x > 0.05f && s.y > 0.05f;
        }
        // Shaders dim the glow effects and skip the shimmer shell.
        boolean dimFx = ShaderCompat.active();
        float[] shadow = grid ? ScytheData.build(d.cubesL, frame.world, pre, d.texW, d.texH, null) : null;
        if (shadow != null) {
            // World light under shaders, full bright otherwise.
            final int shadowLight = dimFx ? worldLight : FULL_BRIGHT;
            collector.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(SHADOW),
                    (e, v) -> ScytheData.emit(shadow, e, v, shadowLight, -1));
        }
        // ── Sigil aura ── a pulsing core and a wider halo around the bone cubes.
        ScytheAura.Aura aura = ScytheAura.of(frame.skin);
        float t = frame.time;
        if (aura != null && frame.cons >= 2) {
            // The two sine terms stay within ±0.25 of 0.75, so pulse ranges from 0.5 to 1.0.
            float pulse = 0.75f + 0.15f * (float) Math.sin(t * 5.3f) + 0.1f * (float) Math.sin(t * 13.7f + 1.3f);
            // grow swings between 0.88 and 1.12; the halo multiplies it by 2.2 to sit wider than
            // the core.
            float grow = 1.0f + 0.12f * (float) Math.sin(t * 7.1f);
            float[] core = ScytheData.glow(d.cubes, frame.world, pre, grow, 1.2f, 3.2f);
            float[] far = ScytheData.glow(d.cubes, frame.world, pre, grow * 2.2f, 2.6f, 7.0f);
            float[] coreD = grid ? ScytheData.glow(d.cubesL, frame.world, pre, grow, 1.2f, 3.2f) : null;
            float k = dimFx ? 0.55f : 1.0f;
            // At pulse 1 without shaders, the far alpha is 0.07·255≈18 and the core alpha is
            // 0.16·255≈41.
            int cFar = argb(0.07f * pulse * k, aura.color());
            int cCore = argb(0.16f * pulse * k, aura.color());
            // All three glow meshes share one submission; far is emitted first, then the core,
            // then the twin's core.
            collector.submitCustomGeometry(pose, RenderTypes.eyes(GLOW), (e, v) -> {
                ScytheData.emit(far, e, v, FULL_BRIGHT, cFar);
                ScytheData.emit(core, e, v, FULL_BRIGHT, cCore);
                if (coreD != null) ScytheData.emit(coreD, e, v, FULL_BRIGHT, cCore);
            });
        }
        // Cons IV ambient — a scrolling glint texture over a slightly inflated shell.
        if (aura != null && frame.cons >= 4 && !dimFx) {
            float[] shell = ScytheData.build(d.cubes, frame.world, pre, 1f, 1f, null, 0.12f);
            int shellColor = argb(0.55f, aura.color());
            // Both offsets wrap into 0..1; at t=6, scroll is 1.5%1=0.5 and counter is 0.66.
            float scroll = (t * 0.25f) % 1f;
            float counter = (t * 0.11f) % 1f;
            collector.submitCustomGeometry(pose, RenderTypes.energySwirl(SHIMMER, scroll, counter),
                    (e, v) -> ScytheData.emit(shell, e, v, FULL_BRIGHT, shellColor));
        }
        // The combat trail strip, drawn translucent over the body.
        if (frame.trail != null) {
            float[] trailStrip = frame.trail;
            // The lambda runs later, so it gets its own copy of pre.
            Matrix4f trailPose = new Matrix4f(pre);
            // Below cons 1 the plain texture is used. A null or scythe_chaos skin uses
            // scythe_fx.png. Any other skin "abc" uses abc_fx.png.
            Identifier fxTex = frame.cons < 1 ? PLAIN_TRAIL
                    : frame.skin != null && !frame.skin.equals("scythe_chaos")
                    ? Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/" + frame.skin + "_fx.png")
                    : Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/scythe_fx.png");
            collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(fxTex),
                    (e, v) -> trail(trailStrip, trailPose, e, v, d));
        }
        // The cons I weapon-frame effect planes (see data.fxBone); near-zero-scale bones are skipped.
        if (frame.cons >= 1 && !d.fxCubes.isEmpty()) {
            // One flag per bone; bones not marked in fxBone keep false and are never skipped.
            boolean[] skip = new boolean[d.boneCount()];
            boolean any = false;
            for (int i = 0; i < skip.length; i++) {
                if (d.fxBone[i]) {
                    Vector3f s = frame.world[i].getScale(new Vector3f());
                    // A bone is skipped when any axis is below 0.02. If every fx bone is skipped,
                    // no submission happens.
                    skip[i] = s.x < 0.02f || s.y < 0.02f || s.z < 0.02f;
                    if (!skip[i]) any = true;
                }
            }
            if (any) {
                // This mesh goes through FX_TRANSFORM rather than pre, so the frame's k
                // calibration is not applied.
                float[] fx = ScytheData.build(d.fxCubes, frame.world, FX_TRANSFORM, d.fxW, d.fxH, skip);
                // A null color reads duskfall_fx_chaos.png.
                Identifier fxPlanes = Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/duskfall_fx_"
                        + (frame.color == null ? "chaos" : frame.color) + ".png");
                collector.submitCustomGeometry(pose, RenderTypes.entityTranslucentEmissive(fxPlanes),
                        (e, v) -> ScytheData.emit(fx, e, v, FULL_BRIGHT, -1));
            }
        }
    }

    /**
     * Emits the trail strip as quads between consecutive samples. Each sample is seven floats:
     * tip xyz, base xyz and alpha. Segments whose both ends are nearly transparent are skipped.
     * Normals come from {@code cross(tip1-tip0, base0-tip0)}, falling back to +Y when degenerate.
     */
    private static void trail(float[] strip, Matrix4f k, PoseStack.Pose e, VertexConsumer vc,
                              ScytheData d) {
        // Floats past the last whole group of seven are ignored; 77 floats give 11 samples and 10
        // segments.
        int steps = strip.length / 7;
        Vector3f[] tip = new Vector3f[steps];
        Vector3f[] base = new Vector3f[steps];
        for (int i = 0; i < steps; i++) {
            int q = i * 7;
            tip[i] = k.transformPosition(strip[q], strip[q + 1], strip[q + 2], new Vector3f());
            base[i] = k.transformPosition(strip[q + 3], strip[q + 4], strip[q + 5], new Vector3f());
        }
        // V is fixed per edge: tip rows sample near texel 0.5 and base rows near 63.5 of a trail
        // texture trailH high.
        float vTip = 0.5f / d.trailH;
        float vBase = 63.5f / d.trailH;
        for (int i = 0; i + 1 < steps; i++) {
            float a0 = strip[i * 7 + 6], a1 = strip[(i + 1) * 7 + 6];
            // A segment is skipped only when both its ends are under 0.01 alpha.
            if (a0 < 0.01f && a1 < 0.01f) continue;
            // U advances 5.6 texels per sample from 4: segment 0 spans 4 to 9.6 texels, and sample
            // 10 reaches 60.
            float u0 = (4f + 56f * i / 10f) / d.trailW;
            float u1 = (4f + 56f * (i + 1) / 10f) / d.trailW;
            Vector3f n = new Vector3f(tip[i + 1]).sub(tip[i])
                    .cross(new Vector3f(base[i]).sub(tip[i]));
            // A zero-area quad, such as a segment with coincident tips, gets +Y so normalize never
            // divides by zero.
            if (n.lengthSquared() < 1e-12f) n.set(0f, 1f, 0f);
            else n.normalize();
            // Alpha changes along the strip only, so tip and base of the same sample share one
            // color.
            int c0 = argb(a0), c1 = argb(a1);
            vert(vc, e, tip[i], u0, vTip, c0, n);
            vert(vc, e, base[i], u0, vBase, c0, n);
            vert(vc, e, base[i + 1], u1, vBase, c1, n);
            vert(vc, e, tip[i + 1], u1, vTip, c1, n);
        }
    }

    /** Packs the given RGB with an alpha clamped to 0..255 as ARGB. */
    private static int argb(float alpha, int rgb) {
        // The alpha is rounded and clamped, so 0.5 gives 128, and 1.2 or -0.1 give 255 and 0. Only
        // the low 24 bits of rgb are kept.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Alpha-scaled white as packed ARGB — what {@link #trail} bakes into vertex colors. */
    private static int argb(float alpha) { return argb(alpha, 0xFFFFFF); }

    private static void vert(VertexConsumer v, PoseStack.Pose e, Vector3f p, float u, float vv,
                             int color, Vector3f n) {
        // Trail vertices always carry full-bright light and no overlay tint.
        v.addVertex(e, p.x, p.y, p.z)
                .setColor(color)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(e, n.x, n.y, n.z);
    }
}
