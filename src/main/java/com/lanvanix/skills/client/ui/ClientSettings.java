/*
 * Keeps the client's UI preferences in static fields and two insertion-ordered maps. load() reads
 * them from a key=value text file in the Fabric config directory, and every setter or cycler
 * updates its value and then rewrites the whole file through save(). After a successful write the
 * file therefore matches memory. Until load() runs, the field defaults apply. Sky colour links
 * themes to Celestial: load, theme changes and colour steps all push the resulting colour to
 * Celestial.variant.
 */
package com.lanvanix.skills.client.ui;

/**
 * Client-only UI preferences, persisted to config/ziellskills_client.txt
 * (written atomically where possible). The active {@link Theme}, minimap
 * toggle, waypoint range, named numeric levels, and arbitrary on/off flags.
 */
public final class ClientSettings {
    private ClientSettings() {}

    private static Theme theme = Theme.COZY;
    private static boolean minimap = true;
    private static int minimapSize = 1;   // index into MINIMAP_SIZES
    private static boolean mobFaces = true;
    private static boolean mapEnabled = true;
    /**
     * Named on/off switches. LinkedHashMap keeps save() writing them in insertion order. A key
     * absent here falls back to the default each caller passes to flag().
     */
    private static final java.util.Map<String, Boolean> FLAGS = new java.util.LinkedHashMap<>();
    /**
     * Named integers such as sky_color or decor_size. They are stored unclamped and clamped on
     * each read by level().
     */
    private static final java.util.Map<String, Integer> LEVELS = new java.util.LinkedHashMap<>();
    private static int minimapZoom = 1;   // index into MINIMAP_ZOOMS
    private static int wpRange = 1;       // index into WP_RANGES
    /**
     * The last entry acts as an effectively unlimited range, which waypointRangeName shows as
     * "always".
     */
    public static final int[] WP_RANGES = { 50, 100, 250, 500, 1000, 100_000 };
    public static final float[] MINIMAP_ZOOMS = { 0.5f, 1f, 2f, 4f };
    public static final int[] MINIMAP_SIZES = { 64, 80, 112, 144 };
    public static final String[] MINIMAP_SIZE_NAMES = { "S", "M", "L", "XL" };

