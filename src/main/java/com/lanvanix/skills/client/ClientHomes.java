/*
 * Holds the player's homes as the server last synced them through HomesSyncPayload. Each value
 * arrives as "dimensionId x y z" (HomeManager.sync); set parses them into Home records sorted by
 * name and drops any malformed entry. The list is replaced whole, so a list returned earlier by
 * all() keeps its old contents. clear runs on disconnect.
 */
package com.lanvanix.skills.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Client copy of "my homes", read by the Homes screen, the compass and the maps. */
public final class ClientHomes {
    private ClientHomes() {}

    /** One home: its name, dimension id (for example "minecraft:overworld") and block position. */
    public record Home(String name, String dimension, int x, int y, int z) {}

    private static List<Home> homes = List.of();

    public static void set(Map<String, String> data) {
        List<Home> list = new ArrayList<>();
        data.forEach((name, value) -> {
            String[] p = value.split(" ");
            if (p.length != 4) return;
            try {
                list.add(new Home(name, p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
            } catch (NumberFormatException ignored) {
            }
        });
        // Sorted by name, the same order as the server's homes menu.
        list.sort(Comparator.comparing(Home::name));
        homes = List.copyOf(list);
    }

    public static List<Home> all() {
        return homes;
    }

    public static void clear() {
        homes = List.of();
    }
}
