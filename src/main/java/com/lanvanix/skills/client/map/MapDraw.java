/*
 * Draws the map's pixel-art markers as GUI fills and blits: a rotated player arrow, 5x5 icons,
 * skin faces, coloured dots and mob faces from a strip texture. The arrow is first built as
 * boolean masks, which are grown into rings before any pixel is drawn. The icons share pattern.
 * face falls back on dotColor and dot when a mob has no cell.
 */
package com.lanvanix.skills.client.map;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public final class MapDraw {
    /** Colour of the player's own arrow. */
    public static final int ME_COLOR = 0xFFFF2E5B;

    private MapDraw() {
    }

    public static void px(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y, x + 1, y + 1, color);
    }

    /** A bold, pixel arrow filled with {@code fill} and outlined in white — the player position marker. */
    public static void arrow(GuiGraphicsExtractor g, int cx, int cy, float yaw, int fill, int outline) {
        int r = 10;
        // A 21x21 grid around (cx, cy); the body stays within about 6 pixels of the centre,
        // leaving room for the two rings.
        int n = r * 2 + 1;
        // Each grid pixel is rotated into the arrow's own frame. At yaw 0, a is 180 degrees, so lx
        // = -x and ly = -y. The tip at ly = -5 then lands 5 pixels below the centre.
        double a = Math.toRadians(yaw + 180);
        double cos = Math.cos(a), sin = Math.sin(a);
        boolean[][] body = new boolean[n][n];
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                double lx = x * cos + y * sin;
                double ly = -x * sin + y * cos;
                body[y + r][x + r] = inArrow(lx, ly);
            }
        }
        // outline: a white ring, then a dark ring, around the body
        boolean[][] white = grow(body, n);
        // Each grow adds one pixel all round. The colour chain checks body first, then white, then
        // dark, so only the two rings show outside the body.
        boolean[][] dark = grow(white, n);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // A colour of 0 draws nothing, so a fill of 0 leaves the body empty.
                int col = body[y][x] ? fill : white[y][x] ? 0xFFFFFFFF : dark[y][x] ? 0xFF120A0A : 0;
                if (col != 0) {
                    px(g, cx - r + x, cy - r + y, col);
                }
            }
        }
    }

    private static boolean[][] grow(boolean[][] src, int n) {
        boolean[][] out = new boolean[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Eight-neighbour dilation clipped to the grid: a cell is set when it or any
                // neighbour is set in src, and scanning stops once it is set.
                for (int dy = -1; dy <= 1 && !out[y][x]; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy, xx = x + dx;
                        if (yy >= 0 && yy < n && xx >= 0 && xx < n && src[yy][xx]) {
                            out[y][x] = true;
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    private static boolean inArrow(double x, double y) {
        double tipY = -5, backY = 4, half = 4;
        if (y < tipY || y > backY) {
            return false;
        }
        // width widens linearly from the tip (0) to half at the back
        double t = (y - tipY) / (backY - tipY);
        // t runs from 0 at the tip to 1 at the back; at y = 4 the half-width limit is 4.4. The
        // notch below removes points where y > 2.0 + 0.6|x|. At x = 0 that cuts rows past y = 2,
        // while at |x| = 4 the limit of 4.4 lies beyond the back.
        if (Math.abs(x) > half * t + 0.4) {
            return false;
        }
        // swallow taper near the back so the base reads as a notch, not a point
        return !(y > 1.6 + Math.abs(x) * ((backY - 1.6) / half) + 0.4);
    }

    /** Draws a small pixel pattern (R/Y, W and D cells in their colours, '.' empty) with a translucent outline. */
    private static void pattern(GuiGraphicsExtractor g, int x, int y, String[] rows, int r, int w, int dk, int outline) {
        // outline pass
        for (int yy = 0; yy < rows.length; yy++) {
            for (int xx = 0; xx < rows[yy].length(); xx++) {
                if (rows[yy].charAt(xx) != '.') {
                    // Each non-empty cell paints a 3x3 block in the outline's RGB at alpha 0x99,
                    // so the blocks merge into a one-pixel border; the cells are drawn over it
                    // afterwards.
                    g.fill(x + xx - 1, y + yy - 1, x + xx + 2, y + yy + 2, (outline & 0xFFFFFF) | 0x99000000);
                }
            }
        }
        for (int yy = 0; yy < rows.length; yy++) {
            for (int xx = 0; xx < rows[yy].length(); xx++) {
                char c = rows[yy].charAt(xx);
                // 'R' and 'Y' both use r, and a colour of 0 draws nothing, so star and skull pass
                // 0 for letters their grids lack.
                int col = c == 'R' || c == 'Y' ? r : c == 'W' ? w : c == 'D' ? dk : 0;
                if (col != 0) {
                    px(g, x + xx, y + yy, col);
                }
            }
        }
    }

    private static final String[] HOUSE = {
            "..R..", ".RRR.", "RRRRR", ".WDW.", ".WDW."
    };

    public static void house(GuiGraphicsExtractor g, int cx, int cy) {
        // cx - 2 and cy - 2 centre the 5x5 grid on the given point.
        pattern(g, cx - 2, cy - 2, HOUSE, 0xFFE0453A, 0xFFFFF4E0, 0xFF6E3A1A, 0xFF000000);
    }

    private static final String[] STAR = {
            "..Y..", ".YYY.", "YYYYY", ".YYY.", "Y...Y"
    };

    public static void star(GuiGraphicsExtractor g, int cx, int cy) {
        star(g, cx, cy, 0xFFFFC933);
    }

    public static void star(GuiGraphicsExtractor g, int cx, int cy, int color) {
        pattern(g, cx - 2, cy - 2, STAR, color, 0, 0, 0xFF1A1410);
    }

    private static final String[] SKULL = {
            ".WWW.", "WWWWW", "WDWDW", "WWWWW", ".W.W."
    };

    public static void skull(GuiGraphicsExtractor g, int cx, int cy) {
        pattern(g, cx - 2, cy - 2, SKULL, 0, 0xFFF0F0F0, 0xFF1A1A1A, 0xFFB01818);
    }

    /** Blits the face of a player skin (head layer + hat) into a small box centred on the map marker position. */
    public static void skinFace(GuiGraphicsExtractor g, Identifier skin, int cx, int cy) {
        int x = cx - 4;
        int y = cy - 4;
        g.fill(x - 1, y - 1, x + 9, y + 9, 0xFFFFFFFF);
        // The skin is treated as 64x64; (8, 8) is the face layer and (40, 8) the hat layer, drawn
        // second so it covers the face.
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8, 8, 8, 8, 64, 64);
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40, 8, 8, 8, 64, 64);
    }

    /** Color for a dotted mob on the overlay, by hostility/category. */
    public static int dotColor(Entity e) {
        // Player and Villager are tested before the category checks so they get their own colours;
        // 0 tells callers to skip the entity.
        if (e instanceof Player) {
            return 0xFFFFFFFF;
        }
        if (e instanceof Villager) {
            return 0xFFFFD34A;
        }
        MobCategory c = e.getType().getCategory();
        if (c == MobCategory.MONSTER) {
            return 0xFFFF4A4A;
        }
        if (c == MobCategory.MISC) {
            return 0; // skipped (boats, arrows, ...)
        }
        if (c == MobCategory.WATER_CREATURE || c == MobCategory.WATER_AMBIENT
                || c == MobCategory.UNDERGROUND_WATER_CREATURE || c == MobCategory.AXOLOTLS) {
            return 0xFF4AB8FF;
        }
        return 0xFF6EE36E;
    }

    /** A filled dot with a dark ring, centred at (x, y). */
    public static void dot(GuiGraphicsExtractor g, int x, int y, int color) {
        // Because fill ends are exclusive, this is a 4x4 dark square from x-2 to x+1 with a 2x2
        // colour centre.
        g.fill(x - 2, y - 2, x + 2, y + 2, 0xCC1A1410);
        g.fill(x - 1, y - 1, x + 1, y + 1, color);
    }

    /**
     * Strip of 8x8 cells. blit is told the width is FACE_IDS.size() * 8, which is 392 pixels for
     * 49 ids, so each added id needs one more cell in the image.
     */
    private static final Identifier FACES = Identifier.fromNamespaceAndPath("ziellskills", "textures/gui/mob_faces.png");
    /** Order matches the cells of the face strip texture — the index is the cell on the strip. */
    private static final List<String> FACE_IDS = List.of("zombie", "husk", "drowned", "skeleton", "stray",
            "wither_skeleton", "creeper", "spider", "cave_spider", "enderman", "slime", "witch", "pillager", "vindicator",
            "piglin", "zombified_piglin", "blaze", "ghast", "phantom", "cow", "mooshroom", "pig", "sheep", "chicken",
            "horse", "donkey", "wolf", "cat", "fox", "rabbit", "bee", "villager", "wandering_trader", "iron_golem",
            "squid", "glow_squid", "axolotl", "turtle", "parrot", "frog", "goat", "llama", "panda", "polar_bear",
            "guardian", "warden", "bat", "camel", "armadillo");

    /** Blits a nearby entity's face: a player's skin, or a mob's cell from the face strip framed in its dot colour. Falls
     *  back to a coloured dot when the mob has no face cell. */
    public static void face(GuiGraphicsExtractor g, Entity e, int cx, int cy) {
        int x = cx - 4;
        int y = cy - 4;
        if (e instanceof AbstractClientPlayer player) {
            // The player's own skin texture.
            skinFace(g, player.getSkin().body().texturePath(), cx, cy);
            return;
        }
        // Matches on the type key's path alone, ignoring its namespace; "creeper" is index 6, so
        // blit reads from u = 48.
        int idx = FACE_IDS.indexOf(EntityType.getKey(e.getType()).getPath());
        if (idx < 0) {
            int color = dotColor(e);
            if (color != 0) {
                dot(g, cx, cy, color);
            }
            return;
        }
        int border = dotColor(e);
        // The frame takes the dot colour, or a dark colour when dotColor returns 0.
        g.fill(x - 1, y - 1, x + 9, y + 9, border == 0 ? 0xFF1A1410 : border);
        g.blit(RenderPipelines.GUI_TEXTURED, FACES, x, y, idx * 8, 0, 8, 8, FACE_IDS.size() * 8, 8);
    }
}
