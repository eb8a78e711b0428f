/*
 * Draws a HUD minimap in the top-left corner: a terrain image cached in a dynamic texture, then
 * radar dots, remote players, homes, waypoints, a player arrow, a north label and a coordinate
 * strip. Each frame, render checks the player position, view size, zoom, grid and theme against
 * the last values and only re-runs rebuild, which colours a d×d square of the texture from
 * MapStore, when they differ. New map data triggers a rebuild at most every 500 ms. All world-to-pixel placement goes
 * through toScreen, and markers that must stay visible are pulled to the frame by clamp.
 */
package com.lanvanix.skills.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvanix.skills.client.ClientHomes;
import com.lanvanix.skills.client.HideUi;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemeUI;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

/** HUD minimap. Terrain is cached in a texture and redrawn when the player moves, the view, grid or theme changes or new map data arrives. */
public final class Minimap {
    private Minimap() {}

    public static final int TEX = 208; // texture size in pixels
    private static final Identifier TEX_ID = Identifier.fromNamespaceAndPath("ziellskills", "minimap");
    /**
     * Created lazily on the first render by ensureTexture and reused afterwards, so rebuild always
     * writes into the same pixels.
     */
    private static DynamicTexture texture;

    /**
     * Integer.MIN_VALUE and -1 can never match a real position or view size, so the first render
     * always rebuilds.
     */
    private static int lastX = Integer.MIN_VALUE, lastZ, lastVersion = -1, lastD = -1;
    private static float lastZoom = -1f;
    private static boolean lastGrid;
    private static Theme lastTheme;
    /**
     * Time of the last rebuild in milliseconds, used only to throttle rebuilds caused by map-data
     * changes.
     */
    private static long lastBuild = 0;

