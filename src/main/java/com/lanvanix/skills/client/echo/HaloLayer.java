/*
 * Draws a spinning, bobbing halo above the head of avatar render states that implement EchoHolder
 * and report the halo flag. submit() moves the pose into head space, then lifts and rotates it by
 * time. It then submits custom geometry in which ring() and star() build double-sided quads
 * through vert(). Every vertex shares one texture coordinate, so the vertex colours set the look.
 */
package com.lanvanix.skills.client.echo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvanix.skills.client.ShaderCompat;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** Halo of rings and star glints above the head of an avatar flagged by EchoHolder. */
public class HaloLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final int FULL_BRIGHT = 0x00F0_00F0;
    private static final Identifier TEX = Identifier.fromNamespaceAndPath(
        "ziellskills", "textures/skins/echo_bow.png");
    private static final float U = 0.8886719F;
    private static final float V = 0.8261719F;
    private static final int RING = 0xE6A8F2F5;
    private static final int RING_IN = 0x99E8FDFF;
    private static final int GOLD = 0xFFF5B36A;

    public HaloLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        // Invisible avatars get no halo, and neither do states that do not carry EchoHolder data.
        if (!(state instanceof EchoHolder holder) || !holder.lanvanix$halo() || state.isInvisible) {
            return;
        }
        // Entity age in seconds, at 20 ticks per second.
        float t = state.ageInTicks / 20.0F;
        boolean shaders = ShaderCompat.active();
        int lt = shaders ? light : FULL_BRIGHT; // full bright unless a shader pack is active

        poseStack.pushPose();
        ((PlayerModel) (Object) getParentModel()).head.translateAndRotate(poseStack);
        // Offsets are in model pixels divided by 16; the halo sits 11.2 pixels up and bobs ±0.35
        // pixel with a period of about 3 s (2π / 2.1).
        poseStack.translate(0.0F, (-11.2F + 0.35F * (float) Math.sin(t * 2.1F)) / 16.0F, 0.0F);
        // A full turn takes about 7 s at 0.9 radians per second.
        poseStack.mulPose(new Matrix4f().rotationY(t * 0.9F));

        collector.submitCustomGeometry(poseStack,
            RenderTypes.entityTranslucentEmissive(TEX),
            (pose, vc) -> {
                // The outer ring spans radius 3.1–4.3 pixels; the narrower inner band is offset by
                // −0.12 pixel on y.
                ring(pose, vc, 3.1F, 4.3F, 0.0F, RING, lt);
                ring(pose, vc, 3.4F, 3.9F, -0.12F, RING_IN, lt);
                for (int k = 0; k < 4; k++) {
                    double a = k * Math.PI / 2.0;
                    float x = (float) Math.cos(a) * 3.7F;
                    float z = (float) Math.sin(a) * 3.7F;
                    // Star scale swings between 0.65 and 1.15, with each star one radian out of
                    // phase with the next.
                    float pulse = 0.9F + 0.25F * (float) Math.sin(t * 4.0F + k);
                    star(pose, vc, x, z, pulse, lt);
                }
            });
        poseStack.popPose();
    }

    private static void ring(PoseStack.Pose pose, VertexConsumer vc,
                             float rIn, float rOut, float y, int color, int light) {
        // Each of the 28 segments is a quad from the inner to the outer radius, emitted a second
        // time in reverse order so it shows from both sides with the opposite normal.
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n, a1 = (i + 1) * Math.PI * 2.0 / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float[][] q = {
                {c0 * rIn, s0 * rIn}, {c0 * rOut, s0 * rOut},
                {c1 * rOut, s1 * rOut}, {c1 * rIn, s1 * rIn}
            };
            for (int side = 0; side < 2; side++) {
                for (int k = 0; k < 4; k++) {
                    float[] p = q[side == 0 ? k : 3 - k];
                    vert(pose, vc, p[0] / 16.0F, y / 16.0F, p[1] / 16.0F, color, light,
                        side == 0 ? -1.0F : 1.0F);
                }
            }
        }
    }

    private static void star(PoseStack.Pose pose, VertexConsumer vc,
                             float cx, float cz, float s, int light) {
        // Two crossed diamonds, one lying along x and one along z, each 3.2 × s tall and 0.9 × s
        // wide, double-sided like the rings.
        for (int axis = 0; axis < 2; axis++) {
            float lx = axis == 0 ? s : 0.0F;
            float lz = axis == 0 ? 0.0F : s;
            float[][] q = {
                {cx, -s * 1.6F, cz},
                {cx + lx * 0.45F, 0.0F, cz + lz * 0.45F},
                {cx, s * 1.6F, cz},
                {cx - lx * 0.45F, 0.0F, cz - lz * 0.45F}
            };
            for (int side = 0; side < 2; side++) {
                for (int k = 0; k < 4; k++) {
                    float[] p = q[side == 0 ? k : 3 - k];
                    vert(pose, vc, p[0] / 16.0F, p[1] / 16.0F, p[2] / 16.0F, GOLD, light, 0.0F);
                }
            }
        }
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer vc,
                             float x, float y, float z, int color, int light, float ny) {
        // A zero ny gives a normal along z, as the stars use; otherwise the normal points along
        // ±y.
        vc.addVertex(pose, x, y, z)
            .setColor(color)
            .setUv(U, V)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, ny == 0.0F ? 0.0F : ny, ny == 0.0F ? 1.0F : 0.0F);
    }
}
