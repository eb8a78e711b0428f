/*
 * Draws a small fox model beside each visible avatar whose feet item gives a color for
 * "lanvanix_pet", and keeps a world-space follow simulation for each entity id in a static map.
 * submit advances that simulation by the real time since the last step. It then draws the fox
 * relative to the player's current position, turning the stored offset by however far the body has
 * rotated since that step. update steers the fox toward a rest point beside the player and snaps
 * it there on first use or after a large jump. anim mixes the ground trot from animGround with a
 * tucked flight pose, and cleanup drops foxes not drawn for 30 seconds.
 */
package com.lanvanix.skills.client.kitsune;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.kitsune.Kitsune;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A small fox that follows the player, drawn as its own model for every player
 * wearing {@code lanvanix_pet} on the feet slot.
 * Purely client-side cosmetic: no entity, no AI, follows the player smoothly by
 * frame-rate-independent chasing. Has its own procedural bone animation
 * (trot on the ground, tucked pose in the air).
 */
public final class FoxPet {
    private FoxPet() {}

    /**
     * Uniform model scale; submit applies it with X and Y negated.
     */
    private static final float SCALE = 0.55f;

    /**
     * Per-player simulation state: world position, yaw in degrees, the body rotation at the last
     * step (bodyRef), accumulated gait phase (walkPos), smoothed horizontal speed in blocks per
     * second, a 0..1 airborne blend, the player position at the last step (px, pz), and nanoTime
     * stamps for the last step (last) and the last draw (seen).
     */
    private static final class Pet {
        double x, y, z;
        float yaw, bodyRef, walkPos, speed, air;
        double px, pz;
        long last; boolean init; long seen;
    }
    /**
     * Keyed by the render state's entity id and shared by every player's draw call.
     */
    private static final Map<Integer, Pet> PETS = new HashMap<>();

