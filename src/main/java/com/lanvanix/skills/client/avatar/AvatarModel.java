/*
 * Builds a skinned player avatar from a JSON description and poses it each frame. The constructor
 * flattens bones into parallel arrays: parent, attached part, pivot, rest rotation and physics
 * flag. It also groups cubes into six per-part lists. A caller keeps one Sim per player and feeds
 * Motion samples to step, which springs each physics bone's pitch and roll toward targets built
 * from velocity, falling, yaw rate and walk swing. world then turns rest rotations plus those
 * offsets into parent-first matrices. skip and look adjust visibility and matrices for blinks and
 * eye darts, whose timing comes from stateless functions of the clock and a seed.
 */
package com.lanvanix.skills.client.avatar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.client.scythe.ScytheData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A custom player model parsed from JSON: bones, cubes grouped by attached limb, and the texture.
 * <p>
 * Each bone records {@code origin} + {@code rest}, and its matrix is built as
 * {@code world(parent) · T(origin) · Rz·Ry·Rx(rest) · T(-origin)}.
 * <p>
 * It is split into TWO layers:
 * <ul>
 *   <li>{@link AvatarModel} — static, built once. {@code origin} (the bone pivot), {@code rest} (fixed
 *       rotation) and the cubes grouped by attached limb.</li>
 *   <li>{@link Sim} — per-player spring state. One spring per physics bone: an angle (degrees) and a
 *       velocity (deg/s), integrated with damped springs plus a small idle wiggle.</li>
 * </ul>
 * Bones carry a physics flag {@code ph}: swaying parts (hair, ribbons, tails) vs rigid parts.
 */
public final class AvatarModel {

    /**
     * Index order defines the part numbers used by attach, cubes and has(int). An unknown attach
     * name in the JSON maps to index 0, the head.
     */
    public static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
    /**
     * The position in this array is the direction index passed to ScytheData.Face, so reordering
     * it changes which face each JSON entry becomes.
     */
    private static final String[] DIRS = {"north", "south", "east", "west", "up", "down"};
    /**
     * Degree-to-radian factor, applied to body yaw in step and to the summed rotations in world.
     */
    private static final float DEG = 0.017453292F;

    public final float tw, th;
    /** The exported texture PNG bytes. */
    public final byte[] png;
    /** Cubes grouped by the PART they visually attach to (0=head,1=body,2=r_arm,3=l_arm,4=r_leg,5=l_leg). */
    final List<ScytheData.Cube>[] cubes = new List[PARTS.length];

    // Bone arrays, all length N. Static after load.
    final String[] names;
    final int[] parent;          // parent bone index, -1 root
    final int[] attach;          // which part this bone visually attaches to
    /**
     * Only physics ancestors count. A physics bone under a rigid bone under a physics root gets
     * depth 1.
     */
    final int[] depth;           // physics bones above this one (0 = root) -> follow strength
    final float[][] origin;      // bone pivot (the bone's `o`)
    final float[][] rest;        // fixed rest rotation degrees (the bone's `r`)
    final boolean[] phys;        // sway (ponytail) vs rigid (clothing)
    /**
     * Slots are handed out in bone order. With ph flags false, true, true the slots are -1, 0, 1
     * and physCount is 2.
     */
    final int[] physIndex;       // slot in the Sim arrays for physics bones, else -1

    /** Blink part: a "Blink" bone in this bone's ancestry (or the bone itself). */
    final boolean[] blinkBone;
    /** Look part: an "Iris"/"Look" bone in this bone's ancestry (or the bone itself). */
    final boolean[] irisBone;
    /** Bones hidden while the eye is open: the Blink bones. */
    final boolean[] hideWhileOpen;
    /**
     * Gates skip, so models with no blink bones never hide anything.
     */
    final boolean hasBlink;
    final boolean hasIris;
    final int physCount; // number of physics slots

