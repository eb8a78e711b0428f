/*
 * Persists gacha and battle-pass state as pretty-printed JSON under the world's ziellskills/gacha
 * folder, with one players/<uuid>.json per player plus codes.json and settings.json. start must
 * run before any accessor, because dir() reads the stored server, and start and stop both drop
 * every cache so the next call reloads from disk. Each accessor loads lazily, replaces null
 * collections and strings with empty defaults, and returns the cached, mutable object. Callers
 * change that object in place and then call save, saveCodes or saveSettings to write it back. All
 * disk access goes through read and write, which share a .tmp/.bak scheme.
 */
package com.lanvanix.skills.gacha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanvanix.skills.LanvanixSkills;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds all gacha state - per-player pull history & wallets, redemption codes,
 * and server settings (rate-up / standard pool) - as JSON files in the world folder.
 * Loaded on first touch; writes go through a temp file and keep a .bak of the previous file.
 */
public final class GachaStore {

	/**
	 * Static holder only; every member is static.
	 */
	private GachaStore() {}

	// ---- data classes (Gson-serialized as-is) ----

    public static final class PlayerData {
        public int tickets;
        public int pity5, pity4;
        public boolean guaranteed;
        public String pick = "";
        public String pickYoko = "";
        public int totalPulls;
        public List<String> owned = new ArrayList<>();
        // worn cosmetics
        public String wearWings;          // elytra slot
        public String wearSword;          // sword slot
        // ---- appearance wearables. Each worn value is a cosmetic item id (or null = vanilla). ----
        public String wearHead;           // ears
        public String wearLegs;           // tails
        public String wearChest;          // foxfire
        public String wearFeet;           // pet
        public String wearBow;            // bow cosmetic
        public String wearAxe;            // axe cosmetic
        public String wearPickaxe;        // pickaxe cosmetic
        /**
         * Keyed by SkinCatalog.Slot.name() and created lazily by setWorn, so it can be null in
         * loaded data; get() does not fill it, which is why worn() checks for null.
         */
        public Map<String, String> wearMore;   // other wearable-slot picks (crossbow/trident/mace/...)
        /**
         * Example: 5 (binary 0101) hides head and legs armor; SkinApplier tests each bit against
         * the matching armor pieces.
         */
        public int hideArmor;             // bit0 head, bit1 chest, bit2 legs, bit3 feet = hide that armor
        /** The cosmetic id stored for {@code slot}, else null (vanilla). */
        public String worn(SkinCatalog.Slot slot) {
            // Nine slots read dedicated fields; any other Slot constant is looked up in wearMore
            // by its enum name, so renaming a Slot constant would no longer find picks saved under
            // the old name.
            return switch (slot) {
                case ELYTRA -> wearWings;
                case SWORD -> wearSword;
                case HEAD -> wearHead;
                case LEGS -> wearLegs;
                case CHEST -> wearChest;
                case FEET -> wearFeet;
                case BOW -> wearBow;
                case AXE -> wearAxe;
                case PICKAXE -> wearPickaxe;
                default -> wearMore == null ? null : wearMore.get(slot.name());
            };
        }
        /** Sets slot's pick (null = clear). Slot fields above, everything else in wearMore. */
        public void setWorn(SkinCatalog.Slot slot, String id) {
            // Must route each slot exactly as worn() does, or a pick would be written to one place
            // and read back from another.
            switch (slot) {
                case ELYTRA -> wearWings = id;
                case SWORD -> wearSword = id;
                case HEAD -> wearHead = id;
                case LEGS -> wearLegs = id;
                case CHEST -> wearChest = id;
                case FEET -> wearFeet = id;
                case BOW -> wearBow = id;
                case AXE -> wearAxe = id;
                case PICKAXE -> wearPickaxe = id;
                default -> {
                    if (wearMore == null) wearMore = new HashMap<>();
                    // A cleared slot loses its key instead of storing null, so wearMore holds no
                    // null values written by this method.
                    if (id == null) wearMore.remove(slot.name());
                    else wearMore.put(slot.name(), id);
                }
            }
        }
        public String lastDaily = "";   // date of the last daily claim
        public List<String> redeemed = new ArrayList<>(); // codes this player used

