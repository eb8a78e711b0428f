/*
 * Runs a client-side scythe animation state machine for each entity. Each render call to update
 * resolves the skin and cons, finds or rebuilds the entity's St record, consumes any queued event,
 * and picks the next clip: hold, a four-hit combo, the sit sequence, charge or ult. It then
 * samples and blends poses into bone matrices. switchTo always captures the currently visible
 * blended pose as the transition source, so a switch made mid-blend does not pop. Per-entity state
 * lives in the static STATES map, while EVENTS is guarded by its own monitor; trails and particles
 * are derived afterwards from the same blended pose timeline.
 */
package com.lanvanix.skills.client.scythe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix4f;

/**
 * Mesin animasi scythe per entitas: memilih klip (pegang, tebas, duduk, charge, ult), memadukan
 * transisinya, lalu menghasilkan matriks tiap bone, lintasan tebasan, dan partikel aura.
 *
 * Pada entitas sungguhan (update tanpa preview) partikel aura ditembakkan ke ruang dunia lewat
 * bone scythe_arah, sehingga partikel mengikuti bilah sesuai animasinya.
 */
public final class ScytheAnimator {
    /**
     * Seconds of standing still in the pegang clip before the sit sequence (duduk_naik) starts.
     */
    private static final float SIT_AFTER = 7.0f;
    /**
     * Seconds after a hit clip ends during which a new swing continues the combo instead of
     * restarting at hit_1.
     */
    private static final float COMBO_GAP = 0.6f;
    /**
     * Seconds for the act value to smoothstep from 0 to 1.
     */
    private static final float ACT_FADE = 0.2f;
    /**
     * A charge clip returns to pegang after this many seconds even if no release or cancel event
     * arrives.
     */
    private static final float CHARGE_MAX = 6.0f;
    /**
     * Spacing of trail samples in seconds (1/60); with 11 samples the trail looks back 10/60 ≈
     * 0.167 s.
     */
    public static final float TRAIL_STEP = 0.016666668f;
    public static final int TRAIL_SAMPLES = 11;

    private ScytheAnimator() {
    }

    /** Hasil per-frame: matriks tiap bone (world) + lintasan + skin/warna/cons. */
    public static final class Frame {
        public ScytheData data;
        public Matrix4f[] world;
        /** Kebutuhan ikat: pegang = 0, klip lain = 1. */
        public float full;
        /** 0..1 seberapa "senjata terpegang" (fade masuk). */
        public float act;
        /** Payload lintasan tebasan; null = tak ada. */
        public float[] trail;
        public org.joml.Matrix4f k;
        public String skin;
        public String color;
        public int cons;
        /**
         * Monotonic clip clock in seconds that was used to build this frame.
         */
        public float time;
    }

    /** --- state mesin per entitas --- */
    private static final class St {
        String color;
        int cons;
        /**
         * Active clip, and the time in seconds at which it started; clip-local time is now minus
         * curStart.
         */
        ScytheData.Clip cur;
        float curStart;
        /**
         * Blended pose captured at the last switch; it is the source that blends into the new clip
         * over blendDur seconds.
         */
        ScytheData.Pose from;
        float blendStart;
        float blendDur;
        /**
         * Bind weight (full) reached at the moment of the last switch, interpolated toward
         * fullOf(cur).
         */
        float fromFull;
        /**
         * Index of the last combo hit (0..3); starting at -1 makes the first continued combo step
         * land on hit_1.
         */
        int hitIdx = -1;
        /**
         * Far in the past, so a fresh state never falls inside COMBO_GAP.
         */
        float hitEnd = -99f;
        /**
         * A swing that was detected but not yet started because the current hit has not reached
         * its interrupt point.
         */
        boolean queued;
        /**
         * swingAnimation from the previous frame, used to detect a new swing.
         */
        float lastSwing;
        float stillSince;
        double lx, ly, lz;
        /**
         * Last clock value seen, used for monotonic time and for detecting a clock reset.
         */
        float lastNow = -1f;
        boolean moving;
        float actStart;
        /** state aura partikel (mode entitas): akumulator per-entitas + detik terakhir. */
        float partAcc;
        float lastPart;
        /**
         * Wall-clock milliseconds of the last update; cleanup drops entries older than 30 s.
         */
        long seenMs;
    }

