/*
 * Draws three flames orbiting the body of any visible avatar whose chest item gives a color for
 * "lanvanix_foxfire". submit computes every flame's position and size once from a time value, then
 * moves the pose stack onto the model's body part. It then submits two batches: pulsing glow
 * halos, from a shared texture tinted with the skin's color, and flipbook flame cards from the
 * color's flame texture. cross and vertex build the geometry in model pixels, convert it to blocks
 * by dividing by 16, and always use full-bright light.
 */
package com.lanvanix.skills.client.kitsune;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvanix.skills.gacha.SkinCatalog;
import com.lanvanix.skills.kitsune.Kitsune;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Kitsune foxfire ({@code lanvanix_foxfire} on the chest slot):
 * ghost flames orbiting the body. Each flame is rendered as full-bright
 * cross-billboards with a soft glow halo in that skin's color.
 */
public class FoxfireLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("ziellskills", "textures/skins/aura_glow.png");
    private static final int FLAMES = 3;
    /**
     * Packed light coordinates passed to every vertex, so the flames ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * At π/4 rad per second, one lap of the orbit takes 8 s.
     */
    private static final float LAP = Mth.PI / 4f;   // orbit speed, radians per second

    public FoxfireLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState s, float yRot, float xRot) {
        if (s.isInvisible) return;
        String color = Kitsune.colorOf(s.chestEquipment, "lanvanix_foxfire");
        if (color == null) return;

        SkinCatalog.Skin skin = SkinCatalog.byValue(SkinCatalog.Slot.CHEST, color);
        // Fallback tint used when the catalog has no chest skin for this color.
        int rgb = skin == null ? 0x72A6EC : skin.color();

        // Per-player phase offset so nearby players' flames don't move in sync.
        float t = s.ageInTicks / 20f + (s.id & 0xFF) / 37f;
        // Positions are computed once and shared by both batches, so each halo stays centred on
        // its flame.
        float[][] pos = new float[FLAMES][];
        for (int i = 0; i < FLAMES; i++) pos[i] = flame(i, t);

        poseStack.pushPose();
        PlayerModel model = getParentModel();
        // Coordinates after this follow the body part's pivot and rotation, so the orbit turns and
        // leans with the torso.
        model.body.translateAndRotate(poseStack);

        // Subtle breathing pulse on the halo.
        float pulse = 0.85f + 0.15f * Mth.sin(t * 9f) * Mth.sin(t * 5.3f + 1f);
        // The scaled alpha goes into the top byte above the 24-bit color. At pulse 1 the wide halo
        // gets alpha 0x70 and the core 0xB0.
        int haloWide = (int) (0x70 * pulse) << 24 | rgb;
        int haloCore = (int) (0xB0 * pulse) << 24 | brighter(rgb);

        // Soft glow halo: big cards.
        collector.submitCustomGeometry(poseStack, RenderTypes.eyes(GLOW), (pose, vc) -> {
            for (float[] p : pos) {
                // Halos sit 0.8 px above the flame centre at 3.4× and 1.7× the flame size and
                // sample the whole texture.
                cross(pose, vc, p[0], p[1] + 0.8f, p[2], p[3] * 3.4f, p[3] * 3.4f,
                        0f, 1f, haloWide);
                cross(pose, vc, p[0], p[1] + 0.8f, p[2], p[3] * 1.7f, p[3] * 1.7f,
                        0f, 1f, haloCore);
            }
        });

        // Flame flipbook (8 frames) from the color's flame texture.
        collector.submitCustomGeometry(poseStack, RenderTypes.eyes(Kitsune.flame(color)), (pose, vc) -> {
            for (int i = 0; i < FLAMES; i++) {
                float[] p = pos[i];
                // + binds tighter than &, so this is ((int)(t × 12) + i × 3) & 7: 12 frames per
                // second, with flames 3 frames apart. At t = 1, the flames show frames 4, 7 and 2.
                int frame = (int) (t * 12f) + i * 3 & 7;
                // Cards are 1.25 times taller than wide, and the V range picks one eighth of the
                // texture.
                cross(pose, vc, p[0], p[1], p[2], p[3], p[3] * 1.25f, frame / 8f, (frame + 1) / 8f, 0xFFFFFFFF);
            }
        });
        poseStack.popPose();
    }

    /** Circular orbit with varying radius, height and size per flame. */
    private static float[] flame(int i, float t) {
        // Flames are spaced 120° apart on the same circle.
        float ang = t * LAP + i * Mth.TWO_PI / FLAMES;
        // Radius varies between 11 and 14 model px.
        float r = 12.5f + Mth.sin(t * LAP + i) * 1.5f;
        float x = Mth.sin(ang) * r;                 // right/left (model px)
        float z = Mth.cos(ang) * r;                 // in front / behind
        // Height bobs between -5 and 0 px at twice the orbit rate.
        float y = -2.5f + Mth.sin(t * 2f * LAP + i * 2.1f) * 2.5f;
        // Size flickers by ±7% around 6.5 px.
        float size = 6.5f * (1f + 0.07f * Mth.sin(t * 11f + i * 3f));
        return new float[]{x, y, z, size};
    }

    /**
     * Moves each channel halfway to 255 using integer division; for example, 0x72A6EC becomes
     * 0xB8D2F5.
     */
    private static int brighter(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        r += (255 - r) / 2; g += (255 - g) / 2; b += (255 - b) / 2;
        return r << 16 | g << 8 | b;
    }

    /** Two perpendicular double-sided billboard quads at (x,y,z), w×h model px. */
    private static void cross(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
                              float w, float h, float v0, float v1, int argb) {
        // Each plane is emitted twice with its corners mirrored, which reverses the winding so the
        // card shows from both sides.
        final float hw = w / 2, hh = h / 2;
        for (int plane = 0; plane < 2; plane++) {
            // One quad along X, one along Z.
            float ax = plane == 0 ? hw : 0f, az = plane == 0 ? 0f : hw;
            for (int side = 0; side < 2; side++) {   // double-sided
                float sx = side == 0 ? 1f : -1f;
                vertex(pose, vc, x - ax * sx, y - hh, z - az * sx, 0f, v0, argb);
                vertex(pose, vc, x + ax * sx, y - hh, z + az * sx, 1f, v0, argb);
                vertex(pose, vc, x + ax * sx, y + hh, z + az * sx, 1f, v1, argb);
                vertex(pose, vc, x - ax * sx, y + hh, z - az * sx, 0f, v1, argb);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc,
                               float x, float y, float z, float u, float v, int argb) {
        // Converts model pixels to blocks and gives every vertex the same upward normal.
        vc.addVertex(pose, x / 16f, y / 16f, z / 16f)
                .setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, 0f, 1f, 0f);
    }
}
