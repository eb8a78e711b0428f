/*
 * Runs a PvP arena on a Fabric server. Players open a menu by right-clicking an entity carrying
 * XAVIER_TAG, pick opponents one click at a time, and send an invite that every listed player must
 * accept, either through clickable chat commands or through the menu. A fully accepted invite
 * starts a match at once or waits in a queue. Starting a match records where each fighter stood
 * and teleports team a to spawn 1 and team b to spawn 2. From then on a per-tick handler drives
 * the countdown, the once-a-second checks, deferred sends home and the post-match delay, while
 * damage and death hooks turn deaths into eliminations; all of this state lives in static fields,
 * and only the two spawn spots are saved to a JSON file in the world folder.
 */
package com.lanvanix.skills.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.menu.ServerMenus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Xavier, The Lanvanix's PvP arena.
 *
 * <p><b>The rules:</b>
 * <ul>
 *   <li>1v1 and 2v2, no friendly fire inside a team.</li>
 *   <li>5 minutes of fighting after a 3 second countdown. <b>Nothing is ever
 *       dropped.</b> A defeated fighter is healed and sent back where they
 *       stood.</li>
 *   <li>The winning team gets <b>100 Rex</b> each, at most 3 paid wins a day.</li>
 *   <li>Beating the same opponents pays only once a day; the win still counts.</li>
 *   <li>If time runs out nobody wins and nobody loses.</li>
 *   <li>Invited players see the lineup and two buttons in chat. The invite
 *       expires after 60 seconds.</li>
 *   <li>If everyone accepted and the arena is in use, the match waits its
 *       turn instead of being cancelled.</li>
 *   <li><b>If anyone from the fight is offline when it is about to start, the
 *       match does not start.</b></li>
 *   <li>Running too far from both spawns, or leaving the arena's dimension,
 *       counts as running away.</li>
 * </ul>
 */
public final class Arena {

    /**
     * Checked in the use-entity callback and written into the summon data in spawnXavier, so only
     * entities carrying this tag open the arena menu; it also appears in the removal hint sent to
     * the admin.
     */
    public static final String XAVIER_TAG = "lanvanix_xavier";

    /**
     * Paid to each member of the winning team, through Quests.addRex when they are online or added
     * straight to d.rex when they are not.
     */
    static final int REWARD = 100;
    /**
     * Compared with d.pvpPaid in finish; that counter goes back to 0 whenever the stored pvpDay
     * differs from Quests.today().
     */
    static final int PAID_WINS_PER_DAY = 3;
    /** The same opponents pay only once a day. */
    static final boolean ONE_REWARD_PER_OPPONENT = true;
    /**
     * Turned into milliseconds and added to the wall clock when an invite is sent; the expiry
     * sweep in tick runs once a second, so an invite can live up to about a second longer.
     */
    static final int INVITE_SECS = 60;
    /**
     * The countdown covers match ticks 1 to 60 (3 × 20); fighting() turns true at tick 60 and the
     * FIGHT title shows at tick 61.
     */
    static final int COUNTDOWN_SECS = 3;
    /**
     * Counted from the end of the countdown: checks computes seconds left as 300 - (ticks - 60) /
     * 20, so at tick 6060 the result is 0 and the match ends as a draw.
     */
    static final int MATCH_SECS = 300;
    /**
     * Squared once in checks and compared with distanceToSqr against both spawns. A fighter is out
     * only when farther than this from both, so standing 200 blocks from spawn 1 and 100 from
     * spawn 2 is still allowed.
     */
    static final double MAX_DIST = 150.0; // blocks from both spawns before a fighter counts as ran away

    private Arena() {}

    // ── Saved spots ────────────────────────────────────────────

    static final class Spot {
        /**
         * Dimension identifier text from identifier().toString(); send parses it back into a level
         * key, and checks compares it as a plain string with the player's current dimension.
         */
        String dim;
        double x, y, z;
        float yaw, pitch;
    }

    /**
     * Root object Gson reads from and writes to arena.json. Either spot may be null, and the menu,
     * ready() and the admin info all treat a null as "not set up".
     */
    static final class Saved {
        Spot s1, s2;
    }

    /**
     * Pretty printing only changes how arena.json is laid out, not what it contains.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Assigned on SERVER_STARTED. Until then online() returns null for everyone, and file() would
     * fail because it uses this field directly.
     */
    private static MinecraftServer server;
    /**
     * Replaced as a whole by load(); setSpawn changes its fields and then writes it out.
     */
    private static Saved saved = new Saved();

    // ── Invites and the match queue ────────────────────────────

    /** One pending invite or queued match. Teams are fixed once it is sent. */
    static final class Invite {
        /**
         * Key in INVITES and the number used in the /pvp accept and /pvp decline commands; it
         * comes from nextId, which only ever grows.
         */
        int id;
        boolean duo;
        /**
         * The expiry notice goes to a.get(0), so the leader must stay first; sendInvite always
         * adds the leader before the teammate.
         */
        final List<UUID> a = new ArrayList<>(); // team calling out (leader first)
        final List<UUID> b = new ArrayList<>(); // called out
        /**
         * Players who have accepted. The leader is added when the invite is created, so a 1v1
         * needs one more accept and a 2v2 needs three more.
         */
        final Set<UUID> ok = new HashSet<>();
        /**
         * Absolute expiry time in wall-clock milliseconds; both the menu countdown and the sweep
         * in tick compare it with System.currentTimeMillis().
         */
        long until;

        /**
         * Returns a new list, team a then team b. Callers loop over it to message everyone, and
         * its size is the number of accepts needed to start.
         */
        List<UUID> all() {
            List<UUID> l = new ArrayList<>(a);
            l.addAll(b);
            return l;
        }
    }

    /**
     * Insertion order is kept, so inviteFor finds the oldest invite still waiting on a player. An
     * entry is removed on full acceptance, on any decline or on expiry.
     */
    private static final Map<Integer, Invite> INVITES = new LinkedHashMap<>();
    /**
     * Fully accepted invites waiting for the arena, served first in first out by close(); /arena
     * stop empties it.
     */
    private static final List<Invite> QUEUE = new ArrayList<>();
    private static int nextId = 1;

    // ── The match ──────────────────────────────────────────────

    static final class Back {
        /**
         * Holds the dimension as a ResourceKey so sendBack can look the level up directly; if that
         * level is gone, sendBack uses the overworld at the same coordinates.
         */
        ResourceKey<Level> dim;
        double x, y, z;
        float yaw, pitch;
    }