    /**
     * Keys are entity ids, or -1_000_000 - id for previews, so a preview never shares state with
     * the live entity.
     */
    private static final java.util.Map<Integer, St> STATES = new java.util.HashMap<>();
    /**
     * Holds only the latest pending action per entity; a newer event overwrites one that has not
     * been consumed yet.
     */
    private static final java.util.Map<Integer, String> EVENTS = new java.util.HashMap<>();

    /** Antrekan event animasi (charge/release/cancel/ult) untuk entitas ini. */
    public static void event(int entityId, String action) {
        synchronized (EVENTS) {
            EVENTS.put(entityId, action);
        }
    }

    /** Skin scythe yang dipegang entitas ini (di tangan utama), null kalau bukan scythe_*. */
    public static String scytheOf(LivingEntity e) {
        String s = com.lanvanix.skills.skins.Skins.skinOf(e.getMainHandItem());
        return s != null && s.startsWith("scythe_") ? s : null;
    }

    public static boolean holdsScythe(LivingEntity e) {
        return scytheOf(e) != null;
    }

    /** Tanda konstelasi (data CUSTOM di ItemStack), 0..6. */
    public static final String CONS_KEY = "lanvanix_cons";

    public static int consOf(net.minecraft.world.item.ItemStack s) {
        if (s == null || s.isEmpty()) return 0;
        var cd = s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return 0;
        // A missing key reads as 0, and out-of-range values are clamped, e.g. 9 becomes 6.
        return Math.max(0, Math.min(6, cd.copyTag().getIntOr(CONS_KEY, 0)));
    }

    private static boolean isHit(ScytheData.Clip c) {
        return c != null && c.kind.startsWith("hit_");
    }

    /** Kebutuhan ikat per klip: pegang = 0, klip lain = 1. */
    private static float fullOf(ScytheData.Clip c) {
        return c != null && c.kind.equals("pegang") ? 0f : 1f;
    }

    // Varian klip sendiri dipakai mulai cons 3 (void: mulai cons 6); di bawahnya memakai varian b_.
    private static String prefix(String color, int cons) {
        // For example, void at cons 4 gets "b_" while frost at cons 4 gets "".
        boolean own = "void".equals(color) ? cons >= 6 : cons >= 3;
        return own ? "" : "b_";
    }

    private static ScytheData.Clip clip(ScytheData d, St st, String name) {
        if (name.equals("ult")) return d.clip("", "ult"); // ult tidak punya varian b_
        return d.clip(prefix(st.color, st.cons), name);
    }

    /**
     * Live-entity path: skin and cons come from the main-hand item, and events and particles are
     * enabled.
     */
    public static Frame update(Avatar e, AvatarRenderState s) {
        return update(e, s, null, false);
    }

