// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The GUI draw recorder: every draw call is kept as an Op in screen pixels (after the pose and the scissor).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind, bounds in screen pixels (x1/y1 exclusive), ARGB colour, free detail. */
    public record Op(String kind, int x0, int y0, int x1, int y1, int color, String detail) {
        @Override public String toString() {
            String at = kind.equals("text") || kind.equals("tooltip")
                    ? "(" + x0 + "," + y0 + ")"
                    : "[" + x0 + "," + y0 + " " + (x1 - x0) + "x" + (y1 - y0) + "]";
            String col = color == 0 ? "" : String.format(" #%08X", color);
            return kind + " " + at + col + (detail.isEmpty() ? "" : " " + detail);
        }
    }

    public final List<Op> ops = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private Component tooltip;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    // ---- shapes ----

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if ((color >>> 24) == 0) return; // fully transparent: nothing is drawn
        add("fill", x0, y0, x1, y1, color, "");
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        if ((top >>> 24) == 0 && (bottom >>> 24) == 0) return;
        add("gradient", x0, y0, x1, y1, top, String.format("to #%08X", bottom));
    }

    /** A one-pixel frame just inside x, y, w, h. */
    public void outline(int x, int y, int w, int h, int color) {
        if ((color >>> 24) == 0) return;
        add("outline", x, y, x + w, y + h, color, "");
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) return; // an alpha of 0 draws nothing
        float s = scale();
        add("text", x, y, x + font.width(text), y + font.lineHeight, color,
                quote(text) + (s != 1f ? String.format(" scale=%.2f", s) : "") + (shadow ? " shadow" : ""));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getString(), x, y, color, shadow);
    }

    // ---- textures ----

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        add("blit", x, y, x + width, y + height, 0, texture + " uv=" + (int) u + "," + (int) v
                + " tex=" + textureWidth + "x" + textureHeight);
    }

    /** A GUI sprite (widget backgrounds and the like), by its sprite id. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        add("sprite", x, y, x + width, y + height, 0, sprite.toString());
    }

    // ---- items and entities ----

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        add("item", x, y, x + 16, y + 16, 0, itemText(stack));
    }

    /** An item as held by an entity (the seed only varies animated models). */
    public void item(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        item(stack, x, y);
    }

    /** Count text (when more than one) and damage bar over an item slot. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        if (stack.getCount() != 1) {
            String n = String.valueOf(stack.getCount());
            text(font, n, x + 19 - 2 - font.width(n), y + 6 + 3, 0xFFFFFFFF, true);
        }
        if (stack.isDamaged()) {
            int w = Math.round(13f - stack.getDamageValue() * 13f / stack.getMaxDamage());
            fill(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            fill(x + 2, y + 13, x + 2 + w, y + 14, 0xFF00FF00);
        }
    }

    /** An entity render state drawn inside the rectangle x0, y0 .. x1, y1 (a GUI entity preview). */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        add("entity", x0, y0, x1, y1, 0, state.getClass().getSimpleName() + String.format(" scale=%.1f", scale));
    }

    // ---- scissor and tooltip ----

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] r = box(x0, y0, x1, y1);
        int[] top = scissors.peek();
        if (top != null) r = new int[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]),
                Math.min(r[2], top[2]), Math.min(r[3], top[3])};
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** The tooltip shown at the end of this frame; a later call in the same frame replaces it. */
    public void setTooltipForNextFrame(Component text, int x, int y) {
        this.tooltip = text;
        this.tooltipX = x;
        this.tooltipY = y;
    }

    /** End of frame: draws what was deferred (the tooltip) on top of everything. */
    public void extractDeferredElements() {
        if (tooltip == null) return;
        String s = tooltip.getString();
        // Vanilla places the box 12 px right of and 12 px above the cursor.
        int x = tooltipX + 12;
        int y = tooltipY - 12;
        ops.add(new Op("tooltip", x, y, x + s.length() * Font.CHAR_WIDTH, y + 9, 0, quote(s)));
        tooltip = null;
    }

    // ---- recording ----

    private void add(String kind, float x0, float y0, float x1, float y1, int color, String detail) {
        int[] r = box(x0, y0, x1, y1);
        int[] clip = scissors.peek();
        if (clip != null) {
            // Fully clipped draws are not visible at all; partly clipped ones keep their visible part.
            if (r[2] <= clip[0] || r[0] >= clip[2] || r[3] <= clip[1] || r[1] >= clip[3]) return;
            if (!kind.equals("text")) {
                r = new int[]{Math.max(r[0], clip[0]), Math.max(r[1], clip[1]),
                        Math.min(r[2], clip[2]), Math.min(r[3], clip[3])};
            }
        }
        ops.add(new Op(kind, r[0], r[1], r[2], r[3], color, detail));
    }

    /** Bounding box of a rectangle after the current pose, in whole pixels. */
    private int[] box(float x0, float y0, float x1, float y1) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float[][] corners = {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}};
        for (float[] c : corners) {
            Vector2f p = pose.transformPosition(new Vector2f(c[0], c[1]));
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        return new int[]{Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY)};
    }

    private float scale() {
        return (float) Math.sqrt(Math.abs(pose.m00() * pose.m11() - pose.m01() * pose.m10()));
    }

    private static String quote(String s) { return "\"" + s + "\""; }

    private static String itemText(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() != 1 ? " x" + stack.getCount() : "");
    }

    // ---- console view ----

    /** The open screen's drawing with the mouse outside the window (nothing hovered). */
    public static List<String> dump(Screen screen) { return dump(screen, -1, -1); }

    /**
     * Draws one full frame of the screen (background, content, Fabric after-extract, tooltip) and returns it
     * as printable lines: a header, the screen's widgets (bounds, message, tooltip, state), then every draw
     * in order. Runs of tiny fills (both sides at most 2 px: dots and pixel art) are summed up in one line.
     */
    public static List<String> dump(Screen screen, int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, 0f);
        List<String> out = new ArrayList<>();
        out.add("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height + (screen.isPauseScreen() ? " pause" : ""));
        for (AbstractWidget w : screen.children()) out.add("  " + w.describe());
        int small = 0;
        for (Op op : g.ops) {
            boolean tiny = (op.kind.equals("fill") || op.kind.equals("gradient"))
                    && op.x1 - op.x0 <= 2 && op.y1 - op.y0 <= 2;
            if (tiny) { small++; continue; }
            if (small > 0) { out.add("  (" + small + " tiny fills)"); small = 0; }
            out.add("  " + op);
        }
        if (small > 0) out.add("  (" + small + " tiny fills)");
        return out;
    }
}
