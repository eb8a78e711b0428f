/*
 * Picks and samples the animation clip for a living entity holding the skinned bow in the world.
 * frame() runs every render: it drops state for entities no longer holding the bow and creates an
 * EchoState on first sight. It then lets update() track movement and bow use and switch clips
 * through play(), and finally samples the current clip at clipTime(), cross-fading from the frozen
 * outgoing pose. STATES is shared static state keyed by entity id; frame() stamps each entry and
 * cleanup() prunes entries not stamped for five seconds.
 */
package com.lanvanix.skills.client.echo;

import com.lanvanix.skills.skins.Skins;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * World-model state for the Echo Warden bow. Decides which clip plays
 * for an entity holding it and samples that clip, blending clip-to-clip
 * so every change of state is smooth instead of a snap.
 *
 * Everything is time-based (never keyed to game ticks). Per-entity state
 * is held across frames, dropped when the entity no longer holds the bow
 * and pruned by {@link #cleanup()} once it stops being rendered.
 */
public final class EchoWorld {

    public static final String SKIN = "echo_warden";

    // All times below are in seconds.
    private static final float BLEND = 0.22F;        // clip-to-clip blend
    private static final float ACT_FADE = 0.20F;      // fade-in after first sight
    private static final float LONG_IDLE_AFTER = 7.0F;
    private static final float QUICK_SHOT = 0.40F;    // held longer than this = full charge
    // Clip lengths used to scale the draw pose.
    private static final float CHARGE_FULL = 1.39F;
    private static final float ULT_FULL = 1.78F;

    private EchoWorld() {}

    /**
     * Null and empty stacks are rejected first; otherwise the item must be a bow whose skin tag
     * equals SKIN.
     */
    public static boolean isEcho(ItemStack stack) {
        return stack != null && !stack.isEmpty()
            && stack.is(Items.BOW) && SKIN.equals(Skins.skinOf(stack));
    }

    public static boolean holds(LivingEntity entity) {
        return isEcho(entity.getMainHandItem());
    }

    private enum Mode { IDLE, LONG, DRAW, SHOT }

    /**
     * start and off place the current clip's time, and fromClip and fromT hold the outgoing pose
     * frozen at the moment of a switch. lastNow starts negative so the first update measures no
     * elapsed time. seenMs is wall-clock milliseconds, unlike the other times, which are in
     * seconds.
     */
    private static final class EchoState {
        Mode mode = Mode.IDLE;
        String clip = "idle";
        float start;
        float off;
        String fromClip;
        float fromT;
        float blendStart = -99.0F;
        boolean using;
        boolean ult;
        float drawStart;
        float stillSince;
        float lastNow = -1.0F;
        float speed;
        double lastX;
        double lastY;
        double lastZ;
        boolean movedInit;
        float actStart;
        float full = 1.0F;
        int longIdx;
        long seenMs;
    }

    private static final Map<Integer, EchoState> STATES = new HashMap<>();

    private static final long ORIGIN_NS = System.nanoTime();

    private static float now() {
        // Seconds since class load, so stored times never lie ahead of now.
        return (System.nanoTime() - ORIGIN_NS) / 1.0E9F;
    }

    /** World-model frame for this entity, or null if it isn't holding the bow. */
    public static EchoAnimator.Frame frame(LivingEntity entity, boolean firstPerson) {
        EchoData data = EchoData.get();
        if (data == null) {
            return null;
        }
        if (!holds(entity)) {
            // Letting go of the bow forgets the entity, so picking it up again restarts with a
            // fresh fade-in and the idle clip.
            STATES.remove(entity.getId());
            return null;
        }
        float now = now();
        EchoState state = STATES.get(entity.getId());
        if (state == null) {
            state = new EchoState();
            state.actStart = now; // fade-in starts on first sight
            state.start = now;
            state.stillSince = now;
            STATES.put(entity.getId(), state);
        }
        state.seenMs = System.currentTimeMillis();
        update(state, entity, now);

        EchoAnimator.Frame f = new EchoAnimator.Frame();
        f.data = data;
        f.inWorld = true;
        f.clip = state.clip;
        f.time = now;
        // Linear fade over ACT_FADE: 0.1 s after first sight gives 0.5, and from 0.2 s on the
        // value stays at 1.
        f.act = Math.min(1.0F, Math.max(0.0F, (now - state.actStart) / ACT_FADE));
        f.full = state.full;

        String pre = firstPerson ? "fp_" : "";
        EchoData.Pose cur = sample(data, pre, state.clip, clipTime(state, now));
        if (state.fromClip != null) {
            // The blend weight rises from 0 to 1 over BLEND seconds; smoothstep eases both ends,
            // so k = 0.25 becomes 0.25 × 0.25 × 2.5 = 0.15625, while 0.5 stays 0.5.
            float k = (now - state.blendStart) / BLEND;
            if (k < 1.0F) {
                k = Math.max(0.0F, k);
                k = k * k * (3.0F - 2.0F * k); // smoothstep
                EchoData.Pose from = sample(data, pre, state.fromClip, state.fromT);
                cur = data.blend(from, cur, k, null);
            } else {
                // Once the blend has finished, the outgoing clip is dropped so later frames sample
                // a single pose.
                state.fromClip = null;
            }
        }
        f.world = data.world(cur);
        return f;
    }

    /** Sample a clip, falling back from the prefixed variant to the plain clip, then to idle. */
    private static EchoData.Pose sample(EchoData data, String pre, String clip, float t) {
        EchoData.Clip c = data.clip(pre + clip);
        if (c == null) {
            c = data.clip(clip);
        }
        if (c == null) {
            c = data.clip("idle");
        }
        return data.sample(c, t, null);
    }

    // Tracks movement and use, then picks the clip; long-idle clips
    // alternate between spin and float.
    private static void update(EchoState state, LivingEntity entity, float now) {
        // The first call measures zero elapsed time, and a backwards step in time is clamped to
        // zero.
        float dt = state.lastNow < 0.0F ? 0.0F : Math.max(0.0F, now - state.lastNow);
        // Gaps of a second or more are skipped so that a jump in position after a pause never
        // spikes the speed.
        if (dt > 0.0F && dt < 1.0F) {
            double dx = entity.getX() - state.lastX;
            double dz = entity.getZ() - state.lastZ;
            double dy = entity.getY() - state.lastY;
            float sp = (float) (Math.sqrt(dx * dx + dz * dz) / dt);
            // Horizontal speed in blocks per second, smoothed exponentially: at dt = 0.05 the
            // estimate moves 40% of the way toward the new sample, and any dt of 0.125 s or more
            // replaces it outright.
            state.speed += (sp - state.speed) * Math.min(1.0F, dt * 8.0F);
            if (Math.abs(dy) > 0.05 && !entity.onGround()) {
                state.speed = Math.max(state.speed, 1.0F); // airborne = not idle
            }
        }
        if (state.lastNow < 0.0F || dt > 0.0F) {
            state.lastX = entity.getX();
            state.lastY = entity.getY();
            state.lastZ = entity.getZ();
        }
        state.lastNow = now;

        // Above 0.6 counts as moving; the airborne floor of 1.0 always clears this threshold.
        boolean moving = state.speed > 0.6F
            || entity.isPassenger() || entity.isFallFlying()
            || entity.isSwimming() || entity.isSleeping();
        boolean crouch = entity.isCrouching();
        if (moving) {
            state.stillSince = now;
        }

        // Draw cycle: holding shows the draw pose, release plays one clip —
        // ultimate for a crouched draw held long enough, charge attack on a
        // full charge, quick hit otherwise.
        boolean using = entity.isUsingItem() && isEcho(entity.getUseItem());
        // The clip is fixed by crouching at the start of the draw; crouching later does not switch
        // it.
        if (using && !state.using) {
            state.drawStart = now;
            state.ult = entity.isCrouching();
            play(state, state.ult ? "ultimate" : "charge_attack", 0.0F, Mode.DRAW, now);
        } else if (!using && state.using) {
            // Example: a crouched release after 0.5 s misses the 0.7 s ultimate threshold and,
            // being past QUICK_SHOT, plays charge_attack; a standing release at 0.3 s plays hit.
            // Each release clip starts at its offset rather than at zero.
            float held = now - state.drawStart;
            if (state.ult && held >= 0.7F) {
                play(state, "ultimate", 1.8F, Mode.SHOT, now);
            } else if (held < QUICK_SHOT) {
                play(state, "hit", 0.2F, Mode.SHOT, now);
            } else {
                play(state, "charge_attack", 1.42F, Mode.SHOT, now);
            }
            state.stillSince = now;
        }
        state.using = using;

        EchoData data = EchoData.get();
        switch (state.mode) {
            case IDLE:
                // Reached only after seven seconds with no movement and no crouch; the parity of
                // longIdx alternates the clips, spin on even counts and float on odd.
                if (!moving && !crouch && now - state.stillSince >= LONG_IDLE_AFTER) {
                    play(state, (state.longIdx++ & 1) == 0 ? "idle_spin" : "idle_float",
                        0.0F, Mode.LONG, now);
                }
                break;
            case LONG:
            case SHOT:
                // A finished or missing clip falls back to idle and restarts the long-idle timer;
                // movement or crouching also cuts a long idle short. DRAW ends only on release,
                // handled above.
                EchoData.Clip c = data.clip(state.clip);
                float t = clipTime(state, now);
                if (c == null || t >= c.len) {
                    play(state, "idle", 0.0F, Mode.IDLE, now);
                    state.stillSince = now;
                } else if (state.mode == Mode.LONG && (moving || crouch)) {
                    play(state, "idle", 0.0F, Mode.IDLE, now);
                }
                break;
            default:
                break;
        }

        // Full-pose weight: 1 during the ultimate and long idles, otherwise
        // 1 when standing still and 0 when moving or crouching, eased over time.
        boolean ultLike = "ultimate".equals(state.clip) && state.mode != Mode.IDLE;
        float target = ultLike || state.mode == Mode.LONG
            ? 1.0F : (moving || crouch ? 0.0F : 1.0F);
        // The weight eases at rate dt × 6, so at dt = 0.05 it closes 30% of the gap; on the first
        // frame dt is 0 and the weight is left unchanged.
        state.full += (target - state.full) * Math.min(1.0F, dt * 6.0F);
    }

    /** Clip time: speed-scaled while drawing, elapsed time plus offset otherwise. */
    private static float clipTime(EchoState state, float now) {
        if (state.mode == Mode.DRAW) {
            float held = now - state.drawStart;
            float full = state.ult ? ULT_FULL : CHARGE_FULL;
            // The clip plays at a rate equal to its own length, so the full pose is always reached
            // after one second; a charge held 0.5 s gives t = 0.695.
            float t = held * full;
            if (t <= full) {
                return t;
            }
            // Past full, sway back and forth just below the full pose
            // so a long aim still reads as a live pose.
            float slow = full - (state.ult ? 0.22F : 0.24F);
            // k runs 0 → 1 → 0 along a cosine; because clip time advances at rate full, one charge
            // sway cycle lasts about 2π / 2.2 / 1.39 ≈ 2.05 s.
            float k = (float) (0.5 - 0.5 * Math.cos((t - full) * 2.2));
            return full - (full - slow) * k;
        }
        return state.off + (now - state.start);
    }

    private static void play(EchoState state, String clip, float off, Mode mode, float now) {
        state.fromClip = state.clip;
        // fromT must be read before mode and start change, since clipTime() depends on both; the
        // outgoing pose then stays still at that time for the whole blend.
        state.fromT = clipTime(state, now);
        state.blendStart = now;
        state.clip = clip;
        state.off = off;
        state.start = now;
        state.mode = mode;
    }

    /** Drop state for holders no longer rendered. */
    public static void cleanup() {
        // Removes entries whose last frame() call is over five seconds old; removing through the
        // iterator avoids changing the map mid-loop.
        long cut = System.currentTimeMillis() - 5000L;
        Iterator<EchoState> it = STATES.values().iterator();
        while (it.hasNext()) {
            if (it.next().seenMs < cut) {
                it.remove();
            }
        }
    }
}
