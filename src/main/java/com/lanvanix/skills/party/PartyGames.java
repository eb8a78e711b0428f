/*
 * Runs a party minigame event on one shared stage. Players form parties through chest menus or, if
 * their client sent hello, a JSON panel. The host's start either queues the party or turns it into
 * the single running Session held in run. A server-tick handler then moves that session through
 * lobby, tutorial, countdown, play and result phases for each drawn game, ending with a finale
 * that ranks totals and pays event points and capped daily Rex. Inventories go to the vault on
 * entry and come back on exit, on end or at the next login, and event hooks block damage, death
 * and interactions for players in the session.
 */
package com.lanvanix.skills.party;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.menu.ServerMenus;
import com.lanvanix.skills.quest.Quests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Party Games: a party of players plays a run of random minigames on a shared
 * stage (/partygames stage) for event points and Rex.
 *
 * Player inventories are stored in the vault while they play and given back
 * when they leave the event.
 */
public final class PartyGames {

    /**
     * Entity tag that spawnHost puts on the summoned host and that the UseEntityCallback matches.
     * Right-clicking any entity carrying it opens the party menu instead of being blocked.
     */
    public static final String HOST_TAG = "lanvanix_pghost";

    private PartyGames() {}

    /**
     * start shuffles every game id and keeps the first min(GAMES_PER_PARTY, count). With fewer
     * registered games, each one is played once.
     */
    static final int GAMES_PER_PARTY = 7;          // out of 15 minigames.
    /**
     * Phase lengths in seconds. tick compares them against a counter that rises once per server
     * tick, so each is multiplied by 20; for example, the lobby ends at tick 15 * 20 = 300.
     */
    static final int LOBBY_SECS = 15;
    static final int TUTORIAL_SECS = 35;
    static final int COUNT_SECS = 3;
    static final int RESULT_SECS = 7;
    static final int FINAL_SECS = 12;
    /** Host invitations lapse after this long. */
    static final int INVITE_SECS = 180;
    /** Rank Rex rewards are paid this many times per day (Jakarta time). */
    static final int PAID_PER_DAY = 3;
    /** Below this many players a party is practice mode (fun, no rewards). */
    static final int MIN_PLAYERS_FOR_REWARDS = 2;

    /** Rex for rank 1..5 of a party. */
    static final int[] REX_RANK = {120, 90, 70, 55, 45};
    /**
     * Rex for places six and below. reward uses REX_RANK[rank] while rank is under the array
     * length of 5, so rank index 5 onward falls back to this.
     */
    static final int REX_REST = 35;
    /** Milestone rewards for cumulative season event points. */
    static final int[][] MILESTONES = {
        {1000, 40}, {2500, 60}, {5000, 80}, {8000, 100}, {12000, 120},
        {17000, 150}, {23000, 180}, {30000, 220}, {40000, 260}, {52000, 300},
        {66000, 350}, {82000, 400}, {100000, 500}};

    /**
     * Zone for the daily reward cap. reward and paidToday compare LocalDate.now(WIB) as an ISO
     * date string with pgDay, so the count rolls over at midnight in this zone, not at
     * server-local midnight.
     */
    static final java.time.ZoneId WIB = java.time.ZoneId.of("Asia/Jakarta");

    /**
     * Pretty-printing serializer for partygames.json. Saved and Board are mapped field by field,
     * so renaming their fields changes the file format.
     */
    private static final com.google.gson.Gson GSON =
        new com.google.gson.GsonBuilder().setPrettyPrinting().create();

    // --- persisted settings ---
    static final class Saved {
        /**
         * dim stays null until /partygames stage runs, and start, openHost and sendMenu all treat
         * null as having no stage. x, y, z is the block under the admin's feet at that moment.
         */
        String dim; int x, y, z;
        String season = "1";
        /**
         * Leaderboard keyed by player UUID string. reward copies each player's current season
         * point total and name into it, and the season command clears it.
         */
        Map<String, Board> board = new HashMap<>();
    }

    static final class Board {
        String name; int pts;
    }
    /**
     * Replaced by loadSettings when the server starts, so these defaults only hold until then.
     */
    static Saved saved = new Saved();
    /**
     * Set in SERVER_STARTED. online returns null while it is unset, so every player lookup before
     * then finds nobody.
     */
    static MinecraftServer server;
    /**
     * Shared source that seeds the game shuffle in start, seeds each game's own RandomSource in
     * nextGame, and jitters lobby spawn spots.
     */
    static final RandomSource RNG = RandomSource.create();

    // ================================================================ lobby
    // A "party" is a set of players who get invited and then started by the host.
    static final class Party {
        /**
         * id comes from the ever-rising nextId counter and is what /pg join and /pg decline take.
         * It is never reused during a server run.
         */
        int id;
        UUID host;
        /**
         * Insertion-ordered, so when the host leaves or goes offline, the earliest remaining
         * member becomes host.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        /**
         * Expiry is wall-clock milliseconds. An entry counts only while its value is greater than
         * now, and expireInvites prunes stale entries every 40 ticks.
         */
        final Map<UUID, Long> invited = new HashMap<>();   // uuid -> expiry (ms)
        /**
         * Names cached at creation and join, so name can still print members who are offline;
         * missing entries show as '?'.
         */
        final Map<UUID, String> names = new HashMap<>();   // last known names
        /** The game id of an admin test that had to queue, so it still runs as that test. */
        String test;
    }

    /**
     * Parties that are forming or queued. start removes a party from here when it becomes the
     * running session, which is why join, decline and sendMenu also check run.party by id.
     */
    private static final Map<Integer, Party> PARTIES = new LinkedHashMap<>();
    /**
     * Parties whose start came while another session ran. end starts them front first, and
     * leaveParty, expireInvites and /partygames stop drop parties from it.
     */
    private static final List<Party> QUEUE = new ArrayList<>();
    private static int nextId = 1;
    /**
     * The single running session, or null. Only one party plays on the stage at a time, and every
     * event hook reads this to decide whether a player is in play.
     */
    static Session run;

    /**
     * Linear scan returning the first party that contains the player. join and lateJoin call
     * leaveParty before adding, so a player is in at most one forming party.
     */
    static Party partyOf(UUID u) {
        for (Party p : PARTIES.values()) if (p.members.contains(u)) return p;
        return null;
    }

    // ================================================================ match
    enum Phase { LOBBY, TUTORIAL, COUNT, PLAY, RESULT, FINAL }

    /**
     * State of the running match. players is the live roster every phase works from. names and
     * total keep entries for players who have left. phase and ticks drive the switch in tick, and
     * ticks is reset to 0 at every phase change, so each case counts from its own start.
     */
    static final class Session {
        Party party;
        final LinkedHashSet<UUID> players = new LinkedHashSet<>();
        final Map<UUID, String> names = new HashMap<>();
        final Map<UUID, Integer> total = new HashMap<>();
        final Set<UUID> ready = new HashSet<>();
        final List<String> games = new ArrayList<>();
        /**
         * gi starts at -1 because nextGame increments it before indexing games, so the first call
         * plays games[0]. Once it reaches games.size(), finale runs instead.
         */
        Phase phase = Phase.LOBBY; int ticks; int gi = -1;
        /**
         * stage is built at origin for the games. lobby is a second stage 70 blocks toward -z,
         * where players wait and where the podium stands.
         */
        MG cur; Stage stage; Stage lobby; ServerLevel lvl; BlockPos origin;
        ServerBossEvent bar;
        /**
         * Final standings written by finale. The FINAL phase spawns fireworks only while it is
         * non-empty.
         */
        List<UUID> lastRank = new ArrayList<>();
        /**
         * Set for an admin test of one game: start cuts the lobby to about 3 seconds, and finale
         * pays no rewards.
         */
        boolean test;

        /**
         * Resolves the roster to connected players and skips anyone offline. Code that sends
         * packets iterates this list rather than players.
         */
        List<ServerPlayer> online() {
            List<ServerPlayer> l = new ArrayList<>();
            for (UUID u : players) { ServerPlayer p = PartyGames.online(u); if (p != null) l.add(p); }
            return l;
        }
        int size() { return players.size(); }
        boolean in(UUID u) { return players.contains(u); }
    }

    // ================================================================ guis

