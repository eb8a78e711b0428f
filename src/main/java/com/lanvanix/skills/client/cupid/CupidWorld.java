/*
 * Keeps animation state per entity for cupid and dual-blade skins and produces an
 * `EchoAnimator.Frame` posed from the chosen clip. `frame` is the per-render entry: it finds or
 * replaces the entity's `St`, then calls `update`. `update` smooths movement speed, takes any
 * queued event, runs the kind's handler, plays pending hit sounds and applies the clip-end rules.
 * The pose is then sampled, blended from the previous clip for `BLEND` seconds after a switch.
 * `event` stores one pending action per entity under a lock. Times come from `now()` in seconds.
 * `cleanup` drops states unseen for five seconds, and `preview` cycles dual clips with no entity.
 */
package com.lanvanix.skills.client.cupid;

import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CupidWorld {
    private CupidWorld() {}

    /**
     * Seconds over which a clip switch blends from the old pose.
     */
    private static final float BLEND = 0.22f;
    /**
     * `f.act` ramps from 0 to 1 over this many seconds after `actStart`.
     */
    private static final float ACT_FADE = 0.2f;
    /**
     * Seconds of standing still before a long idle clip plays.
     */
    private static final float LONG_IDLE_AFTER = 7f;

    /**
     * Seconds a melee LOOP charge may last before `update` drops it to idle.
     */
    private static final float CHARGE_MAX = 6f;
    /**
     * Crossbow draw clip time stops here, and it is the load time assumed when the bow is no
     * longer held at release.
     */
    private static final float XBOW_LOAD = 1.25f;
    /** Time to the apex: builds, then holds. */
    private static final float XBOW_ULT_HOLD = 1.2f;
    /**
     * Clip offset at which the crossbow ult resumes when its shot fires.
     */
    private static final float XBOW_ULT_SHOT = 1.3f;
    /**
     * Minimum trident draw in seconds for a release to count as a throw.
     */
    private static final float TRI_READY = 0.5f;
    /**
     * Clip times of the full pose and the sway target for the trident's charge and ult holds, fed
     * to `breathe`.
     */
    private static final float TRI_CHARGE_FULL = 0.45f;
    private static final float TRI_CHARGE_END = 0.9f;
    private static final float TRI_ULT_FULL = 0.75f;
    private static final float TRI_ULT_END = 1.0f;

    /** Where the trident's ult clip resumes once it is released. */
    private static final float TRI_ULT_RELEASE = 1.2f;

    /**
     * `set` names the skin JSON and the default texture set; `long1` and `long2` are the long
     * idles played in turn.
     */
    public enum Kind {
        XBOW("cupid_crossbow", "idle_kiss", "idle_toss"),
        SAW("cupid_chainsaw", "idle_rev", "idle_rest"),
        TRIDENT("cupid_trident", "idle_twirl", "idle_plant"),
        MACE("cupid_mace", "idle_twirl", "idle_lean"),
        SHOVEL("cupid_shovel", "idle_twirl", "idle_lean"),
        DUAL("dual_blade", "idle_spin", "idle_rest");

        public final String set;
        final String long1, long2;

        /** True for kinds driven by melee swing and charge events. */
        public boolean melee() {
            // These kinds take charge, release, cancel and ult actions in `melee`, and their LOOP
            // charge is capped by `CHARGE_MAX`.
            return this == SAW || this == MACE || this == DUAL;
        }

        Kind(String set, String long1, String long2) {
            this.set = set;
            this.long1 = long1;
            this.long2 = long2;
        }

        EchoData data() {
            // For example, `MACE` loads `/assets/ziellskills/skins/cupid_mace.json`. `frame` and
            // `preview` return null when this returns null.
            return EchoData.load("/assets/ziellskills/skins/" + set + ".json");
        }
    }

    /** The kind for a cupid or dual skin on its matching item; null when unskinned,
     * off-theme, or the skin sits on a different item. */
    public static Kind kindOf(net.minecraft.world.item.ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        String skin = com.lanvanix.skills.skins.Skins.skinOf(s);
        // Checked before the `cupid_` test because dual skins carry another prefix; any `dual_`
        // skin on a sword maps to `DUAL`.
        if (skin != null && skin.startsWith("dual_")
                && s.is(net.minecraft.tags.ItemTags.SWORDS)) return Kind.DUAL;
        if (skin == null || !skin.startsWith("cupid_")) return null;
        // Each cupid skin matches only its own item, so `cupid_trident` on a crossbow gives null.
        if (s.is(net.minecraft.world.item.Items.CROSSBOW) && skin.equals("cupid_crossbow")) return Kind.XBOW;
        if (s.is(net.minecraft.world.item.Items.TRIDENT) && skin.equals("cupid_trident")) return Kind.TRIDENT;
        if (s.is(net.minecraft.tags.ItemTags.SWORDS) && skin.equals("cupid_chainsaw")) return Kind.SAW;
        if (s.is(net.minecraft.world.item.Items.MACE) && skin.equals("cupid_mace")) return Kind.MACE;
        if (s.is(net.minecraft.tags.ItemTags.SHOVELS) && skin.equals("cupid_shovel")) return Kind.SHOVEL;
        return null;
    }

    /** True while the entity holds a skinned weapon, or while a thrown clip still lingers. */
    public static boolean active(net.minecraft.world.entity.LivingEntity e) {
        if (kindOf(e.getMainHandItem()) != null) return true;
        St st = STATES.get(e.getId());
        return st != null && st.linger;
    }

    /**
     * HOLD takes its clip time from how long the item has been in use. ONCE returns to idle at the
     * clip's end. LOOP lasts until a handler or the melee charge cap ends it. IDLE and LONG are
     * the resting modes.
     */
    private enum Mode {IDLE, LONG, HOLD, ONCE, LOOP}

    private static final class St {
        Kind kind;
        Mode mode = Mode.IDLE;
        String clip = "idle";
        /**
         * `clipTime` reads a non-HOLD clip's time as `off + (now - start)`.
         */
        float start, off;
        /** The clip that was on screen when the current one began. While it is set the
         * pose is blended from it, so switching clips does not snap. */
        String fromClip;
        float fromT, blendStart = -99f;
        /**
         * `swPrev` and `swPrevPr` hold last update's swing state and progress to find the start of
         * a swing.
         */
        boolean using, ult, charged, swPrev;
        boolean linger;          // a thrown Trident keeps rendering with an empty hand
        float useStart;
        float swPrevPr;
        float stillSince;
        /**
         * `lastNow` below zero marks the first update. `speed` is smoothed horizontal speed in
         * blocks per second.
         */
        float lastNow = -1f, speed;
        double lx, ly, lz;
        float actStart;
        float full = 1f;
        /**
         * The low bit of `longIdx` picks the long idle. `hitIdx` is the number of hits in the
         * current combo.
         */
        int longIdx, hitIdx;
        float lastHit = -99f;
        /** When the delayed hit sound plays; -1 when none is pending. */
        float popAt = -1f;
        String skin;             // last dual skin seen on the item
        /**
         * Wall-clock milliseconds of the last `frame` call, read by `cleanup`.
         */
        long seenMs;
    }

    /**
     * Keyed by entity id. Unlike `EVENTS`, it has no lock.
     */
    private static final Map<Integer, St> STATES = new HashMap<>();

    /** Pending actions per entity, consumed on the next update. */
    private static final Map<Integer, String> EVENTS = new HashMap<>();

    public static void event(int entityId, String action) {
        synchronized (EVENTS) {
            // Only one action is kept per entity: a second event before the next update replaces
            // the first.
            EVENTS.put(entityId, action);
        }
    }

    /** `nanoTime` when this class loaded; `now()` counts from here. */
    private static final long EPOCH = System.nanoTime();

    private static float now() {
        // Seconds since `EPOCH`, so the value only grows and stored times never exceed it.
        return (System.nanoTime() - EPOCH) / 1e9f;
    }

    public static EchoAnimator.Frame frame(net.minecraft.world.entity.LivingEntity e, boolean firstPerson) {
        Kind k = kindOf(e.getMainHandItem());
        St st = STATES.get(e.getId());
        float now = now();

        // With no matching item, only a lingering state, such as a thrown trident's, keeps
        // rendering with its stored kind; any other state is discarded.
        if (k == null) {
            if (st == null || !st.linger) {
                STATES.remove(e.getId());
                return null;
            }
            k = st.kind;
        }
        EchoData d = k.data();
        if (d == null) return null;

        // A new or changed kind gets a fresh state, so timers and clips from the old weapon do not
        // carry over.
        if (st == null || st.kind != k) {
            st = new St();
            st.kind = k;
            st.actStart = st.start = st.stillSince = now;
            STATES.put(e.getId(), st);
        }
        st.seenMs = System.currentTimeMillis();
        // The last dual skin seen is kept so the frame's texture set stays stable, with
        // `dual_void` as the fallback.
        if (k == Kind.DUAL) {
            String sk = com.lanvanix.skills.skins.Skins.skinOf(e.getMainHandItem());
            if (sk != null && sk.startsWith("dual_")) st.skin = sk;
        }
        update(st, e, d, now);
        // `update` may have ended the linger when a clip finished, so the state is checked again
        // before drawing.
        if (kindOf(e.getMainHandItem()) == null && !st.linger) {
            STATES.remove(e.getId());
            return null;
        }

        EchoAnimator.Frame f = new EchoAnimator.Frame();
        f.data = d;
        f.set = k == Kind.DUAL ? (st.skin != null ? st.skin : "dual_void") : k.set;
        f.inWorld = true;
        f.clip = st.clip;
        f.time = now;
        // For example, 0.1 s after `actStart` gives an `act` of 0.5, and it holds at 1 from 0.2 s
        // on.
        f.act = Math.min(1f, Math.max(0f, (now - st.actStart) / ACT_FADE));
        f.full = st.full;
        // attack clips weigh the head and body more than idles do
        boolean attacking = st.mode != Mode.IDLE && st.mode != Mode.LONG;
        f.headW = attacking ? 1f : 0.6f;
        f.bodyW = attacking ? 0.55f : 0f;

        // In first person, clips prefixed `fp_` are tried first in `sample`.
        String pre = firstPerson ? "fp_" : "";
        EchoData.Pose cur = sample(d, pre, st.clip, clipTime(st, now));
        if (st.fromClip != null) {
            // For example, 0.055 s into a blend w is 0.25, which smoothstep turns into 0.15625. At
            // 0.11 s both give 0.5.
            float w = (now - st.blendStart) / BLEND;
            if (w < 1f) {
                w = Math.max(0f, w);
                w = w * w * (3f - 2f * w); // smoothstep: leave and arrive gently
                cur = d.blend(sample(d, pre, st.fromClip, st.fromT), cur, w, null);
            } else {
                // Once the blend is complete the old clip is no longer sampled.
                st.fromClip = null;
            }
        }
        f.world = d.world(cur);
        return f;
    }

    private static EchoData.Pose sample(EchoData d, String pre, String clip, float t) {
        // The fallback chain is `fp_hit`, then `hit`, then `idle`.
        EchoData.Clip c = d.clip(pre + clip);
        if (c == null) c = d.clip(clip);
        if (c == null) c = d.clip("idle");
        return d.sample(c, t, null);
    }

    private static void update(St st, net.minecraft.world.entity.LivingEntity e, EchoData d, float now) {
        // On the first update `dt` is 0, and a backwards time step also gives 0.
        float dt = st.lastNow < 0 ? 0 : Math.max(0f, now - st.lastNow);
        // A gap of a second or more skips the speed update. For example, at dt 0.05 s and 4
        // blocks/s, speed moves 40% of the way from 0, to 1.6.
        if (dt > 0 && dt < 1f) {
            double dx = e.getX() - st.lx, dz = e.getZ() - st.lz, dy = e.getY() - st.ly;
            float v = (float) (Math.sqrt(dx * dx + dz * dz) / dt);
            st.speed += (v - st.speed) * Math.min(1f, dt * 8f);
            // vertical motion in the air counts as moving too
            if (Math.abs(dy) > 0.05 && !e.onGround()) st.speed = Math.max(st.speed, 1f);
        }
        // The position is only resampled when time advanced, so a repeat call in the same instant
        // keeps the previous reference point.
        if (st.lastNow < 0 || dt > 0) {
            st.lx = e.getX();
            st.ly = e.getY();
            st.lz = e.getZ();
        }
        st.lastNow = now;

        // mounted, gliding, swimming or sleeping count as moving even without ground speed
        boolean moving = st.speed > 0.6f || e.isPassenger() || e.isFallFlying()
                || e.isSwimming() || e.isSleeping();
        boolean crouch = e.isCrouching();
        // Moving resets the stillness timer, so a long idle needs `LONG_IDLE_AFTER` seconds
        // without motion.
        if (moving) st.stillSince = now;

        String ev;
        synchronized (EVENTS) {
            // The event is taken here for every kind, although only `melee` reads it.
            ev = EVENTS.remove(e.getId());
        }

        boolean holding = kindOf(e.getMainHandItem()) == st.kind;
        // Using counts only when the item in use is the same skinned kind, so using an item in the
        // other hand does not count.
        boolean using = holding && e.isUsingItem() && kindOf(e.getUseItem()) == st.kind;
        boolean sw = e.isSwinging();
        float pr = e.getSwingAnimation(0f);
        // A swing also restarts when its progress falls by more than 0.2 while still swinging,
        // e.g. from 0.9 to 0.1.
        boolean swingStart = sw && (!st.swPrev || pr + 0.2f < st.swPrevPr);
        st.swPrev = sw;
        st.swPrevPr = pr;

        switch (st.kind) {
            case XBOW -> xbow(st, e, now, holding, using, crouch);
            case SAW, MACE, DUAL -> melee(st, d, now, ev, swingStart);
            case TRIDENT -> trident(st, d, now, using, crouch, swingStart);
            case SHOVEL -> {
                // A shovel hit is only restarted once the current hit clip has run 0.2 s.
                if (swingStart && (!st.clip.startsWith("hit") || now - st.start >= 0.2f)) {
                    hit(st, d, now);
                    st.stillSince = now;
                }
            }
        }
        // Pitch steps with `hitIdx`, which `hit` has already incremented. A `DUAL` at 5 plays 1.3
        // + 1 × 0.1 = 1.4; other kinds at 4 play 1.5 + 1 × 0.12 = 1.62.
        if (st.popAt > 0 && now >= st.popAt) {
            st.popAt = -1f;
            if (e.level() != null && st.kind == Kind.DUAL)
                e.level().playLocalSound(e.getX(), e.getY() + 1, e.getZ(),
                        net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.55f, 1.3f + st.hitIdx % 4 * 0.1f, false);
            else if (e.level() != null)
                e.level().playLocalSound(e.getX(), e.getY() + 1, e.getZ(), net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.5f + st.hitIdx % 3 * 0.12f, false);
        }

        // Stored only after the handlers, which compare it with the new value to find where use
        // starts and ends.
        st.using = using;

        // clip end
        switch (st.mode) {
            case IDLE -> {
                boolean loaded = st.kind == Kind.XBOW && st.charged;
                // Not while the crossbow is loaded. Each long idle flips `longIdx`, so `long1` and
                // `long2` alternate.
                if (!loaded && !moving && !crouch && now - st.stillSince >= LONG_IDLE_AFTER)
                    play(st, (st.longIdx++ & 1) == 0 ? st.kind.long1 : st.kind.long2, 0f, Mode.LONG, now);
            }
            case LONG, ONCE -> {
                EchoData.Clip c = d.clip(st.clip);
                // a finished clip returns to idle and ends any linger
                float t = clipTime(st, now);
                // A missing clip also counts as finished. Ending here clears `linger`, so a thrown
                // trident stops drawing on the next frame if the hand is empty.
                if (c == null || t >= c.len) {
                    st.linger = false;
                    idle(st, now);
                    st.stillSince = now;
                } else if (st.mode == Mode.LONG && (moving || crouch)) idle(st, now);
            }
            case LOOP -> {
                // charge wears out so a dropped release can't hold a pose forever
                if (st.kind.melee() && now - st.start > CHARGE_MAX) idle(st, now);
            }
            // A HOLD ends only through the kind handlers.
            case HOLD -> {}
        }

        // big attacks and long idles stay at full strength; otherwise the pose fades while moving
        boolean big = st.mode != Mode.IDLE && (st.clip.equals("ultimate")
                || st.clip.equals("charge_release") || (st.kind.melee() && st.clip.equals("charge_attack"))
                || st.clip.equals("hit4"));
        // For example, at dt 0.05 s `full` covers 30% of the gap to its target per update.
        float target = big || st.mode == Mode.LONG ? 1f : (moving || crouch ? 0f : 1f);
        st.full += (target - st.full) * Math.min(1f, dt * 6f);
    }

    private static void idle(St st, float now) {
        boolean loaded = st.kind == Kind.XBOW && st.charged;
        // A loaded crossbow returns to its `loaded` loop rather than to idle.
        play(st, loaded ? "loaded" : "idle", 0f, loaded ? Mode.LOOP : Mode.IDLE, now);
    }

    /**
     * Starts `clip` at clip time `off` in `mode`. The clip on screen is frozen at its current time
     * as the blend source, which `frame` eases out of over `BLEND` seconds.
     */
    private static void play(St st, String clip, float off, Mode mode, float now) {
        st.fromClip = st.clip;
        // Read before `mode` and `start` change, since `clipTime` depends on both.
        st.fromT = clipTime(st, now);
        st.blendStart = now;
        st.clip = clip;
        st.off = off;
        st.start = now;
        st.mode = mode;
    }

    // --- crossbow ---------------------------------------------------------

    private static void xbow(St st, net.minecraft.world.entity.LivingEntity e, float now,
            boolean holding, boolean using, boolean crouch) {
        boolean charged = holding && net.minecraft.world.item.CrossbowItem.isCharged(e.getMainHandItem());
        // Start of use: crouching at that moment chooses the ult clip.
        if (using && !st.using) {
            st.useStart = now;
            st.ult = crouch;
            play(st, st.ult ? "ultimate" : "charge_attack", 0f, Mode.HOLD, now);
        } else if (!using && st.using) {
            // 90% of the item's charge duration, converted from ticks to seconds; 25 ticks give
            // 1.125 s.
            float need = holding
                    ? net.minecraft.world.item.CrossbowItem.getChargeDuration(e.getMainHandItem(), e) / 20f * 0.9f
                    : XBOW_LOAD;
            boolean done = charged || now - st.useStart >= need;
            if (done && st.ult && crouch) {
                // held crouched, the ult is still coming: keep holding its apex
            } else if (done) play(st, "loaded", 0f, Mode.LOOP, now);
            else idle(st, now);
        } else if (st.mode == Mode.HOLD && !using && !charged && !st.charged
                && now - st.useStart > 3f) {
            // the hold ended without the bow loading: give up after a while
            idle(st, now);
        } else if (!using && st.charged && !charged && holding) {
            // The bow was loaded last update and is not now, so it fired. A held ult resumes at
            // `XBOW_ULT_SHOT`; otherwise the plain hit plays.
            boolean ult = st.mode == Mode.HOLD && st.clip.equals("ultimate");
            play(st, ult ? "ultimate" : "hit", ult ? XBOW_ULT_SHOT : 0f, Mode.ONCE, now);
            st.stillSince = now;
        } else if (st.mode == Mode.HOLD && st.clip.equals("ultimate") && !using
                && charged && !crouch) {
            // stood up while the ult was held on a loaded bow
            play(st, "loaded", 0f, Mode.LOOP, now);
        } else if (st.mode == Mode.IDLE && charged) {
            play(st, "loaded", 0f, Mode.LOOP, now); // join: already loaded
        }
        // a "loaded" pose on a bow that is not loaded falls back to idle
        else if (st.mode == Mode.LOOP && st.clip.equals("loaded") && !charged
                && !st.charged && now - st.start > 0.6f) {
            idle(st, now);
        }
        // Stored last so the next update can see the change from loaded to fired.
        st.charged = charged;
    }

    // --- trident ----------------------------------------------------------

    private static void trident(St st, EchoData d, float now, boolean using,
            boolean crouch, boolean swingStart) {
        if (using && !st.using) {
            st.useStart = now;
            // Crouching when the draw starts chooses the ult.
            st.ult = crouch;
            play(st, st.ult ? "ultimate" : "charge_attack", 0f, Mode.HOLD, now);
        } else if (!using && st.using) {
            // Released before full draw = the spear never flies: recover instead
            // of throwing a pose for a weapon that is still in hand.
            float held = now - st.useStart;
            // For example, a release after 0.3 s goes back to idle, while one after 0.6 s throws
            // and sets `linger`.
            if (held >= TRI_READY) {
                play(st, st.ult ? "ultimate" : "throw", st.ult ? TRI_ULT_RELEASE : 0f, Mode.ONCE, now);
                st.linger = true;
            } else idle(st, now);
            st.stillSince = now;
        } else if (swingStart && !using && !st.clip.equals("ultimate")) {
            hit(st, d, now);
            st.stillSince = now;
        }
    }

    /** Plays the next hit of the combo; the combo restarts after 1.5 s without a hit. */
    private static void hit(St st, EchoData d, float now) {
        if (now - st.lastHit > 1.5f) st.hitIdx = 0;
        // The combo runs `hit`, `hit2`, `hit3` and so on. At `hitIdx` 3 it asks for `hit4`, and if
        // that clip is missing it wraps to `hit`.
        String clip = st.hitIdx == 0 ? "hit" : "hit" + (st.hitIdx + 1);
        if (d.clip(clip) == null) {
            st.hitIdx = 0;
            clip = "hit";
        }
        st.hitIdx++;
        st.lastHit = now;
        play(st, clip, 0f, Mode.ONCE, now);
        // the hit sound plays a beat after the swing; the shovel has none
        if (st.kind != Kind.SHOVEL) st.popAt = now + 0.28f;
    }

    // --- scythe -----------------------------------------------------------

    private static void melee(St st, EchoData d, float now, String ev, boolean swingStart) {
        // A queued action wins over a swing for this update.
        if (ev != null) {
            switch (ev) {
                case "charge" -> play(st, "charge_attack", 0f, Mode.LOOP, now);
                case "release" -> {
                    if (d.clip("charge_release") != null) play(st, "charge_release", 0f, Mode.ONCE, now);
                    else hit(st, d, now); // no release clip: a plain hit
                }
                case "cancel" -> {
                    // A cancel only ends an active charge pose; other clips keep playing.
                    if (st.clip.equals("charge_attack")) idle(st, now);
                }
                case "ult" -> play(st, "ultimate", 0f, Mode.ONCE, now);
            }
            st.stillSince = now;
            return;
        }
        // Plain swings; a short grace window keeps a fast second swing from
        // restarting the current cut.
        boolean busy = st.clip.equals("ultimate") || st.clip.equals("charge_attack")
                || st.clip.equals("charge_release");
        if (swingStart && !busy && st.mode != Mode.HOLD) {
            // A second swing within 0.25 s of a hit starting is ignored, but it still resets the
            // stillness timer.
            boolean early = st.clip.startsWith("hit") && now - st.start < 0.25f;
            if (!early) hit(st, d, now);
            st.stillSince = now;
        }
    }

    // --- clip clock -------------------------------------------------------

    private static float clipTime(St st, float now) {
        // Outside HOLD, time runs from the clip's start plus its offset.
        if (st.mode != Mode.HOLD) return st.off + (now - st.start);
        float held = now - st.useStart;
        if (st.kind == Kind.XBOW) {
            if (!st.ult) return Math.min(held, XBOW_LOAD); // straight into the hold at full draw
            // Linear to 1.2, then swaying between 1.2 and 1.0. About 1.43 s past the apex it
            // reaches 1.0 exactly.
            return breathe(held, XBOW_ULT_HOLD, 1f);
        }
        // Trident: both holds ease forward past the full pose.
        if (st.ult) return breathe(held * 1.5f, TRI_ULT_FULL, TRI_ULT_END, true);
        return breathe(held * 0.9f, TRI_CHARGE_FULL, TRI_CHARGE_END, true);
    }

    /** Linear to {@code full}, then a gentle sine sway toward {@code hold} and back: never a
     * clamped plateau the eye catches on. */
    private static float breathe(float t, float full, float hold) {
        if (t <= full) return t;
        // `k` rises from 0 to 1 over about 1.43 s and falls back, a period of about 2.86 s.
        float k = (float) (0.5 - 0.5 * Math.cos((t - full) * 2.2));
        return full - (full - hold) * k;
    }

    /** As above, but the hold eases forward instead of bouncing back. */
    private static float breathe(float t, float full, float hold, boolean forward) {
        if (t <= full) return t;
        float k = (float) (0.5 - 0.5 * Math.cos((t - full) * 2.6));
        // `k` swings between 0 and 1, so time sways between `full` and 95% of the way to `hold`.
        // For the charge that is 0.45 to 0.8775.
        return full + (hold - full) * k * 0.95f;
    }

    /** Clips the dual-blade preview cycles through, in order. */
    private static final String[] SHOW = {"idle", "hit", "hit2", "hit3", "hit4",
            "idle_spin", "charge_release", "ultimate"};

    /**
     * Each clip gets `max(0.6, len) + 0.35` seconds, and the loop position is `now()` modulo their
     * sum. An idle of 2 s takes 2.35 s.
     */
    public static EchoAnimator.Frame preview(String skin) {
        EchoData d = Kind.DUAL.data();
        if (d == null) return null;
        float total = 0;
        for (String c : SHOW) {
            EchoData.Clip cl = d.clip(c);
            total += cl == null ? 0 : Math.max(0.6f, cl.len) + 0.35f;
        }
        // With none of the listed clips present there is nothing to cycle.
        if (total <= 0) return null;
        float t = now() % total;

        String clip = "idle";
        for (String c : SHOW) {
            EchoData.Clip cl = d.clip(c);
            if (cl == null) continue;
            float span = Math.max(0.6f, cl.len) + 0.35f;
            if (t < span) {
                clip = c;
                // Time past the clip's end holds its last pose for the rest of the span.
                t = Math.min(t, cl.len);
                break;
            }
            t -= span;
        }
        EchoAnimator.Frame f = new EchoAnimator.Frame();
        f.data = d;
        f.set = skin;
        f.inWorld = true;
        f.clip = clip;
        f.time = now();
        f.act = 1f;
        f.full = 1f;
        f.headW = 1f;
        f.bodyW = 0.55f;
        // Always sampled from the third-person clips, with no `fp_` prefix.
        f.world = d.world(sample(d, "", clip, t));
        return f;
    }

    public static void cleanup() {
        // Removes states whose last `frame` call was more than 5000 ms ago.
        long cut = System.currentTimeMillis() - 5000;
        Iterator<St> it = STATES.values().iterator();
        while (it.hasNext()) if (it.next().seenMs < cut) it.remove();
    }
}