    static final class Match {
        boolean duo;
        List<UUID> a, b;
        /**
         * Everyone here is no longer alive in the match. When it covers all of one team's list,
         * eliminate ends the match.
         */
        final Set<UUID> out = new HashSet<>(); // eliminated or left
        /**
         * Holds players eliminated inside the death hook. tick heals them and sends them home one
         * tick later, and allowDamage blocks all damage to them until then.
         */
        final Set<UUID> toSend = new HashSet<>(); // eliminated, sent home on the next tick
        /**
         * Filled in start() before any teleport and never changed afterwards. It is the only
         * record of where each fighter is sent back to.
         */
        final Map<UUID, Back> back = new HashMap<>(); // where each came from
        /**
         * Increased once per server tick by tick(), starting from 0 at start(); the countdown, the
         * second checks and the match clock all derive from it.
         */
        int ticks; // 20 Hz
        /**
         * -1 while the match runs. finish sets it to 60 and tick counts it down to close(); stop
         * sets it to 0 and calls close() directly.
         */
        int endTicks = -1;
        /**
         * Filled in start() so results and messages can still show a fighter's name after that
         * player logs off.
         */
        final Map<UUID, String> names = new HashMap<>(); // names outlive the player

        boolean in(UUID id) { return a.contains(id) || b.contains(id); }
        /**
         * A player is alive only if they are on a team and not yet in out, so people outside the
         * match are never alive.
         */
        boolean alive(UUID id) { return in(id) && !out.contains(id); }
        boolean sameTeam(UUID x, UUID y) {
            return (a.contains(x) && a.contains(y)) || (b.contains(x) && b.contains(y));
        }
        /**
         * True only after the countdown and before finish; allowDamage blocks every hit on a
         * fighter while it is false.
         */
        boolean fighting() { return endTicks < 0 && ticks >= COUNTDOWN_SECS * 20; }
        List<UUID> all() {
            List<UUID> l = new ArrayList<>(a);
            l.addAll(b);
            return l;
        }
    }

    /**
     * At most one running match; null means the arena is free. close() clears it before taking the
     * next match from the queue.
     */
    private static Match match;

    /** Fighters who were offline when they had to go home; sent back when they rejoin. */
    private static final Map<UUID, Back> RETURN_ON_JOIN = new HashMap<>();

    // ── Picking players ────────────────────────────────────────

    /** A challenge in progress: picking the team goes click by click. */
    static final class Pick {
        boolean duo;
        final List<UUID> chosen = new ArrayList<>();

        /**
         * A 2v2 needs a teammate plus two opponents (3 picks); a 1v1 needs one opponent.
         */
        int need() { return duo ? 3 : 1; }
    }

    // ── The menu ───────────────────────────────────────────────