    /** Kiko's menu — party creation, invites and [▶ START]. */
    static void openHost(ServerPlayer p) {
        // data runs season first, so any season reset is applied before the points and paid count
        // below are read.
        GachaStore.PlayerData d = data(p);
        var it = new ItemStack[54];
        var frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.MAGENTA), t(" ", ChatFormatting.DARK_GRAY), List.of());
        // Frames the 6x9 grid: slot i is row i/9, column i%9, so rows 0 and 5 and columns 0 and 8
        // get the pane. For example, slot 17 is row 1, column 8.
        for (int i = 0; i < 54; i++) { int r = i / 9, c = i % 9; if (r == 0 || r == 5 || c == 0 || c == 8) it[i] = frame; }
        var head = ServerMenus.button(Items.CAKE, t("🎪 Party Games · Kiko", ChatFormatting.LIGHT_PURPLE),
            List.of(t("7 random minigames out of 15, against your friends!", ChatFormatting.GRAY),
                t("Speed · precision · memory", ChatFormatting.GRAY),
                t("Your items are kept safe and given back after the event.", ChatFormatting.DARK_GRAY),
                t(" ", ChatFormatting.GRAY),
                t("Your event points: " + d.pgPoints, ChatFormatting.GOLD),
                t("Rewarded parties today: " + paidToday(d) + " / " + PAID_PER_DAY, ChatFormatting.YELLOW)));
        head.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        it[4] = head;

        Party pt = partyOf(p.getUUID());
        // A member who is not the host sees the waiting clock in slot 22 instead of the invite and
        // start buttons.
        boolean host = pt != null && pt.host.equals(p.getUUID());
        if (pt == null) {
            it[20] = ServerMenus.button(Items.FIREWORK_ROCKET, t("🎉 Create a Party", ChatFormatting.GREEN),
                List.of(t("You become the host, then invite", ChatFormatting.GRAY),
                    t("as many players as you like.", ChatFormatting.GRAY),
                    t("Click", ChatFormatting.GREEN)));
        } else {
            var mem = new ArrayList<Component>();
            for (UUID u : pt.members)
                mem.add(t((u.equals(pt.host) ? "👑 " : "• ") + name(pt, u),
                    u.equals(pt.host) ? ChatFormatting.GOLD : ChatFormatting.WHITE));
            it[19] = ServerMenus.button(Items.PLAYER_HEAD, t("👥 Party #" + pt.id + " · " + pt.members.size() + " players", ChatFormatting.AQUA), mem);
            if (host) {
                it[21] = ServerMenus.button(Items.WRITABLE_BOOK, t("✉ Invite Players", ChatFormatting.YELLOW),
                    List.of(t("Pick online players", ChatFormatting.GRAY)));
                var st = new ArrayList<Component>();
                // A missing stage outranks a busy one. Busy only means that start will queue this
                // party rather than refuse it.
                st.add(t(saved.dim == null ? "An admin has not set up the stage yet!"
                    : run != null ? "The stage is busy, you will join the queue" : "Ready to play!",
                    saved.dim == null ? ChatFormatting.RED : ChatFormatting.GREEN));
                if (pt.members.size() < MIN_PLAYERS_FOR_REWARDS)
                    st.add(t("Playing alone = practice (no rewards)", ChatFormatting.GRAY));
                st.add(t("Click to START", ChatFormatting.GREEN));
                var go = ServerMenus.button(Items.CONCRETE.pick(DyeColor.LIME), t("▶ START!", ChatFormatting.GREEN), st);
                go.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                it[23] = go;
            } else {
                it[22] = ServerMenus.button(Items.CLOCK, t("Waiting for the host to start…", ChatFormatting.GRAY), List.of());
            }
            it[25] = ServerMenus.button(Items.OAK_DOOR, t("🚪 Leave Party", ChatFormatting.RED), List.of());
        }

        // event shortcut is available both in and out of a party
        it[24] = pt == null ? eventButton(d) : null;
        // The event button sits in slot 24 outside a party and in slot 31 inside one. The click
        // handler checks the same pairing against the party state at click time.
        if (pt != null) it[31] = eventButton(d);

        // incoming invitation
        Party inv = inviteFor(p.getUUID());
        // The invitation button appears only for players with no party, matching the click
        // handler, which only acts on slot 40 while cur is null.
        if (inv != null && pt == null) {
            var b = ServerMenus.button(Items.WRITABLE_BOOK,
                t("✉ Invitation from " + name(inv, inv.host) + "!", ChatFormatting.LIGHT_PURPLE),
                List.of(t("Party #" + inv.id + " · " + inv.members.size() + " players", ChatFormatting.GRAY),
                    t("Click: JOIN", ChatFormatting.GREEN), t("Shift-click: decline", ChatFormatting.RED)));
            b.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            it[40] = b;
        }

        var gl = new ArrayList<Component>();
        for (MG g : Games.all()) gl.add(t("• " + g.name + "  (" + g.kind + ")", ChatFormatting.GRAY));
        it[45] = ServerMenus.button(Items.BOOK, t("📜 The 15 Minigames", ChatFormatting.WHITE), gl);
        it[49] = ServerMenus.button(Items.BARRIER, t("Close", ChatFormatting.RED), List.of());

        // Captured so the handler acts on the invitation shown when the menu was built. cur is
        // looked up fresh on every click, so a party created or left meanwhile is respected.
        Party fInv = inv;
        ServerMenus.open(p, 6, t("🎪 Kiko · Party Games", ChatFormatting.DARK_PURPLE), it, slot -> {
            ServerMenus.click(p);
            Party cur = partyOf(p.getUUID());
            if (slot == 49) { p.closeContainer(); return; }
            // Close and event come first and create needs no party. Everything after the cur ==
            // null block requires a party.
            if ((slot == 24 && cur == null) || (slot == 31 && cur != null)) { openEvent(p); return; }
            if (slot == 20 && cur == null) { create(p); openHost(p); return; }
            if (cur == null) {
                if (slot == 40 && fInv != null) { p.closeContainer();
                    if (p.isShiftKeyDown()) decline(p, fInv.id); else join(p, fInv.id); }
                return;
            }
            // Host rights are rechecked per click because leaveParty or expireInvites can pass the
            // host role on while the menu is open.
            boolean h = cur.host.equals(p.getUUID());
            if (slot == 21 && h) { openInvite(p, 0); return; }
            // start either begins the session or queues the party. The menu is closed first either
            // way.
            if (slot == 23 && h) { p.closeContainer(); start(cur, null); return; }
            if (slot == 25) { p.closeContainer(); leaveParty(p); return; }
        });
    }

    /**
     * next is the first milestone threshold above the player's points; for example, 2600 points
     * gives 5000. It stays -1 past the last milestone, so the lore then reads as all done.
     */
    private static ItemStack eventButton(GachaStore.PlayerData d) {
        int next = -1;
        for (int[] m : MILESTONES) if (d.pgPoints < m[0]) { next = m[0]; break; }
        return ServerMenus.button(Items.NETHER_STAR, t("📈 Event & Rewards", ChatFormatting.GOLD),
            List.of(t("Points: " + d.pgPoints + (next > 0 ? " / " + next : " (all milestones done!)"), ChatFormatting.YELLOW),
                t("Click to see the milestones & top 10", ChatFormatting.GRAY)));
    }

    /**
     * Paged invite picker. Candidates are online players who are not members, in no party and not
     * playing. The 28 inner slots of the grid hold one page, and shown records the UUIDs placed,
     * so a clicked slot maps back to its player by index.
     */
    private static void openInvite(ServerPlayer p, int page) {
        Party pt = partyOf(p.getUUID()); if (pt == null) return;
        List<ServerPlayer> cands = new ArrayList<>();
        for (ServerPlayer o : server.getPlayerList().getPlayers())
            if (!pt.members.contains(o.getUUID()) && partyOf(o.getUUID()) == null && (run == null || !run.in(o.getUUID())))
                cands.add(o);
        var it = new ItemStack[54];
        var frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.PURPLE), t(" ", ChatFormatting.DARK_GRAY), List.of());
        for (int i = 0; i < 54; i++) { int r = i / 9, c = i % 9; if (r == 0 || r == 5 || c == 0 || c == 8) it[i] = frame; }
        int[] slots = new int[28]; int k = 0;
        for (int i = 0; i < 54; i++) { int r = i / 9, c = i % 9; if (r >= 1 && r <= 4 && c >= 1 && c <= 7) slots[k++] = i; }
        // Page count rounds up with a minimum of one: 29 candidates give (29 + 27) / 28 = 2 pages.
        // pg clamps the requested page, so Previous and Next never leave the range.
        int pages = Math.max(1, (cands.size() + 27) / 28);
        int pg = Math.max(0, Math.min(page, pages - 1));
        List<UUID> shown = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 28 && pg * 28 + i < cands.size(); i++) {
            ServerPlayer o = cands.get(pg * 28 + i);
            Long until = pt.invited.get(o.getUUID());
            // Only an unexpired invitation marks a head green. Clicking it again calls invite,
            // which re-sends the message and pushes the expiry forward by INVITE_SECS.
            boolean sent = until != null && until > now;
            var h = ServerMenus.button(Items.PLAYER_HEAD, t(o.getName().getString(), sent ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                List.of(t(sent ? "✔ Invited (click: send again)" : "Click: invite", sent ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            h.set(net.minecraft.core.component.DataComponents.PROFILE, net.minecraft.world.item.component.ResolvableProfile.createResolved(o.getGameProfile()));
            if (sent) h.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            it[slots[i]] = h; shown.add(o.getUUID());
        }
        if (cands.isEmpty()) it[22] = ServerMenus.button(Items.BARRIER, t("Nobody else online to invite", ChatFormatting.RED), List.of());
        it[4] = ServerMenus.button(Items.NAME_TAG, t("Invite players · page " + (pg + 1) + "/" + pages, ChatFormatting.GOLD),
            List.of(t("No player limit", ChatFormatting.GRAY)));
        it[45] = ServerMenus.button(Items.ARROW, t("← Back", ChatFormatting.WHITE), List.of());
        it[49] = ServerMenus.button(Items.BELL, t("📣 Invite EVERYONE online", ChatFormatting.AQUA), List.of(t(cands.size() + " players", ChatFormatting.GRAY)));
        if (pg > 0) it[48] = ServerMenus.button(Items.SPECTRAL_ARROW, t("◀ Previous", ChatFormatting.WHITE), List.of());
        if (pg < pages - 1) it[50] = ServerMenus.button(Items.SPECTRAL_ARROW, t("Next ▶", ChatFormatting.WHITE), List.of());

        int fpg = pg;
        ServerMenus.open(p, 6, t("✉ Invite to Party #" + pt.id, ChatFormatting.DARK_PURPLE), it, slot -> {
            ServerMenus.click(p);
            if (slot == 45) { openHost(p); return; }
            if (slot == 48) { openInvite(p, fpg - 1); return; }
            if (slot == 50) { openInvite(p, fpg + 1); return; }
            // Invites every candidate listed when the page was built, then redraws the same page.
            if (slot == 49) { for (ServerPlayer o : cands) invite(p, pt, o); openInvite(p, fpg); return; }
            // Looks for the clicked slot among the filled ones. The player is resolved again by
            // UUID, so someone who has logged off is skipped, and the page is redrawn either way.
            for (int idx = 0; idx < shown.size(); idx++) {
                if (slots[idx] != slot) continue;
                ServerPlayer o = online(shown.get(idx));
                if (o != null) invite(p, pt, o);
                openInvite(p, fpg); return;
            }
        });
    }

    /** Event screen: 📈 season milestones and the top 10. */
    static void openEvent(ServerPlayer p) {
        GachaStore.PlayerData d = data(p);
        // Pays reached milestones before drawing, so the claimed markers below already include
        // anything just earned.
        payMilestones(p, d);
        var it = new ItemStack[54];
        var frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.YELLOW), t(" ", ChatFormatting.DARK_GRAY), List.of());
        for (int i = 0; i < 54; i++) { int r = i / 9, c = i % 9; if (r == 0 || r == 5 || c == 0 || c == 8) it[i] = frame; }
        var head = ServerMenus.button(Items.NETHER_STAR, t("📈 Event Party Games · Season " + saved.season, ChatFormatting.GOLD),
            List.of(t("Event points: " + d.pgPoints, ChatFormatting.YELLOW),
                t("Best party score: " + d.pgBest + " · played: " + d.pgPlayed + "x · 1st place: " + d.pgWins + "x", ChatFormatting.AQUA),
                t("Your total score of a party (" + GAMES_PER_PARTY + " games) = event points.", ChatFormatting.GRAY),
                t("Needs at least " + MIN_PLAYERS_FOR_REWARDS + " players in the party.", ChatFormatting.DARK_GRAY),
                t("Rank Rex: " + PAID_PER_DAY + " first parties each day (" + paidToday(d) + "/" + PAID_PER_DAY + ")", ChatFormatting.DARK_GRAY)));
        head.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        it[4] = head;
        // milestone path
        int[] path = {10, 11, 12, 13, 14, 15, 16, 25, 24, 23, 22, 21, 20};
        // Only the first unclaimed milestone is drawn as the gold target; later ones show as
        // locked. path runs along row 1 left to right and then along row 2 right to left, so the
        // eighth milestone lands in slot 25.
        boolean nextShown = false;
        for (int i = 0; i < MILESTONES.length && i < path.length; i++) {
            int need = MILESTONES[i][0], rex = MILESTONES[i][1];
            boolean got = d.pgClaimed.contains(i);
            ItemStack it2;
            if (got) it2 = ServerMenus.button(Items.DYE.pick(DyeColor.LIME), t("✔ " + need + " points", ChatFormatting.GREEN),
                List.of(t("+" + rex + " Rex · received", ChatFormatting.DARK_GREEN)));
            else if (!nextShown) { nextShown = true;
                it2 = ServerMenus.button(Items.GOLD_INGOT, t("➜ " + need + " points", ChatFormatting.GOLD),
                    List.of(t(bar(d.pgPoints, need) + "  " + d.pgPoints + "/" + need, ChatFormatting.YELLOW),
                        t("Reward: +" + rex + " Rex", ChatFormatting.GOLD)));
                it2.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else it2 = ServerMenus.button(Items.DYE.pick(DyeColor.GRAY), t("🔒 " + need + " points", ChatFormatting.GRAY),
                List.of(t("Reward: +" + rex + " Rex", ChatFormatting.DARK_GRAY)));
            // Stack size shows each milestone's position, 1 to 13.
            it2.setCount(Math.min(64, i + 1));
            it[path[i]] = it2;
        }
        // top 10
        var top = new ArrayList<>(saved.board.entrySet());
        // Descending by points. Equal scores keep HashMap iteration order, so ties have no fixed
        // order.
        top.sort((a, b) -> Integer.compare(b.getValue().pts, a.getValue().pts));
        var tl = new ArrayList<Component>();
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            Board b = top.get(i).getValue();
            tl.add(t((i == 0 ? "🥇 " : i == 1 ? "🥈 " : i == 2 ? "🥉 " : (i + 1) + ". ") + b.name + " · " + b.pts,
                i < 3 ? ChatFormatting.GOLD : ChatFormatting.WHITE));
        }
        if (tl.isEmpty()) tl.add(t("Nobody has played yet", ChatFormatting.GRAY));
        it[40] = ServerMenus.button(Items.GOLDEN_HELMET, t("🏆 Top 10 Season " + saved.season, ChatFormatting.GOLD), tl);
        it[38] = ServerMenus.button(Items.EMERALD, t("💰 Rank rewards per party", ChatFormatting.GREEN),
            List.of(t("🥇 " + REX_RANK[0] + " · 🥈 " + REX_RANK[1] + " · 🥉 " + REX_RANK[2] + " Rex", ChatFormatting.YELLOW),
                t("4: " + REX_RANK[3] + " · 5: " + REX_RANK[4] + " · others: " + REX_REST + " Rex", ChatFormatting.GRAY)));
        it[49] = ServerMenus.button(Items.BARRIER, t("Close", ChatFormatting.RED), List.of());
        ServerMenus.open(p, 6, t("📈 Event Party Games", ChatFormatting.GOLD), it, slot -> {
            ServerMenus.click(p);
            if (slot == 49) p.closeContainer();
        });
    }

    /**
     * Ten-cell text bar with round(10 * min(1, v / max)) filled cells; for example, 1200 of 2500
     * gives round(4.8) = 5. A max of zero or less shows the bar full, and values above max are
     * capped at ten cells.
     */
    private static String bar(int v, int max) {
        int n = max <= 0 ? 10 : Math.round(10f * Math.min(1f, (float) v / max));
        return "■".repeat(n) + "□".repeat(10 - n);
    }

    // ============================================================ commands

    private static Party create(ServerPlayer p) {
        // Ids only ever increase, so a chat button for a dissolved party cannot reach a newer one.
        Party pt = new Party(); pt.id = nextId++; pt.host = p.getUUID();
        pt.members.add(p.getUUID()); pt.names.put(p.getUUID(), p.getName().getString());
        PARTIES.put(pt.id, pt);
        say(p, "Party #" + pt.id + " created! Invite players, then press START.", ChatFormatting.GREEN);
        return pt;
    }

    /**
     * Sets or refreshes the invitation to now + 180 * 1000 ms, then sends a chat line with
     * clickable /pg join and /pg decline, a title and a sound. It does not check membership; its
     * callers filter candidates first.
     */
    private static void invite(ServerPlayer host, Party pt, ServerPlayer o) {
        pt.invited.put(o.getUUID(), System.currentTimeMillis() + INVITE_SECS * 1000L);
        MutableComponent msg = prefix().append(t(host.getName().getString(), ChatFormatting.YELLOW))
            .append(t(" invites you to Party Games! ", ChatFormatting.WHITE))
            .append(button("[✔ JOIN]", ChatFormatting.GREEN, "/pg join " + pt.id, "Join party #" + pt.id))
            .append(t("  ", ChatFormatting.WHITE))
            .append(button("[✖ DECLINE]", ChatFormatting.RED, "/pg decline " + pt.id, "Decline"));
        o.sendSystemMessage(msg);
        title(o, t("🎪 Party Games invitation", ChatFormatting.LIGHT_PURPLE),
            t("from " + host.getName().getString() + " · check the chat", ChatFormatting.GOLD));
        Sfx.ding(o, 1.2f);
    }

    /**
     * Returns the first forming party, in creation order, that holds a live invitation for this
     * player. The running party is not in PARTIES, so sendMenu checks it separately.
     */
    private static Party inviteFor(UUID u) {
        long now = System.currentTimeMillis();
        for (Party p : PARTIES.values()) {
            Long until = p.invited.get(u);
            if (until != null && until > now) return p;
        }
        return null;
    }

    /**
     * Returns 1 on success and 0 on refusal, and the /pg join command uses that as its result. If
     * the id no longer names a forming party but matches the running session while it is in LOBBY,
     * the player goes through lateJoin instead.
     */
    static int join(ServerPlayer p, int id) {
        Party pt = PARTIES.get(id);
        if (pt == null) {
            // late join while the lobby countdown still runs — item-safe path
            if (run != null && run.party != null && run.party.id == id && run.phase == Phase.LOBBY)
                return lateJoin(p);
            say(p, "That party does not exist anymore.", ChatFormatting.RED); return 0;
        }
        Long until = pt.invited.get(p.getUUID());
        // A missing invitation, or one whose expiry is already past, is refused.
        if (until == null || until < System.currentTimeMillis()) {
            say(p, "That invitation has expired.", ChatFormatting.RED); return 0;
        }
        if (run != null && run.in(p.getUUID())) { say(p, "You are already playing.", ChatFormatting.RED); return 0; }
        Party old = partyOf(p.getUUID());
        // Joining a different party leaves the old one first, which may hand its host role to
        // another member or dissolve it.
        if (old != null && old != pt) leaveParty(p);
        // The invitation is consumed on join, so it cannot be used again after leaving.
        pt.invited.remove(p.getUUID());
        pt.members.add(p.getUUID()); pt.names.put(p.getUUID(), p.getName().getString());
        for (UUID u : pt.members) { ServerPlayer o = online(u); if (o != null)
            say(o, p.getName().getString() + " joined! (" + pt.members.size() + " players)", ChatFormatting.GREEN); }
        return 1;
    }

    /**
     * Late join during the lobby countdown — same item-safe entry path as the
     * party start (vault first), straight into the running session.
     */
    private static int lateJoin(ServerPlayer p) {
        // Rechecks the phase because the chat button can be clicked after the lobby has ended.
        Session s = run;
        if (s == null || s.phase != Phase.LOBBY) return 0;
        // Only the running party's invitation list is checked, because that party has already been
        // removed from PARTIES.
        Long until = s.party.invited.get(p.getUUID());
        if (until == null || until < System.currentTimeMillis()) {
            say(p, "That invitation has expired.", ChatFormatting.RED); return 0;
        }
        Party old = partyOf(p.getUUID());
        if (old != null) leaveParty(p);
        // enter stores the inventory first. If that fails, the player is not added and the others
        // get no message.
        if (!enter(s, p)) return 0;
        for (ServerPlayer o : s.online()) say(o, p.getName().getString()
            + " entered the lobby! (" + s.size() + " players)", ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Drops the invitation from either the forming party or the running party with this id. It
     * returns 0 only when neither matches, and the host is told only if online.
     */
    static int decline(ServerPlayer p, int id) {
        Party pt = PARTIES.get(id);
        if (pt == null && run != null && run.party != null && run.party.id == id) pt = run.party;
        if (pt == null) return 0;
        pt.invited.remove(p.getUUID());
        ServerPlayer h = online(pt.host);
        if (h != null) say(h, p.getName().getString() + " declined the invitation.", ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Removes the player from their forming party. An emptied party leaves PARTIES and the queue;
     * otherwise a departing host is replaced by the earliest remaining member. A running session
     * is not touched, which is why /pg leave uses exit for players in play.
     */
    static void leaveParty(ServerPlayer p) {
        Party pt = partyOf(p.getUUID()); if (pt == null) return;
        pt.members.remove(p.getUUID());
        say(p, "You left the party.", ChatFormatting.GRAY);
        if (pt.members.isEmpty()) { PARTIES.remove(pt.id); QUEUE.remove(pt); return; }
        if (pt.host.equals(p.getUUID())) pt.host = pt.members.iterator().next();
        for (UUID u : pt.members) { ServerPlayer o = online(u); if (o != null)
            say(o, p.getName().getString() + " left. Host: " + name(pt, pt.host), ChatFormatting.GRAY); }
    }

    /** Start a party's session. test != null = admin test (one specific game). */
    static void start(Party pt, String test) {
        // Three outcomes: with no stage, the members are told and nothing changes; with a busy
        // stage, the party is queued; otherwise a session is built and becomes run.
        if (saved.dim == null) {
            for (UUID u : pt.members) { ServerPlayer o = online(u); if (o != null)
                say(o, "An admin has not set up the stage yet (/partygames stage).", ChatFormatting.RED); }
            return;
        }
        if (run != null) {
            // Queuing twice does not add a second entry; pressing start again only repeats the
            // position message.
            if (!QUEUE.contains(pt)) QUEUE.add(pt);
            pt.test = test;
            for (UUID u : pt.members) { ServerPlayer o = online(u); if (o != null)
                say(o, "The stage is busy. You are #" + (QUEUE.indexOf(pt) + 1) + " in the queue, it starts by itself.", ChatFormatting.GOLD); }
            return;
        }
        ServerLevel lvl = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(saved.dim)));
        // An unknown dimension id returns silently and leaves the party as it was.
        if (lvl == null) return;
        Session s = new Session();
        s.party = pt; s.lvl = lvl; s.origin = new BlockPos(saved.x, saved.y, saved.z);
        // The lobby stage is offset 70 blocks toward -z. toLobby, the podium teleports in finale
        // and the FINAL fireworks all use the same -70 offset.
        s.stage = new Stage(lvl, s.origin);
        s.lobby = new Stage(lvl, s.origin.offset(0, 0, -70));
        s.test = test != null;
        List<MG> all = Games.all();
        // A test plays only the given id. Otherwise the ids are shuffled with a java.util.Random
        // seeded from RNG and the first GAMES_PER_PARTY are kept.
        if (test != null) s.games.add(test);
        else {
            var ids = new ArrayList<String>(); for (MG g : all) ids.add(g.id);
            java.util.Collections.shuffle(ids, new java.util.Random(RNG.nextLong()));
            s.games.addAll(ids.subList(0, Math.min(GAMES_PER_PARTY, ids.size())));
        }
        s.bar = new ServerBossEvent(UUID.randomUUID(), t("🎪 Party Games", ChatFormatting.LIGHT_PURPLE),
            BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.NOTCHED_10);
        // The party leaves PARTIES and the queue before run is set. From here on it is reachable
        // only as run.party, which join, decline and sendMenu look at.
        PARTIES.remove(pt.id); QUEUE.remove(pt);
        run = s;
        // The lobby is built before anyone enters, so enter teleports players onto an existing
        // floor.
        buildLobby(s);
        // enter through the SAME item-safe path as late joiners (vault first)
        for (UUID u : new ArrayList<>(pt.members)) { ServerPlayer p = online(u);
            // Walks a copy of the member set. Offline members, and anyone whose inventory could
            // not be stored, are simply not part of the session.
            if (p != null) enter(s, p); }
        // If nobody could enter, the session ends at once. end then pulls the next queued party
        // in.
        if (s.players.isEmpty()) { end(s, false); return; }
        s.phase = Phase.LOBBY; s.ticks = 0;
        // ticks becomes 15 * 20 - 60 = 240, so the lobby's 300-tick check passes after 60 more
        // ticks, about 3 seconds.
        if (s.test) s.ticks = LOBBY_SECS * 20 - 60; // admin test barely waits
    }

    /**
     * Admits one player. The vault comes first, then roster and total, heal and reset, adventure
     * mode, one hour of night vision (72000 ticks), extra reach, lobby teleport and boss bar. If
     * the vault store fails, it returns false with nothing changed.
     */
    private static boolean enter(Session s, ServerPlayer p) {
        // the inventory goes into the vault before anything else touches the player
        if (!Vault.store(p)) {
            say(p, "Could not save your inventory, so you cannot join this time (tell an admin).", ChatFormatting.RED);
            return false;
        }
        s.players.add(p.getUUID()); s.names.put(p.getUUID(), p.getName().getString());
        // putIfAbsent keeps any total already recorded for this player in the session.
        s.total.putIfAbsent(p.getUUID(), 0);
        prep(p); p.setGameMode(GameType.ADVENTURE);
        // The two booleans make the effect ambient and hide its particles.
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 72000, 0, true, false));
        reach(p, true);
        toLobby(s, p);
        s.bar.addPlayer(p);
        say(p, "Your items are saved safely and given back after the event. Have fun!", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /** Remove a player from the session and give their items back. */
    static void exit(Session s, UUID u, String why) {
        // Returns at once if the player is not in the roster, so a second exit for the same player
        // does nothing.
        if (!s.players.remove(u)) return;
        ServerPlayer p = online(u);
        // Only an online player is reset and has the vault restored here. An offline player's
        // items come back through the JOIN hook.
        if (p != null) {
            s.bar.removePlayer(p);
            p.removeEffect(MobEffects.NIGHT_VISION);
            reach(p, false);
            prep(p);
            Vault.restore(p, true);
            if (why != null) say(p, why, ChatFormatting.GRAY);
        }
        // Marks the player out of the current game, so place, the use hook and results treat them
        // as not playing.
        if (s.cur != null) s.cur.out.add(u);
    }

    /** Extra block reach for party players, as a transient attribute modifier. */
    private static final Identifier REACH = Identifier.fromNamespaceAndPath("ziellskills", "party_reach");

    /**
     * Adds 12 blocks of block interaction range, or removes it. The modifier is transient and
     * keyed by REACH, so switching it on twice updates it rather than stacking.
     */
    static void reach(ServerPlayer p, boolean on) {
        AttributeInstance a = p.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        if (a == null) return;
        if (on) a.addOrUpdateTransientModifier(new AttributeModifier(REACH, 12.0,AttributeModifier.Operation.ADD_VALUE));
        else a.removeModifier(REACH);
    }

    /**
     * Shared reset for entry and exit: closes menus, heals, feeds, stops burning, fall distance
     * and gliding, and strips the listed movement and visibility effects. Night vision is left to
     * enter and exit.
     */
    private static void prep(ServerPlayer p) {
        p.closeContainer();
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.clearFire();
        p.resetFallDistance();
        if (p.isFallFlying()) p.stopFallFlying();
        for (var e : List.of(MobEffects.SPEED, MobEffects.JUMP_BOOST, MobEffects.SLOW_FALLING,
                MobEffects.LEVITATION, MobEffects.SLOWNESS, MobEffects.DOLPHINS_GRACE, MobEffects.INVISIBILITY))
            p.removeEffect(e);
    }

    /**
     * Draws the lobby in stage-local coordinates: a 19x19 quartz floor with a pink checkerboard
     * inside the rim, a one-high glass wall, lantern-topped corner pillars, a three-block podium
     * and a lit centre.
     */
    private static void buildLobby(Session s) {
        Stage L = s.lobby;
        L.fill(-9, 0, -9, 9, 0, 9, Blocks.SMOOTH_QUARTZ);
        // An even x + z gives the checkerboard. |x| and |z| below 9 keep the outer ring plain
        // quartz.
        for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++)
            if (((x + z) & 1) == 0 && Math.abs(x) < 9 && Math.abs(z) < 9)
                L.set(x, 0, z, Blocks.CONCRETE.pick(DyeColor.PINK));
        L.walls(-9, 1, -9, 9, 1, 9, Blocks.STAINED_GLASS.pick(DyeColor.MAGENTA));
        for (int[] c : new int[][]{{-9, -9}, {9, -9}, {-9, 9}, {9, 9}}) {
            L.fill(c[0], 1, c[1], c[0], 4, c[1], Blocks.QUARTZ_PILLAR);
            L.set(c[0], 5, c[1], Blocks.SEA_LANTERN);
        }
        // podium: gold 1st, iron 2nd, copper 3rd
        L.fill(-1, 1, 5, 1, 3, 6, Blocks.GOLD_BLOCK);
        L.fill(-4, 1, 5, -2, 2, 6, Blocks.IRON_BLOCK);
        L.fill(2, 1, 5, 4, 1, 6, Blocks.RAW_COPPER_BLOCK);
        L.fill(-2, 0, -2, 2, 0, 2, Blocks.SEA_LANTERN);
    }

    /**
     * Teleports to the lobby centre with random jitter: x within ±4 and z within ±3, shifted 2
     * toward -z. Spawns therefore fall between local z -5 and +1, short of the podium rows at 5
     * and 6, one block above the floor.
     */
    private static void toLobby(Session s, ServerPlayer p) {
        p.teleportTo(s.lvl, s.origin.getX() + 0.5 + (RNG.nextFloat() - 0.5) * 8,
            s.origin.getY() + 1, s.origin.getZ() - 70 + 0.5 + (RNG.nextFloat() - 0.5) * 6 - 2, Set.of(), 0, 0, false);
        p.resetFallDistance();
    }

    // ================================================================ ticker

    private static void tick(MinecraftServer srv) {
        // Local copy of run. end can set run to a queued party's new session, and the early
        // returns after end keep this tick from touching that new session.
        Session s = run;
        // invitation expiry runs even without a match
        if (srv.getTickCount() % 40 == 7) expireInvites();
        if (s == null) return;
        s.ticks++;
        // Built before the checks below, so a player who exits this tick may still receive this
        // tick's titles.
        List<ServerPlayer> ps = s.online();

        // once a second: anyone who left the event area is out (items given back)
        if (s.ticks % 20 == 0) {
            // Iterates a copy because exit removes from players. A player is out on a different
            // level or more than 200 blocks from the origin's centre.
            for (UUID u : new ArrayList<>(s.players)) {
                ServerPlayer p = online(u);
                if (p == null) continue;
                if (p.level() != s.lvl || p.position().distanceTo(Vec3.atCenterOf(s.origin)) > 200) {
                    exit(s, u, "You left the event area, your items are back.");
                    continue;
                }
                // keep players fed and in adventure mode
                p.getFoodData().setFoodLevel(20);
                if (p.gameMode() != GameType.ADVENTURE && p.gameMode() != GameType.SPECTATOR)
                    p.setGameMode(GameType.ADVENTURE);
            }
            // keep the arena free of monsters
            AABB box = new AABB(Vec3.atCenterOf(s.origin), Vec3.atCenterOf(s.origin)).inflate(60, 30, 100);
            for (net.minecraft.world.entity.monster.Monster m : s.lvl.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class, box, e -> true)) {
                m.discard();
            }
            // An empty roster ends the session without rewards. This check runs only once a
            // second.
            if (s.players.isEmpty()) { end(s, false); return; }
        }

        // no elytra gliding during the event
        for (ServerPlayer p : ps) if (p.isFallFlying()) p.stopFallFlying();

        switch (s.phase) {
            case LOBBY -> {
                // Whole seconds remaining: at tick 0 it is 15, at tick 281 it is 1, and at tick
                // 300 nextGame runs.
                int left = LOBBY_SECS - s.ticks / 20;
                bar(s, "🎪 Party Games · first game in " + left + "s · " + s.size() + " players", 1f - s.ticks / (float) (LOBBY_SECS * 20), BossEvent.BossBarColor.PINK);
                // Countdown titles fire on whole seconds only, for 5 down to 1.
                if (s.ticks % 20 == 0 && left <= 5 && left > 0)
                    for (ServerPlayer p : ps) { title(p, t(String.valueOf(left), ChatFormatting.GOLD), t("Get ready!", ChatFormatting.GRAY)); Sfx.tick(p, 1f); }
                // Falling 6 blocks below the floor sends a player back to a lobby spawn.
                for (ServerPlayer p : ps) if (p.getY() < s.origin.getY() - 6) toLobby(s, p);
                if (s.ticks >= LOBBY_SECS * 20) nextGame(s);
            }
            case TUTORIAL -> {
                int left = TUTORIAL_SECS - s.ticks / 20;
                bar(s, "📖 " + s.cur.name + " · ready " + s.ready.size() + "/" + s.size() + " · starts in " + left + "s",
                    s.ready.size() / (float) Math.max(1, s.size()), BossEvent.BossBarColor.BLUE);
                keepInArena(s, ps);
                // Checks every roster member against ready rather than comparing counts, so
                // players who readied and then left cannot end the tutorial early.
                boolean all = true; for (UUID u : s.players) if (!s.ready.contains(u)) { all = false; break; }
                if (all || s.ticks >= TUTORIAL_SECS * 20) {
                    s.phase = Phase.COUNT; s.ticks = 0;
                    // Closes both the chest menu and, for panel clients, the panel before placing
                    // everyone on their spots.
                    for (ServerPlayer p : ps) { p.closeContainer(); if (ui(p)) Gacha.send(p, "party", "{\"page\":\"close\"}"); }
                    place(s);
                }
            }
            case COUNT -> {
                // Uses ticks - 1 because the counter is already 1 on the first COUNT tick. Ticks
                // 1, 21 and 41 show 3, 2 and 1, and play starts at tick 60.
                int left = COUNT_SECS - (s.ticks - 1) / 20;
                bar(s, "🎮 " + s.cur.name + " · " + left, 1f, BossEvent.BossBarColor.YELLOW);
                if ((s.ticks - 1) % 20 == 0 && left > 0)
                    for (ServerPlayer p : ps) { title(p, t(String.valueOf(left), ChatFormatting.GOLD), t(s.cur.name, ChatFormatting.AQUA));
                        Sfx.tick(p, 0.8f + 0.2f * (COUNT_SECS - left)); }
                keepInArena(s, ps);
                if (s.ticks >= COUNT_SECS * 20) {
                    s.phase = Phase.PLAY; s.ticks = 0;
                    place(s); // put everyone still in the game on their start spot
                    for (ServerPlayer p : ps) { title(p, t("GO!", ChatFormatting.GREEN), t(s.cur.name, ChatFormatting.AQUA)); Sfx.ding(p, 1.6f); }
                    // The game's start runs after placement and the GO titles.
                    s.cur.start();
                }
            }
            case PLAY -> {
                MG g = s.cur;
                g.t = s.ticks;
                // A tick that throws is logged and sets done, so the session moves to results on
                // this same tick instead of failing every tick.
                try { g.tick(); } catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games: " + g.id + " tick", e); g.done = true; }
                // The game's length in ticks. Results run when the game sets done or when the
                // counter reaches this limit.
                int limit = g.secs() * 20;
                // falling is handled the way the game wants
                for (ServerPlayer p : ps) if (g.ry(p) < g.fallY()) g.fell(p);
                // Floors to whole seconds and never goes below 0. The bar turns red at 10 seconds
                // or less.
                int left = Math.max(0, (limit - s.ticks) / 20);
                bar(s, "🎮 " + g.name + " · ⏳ " + left + "s", Math.max(0, 1f - s.ticks / (float) limit),
                    left <= 10 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.GREEN);
                // The game sets how often the HUD is sent. The extra text is appended only when it
                // is non-empty.
                if (s.ticks % g.hudEvery() == 0)
                    for (ServerPlayer p : ps) {
                        String extra = g.hud(p);
                        p.sendOverlayMessage(t("Score: " + g.sc(p), ChatFormatting.GOLD)
                            .append(t(extra.isEmpty() ? "" : "  ·  " + extra, ChatFormatting.WHITE)));
                    }
                if (g.done || s.ticks >= limit) results(s);
            }
            case RESULT -> {
                bar(s, "🏁 " + s.cur.name + " over · next game in " + Math.max(0, RESULT_SECS - s.ticks / 20) + "s", 1f - s.ticks / (float) (RESULT_SECS * 20), BossEvent.BossBarColor.PURPLE);
                keepInArena(s, ps);
                // The stage is cleared before the next game is built on it.
                if (s.ticks >= RESULT_SECS * 20) { s.stage.clear(); nextGame(s); }
            }
            case FINAL -> {
                bar(s, "🏆 Party over! Going back in " + Math.max(0, FINAL_SECS - s.ticks / 20) + "s", 1f - s.ticks / (float) (FINAL_SECS * 20), BossEvent.BossBarColor.YELLOW);
                // Fireworks every 15 ticks above the point 4 up and 64 toward -z from origin. With
                // the lobby at -70, that is over the podium rows at local z 5 to 6.
                if (s.ticks % 15 == 0 && !s.lastRank.isEmpty()) {
                    BlockPos o = s.origin.offset(0, 4, -64);
                    s.lvl.sendParticles(ParticleTypes.FIREWORK, o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5, 25, 2, 1, 1, 0.1);
                }
                for (ServerPlayer p : ps) if (p.getY() < s.origin.getY() - 6) toLobby(s, p);
                // end(s, true) only picks the 'event over' message; rewards were already paid in
                // finale.
                if (s.ticks >= FINAL_SECS * 20) end(s, true);
            }
        }
    }

    /**
     * Applies the current game's fall handling outside PLAY, and does nothing between games.
     */
    private static void keepInArena(Session s, List<ServerPlayer> ps) {
        if (s.cur == null) return;
        for (ServerPlayer p : ps) if (s.cur.ry(p) < s.cur.fallY()) s.cur.fell(p);
    }

    /**
     * Places each online player not marked out, passing their index in the online list and that
     * list's size. Players who are out still take up an index.
     */
    private static void place(Session s) {
        List<ServerPlayer> ps = s.online();
        for (int i = 0; i < ps.size(); i++) if (!s.cur.out.contains(ps.get(i).getUUID()))
            s.cur.place(ps.get(i), i, ps.size());
    }

    // ------------------------------------------------------------- stages

    private static void nextGame(Session s) {
        // Moves to the next drawn game or, past the last one, to the finale.
        s.gi++;
        if (s.gi >= s.games.size()) { finale(s); return; }
        MG g = Games.create(s.games.get(s.gi));
        // Assigns the session, the stage and a RandomSource seeded from RNG before build runs.
        g.s = s; g.st = s.stage; g.r = RandomSource.create(RNG.nextLong());
        s.cur = g;
        // A failed build is logged, and the game still goes on to its tutorial.
        try { g.build(); } catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games: build " + g.id, e); }
        // ready is cleared so every game needs a fresh confirmation.
        s.phase = Phase.TUTORIAL; s.ticks = 0; s.ready.clear();
        place(s);
        for (ServerPlayer p : s.online()) {
            title(p, t("Game " + (s.gi + 1) + "/" + s.games.size() + ": " + g.name, ChatFormatting.LIGHT_PURPLE), t(g.kind, ChatFormatting.AQUA));
            Sfx.ding(p, 0.9f);
            openTutorial(p);
            MutableComponent c = prefix().append(t("Game " + (s.gi + 1) + ": " + g.name + "\n", ChatFormatting.GOLD));
            for (String line : g.tutorial()) c.append(t("  • " + line + "\n", ChatFormatting.WHITE));
            c.append(t("  ", ChatFormatting.WHITE))
                .append(button("[✔ GOT IT]", ChatFormatting.GREEN, "/pg ready", "I understand how to play"))
                .append(t("  ", ChatFormatting.WHITE))
                .append(button("[📖 TUTORIAL]", ChatFormatting.AQUA, "/pg tutorial", "Open the tutorial again"));
            p.sendSystemMessage(c);
        }
    }

    /** Tutorial GUI for the current game, with a ready button. */
    static void openTutorial(ServerPlayer p) {
        // Acts only during TUTORIAL. Panel clients get the JSON tutorial; others get a 3-row chest
        // with the rules as hover text on three books and a ready button in slot 22.
        Session s = run;
        if (s == null || s.cur == null || s.phase != Phase.TUTORIAL) return;
        MG g = s.cur;
        if (ui(p)) { sendTutorial(s, p); return; }
        var it = new ItemStack[27];
        var frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_BLUE), t(" ", ChatFormatting.DARK_GRAY), List.of());
        for (int i = 0; i < 27; i++) it[i] = frame;
        it[4] = ServerMenus.button(g.icon, t("Game " + (s.gi + 1) + "/" + s.games.size() + " · " + g.name, ChatFormatting.LIGHT_PURPLE),
            List.of(t(g.kind, ChatFormatting.AQUA), t("Time: " + g.secs() + " seconds", ChatFormatting.GRAY)));
        var lore = new ArrayList<Component>();
        for (String line : g.tutorial()) lore.add(t("• " + line, ChatFormatting.WHITE));
        var how = ServerMenus.button(Items.WRITABLE_BOOK, t("📖 How to play (hover)", ChatFormatting.YELLOW), lore);
        how.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        it[11] = how; it[13] = how.copy(); it[15] = how.copy();
        boolean ok = s.ready.contains(p.getUUID());
        it[22] = ServerMenus.button(ok ? Items.DYE.pick(DyeColor.LIME) : Items.CONCRETE.pick(DyeColor.LIME),
            t(ok ? "✔ You are ready, waiting for the others…" : "✔ GOT IT!", ChatFormatting.GREEN),
            List.of(t("Ready: " + s.ready.size() + "/" + s.size(), ChatFormatting.GRAY)));
        ServerMenus.open(p, 3, t("📖 " + g.name, ChatFormatting.DARK_PURPLE), it, slot -> {
            // Slot 22 marks the player ready and closes the menu; other slots do nothing.
            if (slot == 22) { ready(p); p.closeContainer(); }
        });
    }

    /** This player understands the current game. */
    static int ready(ServerPlayer p) {
        // Returns 0 outside TUTORIAL or for non-players. A repeat ready returns 1 without a sound
        // or broadcast, because the set add fails.
        Session s = run;
        if (s == null || s.phase != Phase.TUTORIAL || !s.in(p.getUUID())) return 0;
        if (!s.ready.add(p.getUUID())) return 1;
        Sfx.good(p);
        for (ServerPlayer o : s.online()) o.sendOverlayMessage(t("✔ " + p.getName().getString()
            + " is ready (" + s.ready.size() + "/" + s.size() + ")", ChatFormatting.GREEN));
        // Panel clients get a redrawn tutorial page so the ready count updates. Open chest menus
        // are not redrawn.
        for (ServerPlayer o : s.online()) if (ui(o)) sendTutorial(s, o);
        return 1;
    }

    /**
     * Ends the current game: finish, rank the roster by this game's score, add the scores to
     * totals, then send each player the table, a title and a sound.
     */
    private static void results(Session s) {
        MG g = s.cur;
        try { g.finish(); } catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games: finish " + g.id, e); }
        s.phase = Phase.RESULT; s.ticks = 0;
        // rank by this game's score, add to totals
        List<UUID> order = new ArrayList<>(s.players);
        // Highest game score first. A player with no score counts as 0.
        order.sort((a, b) -> Integer.compare(g.score.getOrDefault(b, 0), g.score.getOrDefault(a, 0)));
        // Negative game scores add nothing: -3 leaves the total unchanged and is shown as +0.
        for (UUID u : order) s.total.merge(u, Math.max(0, g.score.getOrDefault(u, 0)), Integer::sum);
        // Overall standing after this game's points are added; it supplies the # shown on each
        // line.
        List<UUID> tot = new ArrayList<>(s.players);
        tot.sort((a, b) -> Integer.compare(s.total.getOrDefault(b, 0), s.total.getOrDefault(a, 0)));
        MutableComponent c = prefix().append(t("🏁 " + g.name + " · results\n", ChatFormatting.GOLD));
        for (int i = 0; i < order.size(); i++) {
            UUID u = order.get(i);
            c.append(t("  " + medal(i) + " " + s.names.get(u), i == 0 ? ChatFormatting.YELLOW : ChatFormatting.WHITE))
             .append(t("  +" + Math.max(0, g.score.getOrDefault(u, 0)), ChatFormatting.GREEN))
             .append(t("  (total " + s.total.getOrDefault(u, 0) + ", #" + (tot.indexOf(u) + 1) + ")\n", ChatFormatting.GRAY));
        }
        // Headline for the title, or '-' when the roster is empty.
        String best = order.isEmpty() ? "-" : s.names.get(order.get(0)) + " · " + Math.max(0, g.score.getOrDefault(order.get(0), 0));
        for (ServerPlayer p : s.online()) {
            p.sendSystemMessage(c);
            int rk = order.indexOf(p.getUUID());
            title(p, t("🏆 " + best, ChatFormatting.GOLD), t("You #" + (rk + 1) + " · +" + Math.max(0, g.score.getOrDefault(p.getUUID(), 0)) + " · total " + s.total.getOrDefault(p.getUUID(), 0), ChatFormatting.AQUA));
            if (rk == 0) Sfx.win(p); else Sfx.ding(p, 0.7f);
            // Players marked out during the game are put back on a spot for the results phase. out
            // is then cleared, so they take part in the next game.
            if (g.out.contains(p.getUUID())) g.place(p, Math.max(0, s.online().indexOf(p)), s.size());
        }
        g.out.clear();
    }

    /**
     * Ranks the roster by total and sends the final table. The top three go onto the podium and
     * the rest to the lobby, then rewards are paid and settings saved.
     */
    private static void finale(Session s) {
        s.phase = Phase.FINAL; s.ticks = 0; s.cur = null;
        List<UUID> tot = new ArrayList<>(s.players);
        tot.sort((a, b) -> Integer.compare(s.total.getOrDefault(b, 0), s.total.getOrDefault(a, 0)));
        s.lastRank = tot;
        MutableComponent c = prefix().append(t("🏆 FINAL PARTY RESULTS\n", ChatFormatting.GOLD));
        for (int i = 0; i < tot.size(); i++)
            c.append(t("  " + medal(i) + " " + s.names.get(tot.get(i)) + "  " + s.total.getOrDefault(tot.get(i), 0) + "\n",
                i < 3 ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
        // Rewards need a non-test session and at least 2 players still in the roster at the
        // finale.
        boolean rewards = !s.test && tot.size() >= MIN_PLAYERS_FOR_REWARDS;
        if (!rewards) c.append(t(s.test ? "  (admin test: no rewards)" : "  (playing alone = practice, no rewards)", ChatFormatting.GRAY));
        for (int i = 0; i < tot.size(); i++) {
            UUID u = tot.get(i);
            ServerPlayer p = online(u);
            if (p != null) {
                // podium: 1st middle-high, 2nd left, 3rd right, rest back to the lobby
                double[][] pod = {{0.5, 4.0, 5.5}, {-2.5, 3.0, 5.5}, {3.5, 2.0, 5.5}};
                // Offsets are from the lobby centre. First place stands on the gold block, whose
                // top is at y 4; second and third stand on the lower iron and copper blocks. All
                // face yaw 180, toward -z.
                if (i < 3) p.teleportTo(s.lvl, s.origin.getX() + pod[i][0], s.origin.getY() + pod[i][1],
                    s.origin.getZ() - 70 + pod[i][2], Set.of(), 180f, 0f, false);
                else toLobby(s, p);
                p.sendSystemMessage(c);
                title(p, t(i == 0 ? "🏆 1ST PLACE!" : "#" + (i + 1), i == 0 ? ChatFormatting.GOLD : ChatFormatting.AQUA),
                    t("Total score " + s.total.getOrDefault(u, 0) + (tot.isEmpty() ? "" : " · winner: " + s.names.get(tot.get(0))), ChatFormatting.YELLOW));
                if (i == 0) Sfx.cheer(p); else Sfx.ding(p, 1f);
            }
        }
        // Rewards are paid in rank order after everyone has been moved and told. reward saves each
        // player's data itself.
        if (rewards) for (int i = 0; i < tot.size(); i++)
            reward(tot.get(i), i, s.total.getOrDefault(tot.get(i), 0), s.names.get(tot.get(i)));
        // Saves partygames.json because reward has updated the board.
        saveSettings();
    }

    /**
     * Adds the party total to season points and stats, pays rank Rex within the daily cap, and
     * pays milestones if the player is online. It then copies the new season total to the board.
     * Offline players get the Rex added straight to their stored balance.
     */
    private static void reward(UUID u, int rank, int pts, String name) {
        GachaStore.PlayerData d = GachaStore.get(u);
        season(d);
        ServerPlayer p = online(u);
        d.pgPoints += pts; d.pgPlayed++;
        d.bump("partyPlayed", 1);
        d.pgBest = Math.max(d.pgBest, pts);
        if (rank == 0) d.pgWins++;
        // rank Rex — capped per day (Jakarta time) so it cannot be farmed
        String today = java.time.LocalDate.now(WIB).toString();
        // A new local date resets the paid counter before the cap is checked. pgDay holds the ISO
        // date of the last rewarded party.
        if (!today.equals(d.pgDay)) { d.pgDay = today; d.pgPaid = 0; }
        // Only the first PAID_PER_DAY rewarded parties of the day pay Rex; later ones still add
        // event points.
        if (d.pgPaid < PAID_PER_DAY) {
            d.pgPaid++;
            // Ranks 0 to 4 read REX_RANK, so second place (rank 1) gets 90. Rank 5 onward gets
            // REX_REST.
            int rex = rank < REX_RANK.length ? REX_RANK[rank] : REX_REST;
            if (p != null) Quests.addRex(p, d, rex, "Party Games #" + (rank + 1));
            else d.rex += rex;
        } else if (p != null) say(p, "No more rank Rex today (" + PAID_PER_DAY + "/" + PAID_PER_DAY + "), your event points still count!", ChatFormatting.GRAY);
        if (p != null) {
            say(p, "+" + pts + " event points (total " + d.pgPoints + ")", ChatFormatting.GOLD);
            payMilestones(p, d);
        }
        Board b = saved.board.computeIfAbsent(u.toString(), k -> new Board());
        // The board holds the player's season points, not this party's score.
        b.name = name; b.pts = d.pgPoints;
        GachaStore.save(u);
    }

    /** Pays every reached, unclaimed milestone right away and announces it in chat. */
    static void payMilestones(ServerPlayer p, GachaStore.PlayerData d) {
        // season runs first, so claims from an old season are wiped before checking. Every
        // reached, unclaimed milestone is paid in the same call: going from 900 to 2600 points
        // pays both the 1000 and the 2500 milestones.
        season(d);
        boolean any = false;
        for (int i = 0; i < MILESTONES.length; i++) {
            if (d.pgPoints >= MILESTONES[i][0] && !d.pgClaimed.contains(i)) {
                d.pgClaimed.add(i);
                Quests.addRex(p, d, MILESTONES[i][1], "Milestone " + MILESTONES[i][0]);
                p.sendSystemMessage(prefix().append(t("✦ Milestone " + MILESTONES[i][0] + " points reached! +" + MILESTONES[i][1] + " Rex", ChatFormatting.GOLD)));
                any = true;
            }
        }
        // Saves only when something was paid.
        if (any) { Sfx.cheer(p); GachaStore.save(p.getUUID()); }
    }

    /** New season detected — reset the player's event stats. */
    private static void season(GachaStore.PlayerData d) {
        // A null claimed list is replaced, so callers can always read it.
        if (d.pgClaimed == null) d.pgClaimed = new ArrayList<>();
        // A season mismatch resets points, best, played and claims. Wins and the daily paid
        // counter carry over.
        if (!saved.season.equals(d.pgSeason)) {
            d.pgSeason = saved.season; d.pgPoints = 0; d.pgBest = 0; d.pgPlayed = 0; d.pgClaimed = new ArrayList<>();
        }
    }

    /**
     * Returns the stored count only when pgDay is today in WIB. On a new day it reads 0 without
     * writing anything.
     */
    private static int paidToday(GachaStore.PlayerData d) {
        return java.time.LocalDate.now(WIB).toString().equals(d.pgDay) ? d.pgPaid : 0;
    }

    /**
     * Clears the arena, exits every player (restoring items), clears the lobby, empties the boss
     * bar and frees run. Queued parties are then started front first until one of them sets run
     * again.
     */
    static void end(Session s, boolean normal) {
        if (s.stage != null) s.stage.clear();
        // normal only picks the message; an abnormal end exits players without one.
        for (UUID u : new ArrayList<>(s.players)) exit(s, u, normal ? "Event over! Your items are back." : null);
        if (s.lobby != null) s.lobby.clear();
        s.bar.removeAllPlayers();
        run = null;
        while (!QUEUE.isEmpty() && run == null) { Party q = QUEUE.remove(0); start(q, q.test); } // pull the next party in
    }

    /**
     * Name and colour are sent every 5 ticks and on the first ticks of a phase. Progress is sent
     * every tick, clamped to 0 to 1.
     */
    private static void bar(Session s, String text, float progress, BossEvent.BossBarColor color) {
        if (s.ticks % 5 == 0 || s.ticks <= 1) { s.bar.setName(t(text, ChatFormatting.WHITE)); s.bar.setColor(color); }
        s.bar.setProgress(Math.max(0, Math.min(1, progress)));
    }

    /**
     * Drops expired invitations, removes offline members from forming parties, and deletes emptied
     * parties from PARTIES and the queue. If the host went offline, the first remaining member
     * becomes host.
     */
    private static void expireInvites() {
        long now = System.currentTimeMillis();
        for (Party p : PARTIES.values()) p.invited.values().removeIf(v -> v < now);
        // drop offline members; empty parties go away
        java.util.Iterator<Party> it = PARTIES.values().iterator();
        while (it.hasNext()) { Party p = it.next();
            p.members.removeIf(u -> online(u) == null);
            if (p.members.isEmpty()) { it.remove(); QUEUE.remove(p); }
            else if (!p.members.contains(p.host)) p.host = p.members.iterator().next();
        }
    }

    // ---------------------------------------------------------- in-game bans

    /** Whether this entity is a player in the running session. */
    private static boolean playing(Object e) {
        // True only for a ServerPlayer in the running roster. The damage, death and interaction
        // hooks all rely on it.
        return run != null && e instanceof ServerPlayer p && run.in(p.getUUID());
    }

    /**
     * Refuses all block use by session players on the server. During PLAY, a main-hand use by a
     * player not marked out is passed to the game relative to origin: a block at origin + (3, 1,
     * -2) arrives as 3, 1, -2.
     */
    private static InteractionResult useBlock(Player player, net.minecraft.world.level.Level level,
                                              InteractionHand hand, BlockHitResult hit) {
        if (!level.isClientSide() && playing(player)) {
            Session s = run;
            if (hand == InteractionHand.MAIN_HAND && s.phase == Phase.PLAY
                    && s.cur != null && !s.cur.out.contains(player.getUUID())) {
                BlockPos b = hit.getBlockPos();
                try { s.cur.use((ServerPlayer) player, b.getX() - s.origin.getX(), b.getY() - s.origin.getY(), b.getZ() - s.origin.getZ()); }
                catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games: use", e); }
            }
            // FAIL is returned even after the game has handled the click, so the normal block
            // interaction never happens.
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    // ================================================================ wire
    // Players whose client announced itself ("hello") get the panel UI instead
    // of the chest menus. Everyone else keeps the GUIs.

    static final Set<UUID> UI = new HashSet<>();

    static boolean ui(ServerPlayer p) { return UI.contains(p.getUUID()); }

    /**
     * Handles a panel action string. hello switches the player to the panel UI. Players in the
     * session can only ready, reopen the tutorial or open a page. Anyone else gets party actions,
     * each ending with a fresh menu page and an optional toast.
     */
    public static void action(ServerPlayer p, String a) {
        if (a.equals("hello")) { UI.add(p.getUUID()); return; }
        if (run != null && run.in(p.getUUID())) {
            // mid-party only ready, tutorial and page opening are handled
            if (a.equals("ready")) { ready(p); return; }
            if (a.equals("tutorial")) { openTutorial(p); return; }
            if (a.startsWith("open:")) sendMenu(p, a.substring(5), null);
            return;
        }
        Party pt = partyOf(p.getUUID());
        String toast = null, page = "home";
        if (a.startsWith("open:")) page = a.substring(5);
        else if (a.equals("refresh")) page = "keep";
        else if (a.equals("create")) { if (pt == null) { create(p); toast = "Party created! Now invite players."; } page = "home"; }
        else if (a.equals("leave")) { if (pt != null) { leaveParty(p); toast = "You left the party."; } page = "home"; }
        else if (a.equals("start")) {
            if (pt != null && pt.host.equals(p.getUUID())) {
                // A successful start closes the panel and returns without sending a menu page.
                if (saved.dim != null) { p.closeContainer(); Gacha.send(p, "party", "{\"page\":\"close\"}"); start(pt, null); return; }
                else toast = "!An admin has not set up the stage yet.";
            }
            page = "home";
        } else if (a.startsWith("invite:")) {
            page = "invite";
            // A malformed UUID throws IllegalArgumentException and is ignored, so only the invite
            // page is redrawn.
            if (pt != null && pt.host.equals(p.getUUID())) try {
                ServerPlayer o = online(UUID.fromString(a.substring(7)));
                // Same candidate rules as the chest picker: online, in no party and not playing.
                if (o != null && partyOf(o.getUUID()) == null && (run == null || !run.in(o.getUUID()))) {
                    invite(p, pt, o); toast = "Invited " + o.getName().getString() + "!";
                }
            } catch (IllegalArgumentException ignored) {}
        } else if (a.equals("inviteall")) {
            page = "invite";
            if (pt != null && pt.host.equals(p.getUUID())) {
                int n = 0;
                for (ServerPlayer o : server.getPlayerList().getPlayers())
                    if (!pt.members.contains(o.getUUID()) && partyOf(o.getUUID()) == null && (run == null || !run.in(o.getUUID()))) { invite(p, pt, o); n++; }
                toast = n == 0 ? "!Nobody else online to invite." : "Invited " + n + " player" + (n == 1 ? "" : "s") + "!";
            }
        } else if (a.startsWith("join:") || a.startsWith("decline:")) {
            boolean j = a.startsWith("join:");
            try {
                // The id follows the prefix, 5 characters for join: and 8 for decline:. A
                // non-number is ignored.
                int id = Integer.parseInt(a.substring(j ? 5 : 8));
                if (j) { if (join(p, id) > 0) toast = "You joined the party!"; else toast = "!Could not join that party."; }
                else { decline(p, id); toast = "Invitation declined."; }
            } catch (NumberFormatException ignored) {}
            // A late join has put the player into the running session, so the panel is closed
            // rather than redrawn.
            if (j && run != null && run.in(p.getUUID())) { Gacha.send(p, "party", "{\"page\":\"close\"}"); return; }
        }
        sendMenu(p, page, toast);
    }

    /** /pg menu and /pg event — chest GUI or the client panel. */
    static void openMenu(ServerPlayer p, String page) {
        // Panel clients get the JSON page. Chest users get the event screen only for 'event' and
        // the host menu for any other page.
        if (ui(p)) { sendMenu(p, page, null); return; }
        if (page.equals("event")) openEvent(p); else openHost(p);
    }

    /**
     * Sends the whole panel state as one JSON object on the party channel: player stats, global
     * flags, the party block, host-only candidates, any pending invite, milestones, top 10, rank
     * Rex and every game's rules.
     */
    private static void sendMenu(ServerPlayer p, String page, String toast) {
        GachaStore.PlayerData d = data(p);
        payMilestones(p, d);
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        if (toast != null) o.addProperty("toast", toast);
        o.addProperty("points", d.pgPoints);
        o.addProperty("best", d.pgBest);
        o.addProperty("played", d.pgPlayed);
        o.addProperty("wins", d.pgWins);
        o.addProperty("paid", paidToday(d));
        o.addProperty("paidMax", PAID_PER_DAY);
        o.addProperty("minPlayers", MIN_PLAYERS_FOR_REWARDS);
        o.addProperty("season", saved.season);
        o.addProperty("stage", saved.dim != null);
        o.addProperty("busy", run != null);
        o.addProperty("perParty", GAMES_PER_PARTY);
        o.addProperty("playing", run != null && run.in(p.getUUID()));
        Party pt = partyOf(p.getUUID());
        if (pt != null) {
            JsonObject j = new JsonObject();
            j.addProperty("id", pt.id);
            j.addProperty("host", pt.host.equals(p.getUUID()));
            j.addProperty("hostName", name(pt, pt.host));
            // indexOf gives -1 for a party not in the queue, so the value is 0 there and the
            // 1-based position otherwise.
            j.addProperty("queue", QUEUE.indexOf(pt) + 1);
            JsonArray mem = new JsonArray();
            for (UUID u : pt.members) {
                JsonObject m = new JsonObject();
                m.addProperty("name", name(pt, u));
                m.addProperty("host", u.equals(pt.host));
                mem.add(m);
            }
            j.add("members", mem);
            long now = System.currentTimeMillis();
            int invited = 0;
            // Counts only invitations that have not expired.
            for (Long v : pt.invited.values()) if (v > now) invited++;
            j.addProperty("invited", invited);
            o.add("party", j);
            if (pt.host.equals(p.getUUID())) {
                JsonArray pl = new JsonArray();
                for (ServerPlayer x : server.getPlayerList().getPlayers()) {
                    if (pt.members.contains(x.getUUID()) || partyOf(x.getUUID()) != null) continue;
                    if (run != null && run.in(x.getUUID())) continue;
                    JsonObject q = new JsonObject();
                    q.addProperty("uuid", x.getUUID().toString());
                    q.addProperty("name", x.getName().getString());
                    Long until = pt.invited.get(x.getUUID());
                    q.addProperty("invited", until != null && until > now);
                    pl.add(q);
                }
                o.add("players", pl);
            }
        }
        Party inv = inviteFor(p.getUUID());
        // A player invited to the running party while it is still in its lobby still sees that
        // invite; join then routes them through lateJoin.
        if (inv == null && run != null && run.phase == Phase.LOBBY && run.party != null) {
            Long until = run.party.invited.get(p.getUUID());
            if (until != null && until > System.currentTimeMillis()) inv = run.party;
        }
        // Invites are shown only to players with no party.
        if (inv != null && pt == null) {
            JsonObject j = new JsonObject();
            j.addProperty("id", inv.id);
            j.addProperty("from", name(inv, inv.host));
            j.addProperty("count", inv.members.size());
            o.add("invite", j);
        }
        // event
        JsonArray ms = new JsonArray();
        for (int i = 0; i < MILESTONES.length; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("need", MILESTONES[i][0]);
            m.addProperty("rex", MILESTONES[i][1]);
            m.addProperty("got", d.pgClaimed.contains(i));
            ms.add(m);
        }
        o.add("milestones", ms);
        var top = new ArrayList<>(saved.board.entrySet());
        top.sort((a, b) -> Integer.compare(b.getValue().pts, a.getValue().pts));
        JsonArray ta = new JsonArray();
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            JsonObject m = new JsonObject();
            m.addProperty("name", top.get(i).getValue().name);
            m.addProperty("pts", top.get(i).getValue().pts);
            // me marks the viewer's own row by comparing UUID strings.
            m.addProperty("me", top.get(i).getKey().equals(p.getUUID().toString()));
            ta.add(m);
        }
        o.add("top", ta);
        JsonArray rr = new JsonArray();
        for (int v : REX_RANK) rr.add(v);
        o.add("rankRex", rr);
        o.addProperty("rest", REX_REST);
        // all minigames for the rules book
        o.add("games", gamesJson());
        Gacha.send(p, "party", o.toString());
    }

    /**
     * Serialises one game's rules for the panel; icon is the item's registry id as a string.
     */
    private static JsonObject gameJson(MG g) {
        JsonObject j = new JsonObject();
        j.addProperty("id", g.id);
        j.addProperty("name", g.name);
        j.addProperty("kind", g.kind);
        j.addProperty("icon", BuiltInRegistries.ITEM.getKey(g.icon).toString());
        j.addProperty("goal", g.goal());
        JsonArray st = new JsonArray();
        for (String x : g.steps()) st.add(x);
        j.add("steps", st);
        j.addProperty("score", g.scoring());
        j.addProperty("secs", g.secs());
        return j;
    }

    private static JsonArray gamesJson() {
        JsonArray a = new JsonArray();
        for (MG g : Games.all()) a.add(gameJson(g));
        return a;
    }

    /** The tutorial panel — shown while a game's tutorial phase runs. */
    private static void sendTutorial(Session s, ServerPlayer p) {
        // Ignored outside TUTORIAL. left is the whole seconds remaining, never below 0.
        if (s.cur == null || s.phase != Phase.TUTORIAL) return;
        JsonObject o = new JsonObject();
        o.addProperty("page", "tutorial");
        o.add("game", gameJson(s.cur));
        o.addProperty("gi", s.gi + 1);
        o.addProperty("total", s.games.size());
        o.addProperty("ready", s.ready.size());
        o.addProperty("count", s.size());
        o.addProperty("me", s.ready.contains(p.getUUID()));
        o.addProperty("left", Math.max(0, TUTORIAL_SECS - s.ticks / 20));
        Gacha.send(p, "party", o.toString());
    }

    // ================================================================ utils

    static ServerPlayer online(UUID id) { return server == null ? null : server.getPlayerList().getPlayer(id); }

    /**
     * Every read of a player's event data goes through season, so an old season's values are never
     * shown.
     */
    private static GachaStore.PlayerData data(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        season(d); return d;
    }

    /**
     * Live name when online, otherwise the party's cached name, otherwise '?'.
     */
    private static String name(Party pt, UUID u) {
        ServerPlayer p = online(u);
        if (p != null) return p.getName().getString();
        return pt.names.getOrDefault(u, "?");
    }

    /**
     * Medals for the first three places and '#n' after them; index 3 gives #4.
     */
    static String medal(int i) { return i == 0 ? "🥇" : i == 1 ? "🥈" : i == 2 ? "🥉" : "#" + (i + 1); }

    static MutableComponent t(String s, ChatFormatting c) { return Component.literal(s).withStyle(c); }

    /**
     * Sends the timing first (4 ticks in, 40 held, 10 out), then the subtitle, then the title, so
     * the subtitle is already set when the title appears.
     */
    static void title(ServerPlayer p, Component t1, Component t2) {
        p.connection.send(new ClientboundSetTitlesAnimationPacket(4, 40, 10));
        p.connection.send(new ClientboundSetSubtitleTextPacket(t2));
        p.connection.send(new ClientboundSetTitleTextPacket(t1));
    }

    static MutableComponent prefix() {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.literal("🎪 Kiko").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
            .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    static void say(ServerPlayer p, String msg, ChatFormatting c) {
        p.sendSystemMessage(prefix().append(t(msg, c)));
    }

    /**
     * Bold chat text that runs cmd when clicked and shows hover text on mouseover.
     */
    private static MutableComponent button(String text, ChatFormatting c, String cmd, String hover) {
        return Component.literal(text).withStyle(st -> st.withColor(c).withBold(true)
            .withClickEvent(new ClickEvent.RunCommand(cmd))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    // ================================================================ setup

    private static Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("partygames.json"); }

    /**
     * A missing file gives defaults. A null result, board or season is filled in. Any read or
     * parse error is logged and falls back to a fresh Saved.
     */
    private static void loadSettings() {
        try {
            Path f = file();
            saved = Files.exists(f) ? GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Saved.class) : new Saved();
            if (saved == null) saved = new Saved();
            if (saved.board == null) saved.board = new HashMap<>();
            if (saved.season == null) saved.season = "1";
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Party Games: could not load partygames.json", e);
            try { Files.copy(file(), file().resolveSibling("partygames.json.broken-" + System.currentTimeMillis())); } catch (Exception ignored) {}
            saved = new Saved();
        }
    }

    /**
     * Creates the ziellskills folder under the world root if needed. Failures are logged, not
     * thrown.
     */
    static void saveSettings() {
        try { Path f = file(); Files.createDirectories(f.getParent()); Files.writeString(f, GSON.toJson(saved), StandardCharsets.UTF_8); }
        catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games: could not save partygames.json", e); }
    }

    /**
     * Refused while a session runs. The origin becomes the block under the admin, on the admin's
     * current level.
     */
    private static int setStage(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        if (run != null) { src.sendFailure(Component.literal("A party is playing, /partygames stop first.")); return 0; }
        BlockPos b = p.blockPosition();
        saved.dim = p.level().dimension().identifier().toString();
        saved.x = b.getX(); saved.y = b.getY() - 1; saved.z = b.getZ();
        saveSettings();
        // Only a warning; any height is accepted.
        boolean low = b.getY() < 150;
        src.sendSuccess(() -> Component.literal("🎪 Party Games stage set at " + b.getX() + " " + (b.getY() - 1) + " " + b.getZ()
            + " (" + saved.dim + ").\nArenas use about 60 x 130 blocks around here (lobby 70 blocks to -z). "
            + "Old blocks are put back after every game." + (low ? "\n⚠ Below y 150: best put the stage high in the sky over empty space." : "")), true);
        return 1;
    }

    /**
     * Summons the host mannequin two blocks ahead along the admin's horizontal look direction,
     * turned to face back (yaw + 180), and tagged with HOST_TAG. The summon runs through the
     * server command dispatcher with owner permission.
     */
    private static int spawnHost(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Vec3 at = p.position().add(p.getViewVector(1f).multiply(1, 0, 1).normalize().scale(2));
        float yaw = net.minecraft.util.Mth.wrapDegrees(p.getYRot() + 180);
        String nbt = "{profile:{texture:\"ziellskills:entity/kiko\",model:\"wide\"},"
            + "CustomName:{text:\"🎪 Kiko 🎪\",color:\"light_purple\",bold:true},"
            + "CustomNameVisible:1b,description:{text:\"Party Games · Right-click\",color:\"gold\"},"
            + "immovable:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b,"
            + "Tags:[\"" + HOST_TAG + "\"],Rotation:[" + yaw + "f,0f],"
            + "equipment:{mainhand:{id:\"minecraft:cake\",count:1},offhand:{id:\"minecraft:firework_rocket\",count:1}}}";
        // Locale.ROOT keeps a dot as the decimal separator, so the coordinates parse under any
        // default locale.
        String cmd = String.format(java.util.Locale.ROOT, "summon minecraft:mannequin %.2f %.2f %.2f %s",
            at.x, at.y, at.z, nbt);
        src.getServer().getCommands().performPrefixedCommand(src.withPermission(net.minecraft.server.permissions.LevelBasedPermissionSet.OWNER), cmd);
        src.sendSuccess(() -> Component.literal("🎪 Kiko spawned. Remove: /kill @e[tag=lanvanix_pghost,distance=..5]"), true);
        return 1;
    }

    /**
     * Checks the id by trying to create the game, then starts the admin's party, created if
     * needed, with only that game.
     */
    private static int test(CommandSourceStack src, String id) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        if (Games.create(id) == null) {
            src.sendFailure(Component.literal("Unknown game. Ids: " + String.join(", ", Games.ids()))); return 0; }
        Party pt = partyOf(p.getUUID()); if (pt == null) pt = create(p);
        start(pt, id);
        return 1;
    }

    /**
     * Registers every hook. SERVER_STARTED must fire before ticks or commands use server or saved.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { server = s; Vault.server = s; loadSettings(); });
        // Stopping ends the session without rewards, so online players go through exit and get
        // their vault contents back.
        // The queue goes first, so end() starts no queued party while the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> { QUEUE.clear(); if (run != null) end(run, false); });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Each tick's exception is logged and swallowed, so one failure does not stop later
            // ticks.
            try { tick(s); } catch (Exception e) { LanvanixSkills.LOGGER.error("Party Games tick", e); }
        });

        // --- event players take no damage and cannot die ---
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) -> !playing(e));
        // Death is cancelled and health refilled for session players; other entities die normally.
        ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amt) -> {
            if (!playing(e)) return true;
            ((ServerPlayer) e).setHealth(((ServerPlayer) e).getMaxHealth()); // no death screen
            return false;
        });

        // --- interaction bans (blocks/items/entities) for game players ---
        UseBlockCallback.EVENT.register(PartyGames::useBlock);
        // Item use, block attacks and entity attacks are all refused on the server for session
        // players.
        UseItemCallback.EVENT.register((player, level, hand) ->
            !level.isClientSide() && playing(player) ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) ->
            !level.isClientSide() && playing(player) ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
            !level.isClientSide() && playing(player) ? InteractionResult.FAIL : InteractionResult.PASS);

        // --- Kiko ---
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // The host entity always answers SUCCESS. It opens the menu only for a main-hand use
            // by a player who is not in the session.
            if (entity.entityTags().contains(HOST_TAG)) {
                if (level.isClientSide()) return InteractionResult.SUCCESS;
                if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                    if (run != null && run.in(sp.getUUID())) return InteractionResult.SUCCESS;
                    openMenu(sp, "home");
                }
                return InteractionResult.SUCCESS;
            }
            // Any other entity use is refused for session players.
            if (!level.isClientSide() && playing(player)) return InteractionResult.FAIL;
            return InteractionResult.PASS;
        });

        // --- disconnect: take the player out of the running session ---
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            // Disconnect removes the player from the roster without calling exit, so their items
            // stay in the vault until they log in again. The panel flag is also cleared.
            UUID u = h.getPlayer().getUUID();
            UI.remove(u);
            if (run != null && run.in(u)) {
                run.players.remove(u); // items come back through Vault.restore on the next join
                if (run.cur != null) run.cur.out.add(u);
                run.bar.removePlayer(h.getPlayer());
            }
        });
        // on join, give back items still held in the vault from an earlier party
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> {
            ServerPlayer p = h.getPlayer();
            // A joining player who has vault contents and is not in the session gets them back.
            // The work is deferred onto the server thread with execute.
            if (Vault.has(p.getUUID()) && (run == null || !run.in(p.getUUID())))
                s.execute(() -> { p.removeEffect(MobEffects.NIGHT_VISION); reach(p, false);
                    if (Vault.restore(p, true))
                        say(p, "You left during Party Games, your items and position are back.", ChatFormatting.GRAY); });
        });

        // --- commands ---
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The gamemaster permission gates the admin command tree.
            Predicate<CommandSourceStack> op = src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            // players: join a party, declare themselves ready
            dispatcher.register(Commands.literal("pg")
                .then(Commands.literal("join").then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> join(ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "id")))))
                .then(Commands.literal("decline").then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> decline(ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "id")))))
                .then(Commands.literal("ready").executes(ctx -> ready(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("paham").executes(ctx -> ready(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("tutorial").executes(ctx -> { openTutorial(ctx.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("menu").executes(ctx -> { openMenu(ctx.getSource().getPlayerOrException(), "home"); return 1; }))
                .then(Commands.literal("event").executes(ctx -> { openMenu(ctx.getSource().getPlayerOrException(), "event"); return 1; }))
                .then(Commands.literal("leave").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Inside the session, leave exits with items restored; otherwise it leaves the
                    // forming party.
                    if (run != null && run.in(p.getUUID())) exit(run, p.getUUID(), "You left the event, your items are back.");
                    else leaveParty(p);
                    return 1;
                }))
            );
            dispatcher.register(Commands.literal("partygames").requires(op)
                .then(Commands.literal("stage").executes(ctx -> setStage(ctx.getSource())))
                .then(Commands.literal("host").executes(ctx -> spawnHost(ctx.getSource())))
                .then(Commands.literal("stop").executes(ctx -> {
                    // Ends any session and empties the queue, so queued parties do not start by
                    // themselves; they stay in PARTIES.
                    boolean had = run != null;
                    QUEUE.clear();
                    if (had) end(run, false);
                    ctx.getSource().sendSuccess(() -> Component.literal(had ? "Party stopped, everyone got their items back." : "No party running."), true);
                    return 1;
                }))
                .then(Commands.literal("test").then(Commands.argument("game", StringArgumentType.word())
                    .suggests((ctx, b) -> { for (String id : Games.ids()) b.suggest(id); return b.buildFuture(); })
                    .executes(ctx -> test(ctx.getSource(), StringArgumentType.getString(ctx, "game")))))
                .then(Commands.literal("season").then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> {
                        // A new season name clears the board. Each player's stats reset when
                        // season next reads their data.
                        saved.season = StringArgumentType.getString(ctx, "name"); saved.board.clear();
                        saveSettings();
                        ctx.getSource().sendSuccess(() -> Component.literal("Party Games season is now " + saved.season + " (event points start from 0)."), true);
                        return 1;
                    })))
                .then(Commands.literal("info").executes(ctx -> {
                    String st = saved.dim == null ? "not set" : saved.x + " " + saved.y + " " + saved.z + " (" + saved.dim + ")";
                    String r = run == null ? "none" : "party #" + run.party.id + " · " + run.size() + " players · " + run.phase
                        + (run.cur != null ? " · " + run.cur.id : "");
                    ctx.getSource().sendSuccess(() -> Component.literal("🎪 Party Games\nStage: " + st + "\nRunning: " + r
                        + "\nParties: " + PARTIES.size() + " · queue: " + QUEUE.size() + "\nSeason: " + saved.season), false);
                    return 1;
                }))
            );
        });

    }
}