    private static java.nio.file.Path file() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("ziellskills_client.txt");
    }

    /**
     * A missing file returns early and keeps every default. Keys are matched by prefix, so a
     * repeated key is decided by its last line, and unknown lines are skipped.
     */
    public static void load() {
        try {
            java.nio.file.Path f = file();
            if (!java.nio.file.Files.exists(f)) return;
            for (String line : new String(java.nio.file.Files.readAllBytes(f), java.nio.charset.StandardCharsets.UTF_8).split("\\R")) {
                // Any value other than exactly false turns the option on, so "minimap=" and
                // "minimap=yes" both give true.
                if (line.startsWith("minimap=")) minimap = !line.substring(8).trim().equals("false");
                // Out-of-range indices are clamped rather than rejected: 9 becomes 3 and -2
                // becomes 0. A non-number keeps the current value.
                if (line.startsWith("minimapSize=")) try { minimapSize = Math.max(0, Math.min(3, Integer.parseInt(line.substring(12).trim()))); } catch (NumberFormatException ignored) {}
                if (line.startsWith("mobFaces=")) mobFaces = !line.substring(9).trim().equals("false");
                if (line.startsWith("map=")) mapEnabled = !line.substring(4).trim().equals("false");
                if (line.startsWith("minimapZoom=")) try { minimapZoom = Math.max(0, Math.min(3, Integer.parseInt(line.substring(12).trim()))); } catch (NumberFormatException ignored) {}
                if (line.startsWith("wpRange=")) try { wpRange = Math.max(0, Math.min(WP_RANGES.length - 1, Integer.parseInt(line.substring(8).trim()))); } catch (NumberFormatException ignored) {}
                // eq > 6 requires a non-empty name after "level.", so "level.=5" is skipped. A bad
                // number drops only that line.
                if (line.startsWith("level.")) { int eq = line.indexOf('='); try { if (eq > 6) LEVELS.put(line.substring(6, eq), Integer.parseInt(line.substring(eq + 1).trim())); } catch (NumberFormatException ignored) {} }
                // Unlike the top-level booleans, a flag is true only for the exact text true, so
                // flag.decor=yes reads as false.
                if (line.startsWith("flag.")) { int eq = line.indexOf('='); if (eq > 5) FLAGS.put(line.substring(5, eq), line.substring(eq + 1).trim().equals("true")); }
                // Theme names match case-insensitively; an unknown name leaves the current theme
                // in place.
                if (line.startsWith("theme=")) {
                    String value = line.substring(6).trim();
                    for (Theme t : Theme.values())
                        if (t.name().equalsIgnoreCase(value)) theme = t;
                }
            }
        } catch (Exception e) {
            // A read error stops parsing, but values taken from earlier lines are kept.
            com.lanvanix.skills.LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read client settings: {}", e.toString());
        }
        // Runs after both a full read and a failed one, but not when the file is absent, because
        // that path returns early.
        Celestial.variant(skyColor());   // apply the saved sky colour
    }

    /** Active sky colour: the theme's own for celestial themes, else the saved level. */
    public static int skyColor() { return theme.celestial() ? theme.celestialColor() : level("sky_color", 0, Celestial.VARIANT_NAMES.length - 1); }

    /** Cycle the sky colour one step forward. */
    public static void nextSkyColor() {
        // Steps from the effective colour, which is the theme's own colour when a celestial theme
        // is active, and wraps past the last variant to 0.
        int next = (skyColor() + 1) % Celestial.VARIANT_NAMES.length;
        LEVELS.put("sky_color", next);
        // A celestial theme owns its colour, so stepping the colour means switching to the
        // matching celestial theme, and setTheme then saves. Otherwise only the level changes and
        // is saved.
        if (theme.celestial()) setTheme(Theme.celestial(next)); else save();
        Celestial.variant(next);
    }

    /** The "lanvanix_only" flag (on by default). */
    public static boolean lanvanixOnly() { return flag("lanvanix_only", true); }

    /**
     * Rebuilds the whole file: fixed keys first, then flags and levels in map order. It writes a
     * sibling .tmp file and moves it over the real one, so an interrupted write leaves the old
     * file whole. If an atomic move is refused, a plain replacing move follows. Any failure is
     * swallowed, leaving the change in memory but unsaved.
     */
    private static void save() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("theme=").append(theme.name()).append("\nminimap=").append(minimap)
              .append("\nminimapSize=").append(minimapSize)
              .append("\nmobFaces=").append(mobFaces).append("\nmap=").append(mapEnabled)
              .append("\nminimapZoom=").append(minimapZoom)
              .append("\nwpRange=").append(wpRange).append('\n');
            FLAGS.forEach((k, v) -> sb.append("flag.").append(k).append('=').append(v).append('\n'));
            LEVELS.forEach((k, v) -> sb.append("level.").append(k).append('=').append(v).append('\n'));
            java.nio.file.Path tmp = file().resolveSibling("ziellskills_client.txt.tmp");
            java.nio.file.Files.writeString(tmp, sb.toString());
            try {
                java.nio.file.Files.move(tmp, file(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception notAtomic) {
                java.nio.file.Files.move(tmp, file(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {}
    }

    public static Theme theme() {
        return theme;
    }

    public static boolean minimap() {
        return minimap;
    }

    /**
     * Returns pixels from MINIMAP_SIZES rather than the stored index; index 1 gives 80.
     */
    public static int minimapSize() { return MINIMAP_SIZES[minimapSize]; }
    public static String minimapSizeName() { return MINIMAP_SIZE_NAMES[minimapSize]; }
    public static void nextMinimapSize() { minimapSize = (minimapSize + 1) % MINIMAP_SIZES.length; save(); }
    /**
     * Returns def for a key never set. Toggling stores the inverse, so toggleFlag("decor", true)
     * on a fresh config stores false.
     */
    public static boolean flag(String key, boolean def) { Boolean v = FLAGS.get(key); return v == null ? def : v; }
    public static void toggleFlag(String key, boolean def) { FLAGS.put(key, !flag(key, def)); save(); }

    public static int waypointRange() { return WP_RANGES[wpRange]; }
    /**
     * Index 2 gives "250m", while the 100_000 entry gives "always".
     */
    public static String waypointRangeName() { int r = WP_RANGES[wpRange]; return r >= 100_000 ? "always" : r + "m"; }
    public static void nextWaypointRange() { wpRange = (wpRange + 1) % WP_RANGES.length; save(); }
    public static float minimapZoom() { return MINIMAP_ZOOMS[minimapZoom]; }
    /**
     * Steps clamp at the ends, so index 3 plus 1 stays 3. nextMinimapZoom instead wraps to 0.
     */
    public static void zoomMinimap(int step) { minimapZoom = Math.max(0, Math.min(MINIMAP_ZOOMS.length - 1, minimapZoom + step)); save(); }
    public static void nextMinimapZoom() { minimapZoom = (minimapZoom + 1) % MINIMAP_ZOOMS.length; save(); }
    public static boolean mapEnabled() { return mapEnabled; }
    public static void setMapEnabled(boolean on) { mapEnabled = on; save(); }
    public static boolean mobFaces() { return mobFaces; }
    public static void toggleMobFaces() { mobFaces = !mobFaces; save(); }

    public static void toggleMinimap() {
        minimap = !minimap;
        save();
    }

    /** Cycle to the next UI theme and persist the choice. */
    public static void nextTheme() {
        setTheme(theme.next());
    }

    /** Set (and persist) a specific UI theme. */
    public static void setTheme(Theme t) {
        theme = t;
        // Copies a celestial theme's colour into sky_color. After a later switch to a
        // non-celestial theme, skyColor reads that level, so the sky keeps the colour.
        if (t.celestial()) LEVELS.put("sky_color", t.celestialColor());
        Celestial.variant(skyColor());
        save();
        ThemePacks.markChanged();
    }

    /** Named numeric level, clamped to [0, max]. */
    public static int level(String key, int def, int max) {
        // Values are clamped on read, not on write: with max 2, a stored 7 gives 2.
        Integer v = LEVELS.get(key);
        return v == null ? def : Math.max(0, Math.min(max, v));
    }

    /** Cycle that level forward (wrapping). */
    public static void cycleLevel(String key, int def, int max) {
        // Wraps through 0..max. With def 1 and max 2, an unset key becomes 2, then 0, then 1.
        LEVELS.put(key, (level(key, def, max) + 1) % (max + 1));
        save();
    }
}
