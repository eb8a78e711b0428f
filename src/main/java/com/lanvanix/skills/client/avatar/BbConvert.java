/*
 * Converts a Blockbench project into compact avatar JSON holding bones, cubes, the UV grid size
 * and the base64 PNG texture. convert parses the file, indexes elements and groups by uuid, and
 * picks the most-used texture. It then walks the outliner recursively, so each group becomes a
 * bone and each referenced element becomes a cube. Elements never reached go under a root bone
 * that is made lazily. All state lives in one Ctx passed through walk, cube and rootBone, so the
 * bone indices written into "p" and "b" are positions in that shared bones array and depend on
 * insertion order. Limits are checked after the walk and fail with IllegalArgumentException.
 */
package com.lanvanix.skills.client.avatar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Blockbench .bbmodel -> avatar JSON. Groups by name:
 *  head | torso/body | right_arm | left_arm | right_leg | left_leg (attach to that limb);
 *  any other group keeps the attach point of the group it is under; "phys" in the name marks a swinging bone. */
public final class BbConvert {
    private BbConvert() {}

    /**
     * json is the UTF-8 output. bones and cubes are the emitted counts, phys counts groups whose
     * name contains "phys", and notes are warnings that did not stop the conversion.
     */
    public record Result(byte[] json, int bones, int cubes, int phys, List<String> notes) {}

    /** Bone name -> attach point, or null if the name is not a limb name. */
    static String attachOf(String name) {
        // Case is folded and underscores and spaces are removed, so "Right Arm", "right_arm" and
        // "RIGHTARM" all give "right_arm", while "rightarm2" gives null.
        String n = name.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
        return switch (n) {
            case "head" -> "head";
            case "body", "torso" -> "body";
            case "rightarm" -> "right_arm";
            case "leftarm" -> "left_arm";
            case "rightleg" -> "right_leg";
            case "leftleg" -> "left_leg";
            default -> null;
        };
    }

    /**
     * boxUv returns its rectangles in this same order, so cube can index faces and box rectangles
     * with one index.
     */
    private static final String[] DIRS = {"north", "south", "east", "west", "up", "down"};

    /**
     * Shared state for one conversion: placed holds the uuids reached from the outliner, texture
     * is the chosen texture index, and rootBone stays -1 until rootBone creates it.
     */
    private static final class Ctx {
        final JsonArray bones = new JsonArray();
        final JsonArray cubes = new JsonArray();
        final Map<String, JsonObject> elements = new HashMap<>(); // uuid -> source element
        final Map<String, JsonObject> groups = new HashMap<>();
        final Set<String> placed = new HashSet<>();
        int texture, phys, mesh, otherTex, noTex;
        int rootBone = -1;
    }

    public static Result convert(Path file) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(file,
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("elements") || !root.has("outliner"))
            throw new IllegalArgumentException("That isn't a Blockbench project (.bbmodel)");