        // ---- event: daily quests + rex + event EXP/tier ----
        public int rex;          // Rex currency
        public int evExp, evClaimed;     // season EXP + highest tier already paid out
        public String questDay = "";     // day the daily quests below belong to
        public List<Quest> quests = new ArrayList<>(); // today's quests
        public int tradesSeen = -1;      // last villager-trade count checked (-1 = not initialized)
        public Map<String, Integer> cons = new HashMap<>();  // gacha cosmetic id -> duplicates pulled
        public Map<String, Integer> stats = new HashMap<>();   // deed counters
        public Map<String, Integer> rel = new HashMap<>();     // friendship values
        public Map<String, Quest> wq = new HashMap<>();        // weekly quests, id -> {base,done,claimed}
        public Map<String, String> wday = new HashMap<>();     // quest id -> day

        /**
         * An unknown key reads as 0, so a quest's progress (stat minus base) works for counters
         * that were never bumped.
         */
        public int stat(String key) { return stats == null ? 0 : stats.getOrDefault(key, 0); }
        /**
         * merge stores n for a new key or adds n to the existing count; the null check creates the
         * map if a caller has cleared it.
         */
        public void bump(String key, int n) { if (stats == null) stats = new HashMap<>(); stats.merge(key, n, Integer::sum); }

        // ---- Battle Pass ----
        public String bpSeason = "";            // season id this progress belongs to
        public int bpXp;                        // battle-pass XP
        public boolean bpPremium;               // holds the premium track
        public List<Integer> bpFree = new ArrayList<>();    // free-track levels already claimed
        public List<Integer> bpPrem = new ArrayList<>();    // premium-track levels already claimed
        public String bpDay = "";               // day the BP dailies below belong to
        public Map<String, Quest> bpDaily = new HashMap<>(); // today's dailies
        public String bpWeek = "";              // week the weeklies below belong to
        public Map<String, Quest> bpWeekly = new HashMap<>(); // this week's weeklies
        public List<String> bpLogins = new ArrayList<>();    // distinct days seen online
        public int bpBonus;                     // bonus levels
        public boolean newcomer;
        public long rtpLast;                    // last /rtp time (cooldown; persisted so a restart can't reset it)
        // Battle-pass reward cosmetics.
        public List<String> bpCosmetics = new ArrayList<>();
        public boolean bpTitleOn;               // battle-pass nameplate shown
        public boolean bpHaloOn;                // wings halo shown
        // Custom staff nameplate/chat tag.
        public String staffTitle = "";
        public boolean staffTitleOn;
        // Daily spend caps.
        public String capDay = "";
        public int capRex, capTickets;
        // PvP.
        public String pvpDay = "";
        public int pvpPaid;
        public List<String> pvpBeat = new ArrayList<>();
        // Pickaxe Grind.
        public String pgSeason = "";
        public int pgPoints;
        public List<Integer> pgClaimed = new ArrayList<>();
        public int pgBest;       // best round score
        public int pgPlayed, pgWins; // rounds played / wins
        public String pgDay = "";
        public int pgPaid;
    }
    /** One quest and its progress state. */
    public static final class Quest {
        public String id;
        /**
         * Example: if the counter was 12 when the quest was assigned, base keeps 12, and at 15 the
         * progress reads 3.
         */
        public Map<String, Integer> base = new HashMap<>();  // counter snapshot taken at assignment (progress = stat - base)
        public boolean done, claimed;
    }

    /** A redemption code. */
    public static final class Code {
        public int tickets;
        public int rex;
        public int maxUses;
        /**
         * codes() replaces a null list with an empty one, so callers can append without checking.
         */
        public List<String> usedBy = new ArrayList<>();
        public long created;
    }

    /** Server gacha settings. */
    public static final class Settings {
        public String rateUp = "";              // rate-up 5★ id (blank = standard)
        public String rateUpYoko = "";          // rate-up yoko id (blank = standard)
        public List<String> standard = new ArrayList<>();   // standard pool ids (admin-set)
        // ---- Battle pass ----
        public String bpSeason = "S1";          // active season id - change to roll a new season
        public String bpName = "Echo of the Warden";
        public String bpStart = "";             // season start; blank = not set
        public int bpDays = 30;                 // season length in days
        public String bpContact = "Admin";      // who to contact about battle-pass issues
        public java.util.Map<String, String> bpCodes = new java.util.LinkedHashMap<>();  // battle-pass codes
        // ---- spawn (/rtp anchor) ----
        public String spawnDim = "";
        public double spawnX, spawnY, spawnZ;
        public float spawnYaw;
        public int rtpMin = 800, rtpMax = 4000, rtpCooldown = 300; // /rtp distance range + per-player cooldown
    }

