// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A chat text: its own contents (literal or translatable) with a style and appended siblings.
// getString() renders the plain text; styles stay data.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    String getString();

    /** A mutable copy with the same contents, style and siblings. */
    MutableComponent copy();

    static MutableComponent literal(String text) { return MutableComponent.create(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return MutableComponent.create(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(null, key, args); }
}
