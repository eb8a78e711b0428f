/*
 * Loads a bone-and-cube model from a JSON resource once per name and draws it as textured quads.
 * parse turns each bone into a pivot, a rest rotation and flat float arrays per cube. render walks
 * the bones in file order and composes each bone's matrix onto its parent's. It then passes every
 * cube to cube, which emits six quads through face and vertex. An optional Anim adds degrees per
 * bone on top of the rest rotation each frame.
 */
package com.lanvanix.skills.client.kitsune;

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
 * Renderer for KITSUNE's custom model, loaded from {@code /assets/ziellskills/kitsune/*.json} files. A model is a bone
 * hierarchy of pivots; each bone owns cubes with per-face UVs, and renders parented to its parent bone. Animation is an
 * optional per-bone rotation added on top of the rest pose.
 */
public final class KitsuneModel {

    /** Per-bone rotation animation: rotation in degrees {x,y,z} added to the rest pose, or null for none. */
    public interface Anim {
        /**
         * Called once per bone per render; a null result keeps the rest pose, otherwise the first
         * three entries are added as x, y, z degrees.
         */
        float[] rot(String bone);
    }

    private static final class Bone {
        String name;
        /**
         * Index into bones of the parent, or -1 for a root; parse only ever stores the index of an
         * earlier bone.
         */
        int parent = -1;
        float px, py, pz;          // pivot
        float rx, ry, rz;          // rest rotation, degrees
        /**
         * Each entry is 30 floats: the from corner, the to corner, then four UV pixel values per
         * face in FACES order.
         */
        final List<float[]> cubes = new ArrayList<>();
    }

    /**
     * Keyed by resource base name; a missing or failed load stores null, so it is never retried.
     */
    private static final Map<String, KitsuneModel> CACHE = new HashMap<>();
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    private final List<Bone> bones = new ArrayList<>();
    /**
     * face divides UV pixel values by tw and th, read from the JSON keys of the same names, to get
     * texture fractions.
     */
    private float tw, th;

