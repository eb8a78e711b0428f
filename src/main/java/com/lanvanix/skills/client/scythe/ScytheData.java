/*
 * The Duskfall scythe rig and the cube mesher that every custom-geometry layer shares. A rig is
 * read from /assets/ziellskills/skins/scythe_<color>.json in the layout of EchoData's sets (bones
 * listed parents first, cubes owned by a bone and tagged by texture, keyframed clips); a color
 * without its own file uses the chaos rig. build and glow turn cubes and bone world matrices into
 * a flat quad array, eight floats per vertex (position, uv, normal), which emit replays into a
 * VertexConsumer.
 */
package com.lanvanix.skills.client.scythe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvanix.skills.LanvanixSkills;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rig scythe: tulang, kubus per tekstur (bilah, kembaran, bidang FX) dan klip; plus pembuat mesh
 * kubus yang dipakai bersama oleh layer lain.
 */
public final class ScytheData {

    private static final String DEFAULT = "chaos";
    /** Rigs per color; a failed load is cached as null, so it is logged once and not retried. */
    private static final Map<String, ScytheData> SETS = new HashMap<>();
    /** Face direction index order, shared with EchoData and AvatarModel. */
    private static final String[] DIRS = {"north", "south", "east", "west", "up", "down"};
    private static final float DEG = (float) (Math.PI / 180.0);

    /** The chaos rig, the one every color falls back to. */
    public static ScytheData get() {
        return get(DEFAULT);
    }

