// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A text with an optional chat-filtered version (book pages, titles).
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    /** The same value, with no separate filtered version. */
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }
}