    /**
     * @param forcedSkin non-null = pakai skin ini (kosong = tanpa skin) dengan cons dari ClientGacha;
     * null = skin dan cons dari item di tangan utama.
     * @param preview true = state terpisah (kunci negatif), tanpa event dan partikel.
     */
    public static Frame update(Avatar e, AvatarRenderState s, String forcedSkin, boolean preview) {
        String skin = forcedSkin != null
                ? (forcedSkin.isEmpty() ? null : forcedSkin)
                : scytheOf(e);
        // Guarantees the "scythe_" prefix, which the substring(7) below relies on.
        if (skin != null && !skin.startsWith("scythe_")) skin = null;
        int key = preview ? -1_000_000 - s.id : s.id;
        // Hanya pemain bertangan utama kanan yang berdiri atau jongkok.
        boolean eligible = skin != null && e.getMainArm() == HumanoidArm.RIGHT
                && !s.isFallFlying && !s.isVisuallySwimming && !s.isPassenger
                && !e.isSleeping() && !e.isAutoSpinAttack() && !s.isSpectator && !s.isInvisible
                && (s.pose == Pose.STANDING || s.pose == Pose.CROUCHING);
        // Dropping the state makes the next eligible frame restart from pegang with a fresh
        // fade-in.
        if (!eligible) {
            STATES.remove(key);
            return null;
        }
        // "scythe_" has 7 characters, so "scythe_frost" gives "frost".
        String color = skin.substring(7);
        int cons = forcedSkin != null
                ? com.lanvanix.skills.client.gacha.ClientGacha.CONS
                        .getOrDefault("sword:" + skin, 0)
                : consOf(e.getMainHandItem());
        ScytheData d = ScytheData.get(color);
        if (d == null) return null;

        // ageInTicks counts at 20 per second, so 130 ticks gives 6.5 s.
        float now = s.ageInTicks / 20f; // detik
        St st = STATES.get(key);
        // Rebuilds when there is no state, the clock jumped back more than 1 s, the color changed,
        // or cons crossed the variant threshold so the clip set changes.
        if (st == null || now + 1f < st.lastNow || !color.equals(st.color)
                || !prefix(color, cons).equals(prefix(st.color, st.cons))) {
            St old = st; // bawa actStart agar fade masuk tidak diulang
            st = new St();
            st.color = color;
            st.cons = cons;
            st.cur = clip(d, st, "pegang");
            if (st.cur == null) return null;
            st.curStart = now;
            // Keeps the old fade start unless the clock went backwards, so a variant change does
            // not replay the fade-in.
            st.actStart = (old != null && now + 1f >= old.lastNow) ? old.actStart : now;
            st.stillSince = now;
            st.lx = e.getX();
            st.ly = e.getY();
            st.lz = e.getZ();
            st.lastNow = now;
            STATES.put(key, st);
        }
        // Stored every frame so that FX gating follows cons changes that stay within the same
        // variant.
        st.cons = cons;
        // Backward jumps smaller than 1 s are clamped rather than triggering a rebuild.
        if (now < st.lastNow) now = st.lastNow; // waktu monoton
        // Repeated calls at the same clock value skip motion detection, which would otherwise
        // divide by a near-zero dt.
        boolean newFrame = now > st.lastNow + 1e-4f;
        st.seenMs = System.currentTimeMillis();
        // Cleanup runs only once more than 64 states exist.
        if (STATES.size() > 64) cleanup();
        if (newFrame) {
            float dt = now - st.lastNow;
            double dx = e.getX() - st.lx;
            double dz = e.getZ() - st.lz;
            double dy = e.getY() - st.ly;
            // Horizontal speed in blocks per second, e.g. 0.1 blocks over 0.05 s gives 2.0, which
            // is well above the 0.25 threshold; the 0.001 floor avoids division by zero.
            double speed = Math.sqrt(dx * dx + dz * dz) / Math.max(0.001, dt);
            st.moving = speed > 0.25 || Math.abs(dy) / Math.max(0.001, dt) > 0.4
                    || !e.onGround() || s.isCrouching || e.isUsingItem();
            st.lx = e.getX();
            st.ly = e.getY();
            st.lz = e.getZ();
        }
        st.lastNow = now;

        if (!preview) { // entitas sungguhan: proses event yang diantrekan
            String ev;
            synchronized (EVENTS) {
                // remove consumes the event, so each queued action is applied at most once.
                ev = EVENTS.remove(s.id);
            }
            if (ev != null) onEvent(d, st, ev, now);
        }

        String kind = st.cur.kind;
        boolean locked = kind.equals("ult") || kind.equals("charge");
        float sw = s.swingAnimation;
        // A missing currentSwing is treated as a main-hand swing.
        boolean mainSwing = s.currentSwing == null || s.currentSwing.hand() == InteractionHand.MAIN_HAND;
        // A swing counts as new when swingAnimation rises from about 0, or drops by more than 0.1
        // as it restarts, e.g. lastSwing 0.8 followed by sw 0.1.
        if (mainSwing && sw > 0f && (st.lastSwing <= 1e-4f || sw < st.lastSwing - 0.1f) && !locked) {
            st.queued = true; // ayunan baru terdeteksi dari swingAnimation (swing offhand tidak memicu)
        }
        st.lastSwing = sw;
        // Swings made during charge or ult are discarded rather than buffered.
        if (locked) st.queued = false;
        float t = now - st.curStart;

        if (kind.equals("ult")) {
            if (t >= st.cur.len) {
                switchTo(st, clip(d, st, "pegang"), now, 0.35f, d);
                st.stillSince = now;
            }
        } else if (kind.equals("charge")) {
            if (t >= CHARGE_MAX) {
                switchTo(st, clip(d, st, "pegang"), now, 0.3f, d);
                st.stillSince = now;
            }
        } else if (st.queued && (!isHit(st.cur) || t >= interruptAt(st.cur))) {
            // Continues the combo from a hit or within COMBO_GAP of the last hit, e.g. hitIdx 1
            // gives hit_3, and hitIdx 3 wraps to hit_1; otherwise the combo restarts at hit_1.
            int next = (isHit(st.cur) || (now - st.hitEnd) < COMBO_GAP)
                    ? (st.hitIdx + 1) % 4 : 0;
            st.hitIdx = next;
            float blend = isHit(st.cur) ? 0.16f
                    : (kind.startsWith("duduk") ? 0.3f : 0.18f);
            switchTo(st, clip(d, st, "hit_" + (next + 1)), now, blend, d);
            st.queued = false;
        } else if (isHit(st.cur)) {
            if (t >= st.cur.len) {
                // Records when the combo ended so that COMBO_GAP can be measured from here.
                st.hitEnd = now;
                switchTo(st, clip(d, st, "pegang"), now, 0.35f, d);
                st.stillSince = now;
            }
        } else if (kind.equals("pegang")) {
            if (st.moving) st.stillSince = now;
            else if (now - st.stillSince >= SIT_AFTER)
                switchTo(st, clip(d, st, "duduk_naik"), now, 0.25f, d);
        } else if (kind.equals("duduk_naik")) {
            if (st.moving) {
                switchTo(st, clip(d, st, "pegang"), now, 0.35f, d);
                st.stillSince = now;
            } else if (t >= st.cur.len) {
                switchTo(st, clip(d, st, "duduk_loop"), now, 0.08f, d);
            }
        } else if (kind.equals("duduk_loop")) {
            if (st.moving) switchTo(st, clip(d, st, "duduk_turun"), now, 0.12f, d);
        } else if (kind.equals("duduk_turun")) {
            if (t >= st.cur.len) {
                switchTo(st, clip(d, st, "pegang"), now, 0.15f, d);
                st.stillSince = now;
            }
        }

        Frame f = new Frame();
        f.data = d;
        f.skin = skin;
        f.color = color;
        f.cons = cons;
        f.time = now;
        // The pose is sampled once; effects mutates it in place before the world matrices are
        // built.
        var pose = poseAt(d, st, now);
        effects(d, pose, cons, now); // sprite FX prosedural (bergantung cons)
        f.world = d.world(pose);
        float w = blendW(st, now);
        // For example, a blend from pegang (fromFull 0) to a hit at w 0.5 gives full 0.5.
        f.full = st.fromFull + (fullOf(st.cur) - st.fromFull) * w;
        float a = Math.min(1f, (now - st.actStart) / ACT_FADE);
        // Smoothstep of the fade-in: 0.05 s after actStart a=0.25 gives about 0.156, and at 0.1 s
        // a=0.5 gives 0.5.
        f.act = a * a * (3f - 2f * a);
        if (isHit(st.cur) || st.cur.kind.equals("ult")) f.trail = trail(d, st, now);
        // Exceptions from particle spawning are swallowed so that the computed frame is still
        // returned.
        if (!preview && cons >= 2) {
            try {
                particles(d, st, f, s, now); // partikel aura — TIDAK BOLEH mematahkan pose
            } catch (Throwable ignored) {
            }
        }
        return f;
    }

