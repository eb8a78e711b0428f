/*
 * Keeps the last seed and player list sent by the server in static fields, parses player lines and
 * answers slime-chunk queries.
 */
package com.lanvanix.skills.client.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** What the client has received from the server: the world seed for slime chunks, and the player list for the
 * shared-location overlay. */
public final class ClientMapInfo {
    private ClientMapInfo() {}

    public record Remote(UUID uuid, String name, String dimension, int x, int y, int z) {}

    public static long seed = 0L;
    public static boolean hasSeed = false;
    private static List<Remote> players = new ArrayList<>();

    public static void receive(long s, String data) {
        seed = s;
        hasSeed = true;
        List<Remote> list = new ArrayList<>();
        // Lines must be uuid|name|dimension|x|y|z; any other field count or a bad value drops only
        // that line.
        for (String line : data.split("\n")) {
            String[] p = line.split("\\|");
            if (p.length != 6) {
                continue;
            }
            try {
                list.add(new Remote(UUID.fromString(p[0]), p[1], p[2], Integer.parseInt(p[3]),
                        Integer.parseInt(p[4]), Integer.parseInt(p[5])));
            } catch (Exception ignored) {
            }
        }
        // Replaced whole, so a list returned earlier by players() keeps its old contents.
        players = list;
    }

    public static List<Remote> players() {
        return players;
    }

    public static void clear() {
        // seed keeps its value; only hasSeed gates isSlimeChunk.
        hasSeed = false;
        players = new ArrayList<>();
    }

    /** Slime-chunk test for the received seed; false while no seed is known. */
    public static boolean isSlimeChunk(int cx, int cz) {
        if (!hasSeed) {
            return false;
        }
        // + binds tighter than ^, so the XOR covers the whole sum; the cx products are computed in
        // int before widening.
        long s = seed + (long) (cx * cx * 0x4c1906) + (long) (cx * 0x5ac0db) + (long) (cz * cz) * 0x4307a7L
                + (long) (cz * 0x5f24f) ^ 0x3ad8025fL;
        Random r = new Random(s);
        // True for one chunk in ten on average.
        return r.nextInt(10) == 0;
    }
}