    public static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("ziellskills", "minimap"), (g, delta) -> render(g));
    }

    private static void ensureTexture() {
        if (texture != null) return;
        texture = new DynamicTexture("lanvanix_minimap", TEX, TEX, true);
        Minecraft.getInstance().getTextureManager().register(TEX_ID, texture);
    }

    /**
     * Only the top-left d×d pixels are written; render blits just that region, so stale pixels
     * beyond d are never shown.
     */
    private static void rebuild(int px, int pz, Theme t, int d, float zoom, boolean grid) {
        NativeImage img = texture.getPixels();
        // Uncharted ground is the frame colour forced fully opaque, with a 90% shade as the
        // alternate tone.
        int uncharted = t.frameDark & 0xFFFFFF | 0xFF000000, darker = ThemeUI.shade(uncharted, 0.90f);
        for (int y = 0; y < d; y++) {
            for (int x = 0; x < d; x++) {
                // Pixel x maps to a world column centred on the player; with d=100 and zoom=2, x=0
                // gives px-100 and x=50 gives px exactly.
                int wx = (int) Math.floor(px + (x - d / 2.0) * zoom);
                int wz = (int) Math.floor(pz + (y - d / 2.0) * zoom);
                int c = MapStore.color(wx, wz);
                // A colour of 0 counts as unmapped and is filled with diagonal bands that switch
                // every 4 blocks of wx+wz, so unexplored land still shows motion.
                if (c == 0) c = ((wx + wz) & 4) == 0 ? uncharted : darker;
                // Grid lines darken every 16th block column and row (chunk borders), only at zoom
                // 2 or closer, where they stay readable.
                if (grid && zoom <= 2f && ((wx & 15) == 0 || (wz & 15) == 0)) c = ThemeUI.shade(c, 0.75f);
                img.setPixel(x, y, c);
            }
        }
        // Pixel edits only reach the screen after upload, so it must follow the loops.
        texture.upload();
    }

    /** Which mobs each radar group keeps on the map (on by default). */
    private static boolean radarShows(Entity e) {
        if (e instanceof Player) return ClientSettings.flag("radar.players", true);
        if (e instanceof Villager) return ClientSettings.flag("radar.villagers", true);
        MobCategory c = e.getType().getCategory();
        if (c == MobCategory.MONSTER) return ClientSettings.flag("radar.hostile", true);
        // Items, XP orbs and projectiles are never shown, whatever the settings say.
        if (c == MobCategory.MISC) return false; // items, XP orbs, projectiles
        if (c == MobCategory.WATER_CREATURE || c == MobCategory.WATER_AMBIENT
                || c == MobCategory.UNDERGROUND_WATER_CREATURE || c == MobCategory.AXOLOTLS)
            return ClientSettings.flag("radar.water", true);
        return ClientSettings.flag("radar.animals", true); // creature + ambient = animals
    }

    private static void render(GuiGraphicsExtractor g) {
        if (HideUi.hidden || !ClientSettings.mapEnabled() || !ClientSettings.minimap()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        Theme t = ClientSettings.theme();
        ensureTexture();

        int size = ClientSettings.minimapSize();
        float zoom = ClientSettings.minimapZoom();
        boolean rotate = ClientSettings.flag("rotate", false);
        boolean grid = ClientSettings.flag("chunkgrid", false);
        // Rotating needs a square source wide enough that the frame's corners never show into it.
        int d = rotate ? Math.min(TEX, (int) Math.ceil(size * 1.42) + 2) : size;

        int px = p.getBlockX(), pz = p.getBlockZ();
        long now = System.currentTimeMillis();
        // Movement, view size, zoom, grid or theme force an immediate rebuild, but a new
        // MapStore.version alone waits until 500 ms have passed since the last build.
        if (px != lastX || pz != lastZ || d != lastD || zoom != lastZoom || grid != lastGrid || t != lastTheme
                || (MapStore.version != lastVersion && now - lastBuild > 500)) {
            rebuild(px, pz, t, d, zoom, grid);
            lastX = px; lastZ = pz; lastVersion = MapStore.version; lastBuild = now; lastD = d; lastZoom = zoom;
            lastGrid = grid; lastTheme = t;
        }

        // cx, cy is the frame centre and the point every marker offset is measured from.
        int x = 12, y = 14, cx = x + size / 2, cy = y + size / 2;
        ThemeUI.panel(g, x - 8, y - 8, size + 16, size + 16, t);

        // The map turns opposite to the player's yaw plus a half turn, so the facing direction
        // ends up at the top; yaw 0 gives a 180° turn.
        float angle = rotate ? (float) Math.toRadians(-(p.getYRot() + 180f)) : 0f;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Clips the terrain, slime overlay and radar to the square frame, which matters most for
        // the larger rotated image.
        g.enableScissor(x, y, x + size, y + size);
        // North up normally; rotated mode keeps the facing at the top.
        if (rotate) {
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate(angle);
            // After translating to the centre, the d×d image is drawn centred on the origin, then
            // rotated around it.
            g.blit(RenderPipelines.GUI_TEXTURED, TEX_ID, -d / 2, -d / 2, 0, 0, d, d, TEX, TEX);
            g.pose().popMatrix();
        } else {
            g.blit(RenderPipelines.GUI_TEXTURED, TEX_ID, x, y, 0, 0, size, size, TEX, TEX);
        }
        // Slime chunks, only when the world seed is known.
        String dim = mc.level.dimension().identifier().toString();
        // Slime chunks are overlaid only in the overworld with a known seed, unrotated and at zoom
        // 2 or closer, because the squares are drawn axis-aligned.
        if (ClientSettings.flag("slime", false) && dim.equals("minecraft:overworld")
                && ClientMapInfo.hasSeed && !rotate && zoom <= 2f) {
            // Search radius in blocks covers half the frame plus one chunk of margin; size 100 at
            // zoom 1 gives 66 blocks.
            int r = (int) ((size / 2) * zoom) + 16;
            // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down
            // for negatives too.
            for (int ccx = (px - r) >> 4; ccx <= (px + r) >> 4; ccx++)
                for (int ccz = (pz - r) >> 4; ccz <= (pz + r) >> 4; ccz++)
                    if (ClientMapInfo.isSlimeChunk(ccx, ccz)) {
                        // Screen position of the chunk's north-west corner relative to the player;
                        // each square is 16/zoom pixels wide, rounded up so neighbours touch.
                        int sx = cx + (int) Math.floor(((ccx << 4) - px) / zoom);
                        int sy = cy + (int) Math.floor(((ccz << 4) - pz) / zoom);
                        int w = (int) Math.ceil(16f / zoom);
                        g.fill(sx, sy, sx + w, sy + w, 0x5532E04A);
                    }
        }
        // Inset from the frame edge that the radar, remote players and markers each use, with
        // small extra margins.
        int half = size / 2 - 3;

        // Radar: players, villagers, hostiles, animals, water.
        Set<UUID> drawn = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e == p || !radarShows(e)) continue;
            int[] pt = toScreen(e.getX() - p.getX(), e.getZ() - p.getZ(), zoom, cos, sin);
            // Loaded entities outside the frame are dropped, not pinned to the edge like remote
            // players, homes and waypoints.
            if (Math.abs(pt[0]) > half - 3 || Math.abs(pt[1]) > half - 3) continue;
            if (ClientSettings.mobFaces()) MapDraw.face(g, e, cx + pt[0], cy + pt[1]);
            else {
                int color = MapDraw.dotColor(e);
                if (color != 0) MapDraw.dot(g, cx + pt[0], cy + pt[1], color);
            }
            // Players seen here are remembered so the remote-player list below skips them and each
            // player is drawn once.
            if (e instanceof Player) drawn.add(e.getUUID()); // dedup vs the remote player feed below
        }
        g.disableScissor();

        // Remote players in this dimension that were not already drawn from the loaded entities.
        if (ClientSettings.flag("radar.players", true)) for (ClientMapInfo.Remote r : ClientMapInfo.players()) {
            if (r.uuid().equals(p.getUUID()) || drawn.contains(r.uuid()) || !r.dimension().equals(dim)) continue;
            // Adding 0.5 aims at the centre of the reported block.
            int[] pt = clamp(toScreen(r.x() + 0.5 - p.getX(), r.z() + 0.5 - p.getZ(), zoom, cos, sin), half - 2);
            remoteFace(g, mc, r, cx + pt[0], cy + pt[1]);
        }

        // Homes in this dimension.
        for (ClientHomes.Home h : ClientHomes.all()) {
            if (!h.dimension().equals(dim)) continue;
            int[] pt = clamp(toScreen(h.x() + 0.5 - p.getX(), h.z() + 0.5 - p.getZ(), zoom, cos, sin), half);
            MapDraw.house(g, cx + pt[0], cy + pt[1]);
        }
        for (MapMarks.Mark m : MapMarks.current()) { // waypoints
            if (!m.visible || !m.dimension.equals(dim)) continue;
            int[] pt = clamp(toScreen(m.x + 0.5 - p.getX(), m.z + 0.5 - p.getZ(), zoom, cos, sin), half);
            if (m.death) MapDraw.skull(g, cx + pt[0], cy + pt[1]);
            else MapDraw.star(g, cx + pt[0], cy + pt[1], m.color);
        }
        // Player arrow points up in rotated mode.
        MapDraw.arrow(g, cx, cy, rotate ? 180f : p.getYRot(), 0xFFFF2E5B, 0xFF1A1410);
        // North label: on the dial's edge when rotated, its usual spot otherwise.
        int[] n = rotate ? clamp(toScreen(0, -1000, 1f, cos, sin), size / 2 + 2) : new int[]{0, -size / 2 - 6};
        int nx = cx + n[0], ny = cy + n[1];
        ThemeUI.round(g, nx - 5, ny - 5, 11, 10, t.outline);
        g.fill(nx - 4, ny - 4, nx + 5, ny + 4, t.ribbon);
        ThemeUI.centered(g, mc.font, "N", nx + 1, ny - 3, t.ribbonText);
        // A pickaxe symbol is prefixed when MapStore.inCave() reports true.
        String coords = (MapStore.inCave() ? "\u26CF " : "") + px + "  " + p.getBlockY() + "  " + pz;
        int w = mc.font.width(coords) + 10;
        ThemeUI.round(g, cx - w / 2, y + size + 9, w, 12, t.outline);
        g.fill(cx - w / 2 + 1, y + size + 10, cx + w / 2 - 1, y + size + 20, t.paper);
        ThemeUI.centered(g, mc.font, coords, cx, y + size + 12, t.text);
    }

    /** A remote player's face once their skin is known; a plain dot while only a position exists. */
    private static void remoteFace(GuiGraphicsExtractor g, Minecraft mc, ClientMapInfo.Remote r, int sx, int sy) {
        // Without a connection or a tab-list entry for the UUID, no skin is known, so a white dot
        // is drawn.
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(r.uuid());
        if (info == null) { MapDraw.dot(g, sx, sy, 0xFFFFFFFF); return; }
        MapDraw.skinFace(g, info.getSkin().body().texturePath(), sx, sy);
    }

    /** World-offset to minimap pixels, rotated so the facing points up when rotate is on. */
    static int[] toScreen(double dx, double dz, float zoom, double cos, double sin) {
        // Divides by zoom to turn blocks into pixels, then applies a standard 2D rotation; with
        // angle 0, zoom 2 and dx=10, the result is 5 pixels right.
        double x = dx / zoom, y = dz / zoom;
        return new int[]{(int) Math.round(x * cos - y * sin), (int) Math.round(x * sin + y * cos)};
    }

    /** Anything outside the frame goes to the frame edge. */
    static int[] clamp(int[] pt, int half) {
        int dx = pt[0], dz = pt[1];
        // Points already inside the square are returned unchanged, as the same array.
        if (Math.abs(dx) <= half && Math.abs(dz) <= half) return pt;
        // Scales both axes by one factor so direction is kept and the larger axis lands on the
        // edge; (30,10) with half 20 becomes (20,7).
        double s = (double) half / Math.max(Math.abs(dx), Math.abs(dz));
        return new int[]{(int) Math.round(dx * s), (int) Math.round(dz * s)};
    }
}