    @SuppressWarnings("unchecked")
    AvatarModel(JsonObject o) {
        // A missing required key makes get return null and the call throw, so a malformed model
        // fails construction instead of loading partially.
        tw = o.get("tw").getAsFloat();
        th = o.get("th").getAsFloat();
        png = Base64.getDecoder().decode(o.get("tex").getAsString());

        JsonArray bones = o.getAsJsonArray("bones");
        int n = bones.size();
        names = new String[n]; parent = new int[n]; attach = new int[n]; depth = new int[n];
        origin = new float[n][]; rest = new float[n][]; phys = new boolean[n]; physIndex = new int[n];
        int pc = 0;
        for (int i = 0; i < n; i++) {
            JsonObject b = bones.get(i).getAsJsonObject();
            names[i] = b.get("n").getAsString();
            parent[i] = b.get("p").getAsInt();
            // This keeps every parent index strictly below its child. world can then read an
            // already built parent matrix, and the ancestor walks below always terminate.
            if (parent[i] >= i) parent[i] = -1; // guard: bones stored parent-before-child, so a parent must come earlier
            // indexOf gives -1 for an unrecognised name, and max turns that into 0, attaching such
            // bones to the head.
            attach[i] = Math.max(0, Arrays.asList(PARTS).indexOf(b.get("a").getAsString()));
            origin[i] = vec(b.getAsJsonArray("o"));
            rest[i] = vec(b.getAsJsonArray("r"));
            phys[i] = b.get("ph").getAsBoolean();
            physIndex[i] = phys[i] ? pc++ : -1;
            // Physics-bone ancestors above me (root counts as 0).
            int d = 0;
            // The walk starts at the parent, so the bone's own flag is not counted. A physics
            // strand under a physics root gets depth 1.
            for (int p = parent[i]; p >= 0; p = parent[p]) if (phys[p]) d++;
            depth[i] = d;
        }
        physCount = pc;
        // Blink/Look parts: a bone is a blink bone if IT or ANY ANCESTOR is named Blink; iris likewise (Iris or Look).
        blinkBone = new boolean[n]; irisBone = new boolean[n]; hideWhileOpen = new boolean[n];
        boolean hb = false, hi = false;
        for (int i = 0; i < n; i++) {
            String nm = names[i].toLowerCase(Locale.ROOT);
            // The walk starts at the bone itself and matches names by case-insensitive substring.
            // A bone whose name contains "blink" marks itself and every descendant.
            for (int p = i; p >= 0; p = parent[p]) {
                String pn = names[p].toLowerCase(Locale.ROOT);
                if (pn.contains("blink")) blinkBone[i] = true;
                if (pn.contains("iris") || pn.contains("look")) irisBone[i] = true;
            }
            hb |= blinkBone[i]; hi |= irisBone[i] && !nm.isEmpty();
        }
        hasBlink = hb; hasIris = hi;
        // hideWhileOpen is a separate copy of blinkBone, and it is the array that skip hands out.
        System.arraycopy(blinkBone, 0, hideWhileOpen, 0, n);
        for (int k = 0; k < PARTS.length; k++) cubes[k] = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("cubes")) {
            JsonObject c = e.getAsJsonObject();
            int bone = c.get("b").getAsInt();
            if (bone < 0 || bone >= n) continue; // drop cubes pointing at a missing bone
            List<ScytheData.Face> faces = new ArrayList<>();
            JsonObject fc = c.getAsJsonObject("fc");
            for (int d = 0; d < DIRS.length; d++) {
                if (!fc.has(DIRS[d])) continue;
                JsonArray a = fc.getAsJsonArray(DIRS[d]);
                // Each face reads four floats plus an optional fifth integer that defaults to 0. A
                // direction absent from fc produces no face.
                faces.add(new ScytheData.Face(d, a.get(0).getAsFloat(), a.get(1).getAsFloat(),
                        a.get(2).getAsFloat(), a.get(3).getAsFloat(), a.size() > 4 ? a.get(4).getAsInt() : 0));
            }
            // The cube goes into the list of the part its bone attaches to, so one part's list can
            // hold cubes from many bones.
            cubes[attach[bone]].add(new ScytheData.Cube(bone, vec(c.getAsJsonArray("f")), vec(c.getAsJsonArray("t")),
                    vec(c.getAsJsonArray("o")), vec(c.getAsJsonArray("r")), faces));
        }
    }

    /**
     * Reads exactly the first three elements. A shorter array throws, and extra elements are
     * ignored.
     */
    private static float[] vec(JsonArray a) { return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()}; }

    /**
     * part must be 0 to 5, since other values throw from the array access.
     */
    public boolean has(int part) { return !cubes[part].isEmpty(); }
    public List<ScytheData.Cube> cubes(int part) { return cubes[part]; }

    /**
     * Per-player spring state. We track the player's entity velocity and let springs drag each physics bone
     * behind it, plus a slow looping idle wiggle so a stationary character stays alive. {@link #ax} is the
     * pitch offset, {@link #az} the roll offset.
     */
    public static final class Sim {
        /**
         * These start empty, so the first step call always sees a length mismatch and allocates
         * physCount slots.
         */
        float[] ax = new float[0], az = new float[0];   // pitch / roll (degrees)
        float[] vx = new float[0], vz = new float[0];   // their velocities (deg/s)
        double lx, ly, lz;                // last tracked entity position
        /**
         * A negative lastT marks an untracked sim. In that state step only re-anchors position and
         * yaw.
         */
        float lastT = -1f, lastYaw;
        float fwd, side, vy, yawRate;     // smoothed driving-force signals (motion axes, yaw rate)
        /**
         * Wall-clock milliseconds of the latest step call, written even when step returns early.
         */
        long seen;                        // ms of last step
    }

    /**
     * The entity motion sampled for one update, used to drive the physics.
     */
    public record Motion(double x, double y, double z,     // entity position (anchor for the physics)
                         float time,                        // animation clock, seconds
                         float bodyYaw,                     // entity body yaw, for local-space forces + spin
                         float headPitch,                   // head pitch, degrees
                         float walkPos, float walkSpeed,    // limb swing clock + amplitude
                         boolean crouch) {}

    /**
     * Advance the spring sim to the given animation time. Drives every physics bone from the player's
     * entity motion (so hair/ribbons/tails lag behind the body), then adds a small looping idle wiggle.
     */
    public void step(Sim s, Motion m) {
        if (s.ax.length != physCount) {            // size changed (model swapped): reset all springs
            s.ax = new float[physCount]; s.az = new float[physCount];
            s.vx = new float[physCount]; s.vz = new float[physCount];
            // A negative lastT makes this call only re-anchor, so stale positions from before the
            // swap never become a velocity spike.
            s.lastT = -1f;
        }
        s.seen = System.currentTimeMillis();
        float t = m.time();
        // With lastT 10.0, t 9.6 continues. t 9.4 (a rewind of more than 0.5 s) or t 11.2 (a gap
        // of more than 1 s) re-anchors, so teleports and clock jumps never become huge velocities.
        if (s.lastT < 0f || t < s.lastT - 0.5f || t - s.lastT > 1.0f) {   // first use, rewind or big gap -> re-track
            s.lastT = t; s.lx = m.x(); s.ly = m.y(); s.lz = m.z(); s.lastYaw = m.bodyYaw();
            return;
        }
        float dt = t - s.lastT;
        // This also guards the divisions by dt that follow.
        if (dt <= 1.0e-4f) return;                 // no time has passed -> no-op
        s.lastT = t;

        // Entity velocity (blocks/s), and forward/side components in the entity's local frame:
        // fwd = vel·(-sinY, cosY), side = vel·(-cosY, -sinY).
        double dx = (m.x() - s.lx) / dt, dy = (m.y() - s.ly) / dt, dz = (m.z() - s.lz) / dt;
        s.lx = m.x(); s.ly = m.y(); s.lz = m.z();
        float yaw = m.bodyYaw() * DEG;
        // Example: yaw 0 while moving +z at 4 blocks/s gives fwd 4 and side 0.
        float fwd = (float) (dx * -Mth.sin(yaw) + dz * Mth.cos(yaw));
        float side = (float) (dx * -Mth.cos(yaw) + dz * -Mth.sin(yaw));
        // wrapDegrees folds the change into about -180 to 180, so turning from 359 to 1 reads as
        // +2 degrees, not -358.
        float dyaw = Mth.wrapDegrees(m.bodyYaw() - s.lastYaw) / dt;   // deg/s
        s.lastYaw = m.bodyYaw();

        // A light one-pole on the driving force keeps small jitters from shaking the hair; the springs then do
        // the overshoot/damping.
        float k = Math.min(1f, dt * 12f);
        // k is dt*12 capped at 1. At dt 0.0167 it is about 0.2, so each signal moves a fifth of
        // the way to its clamped target. At dt 1/12 s or more the raw value is taken with no
        // smoothing.
        s.fwd += (Mth.clamp(fwd, -12f, 12f) - s.fwd) * k;
        s.side += (Mth.clamp(side, -12f, 12f) - s.side) * k;
        s.vy += ((float) Mth.clamp(dy, -30.0, 30.0) - s.vy) * k;
        s.yawRate += (Mth.clamp(dyaw, -720f, 720f) - s.yawRate) * k;

        // The springs lag OPPOSITE the motion: walking forward -> bends back, strafe -> swings to the side,
        // turning -> trails outward, vertical motion -> drag follows. Idle adds the always-alive wiggle on top.
        float baseX = -s.fwd * 4.5f                              // forward -> back
                - Math.max(0f, -s.vy) * 4.0f                     // falling -> hair streams up
                + Math.max(0f, s.vy) * 1.5f                      // rising -> flops down
                + Mth.sin(m.walkPos() * 0.6662f * 2f) * m.walkSpeed() * 4f;  // walking bob
        float baseZ = -s.side * 4.5f                             // strafing -> swing out
                - s.yawRate * 0.06f;                             // turning (deg/s) -> trails out
        if (m.crouch()) baseX -= 6f;                             // sneaking -> folds forward

        // Sub-step the springs at a fixed interval so the lag is the same at any frame rate (a single Euler
        // step at a big dt overshoots). Target is constant across the step. Capped for pathological dt.
        int steps = Math.max(1, Math.min(8, (int) Math.ceil(dt / (1f / 90f))));
        // Example: dt 0.05 gives ceil(4.5) = 5 substeps of 0.01 s. Above 8/90 s the count stays at
        // 8, so each substep grows with dt.
        float h = dt / steps;
        for (int i = 0; i < names.length; i++) {
            int pi = physIndex[i];
            if (pi < 0) continue;
            int d = depth[i];                              // 0 = root response, deeper = smaller
            // Every non-root physics bone gets 35% of the motion-driven target, whatever its
            // depth. Greater depth only changes stiffness.
            float scale = d == 0 ? 1f : 0.35f;
            // The phase is offset by bone index so neighbouring bones don't wiggle in unison. The
            // amplitude is ±1.6 degrees.
            float idleX = Mth.sin(t * 2.1f + i * 0.9f) * 1.6f;        // idle wiggle, looping
            float idleZ = Mth.sin(t * 1.6f + i * 1.3f) * 1.6f;
            float tx = baseX * scale + idleX;
            float tz = baseZ * scale + idleZ;
            // A root physics bone on the head also follows the head pitch.
            if (attach[i] == 0 && d == 0) tx += m.headPitch() * 0.8f;
            // Targets are capped at ±75 degrees. The final ±85 clamp leaves room for spring
            // overshoot.
            tx = Mth.clamp(tx, -75f, 75f); tz = Mth.clamp(tz, -75f, 75f);

            // Stiffness falls off with the physics-ancestor depth so secondary bones trail the roots naturally.
            float stiff = 110f / (1f + 0.7f * d);          // spring constant (angle-deg -> accel)
            // Example: depth 0 gives stiff 110 and damp about 6.29. Depth 1 gives stiff about 64.7
            // and damp about 4.83.
            float damp = 2f * Mth.sqrt(stiff) * 0.3f;      // ~0.3 damping ratio: bouncy enough to feel alive
            for (int n = 0; n < steps; n++) {
                // Velocity is updated first, and the angle then advances with the new velocity.
                // The target stays fixed for all substeps.
                s.vx[pi] += (stiff * (tx - s.ax[pi]) - damp * s.vx[pi]) * h;
                s.vz[pi] += (stiff * (tz - s.az[pi]) - damp * s.vz[pi]) * h;
                s.ax[pi] += s.vx[pi] * h;
                s.az[pi] += s.vz[pi] * h;
            }
            // Hard safety net so a spring can never fling a strand out of shape.
            s.ax[pi] = Mth.clamp(s.ax[pi], -85f, 85f);
            // Only the angle is clamped. Velocity is kept, so a clamped spring keeps pushing until
            // damping and the target pull it back.
            s.az[pi] = Mth.clamp(s.az[pi], -85f, 85f);
        }
    }

    /** Deterministic per-index pseudo-random in [0,1): a no-state "rng" keyed by an event index + seed, so every
     *  client computes the same blink/glance timing from the animation clock alone. */
    private static float rnd(int k, int seed) {
        // Index and seed are mixed by multiply, xor and shift. The low 24 bits divided by 2^24
        // give a float in [0,1).
        int h = k * 0x27d4eb2d ^ seed * 0x165667b1;
        h ^= h >>> 15; h *= 0x85ebca6b; h ^= h >>> 13;
        return (h & 0xffffff) / 16777216f;
    }

    /**
     * Deterministic blinks: one blink per 4 s slot at a jittered start, sometimes followed by a short
     * second blink. No state.
     */
    public static boolean blinking(float t, int seed) {
        // Example: t 9.0 gives k 2. Slot 2 starts somewhere in [8.0, 11.2), and the eye counts as
        // closed for 0.13 s after that start. The previous slot is checked as well.
        int k = (int) Math.floor(t / 4f);
        for (int j = k - 1; j <= k; j++) {
            float start = j * 4f + rnd(j, seed) * 3.2f;   // one event per 4 s slot with per-event jitter
            float d = t - start;
            if (d >= 0f && d < 0.13f) return true;                        // main blink: quick close-open
            // occasional double blink: a short second pulse 0.26-0.38 s after the first (p ~= 0.22)
            if (rnd(j * 31 + 7, seed) < 0.22f && d >= 0.26f && d < 0.38f) return true;
        }
        return false;
    }

    /** Deterministic eye-dart offset in iris pixels in [-1,+1]: small glances with a quick eased move. No state. */
    public static float glance(float t, int seed) {
        float len = 2.4f;                       // a new target every 2.4 s
        int k = (int) Math.floor(t / len);
        // This blends from the previous slot's target to the current one. Example: t 5.0 gives k 2
        // and f = 0.2/0.22 ≈ 0.91, which smoothstep turns into about 0.98, so the eye is almost at
        // target(2).
        float a = target(k - 1, seed), b = target(k, seed);
        float f = Mth.clamp((t - k * len) / 0.22f, 0f, 1f);   // quick saccade, hold the rest of the interval
        f = f * f * (3f - 2f * f);              // smoothstep ease (no snap)
        return a + (b - a) * f;
    }

    /** Eye-dart target: mostly centre, with small left/right glances a minority of the time. */
    private static float target(int k, int seed) {
        float r = rnd(k * 13 + 5, seed);
        // The returned value is always exactly -1, 0 or +1, so look receives whole steps scaled by
        // the caller.
        return r < 0.55f ? 0f : (r < 0.775f ? -1f : 1f);   // 55% centre, 22.5% left, 22.5% right
    }

    /** Bones to SKIP this frame: while the eye is OPEN hide the Blink bones. Null for models without a Blink
     *  part or while blinking. */
    public boolean[] skip(boolean blink) {
        // The field itself is returned, so changing its contents changes visibility on every later
        // frame.
        return hasBlink && !blink ? hideWhileOpen : null;
    }

    /** Apply the eye-look darting onto iris bones' world matrices in place (called after {@link #world}): shift
     *  them in X. */
    public void look(Matrix4f[] world, float px) {
        // A px of exactly 0 leaves iris matrices as world built them.
        if (!hasIris || px == 0f) return;
        // irisBone is indexed by world's length, so the array must come from this model's world().
        // Each iris matrix is replaced by a translated copy. The shift is appended after the bone
        // transform, so it acts in the bone's local frame.
        for (int i = 0; i < world.length; i++)
            if (irisBone[i]) world[i] = new Matrix4f(world[i]).translate(px, 0f, 0f);
    }

    /**
     * World matrix per bone for one frame. The bone transform is composed as
     * {@code world(parent) · T(origin) · Rz·Ry·Rx(rest + nudge) · T(-origin)} — rotating about the bone's own
     * {@code origin}. Physics bones add their spring {@code ax/az} nudge (degrees) from the Sim.
     */
    public Matrix4f[] world(Sim s) {
        int n = names.length;
        Matrix4f[] w = new Matrix4f[n];
        // One quaternion is reused for every bone, since rotate reads its value into the matrix.
        Quaternionf q = new Quaternionf();
        for (int i = 0; i < n; i++) {
            // The constructor puts parents before children, so w[parent] is already built. Copying
            // it leaves the parent's matrix untouched.
            Matrix4f m = parent[i] >= 0 ? new Matrix4f(w[parent[i]]) : new Matrix4f();
            // Add the physics nudge in degrees, then convert to radians once.
            float rx = rest[i][0], ry = rest[i][1], rz = rest[i][2];
            int pi = physIndex[i];
            // A null Sim, or one that step has not sized for this model, gives the plain rest
            // pose. Only pitch and roll get spring offsets, and yaw always stays at rest.
            if (s != null && pi >= 0 && pi < s.ax.length) { rx += s.ax[pi]; rz += s.az[pi]; }
            float[] o = origin[i];
            m.translate(o[0], o[1], o[2]);                                                   // pivot (bone o)
            m.rotate(q.rotationZYX(rz * DEG, ry * DEG, rx * DEG));                           // R(rest + nudge)
            m.translate(-o[0], -o[1], -o[2]);                                                // back from pivot
            w[i] = m;
        }
        return w;
    }
}