    static void openXavier(ServerPlayer p) {
        // Builds a six-row, 54-slot menu. The player's GachaStore data supplies the paid-today
        // count and the win and loss record shown on the header item.
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // greet limits itself to once a minute per player, so reopening the menu does not repeat
        // the line.
        greet(p);

        ItemStack[] items = new ItemStack[54];
        ItemStack frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.RED),
                Quests.t(" ", ChatFormatting.DARK_GRAY), List.of());
        // Fills only the border. For example, slot 17 is row 1, column 8 and gets the frame, while
        // slot 20 (row 2, column 2) is left for a button.
        for (int i = 0; i < 54; i++) {
            int r = i / 9, c = i % 9;
            if (r == 0 || r == 5 || c == 0 || c == 8) items[i] = frame;
        }

        // The arena itself
        String day = Quests.today();
        // Shows 0 once the stored day is no longer today, matching the reset that finish does
        // before it pays.
        int paid = day.equals(d.pvpDay) ? d.pvpPaid : 0;
        ItemStack head = ServerMenus.button(Items.NETHERITE_SWORD,
                Quests.t("⚔ Xavier's Arena", ChatFormatting.RED),
                List.of(Quests.t("Challenge an online player to a fair fight.", ChatFormatting.GRAY),
                        Quests.t("Nobody loses items: a defeated player", ChatFormatting.GRAY),
                        Quests.t("is healed and sent back where they stood.", ChatFormatting.GRAY),
                        Quests.t(" ", ChatFormatting.GRAY),
                        Quests.t("Win: +" + REWARD + " Rex each (" + paid + " / " + PAID_WINS_PER_DAY + " paid today)",
                                ChatFormatting.GOLD),
                        Quests.t("Your record: " + d.stat("pvpWins") + " wins · " + d.stat("pvpLosses") + " losses",
                                ChatFormatting.AQUA)));
        head.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        items[4] = head;

        // Slots 20 and 24 here must match the numbers checked in the click handler below, which
        // picks the mode from the slot.
        items[20] = ServerMenus.button(Items.IRON_SWORD,
                Quests.t("⚔ 1 vs 1 Duel", ChatFormatting.YELLOW),
                List.of(Quests.t("Pick one opponent", ChatFormatting.GRAY),
                        Quests.t("You → spawn 1 · them → spawn 2", ChatFormatting.DARK_GRAY),
                        Quests.t("Click to choose", ChatFormatting.GREEN)));
        items[24] = ServerMenus.button(Items.DIAMOND_SWORD,
                Quests.t("⚔ 2 vs 2 Duo", ChatFormatting.AQUA),
                List.of(Quests.t("Pick a teammate, then two opponents", ChatFormatting.GRAY),
                        Quests.t("Your team → spawn 1 · their team → spawn 2", ChatFormatting.DARK_GRAY),
                        Quests.t("No friendly fire inside a team", ChatFormatting.DARK_GRAY),
                        Quests.t("Click to choose", ChatFormatting.GREEN)));

        // Match status, a glance from across the room
        boolean ready = saved.s1 != null && saved.s2 != null;
        List<Component> st = new ArrayList<>();
        if (!ready) {
            st.add(Quests.t("The arena is not set up yet (ask an admin)", ChatFormatting.RED));
        } else if (match == null) {
            st.add(Quests.t("Free · ready for a fight", ChatFormatting.GREEN));
        } else {
            st.add(Quests.t("Fight in progress:", ChatFormatting.GOLD));
            st.add(Quests.t(names(match.a, match) + "  vs  " + names(match.b, match), ChatFormatting.WHITE));
        }
        if (!QUEUE.isEmpty()) st.add(Quests.t(QUEUE.size() + " match(es) waiting", ChatFormatting.GRAY));
        // Red barrier when the spawns are not set, emerald when the arena is free, clock while a
        // fight runs.
        items[22] = ServerMenus.button(!ready ? Items.BARRIER : match == null ? Items.EMERALD : Items.CLOCK,
                Quests.t("Arena status", ChatFormatting.WHITE), st);

        // Your invite, impossible to miss
        Invite mine = inviteFor(p.getUUID());
        if (mine != null) {
            // Whole seconds left, never below zero because expired invites can linger for up to a
            // second: 2500 ms left shows "2s".
            long secs = Math.max(0, (mine.until - System.currentTimeMillis()) / 1000);
            ItemStack inv = ServerMenus.button(Items.WRITABLE_BOOK,
                    Quests.t("✉ You have a PvP invite!", ChatFormatting.LIGHT_PURPLE),
                    List.of(Quests.t(lineup(mine), ChatFormatting.WHITE),
                            Quests.t("Expires in " + secs + "s", ChatFormatting.GRAY),
                            Quests.t("Click: ACCEPT", ChatFormatting.GREEN),
                            Quests.t("Shift-click: decline", ChatFormatting.RED)));
            inv.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            items[40] = inv;
        } else {
            items[40] = ServerMenus.button(Items.PAPER, Quests.t("No invites", ChatFormatting.GRAY),
                    List.of(Quests.t("Invites also show in chat", ChatFormatting.DARK_GRAY)));
        }

        items[49] = ServerMenus.button(Items.BARRIER, Quests.t("Close", ChatFormatting.RED), List.of());

        // The click handler acts on the invite shown when the menu was built. accept and decline
        // look the id up again, so one that expired or was cancelled meanwhile is reported as
        // gone.
        Invite fMine = mine;
        ServerMenus.open(p, 6, Quests.t("⚔ Xavier · PvP Arena", ChatFormatting.DARK_RED), items, slot -> {
            ServerMenus.click(p);
            // Slot 49 is the Close button; this branch only closes the menu.
            if (slot == 49) {
                p.closeContainer();
                return;
            }
            if (slot == 20 || slot == 24) {
                // ready is the value captured when the menu was built, not re-read at click time.
                if (!ready) {
                    say(p, "The arena isn't ready yet. An admin has to set both spawn points first.",
                            ChatFormatting.RED);
                    return;
                }
                // A player already in the running match cannot start a new challenge. This
                // includes eliminated fighters, because in() checks the team lists.
                if (match != null && match.in(p.getUUID())) {
                    say(p, "You are already in a fight!", ChatFormatting.RED);
                    return;
                }
                // Each click on a mode starts a fresh Pick, so nothing chosen earlier carries
                // over.
                Pick pk = new Pick();
                pk.duo = slot == 24;
                openPicker(p, pk);
                return;
            }
            if (slot == 40 && fMine != null) {
                p.closeContainer();
                // Shift-click on the invite declines it, which cancels it for everyone; a plain
                // click accepts.
                if (p.isShiftKeyDown()) decline(p, fMine.id);
                else accept(p, fMine.id);
            }
        });
    }

    /** Pick players from the online list, one by one. Players already fighting are left out. */
    private static void openPicker(ServerPlayer p, Pick pk) {
        // Candidates are online players other than the picker who have not been chosen yet and are
        // not on a team in the running match, in the server's player-list order.
        List<ServerPlayer> cands = new ArrayList<>();
        for (ServerPlayer o : p.level().getServer().getPlayerList().getPlayers()) {
            if (o == p) continue;
            if (pk.chosen.contains(o.getUUID())) continue;
            if (match != null && match.in(o.getUUID())) continue; // already fighting
            cands.add(o);
        }
        // The title follows the pick count: in a 2v2, 0 picks asks for the teammate, 1 for
        // opponent 1 and 2 for opponent 2.
        String step = !pk.duo ? "Choose your opponent"
                : pk.chosen.isEmpty() ? "Choose your teammate"
                : pk.chosen.size() == 1 ? "Choose opponent 1 of 2" : "Choose opponent 2 of 2";

        ItemStack[] items = new ItemStack[54];
        ItemStack frame = ServerMenus.button(Items.STAINED_GLASS_PANE.pick(DyeColor.GRAY),
                Quests.t(" ", ChatFormatting.DARK_GRAY), List.of());
        for (int i = 0; i < 54; i++) {
            int r = i / 9, c = i % 9;
            if (r == 0 || r == 5 || c == 0 || c == 8) items[i] = frame;
        }
        // Collects the 28 inner slots (rows 1 to 4, columns 1 to 7) in reading order, from slot 10
        // to slot 43. Candidates beyond 28 are not shown.
        int[] slots = new int[28];
        int k = 0;
        for (int i = 0; i < 54; i++) {
            int r = i / 9, c = i % 9;
            if (r >= 1 && r <= 4 && c >= 1 && c <= 7) slots[k++] = i;
        }
        // shown.get(i) is the player whose head sits in slots[i]; the click handler uses that
        // pairing to map a slot back to a player.
        List<UUID> shown = new ArrayList<>();
        for (int i = 0; i < cands.size() && i < slots.length; i++) {
            ServerPlayer o = cands.get(i);
            ItemStack h = ServerMenus.button(Items.PLAYER_HEAD,
                    Quests.t(o.getName().getString(), ChatFormatting.YELLOW),
                    List.of(Quests.t(pk.duo && pk.chosen.isEmpty()
                            ? "Click: pick as teammate" : "Click: pick as opponent", ChatFormatting.GREEN)));
            // Gives the head item the candidate's resolved profile so it shows their skin.
            h.set(DataComponents.PROFILE, ResolvableProfile.createResolved(o.getGameProfile()));
            items[slots[i]] = h;
            shown.add(o.getUUID());
        }
        if (cands.isEmpty()) {
            items[22] = ServerMenus.button(Items.BARRIER, Quests.t("Nobody else is online (or free)", ChatFormatting.RED),
                    List.of());
        }

        // What has been chosen so far
        List<Component> lu = new ArrayList<>();
        lu.add(Quests.t("Mode: " + (pk.duo ? "2 vs 2" : "1 vs 1"), ChatFormatting.GRAY));
        // In a 2v2 the header lists the picks so far and uses "?" for empty places.
        if (pk.duo) {
            lu.add(Quests.t("Your team: you"
                    + (pk.chosen.size() > 0 ? " + " + name(pk.chosen.get(0)) : " + ?"), ChatFormatting.AQUA));
            lu.add(Quests.t("Opponents: "
                    + (pk.chosen.size() > 1 ? name(pk.chosen.get(1)) : "?") + " + "
                    + (pk.chosen.size() > 2 ? name(pk.chosen.get(2)) : "?"), ChatFormatting.RED));
        }
        items[4] = ServerMenus.button(Items.NAME_TAG, Quests.t(step, ChatFormatting.GOLD), lu);
        items[45] = ServerMenus.button(Items.ARROW, Quests.t("← Back", ChatFormatting.WHITE), List.of());

        ServerMenus.open(p, 6, Quests.t("⚔ " + step, ChatFormatting.DARK_RED), items, slot -> {
            ServerMenus.click(p);
            if (slot == 45) {
                openXavier(p);
                return;
            }
            // A click on a frame or an empty slot matches no entry and does nothing.
            for (int i = 0; i < shown.size(); i++) {
                if (slots[i] != slot) continue;
                UUID who = shown.get(i);
                // The chosen player is checked again at click time; if they went offline, the
                // picker is rebuilt without adding anyone.
                if (p.level().getServer().getPlayerList().getPlayer(who) == null) {
                    openPicker(p, pk); // they logged off
                    return;
                }
                pk.chosen.add(who);
                // Every pick rebuilds the picker so chosen players drop out of the list; the last
                // pick sends the invite.
                if (pk.chosen.size() >= pk.need()) {
                    p.closeContainer();
                    sendInvite(p, pk);
                } else {
                    openPicker(p, pk);
                }
                return;
            }
        });
    }

    // ── Invite flow ────────────────────────────────────────────

    /** The team is fixed here. From this point it is the
     *  duellists' own business whether they come. */
    private static void sendInvite(ServerPlayer leader, Pick pk) {
        Invite inv = new Invite();
        inv.id = nextId++;
        inv.duo = pk.duo;
        inv.a.add(leader.getUUID());
        // Applies the chosen order: pick 0 joins the leader in team a, and picks 1 and 2 form team
        // b.
        if (pk.duo) {
            inv.a.add(pk.chosen.get(0));
            inv.b.add(pk.chosen.get(1));
            inv.b.add(pk.chosen.get(2));
        } else {
            inv.b.add(pk.chosen.get(0));
        }
        // The leader counts as accepted from the start.
        inv.ok.add(leader.getUUID());
        inv.until = System.currentTimeMillis() + INVITE_SECS * 1000L;
        INVITES.put(inv.id, inv);

        String lu = lineup(inv);
        // Only online invitees get the chat message, title and sound. Offline ones still count
        // toward the accepts needed, so the invite waits for them or expires.
        for (UUID id : inv.all()) {
            if (id.equals(leader.getUUID())) continue;
            ServerPlayer o = online(id);
            if (o == null) continue;
            boolean mate = inv.a.contains(id);
            // The buttons run /pvp accept or /pvp decline with this invite's id when clicked.
            MutableComponent msg = prefix()
                    .append(Quests.t(leader.getName().getString(), ChatFormatting.YELLOW))
                    .append(Quests.t(inv.duo
                            ? (mate ? " wants you as teammate in a 2v2!" : " challenges you to a 2v2!")
                            : " challenges you to a 1v1 duel!", ChatFormatting.WHITE))
                    .append(Quests.t("\n   " + lu + "\n   ", ChatFormatting.GRAY))
                    .append(button("[✔ ACCEPT]", ChatFormatting.GREEN, "/pvp accept " + inv.id, "Join the fight"))
                    .append(Quests.t("  ", ChatFormatting.WHITE))
                    .append(button("[✖ DECLINE]", ChatFormatting.RED, "/pvp decline " + inv.id, "Say no"))
                    .append(Quests.t("  (" + INVITE_SECS + "s · also at Xavier)", ChatFormatting.DARK_GRAY));
            o.sendSystemMessage(msg);
            Quests.title(o, Quests.t("⚔ PvP Invite", ChatFormatting.RED),
                    Quests.t(leader.getName().getString() + (inv.duo ? " · 2 vs 2" : " · 1 vs 1")
                            + " · check chat", ChatFormatting.GOLD));
            Quests.sound(o, SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f);
        }
        say(leader, "Invite sent: " + lu + " (" + INVITE_SECS + "s to accept)", ChatFormatting.GREEN);
    }

    /**
     * Used only for the menu's invite slot. It returns the first pending invite that lists the
     * player and that they have not accepted yet, or null.
     */
    private static Invite inviteFor(UUID id) {
        for (Invite inv : INVITES.values()) {
            if (inv.all().contains(id) && !inv.ok.contains(id)) return inv;
        }
        return null;
    }

    /**
     * Returns the command result: 0 when the invite is unknown or the player is already fighting,
     * 1 otherwise. A repeat accept returns 1 without counting twice.
     */
    static int accept(ServerPlayer p, int id) {
        Invite inv = INVITES.get(id);
        if (inv == null || !inv.all().contains(p.getUUID())) {
            say(p, "That invite is gone (expired or cancelled).", ChatFormatting.RED);
            return 0;
        }
        if (match != null && match.in(p.getUUID())) {
            say(p, "You are already in a fight.", ChatFormatting.RED);
            return 0;
        }
        // Set.add returns false when the player is already in the set, which is how a repeated
        // accept is detected.
        if (!inv.ok.add(p.getUUID())) {
            say(p, "You already accepted. Waiting for the others…", ChatFormatting.GRAY);
            return 1;
        }
        // Progress goes to every online participant; in a 2v2, for example, the leader plus one
        // accept shows "(2/4)".
        int n = inv.all().size();
        for (UUID u : inv.all()) {
            ServerPlayer o = online(u);
            if (o != null) say(o, p.getName().getString() + " accepted (" + inv.ok.size() + "/" + n + ")",
                    ChatFormatting.GREEN);
        }
        // The invite is removed before ready(), so it can no longer expire or appear in menus,
        // whether it starts, queues or is dropped.
        if (inv.ok.size() >= n) {
            INVITES.remove(id);
            ready(inv);
        }
        return 1;
    }

    /**
     * Any listed player, the leader included, can decline, and that removes the whole invite for
     * everyone.
     */
    static int decline(ServerPlayer p, int id) {
        Invite inv = INVITES.get(id);
        if (inv == null || !inv.all().contains(p.getUUID())) {
            say(p, "That invite is gone (expired or cancelled).", ChatFormatting.RED);
            return 0;
        }
        INVITES.remove(id);
        for (UUID u : inv.all()) {
            ServerPlayer o = online(u);
            if (o != null) say(o, p.getName().getString() + " declined the PvP invite.", ChatFormatting.RED);
        }
        return 1;
    }

    /** Everyone said yes. Start now, or get in line. */
    private static void ready(Invite inv) {
        // The invite was already removed in accept, so when the spawns are not set it is simply
        // dropped after this message and never queued.
        if (saved.s1 == null || saved.s2 == null) {
            for (UUID u : inv.all()) {
                ServerPlayer o = online(u);
                if (o != null) say(o, "The arena isn't set up yet, ask an admin.", ChatFormatting.RED);
            }
            return;
        }
        // A running match makes the invite wait; the place in line is the queue size after adding
        // it, so the first waiting match is #1.
        if (match != null) {
            QUEUE.add(inv);
            for (UUID u : inv.all()) {
                ServerPlayer o = online(u);
                if (o != null) say(o, "Everyone accepted! The arena is busy, you are #" + QUEUE.size()
                        + " in line.", ChatFormatting.GOLD);
            }
            return;
        }
        start(inv);
    }

    // ── Starting ───────────────────────────────────────────────

    private static void start(Invite inv) {
        // Everyone has to be there, or the match doesn't happen
        for (UUID u : inv.all()) {
            // Every participant must be online at the moment of starting, whether the start comes
            // straight from ready() or from the queue. If anyone is missing, the match is dropped
            // and not queued again.
            if (online(u) == null) {
                for (UUID v : inv.all()) {
                    ServerPlayer o = online(v);
                    if (o != null) say(o, "Match cancelled: " + name(u) + " is offline.", ChatFormatting.RED);
                }
                return;
            }
        }
        // The team lists are copied, so the Match does not share lists with the invite.
        Match m = new Match();
        m.duo = inv.duo;
        m.a = new ArrayList<>(inv.a);
        m.b = new ArrayList<>(inv.b);
        // Return positions and names are recorded before any teleport; this is the only record of
        // where each fighter is sent back to.
        for (UUID u : m.all()) {
            ServerPlayer p = online(u);
            m.names.put(u, p.getName().getString());
            Back bk = new Back();
            bk.dim = p.level().dimension();
            bk.x = p.getX();
            bk.y = p.getY();
            bk.z = p.getZ();
            bk.yaw = p.getYRot();
            bk.pitch = p.getXRot();
            m.back.put(u, bk);
        }
        // match is set before the teleports, so the damage hooks already see the countdown, in
        // which fighting() is false and no fighter can be hurt.
        match = m;
        // send returns without moving anyone if the spot's dimension cannot be found, so a fighter
        // may then stay where they stood.
        for (UUID u : m.a) send(online(u), saved.s1);
        for (UUID u : m.b) send(online(u), saved.s2);
        for (UUID u : m.all()) {
            ServerPlayer p = online(u);
            // Everyone starts at full health, fed and without fire or fall distance, after the
            // teleport.
            refresh(p);
            say(p, names(m.a, m) + "  vs  " + names(m.b, m) + " · last team standing wins!",
                    ChatFormatting.GOLD);
        }
    }

    // ── The ticking battle ─────────────────────────────────────

    private static void tick(MinecraftServer s) {
        // Called at the end of every server tick. It reads the match into a local and returns
        // early from no part of the work, so the invite sweep runs even when there is no match.
        Match m = match;
        if (m != null) {
            m.ticks++;
            int cd = COUNTDOWN_SECS * 20;
            // Countdown titles show on match ticks 1, 21 and 41, where 3 - ticks / 20 gives 3, 2
            // and 1.
            if (m.endTicks < 0 && m.ticks <= cd && m.ticks % 20 == 1) {
                int left = COUNTDOWN_SECS - m.ticks / 20;
                for (UUID u : m.all()) {
                    ServerPlayer p = online(u);
                    if (p == null) continue;
                    Quests.title(p, Quests.t(String.valueOf(left), ChatFormatting.GOLD),
                            Quests.t("Get ready…", ChatFormatting.GRAY));
                    Quests.sound(p, SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f);
                }
            }
            // Tick 61, the first tick after the countdown, shows the FIGHT title once.
            if (m.endTicks < 0 && m.ticks == cd + 1) {
                for (UUID u : m.all()) {
                    ServerPlayer p = online(u);
                    if (p == null) continue;
                    Quests.title(p, Quests.t("⚔ FIGHT!", ChatFormatting.RED),
                            Quests.t(names(m.a, m) + " vs " + names(m.b, m), ChatFormatting.GRAY));
                    Quests.sound(p, SoundEvents.RAID_HORN.value(), 1.0f);
                }
            }
            // Players eliminated last tick are healed and sent home now
            if (!m.toSend.isEmpty()) {
                for (UUID u : new ArrayList<>(m.toSend)) {
                    ServerPlayer p = online(u);
                    if (p != null) {
                        refresh(p);
                        sendBack(p, m.back.get(u));
                    }
                }
                m.toSend.clear();
            }

            // Runs on match ticks 20, 40, 60 and so on, during the countdown as well, so leaving
            // the area or logging off during the countdown already eliminates a fighter.
            if (m.endTicks < 0 && m.ticks % 20 == 0) checks(m);

            // After finish sets 60, close() runs 60 ticks later, about three seconds; a finish
            // earlier in this same tick already counts this tick.
            if (m.endTicks >= 0) {
                m.endTicks--;
                if (m.endTicks <= 0) close(m);
            }
        }
        // Once a second: clear a leftover death animation on living players,
        // and drop expired invites.
        if (s.getTickCount() % 20 == 3) {
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                // Resets the death animation timer on players who are alive with health above
                // zero, for example a fighter kept alive by allowDeath.
                if (p.deathTime > 0 && p.getHealth() > 0 && p.isAlive()) p.deathTime = 0;
            }
            long now = System.currentTimeMillis();
            // Removes expired invites through the iterator, so entries can be removed while
            // looping over them.
            Iterator<Invite> it = INVITES.values().iterator();
            while (it.hasNext()) {
                Invite inv = it.next();
                if (inv.until > now) continue;
                it.remove();
                ServerPlayer lead = online(inv.a.get(0));
                if (lead != null) say(lead, "Your PvP invite expired (" + lineup(inv) + ").", ChatFormatting.GRAY);
            }
        }
    }

    /** Once a second: absent, wandering, or overtime. */
    private static void checks(Match m) {
        // Once a second: an alive fighter who is offline is eliminated without a teleport, and
        // eliminate then records them for RETURN_ON_JOIN.
        for (UUID u : m.all()) {
            if (!m.alive(u)) continue;
            ServerPlayer p = online(u);
            if (p == null) {
                eliminate(m, u, "left the game", false);
                continue;
            }
            // The dimension test uses the fighter's own team spot; the distance test looks at both
            // spots, so crossing to the other side does not count as running away.
            Spot sp = m.a.contains(u) ? saved.s1 : saved.s2;
            Spot other = m.a.contains(u) ? saved.s2 : saved.s1;
            boolean sameDim = p.level().dimension().identifier().toString().equals(sp.dim);
            double far = MAX_DIST * MAX_DIST;
            if (!sameDim || (p.distanceToSqr(new Vec3(sp.x, sp.y, sp.z)) > far
                    && p.distanceToSqr(new Vec3(other.x, other.y, other.z)) > far)) {
                eliminate(m, u, "ran away", true);
            }
        }
        // An elimination above may have finished the match; the clock and the timeout are then
        // skipped.
        if (m.endTicks >= 0) return;

        // For example, at tick 4860 this gives 300 - 4800 / 20 = 60, so the "60s left" notice
        // shows. During the countdown the result is above 300, so no notice appears.
        int left = MATCH_SECS - (m.ticks - COUNTDOWN_SECS * 20) / 20;
        // Each warning shows once, because checks runs every 20 ticks and left drops by exactly
        // one each time.
        if (left == 60 || left == 30 || left == 10) {
            for (UUID u : m.all()) {
                ServerPlayer p = online(u);
                if (p != null && m.alive(u)) p.sendOverlayMessage(Quests.t("⏳ " + left + "s left", ChatFormatting.GOLD));
            }
        }
        // Passing null makes it a draw: titles are shown, but no stats change and nobody is paid.
        if (left <= 0) finish(m, null); // the match ends, nobody gains, nobody loses
    }

    // ── Ending ─────────────────────────────────────────────────

    /** Someone is out. Nothing is dropped. */
    private static void eliminate(Match m, UUID u, String why, boolean sendNow) {
        // Returns at once for players already out or not on a team, so repeated eliminations of
        // the same player are ignored.
        if (!m.alive(u)) return;
        m.out.add(u);
        // Teammates of the eliminated player see the message in red and the other team sees it in
        // green.
        boolean lostA = m.a.contains(u);
        for (UUID v : m.all()) {
            ServerPlayer o = online(v);
            if (o != null) say(o, m.names.get(u) + " is out · " + why,
                    lostA == m.a.contains(v) ? ChatFormatting.RED : ChatFormatting.GREEN);
        }
        ServerPlayer p = online(u);
        // An offline player cannot be teleported now, so their return spot waits for their next
        // join.
        if (p == null) {
            RETURN_ON_JOIN.put(u, m.back.get(u)); // sent home the moment they join
        } else {
            Quests.title(p, Quests.t("✖ You're out", ChatFormatting.RED), Quests.t(why, ChatFormatting.GRAY));
            // sendNow is true for running away and for /pvp leave, so those players go home at
            // once. Deaths come from inside the damage hook and wait one tick in toSend.
            if (sendNow) {
                refresh(p);
                sendBack(p, m.back.get(u));
            } else {
                m.toSend.add(u); // sent home on the next tick
            }
        }
        // The match ends when a whole team list is out. Winners are the full surviving team list,
        // including teammates eliminated earlier.
        boolean aDead = m.out.containsAll(m.a);
        boolean bDead = m.out.containsAll(m.b);
        if (aDead && bDead) finish(m, null);
        else if (aDead) finish(m, m.b);
        else if (bDead) finish(m, m.a);
    }

    /**
     * Returns if the match has already ended, so timeout, elimination and stop never settle a
     * match twice.
     */
    private static void finish(Match m, List<UUID> winners) {
        if (m.endTicks >= 0) return;
        m.endTicks = 60; // 3 seconds of victory
        // winners is one of the match's own list objects, so the identity check picks the other
        // team as losers; a draw has no losers.
        List<UUID> losers = winners == null ? List.of() : winners == m.a ? m.b : m.a;

        Component title = winners == null
                ? Quests.t("Draw", ChatFormatting.GRAY)
                : Quests.t("🏆 " + names(winners, m) + " WIN!", ChatFormatting.GOLD);
        Component sub = winners == null
                ? Quests.t("No winner this time", ChatFormatting.DARK_GRAY)
                : Quests.t("defeated " + names(losers, m)
                        + (winners.size() > 1 ? " · 2 vs 2" : " · 1 vs 1"), ChatFormatting.YELLOW);
        for (UUID u : m.all()) {
            ServerPlayer p = online(u);
            if (p == null) continue;
            Quests.title(p, title, sub);
            // Only winners are healed and get the particle burst; everyone still online gets the
            // result title and a sound.
            boolean won = winners != null && winners.contains(u);
            Quests.sound(p, won ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.NOTE_BLOCK_BASS.value(), 1.0f);
            if (won) {
                refresh(p);
                p.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                        p.getX(), p.getY() + 1, p.getZ(), 60, 0.5, 1.0, 0.5, 0.4);
            }
        }
        // A draw stops here, before any stats are saved or rewards paid.
        if (winners == null) return;

        // Rewards
        String key = opponentsKey(losers);
        // Every winner gets a pvpWins count, even when the daily cap or the repeat-opponent rule
        // stops the payment.
        for (UUID u : winners) {
            GachaStore.PlayerData d = GachaStore.get(u);
            d.bump("pvpWins", 1);
            ServerPlayer p = online(u);
            String today = Quests.today();
            // The first win on a new day resets the paid count and the list of opponents already
            // paid for.
            if (!today.equals(d.pvpDay)) {
                d.pvpDay = today;
                d.pvpPaid = 0;
                d.pvpBeat = new ArrayList<>();
            }
            // Covers stored data whose pvpBeat list is missing.
            if (d.pvpBeat == null) d.pvpBeat = new ArrayList<>();
            // The daily cap is checked before the repeat-opponent rule: a winner with 3 paid wins
            // already gets only the count, even against new opponents.
            if (d.pvpPaid >= PAID_WINS_PER_DAY) {
                if (p != null) say(p, "Win counted! Daily PvP Rex limit reached (" + PAID_WINS_PER_DAY
                        + "/" + PAID_WINS_PER_DAY + "), come back tomorrow.", ChatFormatting.GRAY);
            } else if (ONE_REWARD_PER_OPPONENT && d.pvpBeat.contains(key)) {
                if (p != null) say(p, "Win counted! You already got Rex for beating "
                        + names(losers, m) + " today.", ChatFormatting.GRAY);
            } else {
                d.pvpPaid++;
                d.pvpBeat.add(key);
                // A winner who is offline at this point, for example a teammate who left earlier,
                // gets the Rex added straight to their data.
                if (p != null) Quests.addRex(p, d, REWARD, "PvP win");
                else d.rex += REWARD;
            }
            // Data is saved per winner after the stats change, and likewise for each loser below.
            GachaStore.save(u);
        }
        for (UUID u : losers) {
            GachaStore.PlayerData d = GachaStore.get(u);
            d.bump("pvpLosses", 1);
            GachaStore.save(u);
        }
    }

    /**
     * Sends home everyone not yet sent: fighters still in the match and eliminated players still
     * waiting in toSend. Offline ones go to RETURN_ON_JOIN instead.
     */
    private static void close(Match m) {
        for (UUID u : m.all()) {
            // Eliminated players were already sent home, unless still waiting for it
            if (m.out.contains(u) && !m.toSend.contains(u)) continue;
            ServerPlayer p = online(u);
            if (p == null) {
                RETURN_ON_JOIN.put(u, m.back.get(u));
                continue;
            }
            refresh(p);
            sendBack(p, m.back.get(u));
        }
        // Clears the match, then takes queued invites in order. start() either sets match, which
        // ends the loop, or drops an invite with an offline player and moves on to the next one.
        match = null;
        while (!QUEUE.isEmpty() && match == null) start(QUEUE.remove(0));
    }

    /** Stops the running fight at once and sends everyone home. */
    private static void stop(String why) {
        // Setting endTicks to 0 marks the match as ended, so a later finish call does nothing.
        // Clearing out makes close() send every fighter back to their recorded spot, even those
        // already sent home.
        Match m = match;
        if (m == null) return;
        for (UUID u : m.all()) {
            ServerPlayer p = online(u);
            if (p != null) say(p, "The fight was stopped: " + why, ChatFormatting.RED);
        }
        m.endTicks = 0;
        m.out.clear(); // nobody is merely eliminated, everyone goes home
        close(m);
    }

    // ── Damage rules ───────────────────────────────────────────

    private static boolean allowDamage(LivingEntity victim, DamageSource src, float amount) {
        // Returning false cancels the damage. Non-players and players on no team in the running
        // match are not affected.
        Match m = match;
        if (m == null || !(victim instanceof ServerPlayer v)) return true;
        UUID vid = v.getUUID();

        if (!m.in(vid)) return true; // outside fights, anything goes

        // An eliminated fighter waiting in toSend takes no damage until the next tick teleports
        // them home.
        if (!m.alive(vid) && m.toSend.contains(vid)) return false; // eliminated, waiting to be sent home
        if (!m.alive(vid)) return true; // already home, normal rules

        // During the countdown and the post-match delay, alive fighters cannot be hurt by
        // anything.
        if (!m.fighting()) return false; // countdown or fight over, nobody can be hurt

        // The attacker is the entity the damage source credits. Limits apply only when that
        // attacker is another member of this match; outsiders are not restricted here.
        if (src.getEntity() instanceof ServerPlayer att
                && !att.getUUID().equals(vid) && m.in(att.getUUID())) {
            if (!m.alive(att.getUUID())) return false; // eliminated fighters can't hurt anyone
            if (m.sameTeam(att.getUUID(), vid)) return false; // no friendly fire
        }
        // Inside the fight, everything else applies: cactus, fall, fire.
        return true;
    }

    /**
     * Only alive fighters are kept from dying. Their health is set to 1, their elimination is
     * recorded and the teleport waits in toSend, so nothing drops.
     */
    private static boolean allowDeath(LivingEntity victim, DamageSource src, float amount) {
        Match m = match;
        if (m == null || !(victim instanceof ServerPlayer v) || !m.alive(v.getUUID())) return true;
        // Names the credited player as the killer unless it is the victim themselves, for example
        // self-inflicted damage.
        String why = src.getEntity() instanceof ServerPlayer k && !k.getUUID().equals(v.getUUID())
                ? "defeated by " + k.getName().getString() : "defeated";
        v.setHealth(1f); // kept alive, items stay
        v.deathTime = 0;
        eliminate(m, v.getUUID(), why, false);
        return false; // the death is cancelled
    }

    /** Full health, nothing stuck to you, a full belly. */
    private static void refresh(ServerPlayer p) {
        // Used when a match starts, when a fighter is sent home and for the winners.
        p.setHealth(p.getMaxHealth());
        p.deathTime = 0;
        p.clearFire();
        p.resetFallDistance();
        p.getFoodData().setFoodLevel(20);
    }

    private static void send(ServerPlayer p, Spot s) {
        // The stored dimension text is parsed back into a level key. An unknown dimension returns
        // without teleporting, closing the menu or playing effects.
        ServerLevel lvl = p.level().getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(s.dim)));
        if (lvl == null) return;
        // Any open menu is closed before the teleport.
        p.closeContainer();
        p.teleportTo(lvl, s.x, s.y, s.z, Set.of(), s.yaw, s.pitch, false);
        p.resetFallDistance();
        lvl.sendParticles(ParticleTypes.FLAME, s.x, s.y + 1, s.z, 30, 0.4, 0.8, 0.4, 0.02);
        Quests.sound(p, SoundEvents.ENDERMAN_TELEPORT, 0.8f);
    }

    private static void sendBack(ServerPlayer p, Back b) {
        // No recorded spot means nothing happens. A missing dimension falls back to the overworld
        // at the same coordinates.
        if (b == null) return;
        ServerLevel lvl = p.level().getServer().getLevel(b.dim);
        if (lvl == null) lvl = p.level().getServer().overworld();
        p.teleportTo(lvl, b.x, b.y, b.z, Set.of(), b.yaw, b.pitch, false);
        p.resetFallDistance();
    }

    // ── Helpers ────────────────────────────────────────────────

    private static ServerPlayer online(UUID id) {
        // Returns null before the server has started or when the player is offline; every caller
        // treats null as offline.
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Looks up the live name first, then the running match's saved names, and otherwise returns
     * "?".
     */
    private static String name(UUID id) {
        ServerPlayer p = online(id);
        if (p != null) return p.getName().getString();
        if (match != null && match.names.containsKey(id)) return match.names.get(id);
        return "?";
    }

    /**
     * Joins names with " & ", for example "A & B". With a Match, its saved names come first;
     * lineup passes null, so live names are used.
     */
    private static String names(List<UUID> ids, Match m) {
        StringBuilder sb = new StringBuilder();
        for (UUID u : ids) {
            if (sb.length() > 0) sb.append(" & ");
            sb.append(m != null && m.names.containsKey(u) ? m.names.get(u) : name(u));
        }
        return sb.toString();
    }

    private static String lineup(Invite inv) {
        // Used for invites, which have no Match yet, so names come from online players, then the
        // running match, then "?".
        return names(inv.a, null) + "  vs  " + names(inv.b, null);
    }

    /** A 2v2 pair counts as one opponent, in any order. */
    private static String opponentsKey(List<UUID> losers) {
        List<String> l = new ArrayList<>();
        for (UUID u : losers) l.add(u.toString());
        Collections.sort(l);
        return String.join("+", l);
    }

    /**
     * Shared chat prefix for every message from say and for the invite message.
     */
    private static MutableComponent prefix() {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("⚔ Xavier").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void say(ServerPlayer p, String msg, ChatFormatting c) {
        p.sendSystemMessage(prefix().append(Quests.t(msg, c)));
    }

    /**
     * Clicking runs the command as the player who clicks it; hovering shows the hint text.
     */
    private static MutableComponent button(String text, ChatFormatting c, String cmd, String hover) {
        return Component.literal(text).withStyle(st -> st.withColor(c).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(cmd))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    // ── Banter (once a minute at most, never spammy) ───────────

    private static final String[] HELLO = {
            "Steel or words, %s? I only accept steel.",
            "The arena is hungry today, %s.",
            "Pick your rival, %s. Losers walk home healed, winners walk home richer.",
            "Show me what your skills are worth, %s.",
    };
    /**
     * Holds each player's last greeting time in milliseconds.
     */
    private static final Map<UUID, Long> LAST_GREET = new HashMap<>();

    /**
     * Returns silently within 60 seconds of the last greeting; otherwise it picks a random line
     * and fills in the player's name.
     */
    private static void greet(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST_GREET.get(p.getUUID());
        if (last != null && now - last < 60_000) return;
        LAST_GREET.put(p.getUUID(), now);
        say(p, String.format(HELLO[(int) (Math.random() * HELLO.length)], p.getName().getString()),
                ChatFormatting.WHITE);
        Quests.sound(p, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.9f);
    }

    // ── Persistence ────────────────────────────────────────────

    private static Path file() {
        // Resolves to ziellskills/arena.json under the world's root folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("arena.json");
    }

    /**
     * A missing file, an empty result or any read or parse error leaves an empty Saved, so the
     * arena counts as not set up; errors are logged.
     */
    private static void load() {
        try {
            Path f = file();
            if (!Files.exists(f)) {
                saved = new Saved();
                return;
            }
            Saved s = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Saved.class);
            saved = s == null ? new Saved() : s;
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix arena: could not load arena.json", e);
            try { Files.copy(file(), file().resolveSibling("arena.json.broken-" + System.currentTimeMillis())); } catch (Exception ignored) {}
            saved = new Saved();
        }
    }

    /**
     * Creates the folder if needed. A write failure is only logged, and the spots stay in memory.
     */
    private static void save() {
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(saved), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Lanvanix arena: could not save arena.json", e);
        }
    }

    // ── Commands ───────────────────────────────────────────────

    private static int setSpawn(CommandSourceStack src, int n) throws CommandSyntaxException {
        // Records the admin's position and facing; n is 1 or 2 from the command, and anything
        // other than 1 sets spawn 2. The file is written at once.
        ServerPlayer p = src.getPlayerOrException();
        Spot s = new Spot();
        s.dim = p.level().dimension().identifier().toString();
        s.x = p.getX();
        s.y = p.getY();
        s.z = p.getZ();
        s.yaw = p.getYRot();
        s.pitch = p.getXRot();
        if (n == 1) saved.s1 = s;
        else saved.s2 = s;
        save();
        // Locale.ROOT keeps a dot as the decimal separator in the coordinates.
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "⚔ Arena spawn %d set at %.1f %.1f %.1f (%s), facing where you look.",
                n, s.x, s.y, s.z, s.dim)), true);
        return 1;
    }

    private static int spawnXavier(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Places the entity two blocks in front of the player, using the view direction with its
        // vertical part removed and scaled to length 2.
        Vec3 at = p.position().add(p.getViewVector(1.0f).multiply(1, 0, 1).normalize().scale(2));
        // Turns the yaw around 180 degrees, wrapped into -180 to 180, so the entity faces the
        // player.
        float yaw = Mth.wrapDegrees(p.getYRot() + 180f); // facing the player
        // Entity data for the summon. It carries XAVIER_TAG, which the use-entity callback checks,
        // and the computed rotation.
        String nbt = "{profile:{texture:\"ziellskills:entity/xavier\",model:\"slim\"}"
                + ",CustomName:{text:\"⚔ Xavier ⚔\",color:\"red\",bold:true}"
                + ",CustomNameVisible:1b"
                + ",description:{text:\"PvP Arena · Right-click\",color:\"gold\"}"
                + ",immovable:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b"
                + ",Tags:[\"" + XAVIER_TAG + "\"]"
                + ",Rotation:[" + yaw + "f,0f]"
                + ",equipment:{mainhand:{id:\"minecraft:netherite_sword\",count:1}"
                + ",offhand:{id:\"minecraft:shield\",count:1}}}";
        // Builds the summon command with Locale.ROOT so the coordinates use dots, then runs it as
        // the source with owner permission.
        String cmd = String.format(Locale.ROOT, "summon minecraft:mannequin %.2f %.2f %.2f %s",
                at.x, at.y, at.z, nbt);
        // Run as the source but with operator rights
        src.getServer().getCommands().performPrefixedCommand(
                src.withPermission(LevelBasedPermissionSet.OWNER), cmd);
        src.sendSuccess(() -> Component.literal("⚔ Xavier spawned. Right-click him for PvP. "
                + "Remove: /kill @e[tag=" + XAVIER_TAG + ",distance=..5]"), true);
        return 1;
    }

    /**
     * Shows "not set" for a null spot, otherwise the coordinates and dimension.
     */
    private static String spotText(Spot s) {
        return s == null ? "not set" : String.format(Locale.ROOT, "%.1f %.1f %.1f (%s)",
                s.x, s.y, s.z, s.dim);
    }

    // ── Registration ───────────────────────────────────────────

    public static void init() {
        // Registers all hooks once. The server reference and the saved spots are set up when the
        // server has started.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            load();
        });
        // A running match is stopped so fighters go back to their recorded spots before shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // Send everyone home before the world closes; the queue goes first so no queued fight starts
            QUEUE.clear();
            if (match != null) stop("server stopping");
        });
        // An exception in tick is logged and swallowed, so the handler runs again on the next
        // tick.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            try {
                tick(s);
            } catch (Exception e) {
                LanvanixSkills.LOGGER.error("Lanvanix arena tick", e);
            }
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(Arena::allowDamage);
        ServerLivingEntityEvents.ALLOW_DEATH.register(Arena::allowDeath);

        // Fighters who were offline when they had to go home are sent back on join
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> {
            // The entry is removed when used, so a rejoin sends a player back only once. The
            // teleport is handed to the server task queue with execute.
            ServerPlayer p = h.getPlayer();
            Back b = RETURN_ON_JOIN.remove(p.getUUID());
            if (b != null) s.execute(() -> {
                refresh(p);
                sendBack(p, b);
                say(p, "You left during a fight, so you were sent back.", ChatFormatting.GRAY);
            });
        });

        // Right-click Xavier to open the arena
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Entities without the tag are passed on untouched. On the client the interaction is
            // reported as handled without opening anything.
            if (!entity.entityTags().contains(XAVIER_TAG)) return InteractionResult.PASS;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Take only the main hand path (the callback fires for each hand)
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) openXavier(sp);
            // SUCCESS is returned for both hands so the off-hand call is also consumed, while only
            // the main-hand call opens the menu.
            return InteractionResult.SUCCESS;
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, reg, env) -> {
            // Admin commands need the game-master permission.
            Predicate<CommandSourceStack> op = src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

            // /pvp accept, decline and leave are open to all players; ids start at 1, matching
            // nextId.
            dispatcher.register(Commands.literal("pvp")
                    .then(Commands.literal("accept")
                            .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                    .executes(ctx -> accept(ctx.getSource().getPlayerOrException(),
                                            IntegerArgumentType.getInteger(ctx, "id")))))
                    .then(Commands.literal("decline")
                            .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                    .executes(ctx -> decline(ctx.getSource().getPlayerOrException(),
                                            IntegerArgumentType.getInteger(ctx, "id")))))
                    .then(Commands.literal("leave").executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        Match m = match;
                        // Only an alive fighter can give up. They are eliminated and sent home at
                        // once, which can end the match for their team.
                        if (m != null && m.alive(p.getUUID())) {
                            eliminate(m, p.getUUID(), "gave up", true);
                            return 1;
                        }
                        say(p, "You are not in a fight.", ChatFormatting.GRAY);
                        return 0;
                    })));

            // Admin
            dispatcher.register(Commands.literal("arena").requires(op)
                    .then(Commands.literal("spawn")
                            .then(Commands.literal("1").executes(ctx -> setSpawn(ctx.getSource(), 1)))
                            .then(Commands.literal("2").executes(ctx -> setSpawn(ctx.getSource(), 2))))
                    .then(Commands.literal("xavier").executes(ctx -> spawnXavier(ctx.getSource())))
                    .then(Commands.literal("stop").executes(ctx -> {
                        // Records whether a fight was running before stopping it, so the reply can
                        // say which case happened.
                        boolean had = match != null;
                        QUEUE.clear();
                        stop("stopped by an admin");
                        ctx.getSource().sendSuccess(() -> Component.literal(had
                                ? "Fight stopped, everyone sent back. Queue cleared."
                                : "No fight running. Queue cleared."), true);
                        return 1;
                    }))
                    .then(Commands.literal("info").executes(ctx -> {
                        // Reports both spots, the current lineup, the queue length and the number
                        // of open invites.
                        String fight = match == null ? "none" : names(match.a, match) + " vs " + names(match.b, match);
                        ctx.getSource().sendSuccess(() -> Component.literal("⚔ Arena\nSpawn 1: " + spotText(saved.s1)
                                + "\nSpawn 2: " + spotText(saved.s2) + "\nFight: " + fight
                                + "\nQueue: " + QUEUE.size() + " · open invites: " + INVITES.size()), false);
                        return 1;
                    })));
        });
    }
}
