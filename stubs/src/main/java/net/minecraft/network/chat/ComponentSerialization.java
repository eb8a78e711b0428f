// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The codec for chat components (item names, lore, book pages): text or translate+with, style flags and
// colour, and the siblings under "extra". Click and hover events are not saved.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
            DataResult<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            // A list of components fails here as not a text component, unlike Minecraft's codec,
            // which also accepts a list as its first component with the rest appended.
            if (entries.isError()) return DataResult.error(() -> "Not a text component: " + input);
            Map<String, T> m = new LinkedHashMap<>();
            entries.getOrThrow().forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> m.put(k, p.getSecond())));
            return decode(ops, m);
        }
    };

    private static <T> T encode(DynamicOps<T> ops, Component c) {
        List<Pair<T, T>> out = new ArrayList<>();
        if (c instanceof MutableComponent mc && mc.translationKey() != null) {
            out.add(Pair.of(ops.createString("translate"), ops.createString(mc.translationKey())));
            if (mc.translationArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : mc.translationArgs())
                    args.add(a instanceof Component ac ? encode(ops, ac) : ops.createString(String.valueOf(a)));
                out.add(Pair.of(ops.createString("with"), ops.createList(args.stream())));
            }
        } else {
            String text = c instanceof MutableComponent mc ? mc.literalText() : c.getString();
            out.add(Pair.of(ops.createString("text"), ops.createString(text == null ? "" : text)));
        }
        Style st = c.getStyle();
        // Colour is written as an int here and read back only as a number, unlike Minecraft, which
        // writes a colour name or #RRGGBB string; such a string colour is dropped by decode.
        if (st.getColor() != null) out.add(Pair.of(ops.createString("color"), ops.createInt(st.getColor().getValue())));
        Boolean[] flags = st.flagsForCodec();
        for (int i = 0; i < FLAGS.length; i++)
            if (flags[i] != null) out.add(Pair.of(ops.createString(FLAGS[i]), ops.createBoolean(flags[i])));
        if (c instanceof MutableComponent && !c.getSiblings().isEmpty())
            out.add(Pair.of(ops.createString("extra"),
                    ops.createList(c.getSiblings().stream().map(s -> encode(ops, s)).collect(Collectors.toList()).stream())));
        return ops.createMap(out.stream());
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, Map<String, T> m) {
        MutableComponent c;
        if (m.containsKey("translate")) {
            String key = ops.getStringValue(m.get("translate")).result().orElse("");
            List<Object> args = new ArrayList<>();
            if (m.containsKey("with")) ops.getStream(m.get("with")).result().ifPresent(s -> s.forEach(a ->
                    args.add(ops.getStringValue(a).result().<Object>map(x -> x).orElseGet(() -> CODEC.parse(ops, a).result().orElse(Component.empty())))));
            c = Component.translatable(key, args.toArray());
        } else {
            c = Component.literal(m.containsKey("text") ? ops.getStringValue(m.get("text")).result().orElse("") : "");
        }
        Style st = Style.EMPTY;
        if (m.containsKey("color")) {
            var rgb = ops.getNumberValue(m.get("color")).result();
            if (rgb.isPresent()) st = st.withColor(rgb.get().intValue());
        }
        for (String f : FLAGS) {
            if (!m.containsKey(f)) continue;
            Boolean v = ops.getBooleanValue(m.get(f)).result().orElse(null);
            switch (f) {
                case "bold" -> st = st.withBold(v);
                case "italic" -> st = st.withItalic(v);
                case "underlined" -> st = st.withUnderlined(v);
                case "strikethrough" -> st = st.withStrikethrough(v);
                default -> st = st.withObfuscated(v);
            }
        }
        c.setStyle(st);
        if (m.containsKey("extra")) {
            var list = ops.getStream(m.get("extra")).result();
            if (list.isPresent()) for (T e : list.get().collect(Collectors.toList())) CODEC.parse(ops, e).result().ifPresent(c::append);
        }
        return DataResult.success(c);
    }
}