    public static void submit(AvatarRenderState s, PoseStack poseStack, SubmitNodeCollector collector) {
        if (s.isInvisible) return;

        String color = Kitsune.colorOf(s.feetEquipment, "lanvanix_pet");
        if (color == null) return;

        KitsuneModel model = KitsuneModel.get("kitsune_pet");
        if (model == null) return;

        long now = System.nanoTime();
        // A new Pet starts with init false, so the following update snaps it straight to the rest
        // point.
        Pet p = PETS.computeIfAbsent(s.id, k -> new Pet());

        // Simulate in real time; the step is capped at 100 ms so long pauses
        // don't make the pet jump.
        float dt = p.init ? (now - p.last) / 1e9f : 0f;
        // The first call always steps, with dt 0. A step of 2 ms or less is skipped without
        // touching last, so that time carries into the next frame: two 1.5 ms frames give a single
        // 3 ms step.
        if (!p.init || dt > 0.002f) {            // skip steps shorter than 2 ms
            update(p, s, Math.min(dt, 0.1f));
            p.last = now;
        }
        // seen is refreshed on every draw, even when the step was skipped, so cleanup only drops
        // foxes that are no longer drawn.
        p.seen = now;

        // Stale-pet cleanup once the map grows.
        if (PETS.size() > 64) cleanup(now);

        // Rotate the stored offset by how far the player's body turned since
        // the last update, so the pet keeps its place beside the player.
        float delta = s.bodyRot - p.bodyRef;
        // The offset is taken against the current player position. delta is zero right after a
        // step because update stores bodyRef, and it is nonzero only on frames where the step was
        // skipped.
        double dx = p.x - s.x, dz = p.z - s.z;
        double cd = Math.cos(Math.toRadians(delta)), sd = Math.sin(Math.toRadians(delta));
        // Standard 2D rotation by delta; for example, delta 90° turns offset (1, 0) into (0, 1).
        double rx = dx * cd - dz * sd, rz = dz * cd + dx * sd;
        float yaw = p.yaw + delta;

        // Seconds of ticks, plus a per-id shift of up to 255/41 ≈ 6.2 s so neighbouring foxes idle
        // out of step.
        float t = s.ageInTicks / 20f + (s.id & 0xFF) / 41f;
        // A speed of 3.5 blocks per second or more gives the full trot; a stationary fox gives 0
        // and plays only the idle motion.
        float walk = Mth.clamp(p.speed / 3.5f, 0f, 1f);
        float phase = p.walkPos, air = p.air;
        int light = s.lightCoords;

        poseStack.pushPose();
        // Translate to the pet position relative to the current player pos, with a small trot bob.
        poseStack.translate(rx, (p.y - s.y) + Math.abs(Mth.sin(phase)) * 0.03f * walk, rz);
        poseStack.mulPose(new Matrix4f().rotateY((float) Math.toRadians(180f - yaw)));
        poseStack.scale(-SCALE, -SCALE, SCALE);
        // The lambda captures the values computed for this frame, and it uses the avatar's own
        // lightCoords for lighting.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(Kitsune.pet(color)), (pose, vc) ->
                model.render(pose, vc, light, bone -> anim(bone, t, walk, phase, air)));
        poseStack.popPose();
    }

    /** Frame-rate-independent follow simulation in world space. */
    private static void update(Pet p, AvatarRenderState s, float dt) {
        float body = s.bodyRot;
        double rad = Math.toRadians(body);
        // Both are unit vectors. At body 0, facing is (0, 1) and side is (-1, 0), so the rest
        // point lands at (s.x - 0.95, s.z - 0.35).
        double fx = -Math.sin(rad), fz = Math.cos(rad);   // player facing (XZ)
        double rx = -Math.cos(rad), rz = -Math.sin(rad);  // sideways from the player
        // Rest point: beside the player, slightly behind.
        double tx = s.x + rx * 0.95 - fx * 0.35;
        double tz = s.z + rz * 0.95 - fz * 0.35;
        double ty = s.y;

        double ddx = tx - p.x, ddz = tz - p.z;
        // d is the horizontal distance only; height is handled separately below.
        double d = Math.sqrt(ddx * ddx + ddz * ddz);
        // Player speed raises the chase cap, so sprinting or flying can't leave
        // the pet behind.
        double playerSpeed = (p.init && dt > 0f)
                ? Math.sqrt((s.x - p.px) * (s.x - p.px) + (s.z - p.pz) * (s.z - p.pz)) / dt : 0;
        // The last player position is stored before the snap check returns, so after a teleport
        // the next playerSpeed is measured from the new spot.
        p.px = s.x; p.pz = s.z;
        // Snaps when horizontal distance exceeds 14 or height difference exceeds 10. speed is
        // reset, but walkPos and air keep their values.
        if (!p.init || d > 14 || Math.abs(ty - p.y) > 10.0) {   // first frame / teleport
            p.x = tx; p.y = ty; p.z = tz; p.yaw = body; p.speed = 0; p.init = true;
            p.bodyRef = body;
            return;
        }

        // Airborne (flying/falling): the walk animation blends into a flight pose.
        boolean airborne = s.isFallFlying || Math.abs(ty - p.y) > 0.8;
        // Eases toward 0 or 1 at rate 5 per second. With dt 0.1 it covers half the remaining gap.
        p.air += ((airborne ? 1f : 0f) - p.air) * Math.min(1f, dt * 5f);

        // Follow: capped step toward the rest point.
        double move = 0;
        // Below 0.12 the fox stops, and move stays 0, which also drives speed toward 0.
        if (d > 0.12 && dt > 0) {   // deadband against creeping
            // Example: with d 2, playerSpeed 4 and dt 0.05, the cap is (1.6 + 6.4 + 4) × 0.05 =
            // 0.6, so the fox moves 0.6 of the 2 remaining. playerSpeed counts for at most 60.
            double max = (1.6 + d * 3.2 + Math.min(playerSpeed, 60.0)) * dt;
            move = Math.min(d, max);
            p.x += ddx / d * move;
            p.z += ddz / d * move;
        }
        // y follows first-order.
        p.y += (ty - p.y) * Math.min(1.0, dt * 12.0);

        // Actual horizontal speed of this step, smoothed at rate 8 per second.
        float spd = dt > 0 ? (float) (move / dt) : 0;
        p.speed += (spd - p.speed) * Math.min(1f, dt * 8f);
        // Gait phase advances 5 radians per block travelled, so the trot tracks distance covered
        // rather than time.
        p.walkPos += (float) move * 5f;
        // Face the direction of travel while moving, otherwise turn slowly to the player's facing.
        float target = (p.speed > 0.4f)
                ? (float) Math.toDegrees(Math.atan2(-ddx, ddz))
                : body;
        // wrapDegrees picks the shorter turn. The travel heading uses ddx and ddz from before this
        // step's move.
        float diff = Mth.wrapDegrees(target - p.yaw);
        // Turns fast (rate 10) while moving and slowly (rate 3) while idle.
        p.yaw += diff * Math.min(1f, dt * (p.speed > 0.4f ? 10f : 3f));
        p.bodyRef = body;
    }

    /** Pet animation: quadruped trot blended to flight by {@code air} (0..1). */
    private static float[] anim(String bone, float t, float walk, float phase, float air) {
        // The ground pose is driven by walk × (1 - air), so the trot fades out as the fox lifts
        // off.
        float[] r = animGround(bone, t, walk * (1f - air), phase);
        if (air <= 0.001f || r == null) return r;
        // Flight pose: legs tucked, ears back, tail root raised.
        float[] a;
        switch (bone) {
            case "head" -> a = new float[]{-8, 0, 0};
            // Ears flat back.
            case "ear_l", "ear_r" -> a = new float[]{-22, 0, 0};
            // Legs tucked.
            case "leg_fl", "leg_fr" -> a = new float[]{-55, 0, 0};
            case "leg_hl", "leg_hr" -> a = new float[]{55, 0, 0};
            // Only five-character tail bones, such as "tail" plus one digit, get the raised root;
            // other tail bones keep only their ground motion.
            default -> a = bone.startsWith("tail") && bone.length() == 5
                    ? new float[]{-45, 0, 0} : new float[]{0, 0, 0};
        }
        // Offsets are added scaled by air. For example, leg_fl at air 0.5 gains -27.5 on X.
        return new float[]{r[0] + a[0] * air, r[1] + a[1] * air, r[2] + a[2] * air};
    }

    private static float[] animGround(String bone, float t, float walk, float phase) {
        float idle = 1f - walk;
        switch (bone) {
            // Trot: diagonal legs swing in opposite phase.
            case "leg_fl", "leg_hr" -> { return new float[]{Mth.sin(phase) * 38f * walk, 0, 0}; }
            case "leg_fr", "leg_hl" -> { return new float[]{-Mth.sin(phase) * 38f * walk, 0, 0}; }
            case "body" -> { return new float[]{Mth.sin(phase * 2f) * 2.5f * walk, 0, Mth.sin(phase) * 2f * walk}; }
            // The idle sway fades as walk rises, replaced by a -5 pitch and a bob at twice the
            // gait rate.
            case "head" -> {
                return new float[]{
                        Mth.sin(Mth.HALF_PI * t) * 3f * idle - 5f * walk + Mth.sin(phase * 2f) * 3f * walk,
                        Mth.sin(Mth.HALF_PI * t * 0.5f + 1f) * 14f * idle,
                        Mth.sin(Mth.HALF_PI * t * 0.75f) * 5f * idle};
            }
            // Besides the sway, each ear twitches once per 4 s cycle: the left at 1.4 s in, the
            // right at 3.1 s. The twitch lasts 0.3 s as a half-sine peaking at 16.
            case "ear_l", "ear_r" -> {
                float side = bone.endsWith("_l") ? 1f : -1f;
                float z = Mth.sin(Mth.HALF_PI * t + (side > 0 ? 0f : 1.3f)) * 3f;
                float ph = t % 4f - (side > 0 ? 1.4f : 3.1f);
                if (ph >= 0 && ph < 0.3f) z += side * 16f * Mth.sin(ph / 0.3f * Mth.PI);
                return new float[]{-8f * walk, 0, z};
            }
            default -> {
                if (bone.startsWith("tail")) {
                    // The character after "tail" is read as a digit index i, which offsets each
                    // tail's phase.
                    int i = bone.charAt(4) - '0';
                    if (bone.endsWith("_s1")) {
                        return new float[]{
                                Mth.sin(Mth.PI * t + i - 0.9f) * 5f, Mth.sin(Mth.PI * t + i * 0.7f - 0.9f) * 6f, 0};
                    } else if (bone.endsWith("_c")) {
                        return new float[]{Mth.sin(Mth.TWO_PI * t + i * 1.3f) * (2f + 4f * walk), 0, 0};
                    }
                    // Any remaining tail bone sways sideways, more while idle, with a gait-locked
                    // swing and a lift of up to 10 while walking.
                    float z = Mth.sin(Mth.PI * t + i * 0.8f) * (6f + 6f * idle) + Mth.sin(phase + i) * 8f * walk;
                    return new float[]{Mth.sin(Mth.HALF_PI * t + i) * 3f + walk * 10f, 0, z};
                }
                // Bones not matched above get no rotation.
                return new float[]{0, 0, 0};
            }
        }
    }

    /**
     * Runs only once the map holds more than 64 entries. It removes foxes whose last draw was over
     * 30 s ago, measured in nanoTime.
     */
    private static void cleanup(long now) {
        var it = PETS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().seen > 30_000_000_000L) it.remove();   // 30 s
        }
    }
}
