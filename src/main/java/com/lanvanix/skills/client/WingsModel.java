/*
 * A wing rig for AngelWingsLayer, read once per file from /assets/ziellskills/wings/: bones listed
 * parents first, cubes owned by a bone, and keyframed clips, in the layout of the skin sets (see
 * EchoData). A pose is one float[6] per bone, rotation in degrees XYZ then offset in px. build
 * folds a pose down the bone chain and meshes the cubes through ScytheData, in the body part's
 * space.
 */
package com.lanvanix.skills.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.scythe.ScytheData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/** Keyframed wing model: clips sampled into per-bone poses, meshed as body-space quads. */
public final class WingsModel {

    /** Models by file name; a failed load is cached as null, so it is logged once. */
    private static final Map<String, WingsModel> CACHE = new HashMap<>();
    private static final String[] DIRS = {"north", "south", "east", "west", "up", "down"};
    private static final float DEG = (float) (Math.PI / 180.0);
    /** Model px (y up, neck at 24) to the body part's space: mirror X and Y, then 1/16. */
    private static final Matrix4f PRE = new Matrix4f().scale(0.0625f).translate(0f, 24f, 0f).scale(-1f, -1f, 1f);

    /** Per-bone channels, xyz per keyframe; null = channel absent. */
    private record Clip(float len, boolean loop, int frames, float[][] rot, float[][] pos) {
    }

    private final float fps, tw, th;
    private final int[] parent;
    private final float[][] origin, rest;
    private final List<ScytheData.Cube> cubes = new ArrayList<>();
    private final Map<String, Clip> clips = new HashMap<>();

    /** The model in {@code /assets/ziellskills/wings/<file>}, or null when it can't be loaded. */
    public static WingsModel get(String file) {
        if (CACHE.containsKey(file)) return CACHE.get(file);
        WingsModel m = null;
        try (InputStream in = WingsModel.class.getResourceAsStream("/assets/ziellskills/wings/" + file)) {
            if (in == null) throw new IllegalStateException(file + " missing");
            m = new WingsModel(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not load wings model " + file, e);
        }
        CACHE.put(file, m);
        return m;
    }

    private WingsModel(JsonObject root) {
        fps = root.get("fps").getAsFloat();
        tw = root.get("tw").getAsFloat();
        th = root.get("th").getAsFloat();
        JsonArray bones = root.getAsJsonArray("bones");
        int n = bones.size();
        parent = new int[n];
        origin = new float[n][];
        rest = new float[n][];
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) {
            JsonObject b = bones.get(i).getAsJsonObject();
            JsonElement p = b.get("parent");
            // A parent must be listed earlier; anything else makes a root.
            parent[i] = p == null || p.isJsonNull() ? -1 : index.getOrDefault(p.getAsString(), -1);
            index.put(b.get("name").getAsString(), i);
            origin[i] = ScytheData.vec(b.getAsJsonArray("origin"));
            rest[i] = ScytheData.vec(b.getAsJsonArray("rot"));
        }
        for (JsonElement el : root.getAsJsonArray("cubes")) {
            JsonObject c = el.getAsJsonObject();
            Integer bone = index.get(c.get("bone").getAsString());
            if (bone == null) continue;
            List<ScytheData.Face> faces = new ArrayList<>();
            JsonObject fo = c.getAsJsonObject("faces");
            for (int d = 0; d < DIRS.length; d++) {
                if (!fo.has(DIRS[d])) continue;
                JsonArray f = fo.getAsJsonArray(DIRS[d]);
                faces.add(new ScytheData.Face(d, f.get(0).getAsFloat(), f.get(1).getAsFloat(),
                        f.get(2).getAsFloat(), f.get(3).getAsFloat(), f.size() > 4 ? f.get(4).getAsInt() : 0));
            }
            cubes.add(new ScytheData.Cube(bone, ScytheData.vec(c.getAsJsonArray("from")), ScytheData.vec(c.getAsJsonArray("to")),
                    ScytheData.vec(c.getAsJsonArray("origin")), ScytheData.vec(c.getAsJsonArray("rot")), faces));
        }
        JsonObject an = root.getAsJsonObject("anims");
        for (String name : an.keySet()) {
            JsonObject a = an.getAsJsonObject(name);
            Clip c = new Clip(a.get("len").getAsFloat(), a.get("loop").getAsBoolean(), a.get("frames").getAsInt(),
                    new float[n][], new float[n][]);
            JsonObject tr = a.getAsJsonObject("tracks");
            for (String bn : tr.keySet()) {
                Integer bi = index.get(bn);
                if (bi == null) continue;
                JsonObject t = tr.getAsJsonObject(bn);
                if (t.has("r")) c.rot[bi] = ScytheData.floats(t.getAsJsonArray("r"));
                if (t.has("p")) c.pos[bi] = ScytheData.floats(t.getAsJsonArray("p"));
            }
            clips.put(name, c);
        }
    }

