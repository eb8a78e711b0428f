/*
 * Draws wings on players whose chest item maps to a wing variant, attached to the body bone. Each
 * render picks a target clip from flight, velocity, sneaking and walk speed, then feeds it to a
 * per-entity state machine kept in STATES. The current and outgoing clip poses are cross-faded. A
 * change between air and ground may pass through a transition clip before the target, while a
 * change within one domain waits out a minimum dwell. States not rendered for 30 seconds are swept
 * once more than 64 are tracked.
 */
package com.lanvanix.skills.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvanix.skills.wings.Wings;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class AngelWingsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public AngelWingsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Cross-fade duration between clips, in seconds. */
    private static final float BLEND = 0.30f;
    /** Minimum dwell before switching between two air states. */
    private static final float MIN_AIR_STATE = 0.6f;
    /** Shorter minimum dwell before switching between two ground states. */
    private static final float MIN_GROUND_STATE = 0.2f;

    /**
     * cur plays from curStart; prev fades out from prevStart, beginning at blendStart; next waits
     * behind a transition clip; all times are in seconds of render age.
     */
    private static final class State {
        String cur, prev, next;
        float curStart, prevStart, blendStart;
        boolean air;
        float lastAge;
        long lastSeenMs;   // last render, to sweep states of unloaded players
    }

    /**
     * Keyed by entity id and shared by every player drawn with this layer.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector queue, int light, AvatarRenderState state, float yaw, float pitch) {
        String variant = Wings.variantOf(state.chestEquipment);
        // Without a variant, or while invisible, nothing is drawn and the state machine does not
        // advance.
        if (variant == null || state.isInvisible) return;

        WingsModel model = WingsModel.get(Wings.isEvil(variant) ? "evil_model.json" : "wings_model.json");
        if (model == null) return;

        float[][] joints = animate(model, state);

        // Attached to the body bone so the wings follow the torso.
        float[] quads = model.build(joints);
        // Push and pop bracket the body transform so it does not leak to later layers.
        matrices.pushPose();
        this.getParentModel().body.translateAndRotate(matrices);
        // The quads are computed before submission; the callback only writes them with the pose
        // and vertex consumer it receives.
        queue.submitCustomGeometry(matrices, RenderTypes.entityCutoutCull(Wings.texture(variant)), (pose, vc) -> {
            WingsModel.emit(quads, pose, vc, light);
        });
        matrices.popPose();
    }

    /** Clips that count as airborne. */
    private static boolean isAir(String anim) {
        return anim.equals("glide") || anim.equals("flap") || anim.equals("boost");
    }

    /** What the player is doing right now, from the render state and the entity's velocity. */
    private static String target(AvatarRenderState s) {
        // look the entity up so velocity can tell a boost from a plain dive
        Entity e =
                Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getEntity(s.id) : null;
        // Speed over 1.5 per tick means boost and descent faster than 0.35 means glide, otherwise
        // flap; delta (1.2, -1.0, 0) has length about 1.56, so boost wins first.
        if (s.isFallFlying) {
            if (e != null) {
                Vec3 d = e.getDeltaMovement();
                if (d.length() > 1.5) return "boost";
                if (d.y < -0.35) return "glide";
            }
            return "flap";
        }
        // Flying with abilities also flaps, even when not fall flying.
        if (e instanceof Player p
                && p.getAbilities().flying) return "flap";
        if (s.isCrouching) return "sneak";
        return null; // ground: walk vs idle is decided with hysteresis below
    }

    /**
     * The outgoing clip keeps its own start time, so it continues from where it was during the
     * cross-fade.
     */
    private static void switchTo(State st, String anim, float now) {
        st.prev = st.cur;
        st.prevStart = st.curStart;
        st.blendStart = now;
        st.cur = anim;
        st.curStart = now;
    }

    /**
     * Resolve the state machine and the blended pose. Walk uses walkAnimationSpeed
     * from the render state instead of velocity.
     */
    private static float[][] animate(WingsModel model, AvatarRenderState s) {
        // Ticks to seconds at 20 per second.
        float now = s.ageInTicks / 20f;

        String tgt = target(s);
        State prevSt = STATES.get(s.id);
        if (tgt == null) {
            // Hysteresis: cross up at 0.2 but only drop back below 0.08, so gait
            // jitter can't chatter walk/idle.
            boolean walking = prevSt != null
                    && "walk".equals(prevSt.next != null ? prevSt.next : prevSt.cur);
            // Walk counts as current when it is playing or queued; speed 0.12 keeps walking going
            // but cannot start it from idle.
            tgt = s.walkAnimationSpeed > (walking ? 0.08f : 0.20f) ? "walk" : "idle";
        }
        boolean air = isAir(tgt);

        State st = STATES.get(s.id);
        // A new state starts directly in its target clip with no transition.
        if (st == null || now + 1f < st.lastAge) {
            st = new State();
            st.cur = tgt;       // new or rewound by more than 1 s: snap, no intro
            st.curStart = now;
            st.air = air;
            STATES.put(s.id, st);
        }
        // Clamp small backwards jitter to the last seen age so time never rewinds;
        // a jump back of more than 1 s resets the state above.
        if (now < st.lastAge) now = st.lastAge;
        st.lastAge = now;
        st.lastSeenMs = System.currentTimeMillis();
        // Only stale entries are removed, so the map can stay above 64 when all of them were
        // rendered recently.
        if (STATES.size() > 64) cleanup();

        // Air<->ground crossings play the unfolding / folding clip when the model
        // has one, then continue into the target clip.
        if (air != st.air) {
            // If the model lacks the transition clip, the switch goes straight to the target and
            // only cross-fades.
            String trans = air ? "buka" : "tutup";
            st.air = air;
            if (model.has(trans)) {
                switchTo(st, trans, now);
                st.next = tgt;
            } else {
                switchTo(st, tgt, now);
                st.next = null;
            }
        } else if (st.next != null) {
            // Last-wins queue during a transition: the newest intent takes over
            // once the transition clip finishes.
            st.next = tgt;
            // The queued clip starts only once the transition has played its full length.
            if (now - st.curStart >= model.length(st.cur)) {
                switchTo(st, st.next, now);
                st.next = null;
            }
        } else if (!tgt.equals(st.cur)) {
            // Within-domain switches only after the minimum dwell; ground uses a
            // short dwell, air a long one.
            float min = air ? MIN_AIR_STATE : MIN_GROUND_STATE;
            // A target reached before the dwell ends is not applied yet and is checked again on
            // the next render.
            if (now - st.curStart >= min) switchTo(st, tgt, now);
        }

        float curTime = Math.max(0f, now - st.curStart);
        float[][] pose = model.pose(st.cur, curTime);
        if (st.prev != null) {
            // w goes from 0 to 1 over BLEND seconds; at 0.075 s it is 0.25 and smoothstep turns it
            // into 0.15625.
            float w = Math.max(0f, (now - st.blendStart) / BLEND);
            if (w >= 1f) {
                // Once the fade is complete, the outgoing clip is no longer sampled.
                st.prev = null;
            } else {
                w = w * w * (3f - 2f * w); // smoothstep: C1-continuous, no pop at either end
                float[][] pPose = model.pose(st.prev, Math.max(0f, now - st.prevStart));
                pose = WingsModel.blend(pPose, pose, w);
            }
        }
        return pose;
    }

    /** Drop per-player state not rendered in the last 30 seconds. */
    private static void cleanup() {
        // Wall-clock time is used, so the 30-second sweep still works while render age is paused
        // or reset.
        long cutoff = System.currentTimeMillis() - 30_000;
        STATES.entrySet().removeIf(e -> e.getValue().lastSeenMs < cutoff);
    }
}
