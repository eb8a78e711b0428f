/*
 * Runs a seasonal battle pass. Missions earn pass XP, XP maps to levels and past-cap bonus claims,
 * and levels unlock free item rewards plus premium currency and cosmetics. Per-player state lives
 * in GachaStore.PlayerData and season settings in GachaStore.Settings. Every read path calls
 * refresh first, so season resets and day or week rollovers happen before progress is measured. A
 * 40-tick server poll drives tick, check and addXp to complete missions. The /pass commands and
 * the network action strings drive claimAll, redeem and send, and send rebuilds the whole pass
 * screen as one JSON payload.
 */
package com.lanvanix.skills.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Season Battle Pass. 40 levels, free + premium reward track and
 * daily/weekly missions. XP keeps counting past the last level: every
 * further 1,300 XP earns a bonus reward.
 *
 * <p>Missions track vanilla stat deltas or the player's own counters and
 * keep their own state.
 */
public final class BattlePass {

    /**
     * Levels run 1..MAX_LEVEL. level() caps at this value, and claimAll and send loop over exactly
     * this many reward rows.
     */
    public static final int MAX_LEVEL = 40;
    /**
     * XP needed per level, and also per bonus claim once the cap is passed. Level n is reached at
     * (n-1)*1300 XP, so level 40 needs 50,700.
     */
    public static final int XP_PER_LEVEL = 1300;
    /**
     * Rex added by claimAll for each bonus claim, but only while the player holds premium. send
     * also exposes it as "bonusRex".
     */
    public static final int BONUS_REX = 40; // per bonus claim, premium track

    private BattlePass() {}

    /**
     * One shared SecureRandom draws mystery bundles, bonus bundles and pass-code characters.
     */
    private static final java.util.Random RNG = new java.security.SecureRandom();

    // ===================== Missions =====================

    enum Kind { STAT, COUNTER, LOGIN }

    /**
     * Describes one mission. counter is used only by COUNTER missions, and divisor and stats only
     * by STAT missions. LOGIN missions use none of them and read the player's login-day list
     * instead. target is measured in the unit left after dividing by divisor.
     */
    record Mission(String id, String name, String task, Item icon, int target, int xp,
                   Kind kind, String counter, int divisor, Supplier<List<Stat<?>>> stats) {}

    /**
     * Mission definitions, filled once by the static block. The order of each list is the order in
     * which refresh creates quest state and send shows missions.
     */
    private static final List<Mission> DAILY = new ArrayList<>();
    private static final List<Mission> WEEKLY = new ArrayList<>();
    /**
     * Resolved stat lists keyed by mission id, not by supplier. "d_kill" and "w_kill" therefore
     * each resolve and cache their own list the first time stats() runs for them.
     */
    private static final Map<String, List<Stat<?>>> STAT_CACHE = new HashMap<>();

    /**
     * The lookup of each id in Stats.CUSTOM waits until the supplier runs, which stats() does once
     * per mission.
     */
    private static Supplier<List<Stat<?>>> custom(Identifier... ids) {
        return () -> { List<Stat<?>> l = new ArrayList<>(); for (Identifier id : ids) l.add(Stats.CUSTOM.get(id)); return l; };
    }

    /** "All foods eaten" isn't one stat — sum ITEM_USED over food-flagged items. */
    private static Supplier<List<Stat<?>>> food() {
        // Walks the whole item registry and keeps the ITEM_USED stat of every item whose default
        // stack carries the FOOD component. Any item that throws while being checked is skipped,
        // so one bad item cannot empty the list.
        return () -> {
            List<Stat<?>> l = new ArrayList<>();
            for (Item it : BuiltInRegistries.ITEM) {
                try {
                    if (new ItemStack(it).has(net.minecraft.core.component.DataComponents.FOOD))
                        l.add(Stats.ITEM_USED.get(it));
                } catch (Exception ignored) {
                }
            }
            return l;
        };
    }

    /**
     * Adds a STAT mission, whose progress is the summed increase of the supplied stats divided by
     * div.
     */
    private static void stat(List<Mission> to, String id, String name, String task, Item icon,
                             int target, int xp, int div, Supplier<List<Stat<?>>> s) {
        to.add(new Mission(id, name, task, icon, target, xp, Kind.STAT, null, div, s));
    }

    /**
     * Adds a COUNTER mission, whose progress is the increase of the named PlayerData counter. Its
     * divisor is fixed at 1 and it has no stat supplier.
     */
    private static void counter(List<Mission> to, String id, String name, String task, Item icon,
                                int target, int xp, String key) {
        to.add(new Mission(id, name, task, icon, target, xp, Kind.COUNTER, key, 1, null));
    }

    static {
        // --- Daily ---
        DAILY.add(new Mission("d_login", "Check In", "Log in today", Items.CLOCK, 1, 150, Kind.LOGIN, null, 1, null));
        // Reads the same "questsDone" counter as the weekly "w_quests". Each keeps its own
        // baseline, so one finished quest advances both.
        counter(DAILY, "d_quests", "Guild Duty", "Finish 3 Guild daily quests", Items.WRITABLE_BOOK, 3, 300, "questsDone");
        stat(DAILY, "d_eat", "Hearty Meal", "Eat 10 times", Items.COOKED_BEEF, 10, 150, 1, food());
        stat(DAILY, "d_kill", "Monster Sweep", "Defeat 25 mobs", Items.IRON_SWORD, 25, 200, 1, custom(Stats.MOB_KILLS));
        // Walking and sprinting are summed in centimetres and then divided by 100. With 150,000 cm
        // walked plus 30,000 cm sprinted, progress is 1,800, which the target caps at 1,000.
        stat(DAILY, "d_walk", "Wanderlust", "Travel 1,000 blocks on foot", Items.LEATHER_BOOTS, 1000, 150, 100, custom(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM));
        // PLAY_TIME counts game ticks, and the divisor of 1,200 (20 ticks per second times 60)
        // turns it into minutes to match the target of 45.
        stat(DAILY, "d_play", "Hangout", "Play for 45 minutes", Items.CAMPFIRE, 45, 200, 1200, custom(Stats.PLAY_TIME));
        counter(DAILY, "d_mine", "Miner", "Mine 150 blocks", Items.IRON_PICKAXE, 150, 200, "blocksMined");
        // "partyPlayed" is only read here. The counter is bumped outside this class, so this class
        // does not check the 2+ player condition.
        counter(DAILY, "d_party", "Party Time", "Play 1 Party Games party (2+ players)", Items.CAKE, 1, 300, "partyPlayed");
        stat(DAILY, "d_fish", "Fishing Trip", "Catch 3 fish", Items.COD, 3, 150, 1, custom(Stats.FISH_CAUGHT));
        stat(DAILY, "d_trade", "Haggle", "Trade 3 times with villagers", Items.EMERALD, 3, 150, 1, custom(Stats.TRADED_WITH_VILLAGER));
        stat(DAILY, "d_breed", "Farmer", "Breed 3 animals", Items.WHEAT, 3, 150, 1, custom(Stats.ANIMALS_BRED));

        // --- Weekly ---
        WEEKLY.add(new Mission("w_login", "Faithful", "Log in on 5 days this week", Items.CLOCK, 5, 1000, Kind.LOGIN, null, 1, null));
        counter(WEEKLY, "w_quests", "Guild Veteran", "Finish 20 Guild daily quests", Items.BOOK, 20, 1500, "questsDone");
        stat(WEEKLY, "w_kill", "Hunter", "Defeat 200 mobs", Items.BOW, 200, 1000, 1, custom(Stats.MOB_KILLS));
        stat(WEEKLY, "w_walk", "Explorer", "Travel 10,000 blocks on foot", Items.COMPASS, 10000, 1000, 100, custom(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM));
        stat(WEEKLY, "w_fish", "Angler", "Catch 15 fish", Items.FISHING_ROD, 15, 800, 1, custom(Stats.FISH_CAUGHT));
        stat(WEEKLY, "w_trade", "Merchant", "Trade 20 times with villagers", Items.EMERALD, 20, 800, 1, custom(Stats.TRADED_WITH_VILLAGER));
        // Fed by check(), which bumps "bpDailyDone" each time a daily mission completes. The
        // weekly baseline is taken at week rollover, so only dailies finished this week count.
        counter(WEEKLY, "w_pass", "Pass Grinder", "Finish 20 daily pass missions", Items.NETHER_STAR, 20, 1500, "bpDailyDone");
        counter(WEEKLY, "w_party", "Party Animal", "Play 5 Party Games parties (2+ players)", Items.FIREWORK_ROCKET, 5, 1500, "partyPlayed");
        counter(WEEKLY, "w_mine", "Deep Digger", "Mine 2,000 blocks", Items.DIAMOND_PICKAXE, 2000, 1200, "blocksMined");
        // The target is 480 minutes (8 hours), because the divisor of 1,200 again turns ticks into
        // minutes.
        stat(WEEKLY, "w_play", "Dedicated", "Play for 8 hours", Items.CLOCK, 480, 1500, 1200, custom(Stats.PLAY_TIME));
        stat(WEEKLY, "w_breed", "Rancher", "Breed 20 animals", Items.HAY_BLOCK, 20, 800, 1, custom(Stats.ANIMALS_BRED));
    }