    /**
     * Unknown actions are ignored; release jumps to hit_4 from any clip, while cancel only acts
     * during charge.
     */
    private static void onEvent(ScytheData d, St st, String ev, float now) {
        switch (ev) {
            case "charge" -> {
                var c = clip(d, st, "charge");
                if (c != null) switchTo(st, c, now, 0.18f, d);
            }
            case "release" -> { // lepas charge: langsung tebasan kuat (hit_4)
                var c = clip(d, st, "hit_4");
                if (c != null) {
                    switchTo(st, c, now, 0.08f, d);
                    // Makes a following combo swing wrap to hit_1.
                    st.hitIdx = 3; // hit_4 = indeks 3
                    st.queued = false;
                }
            }
            case "cancel" -> {
                if (st.cur.kind.equals("charge")) {
                    switchTo(st, clip(d, st, "pegang"), now, 0.25f, d);
                    st.stillSince = now;
                }
            }
            case "ult" -> {
                var c = clip(d, st, "ult");
                if (c != null) {
                    switchTo(st, c, now, 0.15f, d);
                    st.queued = false;
                }
            }
        }
    }

    /**
     * Menggerakkan bone FX prosedural: cincin dan mote aura hanya tampil mulai cons 2; pada cons 0
     * bone slash/orb/wave dinolkan.
     */
    private static void effects(ScytheData d, ScytheData.Pose p, int cons, float t) {
        // A negative index means the data has no such bone, and every FX step below skips it.
        int ring = d.bone("fx_ring");
        boolean aura = cons >= 2;
        if (ring >= 0) {
            if (aura) {
                // The ring spins at -90 degrees per second and pulses ±6% in width at 1.2 Hz.
                p.q[ring].rotationY((float) Math.toRadians(-90.0f * t));
                float sc = 1f + 0.06f * (float) Math.sin(2 * Math.PI * t * 1.2);
                p.p[ring].set(0, 0, 0);
                p.s[ring].set(sc, 1, sc);
            } else p.s[ring].set(0f);
        }
        // Mote: 10 bone fx_mote_k dengan siklus naik-fade ~1.6 dtk.
        for (int k = 0; k < 10; k++) {
            int m = d.bone("fx_mote_" + k);
            if (m < 0) continue;
            if (!aura) {
                p.s[m].set(0f); // di bawah cons2: mote mati sempurna
                continue;
            }
            // Each mote is offset by 0.37 cycle, e.g. at t=0.8 mote 1 has phase 0.5+0.37=0.87; it
            // rises 22 units and its scale peaks at phase 0.5.
            float ph = (float) ((t / 1.6 + k * 0.37) % 1.0);
            p.p[m].set(0f, ph * 22f, 0f); // terbang ke atas
            float sc = (float) Math.sin(Math.PI * ph); // fade masuk-keluar
            p.s[m].set(sc);
        }
        // Cons 0 mematikan bone slash/orb/wave.
        if (cons < 1) {
            for (String b : new String[] {"fx_slash_a", "fx_slash_b", "fx_orb", "fx_wave"}) {
                int i = d.bone(b);
                if (i >= 0) p.s[i].set(0f);
            }
        }
    }

