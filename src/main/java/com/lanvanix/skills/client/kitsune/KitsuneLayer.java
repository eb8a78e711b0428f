/*
 * Draws ear and tail models on avatars whose head item gives a "lanvanix_ears" color or whose legs
 * item gives a "lanvanix_tails" color, attaching ears to the head part and tails to the body part.
 * ear and tail compute each bone's rotation every frame from tick time, a per-player seed, crouch
 * and walk state, and smoothed flight, airborne and vertical-speed values. motion keeps those
 * smoothed values per entity id in a static map. Anything thrown while draw runs is caught in
 * submit, so a failure only leaves the cosmetic undrawn.
 */
package com.lanvanix.skills.client.kitsune;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.kitsune.Kitsune;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Procedurally animated kitsune cosmetics: ears (on the head) and tails
 * (on the body), driven by bone rotations.
 *
 * Animation is derived from vanilla render state plus a per-player seed.
 * If a model is missing, nothing is drawn. The texture is bound through
 * {@code RenderTypes.entityCutout(texture)}.
 */
public class KitsuneLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public KitsuneLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    // Per-player smoothed motion state: flight blend, airborne blend and
    // vertical speed, advanced by ageInTicks and eased toward the current
    // state with a first-order blend.
    private static final class Motion {
        /**
         * fly and air are 0..1 blends, vy is vertical speed smoothed within ±1, and last = -1
         * marks an entry that has never been updated.
         */
        float fly, air, vy, last = -1f;
        /**
         * Wall-clock milliseconds of the last draw, read by the cleanup in motion.
         */
        long seen;
    }

    private static final Map<Integer, Motion> MOTION = new HashMap<>();

    /**
     * At π/2 rad per second, the base sway repeats every 4 s.
     */
    private static final float W = Mth.HALF_PI;   // base angular speed, rad per second

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState s, float yRot, float xRot) {
        if (s.isInvisible) return;
        // Ears and tails are read from the equipment; if neither is worn, the layer is skipped.
        String ears = Kitsune.colorOf(s.headEquipment, "lanvanix_ears");
        // Tails are read from the legs slot.
        String tails = Kitsune.colorOf(s.legsEquipment, "lanvanix_tails");
        if (ears == null && tails == null) return;
        try {
            draw(poseStack, collector, light, s, ears, tails);
        } catch (Throwable ignored) {
            // Model/Render API difference = cosmetic is missing, game runs.
        }
    }

    private void draw(PoseStack poseStack, SubmitNodeCollector collector, int light,
                      AvatarRenderState s, String ears, String tails) {
        float t = s.ageInTicks / 20f;                            // seconds of vanilla ticks
        // The seed is later masked to its low bits to shift each player's animation phase.
        int seed = s.id * 7919;                                  // per-player variation
        boolean crouch = s.isCrouching;
        float walk = Mth.clamp(s.walkAnimationSpeed, 0f, 1f);
        // Vanilla walk-cycle position, used to lock the tail root sway to the stride.
        float walkPos = s.walkAnimationPos;

        // Smoothed flight, airborne and vertical speed state (see Motion).
        Motion mo = motion(s);
        float fly = mo.fly, air = mo.air, vy = mo.vy;

        if (ears != null) {
            KitsuneModel m = KitsuneModel.get("kitsune_ears");
            if (m != null) {
                poseStack.pushPose();
                PlayerModel model = getParentModel();
                // Ear geometry is placed relative to the head part, so the ears follow head turns.
                model.head.translateAndRotate(poseStack);
                collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(Kitsune.texture(ears)),
                        (pose, vc) -> m.render(pose, vc, light,
                                bone -> ear(bone, t, seed, crouch, walk, fly, air)));
                poseStack.popPose();
            }
        }

        if (tails != null) {
            KitsuneModel m = KitsuneModel.get("kitsune_tails");
            if (m != null) {
                poseStack.pushPose();
                PlayerModel model = getParentModel();
                model.body.translateAndRotate(poseStack);
                collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(Kitsune.texture(tails)),
                        (pose, vc) -> m.render(pose, vc, light,
                                bone -> tail(bone, m.rest(bone), t, seed, crouch, walk, walkPos, fly, air, vy)));
                poseStack.popPose();
            }
        }
    }

    /**
     * Smoothed motion state: flight (elytra/swim), airborne and vertical speed,
     * each eased toward its current value. t (= ageInTicks/20) keeps driving the
     * idle animations unchanged; only the fly/air blends change.
     */
    private static Motion motion(AvatarRenderState s) {
        Motion mo = MOTION.computeIfAbsent(s.id, k -> new Motion());
        float now = s.ageInTicks / 20f;
        // The first call uses dt 1, so k becomes 1 and the blends jump straight to their targets.
        // Later steps are capped at 0.25 s.
        float dt = mo.last < 0 ? 1f : Mth.clamp(now - mo.last, 0f, 0.25f);
        // A jump backwards of more than 1 s counts as a full step. Smaller backward steps clamp to
        // 0 and skip the update.
        if (now < mo.last - 1f) dt = 1f;             // time went backwards
        if (dt > 0f) {
            boolean flying = s.isFallFlying || s.isVisuallySwimming;
            // Ground state and vertical speed come from the client entity, if loaded.
            boolean onGround = true;
            float vy = 0f;
            Minecraft mc = Minecraft.getInstance();
            // When the entity is not in the client level, it is treated as grounded with zero
            // vertical speed, so air eases back to 0.
            Entity e = mc.level != null ? mc.level.getEntity(s.id) : null;
            if (e != null) {
                // Riding or being in water counts as grounded, not falling.
                onGround = e.onGround() || e.isPassenger() || e.isInWater();
                vy = (float) e.getDeltaMovement().y;
            }
            // Ease factor at rate 6 per second. For example, dt 0.05 gives k 0.3, moving each
            // blend 30% toward its target.
            float k = Math.min(1f, dt * 6f);
            mo.fly += ((flying ? 1f : 0f) - mo.fly) * k;
            // Airborne counts only while not flying and not grounded, so gliding or swimming never
            // adds air on top of fly.
            mo.air += ((!flying && !onGround ? 1f : 0f) - mo.air) * k;
            mo.vy += (Mth.clamp(vy, -1f, 1f) - mo.vy) * k;
            mo.last = now;
        }
        // seen is refreshed even when dt is 0, so visible players are never cleaned up.
        mo.seen = System.currentTimeMillis();
        // Runs only when the map holds more than 64 entries.
        if (MOTION.size() > 64)                      // cleanup of entries unseen for 30 s
            MOTION.values().removeIf(m -> System.currentTimeMillis() - m.seen > 30_000);
        return mo;
    }

    /**
     * Ears: idle sway plus a periodic twitch; laid back when running,
     * crouching, flying or airborne.
     */
    private static float[] ear(String bone, float t, int seed, boolean crouch, float walk, float fly, float air) {
        float side = bone.endsWith("_l") ? 1f : -1f;
        // Per-player phase offset.
        t += (seed & 0x3FF) / 97f;
        float ph = side > 0 ? 0f : 1.3f;
        float z = Mth.sin(W * t + ph) * 2.2f;
        float x = Mth.sin(W * t + ph + 1f) * 1.6f - walk * 6f;   // run = ears back
        // Twitch every 4 s, each ear at its own moment.
        float d = t % 4f - (side > 0 ? 1.0f : 2.6f);
        if (d >= 0 && d < 0.32f) {
            float k = Mth.sin(d / 0.32f * Mth.PI);
            z += side * 14f * k;
            x -= 6f * k;
        }
        if (crouch) x -= 12f;
        // Flying/airborne: ears laid back, sideways sway damped.
        x -= 28f * fly + 10f * air;
        // Full flight cuts the sideways sway to 40%.
        z *= 1f - 0.6f * fly;
        return new float[]{x, 0f, z};
    }

    /**
     * Tails: a wave along the chain, livelier when walking, flying or airborne.
     * Bones named {@code _s} and {@code _c} get their own motion; when flying the
     * rest pose ({@code rest}) is partly cancelled so the tails trail back and fan out.
     */
    private static float[] tail(String bone, float[] rest, float t, int seed, boolean crouch, float walk, float walkPos, float fly, float air, float vy) {
        // The fifth character is read as the tail index i; shorter names use 0.
        int i = bone.length() > 4 ? bone.charAt(4) - '0' : 0;
        // The masked seed adds 0 to about 8.4 s of phase.
        t += (seed & 0x1FF) / 61f;   // per-player phase offset
        // Segment bones: phase-shifted wave along the chain.
        int sg = bone.indexOf("_s");
        if (sg > 0) {
            // k is the segment's place along the chain. Each step delays the phase by 0.9 rad, so
            // the wave travels toward the tip.
            int k = bone.charAt(sg + 2) - '0';
            float amp = 4f + 5f * walk + 5f * fly + 3f * air;   // livelier when running or in the air
            // At full flight, 80% of the rest rotation is subtracted so the segments straighten
            // out behind.
            return new float[]{
                    Mth.sin(W * t + i * 0.85f - k * 0.9f) * amp * 0.7f - rest[0] * 0.8f * fly,
                    Mth.sin(W * t + i * 0.68f - k * 0.9f + 0.5f) * amp - rest[1] * 0.8f * fly,
                    0f};
        }
        // Tip bones: small quick swirl.
        int c = bone.indexOf("_c");
        if (c > 0) {
            int k = bone.charAt(c + 2) - '0';
            // Tip swirl runs at π rad per second, twice the base rate, with amplitude from 1.5
            // idle up to 13.5 when walking and flying at once.
            float f = Mth.sin(Mth.PI * t + i + k * 1.7f) * (1.5f + 4f * walk + 5f * fly + 3f * air);
            return new float[]{f, f * 0.6f, 0f};
        }
        // Root bones: sideways sway, stronger with the walk cycle.
        float z = Mth.sin(W * t + i * 0.85f) * 5f + Mth.sin(walkPos * 0.6662f + i * 0.9f) * 9f * walk;
        float x = Mth.sin(W * t + i * 1.3f + 1f) * 3f + walk * 8f;
        if (crouch) x += 10f;
        // Flying/swimming: tails trail back and fan out.
        x += (-40f - rest[0]) * fly;
        z *= 1f - 0.55f * fly;
        // The fan spreads by index around tail 2: tail 0 moves -14 and tail 4 moves +14, with most
        // of the rest Z rotation cancelled.
        z += (-rest[2] * 0.92f + (i - 2) * 7f) * fly;
        // Airborne: tails swing with vertical speed.
        x += air * Mth.clamp(-vy * 55f, -22f, 26f);
        return new float[]{x, 0f, z};
    }
}