    /**
     * Returns the cached stat list for the mission, running its supplier on first use. Baselines
     * in take and deltas in progress go through this one method, so both always see the same
     * stats.
     */
    private static List<Stat<?>> stats(Mission m) {
        return STAT_CACHE.computeIfAbsent(m.id(), k -> m.stats().get());
    }

    // ===================== Rewards =====================

    /** type: astral / rex / item / cos / random (a mystery bundle); for items, cos holds the item id. */
    record Reward(String type, int n, String label, String cos) {}

    /** Mystery bundle pool: {item, count}. */
    private static final Object[][] RANDOM = {
            {Items.ENDER_PEARL, 6}, {Items.NAME_TAG, 2}, {Items.GOLDEN_APPLE, 2},
            {Items.DIAMOND, 2}, {Items.EMERALD, 12}, {Items.AMETHYST_SHARD, 16}, {Items.SADDLE, 1},
            {Items.LAPIS_LAZULI, 24}, {Items.HONEY_BOTTLE, 6}, {Items.COOKED_SALMON, 16}, {Items.TNT, 4},
            {Items.GLOW_BERRIES, 16}};

    /** Bonus reward pool past the last level: {item, count}. */
    private static final Object[][] BONUS = {
            {Items.BREAD, 8}, {Items.COOKED_BEEF, 6}, {Items.GOLDEN_CARROT, 4},
            {Items.IRON_INGOT, 4}, {Items.GOLD_INGOT, 3}, {Items.EMERALD, 3}, {Items.EXPERIENCE_BOTTLE, 6},
            {Items.ENDER_PEARL, 2}, {Items.LAPIS_LAZULI, 8}, {Items.COOKED_SALMON, 6}, {Items.HONEY_BOTTLE, 3},
            {Items.REDSTONE, 12}};

    /**
     * Builds an item reward whose cos field holds the item's registry key string, which claimAll
     * parses back into an Item. The label gets "×n" only when n > 1, so item(BREAD, 8, "Bread") is
     * labelled "Bread ×8" and a single Diamond is just "Diamond".
     */
    private static Reward item(Item it, int n, String name) {
        return new Reward("item", n, name + (n > 1 ? " ×" + n : ""),
                BuiltInRegistries.ITEM.getKey(it).toString());
    }

    /** Free track: curated survival loot. */
    static Reward free(int lv) {
        // Free reward per level. Levels 10, 20, 30 and 40 have no case and fall to the default of
        // 1 Astral, as does any level outside 1..40. The "random" rewards carry no item; claimAll
        // rolls one from RANDOM when they are claimed.
        return switch (lv) {
            case 1 -> item(Items.BREAD, 8, "Bread");
            case 2 -> item(Items.IRON_INGOT, 4, "Iron Ingot");
            case 3 -> item(Items.COOKED_BEEF, 6, "Steak");
            case 4 -> item(Items.GOLD_INGOT, 3, "Gold Ingot");
            case 5 -> item(Items.EMERALD, 4, "Emerald");
            case 6 -> item(Items.GOLDEN_CARROT, 6, "Golden Carrot");
            case 7 -> item(Items.IRON_INGOT, 8, "Iron Ingot");
            case 8 -> item(Items.EXPERIENCE_BOTTLE, 8, "Bottle o' Enchanting");
            case 9 -> new Reward("random", 1, "Mystery Bundle (random item)", null);
            case 11 -> item(Items.GOLD_INGOT, 6, "Gold Ingot");
            case 12 -> item(Items.EMERALD, 6, "Emerald");
            case 13 -> item(Items.ENDER_PEARL, 4, "Ender Pearl");
            case 14 -> item(Items.PUMPKIN_PIE, 6, "Pumpkin Pie");
            case 15 -> item(Items.DIAMOND, 1, "Diamond");
            case 16 -> item(Items.IRON_INGOT, 12, "Iron Ingot");
            case 17 -> item(Items.GOLDEN_APPLE, 1, "Golden Apple");
            case 18 -> new Reward("random", 1, "Mystery Bundle (random item)", null);
            case 19 -> item(Items.EXPERIENCE_BOTTLE, 12, "Bottle o' Enchanting");
            case 21 -> item(Items.COOKED_PORKCHOP, 10, "Cooked Porkchop");
            case 22 -> item(Items.GOLD_INGOT, 10, "Gold Ingot");
            case 23 -> item(Items.NAME_TAG, 1, "Name Tag");
            case 24 -> item(Items.EMERALD, 10, "Emerald");
            case 25 -> item(Items.DIAMOND, 2, "Diamond");
            case 26 -> item(Items.GOLDEN_CARROT, 12, "Golden Carrot");
            case 27 -> new Reward("random", 1, "Mystery Bundle (random item)", null);
            case 28 -> item(Items.EXPERIENCE_BOTTLE, 16, "Bottle o' Enchanting");
            case 29 -> item(Items.GOLDEN_APPLE, 2, "Golden Apple");
            case 31 -> item(Items.COOKED_MUTTON, 10, "Cooked Mutton");
            case 32 -> item(Items.IRON_INGOT, 16, "Iron Ingot");
            case 33 -> item(Items.EMERALD, 12, "Emerald");
            case 34 -> item(Items.GOLD_INGOT, 12, "Gold Ingot");
            case 35 -> item(Items.EXPERIENCE_BOTTLE, 16, "Bottle o' Enchanting");
            case 36 -> new Reward("random", 1, "Mystery Bundle (random item)", null);
            case 37 -> item(Items.GOLDEN_CARROT, 16, "Golden Carrot");
            case 38 -> item(Items.DIAMOND, 2, "Diamond");
            case 39 -> item(Items.ENDER_PEARL, 8, "Ender Pearl");
            default -> new Reward("astral", 1, "1 Astral", null);
        };
    }

