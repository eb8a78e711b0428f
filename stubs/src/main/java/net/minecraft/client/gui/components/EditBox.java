// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A one-line text field: typed characters go in at the cursor while it is focused; Backspace/Delete,
// Left/Right and Home/End edit and move (SDL3 scancodes 42, 76, 80, 79, 74, 77).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * One-line text field without the real EditBox's text selection, clipboard shortcuts or horizontal
 * scrolling: the text is always drawn from its first character, and the cursor's x comes from the
 * full value even past the inner width.
 */
public class EditBox extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/text_field_highlighted");
    private static final int KEY_BACKSPACE = 42, KEY_DELETE = 76, KEY_RIGHT = 79, KEY_LEFT = 80,
            KEY_HOME = 74, KEY_END = 77;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = v.length();
        change(v);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength));
        cursor = Math.min(cursor, value.length());
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setTextShadow(boolean shadow) { this.textShadow = shadow; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    private boolean canConsumeInput() { return visible && isFocused(); }

    private void change(String v) {
        boolean changed = !v.equals(value);
        value = v;
        if (changed && responder != null) responder.accept(v);
    }

    /** Inserts the allowed characters of text at the cursor, up to the length limit. */
    private void insertText(String text) {
        StringBuilder ok = new StringBuilder();
        text.codePoints().filter(c -> c >= ' ' && c != 127 && c != '\u00a7').forEach(ok::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0 || ok.isEmpty()) return;
        String add = ok.length() > room ? ok.substring(0, room) : ok.toString();
        String v = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        change(v);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) { cursor--; change(value.substring(0, cursor) + value.substring(cursor + 1)); }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click moves the cursor to the end; the screen gives the box focus. */
    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { cursor = value.length(); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick,
                                            boolean hovered) {
        int tx = getX(), ty = getY();
        if (bordered) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, isFocused() ? SPRITE_HIGHLIGHTED : SPRITE,
                    getX(), getY(), getWidth(), getHeight());
            tx += 4;
            ty += (getHeight() - 8) / 2;
        }
        int inner = bordered ? getWidth() - 8 : getWidth();
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), inner), tx, ty, 0xFF808080, textShadow);
        } else {
            g.text(font, font.plainSubstrByWidth(value, inner), tx, ty, textColor, textShadow);
        }
        if (isFocused()) {
            int cx = tx + font.width(value.substring(0, cursor));
            // The real cursor blinks; this one is drawn on every frame while the box is focused.
            g.fill(cx, ty - 1, cx + 1, ty + 9, textColor); // the cursor
        }
    }

    @Override
    public String describe() {
        return super.describe() + " value=\"" + value + "\"";
    }
}