    public boolean has(String clip) {
        return clips.containsKey(clip);
    }

    /** Clip length in seconds; 0 for a clip the model lacks. */
    public float length(String clip) {
        Clip c = clips.get(clip);
        return c == null ? 0f : c.len;
    }

    /**
     * {rx, ry, rz, px, py, pz} per bone for {@code clip} at {@code t} seconds, lerped between
     * keyframes (looping clips wrap, others clamp). Bones without a channel, and every bone of an
     * unknown clip, keep the rest rotation and zero offset.
     */
    public float[][] pose(String clip, float t) {
        Clip c = clips.get(clip);
        float[][] out = new float[parent.length][6];
        int i0 = 0, i1 = 0;
        float f = 0f;
        if (c != null) {
            float tt = c.loop ? ((t % c.len) + c.len) % c.len : Math.max(0f, Math.min(t, c.len));
            float fr = tt * fps;
            i0 = Math.max(0, Math.min((int) fr, c.frames - 1));
            i1 = c.loop && i0 + 1 >= c.frames ? 0 : Math.min(i0 + 1, c.frames - 1);
            f = Math.min(1f, fr - i0);
        }
        for (int b = 0; b < out.length; b++) {
            float[] r = c == null ? null : c.rot[b], p = c == null ? null : c.pos[b];
            for (int k = 0; k < 3; k++) {
                out[b][k] = r == null ? rest[b][k] : lerp(r, i0, i1, k, f, true);
                out[b][k + 3] = p == null ? 0f : lerp(p, i0, i1, k, f, false);
            }
        }
        return out;
    }

    private static float lerp(float[] a, int i0, int i1, int k, float f, boolean angle) {
        int last = a.length / 3 - 1;
        float a0 = a[Math.min(i0, last) * 3 + k];
        return a0 + delta(a[Math.min(i1, last) * 3 + k] - a0, angle) * f;
    }

    /** Angles take the short way round. */
    private static float delta(float d, boolean angle) {
        return angle ? ((d % 360f) + 540f) % 360f - 180f : d;
    }

    /** Cross-fade two poses; {@code w} 0 gives a, 1 gives b. */
    public static float[][] blend(float[][] a, float[][] b, float w) {
        float[][] out = new float[a.length][6];
        for (int i = 0; i < a.length; i++)
            for (int k = 0; k < 6; k++) out[i][k] = a[i][k] + delta(b[i][k] - a[i][k], k < 3) * w;
        return out;
    }

    /** Quads of the posed model in the body part's space (see ScytheData.build). */
    public float[] build(float[][] joints) {
        Matrix4f[] world = new Matrix4f[parent.length];
        for (int i = 0; i < world.length; i++) {
            float[] j = joints[i], o = origin[i];
            world[i] = (parent[i] >= 0 ? new Matrix4f(world[parent[i]]) : new Matrix4f())
                    .translate(j[3] + o[0], j[4] + o[1], j[5] + o[2])
                    .rotateZYX(j[2] * DEG, j[1] * DEG, j[0] * DEG)
                    .translate(-o[0], -o[1], -o[2]);
        }
        return ScytheData.build(cubes, world, PRE, tw, th, null);
    }

    public static void emit(float[] quads, PoseStack.Pose pose, VertexConsumer vc, int light) {
        ScytheData.emit(quads, pose, vc, light, -1);
    }
}