    /**
     * Each pool entry is {Item, Integer}. The casts assume that shape, so a new entry of another
     * shape would fail when it is drawn.
     */
    private static ItemStack stackOf(Object[] entry) {
        return new ItemStack((Item) entry[0], (int) entry[1]);
    }

    /** Hand an item out, dropping what doesn't fit at the player's feet. */
    private static void giveItem(net.minecraft.server.level.ServerPlayer p, ItemStack s) {
        // Inventory.add shrinks the stack by whatever it stored, so if the add fails partway only
        // the remainder is dropped. A stack that is empty afterwards is skipped. The dropped
        // entity appears half a block above the player's feet.
        if (p.getInventory().add(s) || s.isEmpty()) return;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(
                p.level(), p.getX(), p.getY() + 0.5, p.getZ(), s);
        // Clearing the pickup delay lets the player collect the overflow at once.
        e.setNoPickUpDelay();
        p.level().addFreshEntity(e);
    }

    /** Premium track: Astral, Rex and cosmetics. */
    static Reward premium(int lv) {
        // Premium reward per level. Explicit cases win over the default rule, so level 15 is a
        // cosmetic even though it is a multiple of 3. Every "cos" reward also carries Astral in n,
        // which claimAll credits next to the cosmetic. Under the default rule, level 6 gives 2
        // Astral and level 7 gives 60 Rex.
        return switch (lv) {
            case 1 -> new Reward("cos", 3, "Name icon: Echo Star + 3 Astral", "icon_echostar");
            case 5, 25, 30 -> new Reward("astral", 3, "3 Astral", null);
            case 10 -> new Reward("cos", 4, "Name icon: Moon Ring + 4 Astral", "icon_moonring");
            case 15 -> new Reward("cos", 5, "Title: ECHO WARDEN + 5 Astral", "title_echo");
            case 20 -> new Reward("cos", 6, "Echo Skull (pet) + 6 Astral", "echo_skull");
            case 28 -> new Reward("cos", 5, "Warden's Halo + 5 Astral", "halo_echo");
            case 35 -> new Reward("cos", 5, "Name icon: Soul Skull + 5 Astral", "icon_soulskull");
            case 40 -> new Reward("cos", 10, "Echo Warden Bow (bow skin) + 10 Astral", "echo_bow");
            // Rest: multiples of 3 are Astral, the others Rex.
            default -> (lv % 3 == 0)
                    ? new Reward("astral", 2, "2 Astral", null)
                    : new Reward("rex", 60, "60 Rex", null);
        };
    }

    static String cosName(String id) {
        // Display name for a cosmetic id. Ids without a case are returned unchanged.
        return switch (id) {
            case "title_echo" -> "Title: Echo Warden";
            case "echo_skull" -> "Echo Skull";
            case "halo_echo" -> "Warden's Halo";
            case "icon_echostar" -> "Icon: Echo Star";
            case "icon_moonring" -> "Icon: Moon Ring";
            case "icon_soulskull" -> "Icon: Soul Skull";
            case "echo_bow" -> "Echo Warden Bow";
            default -> id;
        };
    }

    // ===================== State & season =====================

    private static LocalDate today() { return LocalDate.now(Gacha.WIB); }

    static GachaStore.Settings settings() { return GachaStore.settings(); }

    /**
     * Season start date. A blank setting is set to today and saved at once, so the first call
     * fixes the start date. A value that cannot be parsed falls back to today on every call
     * without being saved.
     */
    static LocalDate start() {
        GachaStore.Settings s = settings();
        if (s.bpStart == null || s.bpStart.isEmpty()) {
            s.bpStart = today().toString();
            GachaStore.saveSettings();
        }
        try { return LocalDate.parse(s.bpStart); } catch (Exception e) { return today(); }
    }

    /**
     * The end date is exclusive: with bpDays = 30, the season runs from the start day through
     * start + 29 days.
     */
    static LocalDate end() { return start().plusDays(settings().bpDays); }

    /**
     * True from the start day up to, but not including, end(). tick() stops all tracking outside
     * this window, though the commands and screen still work.
     */
    static boolean running() {
        LocalDate t = today();
        return !t.isBefore(start()) && t.isBefore(end());
    }

    /**
     * The Monday of the current week as an ISO date string. It serves as the weekly rollover key,
     * and progress and send parse it back into a date.
     */
    private static String weekKey() {
        return today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
    }

    /** Bonus claims earned past the last level. */
    public static int bonusEarned(int xp) {
        // Counts whole 1,300-XP steps beyond 39 * 1,300 = 50,700 (the level-40 threshold), with
        // negatives clamped to 0. For example, 52,000 XP gives 1 claim and 51,999 gives 0. The
        // integer division rounds toward zero, so any XP below the threshold yields 0.
        return Math.max(0, (xp - (MAX_LEVEL - 1) * XP_PER_LEVEL) / XP_PER_LEVEL);
    }

    public static int level(int xp) {
        // For example, 0 XP is level 1, 1,300 XP is level 2, and anything at or above 50,700 stays
        // at 40.
        return Math.min(MAX_LEVEL, 1 + xp / XP_PER_LEVEL);
    }