    /** Loads (and caches) a model by resource base name; null if absent or unreadable. */
    public static KitsuneModel get(String name) {
        // containsKey rather than a null check, because null is a cached result for a model that
        // could not be loaded.
        if (CACHE.containsKey(name)) {
            return CACHE.get(name);
        }
        KitsuneModel m = null;
        try (InputStream in = KitsuneModel.class.getResourceAsStream("/assets/ziellskills/kitsune/" + name + ".json")) {
            if (in != null) {
                m = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            // Malformed JSON or a missing key in parse lands here and also leaves null cached
            // below.
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not load kitsune model " + name, e);
        }
        CACHE.put(name, m);
        return m;
    }

    private static KitsuneModel parse(JsonObject o) {
        KitsuneModel m = new KitsuneModel();
        m.tw = o.get("tw").getAsFloat();
        m.th = o.get("th").getAsFloat();
        Map<String, Integer> index = new HashMap<>();
        for (JsonElement be : o.getAsJsonArray("bones")) {
            JsonObject b = be.getAsJsonObject();
            Bone bone = new Bone();
            bone.name = b.get("name").getAsString();
            if (b.has("parent") && !b.get("parent").isJsonNull()) {
                // Only bones already read are in index, so a parent must come earlier in the
                // array; an unknown or later name makes the bone a root. render relies on this to
                // find world[parent] already filled.
                bone.parent = index.getOrDefault(b.get("parent").getAsString(), -1);
            }
            JsonArray p = b.getAsJsonArray("pivot");
            JsonArray r = b.getAsJsonArray("rot");
            bone.px = p.get(0).getAsFloat();
            bone.py = p.get(1).getAsFloat();
            bone.pz = p.get(2).getAsFloat();
            bone.rx = r.get(0).getAsFloat();
            bone.ry = r.get(1).getAsFloat();
            bone.rz = r.get(2).getAsFloat();
            for (JsonElement ce : b.getAsJsonArray("cubes")) {
                JsonObject c = ce.getAsJsonObject();
                // [fx,fy,fz, tx,ty,tz, then 4 floats per face (u1,v1,u2,v2) in face order]
                float[] d = new float[3 + 3 + 24];
                JsonArray f = c.getAsJsonArray("from");
                JsonArray t = c.getAsJsonArray("to");
                for (int i = 0; i < 3; i++) {
                    d[i] = f.get(i).getAsFloat();
                    d[3 + i] = t.get(i).getAsFloat();
                }
                JsonObject uv = c.getAsJsonObject("uv");
                for (int k = 0; k < 6; k++) {
                    JsonArray a = uv.getAsJsonArray(FACES[k]);
                    for (int i = 0; i < 4; i++) {
                        // Face k's values land at 6 + 4k; for example east (k = 2) fills
                        // d[14..17].
                        d[6 + k * 4 + i] = a.get(i).getAsFloat();
                    }
                }
                bone.cubes.add(d);
            }
            index.put(bone.name, m.bones.size());
            m.bones.add(bone);
        }
        return m;
    }

    /** Rest-pose rotation (degrees, order x,y,z) for a bone, used so animations can add degrees on top. */
    public float[] rest(String name) {
        for (Bone b : bones) {
            if (b.name.equals(name)) {
                // A fresh array, so callers can add into it without touching the bone; unknown
                // names get zeros.
                return new float[] {b.rx, b.ry, b.rz};
            }
        }
        return new float[3];
    }

    /**
     * Renders every bone as a parented world-matrix chain (parent * local), so children follow parents and pivots stay in
     * pixels.
     */
    public void render(PoseStack.Pose pose, VertexConsumer vc, int light, Anim anim) {
        // Filled in bone order, which parse guarantees puts every parent before its children.
        Matrix4f[] world = new Matrix4f[bones.size()];
        // The 1/16 scale is applied once at the root, so pivots, corners and every child transform
        // stay in pixels.
        Matrix4f base = new Matrix4f(pose.pose()).scale(1 / 16.0f); // transforms are authored in pixels
        for (int i = 0; i < bones.size(); i++) {
            Bone b = bones.get(i);
            float rx = b.rx, ry = b.ry, rz = b.rz;
            if (anim != null) {
                float[] a = anim.rot(b.name);
                // Animation adds to the rest rotation: rest x 10 plus anim x 5 renders at 15
                // degrees.
                if (a != null) { rx += a[0]; ry += a[1]; rz += a[2]; }
            }
            // local transform: translate to pivot, rotate, translate back
            Matrix4f local = new Matrix4f()
                    .translate(b.px, b.py, b.pz)
                    .rotate(new Quaternionf().rotationZYX((float) Math.toRadians(rz), (float) Math.toRadians(ry), (float) Math.toRadians(rx)))
                    .translate(-b.px, -b.py, -b.pz);
            // The local matrix rotates about the pivot, applying X first, then Y, then Z. The
            // parent's matrix is copied first because mul overwrites its receiver and siblings
            // reuse world[parent].
            world[i] = new Matrix4f(b.parent >= 0 ? world[b.parent] : base).mul(local);
            // normal() takes the inverse transpose of the upper 3x3, which still carries the 1/16
            // scale, so face normalizes each result.
            Matrix3f normal = new Matrix3f(world[i]).normal();
            for (float[] c : b.cubes) {
                cube(world[i], normal, vc, light, c);
            }
        }
    }

    // ---- cube / face emission in the bone's pivot space (UV as a fraction of the texture) ----

    private void cube(Matrix4f m, Matrix3f nm, VertexConsumer vc, int light, float[] c) {
        // Each face call gets its index, a fixed normal and four corners; corner order sets the
        // UVs, a=(u0,v0), b=(u1,v0), c=(u1,v1), d=(u0,v1).
        float x0 = c[0], y0 = c[1], z0 = c[2], x1 = c[3], y1 = c[4], z1 = c[5];
        // face index 0..5 -> north,south,east,west,up,down (same order as FACES)
        face(m, nm, vc, light, c, 0, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0); // north
        face(m, nm, vc, light, c, 1, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);  // south
        face(m, nm, vc, light, c, 2, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);  // east
        face(m, nm, vc, light, c, 3, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // west
        // up lies on the y0 plane with normal -Y and down on y1 with +Y, so here smaller y is up.
        face(m, nm, vc, light, c, 4, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // up
        face(m, nm, vc, light, c, 5, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0); // down
    }

    /**
     * Scratch vectors are shared by all face and vertex calls, so one instance must not render on
     * two threads at once.
     */
    private final Vector3f tmp = new Vector3f(), n = new Vector3f();

    private void face(Matrix4f m, Matrix3f nm, VertexConsumer vc, int light, float[] c, int f, float nx, float ny, float nz,
            float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        int o = 6 + f * 4;
        float u0 = c[o] / tw, v0 = c[o + 1] / th, u1 = c[o + 2] / tw, v1 = c[o + 3] / th;
        // n is set once per face and reused by all four vertex calls.
        nm.transform(n.set(nx, ny, nz)).normalize();
        vertex(m, vc, light, ax, ay, az, u0, v0);
        vertex(m, vc, light, bx, by, bz, u1, v0);
        vertex(m, vc, light, cx, cy, cz, u1, v1);
        vertex(m, vc, light, dx, dy, dz, u0, v1);
    }

    private void vertex(Matrix4f m, VertexConsumer vc, int light, float x, float y, float z, float u, float v) {
        m.transformPosition(x, y, z, tmp);
        // Colour -1 sets every ARGB bit, opaque white, so the texture colours pass through
        // unchanged.
        vc.addVertex(tmp.x, tmp.y, tmp.z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(n.x, n.y, n.z);
    }
}
