/*
 * Supplies the shared base of a minigame: descriptive fields, per-round state for scores and
 * knocked-out players, and helpers that a game's own code calls to read player positions relative
 * to its Stage, teleport and line players up, send titles, sounds and particles, and build common
 * fixtures. Positions, teleports and particles all go through the stage origin st.o, so s and st
 * must be set before these helpers run. Subclasses supply the abstract hooks, and knockOut ties
 * out, the balcony and Sfx together.
 */
package com.lanvanix.skills.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Base for a Party Games minigame: {@link #build} builds its stage,
 * {@link #place} positions each player, and the game logic lives in
 * {@code tick} with the helpers here. Adding a game = subclass + one line
 * in {@link Games}.
 */
abstract class MG {
    final String id, name, kind;
    final Item icon;

    PartyGames.Session s;             // back-link: players, session state
    Stage st;                         // this game's mini-world
    RandomSource r;                   // randomness for the game
    final Map<UUID, Integer> score = new HashMap<>(); // scoring games
    final Set<UUID> out = new HashSet<>();            // knocked-out players
    boolean done;
    int t;

    MG(String id, String name, String kind, Item icon) {
        this.id = id; this.name = name; this.kind = kind; this.icon = icon;
    }

    abstract String goal();                 // objective line
    abstract String[] steps();              // tutorial steps
    abstract String scoring();              // how scoring works
    /**
     * The goal comes first, the steps follow, and a "Score: " line ends the array; three steps
     * give five lines.
     */
    String[] tutorial() {
        String[] st = steps();
        String[] out = new String[st.length + 2];
        out[0] = goal();
        System.arraycopy(st, 0, out, 1, st.length);
        out[out.length - 1] = "Score: " + scoring();
        return out;
    }

    /** Round length in seconds. */
    abstract int secs();

    /** Build this game's stage. */
    abstract void build();

    /** Spawn player {@code index} of {@code count} on the stage. */
    abstract void place(ServerPlayer p, int index, int count);

    void start() {}
    void finish() {}
    /** The game's recurring logic. */
    abstract void tick();

    /** A player used the stage block at stage-relative x, y, z. */
    void use(ServerPlayer p, int x, int y, int z) {}

    /** Below this stage-relative Y counts as a fall. */
    int fallY() { return -8; }

    /** A player fell: default = placed again at their spawn. */
    void fell(ServerPlayer p) { List<ServerPlayer> ps = ps(); place(p, Math.max(0, ps.indexOf(p)), ps.size()); }

    /** Optional action-bar line (seconds left, a phase, live readout…). */
    String hud(ServerPlayer p) { return ""; }

    /** How often {@link #hud} refreshes, in ticks. */
    int hudEvery() { return 10; }

    // ───────── shared helpers (session + geometry) ─────────

    List<ServerPlayer> ps() { return s.online(); }
    /**
     * Active players: online players not in out, kept in the same order as ps().
     */
    List<ServerPlayer> in() {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : ps()) if (!out.contains(p.getUUID())) l.add(p);
        return l;
    }

    // ───────── scoring (scoring games) ─────────

    void add(ServerPlayer p, int n) { score.merge(p.getUUID(), n, Integer::sum); }
    void setScore(ServerPlayer p, int n) { score.put(p.getUUID(), n); }
    /**
     * Players with no entry score 0; add merges, so the first add creates the entry.
     */
    int sc(ServerPlayer p) { return score.getOrDefault(p.getUUID(), 0); }

    /** A player's position relative to the stage origin. */
    double rx(ServerPlayer p) { return p.getX() - st.o.getX(); }
    double ry(ServerPlayer p) { return p.getY() - st.o.getY(); }
    double rz(ServerPlayer p) { return p.getZ() - st.o.getZ(); }
    /** The block cell a player occupies, stage-relative. */
    int bx(ServerPlayer p) { return (int) Math.floor(rx(p)); }
    int bz(ServerPlayer p) { return (int) Math.floor(rz(p)); }
    /** Stage-relative Y of the block under the player's feet. */
    int footY(ServerPlayer p) { return (int) Math.floor(ry(p) - 0.05); }
    /** Stage-relative block the player stands on, or {@code null} if the player is not on the ground. */
    int[] standing(ServerPlayer p) {
        // Null means airborne; otherwise getOnPos is the block under the feet, shifted by the
        // stage origin.
        if (!p.onGround()) return null;
        BlockPos b = p.getOnPos();
        return new int[]{b.getX() - st.o.getX(), b.getY() - st.o.getY(), b.getZ() - st.o.getZ()};
    }
    /** Teleport to a stage-relative spot, reset fall, zero momentum. */
    void tp(ServerPlayer p, double x, double y, double z, float yaw) {
        // An empty relative-flag set makes the coordinates absolute; pitch is fixed at 10.
        p.teleportTo(st.lvl, st.o.getX() + x, st.o.getY() + y, st.o.getZ() + z, Set.of(), yaw, 10f, false);
        // Resetting fall distance keeps a drop before the teleport from hurting on landing, and
        // zero momentum keeps the player from sliding off the spot.
        p.resetFallDistance();
        p.setDeltaMovement(0, 0, 0);
    }
    /** Line up player {@code i} of a group in centered rows at stage (cx, y, cz), facing +Z. */
    void grid(ServerPlayer p, int i, double cx, double y, double cz, int w, double sp) {
        // Columns are capped at w and at the session size, with at least one; w 4, six players and
        // i 5 give cols 4, row 1, col 1, so x = cx - 0.5 * sp.
        int cols = Math.min(w, Math.max(1, s.size())), row = i / cols, col = i % cols;
        double x = cx + (col - (cols - 1) / 2.0) * sp;
        // Each further row sits sp blocks further toward -Z, behind the first.
        tp(p, x, y, cz - row * sp, 0);
    }

    // ───────── feedback ─────────

    void title(ServerPlayer p, Component t1, Component t2) {
        // Timing is 3 ticks fade-in, 30 stay and 8 fade-out; the subtitle is sent before the
        // title, whose packet is what makes the client show both.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(3, 30, 8));
        p.connection.send(new ClientboundSetSubtitleTextPacket(t2));
        p.connection.send(new ClientboundSetTitleTextPacket(t1));
    }
    void titleAll(Component t1, Component t2) { for (ServerPlayer p : ps()) title(p, t1, t2); }
    static MutableComponent tx(String s, ChatFormatting c) { return Component.literal(s).withStyle(c); }
    void msgAll(Component c) { for (ServerPlayer p : ps()) p.sendSystemMessage(c); }
    void fx(ParticleOptions o, double x, double y, double z, int n, double spread) {
        // Spread is the same on all three axes and particle speed is fixed at 0.05; coordinates
        // are stage-relative.
        st.lvl.sendParticles(o, st.o.getX() + x, st.o.getY() + y, st.o.getZ() + z, n, spread, spread, spread, 0.05);
    }

    /** A glass balcony at y=9 over x = -6..6, z = -30..-26 — knocked-out players stand here. */
    void balconyBuild() {
        st.fill(-6, 9, -30, 6, 9, -26, Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE));
        st.walls(-6, 10, -30, 6, 10, -26, Blocks.GLASS_PANE);
        // Sea lanterns form a light strip across the centre row z = -28.
        st.fill(-1, 9, -28, 1, 9, -28, Blocks.SEA_LANTERN);
    }
    /**
     * Lands at an x between -4 and 4 on the centre row, 1.2 above the glass floor.
     */
    void balcony(ServerPlayer p) { tp(p, (p.getRandom().nextFloat() - 0.5) * 8, 10.2, -28, 0); }

    /** Knocks a player out once and sends them to the balcony; repeated calls do nothing. */
    void knockOut(ServerPlayer p, String why) {
        // Set.add returns false for someone already out, so the title and sounds fire once per
        // player.
        if (!out.add(p.getUUID())) return;
        balcony(p);
        title(p, tx("✖ OUT!", ChatFormatting.RED), tx(why, ChatFormatting.GRAY));
        Sfx.fail(p);
        // The laugh goes to every online player, including the one knocked out.
        Sfx.laugh(ps());
    }
    /** Race ranking → score: earlier places score more, everyone scores at least 220. */
    int raceScore(int place) { return Math.max(220, 500 - 40 * place); }

    // ───────── building ─────────

    void lights(int x0, int z0, int x1, int z1, int y, int n) {
        // Places sea lanterns every n blocks from the lower corner; n must be at least 1 for the
        // loops to end, and the upper edge gets one only when it falls on the step.
        for (int x = x0; x <= x1; x += n)
            for (int z = z0; z <= z1; z += n)
                st.set(x, y, z, Blocks.SEA_LANTERN);
    }

    /**
     * floorMod wraps any index, negative ones too: wool(9) is index 1, and wool(-1) is index 7.
     */
    static Block wool(int i) { return WOOL[Math.floorMod(i, WOOL.length)]; }
    static final Block[] WOOL = {
            Blocks.CONCRETE.pick(DyeColor.RED), Blocks.CONCRETE.pick(DyeColor.BLUE),
            Blocks.CONCRETE.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.LIME),
            Blocks.CONCRETE.pick(DyeColor.MAGENTA), Blocks.CONCRETE.pick(DyeColor.ORANGE),
            Blocks.CONCRETE.pick(DyeColor.CYAN), Blocks.CONCRETE.pick(DyeColor.WHITE)
    };
    /**
     * WOOL, WOOL_NAME and WOOL_FMT share indexes, so index 3 is lime concrete shown as GREEN in
     * green text.
     */
    static final String[] WOOL_NAME = {"RED", "BLUE", "YELLOW", "GREEN", "PURPLE", "ORANGE", "CYAN", "WHITE"};
    static final ChatFormatting[] WOOL_FMT = {ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.YELLOW,
            ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD, ChatFormatting.DARK_AQUA, ChatFormatting.WHITE};
}