    /** A new season fully resets the player's pass; dailies and weeklies roll over on a new day/week. */
    private static void refresh(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d) {
        // Must run before progress is read. It resets the pass when the season id differs, records
        // today's login, and retakes mission baselines on a new day or week. Clearing bpDay and
        // bpWeek in the reset makes the rollover branches below run right after it.
        String season = settings().bpSeason;
        // A null d.bpSeason also counts as a new season, since equals is called on the settings
        // value.
        if (!season.equals(d.bpSeason)) {
            d.bpSeason = season;
            d.bpXp = 0;
            d.bpPremium = false;
            d.bpFree.clear();
            d.bpPrem.clear();
            d.bpDaily.clear();
            d.bpWeekly.clear();
            d.bpDay = "";
            d.bpWeek = "";
            d.bpLogins.clear();
            d.bpBonus = 0;
        }
        String day = today().toString();
        // bpLogins holds unique ISO days for the whole season. It is the only source for both
        // LOGIN missions.
        if (!d.bpLogins.contains(day)) d.bpLogins.add(day);
        // A new day rebuilds every daily quest with fresh baselines, which drops completed flags
        // and progress from the day before.
        if (!day.equals(d.bpDay)) {
            d.bpDaily.clear();
            for (Mission m : DAILY) d.bpDaily.put(m.id(), take(p, d, m));
            d.bpDay = day;
        }
        String week = weekKey();
        // Same as the daily rollover, keyed by the Monday of the week.
        if (!week.equals(d.bpWeek)) {
            d.bpWeekly.clear();
            for (Mission m : WEEKLY) d.bpWeekly.put(m.id(), take(p, d, m));
            d.bpWeek = week;
        }
        // Add any missions missing from the saved state.
        for (Mission m : DAILY) {
            // Fills in baselines for any listed mission whose id is absent from the saved map,
            // without touching existing entries.
            if (!d.bpDaily.containsKey(m.id())) d.bpDaily.put(m.id(), take(p, d, m));
        }
        for (Mission m : WEEKLY) {
            if (!d.bpWeekly.containsKey(m.id())) d.bpWeekly.put(m.id(), take(p, d, m));
        }
    }

    /**
     * Creates quest state with a baseline snapshot. STAT missions store each stat's current value
     * under its name, and COUNTER missions store the counter under "#" plus its key so the two
     * kinds cannot share a key. LOGIN missions need no baseline.
     */
    private static GachaStore.Quest take(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d, Mission m) {
        GachaStore.Quest q = new GachaStore.Quest();
        q.id = m.id();
        if (m.kind() == Kind.STAT) {
            for (Stat<?> s : stats(m)) q.base.put(s.getName(), p.getStats().getValue(s));
        } else if (m.kind() == Kind.COUNTER) {
            // The baseline stored here is the current counter value, so the mission only counts
            // increases made after this point.
            q.base.put("#" + m.counter(), d.stat(m.counter()));
        }
        return q;
    }

