/*
 * Keeps the fixed list of minigame constructors; every lookup builds new instances, so callers
 * never share game state, and list order sets the order of all() and ids().
 */
package com.lanvanix.skills.party;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The registry of every Party Games minigame. */
final class Games {
    private Games() {}

    private static final List<Supplier<MG>> ALL = List.of(
            GamesA.SymbolFloor::new, GamesA.RedGreen::new, GamesA.Simon::new, GamesA.Balloon::new, GamesA.Reaction::new,
            GamesA.Count::new, GamesA.Parkour::new, GamesA.Cake::new, GamesB.Whack::new, GamesB.Bridge::new,
            GamesB.OddOne::new, GamesB.Collapse::new, GamesB.Logs::new, GamesB.Spot::new, GamesB.Stopwatch::new
    );

    static List<MG> all() {
        List<MG> l = new ArrayList<>();
        for (Supplier<MG> s : ALL) l.add(s.get());
        return l;
    }

    static List<String> ids() {
        List<String> l = new ArrayList<>();
        for (MG g : all()) l.add(g.id);
        return l;
    }

    static MG create(String id) {
        // Builds each game until one matches, returning that fresh instance, or null for an
        // unknown id.
        for (Supplier<MG> s : ALL) { MG g = s.get(); if (g.id.equals(id)) return g; }
        return null;
    }
}
