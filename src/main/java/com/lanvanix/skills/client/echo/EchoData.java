/*
 * Parses a JSON skin set into bone arrays, cube lists grouped by texture, and keyframed clips,
 * then evaluates those clips. sample turns a clip and a time into a per-bone local Pose, blend
 * mixes two Poses, and world folds a Pose down the parent chain into per-bone matrices. get caches
 * the default set and load caches others by resource path. Each records a failure, so a broken
 * resource is read and logged once and then yields null. Bones must be listed parents first,
 * because both the parent lookup and world depend on that order.
 */
package com.lanvanix.skills.client.echo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.scythe.ScytheData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Loads an Echo Warden skin set — a bone-hierarchy mini-model (bones tree, cubes
 * owned by a bone, keyframed clips). Each cube is tagged with its texture
 * ({@code tex}) so the set can be drawn as several batches.
 */
public final class EchoData {

    private static EchoData instance;
    private static boolean failed;

    /** Cache of extra skin sets, keyed by resource path. */
    private static final Map<String, EchoData> SETS = new HashMap<>();
    /**
     * Paths whose load threw; load checks this set so a failing resource is not reopened on every
     * call and keeps returning null.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /** Load an extra skin set by resource path. */
    public static EchoData load(String resource) {
        EchoData d = SETS.get(resource);
        if (d == null && !FAILED.contains(resource)) {
            try (InputStream in = EchoData.class.getResourceAsStream(resource)) {
                if (in == null) throw new IllegalStateException(resource + " missing");
                d = new EchoData(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                SETS.put(resource, d);
            } catch (Exception e) {
                FAILED.add(resource);
                LanvanixSkills.LOGGER.error("Lanvanix Skills: could not load " + resource, e);
            }
        }
        return d;
    }

    public static EchoData get() {
        if (instance == null && !failed) {
            try (InputStream in = EchoData.class.getResourceAsStream(
                    "/assets/ziellskills/skins/echo_warden.json")) {
                if (in == null) throw new IllegalStateException("echo_warden.json missing");
                instance = new EchoData(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                failed = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: could not load the Echo Warden set", e);
            }
        }
        return instance;
    }

    private static final String[] DIRS = {"north", "south", "east", "west", "up", "down"};
    private static final float DEG = (float) (Math.PI / 180.0);

    /** A single keyframed clip. Channels are per bone, xyz per frame; null = channel absent. */
    public static final class Clip {
        public final String name;
        public final float len;
        public final boolean loop;
        /**
         * Keyframe count. Each channel array holds three floats per keyframe, read at
         * frame*3+axis, and sample clamps frame indices to frames - 1.
         */
        final int frames;
        final float[][] rot, pos, scale;   // null => channel absent: rest rotation, zero offset, unit scale
        final boolean[] onOff;             // scale channel only ever flips ~0 <-> ~1 => hold, never lerp

        Clip(String name, float len, boolean loop, int frames, int bones) {
            this.name = name;
            this.len = len;
            this.loop = loop;
            this.frames = frames;
            rot = new float[bones][];
            pos = new float[bones][];
            scale = new float[bones][];
            onOff = new boolean[bones];
        }
    }

    /**
     * Keyframes per second, shared by every clip; sample multiplies a clip time by it to find the
     * keyframe position.
     */
    public final float fps;
    public final String[] names;      // bone names
    public final int[] parent;        // index, or -1 for roots
    public final float[][] origin;    // pivot, px
    public final float[][] rest;      // bind rotation, degrees XYZ
    private final Map<String, Integer> index = new HashMap<>();
    /** Scythe-shaped cube lists per texture, so ScytheData.build can draw them directly. */
    public final List<ScytheData.Cube> bow = new ArrayList<>();
    public final List<ScytheData.Cube> bowGlow = new ArrayList<>();   // glow-flagged bow cubes
    public final List<ScytheData.Cube> petBone = new ArrayList<>();
    public final List<ScytheData.Cube> petFx = new ArrayList<>();
    private final Map<String, Clip> clips = new HashMap<>();
    /** All cube lists keyed by tex, for generic multi-texture sets. */
    public final Map<String, java.util.List<ScytheData.Cube>> byTex = new HashMap<>();
    public final Map<String, float[]> texSize = new HashMap<>();

    private EchoData(JsonObject root) {
        fps = root.get("fps").getAsFloat();

        JsonArray bones = root.getAsJsonArray("bones");
        int n = bones.size();
        names = new String[n];
        parent = new int[n];
        origin = new float[n][];
        rest = new float[n][];
        for (int i = 0; i < n; i++) {
            JsonObject b = bones.get(i).getAsJsonObject();
            names[i] = b.get("name").getAsString();
            index.put(names[i], i);
            // The name is registered before the parent is read, so a bone can only attach to bones
            // listed earlier. A later or unknown parent name yields -1, and the bone becomes a
            // root.
            JsonElement p = b.get("parent");
            // Null may be stored as a JSON-null rather than an absent key — guard both.
            parent[i] = (p == null || p.isJsonNull())
                    ? -1 : index.getOrDefault(p.getAsString(), -1);
            origin[i] = vec(b.getAsJsonArray("origin"));
            rest[i] = vec(b.getAsJsonArray("rot"));
        }

        for (JsonElement el : root.getAsJsonArray("cubes")) {
            JsonObject c = el.getAsJsonObject();
            Integer bone = index.get(c.get("bone").getAsString());
            if (bone == null) continue;   // cube names an unknown bone

            List<ScytheData.Face> faces = new ArrayList<>();
            JsonObject fo = c.getAsJsonObject("faces");
            // The face direction index follows DIRS order and is handed to ScytheData.Face. Absent
            // directions are left out, and a missing fifth value becomes 0.
            for (int d = 0; d < DIRS.length; d++) {
                if (!fo.has(DIRS[d])) continue;
                JsonArray f = fo.getAsJsonArray(DIRS[d]);
                faces.add(new ScytheData.Face(d,
                        f.get(0).getAsFloat(), f.get(1).getAsFloat(),
                        f.get(2).getAsFloat(), f.get(3).getAsFloat(),
                        f.size() > 4 ? f.get(4).getAsInt() : 0));
            }
            ScytheData.Cube cube = new ScytheData.Cube(bone,
                    vec(c.getAsJsonArray("from")), vec(c.getAsJsonArray("to")),
                    vec(c.getAsJsonArray("origin")), vec(c.getAsJsonArray("rot")), faces);
            boolean glow = c.has("glow") && c.get("glow").getAsBoolean();
            // Every cube goes into byTex under its tag. The switch also copies the three known
            // tags into their named lists, and splits bow by the glow flag, which byTex does not
            // do.
            byTex.computeIfAbsent(c.get("tex").getAsString(), k -> new ArrayList<>()).add(cube);
            switch (c.get("tex").getAsString()) {
                case "bow" -> (glow ? bowGlow : bow).add(cube);
                case "pb" -> petBone.add(cube);
                case "pf" -> petFx.add(cube);
            }
        }

        // Texture sizes are optional; an entry that is neither an array nor a number is skipped.
        if (root.has("tex") && root.get("tex").isJsonObject()) {
            JsonObject tx = root.getAsJsonObject("tex");
            for (String k : tx.keySet()) {   // [w,h], or a bare number = square
                JsonElement v = tx.get(k);
                if (v.isJsonArray()) texSize.put(k, new float[]{
                        v.getAsJsonArray().get(0).getAsFloat(), v.getAsJsonArray().get(1).getAsFloat()});
                else if (v.isJsonPrimitive()) texSize.put(k, new float[]{v.getAsFloat(), v.getAsFloat()});
            }
        }

        JsonObject an = root.getAsJsonObject("anims");
        for (String name : an.keySet()) {
            JsonObject a = an.getAsJsonObject(name);
            // Every bone gets a channel slot. Tracks naming a bone that is not in the set are
            // skipped, which leaves that bone's channels null.
            Clip c = new Clip(name, a.get("len").getAsFloat(), a.get("loop").getAsBoolean(),
                    a.get("frames").getAsInt(), n);
            JsonObject tr = a.getAsJsonObject("tracks");
            for (String bn : tr.keySet()) {
                Integer bi = index.get(bn);
                if (bi == null) continue;
                JsonObject t = tr.getAsJsonObject(bn);
                if (t.has("r")) c.rot[bi] = floats(t.getAsJsonArray("r"));
                if (t.has("p")) c.pos[bi] = floats(t.getAsJsonArray("p"));
                if (t.has("s")) {
                    float[] sc = floats(t.getAsJsonArray("s"));
                    c.scale[bi] = sc;
                    // A scale track whose values are all ~0 or ~1 is an on/off toggle:
                    // it is held per frame instead of lerped.
                    boolean oo = true;
                    // A value only breaks the on/off test when it is above 0.05 and more than 0.02
                    // away from 1. For example, {0, 1, 0.01, 1.01} is held per frame, while a
                    // single 0.5 makes the track lerp.
                    for (float v : sc) if (v > 0.05f && Math.abs(v - 1f) > 0.02f) { oo = false; break; }
                    c.onOff[bi] = oo;
                }
            }
            clips.put(name, c);
        }
    }

    /**
     * Reads only the first three numbers; a shorter array throws, and get or load then record the
     * set as failed.
     */
    private static float[] vec(JsonArray a) {
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    public int bone(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    /** A named clip, or null if the skin does not define it. */
    public Clip clip(String name) {
        return clips.get(name);
    }

    public int boneCount() {
        return names.length;
    }

    // ---- Pose sampling -------------------------------------------------
    /** Local transform per bone: rotation, translation (px), scale. */
    public final class Pose {
        /**
         * Sized by this set's bone count, and sample, blend and world index it by that count, so a
         * Pose from a set with fewer bones would run out of bounds.
         */
        public final Quaternionf[] q = new Quaternionf[names.length];
        public final Vector3f[] p = new Vector3f[names.length];
        public final Vector3f[] s = new Vector3f[names.length];
        public Pose() {
            for (int i = 0; i < names.length; i++) {
                q[i] = new Quaternionf();
                p[i] = new Vector3f();
                s[i] = new Vector3f(1f);
            }
        }
    }

    /**
     * Cubic Hermite through k1/k2 with Catmull-Rom tangents. A tangent is zeroed
     * where its neighbour reverses direction, and both tangents are rescaled
     * (Fritsch–Carlson) so the segment does not overshoot.
     */
    public static float smooth(float k0, float k1, float k2, float k3, float t) {
        // Returns k1 for any t on a flat segment, which also avoids dividing by d below. A tangent
        // is zeroed when the neighbouring step runs against d or is zero. Example: keys 0,10,20,30
        // give d = 10 and m1 = m2 = 10. At t = 0.5 the result is 0.5*10 + 0.125*10 + 0.5*20 -
        // 0.125*10 = 15, so evenly spaced keys stay linear.
        float d = k2 - k1;
        if (d == 0f) return k1;
        float m1 = (k1 - k0) * d <= 0f ? 0f : (k2 - k0) * 0.5f;
        float m2 = (k3 - k2) * d <= 0f ? 0f : (k1 - k3) * -0.5f;
        float a = m1 / d, b = m2 / d;
        float s = a * a + b * b;
        // When the tangent ratios lie outside the circle of radius 3, both are scaled back onto
        // it. Inside, they are used unchanged.
        if (s > 9f) {
            float tau = 3f / (float) Math.sqrt(s);
            m1 = tau * a * d;
            m2 = tau * b * d;
        }
        float t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * k1 + (t3 - 2 * t2 + t) * m1
                + (-2 * t3 + 3 * t2) * k2 + (t3 - t2) * m2;
    }

    /** Unwrap a rotation keyframe onto the nearest equivalent turn of its reference. */
    public static float unwrap(float v, float ref) {
        // Example: v = 350 with ref = 10 gives d = 340, which wraps to -20, so the result is -10.
        float d = v - ref;
        while (d > 180f) d -= 360f;
        while (d < -180f) d += 360f;
        return ref + d;
    }

    /** Smooth-interpolate each of x/y/z between keys i0 and i1, with neighbours im and i2. */
    private static void read4(float[] a, int im, int i0, int i1, int i2, float f,
                              float[] out, boolean angle) {
        if (a.length == 3) {   // single keyframe — constant
            out[0] = a[0]; out[1] = a[1]; out[2] = a[2];
            return;
        }
        for (int k = 0; k < 3; k++) {
            float p1 = a[i0 * 3 + k];
            float p0 = a[im * 3 + k];
            float p2 = a[i1 * 3 + k];
            float p3 = a[i2 * 3 + k];
            if (angle) {   // angles wrap — neighbours follow the short way
                // p0 and p2 unwrap against p1, and p3 against the already unwrapped p2. Keys 170,
                // -170 therefore read as 170, 190, and the spline moves 20 degrees instead of 340.
                p2 = unwrap(p2, p1);
                p0 = unwrap(p0, p1);
                p3 = unwrap(p3, p2);
            }
            out[k] = smooth(p0, p1, p2, p3, f);
        }
    }

    /** Read channel {@code a} at keyframes {@code i0},{@code i1}, lerped by {@code f}. */
    private static void read(float[] a, int i0, int i1, float f, float[] out, boolean angle) {
        if (a.length == 3) {   // single keyframe — constant
            out[0] = a[0]; out[1] = a[1]; out[2] = a[2];
            return;
        }
        // With i0 == i1 and f = 0, as the on/off path in sample passes them, key i0 comes back
        // unchanged.
        int o0 = i0 * 3, o1 = i1 * 3;
        for (int k = 0; k < 3; k++) {
            float a0 = a[o0 + k], a1 = a[o1 + k];
            if (angle) {   // shortest-way lerp for angles; plain componentwise otherwise
                float d = a1 - a0;
                while (d > 180f) d -= 360f;
                while (d < -180f) d += 360f;
                out[k] = a0 + d * f;
            } else {
                out[k] = a0 + (a1 - a0) * f;
            }
        }
    }

    /** Euler degrees to quaternion, composed in ZYX order. */
    private static void setRot(Quaternionf q, float x, float y, float z) {
        q.rotationZYX(z * DEG, y * DEG, x * DEG);
    }

    /** Sample {@code c} into {@code out} (allocated if null). Bones without a channel fall
     *  back to their bind rotation / zero offset / identity scale. */
    public Pose sample(Clip c, float t, Pose out) {
        if (out == null) out = new Pose();
        // Looping clips wrap any time, negative included, into [0, len); for len 2, t = -0.5
        // becomes 1.5. One-shot clips clamp to [0, len].
        float tt = c.loop ? ((t % c.len) + c.len) % c.len : Math.max(0f, Math.min(t, c.len));
        float fr = tt * fps;
        // Example: fps 20 and tt 0.37 give fr 7.4, i0 7, i1 8 and f 0.4. If frames is 8 and the
        // clip loops, key 7 is last, so seam sends i1 to key 0. A one-shot clip instead clamps i1
        // to 7 and holds.
        int i0 = Math.max(0, Math.min((int) Math.floor(fr), c.frames - 1));
        int i1 = Math.min(i0 + 1, c.frames - 1);
        float f = fr - i0;
        // Neighbour keys wrap on looping clips and clamp otherwise; on a loop the
        // segment after the last key runs into key 0.
        boolean seam = c.loop && i0 + 1 >= c.frames;
        int im = c.loop ? ((i0 - 1 + c.frames) % c.frames) : Math.max(0, i0 - 1);
        int i2 = c.loop ? ((i0 + 2) % c.frames) : Math.min(i0 + 2, c.frames - 1);
        if (seam) i1 = 0;
        // Scratch triple, reused for every bone and channel in this call.
        float[] tmp = new float[3];
        for (int b = 0; b < names.length; b++) {
            if (c.rot[b] != null) {
                read4(c.rot[b], im, i0, i1, i2, f, tmp, true);
                setRot(out.q[b], tmp[0], tmp[1], tmp[2]);
            } else {
                // A bone with no rotation track keeps its rest rotation rather than identity.
                // Missing position and scale tracks fall to zero offset and unit scale.
                setRot(out.q[b], rest[b][0], rest[b][1], rest[b][2]);
            }
            if (c.pos[b] != null) { read4(c.pos[b], im, i0, i1, i2, f, tmp, false); out.p[b].set(tmp[0], tmp[1], tmp[2]); }
            else out.p[b].set(0f, 0f, 0f);
            if (c.scale[b] != null) {
                if (c.onOff[b]) {
                    read(c.scale[b], i0, i0, 0f, tmp, false);   // hold i0 exactly — no blur
                } else {
                    read(c.scale[b], i0, i1, f, tmp, false);
                }
                out.s[b].set(tmp[0], tmp[1], tmp[2]);
            } else out.s[b].set(1f, 1f, 1f);
        }
        return out;
    }

    /**
     * Blend two poses — rotation slerps, translation lerps. Scale snaps to whichever
     * side dominates, so an on/off toggle never passes through half scale.
     */
    public Pose blend(Pose a, Pose b, float w, Pose out) {
        if (out == null) out = new Pose();
        for (int i = 0; i < names.length; i++) {
            out.q[i].set(a.q[i]).slerp(b.q[i], w);
            out.p[i].set(a.p[i]).lerp(b.p[i], w);
            // Scale switches to b once w reaches 0.5; with the smoothstep weight from poseAt, that
            // happens half way through BLEND.
            out.s[i].set(w < 0.5f ? a.s[i] : b.s[i]);
        }
        return out;
    }

    /** World transform per bone = parent world * T(pos + origin) * R * S * T(-origin). */
    public Matrix4f[] world(Pose pose) {
        int n = names.length;
        Matrix4f[] w = new Matrix4f[n];
        // Each matrix starts as a copy of its parent's world matrix, which needs parent indices
        // below i; the constructor's lookup ensures that. The bone translates to origin + p,
        // rotates and scales, then moves back by origin, so it pivots on origin. A point at the
        // origin lands at origin + p.
        for (int i = 0; i < n; i++) {
            Matrix4f m = parent[i] >= 0 ? new Matrix4f(w[parent[i]]) : new Matrix4f();
            float[] o = origin[i];
            Vector3f p = pose.p[i], s = pose.s[i];
            m.translate(p.x + o[0], p.y + o[1], p.z + o[2]);
            m.rotate(pose.q[i]);
            // Keep near-zero scale axes off exact zero.
            m.scale(Math.abs(s.x) < 1e-4f ? 1e-4f : s.x,
                    Math.abs(s.y) < 1e-4f ? 1e-4f : s.y,
                    Math.abs(s.z) < 1e-4f ? 1e-4f : s.z);
            m.translate(-o[0], -o[1], -o[2]);
            w[i] = m;
        }
        return w;
    }

    /** Cached result of {@link #underBody()}. */
    private boolean[] underBody;

    /** True for the {@code body} bone and every bone under it. */
    public boolean[] underBody() {
        // Computed once per instance and then reused. Each bone's parent chain is walked up to a
        // root. With no "body" bone, bone returns -1, which no index reaches, so every entry stays
        // false.
        if (underBody != null) return underBody;
        boolean[] u = new boolean[names.length];
        int body = bone("body");
        for (int i = 0; i < names.length; i++) {
            for (int p = i; p >= 0; p = parent[p]) if (p == body) { u[i] = true; break; }
        }
        return underBody = u;
    }

    /** Bones whose world scale has collapsed below 0.03 on any axis — these are not drawn. */
    public boolean[] hidden(Matrix4f[] world) {
        boolean[] h = new boolean[world.length];
        Vector3f s = new Vector3f();
        for (int i = 0; i < world.length; i++) {
            world[i].getScale(s);
            // getScale reads column lengths, so the values are never negative. A bone clamped to
            // 1e-4 falls under 0.03, and so does its subtree, since each child matrix carries its
            // parent's scale.
            h[i] = s.x < 0.03f || s.y < 0.03f || s.z < 0.03f;
        }
        return h;
    }
}
