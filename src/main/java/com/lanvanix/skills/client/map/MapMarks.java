/*
 * Keeps every map mark for all worlds in one static list. The list is read lazily from a
 * pipe-separated file on first use and rewritten in full after each change. Each mark carries the
 * world key from world(), and current, add and addDeath work only on the current world's entries.
 */
package com.lanvanix.skills.client.map;

import com.lanvanix.skills.client.ClientHomes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * The map's personal markers, stored per world in the Fabric config folder ({@code config/ziellskills_map/marks.txt}).
 */
public final class MapMarks {
    private MapMarks() {
    }

    /** Colours cycled through for new marks. */
    public static final int[] COLORS = {
            0xFFFFC933, 0xFFFF4A6E, 0xFF4AB8FF, 0xFF6EE36E, 0xFFC48AE8, 0xFFFF8A2A, 0xFFFFFFFF, 0xFF55E0E8
    };

    /** One marked location. Name, colour and visibility can be changed in place. */
    public static final class Mark {
        public final String world;
        /**
         * name, color and visible are edited in place on shared instances and only reach disk on
         * the next save.
         */
        public String name;
        public final String dimension;
        public final int x, y, z;
        public int color;
        public boolean visible;
        /**
         * Death marks are left out of add's automatic numbering, and addDeath keeps at most one
         * per world.
         */
        public final boolean death;

        Mark(String world, String name, String dimension, int x, int y, int z, int color, boolean visible, boolean death) {
            this.world = world;
            this.name = name;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.visible = visible;
            this.death = death;
        }

        public ClientHomes.Home toHome() {
            return new ClientHomes.Home(name, dimension, x, y, z);
        }
    }

    private static final List<Mark> ALL = new ArrayList<>();
    private static boolean loaded = false;
    /** True when the file could not be read, so saving would overwrite marks that were never loaded. */
    private static boolean readFailed = false;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills_map").resolve("marks.txt");
    }

    /** A stable world key: the singleplayer save name, or the multiplayer server address. */
    public static String world() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() != null) {
            // The sp_ and mp_ prefixes keep a save and a server apart when their name and address
            // are the same text.
            return "sp_" + mc.getSingleplayerServer().getWorldData().getLevelName();
        }
        if (mc.getCurrentServer() != null) {
            return "mp_" + mc.getCurrentServer().ip;
        }
        return "unknown";
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a failed read is not retried and the session starts with what was
        // parsed.
        loaded = true;
        try {
            if (!Files.exists(file())) {
                return;
            }
            // Decoded leniently, so a byte that is not UTF-8 spoils only its own name, not the whole read.
            for (String line : new String(Files.readAllBytes(file()), java.nio.charset.StandardCharsets.UTF_8).split("\\R")) {
                String[] p = line.split("\\|");
                if (p.length < 6) {
                    continue;
                }
                try {
                    // Colours are written with Integer.toHexString, so an opaque one such as
                    // ffffc933 exceeds int range; parsing as long and casting restores the same
                    // bits.
                    int color = p.length > 6 ? (int) Long.parseLong(p[6], 16) : COLORS[0];
                    boolean visible = p.length <= 7 || !p[7].equals("0"); // lines without the field default to visible
                    boolean death = p.length > 8 && p[8].equals("1");
                    ALL.add(new Mark(p[0], p[1], p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]),
                            color, visible, death));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
            readFailed = true;
        }
    }

    public static void save() {
        if (readFailed) {
            return;
        }
        try {
            Files.createDirectories(file().getParent());
            StringBuilder sb = new StringBuilder();
            for (Mark m : ALL) {
                // The name has '|' stripped so it cannot add fields when the line is read back.
                sb.append(m.world).append('|').append(m.name.replace("|", "")).append('|').append(m.dimension).append('|')
                        .append(m.x).append('|').append(m.y).append('|').append(m.z).append('|')
                        .append(Integer.toHexString(m.color)).append('|').append(m.visible ? "1" : "0").append('|')
                        .append(m.death ? "1" : "0").append('\n');
            }
            // Rewrites the whole file, including other worlds' marks, from the list in memory.
            Files.writeString(file(), sb.toString());
        } catch (Exception ignored) {
        }
    }

    public static List<Mark> current() {
        load();
        String w = world();
        List<Mark> out = new ArrayList<>();
        for (Mark m : ALL) {
            if (m.world.equals(w)) {
                out.add(m);
            }
        }
        // A new list holding the same Mark objects, so edits to them change ALL.
        return out;
    }

    public static Mark add(String name, String dimension, int x, int y, int z) {
        load();
        String w = world();
        if (name == null || name.isBlank()) {
            int n = 1;
            for (Mark m : ALL) {
                if (m.world.equals(w) && !m.death) {
                    n++;
                }
            }
            // n is one more than the existing non-death marks: two marks and a death mark give
            // "Mark 3".
            name = "Mark " + n;
        }
        // The colour index counts death marks too; with 9 existing marks the new one gets
        // COLORS[1].
        Mark m = new Mark(w, name, dimension, x, y, z, COLORS[current().size() % COLORS.length], true, false);
        ALL.add(m);
        save();
        return m;
    }

    /** Sets the single auto-placed death marker for this world (replacing any previous one), coloured red. */
    public static void addDeath(String dimension, int x, int y, int z) {
        load();
        String w = world();
        ALL.removeIf(m -> m.world.equals(w) && m.death);
        ALL.add(new Mark(w, "Death", dimension, x, y, z, 0xFFFF3030, true, true));
        save();
    }

    public static void remove(Mark m) {
        // Mark does not override equals, so this removes that exact instance.
        ALL.remove(m);
        save();
    }

    /** Removes every mark in the current world, including the death marker. */
    public static void clearCurrentWorld() {
        load();
        String w = world();
        ALL.removeIf(p -> p.world.equals(w));
        save();
    }
}
