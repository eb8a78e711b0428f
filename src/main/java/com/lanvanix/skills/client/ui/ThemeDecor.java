/*
 * Draws ornaments around container menus and other screen backdrops, following ClientSettings
 * flags and the current Theme. draw reads a container's position and size through reflection,
 * blits a shaped top and bottom frame for standard-width menus, and then hands off to corners.
 * corners picks the largest ornament size that fits the free room, then lays four texture pieces
 * from a strip or, for Celestial themes, draws arcs, stars and dots. Any reflective or runtime
 * failure inside draw sets a shared flag that disables draw for the rest of the session after
 * logging once.
 */
package com.lanvanix.skills.client.ui;

import com.lanvanix.skills.LanvanixSkills;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractFurnaceScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The menu ornaments: a shaped frame drawn above and below container menus,
 * plus the flourish pieces drawn at their corners.
 */
public final class ThemeDecor {
    private static final int PIECE = 64;

    private ThemeDecor() {}

    /**
     * Indexed by the "decor_size" level and kept in step with SIZE_NAMES.
     */
    private static final int[] SIZES = {32, 48, 64};
    private static final String[] SIZE_NAMES = {"S", "M", "L"};

    /**
     * Looked up once, on the first draw that gets past its checks, and reused for every screen.
     * All four are set together, so checking only left is enough.
     */
    private static Field left, top, w, h;
    /**
     * Once set, nothing shown here clears it, so draw stays off until the class is reloaded.
     */
    private static boolean broken = false;

    /** Name of the ornament scale currently in use, for the settings button. */
    public static String sizeName() {
        // The same level also indexes SIZES, so both arrays must keep three entries.
        return SIZE_NAMES[ClientSettings.level("decor_size", 1, 2)];
    }

    /** Which frame texture fits this screen's menu. */
    private static String kind(Screen s) {
        // The returned name becomes the prefix of the shape texture, as in
        // "textures/gui/shape/chest_top.png". Any container not listed falls back to "generic".
        if (s instanceof InventoryScreen) return "inventory";
        if (s instanceof ContainerScreen || s instanceof ShulkerBoxScreen) return "chest";
        if (s instanceof CraftingScreen) return "crafting";
        if (s instanceof AbstractFurnaceScreen) return "furnace";
        return "generic";
    }