    /**
     * Returns progress capped at target. A done quest reports target without recomputing. The
     * weekly flag matters only for LOGIN missions, where it switches between "logged in today" and
     * "days logged in this week".
     */
    static int progress(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d,
                        Mission m, GachaStore.Quest q, boolean weekly) {
        if (q.done) return m.target();
        long sum = 0;
        switch (m.kind()) {
            case STAT -> {
                for (Stat<?> s : stats(m)) {
                    int now = p.getStats().getValue(s);
                    // A stat with no stored baseline defaults to its current value, giving 0. A
                    // value that drops below its baseline also counts as 0 rather than negative.
                    sum += Math.max(0, now - q.base.getOrDefault(s.getName(), now));
                }
                // The division happens after summing, so walk and sprint centimetres combine
                // before rounding down. For example, 99 + 99 cm gives 1 block, not 0.
                sum /= m.divisor();
            }
            case COUNTER -> {
                int now = d.stat(m.counter());
                // As with stats, a missing baseline yields 0 and a counter that went down yields
                // 0.
                sum = Math.max(0, now - q.base.getOrDefault("#" + m.counter(), now));
            }
            case LOGIN -> {
                if (!weekly) {
                    // This is 1 whenever refresh has already logged today, which every caller does
                    // first, so the daily check-in completes on the first tick of the day.
                    sum = d.bpLogins.contains(today().toString()) ? 1 : 0;
                } else {
                    // Counts login days in [Monday, Monday + 7). Days from earlier weeks that are
                    // still in bpLogins are ignored, and so is any entry that cannot be parsed.
                    LocalDate w = LocalDate.parse(weekKey());
                    for (String s : d.bpLogins) {
                        try {
                            LocalDate x = LocalDate.parse(s);
                            if (!x.isBefore(w) && x.isBefore(w.plusDays(7))) sum++;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // The sum is a long, so adding large stat deltas cannot overflow before the cap brings it
        // back into int range.
        return (int) Math.min(m.target(), sum);
    }

    // ===================== Tick =====================

    private static void tick(net.minecraft.server.level.ServerPlayer p) {
        if (!running()) return; // outside the season nothing is tracked
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // Concatenating day, week and season keys before and after refresh shows whether refresh
        // rolled anything over, which decides whether the player must be saved even if no mission
        // finished.
        String before = d.bpDay + d.bpWeek + d.bpSeason;
        refresh(p, d);
        boolean changed = !before.equals(d.bpDay + d.bpWeek + d.bpSeason);
        // Dailies are checked before weeklies, so a daily completion that bumps "bpDailyDone" can
        // also complete the weekly "Pass Grinder" in the same tick.
        changed |= check(p, d, DAILY, d.bpDaily, false);
        changed |= check(p, d, WEEKLY, d.bpWeekly, true);
        if (changed) GachaStore.save(p.getUUID());
    }

    /**
     * Completes every quest that has reached its target and returns whether any state changed so
     * tick() can save. Quests missing from the map are skipped. Mission XP is granted here, with
     * no separate claim step.
     */
    private static boolean check(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d,
                                 List<Mission> list, Map<String, GachaStore.Quest> qs, boolean weekly) {
        boolean changed = false;
        for (Mission m : list) {
            GachaStore.Quest q = qs.get(m.id());
            if (q == null || q.done) continue;
            if (progress(p, d, m, q, weekly) < m.target()) continue;
            // done and claimed are set together and never cleared here. Only a rollover in refresh
            // replaces the quest, so each mission pays out at most once per day or week.
            q.done = true;
            q.claimed = true;
            changed = true;
            if (!weekly) d.bump("bpDailyDone", 1); // feeds the weekly "Pass Grinder"
            Quests.title(p,
                    Component.literal("✔ PASS MISSION")
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                    Component.literal(m.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                            .append(Component.literal("  +" + m.xp() + " Pass XP").withStyle(ChatFormatting.AQUA)));
            Quests.sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.3f);
            // The addXp call comes after the title and sound, so the XP and level-up chat lines
            // follow the mission notice.
            addXp(p, d, m.xp(), (weekly ? "Weekly: " : "Daily: ") + m.name());
        }
        return changed;
    }

    /**
     * Adds XP (negative from the admin command) and floors the total at 0. It compares level and
     * bonus count before and after to announce a new bonus or level. It does not save, so callers
     * must persist the player.
     */
    static void addXp(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d, int xp, String why) {
        int before = level(d.bpXp);
        int bonusBefore = bonusEarned(d.bpXp);
        d.bpXp = Math.max(0, d.bpXp + xp);
        int after = level(d.bpXp);
        // Announced only when the bonus count rises. A single large grant that crosses several
        // steps still produces one message.
        if (bonusEarned(d.bpXp) > bonusBefore) {
            p.sendSystemMessage(star("Battle Pass ").append(
                    Component.literal("Bonus reward ready!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal("  Claim it: /pass").withStyle(ChatFormatting.GRAY)));
            Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.4f);
        }
        p.sendSystemMessage(star("Battle Pass ").append(
                Component.literal("+" + xp + " XP").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("  (" + why + ")").withStyle(ChatFormatting.GRAY)));
        // For example, 2,500 XP plus 200 goes from level 2 to level 3, so one "Level 3!" message
        // is sent, naming the final level even when several were gained.
        if (after > before) {
            p.sendSystemMessage(star("Battle Pass ").append(
                    Component.literal("Level " + after + "!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal("  Claim your rewards: /pass").withStyle(ChatFormatting.GRAY)));
            Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.2f);
        }
    }

    /** Claim everything earned so far (only unclaimed). */
    private static String claimAll(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d) {
        // Grants every unclaimed free reward up to the current level, every unclaimed premium
        // reward if premium is active, and all pending bonus claims. Astral and Rex are summed
        // first and credited once. Labels for items and cosmetics gather in cos for the summary.
        // It returns null when nothing was granted.
        int lv = level(d.bpXp);
        int astral = 0, rex = 0;
        boolean wearNow = false;
        List<String> cos = new ArrayList<>();
        for (int i = 1; i <= lv; i++) {
            Reward f = free(i);
            // The level is marked claimed before the reward is handed out. Inventory overflow is
            // dropped rather than refused, so a claim never has to be rolled back.
            if (f != null && !d.bpFree.contains(i)) {
                d.bpFree.add(i);
                switch (f.type()) {
                    case "astral" -> astral += f.n();
                    case "item" -> {
                        // This reverses item(): cos holds the registry key string saved when the
                        // reward was built.
                        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(f.cos()));
                        giveItem(p, new ItemStack(it, f.n()));
                        cos.add(f.label());
                    }
                    case "random" -> {
                        // Each mystery bundle picks one RANDOM entry uniformly, independently per
                        // level claimed.
                        ItemStack s = stackOf(RANDOM[RNG.nextInt(RANDOM.length)]);
                        // Named before giveItem, which uses the stack up.
                        cos.add("Mystery Bundle: " + s.getHoverName().getString() + " ×" + s.getCount());
                        giveItem(p, s);
                    }
                }
            }
            // Premium levels are only marked when premium is active. A player who buys premium
            // later can still claim every premium level already reached.
            if (d.bpPremium && !d.bpPrem.contains(i)) {
                Reward r = premium(i);
                d.bpPrem.add(i);
                switch (r.type()) {
                    case "astral" -> astral += r.n();
                    case "rex" -> rex += r.n();
                    // This covers "cos" rewards: n is credited as Astral, and the cosmetic id is
                    // recorded once even if claimed again.
                    default -> {
                        astral += r.n();
                        if (r.cos() != null && !d.bpCosmetics.contains(r.cos())) {
                            d.bpCosmetics.add(r.cos());
                            // The title and the halo switch on automatically the first time they
                            // are earned.
                            if (r.cos().equals("title_echo")) d.bpTitleOn = true;
                            if (r.cos().equals("halo_echo")) d.bpHaloOn = true;
                        }
                        if ("echo_bow".equals(r.cos())) {
                            if (!d.owned.contains("bow:echo_warden")) d.owned.add("bow:echo_warden");
                            // An equipped bow skin already set is left alone. The echo bow only
                            // fills an empty slot, though wearNow still re-applies skins.
                            if (d.wearBow == null || d.wearBow.isEmpty()) d.wearBow = "bow:echo_warden";
                            wearNow = true;
                        }
                        cos.add(cosName(r.cos()));
                    }
                }
            }
        }
        // Bonus claims: each rolls a random item bundle; premium holders also get Rex.
        int bonus = bonusEarned(d.bpXp);
        // bpBonus counts the bonus claims already paid, so this loop pays exactly the difference.
        // Claims paid before premium was active stay counted and never pay Rex later.
        while (d.bpBonus < bonus) {
            d.bpBonus++;
            ItemStack s = stackOf(BONUS[RNG.nextInt(BONUS.length)]);
            // Named before giveItem, which uses the stack up.
            cos.add("Bonus: " + s.getHoverName().getString() + " ×" + s.getCount());
            giveItem(p, s);
            if (d.bpPremium) rex += BONUS_REX;
        }
        // Nothing new was earned, so there is no save, no sync and a refusal sound. action() turns
        // the null into its "nothing to claim" toast.
        if (astral == 0 && rex == 0 && cos.isEmpty()) {
            Quests.sound(p, SoundEvents.VILLAGER_NO, 1.0f);
            return null;
        }
        // Runs after the bow id is added to owned and wearBow, so the skin applier sees the new
        // state.
        if (wearNow) com.lanvanix.skills.gacha.SkinApplier.apply(p);
        // The Astral total goes into d.tickets.
        d.tickets += astral;
        if (rex > 0) {
            d.rex += rex;
            d.bump("rexEarned", rex);
        }
        GachaStore.save(p.getUUID());
        StringBuilder sb = new StringBuilder();
        if (astral > 0) sb.append("+").append(astral).append(" Astral");
        if (rex > 0) sb.append(sb.length() > 0 ? "  ·  " : "").append("+").append(rex).append(" Rex");
        for (String c : cos) sb.append(sb.length() > 0 ? "  ·  " : "").append(c).append("!");
        p.sendSystemMessage(star("Battle Pass rewards: ")
                .append(Component.literal(sb.toString()).withStyle(ChatFormatting.GOLD)));
        // Rank display is refreshed only when cosmetics or items were granted, since titles and
        // halos show through it.
        if (!cos.isEmpty()) com.lanvanix.skills.rank.RankManager.update(p, false);
        Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.5f);
        // The sync comes after the save so the client receives the updated currency and ownership.
        com.lanvanix.skills.gacha.Gacha.sync(p);
        return sb.toString();
    }

    // ===================== Premium activation =====================

    /** One-use codes; a used code keeps the redeemer's UUID. */
    public static String[] redeem(net.minecraft.server.level.ServerPlayer p, String raw) {
        // Codes are matched trimmed and in root-locale upper case, the same form createCodes
        // produces and the delete command normalises to. A null argument becomes an empty string.
        String c = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        refresh(p, d);
        // This check comes before the code lookup, so a player who already has premium cannot use
        // up a code.
        if (d.bpPremium) return new String[]{"no", "Your Premium Pass is already active this season."};
        Map<String, String> codes = settings().bpCodes;
        if (!codes.containsKey(c)) return new String[]{"no", "That pass code doesn't exist."};
        // Unused codes map to an empty value, and a used code maps to its redeemer's UUID, so the
        // first redeemer blocks everyone after.
        if (!codes.get(c).isEmpty()) return new String[]{"no", "This pass code was already used."};
        // The code is marked used and the settings saved before the player is flagged, so the code
        // is persisted as spent first.
        codes.put(c, p.getUUID().toString());
        GachaStore.saveSettings();
        d.bpPremium = true;
        GachaStore.save(p.getUUID());
        Quests.title(p,
                Component.literal("✦ PREMIUM PASS").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.literal(settings().bpName + " unlocked! Claim your rewards")
                        .withStyle(ChatFormatting.WHITE));
        Quests.sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8f);
        return new String[]{"ok", "Premium Pass unlocked! Claim your premium rewards."};
    }

    // ===================== Network =====================

    public static void action(net.minecraft.server.level.ServerPlayer p, String act) {
        // Dispatches client actions after refreshing pass state. Replies go through send(), which
        // always re-sends the full screen, and a toast starting with "!" marks a failure or
        // refusal.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        refresh(p, d);
        // Claims everything at once; the client has no per-level claim.
        if (act.equals("claim")) {
            String r = claimAll(p, d);
            send(p, r == null ? "!Nothing to claim yet" : r);
        } else if (act.startsWith("wear:")) { // wear:staff|title|halo:on|off
            // Expects exactly three parts such as "wear:halo:on". Any other length changes nothing
            // and only syncs.
            String[] w = act.split(":");
            if (w.length == 3 && w[1].equals("staff")) {
                boolean on = w[2].equals("on");
                // Turning the staff title on requires a non-blank staffTitle, while turning it off
                // always works.
                if (!on || (d.staffTitle != null && !d.staffTitle.isEmpty())) {
                    d.staffTitleOn = on;
                    GachaStore.save(p.getUUID());
                    com.lanvanix.skills.rank.RankManager.update(p, false);
                }
            } else if (w.length == 3) {
                boolean title = w[1].equals("title"), on = w[2].equals("on");
                if (title) d.staffTitleOn = false; // the two title slots are exclusive
                String id = title ? "title_echo" : "halo_echo";
                // Turning on requires owning the cosmetic, while turning off is always allowed.
                if (d.bpCosmetics.contains(id) || !on) {
                    if (title) d.bpTitleOn = on; else d.bpHaloOn = on;
                    GachaStore.save(p.getUUID());
                    com.lanvanix.skills.rank.RankManager.update(p, false);
                }
            }
            // This sync runs for every "wear:" action, including ones that changed nothing, so the
            // client is always corrected. The wear branch sends no toast.
            com.lanvanix.skills.gacha.Gacha.sync(p);
        } else if (act.equals("title") || act.equals("halo")) {
            boolean title = act.equals("title");
            String id = title ? "title_echo" : "halo_echo";
            // The toggle only works on earned cosmetics. Otherwise an error toast comes back and
            // nothing is saved.
            if (!d.bpCosmetics.contains(id)) { send(p, "!You haven't earned that yet"); return; }
            if (title) d.bpTitleOn = !d.bpTitleOn; else d.bpHaloOn = !d.bpHaloOn;
            GachaStore.save(p.getUUID());
            com.lanvanix.skills.rank.RankManager.update(p, false);
            boolean on = title ? d.bpTitleOn : d.bpHaloOn;
            com.lanvanix.skills.gacha.Gacha.sync(p);
            send(p, cosName(id) + (on ? " on" : " off"));
        } else if (act.startsWith("icon:")) {
            // Everything after "icon:" is passed to NameIcons as the icon id, and ownership is
            // checked there.
            String icon = act.substring("icon:".length());
            if (!com.lanvanix.skills.rank.NameIcons.owns(p, icon)) {
                send(p, "!You haven't earned that icon yet");
                return;
            }
            com.lanvanix.skills.rank.NameIcons.set(p, icon);
            send(p, "Name icon changed");
        } else if (act.startsWith("redeem:")) {
            String[] r = redeem(p, act.substring("redeem:".length()));
            // redeem returns {status, message}. Any status other than "ok" gets the "!" error
            // prefix.
            send(p, ("ok".equals(r[0]) ? "" : "!") + r[1]);
        } else {
            // An unknown action just re-sends the screen with no toast.
            send(p, null);
        }
    }

    /** /pass — refresh the player's pass and send the pass screen. */
    public static void open(net.minecraft.server.level.ServerPlayer p) {
        // Refreshes and saves so rollovers seen on opening are persisted even if no mission is
        // completed.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        refresh(p, d);
        GachaStore.save(p.getUUID());
        send(p, null);
    }

    /**
     * Builds the whole pass screen as JSON and sends it on the "bp" channel. The toast is
     * optional, and every other field is recomputed from current state.
     */
    private static void send(net.minecraft.server.level.ServerPlayer p, String toast) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        GachaStore.Settings s = settings();
        JsonObject o = new JsonObject();
        if (toast != null) o.addProperty("toast", toast);
        o.addProperty("season", s.bpSeason);
        o.addProperty("name", s.bpName);
        o.addProperty("contact", s.bpContact);
        o.addProperty("running", running());
        ZonedDateTime now = ZonedDateTime.now(Gacha.WIB);
        // Seconds until midnight of end() in the Gacha.WIB zone, clamped so a finished season
        // shows 0 instead of a negative number.
        o.addProperty("endsIn", Math.max(0, Duration.between(now, end().atStartOfDay(Gacha.WIB)).getSeconds()));
        // Seconds until the next midnight in the same zone, when refresh rolls the dailies over.
        o.addProperty("dailyIn", Duration.between(now, today().plusDays(1).atStartOfDay(Gacha.WIB)).getSeconds());
        // Seconds until the next Monday midnight, when the weekly key changes.
        o.addProperty("weeklyIn", Duration.between(now,
                LocalDate.parse(weekKey()).plusDays(7).atStartOfDay(Gacha.WIB)).getSeconds());

        int lv = level(d.bpXp);
        o.addProperty("level", lv);
        o.addProperty("max", MAX_LEVEL);
        o.addProperty("xp", d.bpXp);
        // Progress within the current level. At the cap it is progress toward the next bonus:
        // 52,650 XP gives (52,650 − 50,700) % 1,300 = 650.
        o.addProperty("into", lv >= MAX_LEVEL ? (d.bpXp - (MAX_LEVEL - 1) * XP_PER_LEVEL) % XP_PER_LEVEL : d.bpXp % XP_PER_LEVEL);
        int bonus = bonusEarned(d.bpXp);
        o.addProperty("bonus", bonus);
        // The number of bonus claims earned but not yet paid.
        o.addProperty("bonusReady", Math.max(0, bonus - d.bpBonus));
        o.addProperty("bonusRex", BONUS_REX);
        o.addProperty("need", XP_PER_LEVEL);
        o.addProperty("premium", d.bpPremium);
        o.addProperty("astral", d.tickets);
        o.addProperty("rex", d.rex);

        JsonArray levels = new JsonArray();
        // Counts claimable rows up to the current level: unclaimed free levels, unclaimed premium
        // levels only when premium is active, and pending bonus claims.
        int ready = 0;
        for (int i = 1; i <= MAX_LEVEL; i++) {
            JsonObject l = new JsonObject();
            l.addProperty("lv", i);
            Reward f = free(i), r = premium(i);
            if (f != null) {
                l.add("free", reward(f));
                boolean fc = d.bpFree.contains(i);
                l.addProperty("fc", fc);
                if (!fc && i <= lv) ready++;
            }
            // Premium rewards are listed for every player, so players without premium can still
            // see the premium track.
            l.add("prem", reward(r));
            boolean pc = d.bpPrem.contains(i);
            l.addProperty("pc", pc);
            if (d.bpPremium && !pc && i <= lv) ready++;
            levels.add(l);
        }
        o.add("levels", levels);
        // The total adds pending bonus claims to the row count.
        o.addProperty("ready", ready + Math.max(0, bonus - d.bpBonus));

        JsonArray owned = new JsonArray();
        for (String c : d.bpCosmetics) owned.add(c);
        o.add("owned", owned);
        o.addProperty("titleOn", d.bpTitleOn);
        o.addProperty("haloOn", d.bpHaloOn);
        o.addProperty("icon", com.lanvanix.skills.rank.NameIcons.get(p));

        o.add("daily", missions(p, d, DAILY, d.bpDaily, false));
        o.add("weekly", missions(p, d, WEEKLY, d.bpWeekly, true));
        // The payload holds each mission's live progress, computed by missions() at send time.
        Gacha.send(p, "bp", o.toString());
    }

    /**
     * Item rewards put their registry id under "item" and cosmetics under "cos". Rewards without a
     * cos value omit both keys.
     */
    private static JsonObject reward(Reward r) {
        JsonObject j = new JsonObject();
        j.addProperty("type", r.type());
        j.addProperty("n", r.n());
        j.addProperty("label", r.label());
        if (r.cos() != null) j.addProperty(r.type().equals("item") ? "item" : "cos", r.cos());
        return j;
    }

    private static JsonArray missions(net.minecraft.server.level.ServerPlayer p, GachaStore.PlayerData d,
                                      List<Mission> list, Map<String, GachaStore.Quest> qs, boolean weekly) {
        JsonArray arr = new JsonArray();
        for (Mission m : list) {
            GachaStore.Quest q = qs.get(m.id());
            JsonObject j = new JsonObject();
            j.addProperty("name", m.name());
            j.addProperty("task", m.task());
            j.addProperty("icon", BuiltInRegistries.ITEM.getKey(m.icon()).toString());
            j.addProperty("xp", m.xp());
            j.addProperty("target", m.target());
            // A mission without quest state reports 0 progress and not done, rather than failing.
            j.addProperty("prog", q == null ? 0 : progress(p, d, m, q, weekly));
            j.addProperty("done", q != null && q.done);
            arr.add(j);
        }
        return arr;
    }

    // ===================== Wiring =====================

    public static void init() {
        // Registers all hooks: block-break counting, a refresh when a player joins, the 40-tick
        // mission poll and the commands. Call it once, since every call registers another copy of
        // each hook. Breaking air is ignored so only real blocks count toward "blocksMined".
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp && !state.isAir())
                GachaStore.get(sp.getUUID()).bump("blocksMined", 1);
        });

        // Joining refreshes and saves right away, so the login day and any rollover are recorded
        // even outside the running season, when tick() skips the player.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            net.minecraft.server.level.ServerPlayer p = handler.getPlayer();
            GachaStore.PlayerData d = GachaStore.get(p.getUUID());
            refresh(p, d);
            GachaStore.save(p.getUUID());
        });

        // Poll mission progress every 40 ticks (2 seconds).
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(s -> {
            // The tick count modulo 40 polls every player once each 2 seconds.
            if (s.getTickCount() % 40 != 0) return;
            for (net.minecraft.server.level.ServerPlayer p : s.getPlayerList().getPlayers()) {
                // Each player's tick is isolated, so an exception for one player is logged and the
                // rest are still processed.
                try {
                    tick(p);
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger("ziellskills").error("Battle Pass tick failed for {}", p.getName().getString(), e);
                }
            }
        });

        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Gamemaster permission guards every admin subcommand below.
            java.util.function.Predicate<net.minecraft.commands.CommandSourceStack> op =
                    src -> src.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);