    /**
     * Partikel aura di dunia pada titik acak sepanjang bilah; murni kosmetik.
     */
    private static void particles(ScytheData d, St st, Frame f, AvatarRenderState s, float now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        if (mc.options.particles().get() == net.minecraft.server.level.ParticleStatus.MINIMAL) return;
        ScytheAura.Aura aura = com.lanvanix.skills.client.scythe.ScytheAura.of(f.skin);
        if (aura == null) return;
        // Clamped to 0..0.1 s so that a long gap, including the first call with lastPart 0, cannot
        // cause a burst.
        float dt = Math.max(0f, Math.min(0.1f, now - st.lastPart));
        st.lastPart = now;
        boolean swing = f.trail != null;
        // The fractional remainder carries over, e.g. idle at 60 fps adds about 0.233 per frame,
        // giving one particle every 4–5 frames.
        st.partAcc += dt * (swing ? 70f : 14f); // 14/dtk idle · 70/dtk saat tebas
        int n = Math.min(6, (int) st.partAcc); // maks 6 per frame
        st.partAcc -= n;
        if (n <= 0) return;
        // transform bone bilah scythe
        org.joml.Matrix4f w = f.world[d.bone("scythe_arah")];

        // Rotasi Y badan dari bodyRot.
        double yaw = Math.toRadians(s.bodyRot);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw); // arah depan badan
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        // At scale 1 this is 15/256 ≈ 0.0586 blocks per model unit.
        double sc = Math.max(0.1f, s.scale) * (15.0 / 16.0) / 16.0; // unit skin → blok

