// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Base of screen widgets: bounds, message, tooltip, visible/active/focused, and mouse/key handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Screen widget base whose describe method, which builds the console line for one widget, has no
 * counterpart in the real class.
 */
public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int width) { this.width = width; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public Tooltip getTooltip() { return tooltip; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Draws the widget when visible and, while hovered, queues its tooltip for the end of the frame. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        boolean hovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(g, mouseX, mouseY, partialTick, hovered);
        if (hovered && tooltip != null) g.setTooltipForNextFrame(tooltip.message(), mouseX, mouseY);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                                     float partialTick, boolean hovered);

    /** A left click inside an active, visible widget runs onClick and is consumed. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike the real widget, which plays the UI click sound before running onClick, this stub
        // plays no sound on a valid click.
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(KeyEvent event) { return false; }

    public boolean charTyped(CharacterEvent event) { return false; }

    /** One console line: kind, bounds, message, tooltip and state. */
    public String describe() {
        String kind = getClass().getSimpleName().toLowerCase();
        return kind + " [" + x + "," + y + " " + width + "x" + height + "] \"" + message.getString() + "\""
                + (tooltip != null ? " tooltip=\"" + tooltip.message().getString() + "\"" : "")
                + (!visible ? " hidden" : "") + (!active ? " inactive" : "") + (focused ? " focused" : "");
    }
}