    // ---- runtime caches ----
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds every PlayerData returned by get until forget or stop, so all callers share one
     * instance per UUID; changes reach disk only through save.
     */
    private static final Map<UUID, PlayerData> PLAYERS = new HashMap<>();
    /**
     * null means not loaded yet; codes() and settings() load them on their first call.
     */
    private static Map<String, Code> codes;
    private static Settings settings;
    /**
     * Set by start and cleared by stop; dir() dereferences it outside any try, so disk access
     * before start or after stop throws instead of being logged.
     */
    private static MinecraftServer server;

    /**
     * Clears caches left from a previous server so one world's data is never served for the next.
     */
    public static void start(MinecraftServer s) {
        server = s;
        PLAYERS.clear();
        codes = null;
        settings = null;
    }

    /**
     * Discards unsaved in-memory changes; save, saveCodes and saveSettings must be called before
     * this to keep them.
     */
    public static void stop() {
        PLAYERS.clear();
        codes = null;
        settings = null;
        server = null;
    }

    /**
     * Only builds the path; write() creates the directories when the first file is saved.
     */
    private static Path dir() {
        return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("gacha");
    }

    // ---- per-player ----

    public static PlayerData get(UUID id) {
        // A cached instance is returned as is, so the normalisation below runs once per load from
        // disk, not on every call.
        PlayerData d = PLAYERS.get(id);
        if (d != null) {
            return d;
        }
        // read returns null both when neither the file nor its .bak exists and when neither can be read,
        // so either case starts the player from a fresh PlayerData.
        d = read(dir().resolve("players").resolve(id + ".json"), PlayerData.class);
        if (d == null) {
            d = new PlayerData();
        }
        // owned must be filled here, before the bow migration further down calls contains on it.
        if (d.owned == null) {
            d.owned = new ArrayList<>();
        }
        if (d.redeemed == null) {
            d.redeemed = new ArrayList<>();
        }
        if (d.lastDaily == null) {
            d.lastDaily = "";
        }
        if (d.questDay == null) {
            d.questDay = "";
        }
        if (d.quests == null) {
            d.quests = new ArrayList<>();
        }
        if (d.cons == null) {
            d.cons = new HashMap<>();
        }
        if (d.pick == null) {
            d.pick = "";
        }
        if (d.stats == null) {
            d.stats = new HashMap<>();
        }
        if (d.rel == null) {
            d.rel = new HashMap<>();
        }
        if (d.wq == null) {
            d.wq = new HashMap<>();
        }
        if (d.wday == null) {
            d.wday = new HashMap<>();
        }
        if (d.pickYoko == null) {
            d.pickYoko = "";
        }
        // Each quest needs a non-null base because progress is computed as the stat minus its
        // snapshot.
        for (Quest q : d.quests) {
            if (q.base == null) {
                q.base = new HashMap<>();
            }
        }
        if (d.bpSeason == null) {
            d.bpSeason = "";
        }
        if (d.capDay == null) {
            d.capDay = "";
        }
        if (d.bpFree == null) {
            d.bpFree = new ArrayList<>();
        }
        // Legacy save with the Echo Bow battle-pass cosmetic: grant the matching bow skin.
        if (d.bpCosmetics != null && d.bpCosmetics.contains("echo_bow") && !d.owned.contains("bow:echo_warden")) {
            d.owned.add("bow:echo_warden");
        }
        // Runs on each load from disk, so a save that owns this skin and wears no bow skin gets it
        // equipped every time the file is read; a cached instance is not re-checked.
        if (d.owned.contains("bow:echo_warden") && d.wearBow == null) {
            d.wearBow = "bow:echo_warden"; // auto-equip when no bow skin is worn
        }
        if (d.bpPrem == null) {
            d.bpPrem = new ArrayList<>();
        }
        if (d.bpDay == null) {
            d.bpDay = "";
        }
        if (d.bpDaily == null) {
            d.bpDaily = new HashMap<>();
        }
        if (d.bpWeek == null) {
            d.bpWeek = "";
        }
        if (d.bpWeekly == null) {
            d.bpWeekly = new HashMap<>();
        }
        if (d.bpLogins == null) {
            d.bpLogins = new ArrayList<>();
        }
        if (d.bpCosmetics == null) {
            d.bpCosmetics = new ArrayList<>();
        }
        // Safe to iterate only because bpDaily and bpWeekly were made non-null just above.
        for (Quest q : d.bpDaily.values()) {
            if (q.base == null) {
                q.base = new HashMap<>();
            }
        }
        for (Quest q : d.bpWeekly.values()) {
            if (q.base == null) {
                q.base = new HashMap<>();
            }
        }
        // Cached only after normalisation, so every later get returns the completed object.
        PLAYERS.put(id, d);
        return d;
    }

