// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The completions offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** All distinct suggestions of several sources, sorted by text. */
    public static Suggestions merge(Collection<Suggestions> inputs) {
        Map<String, Suggestion> all = new LinkedHashMap<>();
        for (Suggestions s : inputs) for (Suggestion x : s.list) all.putIfAbsent(x.start() + ":" + x.text(), x);
        List<Suggestion> sorted = new ArrayList<>(all.values());
        sorted.sort(Comparator.comparing(Suggestion::text, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }
}