        Ctx c = new Ctx();
        // Elements without a uuid are never indexed, so they can never become cubes.
        for (JsonElement e : root.getAsJsonArray("elements")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("uuid")) c.elements.put(o.get("uuid").getAsString(), o);
        }
        // Groups keyed by uuid (outliner only references them; children may be nested in the entry too)
        if (root.has("groups") && root.get("groups").isJsonArray())
            for (JsonElement e : root.getAsJsonArray("groups")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                if (o.has("uuid")) c.groups.put(o.get("uuid").getAsString(), o);
            }

        // The most-used texture: referenced faces contribute to the count.
        JsonArray textures = root.has("textures") ? root.getAsJsonArray("textures") : new JsonArray();
        if (textures.isEmpty()) throw new IllegalArgumentException("The model has no texture");
        Map<Integer, Integer> use = new HashMap<>();
        // Counts faces per numeric texture index. For example, 10 faces on index 1 and 4 on index
        // 0 select texture 1. Faces whose texture is false, null or a string are not counted.
        for (JsonObject el : c.elements.values()) {
            JsonObject faces = el.has("faces") ? el.getAsJsonObject("faces") : null;
            if (faces == null) continue;
            for (String d : DIRS) {
                if (!faces.has(d)) continue;
                JsonElement t = faces.getAsJsonObject(d).get("texture");
                if (t != null && !t.isJsonNull() && t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber())
                    use.merge(t.getAsInt(), 1, Integer::sum);
            }
        }
        // With no counted faces this falls back to 0. Ties depend on HashMap iteration order.
        c.texture = use.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0);
        // A face may reference an index that is not in the textures array, so an out-of-range
        // winner also falls back to 0.
        if (c.texture < 0 || c.texture >= textures.size()) c.texture = 0;

        JsonObject tex = textures.get(c.texture).getAsJsonObject();
        byte[] png = texturePng(tex, file);
        // pngSize returns null when the bytes lack the PNG signature, which also rejects non-PNG
        // data.
        int[] wh = pngSize(png);
        if (wh == null) throw new IllegalArgumentException("The texture must be a .png");
        if (wh[0] > 512 || wh[1] > 512)
            throw new IllegalArgumentException("The texture is " + wh[0] + "×" + wh[1] + ": max 512×512");

        // UV grid: per-texture override > model resolution > 64.
        float tw = 64, th = 64;
        // When resolution is present, both width and height must be present as well, or the get
        // call fails.
        if (root.has("resolution")) {
            JsonObject r = root.getAsJsonObject("resolution");
            tw = r.get("width").getAsFloat();
            th = r.get("height").getAsFloat();
        }
        if (tex.has("uv_width") && tex.has("uv_height")) {
            tw = tex.get("uv_width").getAsFloat();
            th = tex.get("uv_height").getAsFloat();
        }

        // Each top-level entry starts with no parent bone (-1), the "body" attach point, and no
        // limb name fixed yet.
        for (JsonElement node : root.getAsJsonArray("outliner"))
            walk(c, node, -1, "body", false, 0, tw, th);

        // Anything not placed ends up under the root bone
        for (Map.Entry<String, JsonObject> e : c.elements.entrySet()) {
            if (c.placed.contains(e.getKey())) continue;
            JsonObject el = e.getValue();
            String type = el.has("type") ? el.get("type").getAsString() : "cube";
            // Elements marked export:false are dropped here as well as in cube.
            if (el.has("export") && !el.get("export").getAsBoolean()) continue;
            // Only unplaced meshes are counted here. Placed ones were counted in cube and are
            // skipped above, so no mesh is counted twice.
            if (type.equals("mesh")) { c.mesh++; continue; }
            // Types other than cube and mesh are ignored without a note.
            if (type.equals("cube")) cube(c, el, rootBone(c), tw, th);
        }

        // Runs after both placement passes, so cubes from the outliner walk and from the leftover
        // loop both count.
        if (c.cubes.isEmpty())
            throw new IllegalArgumentException("No textured cubes found"
                    + (c.mesh > 0 ? " (meshes aren't supported, use cubes)" : ""));
        if (c.cubes.size() > 800)
            throw new IllegalArgumentException("Too many cubes: " + c.cubes.size() + " (max 800)");
        // The lazily created root bone counts toward this limit.
        if (c.bones.size() > 96)
            throw new IllegalArgumentException("Too many groups: " + c.bones.size() + " (max 96)");

        JsonObject out = new JsonObject();
        out.addProperty("v", 1);
        // tw and th are written so the reader can scale face UVs, which are in grid units rather
        // than pixels.
        out.addProperty("tw", tw);
        out.addProperty("th", th);
        out.add("bones", c.bones);
        out.add("cubes", c.cubes);
        out.addProperty("tex", Base64.getEncoder().encodeToString(png));
        List<String> notes = new ArrayList<>();
        if (c.mesh > 0) notes.add(c.mesh + " mesh(es) skipped (cubes only)");
        if (c.otherTex > 0) notes.add(c.otherTex + " face(s) use another texture and were skipped");
        if (c.phys == 0) notes.add("No \"phys\" group: nothing will swing");
        // The size limit applies to the serialized bytes, so the base64 texture is included.
        byte[] json = new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
        if (json.length > 2 * 1024 * 1024)
            throw new IllegalArgumentException("The model is too big (max 2 MB)");
        return new Result(json, c.bones.size(), c.cubes.size(), c.phys, notes);
    }

    /** The root bone, created lazily the first time a cube outside any group needs it. */
    private static int rootBone(Ctx c) {
        // Idempotent: every later caller gets the same index.
        if (c.rootBone >= 0) return c.rootBone;
        JsonObject b = new JsonObject();
        b.addProperty("n", "root");
        // A parent of -1 marks a bone with no parent, the same value walk passes for top-level
        // groups.
        b.addProperty("p", -1);
        b.addProperty("a", "body");
        b.add("o", arr(0, 0, 0));
        b.add("r", arr(0, 0, 0));
        b.addProperty("ph", false);
        c.bones.add(b);
        return c.rootBone = c.bones.size() - 1;
    }

    /**
     * parent is the index of the enclosing bone (-1 at the top). explicit becomes true once a
     * limb-named ancestor has fixed attach. depth bounds the recursion.
     */
    private static void walk(Ctx c, JsonElement node, int parent, String attach, boolean explicit, int depth, float tw, float th) {
        // A primitive child is an element uuid, and unknown uuids are ignored. Marking the uuid
        // placed keeps the leftover loop in convert from adding it again.
        if (node.isJsonPrimitive()) {
            JsonObject el = c.elements.get(node.getAsString());
            if (el != null) {
                c.placed.add(node.getAsString());
                cube(c, el, parent >= 0 ? parent : rootBone(c), tw, th);
            }
            return;
        }
        // A group deeper than 32 levels is dropped together with everything under it.
        if (!node.isJsonObject() || depth > 32) return; // cycle/too deep
        JsonObject g = node.getAsJsonObject();
        if (!g.has("name") && g.has("uuid")) { // A group nested with only a uuid: real name from groups[]
            JsonObject def = c.groups.get(g.get("uuid").getAsString());
            if (def != null) { // work on a copy so the groups[] entry stays untouched
                JsonObject merged = def.deepCopy();
                // The children listed in the outliner entry replace any children stored in
                // groups[].
                if (g.has("children")) merged.add("children", g.get("children"));
                g = merged;
            }
        }
        if (g.has("export") && !g.get("export").getAsBoolean()) { skip(c, g, depth); return; }
        String name = g.has("name") ? g.get("name").getAsString() : "group";

        // The first limb name along the path sets the attach point; otherwise the parent's is inherited.
        String a = BbConvert.attachOf(name);
        boolean exp = explicit;
        // Only the first limb name on the path counts. A "right_arm" group under "head" still
        // attaches to head.
        if (a != null && !explicit) { attach = a; exp = true; }
        // The match is a case-insensitive substring test, so "HairPhys" and "physics" both mark a
        // swinging bone.
        boolean phys = name.toLowerCase(Locale.ROOT).contains("phys");
        if (phys) c.phys++;

        JsonObject b = new JsonObject();
        b.addProperty("n", name);
        b.addProperty("p", parent);
        b.addProperty("a", attach);
        b.add("o", g.has("origin") ? g.getAsJsonArray("origin") : BbConvert.arr(0, 0, 0));
        b.add("r", g.has("rotation") ? g.getAsJsonArray("rotation") : BbConvert.arr(0, 0, 0));
        b.addProperty("ph", phys);
        c.bones.add(b);
        // Children receive this index as their "p", so a parent always comes before its children
        // in bones.
        int me = c.bones.size() - 1;
        if (g.has("children"))
            for (JsonElement ch : g.getAsJsonArray("children"))
                walk(c, ch, me, attach, exp, depth + 1, tw, th);
    }

    /** Marks every element under a non-exported group as placed, so none of them is emitted. */
    private static void skip(Ctx c, JsonElement node, int depth) {
        if (node.isJsonPrimitive()) { c.placed.add(node.getAsString()); return; }
        if (!node.isJsonObject() || depth > 32) return;
        JsonObject g = node.getAsJsonObject();
        if (!g.has("children") && g.has("uuid") && c.groups.containsKey(g.get("uuid").getAsString()))
            g = c.groups.get(g.get("uuid").getAsString());
        if (g.has("children"))
            for (JsonElement ch : g.getAsJsonArray("children")) skip(c, ch, depth + 1);
    }

    /**
     * Emits one cube with only the faces that are usable on the chosen texture, attached to the
     * given bone index.
     */
    private static void cube(Ctx c, JsonObject el, int bone, float tw, float th) {
        String type = el.has("type") ? el.get("type").getAsString() : "cube";
        if (type.equals("mesh")) { c.mesh++; return; }
        if (!type.equals("cube")) return;
        if (el.has("export") && !el.get("export").getAsBoolean()) return;
        float[] f = vec(el, "from"), t = vec(el, "to");
        float inflate = el.has("inflate") ? el.get("inflate").getAsFloat() : 0;
        for (int i = 0; i < 3; i++) { // inflate grows the cube on every side
            // from/to are reordered per axis before inflating. For example, from 4, to 2 and
            // inflate 0.5 give 1.5 and 4.5.
            float lo = Math.min(f[i], t[i]) - inflate, hi = Math.max(f[i], t[i]) + inflate;
            f[i] = lo; t[i] = hi;
        }
        JsonObject faces = el.has("faces") ? el.getAsJsonObject("faces") : new JsonObject();
        JsonObject fc = new JsonObject();
        // Box UV rectangles are used only when box_uv is true and uv_offset is present, and they
        // use the cube size without inflate.
        float[][] box = (el.has("box_uv") && el.get("box_uv").getAsBoolean() && el.has("uv_offset"))
                ? boxUv(el, f, t) : null;
        for (int d = 0; d < DIRS.length; d++) {
            if (!faces.has(DIRS[d])) continue;
            JsonObject face = faces.getAsJsonObject(DIRS[d]);
            JsonElement tx = face.get("texture");
            // A face with texture false or null is skipped.
            if (tx == null || tx.isJsonNull() || (tx.isJsonPrimitive() && tx.getAsJsonPrimitive().isBoolean())) {
                c.noTex++; continue; // texture:false or null
            }
            // A face on another numeric texture is skipped and reported in the notes. A
            // non-numeric, non-boolean reference passes through.
            if (tx.isJsonPrimitive() && tx.getAsJsonPrimitive().isNumber() && tx.getAsInt() != c.texture) {
                c.otherTex++; continue;
            }
            JsonArray q = new JsonArray();
            // An explicit face uv takes priority over box UV. A face with neither is dropped.
            if (face.has("uv")) { for (JsonElement u : face.getAsJsonArray("uv")) q.add(u.getAsFloat()); }
            else if (box != null) { for (float u : box[d]) q.add(u); }
            else continue;
            // Each face array is the UV values followed by the rotation, for example [0,0,8,8,90].
            q.add(face.has("rotation") ? face.get("rotation").getAsInt() : 0);
            fc.add(DIRS[d], q);
        }
        // A cube with no usable face is not emitted at all.
        if (fc.isEmpty()) return;
        JsonObject o = new JsonObject();
        o.addProperty("b", bone);
        o.add("f", arr(f[0], f[1], f[2]));
        o.add("t", arr(t[0], t[1], t[2]));
        o.add("o", el.has("origin") ? el.getAsJsonArray("origin") : arr(0, 0, 0));
        o.add("r", el.has("rotation") ? el.getAsJsonArray("rotation") : arr(0, 0, 0));
        o.add("fc", fc);
        c.cubes.add(o);
    }

    /** Box UV rectangles per face [x1,y1,x2,y2], in DIRS order. */
    private static float[][] boxUv(JsonObject el, float[] f, float[] t) {
        JsonArray off = el.getAsJsonArray("uv_offset");
        float u = off.get(0).getAsFloat(), v = off.get(1).getAsFloat();
        // Sizes are rounded to whole texels. With an 8×8×8 cube at offset (0,0), north is
        // [8,8,16,16], east is [0,8,8,16] and up is [8,0,16,8]. Down is [16,8,24,0], with y
        // running from v+dz back to v.
        float inf = 2 * (el.has("inflate") ? el.get("inflate").getAsFloat() : 0);
        float dx = Math.round(t[0] - f[0] - inf), dy = Math.round(t[1] - f[1] - inf), dz = Math.round(t[2] - f[2] - inf);
        return new float[][] {
            {u + dz, v + dz, u + dz + dx, v + dz + dy},                 // north
            {u + 2 * dz + dx, v + dz, u + 2 * dz + 2 * dx, v + dz + dy}, // south
            {u, v + dz, u + dz, v + dz + dy},                            // east
            {u + dz + dx, v + dz, u + 2 * dz + dx, v + dz + dy},         // west
            {u + dz, v, u + dz + dx, v + dz},                            // up
            {u + dz + dx, v + dz, u + dz + 2 * dx, v},                   // down
        };
    }

    private static byte[] texturePng(JsonObject tex, Path file) throws Exception {
        String src = tex.has("source") ? tex.get("source").getAsString() : "";
        int comma = src.indexOf(',');
        // Only PNG data URLs are decoded here. Any other source falls through to the path lookup.
        if (src.startsWith("data:image/png") && comma > 0)
            return Base64.getDecoder().decode(src.substring(comma + 1));
        // Saved separately: the absolute path (or one relative to the .bbmodel) in path/relative_path
        for (String k : new String[] {"path", "relative_path"}) {
            if (!tex.has(k)) continue;
            String p = tex.get(k).getAsString();
            if (p.isEmpty()) continue;
            Path f = Path.of(p);
            if (!f.isAbsolute()) f = file.toAbsolutePath().getParent().resolve(p).normalize();
            // The file must exist and the stored path must end in .png, or the next key is tried.
            if (Files.isRegularFile(f) && p.toLowerCase(Locale.ROOT).endsWith(".png"))
                return Files.readAllBytes(f);
        }
        throw new IllegalArgumentException("Can't find the model's texture: save it inside the .bbmodel (File → Save) or as a .png next to it");
    }

    static int[] pngSize(byte[] b) {
        // Checks the first four signature bytes. Width and height are then read big-endian from
        // bytes 16–23, the IHDR fields. For example, 00 00 01 00 gives 256.
        if (b == null || b.length < 24 || (b[0] & 0xFF) != 0x89 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') return null;
        int w = ((b[16] & 0xFF) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF);
        int h = ((b[20] & 0xFF) << 24) | ((b[21] & 0xFF) << 16) | ((b[22] & 0xFF) << 8) | (b[23] & 0xFF);
        return new int[] {w, h};
    }

    private static float[] vec(JsonObject o, String k) {
        float[] v = new float[3];
        // A missing key or a short array leaves the remaining components at zero.
        if (o.has(k)) { JsonArray a = o.getAsJsonArray(k); for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsFloat(); }
        return v;
    }
    /**
     * Builds a three-element JSON number array, used for default origins, rotations and cube
     * bounds.
     */
    private static JsonArray arr(float x, float y, float z) {
        JsonArray a = new JsonArray(); a.add(x); a.add(y); a.add(z); return a;
    }
}
