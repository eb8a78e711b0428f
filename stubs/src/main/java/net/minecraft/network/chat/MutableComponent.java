// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The one Component implementation. There is no language data: a translatable key renders with its
// %s / %1$s placeholders filled in, or, without placeholders, as the readable last part of the key
// ("item.minecraft.diamond_sword" -> "Diamond Sword") followed by any arguments.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

/**
 * Renders a translatable key with no language data, which Minecraft's MutableComponent does not
 * do: there the key is looked up in the loaded language table, and a key with no entry shows as
 * the raw key string.
 */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String text;     // literal contents, or null when translatable
    private final String key;      // translation key, or null when literal
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent create(String text, String key, Object[] args) {
        return new MutableComponent(text, key, args == null ? new Object[0] : args);
    }

    // Read by ComponentSerialization (the stand-in's component codec).
    String literalText() { return text; }
    String translationKey() { return key; }
    Object[] translationArgs() { return args; }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(Style style) { return setStyle(style); }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** This component's own text, without siblings. */
    private String contents() {
        if (key == null) return text;
        if (key.indexOf('%') >= 0) {
            Matcher m = ARG.matcher(key);
            StringBuilder sb = new StringBuilder();
            int next = 0;
            while (m.find()) {
                String rep;
                if (m.group(2).equals("%")) rep = "%";
                else {
                    int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    rep = i >= 0 && i < args.length ? argText(args[i]) : "";
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        // Without placeholders, this stub shows a readable name built from the last part of the
        // key, followed by each argument after a space. Minecraft would show the untranslated key
        // itself and would not append the arguments.
        StringBuilder sb = new StringBuilder(readable(key));
        for (Object a : args) sb.append(' ').append(argText(a));
        return sb.toString();
    }

    private static String argText(Object a) {
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    /** "entity.minecraft.iron_golem" -> "Iron Golem". */
    private static String readable(String key) {
        String last = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder sb = new StringBuilder();
        for (String w : last.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return sb.length() > 0 ? sb.toString() : key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    @Override
    public String toString() { return getString(); }
}