            // Bare /pass opens the pass screen.
            dispatcher.register(net.minecraft.commands.Commands.literal("pass")
                            .executes(ctx -> {
                                net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayerOrException();
                                open(p);
                                return 1;
                            })
                            .then(net.minecraft.commands.Commands.literal("redeem")
                                    .then(net.minecraft.commands.Commands.argument("code", com.mojang.brigadier.arguments.StringArgumentType.word())
                                            .executes(ctx -> {
                                                net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayerOrException();
                                                // The code argument is a single word, and redeem
                                                // normalises its case.
                                                String[] r = redeem(p, com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "code"));
                                                p.sendSystemMessage(star(r[1])
                                                        .withStyle("ok".equals(r[0]) ? ChatFormatting.GREEN : ChatFormatting.RED));
                                                // The command returns 1 on success and 0 otherwise.
                                                return "ok".equals(r[0]) ? 1 : 0;
                                            })))
                            .then(net.minecraft.commands.Commands.literal("code").requires(op)
                                    .then(net.minecraft.commands.Commands.literal("create")
                                            .then(net.minecraft.commands.Commands.argument("count", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 100))
                                                    .executes(ctx -> createCodes(ctx.getSource(), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "count")))))
                                    .then(net.minecraft.commands.Commands.literal("list")
                                            .executes(ctx -> listCodes(ctx.getSource())))
                                    .then(net.minecraft.commands.Commands.literal("delete")
                                            .then(net.minecraft.commands.Commands.argument("code", com.mojang.brigadier.arguments.StringArgumentType.word())
                                                    .executes(ctx -> {
                                                        // The code is upper-cased to match stored codes.
                                                        // Deleting removes it whether used or not.
                                                        String c = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "code").toUpperCase(Locale.ROOT);
                                                        // Map.remove returns null when the code is absent,
                                                        // which is reported as a failure.
                                                        if (settings().bpCodes.remove(c) == null) {
                                                            ctx.getSource().sendFailure(Component.literal("No pass code " + c));
                                                            return 0;
                                                        }
                                                        GachaStore.saveSettings();
                                                        ctx.getSource().sendSuccess(() -> Component.literal("Deleted pass code " + c), true);
                                                        return 1;
                                                    }))))
                            .then(net.minecraft.commands.Commands.literal("premium").requires(op)
                                    .then(net.minecraft.commands.Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
                                            .then(net.minecraft.commands.Commands.argument("on", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                                    .executes(ctx -> {
                                                        net.minecraft.server.level.ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.getPlayer(ctx, "player");
                                                        boolean on = com.mojang.brigadier.arguments.BoolArgumentType.getBool(ctx, "on");
                                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                        // The refresh comes first, so a season reset cannot
                                                        // overwrite the flag just set. Turning premium off
                                                        // keeps already claimed premium levels marked.
                                                        refresh(t, d);
                                                        d.bpPremium = on;
                                                        GachaStore.save(t.getUUID());
                                                        ctx.getSource().sendSuccess(() -> Component.literal(t.getName().getString()
                                                                + " premium pass: " + on), true);
                                                        return 1;
                                                    }))))
                            .then(net.minecraft.commands.Commands.literal("xp").requires(op)
                                    .then(net.minecraft.commands.Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
                                            .then(net.minecraft.commands.Commands.argument("amount", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-100000, 100000))
                                                    .executes(ctx -> {
                                                        net.minecraft.server.level.ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.getPlayer(ctx, "player");
                                                        int n = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "amount");
                                                        GachaStore.PlayerData d = GachaStore.get(t.getUUID());
                                                        refresh(t, d);
                                                        // addXp floors the result at 0 and announces any
                                                        // level or bonus change to the target player, and
                                                        // the save comes after.
                                                        addXp(t, d, n, "admin");
                                                        GachaStore.save(t.getUUID());
                                                        ctx.getSource().sendSuccess(() -> Component.literal(t.getName().getString()
                                                                + " pass XP: " + d.bpXp + " (Lv " + level(d.bpXp) + ")"), true);
                                                        return 1;
                                                    }))))
                            // New season: id + display name, starting today.
                            .then(net.minecraft.commands.Commands.literal("season").requires(op)
                                    .then(net.minecraft.commands.Commands.literal("new")
                                            .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                                                    .then(net.minecraft.commands.Commands.argument("name", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                            .executes(ctx -> {
                                                                GachaStore.Settings s = settings();
                                                                s.bpSeason = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "id");
                                                                s.bpName = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name");
                                                                // Changing the season id resets each player the next
                                                                // time refresh runs. Reusing the current id only
                                                                // moves the start date without resetting anyone.
                                                                // bpDays is left unchanged.
                                                                s.bpStart = today().toString();
                                                                GachaStore.saveSettings();
                                                                ctx.getSource().sendSuccess(() -> Component.literal("New season " + s.bpSeason + " \"" + s.bpName
                                                                        + "\" starts today, " + s.bpDays + " days"), true);
                                                                return 1;
                                                            }))))
                                    .then(net.minecraft.commands.Commands.literal("info")
                                            .executes(ctx -> {
                                                GachaStore.Settings s = settings();
                                                // start() may write a default start date to settings
                                                // if none was stored.
                                                ctx.getSource().sendSuccess(() -> Component.literal("Season " + s.bpSeason
                                                        + " \"" + s.bpName + "\" · " + start() + " → " + end()
                                                        + (running() ? " (running)" : " (not running)")), false);
                                                return 1;
                                            })))
                            .then(net.minecraft.commands.Commands.literal("contact").requires(op)
                                    .then(net.minecraft.commands.Commands.argument("text", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                            .executes(ctx -> {
                                                // The greedy string keeps the whole rest of the
                                                // command, spaces included, as the contact text.
                                                settings().bpContact = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "text");
                                                GachaStore.saveSettings();
                                                ctx.getSource().sendSuccess(() -> Component.literal("Pass contact: " + settings().bpContact), true);
                                                return 1;
                                            }))));
            // /topup needs no permission and works for any player.
            dispatcher.register(net.minecraft.commands.Commands.literal("topup")
                    .executes(ctx -> {
                        net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayerOrException();
                        topupInfo(p);
                        return 1;
                    }));
        });
    }

    /** /topup — how to buy Rex and the premium pass, with the contact from settings. */
    public static void topupInfo(net.minecraft.server.level.ServerPlayer p) {
        // The contact text is shown as stored, and /pass contact sets it.
        String who = settings().bpContact;
        p.sendSystemMessage(Component.literal("━━━━━━━━  ✦ TOP UP ✦  ━━━━━━━━").withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(Component.literal("Want Rex or the Premium Battle Pass?").withStyle(ChatFormatting.WHITE));
        p.sendSystemMessage(Component.literal("» Chat ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(who).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" on Discord for the price list.").withStyle(ChatFormatting.GRAY)));
        p.sendSystemMessage(Component.literal("» After paying you get a code. Type it here:").withStyle(ChatFormatting.GRAY));
        p.sendSystemMessage(Component.literal("   Premium Pass: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("/pass redeem <code>").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("   (or the code box on the pass screen, key O)").withStyle(ChatFormatting.DARK_GRAY)));
        p.sendSystemMessage(Component.literal("   Rex / Astral: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("/redeem <code>").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("   (or the Redeem tab in /gacha)").withStyle(ChatFormatting.DARK_GRAY)));
        p.sendSystemMessage(Component.literal("Everything sold is cosmetic or currency. Thank you for supporting Evanthe!")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    // ===================== Pass codes =====================

    private static int createCodes(CommandSourceStack src, int count) {
        // Generates count new codes, drawing again whenever a code already exists, and stores each
        // as unused. The count is limited to 1..100 by the command argument.
        Map<String, String> codes = settings().bpCodes;
        List<String> made = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String c;
            // Repeats the draw until the code is new, so existing codes, used or not, are never
            // overwritten.
            do {
                c = randomCode();
            } while (codes.containsKey(c));
            codes.put(c, "");
            made.add(c);
        }
        // Settings are saved once, after all codes are added.
        GachaStore.saveSettings();
        src.sendSuccess(() -> Component.literal("Made " + count + " Premium Pass code(s) — click one to copy:")
                .withStyle(ChatFormatting.AQUA), false);
        // Each new code is echoed as a click-to-copy line to the command sender only.
        for (String c : made) src.sendSuccess(() -> copyable(c), false);
        return count;
    }

    private static int listCodes(CommandSourceStack src) {
        Map<String, String> codes = settings().bpCodes;
        int free = 0;
        for (Map.Entry<String, String> e : codes.entrySet()) {
            // Only unused codes are listed. Used ones are counted in the summary as the map size
            // minus the unused count.
            if (!e.getValue().isEmpty()) continue;
            free++;
            String c = e.getKey();
            src.sendSuccess(() -> copyable(c), false);
        }
        int f = free;
        // For example, 10 stored codes with 3 unused print "3 unused · 7 used".
        src.sendSuccess(() -> Component.literal(f + " unused · " + (codes.size() - f) + " used")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** Click-to-copy code row. */
    private static MutableComponent copyable(String c) {
        // Clicking copies the bare code, without the two leading spaces shown.
        return Component.literal("  " + c).withStyle(s -> s
                .withColor(ChatFormatting.GOLD)
                .withClickEvent(new ClickEvent.CopyToClipboard(c))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to copy"))));
    }

    /**
     * Builds a fixed prefix followed by 8 characters drawn from the 32-character alphabet, split 4
     * + 4 by a hyphen. That gives 32^8 = 2^40 possible codes.
     */
    private static String randomCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O/1/I
        StringBuilder sb = new StringBuilder("EW-");
        for (int i = 0; i < 8; i++) {
            // The hyphen is inserted before the fifth drawn character.
            if (i == 4) sb.append('-');
            sb.append(abc.charAt(RNG.nextInt(abc.length())));
        }
        return sb.toString();
    }

    /**
     * Prefix used by every pass chat line: an aqua star followed by white text.
     */
    private static MutableComponent star(String text) {
        return Component.literal("✦ ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }
}