        java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
        org.joml.Vector3f p = new org.joml.Vector3f();
        for (int i = 0; i < n; i++) {
            float k = rnd.nextFloat(); // titik acak sepanjang bilah
            // Picks a point on the base-to-tip segment and adds up to ±1 unit of jitter on each
            // axis.
            float px = d.base[0] + (d.tip[0] - d.base[0]) * k + (rnd.nextFloat() - 0.5f) * 2f;
            float py = d.base[1] + (d.tip[1] - d.base[1]) * k + (rnd.nextFloat() - 0.5f) * 2f;
            float pz = d.base[2] + (d.tip[2] - d.base[2]) * k + (rnd.nextFloat() - 0.5f) * 2f;
            w.transformPosition(px, py, pz, p);
            // lokal model → dunia
            double wx = s.x + (rx * p.x - fx * p.z) * sc;
            double wy = s.y + p.y * sc; // sumbu Y tidak diputar
            double wz = s.z + (rz * p.x - fz * p.z) * sc;
            // About 60% of particles are colored dust; the rest use the skin's particle type.
            boolean dust = rnd.nextFloat() < 0.6f;
            net.minecraft.core.particles.ParticleOptions opt = dust
                    ? new net.minecraft.core.particles.DustParticleOptions(aura.color(), 0.7f + rnd.nextFloat() * 0.5f)
                    : aura.particle();
            double vy = dust ? 0.02 : 0.01; // naik pelan
            mc.level.addParticle(opt, wx, wy, wz,
                    (rnd.nextDouble() - 0.5) * 0.02, vy, (rnd.nextDouble() - 0.5) * 0.02);
        }
    }

    private static float interruptAt(ScytheData.Clip c) {
        // hit_4 becomes interruptible at 80% of its length, capped at 1.3 s (len 2.0 gives 1.3),
        // while other hits do so at 55% (len 1.0 gives 0.55).
        return c.kind.equals("hit_4") ? Math.min(1.3f, c.len * 0.8f) : c.len * 0.55f;
    }

    private static float blendW(St st, float now) {
        // With no transition in progress the new clip has full weight.
        if (st.from == null || st.blendDur <= 0f) return 1f;
        float w = (now - st.blendStart) / st.blendDur;
        if (w >= 1f) return 1f;
        if (w <= 0f) return 0f;
        return w * w * (3f - 2f * w); // smoothstep
    }

    private static void switchTo(St st, ScytheData.Clip c, float now, float blend, ScytheData d) {
        if (c == null) return;
        // Captured before cur changes, so a switch during a blend starts from exactly what was
        // visible.
        var curPose = poseAt(d, st, now); // pose terblend sebagai sumber transisi
        float w = blendW(st, now);
        // Freezes the current blended bind weight as the starting point of the new transition.
        st.fromFull += (fullOf(st.cur) - st.fromFull) * w;
        st.from = curPose;
        st.blendStart = now;
        st.blendDur = blend;
        st.cur = c;
        st.curStart = now;
    }

    private static ScytheData.Pose poseAt(ScytheData d, St st, float time) {
        var p = d.sample(st.cur, time - st.curStart, null);
        if (st.from == null) return p;
        float w = blendW(st, time);
        if (w >= 1f) return p;
        return d.blend(st.from, p, w, null);
    }

    /**
     * Lintasan tebasan: ujung dan pangkal bilah pada beberapa titik waktu ke belakang sejak awal
     * klip. Payload 7 float per sampel: tip xyz, pangkal xyz, alpha. null bila bilah nyaris diam.
     */
    private static float[] trail(ScytheData d, St st, float now) {
        int arah = d.bone("scythe_arah");
        org.joml.Vector3f[] tips = new org.joml.Vector3f[TRAIL_SAMPLES];
        org.joml.Vector3f[] bases = new org.joml.Vector3f[TRAIL_SAMPLES];
        int n = 0;
        for (int k = 0; k < TRAIL_SAMPLES; k++) {
            // Each sample steps 1/60 s further back, and stops at clip start so that no pose from
            // before the clip is used.
            float t = now - k * TRAIL_STEP;
            if (t < st.curStart) break; // jangan ekstrapolasi sebelum klip mulai
            var w = d.world(poseAt(d, st, t));
            tips[k] = w[arah].transformPosition(d.tip[0], d.tip[1], d.tip[2], new org.joml.Vector3f());
            bases[k] = w[arah].transformPosition(d.base[0], d.base[1], d.base[2], new org.joml.Vector3f());
            n++;
        }
        // During roughly the first 1/60 s of a clip there are too few samples to form a trail.
        if (n < 2) return null;

        float[] out = new float[n * 7];
        float maxA = 0f;
        for (int k = 0; k < n; k++) { // k = 0 sekarang; k besar = masa lalu
            // Tip speed is taken from neighbouring samples; sample 0 reuses the pair (0,1).
            int a = Math.max(0, k - 1), b = Math.min(n - 1, a + 1);
            float speed = tips[a].distance(tips[b]) / TRAIL_STEP;
            // Maps speed in units per second so that below 60 gives 0 and 200 or more gives 1,
            // e.g. 2 units per step, which is 120/s, gives about 0.43.
            float sp = Math.min(1f, Math.max(0f, (speed - 60f) / 140f));
            // Age fades linearly with k, so the tenth step back (k=10) has alpha 0.
            float age = 1f - k / 10f;
            float alpha = (float) Math.pow(age, 1.3) * sp;
            int o = k * 7;
            out[o] = tips[k].x;
            out[o + 1] = tips[k].y;
            out[o + 2] = tips[k].z;
            out[o + 3] = bases[k].x;
            out[o + 4] = bases[k].y;
            out[o + 5] = bases[k].z;
            out[o + 6] = alpha;
            maxA = Math.max(maxA, alpha);
        }
        // Treated as no trail when every sample is nearly transparent.
        return maxA < 0.02f ? null : out;
    }

    private static void cleanup() {
        // Drops states not updated for 30 s; EVENTS is cleared entirely once it exceeds 256
        // entries.
        long cutoff = System.currentTimeMillis() - 30_000;
        STATES.entrySet().removeIf(en -> en.getValue().seenMs < cutoff);
        synchronized (EVENTS) {
            if (EVENTS.size() > 256) EVENTS.clear();
        }
    }
}