    /** Draws the ornaments around a vanilla container menu, or does nothing. */
    public static void draw(Screen screen, GuiGraphicsExtractor g) {
        // The pattern variable cs is the container whose private layout fields are read below.
        if (broken || !(screen instanceof AbstractContainerScreen<?> cs)
            || !ThemePacks.lookActive()) return;
        Theme t = ClientSettings.theme();
        // The shaped frame needs all three flags, any one of which turns it off.
        boolean shaped = ClientSettings.flag("shaped", false)
            && ClientSettings.flag("silhouette", true)
            && ClientSettings.flag("theme_packs", true);
        boolean corners = t.decorated() && ClientSettings.flag("decor", true);
        // Returning here also skips the reflective lookup when nothing would be drawn.
        if (!shaped && !corners) return;

        try {
            if (left == null) {
                left = field("leftPos"); top = field("topPos");
                w = field("imageWidth"); h = field("imageHeight");
            }
            int x = left.getInt(cs), y = top.getInt(cs);
            int iw = w.getInt(cs), ih = h.getInt(cs);
            // A menu not yet laid out has nothing to frame.
            if (iw <= 0 || ih <= 0) return;

            // The frame is 200 pixels wide and starts 12 to the left, so 200 = 176 + 2 × 12 leaves
            // equal overhangs. That only lines up for 176-wide menus, and the creative inventory
            // is left out.
            if (shaped && iw == 176 && !(screen instanceof CreativeModeInventoryScreen)) {
                String k = kind(screen);
                // The top strip is 40 tall starting 37 above the panel, so it overlaps the panel
                // by 3 pixels. The bottom strip starts 6 above the panel's lower edge.
                g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                        "ziellskills", "textures/gui/shape/" + k + "_top.png"),
                    x - 12, y - 37, 0, 0, 200, 40, 200, 40);
                g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                        "ziellskills", "textures/gui/shape/" + k + "_bottom.png"),
                    x - 12, y + ih - 6, 0, 0, 200, 24, 200, 24);
            }
            if (corners) corners(g, x, y, iw, ih);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Covers missing fields, failed access and failed blits alike.
            broken = true;
            LanvanixSkills.LOGGER.warn(
                "Lanvanix Skills: menu ornaments turned off ({})", e.toString());
        }
    }

    /** Lays the four flourish pieces at the corners of any screen's backdrop. */
    public static void corners(GuiGraphicsExtractor g, int x, int y, int iw, int ih) {
        Theme t = ClientSettings.theme();
        if (!(t.decorated() && ClientSettings.flag("decor", true))) return;
        // Step down from the chosen scale until the outer part of a piece fits
        // in the free room around the panel.
        int room = Math.min(Math.min(x, y),
            Math.min(g.guiWidth() - (x + iw), g.guiHeight() - (y + ih)));
        int pick = ClientSettings.level("decor_size", 1, 2);
        while (pick > 0 && SIZES[pick] - SIZES[pick] / 4 > room) pick--;
        int size = SIZES[pick];
        // Celestial themes return before any decor texture is named, so they need no "_size"
        // texture.
        if (t.celestial()) {
            celestialCorners(g, x, y, iw, ih, size);
            return;
        }
        Identifier tex = Identifier.fromNamespaceAndPath("ziellskills",
            "textures/gui/decor/" + t.packId() + "_" + size + ".png");
        // Three quarters of each piece sit outside the panel, one quarter overlaps it.
        int in = size / 4, out = size - in;
        // With size 32 and room 20, out = 24 becomes 20 and in becomes 12. A negative room, where
        // the panel passes the screen edge, gives out = 0 and in = size.
        if (out > room) { out = Math.max(0, room); in = size - out; }
        int gw = g.guiWidth(), gh = g.guiHeight();
        // Strip indices 0 to 3 are top-left, top-right, bottom-left and bottom-right. The clamps
        // keep each piece inside the GUI area.
        piece(g, tex, 0, clamp(x - out, 0, gw - size), clamp(y - out, 0, gh - size), size);
        piece(g, tex, 1, clamp(x + iw - in, 0, gw - size), clamp(y - out, 0, gh - size), size);
        piece(g, tex, 2, clamp(x - out, 0, gw - size), clamp(y + ih - in, 0, gh - size), size);
        piece(g, tex, 3, clamp(x + iw - in, 0, gw - size), clamp(y + ih - in, 0, gh - size), size);
    }

    /** Celestial corner ornament: drawn arcs, stars and dotted lines. */
    private static void celestialCorners(GuiGraphicsExtractor g, int x, int y,
                                         int iw, int ih, int size) {
        // The filigree scales with the ornament size.
        int r = size / 3;
        // Each colour's top byte is its alpha, so the tracery is drawn at reduced opacity.
        int line = 0xCCD9B470;      // gold stroke
        int soft = 0x77D9B470;      // faint gold tracery
        int star = 0xFFF0A660;      // warm star
        int accent = Celestial.alpha(Celestial.TEAL, 0.7f);
        // Corner point and outward direction of each corner.
        int[][] k = {{x, y, -1, -1}, {x + iw, y, 1, -1},
            {x, y + ih, -1, 1}, {x + iw, y + ih, 1, 1}};
        for (int[] c : k) {
            int cx = c[0], cy = c[1], sx = c[2], sy = c[3];
            // Screen y grows downward, so the quarter from 0 to π/2 points right and down. This
            // gives the bottom-right corner 0, top-right -π/2, bottom-left π/2 and top-left π, so
            // each arc faces away from the panel.
            double base = sx > 0 ? (sy > 0 ? 0 : -Math.PI / 2)
                : (sy > 0 ? Math.PI / 2 : Math.PI);
            Celestial.arc(g, cx, cy, r, base, base + Math.PI / 2, line);
            // Second, fainter stroke just outside the first.
            Celestial.arc(g, cx, cy, r + 5, base + 0.15, base + Math.PI / 2 - 0.15, soft);
            // A small bead at the middle of the outer arc.
            int bx = cx + (int) Math.round(Math.cos(base + Math.PI / 4) * (r + 5));
            int by = cy + (int) Math.round(Math.sin(base + Math.PI / 4) * (r + 5));
            Celestial.disc(g, bx, by, 1, accent);
            // The star sits diagonally outward from the corner and is never smaller than 3.
            Celestial.star(g, cx + sx * (r / 2 + 2), cy + sy * (r / 2 + 2), Math.max(3, r / 4), star);
            // Dotted lines running out along both edges.
            Celestial.dots(g, cx + sx * (r + 9), cy, cx + sx * (r + 9 + r), cy, 3, soft);
            Celestial.dots(g, cx, cy + sy * (r + 9), cx, cy + sy * (r + 9 + r / 2), 3, soft);
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // max is applied last, so when hi is below lo the result is lo: a screen narrower than the
        // piece puts it at 0.
        return Math.max(lo, Math.min(hi, v));
    }

    private static void piece(GuiGraphicsExtractor g, Identifier tex,
                              int index, int x, int y, int size) {
        // The texture is four size×size pieces side by side, size × 4 wide, and index selects the
        // column at u = index × size.
        g.blit(RenderPipelines.GUI_TEXTURED, tex,
            x, y, index * size, 0, size, size, size * 4, size);
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Only fields declared on AbstractContainerScreen itself are found. A failed lookup or a
        // failed setAccessible propagates to draw, which sets broken.
        Field f = AbstractContainerScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