    /**
     * Writes only players currently cached; an id never passed to get, or already forgotten, is
     * skipped without any message.
     */
    public static void save(UUID id) {
        PlayerData d = PLAYERS.get(id);
        if (d != null) {
            write(dir().resolve("players").resolve(id + ".json"), d);
        }
    }

    /**
     * Drops the cached instance without saving, so save must be called first; the next get reads
     * the file again.
     */
    public static void forget(UUID id) {
        PLAYERS.remove(id);
    }

    // ---- codes ----

    public static Map<String, Code> codes() {
        if (codes == null) {
            // The anonymous TypeToken keeps the generic type, so Gson builds a
            // LinkedHashMap<String, Code> and the order of codes in the file is kept.
            Map<String, Code> c = read(dir().resolve("codes.json"), new TypeToken<LinkedHashMap<String, Code>>() {}.getType());
            codes = c == null ? new LinkedHashMap<>() : c;
            for (Code k : codes.values()) {
                if (k.usedBy == null) {
                    k.usedBy = new ArrayList<>();
                }
            }
        }
        return codes;
    }

    public static void saveCodes() {
        // Goes through codes(), so saving before any load first reads the file and then writes the
        // same content back.
        write(dir().resolve("codes.json"), codes());
    }

    // ---- settings ----

    public static Settings settings() {
        if (settings == null) {
            // As with players, a missing or unreadable file yields the defaults of a new Settings.
            Settings s = read(dir().resolve("settings.json"), Settings.class);
            settings = s == null ? new Settings() : s;
            if (settings.rateUp == null) {
                settings.rateUp = "";
            }
            if (settings.rateUpYoko == null) {
                settings.rateUpYoko = "";
            }
            if (settings.standard == null) {
                settings.standard = new ArrayList<>();
            }
            // A blank season counts as missing and is reset to S1, whereas the other strings are
            // replaced only when null.
            if (settings.bpSeason == null || settings.bpSeason.isEmpty()) {
                settings.bpSeason = "S1";
            }
            if (settings.bpName == null) {
                settings.bpName = "Echo of the Warden";
            }
            if (settings.bpStart == null) {
                settings.bpStart = "";
            }
            // Example: a stored bpDays of 0 or -5 becomes 30; the rtp fields get no such check.
            if (settings.bpDays <= 0) {
                settings.bpDays = 30;
            }
            if (settings.bpContact == null) {
                settings.bpContact = "Admin";
            }
            if (settings.bpCodes == null) {
                settings.bpCodes = new LinkedHashMap<>();
            }
        }
        return settings;
    }

    public static void saveSettings() {
        write(dir().resolve("settings.json"), settings());
    }

    // ---- json helpers ----

    private static <T> T read(Path p, Type type) {
        try {
            // The .bak sibling is used when the main file does not exist or cannot be read; with
            // neither present, null means no data yet.
            if (!Files.exists(p)) {
                Path bak = p.resolveSibling(p.getFileName() + ".bak");
                if (!Files.exists(bak)) {
                    return null;
                }
                p = bak;
            }
            // Gson returns null for an empty file, which callers treat the same as a missing one.
            return GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            // Any exception, from IO or from parsing, is logged and the .bak is tried; if that also
            // fails the result is null and every caller then falls back to default data.
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not read " + p, e);
            Path bak = p.resolveSibling(p.getFileName() + ".bak");
            if (!p.getFileName().toString().endsWith(".bak") && Files.exists(bak)) {
                try {
                    return GSON.fromJson(Files.readString(bak, StandardCharsets.UTF_8), type);
                } catch (Exception e2) {
                    LanvanixSkills.LOGGER.error("Lanvanix Skills: could not read " + bak, e2);
                }
            }
            return null;
        }
    }

    private static void write(Path p, Object value) {
        // Steps run in order: serialise into <name>.tmp, copy the current file to <name>.bak, then
        // rename tmp over the file, so the live file is replaced only by fully written content and
        // .bak keeps the state from before this save.
        try {
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // If serialising or this write throws, neither the live file nor .bak has been touched
            // yet.
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            if (Files.exists(p)) {
                Files.copy(p, p.resolveSibling(p.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // ATOMIC_MOVE makes the replacement a single rename where the filesystem supports
                // it; on IOException the plain move below is tried once.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING); // filesystem without atomic moves
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; the cached object in memory stays as it was.
            LanvanixSkills.LOGGER.error("Lanvanix Skills: could not save " + p, e);
        }
    }
}
