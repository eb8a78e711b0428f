/*
 * A player render layer that reads the Frame attached to the render state. It builds float arrays
 * from the set's cube lists with ScytheData.build and submits one draw per non-empty texture
 * group. A frame that names a set is handed to CupidRender instead. A hide mask from hidden skips
 * collapsed bones. Glow geometry gets FULL_BRIGHT unless ShaderCompat reports an active shader
 * pack. With an in-world body transform, the set is submitted twice with complementary masks.
 */
package com.lanvanix.skills.client.echo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.client.ShaderCompat;
import com.lanvanix.skills.client.cupid.CupidRender;
import com.lanvanix.skills.client.scythe.ScytheData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** Draws the echo set carried on the player's render state. */
public class EchoLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Packed full-bright light, used for glow geometry when no shader pack is active. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    /** Per-texture sheets. */
    private static final Identifier BOW = id("textures/skins/echo_bow.png");
    private static final Identifier PET_BONE = id("textures/skins/echo_pet_bone.png");
    private static final Identifier PET_FX = id("textures/skins/echo_pet_fx.png");
    /** Sheet size used for UVs, px. */
    private static final float TEX = 512f;

    public EchoLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ziellskills", path);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        if (!(state instanceof EchoHolder h)) return;
        EchoAnimator.Frame f = h.lanvanix$echo();
        if (f == null || f.world == null || f.data == null) return;
        EchoData d = f.data;

        // Applied right to left, a model point is first mirrored in X and Y, then raised 24 px,
        // then scaled by 1/16. A point at y = 0 ends at 1.5, and one at y = 24 ends at 0.
        Matrix4f pre = new Matrix4f().scale(0.0625f).translate(0, 24f, 0).scale(-1f, -1f, 1f);
        boolean[] hide = d.hidden(f.world);
        // Under an active shader pack, glow geometry takes the real light instead of full-bright.
        boolean shaders = ShaderCompat.active();
        int lt = light;
        int glow = shaders ? light : FULL_BRIGHT;

        // In world with a body transform: the body subtree is drawn with f.k applied, the rest without.
        if (f.inWorld && f.k != null) {
            // f.k sits after the 1/16 scale, so it acts in px on the mirrored, raised model before
            // the final shrink.
            Matrix4f preBody = new Matrix4f().scale(0.0625f).mul(f.k).translate(0, 24f, 0).scale(-1f, -1f, 1f);
            boolean[] under = d.underBody();
            boolean[] hideAll = new boolean[hide.length];
            boolean[] hideBody = new boolean[hide.length];
            // hideAll drops every bone outside the body subtree and hideBody drops the subtree
            // itself, both keeping collapsed bones hidden, so each bone is drawn in at most one
            // pass.
            for (int i = 0; i < hide.length; i++) {
                hideAll[i] = hide[i] || !under[i];
                hideBody[i] = hide[i] || under[i];
            }
            submit(poseStack, collector, d, f, preBody, hideAll, lt, glow);   // body subtree only
            submit(poseStack, collector, d, f, pre, hideBody, lt, glow);     // everything else
        } else {
            submit(poseStack, collector, d, f, pre, hide, lt, glow);
        }
    }

    public static void submit(PoseStack poseStack, SubmitNodeCollector collector, EchoData d,
                               EchoAnimator.Frame f, Matrix4f pre, boolean[] hide, int lt, int glow) {
        // With f.set non-null the whole pass goes to CupidRender, and the bow and pet lists are
        // never built.
        if (f.set != null) { CupidRender.submit(poseStack, collector, d, f, pre, hide, lt, glow); return; }
        float[] bow = ScytheData.build(d.bow, f.world, pre, TEX, TEX, hide);
        float[] bowGlow = ScytheData.build(d.bowGlow, f.world, pre, TEX, TEX, hide);
        float[] boneMesh = ScytheData.build(d.petBone, f.world, pre, TEX, TEX, hide);
        float[] fx = ScytheData.build(d.petFx, f.world, pre, TEX, TEX, hide);

        // Empty arrays are not submitted, so a set lacking a texture group issues no draw for it.
        // Plain bow and pet bone cubes take lt. Glow bow cubes and pet fx take glow, and fx also
        // uses the translucent emissive type.
        if (bow.length > 0)
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(BOW),
                    (pose, vc) -> ScytheData.emit(bow, pose, vc, lt, -1));
        // glow-flagged bow cubes, drawn at the glow light
        if (bowGlow.length > 0)
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(BOW),
                    (pose, vc) -> ScytheData.emit(bowGlow, pose, vc, glow, -1));
        if (boneMesh.length > 0)
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(PET_BONE),
                    (pose, vc) -> ScytheData.emit(boneMesh, pose, vc, lt, -1));
        if (fx.length > 0)
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(PET_FX),
                    (pose, vc) -> ScytheData.emit(fx, pose, vc, glow, -1));
    }

}
