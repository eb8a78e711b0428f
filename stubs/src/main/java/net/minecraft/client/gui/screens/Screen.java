// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A GUI screen: laid out by init(width, height), drawn into a GuiGraphicsExtractor, fed mouse/key events.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class Screen {
    private static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    private static final Identifier INWORLD_MENU_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    /** Widgets that take input, in the order they were added. */
    private final List<AbstractWidget> children = new ArrayList<>();
    /** Widgets drawn by Screen.extractRenderState, in the order they were added. */
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    // ---- layout ----

    /**
     * Lays the screen out for a width x height GUI (Gui.setScreen, and again on every re-open or
     * resize): drops the old widgets, focus and per-screen Fabric events, runs init(), then fires
     * Fabric's ScreenEvents.AFTER_INIT.
     */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        ScreenEvents.clearScreenEvents(this);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** Takes input but is not drawn by the screen (the screen draws it itself if it wants). */
    protected <T extends AbstractWidget> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<AbstractWidget> children() { return Collections.unmodifiableList(children); }

    /**
     * Stand-in for Fabric's Screens.getWidgets: a live list of the drawn widgets; adding to it adds a
     * drawn, clickable widget, removing from it removes the widget from the screen.
     */
    public List<AbstractWidget> widgetList() {
        return new AbstractList<>() {
            @Override public AbstractWidget get(int i) { return renderables.get(i); }

            @Override public int size() { return renderables.size(); }

            @Override public void add(int i, AbstractWidget w) {
                renderables.add(i, w);
                children.add(w);
            }

            @Override public AbstractWidget remove(int i) {
                AbstractWidget w = renderables.remove(i);
                children.remove(w);
                if (focused == w) setFocused(null);
                return w;
            }
        };
    }

    // ---- focus ----

    public AbstractWidget getFocused() { return focused; }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    // ---- drawing ----

    /**
     * One whole frame: background, the screen's own extractRenderState (the mod's override, with its
     * mixins), Fabric's per-screen afterExtract event, then the deferred tooltip on top.
     */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                                          float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        extractRenderState(g, mouseX, mouseY, partialTick);
        ScreenEvents.afterExtract(this).invoker().afterExtract(this, g, mouseX, mouseY, partialTick);
        g.extractDeferredElements();
    }

    /** The menu backdrop: the darkened in-world background while a level is loaded, else the title backdrop. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Identifier tex = minecraft.level != null ? INWORLD_MENU_BACKGROUND : MENU_BACKGROUND;
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0, 0, width, height, 32, 32);
    }

    /** Draws the renderable widgets; screens override this, call super, and draw their own content. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(renderables)) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // ---- input ----

    /** The first widget that takes the click gets focus (and the drag); a click on nothing clears focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dx, dy);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.isMouseOver(mouseX, mouseY) && w.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen (when allowed); other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** Files dragged from the desktop and dropped on the window while this screen is open. */
    public void onFilesDrop(List<Path> paths) {}

    public boolean shouldCloseOnEsc() { return true; }

    // ---- lifecycle ----

    /** Called once per client tick while the screen is open. */
    public void tick() {}

    /** Called when the screen stops being the open screen. */
    public void removed() {}

    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }
}
