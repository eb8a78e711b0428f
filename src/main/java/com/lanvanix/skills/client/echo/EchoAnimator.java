/*
 * Drives a looping preview of the Echo Warden set. pin chooses one clip or the whole REEL, and
 * preview, called once per frame, advances the timeline and returns a Frame of bone world
 * matrices. The static fields cur, curStart, gap and reelIdx hold the current beat. switchTo
 * snapshots the pose on screen into from, so poseAt can ease into the new clip over BLEND seconds.
 * Time comes from now, which reads zero on its first call.
 */
package com.lanvanix.skills.client.echo;

import org.joml.Matrix4f;

/**
 * Preview animator — keyframe timeline only. {@code pin(clip)} jumps to a single beat
 * ({@code idle/hit/charge_attack/ultimate}); {@code pin(null)} cycles the whole reel.
 */
public final class EchoAnimator {
    public static boolean previewActive;

    private EchoAnimator() {}

    // ---- Preview reel — one beat per keyframe clip ------------------
    private static final String[] REEL = {
            "idle", "hit", "hit", "charge_attack", "idle", "ultimate",
            "idle", "idle_spin", "idle", "idle_float"};
    /**
     * Crossfade length in seconds from the snapshot to a new clip; poseAt divides by it, so it
     * must stay above zero.
     */
    private static final float BLEND = 0.22f;
    /** Hold-pose between beats, in seconds. */
    private static final float GAP = 1f;

    // ---- state ------------------------------------------------------
    /** Pinned beat, or {@code null} to cycle the whole reel. */
    private static String pinned = null;
    private static int reelIdx = 0;
    /** True while in the brief idle pose between two beats. */
    private static boolean gap = false;
    private static EchoData.Clip cur;
    private static float curStart;
    private static float blendStart = -99f;
    private static EchoData.Pose from;
    private static long t0;

    /** Jump to a beat ("hit", "idle", ...) or {@code null} to cycle the reel. */
    public static void pin(String clip) {
        pinned = clip;
        EchoData d = EchoData.get();
        // Without a loaded set only the pin is stored; preview reads pinned when it first creates
        // cur.
        if (d == null) return;
        float now = now();
        if (clip == null) { reelIdx = 0; clip = REEL[reelIdx]; }
        gap = false;
        switchTo(d, d.clip(clip), now);
    }

    public static String pinned() { return pinned; }
    public static String playing() { return cur == null ? "idle" : cur.name; }

    private static float now() {
        if (t0 == 0) t0 = System.nanoTime();
        return (System.nanoTime() - t0) / 1e9f;
    }

    // ---- Frame holds a sampled pose + the set's bone 4x4s -----------
    public static final class Frame {
        public EchoData data;
        public Matrix4f[] world;
        public String clip;
        public float time;
        public boolean inWorld;   // with k set, the body subtree is drawn with k applied
        public float full = 1f, act = 1f;
        public float headW = 0f, bodyW = 0f;
        public Matrix4f k;
        public String set;   // non-null routes drawing to CupidRender.submit
    }

    /** Advance the reel and return a sampled pose, or null if the set failed. */
    public static Frame preview() {
        EchoData d = EchoData.get();
        if (d == null) return null;
        float now = now();
        if (cur == null) {
            cur = d.clip(pinned == null ? REEL[reelIdx] : pinned);
            if (cur == null) return null;
            curStart = now;
        }

        float t = now - curStart;
        float len = gap ? GAP : cur.len;
        // Beat end. A pinned non-idle clip alternates with GAP seconds of idle: pin("hit") plays
        // hit for its len, then idle for 1 s with gap set, then hit again. A pinned "idle" simply
        // restarts. Unpinned, reelIdx steps modulo 10, so "idle_float" wraps back to "idle".
        if (t >= len) {
            String next;
            if (pinned != null) {
                boolean idlePin = pinned.equals("idle");
                if (idlePin || gap) { next = pinned; gap = false; }
                else { gap = true; next = "idle"; }
            } else {
                reelIdx = (reelIdx + 1) % REEL.length;
                next = REEL[reelIdx];
            }
            EchoData.Clip c = d.clip(next);
            // An unknown clip leaves cur playing and only restarts its timer, so the beat repeats
            // rather than meeting t >= len again on every frame.
            if (c != null) switchTo(d, c, now); else curStart = now;
        }

        Frame f = new Frame();
        f.data = d;
        f.clip = cur.name;
        f.time = now;
        f.world = d.world(poseAt(d, now));
        return f;
    }

    private static void switchTo(EchoData d, EchoData.Clip c, float now) {
        if (c == null) return;
        // Snapshot before replacing cur, so the blend starts from what was on screen, even a pose
        // that was itself mid-blend.
        if (cur != null) from = poseAt(d, now);  // snapshot displayed pose
        blendStart = now;
        cur = c;
        curStart = now;
    }

    /** Current pose — the just-started clip eased over BLEND from the snapshot. */
    private static EchoData.Pose poseAt(EchoData d, float now) {
        EchoData.Pose p = d.sample(cur, now - curStart, null);
        if (from == null) return p;
        // Example: 0.11 s after a switch w = 0.5 and smoothstep keeps it at 0.5. At 0.22 s w
        // reaches 1, so from is cleared and later frames skip blending.
        float w = (now - blendStart) / BLEND;
        if (w >= 1f) { from = null; return p; }
        w = Math.max(0f, w);
        w = w * w * (3f - 2f * w);   // smoothstep ease — no pop at the seam
        return d.blend(from, p, w, null);
    }
}