    public static ScytheData get(String color) {
        if (SETS.containsKey(color)) return SETS.get(color);
        String res = "/assets/ziellskills/skins/scythe_" + color + ".json";
        ScytheData d = null;
        try (InputStream in = ScytheData.class.getResourceAsStream(res)) {
            if (in != null) d = new ScytheData(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            else if (!DEFAULT.equals(color)) d = get(DEFAULT);
            else throw new IllegalStateException(res + " missing");
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not load " + res, e);
        }
        SETS.put(color, d);
        return d;
    }

    /** A box on a bone: corners, pivot and rotation (degrees XYZ) in px, and its textured faces. */
    public record Cube(int bone, float[] from, float[] to, float[] origin, float[] rot, List<Face> faces) {
    }

    /** One face: direction index in DIRS order, uv rectangle in texture px, uv turn in degrees. */
    public record Face(int dir, float u1, float v1, float u2, float v2, int rot) {
    }

    /** A keyframed clip. Channels are per bone, xyz per keyframe; null = channel absent. */
    public static final class Clip {
        /** The clip name without its b_ prefix (pegang, hit_1 ...), what the animator switches on. */
        public final String kind;
        public final float len;
        final boolean loop;
        final int frames;
        final float[][] rot, pos, scale;

        Clip(String kind, float len, boolean loop, int frames, int bones) {
            this.kind = kind;
            this.len = len;
            this.loop = loop;
            this.frames = frames;
            rot = new float[bones][];
            pos = new float[bones][];
            scale = new float[bones][];
        }
    }

    public final float fps;
    final String[] names;
    final int[] parent;          // index, or -1 for roots
    final float[][] origin;      // pivot, px
    final float[][] rest;        // bind rotation, degrees XYZ
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Clip> clips = new HashMap<>();
    /** Blade cubes (tex "main"), twin scythe cubes (tex "twin") and weapon-frame planes (tex "fx"). */
    public final List<Cube> cubes = new ArrayList<>(), cubesL = new ArrayList<>(), fxCubes = new ArrayList<>();
    /** True for bones that carry fx cubes. */
    public final boolean[] fxBone;
    /** Texture sizes in px: blade sheet, fx plane sheet, trail strip. */
    public final float texW, texH, fxW, fxH, trailW, trailH;
    /** Blade base and tip in scythe_arah space, px: where trails and aura particles run. */
    public final float[] base, tip;

    private ScytheData(JsonObject root) {
        fps = root.get("fps").getAsFloat();
        JsonArray bones = root.getAsJsonArray("bones");
        int n = bones.size();
        names = new String[n];
        parent = new int[n];
        origin = new float[n][];
        rest = new float[n][];
        fxBone = new boolean[n];
        for (int i = 0; i < n; i++) {
            JsonObject b = bones.get(i).getAsJsonObject();
            names[i] = b.get("name").getAsString();
            index.put(names[i], i);
            // As in EchoData, a parent must be listed earlier; anything else makes a root.
            JsonElement p = b.get("parent");
            parent[i] = p == null || p.isJsonNull() ? -1 : index.getOrDefault(p.getAsString(), -1);
            origin[i] = vec(b.getAsJsonArray("origin"));
            rest[i] = vec(b.getAsJsonArray("rot"));
        }

        for (JsonElement el : root.getAsJsonArray("cubes")) {
            JsonObject c = el.getAsJsonObject();
            Integer bone = index.get(c.get("bone").getAsString());
            if (bone == null) continue;   // cube names an unknown bone
            List<Face> faces = new ArrayList<>();
            JsonObject fo = c.getAsJsonObject("faces");
            for (int d = 0; d < DIRS.length; d++) {
                if (!fo.has(DIRS[d])) continue;
                JsonArray f = fo.getAsJsonArray(DIRS[d]);
                faces.add(new Face(d, f.get(0).getAsFloat(), f.get(1).getAsFloat(),
                        f.get(2).getAsFloat(), f.get(3).getAsFloat(), f.size() > 4 ? f.get(4).getAsInt() : 0));
            }
            Cube cube = new Cube(bone, vec(c.getAsJsonArray("from")), vec(c.getAsJsonArray("to")),
                    vec(c.getAsJsonArray("origin")), vec(c.getAsJsonArray("rot")), faces);
            switch (c.get("tex").getAsString()) {
                case "twin" -> cubesL.add(cube);
                case "fx" -> {
                    fxCubes.add(cube);
                    fxBone[bone] = true;
                }
                default -> cubes.add(cube);
            }
        }

        JsonObject tx = root.getAsJsonObject("tex");   // {"main":[w,h], "fx":[w,h], "trail":[w,h]}
        texW = size(tx, "main", 0);
        texH = size(tx, "main", 1);
        fxW = size(tx, "fx", 0);
        fxH = size(tx, "fx", 1);
        trailW = size(tx, "trail", 0);
        trailH = size(tx, "trail", 1);
        base = vec(root.getAsJsonArray("base"));
        tip = vec(root.getAsJsonArray("tip"));

        JsonObject an = root.getAsJsonObject("anims");
        for (String name : an.keySet()) {
            JsonObject a = an.getAsJsonObject(name);
            Clip c = new Clip(name.startsWith("b_") ? name.substring(2) : name, a.get("len").getAsFloat(),
                    a.get("loop").getAsBoolean(), a.get("frames").getAsInt(), n);
            JsonObject tr = a.getAsJsonObject("tracks");
            for (String bn : tr.keySet()) {
                Integer bi = index.get(bn);
                if (bi == null) continue;
                JsonObject t = tr.getAsJsonObject(bn);
                if (t.has("r")) c.rot[bi] = floats(t.getAsJsonArray("r"));
                if (t.has("p")) c.pos[bi] = floats(t.getAsJsonArray("p"));
                if (t.has("s")) c.scale[bi] = floats(t.getAsJsonArray("s"));
            }
            clips.put(name, c);
        }
    }

    private static float size(JsonObject tx, String key, int i) {
        return tx.getAsJsonArray(key).get(i).getAsFloat();
    }

    /** The first three numbers of a JSON array; also read by WingsModel. */
    public static float[] vec(JsonArray a) {
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    public static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    public int bone(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    public int boneCount() {
        return names.length;
    }

    /** The clip {@code prefix + name} ("" = the color's own stance, "b_" = the base one), or null. */
    public Clip clip(String prefix, String name) {
        return clips.get(prefix + name);
    }

    // ---- Pose sampling -------------------------------------------------
    /** Local transform per bone: rotation, translation (px), scale. */
    public final class Pose {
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
     * Sample {@code c} at {@code t} seconds into {@code out} (allocated if null), lerping between
     * keyframes. Looping clips wrap, others clamp; bones without a channel keep their bind rotation,
     * zero offset and unit scale.
     */
    public Pose sample(Clip c, float t, Pose out) {
        if (out == null) out = new Pose();
        float tt = c.loop ? ((t % c.len) + c.len) % c.len : Math.max(0f, Math.min(t, c.len));
        float fr = tt * fps;
        int i0 = Math.max(0, Math.min((int) fr, c.frames - 1));
        // On a loop the segment after the last key runs into key 0.
        int i1 = c.loop && i0 + 1 >= c.frames ? 0 : Math.min(i0 + 1, c.frames - 1);
        float f = Math.min(1f, fr - i0);
        float[] v = new float[3];
        for (int b = 0; b < names.length; b++) {
            float[] r = c.rot[b] != null ? read(c.rot[b], i0, i1, f, v, true) : rest[b];
            out.q[b].rotationZYX(r[2] * DEG, r[1] * DEG, r[0] * DEG);
            if (c.pos[b] != null) {
                read(c.pos[b], i0, i1, f, v, false);
                out.p[b].set(v[0], v[1], v[2]);
            } else out.p[b].zero();
            if (c.scale[b] != null) {
                read(c.scale[b], i0, i1, f, v, false);
                out.s[b].set(v[0], v[1], v[2]);
            } else out.s[b].set(1f);
        }
        return out;
    }

    /** Channel {@code a} between keys i0 and i1 (clamped to the keys it has); angles go the short way. */
    private static float[] read(float[] a, int i0, int i1, float f, float[] out, boolean angle) {
        int last = a.length / 3 - 1;
        i0 = Math.min(i0, last);
        i1 = Math.min(i1, last);
        for (int k = 0; k < 3; k++) {
            float a0 = a[i0 * 3 + k], d = a[i1 * 3 + k] - a0;
            if (angle) d = ((d % 360f) + 540f) % 360f - 180f;
            out[k] = a0 + d * f;
        }
        return out;
    }

    /** Blend two poses: rotation slerps, translation lerps, scale snaps at the half-way mark. */
    public Pose blend(Pose a, Pose b, float w, Pose out) {
        if (out == null) out = new Pose();
        for (int i = 0; i < names.length; i++) {
            out.q[i].set(a.q[i]).slerp(b.q[i], w);
            out.p[i].set(a.p[i]).lerp(b.p[i], w);
            out.s[i].set(w < 0.5f ? a.s[i] : b.s[i]);
        }
        return out;
    }

    /** World transform per bone = parent world * T(pos + origin) * R * S * T(-origin). */
    public Matrix4f[] world(Pose pose) {
        Matrix4f[] w = new Matrix4f[names.length];
        for (int i = 0; i < w.length; i++) {
            Matrix4f m = parent[i] >= 0 ? new Matrix4f(w[parent[i]]) : new Matrix4f();
            float[] o = origin[i];
            Vector3f p = pose.p[i], s = pose.s[i];
            m.translate(p.x + o[0], p.y + o[1], p.z + o[2]).rotate(pose.q[i]);
            // Keep collapsed axes off exact zero so the matrix stays invertible.
            m.scale(Math.abs(s.x) < 1e-4f ? 1e-4f : s.x, Math.abs(s.y) < 1e-4f ? 1e-4f : s.y,
                    Math.abs(s.z) < 1e-4f ? 1e-4f : s.z);
            w[i] = m.translate(-o[0], -o[1], -o[2]);
        }
        return w;
    }

    // ---- Cube mesher ---------------------------------------------------
    /**
     * Corners per face in DIRS order, as x*4 + y*2 + z bits (1 = the "to" side): top-left,
     * bottom-left, bottom-right, top-right seen from outside, so each quad winds counter-clockwise.
     */
    private static final int[][] CORNERS = {{6, 4, 0, 2}, {3, 1, 5, 7}, {7, 5, 4, 6}, {2, 0, 1, 3},
            {2, 3, 7, 6}, {1, 0, 4, 5}};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /** The whole texture on every face, for glow shells. */
    private static final float[] FULL_UV = {0, 0, 0, 1, 1, 1, 1, 0};

    public static float[] build(List<Cube> cubes, Matrix4f[] world, Matrix4f pre, float texW, float texH,
                                boolean[] skip) {
        return build(cubes, world, pre, texW, texH, skip, 0f);
    }

    /**
     * Quads for every face of every cube whose bone is not marked in {@code skip} (null = none),
     * each box grown by {@code inflate} px on all sides, placed by pre * world[bone] * cube turn.
     * UVs are face px divided by the texture size.
     */
    public static float[] build(List<Cube> cubes, Matrix4f[] world, Matrix4f pre, float texW, float texH,
                                boolean[] skip, float inflate) {
        int n = 0;
        for (Cube c : cubes) if (skip == null || !skip[c.bone()]) n += c.faces().size();
        float[] out = new float[n * 32];
        float[] uv = new float[8];
        int o = 0;
        for (Cube c : cubes) {
            if (skip != null && skip[c.bone()]) continue;
            Matrix4f m = place(c, world, pre);
            Matrix3f nm = m.normal(new Matrix3f());
            for (Face f : c.faces()) {
                float u1 = f.u1() / texW, v1 = f.v1() / texH, u2 = f.u2() / texW, v2 = f.v2() / texH;
                float[] q = {u1, v1, u1, v2, u2, v2, u2, v1};
                // Each 90 degrees of face rotation moves the uv corners one step round the quad.
                int turn = Math.floorMod(f.rot() / 90, 4);
                for (int k = 0; k < 4; k++) {
                    uv[k * 2] = q[(k + turn) % 4 * 2];
                    uv[k * 2 + 1] = q[(k + turn) % 4 * 2 + 1];
                }
                o = quad(out, o, m, nm, c, inflate, f.dir(), uv);
            }
        }
        return out;
    }

    /**
     * A glow shell around each cube: all six faces with the whole texture on each, the box grown by
     * {@code grow} times its half thickness, held between {@code min} and {@code max} px.
     */
    public static float[] glow(List<Cube> cubes, Matrix4f[] world, Matrix4f pre, float grow, float min, float max) {
        float[] out = new float[cubes.size() * 6 * 32];
        int o = 0;
        for (Cube c : cubes) {
            float[] a = c.from(), b = c.to();
            float half = Math.min(b[0] - a[0], Math.min(b[1] - a[1], b[2] - a[2])) * 0.5f;
            float pad = Math.max(min, Math.min(max, grow * half));
            Matrix4f m = place(c, world, pre);
            Matrix3f nm = m.normal(new Matrix3f());
            for (int d = 0; d < 6; d++) o = quad(out, o, m, nm, c, pad, d, FULL_UV);
        }
        return out;
    }

    private static Matrix4f place(Cube c, Matrix4f[] world, Matrix4f pre) {
        float[] o = c.origin(), r = c.rot();
        return new Matrix4f(pre).mul(world[c.bone()]).translate(o[0], o[1], o[2])
                .rotateZYX(r[2] * DEG, r[1] * DEG, r[0] * DEG).translate(-o[0], -o[1], -o[2]);
    }

    private static int quad(float[] out, int o, Matrix4f m, Matrix3f nm, Cube c, float pad, int dir, float[] uv) {
        float[] a = c.from(), b = c.to(), nd = NORMALS[dir];
        Vector3f n = nm.transform(new Vector3f(nd[0], nd[1], nd[2])).normalize();
        Vector3f p = new Vector3f();
        for (int k = 0; k < 4; k++) {
            int bits = CORNERS[dir][k];
            m.transformPosition((bits & 4) != 0 ? b[0] + pad : a[0] - pad, (bits & 2) != 0 ? b[1] + pad : a[1] - pad,
                    (bits & 1) != 0 ? b[2] + pad : a[2] - pad, p);
            out[o++] = p.x;
            out[o++] = p.y;
            out[o++] = p.z;
            out[o++] = uv[k * 2];
            out[o++] = uv[k * 2 + 1];
            out[o++] = n.x;
            out[o++] = n.y;
            out[o++] = n.z;
        }
        return o;
    }

    /** Replays a build/glow array as vertices; {@code argb} -1 = untinted. */
    public static void emit(float[] q, PoseStack.Pose e, VertexConsumer vc, int light, int argb) {
        for (int i = 0; i + 8 <= q.length; i += 8) {
            vc.addVertex(e, q[i], q[i + 1], q[i + 2])
                    .setColor(argb)
                    .setUv(q[i + 3], q[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(e, q[i + 5], q[i + 6], q[i + 7]);
        }
    }
}
