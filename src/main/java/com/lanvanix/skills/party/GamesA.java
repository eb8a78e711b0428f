/*
 * Eight arena minigames are nested subclasses of MG. Each one supplies its menu texts, builds its
 * arena with st, picks spawn spots in place() and runs its play in tick(). Most of them chain
 * rounds the same way. start() calls next(), which advances round, resets the per-round sets and
 * sets a deadline in until. tick() returns until t reaches that deadline, then moves a phase or
 * state counter one step, and the last step calls next() again. A game ends when next() or tick()
 * sets done. The click games also override use() and compare the given block coordinates with
 * their wall or cake positions.
 */
package com.lanvanix.skills.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only holds the game classes; the private constructor keeps it from being created.
 */
final class GamesA {

    private GamesA() {
    }

    // ==================================================================== //
    //  GAME 1 — SYMBOL FLOOR (Speed)
    //  A symbol is called, stand on a tile with it before the rest drops.
    // ==================================================================== //
    static final class SymbolFloor extends MG {
        SymbolFloor() { super("lantai_simbol", "Symbol Floor", "Speed",
                Items.STAINED_GLASS.pick(DyeColor.LIME)); }
        @Override String goal() { return "Run to the tile with the called symbol before the rest of the floor drops."; }
        @Override String[] steps() { return new String[]{
                "The floor is full of tiles with the symbols ✖ ◯ ✚.",
                "A symbol is called on your screen, e.g. ◯ CIRCLE!",
                "Stand on a tile with that symbol. Every other tile falls away!"}; }
        @Override String scoring() { return "+60 for every round you stay on the floor · 8 rounds, a bit faster each time"; }
        @Override int secs() { return 110; }

        /**
         * Each of the N tiles per side is 3 blocks wide, so 7 × 3 = 21 blocks cover x and z from
         * -10 to 10, the same area drawPlain fills. R is how many rounds next() plays before it
         * sets done.
         */
        static final int N = 7, R = 8;
        /**
         * COL, SYM and FMT are indexed by the same symbol number 0..2 that pix() and tile use, so
         * the three arrays must keep the same order.
         */
        static final Block[] COL = {Blocks.CONCRETE.pick(DyeColor.LIME), Blocks.CONCRETE.pick(DyeColor.MAGENTA),
                Blocks.CONCRETE.pick(DyeColor.CYAN)};
        /**
         * tick() shows SYM[called].substring(2) as the lower-case word, so every entry must start
         * with a one-character glyph and a space.
         */
        static final String[] SYM = {"✖ CROSS", "◯ CIRCLE", "✚ PLUS"};
        static final ChatFormatting[] FMT = {ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE, ChatFormatting.AQUA};
        /**
         * Holds the symbol number of each tile for the current round. next() rolls it again,
         * drawSymbols paints it, and the drop phase reads it.
         */
        final int[][] tile = new int[N][N];
        /**
         * round starts at -1 so that the first next() makes it 0. phase is the step within a
         * round, until is the value of t at which that step ends, and called is the symbol chosen
         * this round.
         */
        int round = -1, phase, until, called;
        final Set<UUID> fallen = new HashSet<>();

        /** 3x3 pixel art of a symbol. */
        static boolean pix(int sym, int dx, int dz) {
            // dx and dz run 0..2 inside a tile. For example, the centre (1,1) is lit for the cross
            // and the plus but not the circle, and the corner (0,2) is lit only for the cross
            // because 0 + 2 == 2.
            return switch (sym) {
                case 0 -> dx == dz || dx + dz == 2;          // cross / X
                case 1 -> !(dx == 1 && dz == 1);             // circle
                default -> dx == 1 || dz == 1;               // plus
            };
        }

        @Override
        void build() {
            // The black base at y -7 and the glass band from -6 to -1 form a closed room under the
            // play floor at y 0. That room holds the spot (0.5, -6, 0.5) that fell() hands to tp.
            st.fill(-12, -7, -12, 12, -7, 12, Blocks.CONCRETE.pick(DyeColor.BLACK));
            lights(-11, -11, 11, 11, -7, 5);
            st.walls(-11, 1, -11, 11, 3, 11, Blocks.GLASS);
            st.walls(-11, -6, -11, 11, -1, 11, Blocks.GLASS);
            drawPlain();
            balconyBuild();
        }

        /**
         * Repaints the full 21x21 play area at y 0, the same squares drawSymbols later covers with
         * tiles.
         */
        void drawPlain() {
            for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++)
                st.set(x, 0, z, Blocks.CONCRETE.pick(DyeColor.GRAY));
        }

        /**
         * Tile (i,j) starts at x = -10 + 3i and z = -10 + 3j. For example, i = 6 with dx = 2 gives
         * x = 10, the last column. Pixels outside the glyph are painted black.
         */
        void drawSymbols() {
            for (int i = 0; i < N; i++) for (int j = 0; j < N; j++)
                for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++)
                    st.set(-10 + i * 3 + dx, 0, -10 + j * 3 + dz,
                            pix(tile[i][j], dx, dz) ? COL[tile[i][j]] : Blocks.CONCRETE.pick(DyeColor.BLACK));
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            // The spawn spot is -9 plus a random offset on each axis, plus 0.5 to centre the
            // player on a block, so players land inside the floor's edges.
            tp(p, -9 + r.nextInt(19) + 0.5, 1.0, -9 + r.nextInt(19) + 0.5, 0.0f);
        }

        @Override int fallY() { return -12; }

        @Override
        void fell(ServerPlayer p) {
            tp(p, 0.5, -6, 0.5, 0f);   // float in the glass cube
        }

        @Override
        void start() { next(); }

        /**
         * Ends the game once R rounds have passed. Otherwise it draws a new board and starts the
         * pause before the first call.
         */
        void next() {
            round++;
            if (round >= R) {
                done = true;
                return;
            }
            // re-roll the board until every symbol covers at least 10 tiles
            int[] cnt;
            do {
                // cnt is made again on each try so counts never carry over. With 49 tiles and a
                // floor of 10 per symbol, no symbol can hold more than 29, so any called symbol
                // leaves at least 10 tiles to stand on.
                cnt = new int[3];
                for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
                    tile[i][j] = r.nextInt(3);
                    cnt[tile[i][j]]++;
                }
            } while (cnt[0] < 10 || cnt[1] < 10 || cnt[2] < 10);
            // Cleared so that each player can be caught, and announced, again in the new round.
            fallen.clear();
            drawSymbols();
            phase = 0;
            // Phase 0 with a deadline 40 past t gives a "get ready" pause before tick() makes the
            // first call.
            until = t + 40;
            for (ServerPlayer p : ps()) {
                title(p, tx("Round " + (round + 1) + "/" + R, ChatFormatting.GOLD),
                        tx("Get ready…", ChatFormatting.GRAY));
                Sfx.ding(p, 1.0f);
            }
        }

        @Override
        void tick() {
            // falling in = out (the set keeps the message to once per round)
            for (ServerPlayer p : ps())
                if (ry(p) < -2 && fallen.add(p.getUUID())) {
                    Sfx.fail(p);
                    Sfx.laugh(ps());
                    title(p, tx("YOU FELL!", ChatFormatting.RED), tx("Wait for the next round", ChatFormatting.GRAY));
                }
            if (t < until) return;
            switch (phase) {
                // Phases 0 and 1 share this branch, so both go straight to the drop phase. The
                // time to reach a tile is max(40, 80 - 5 × round): 80 in round 0 and 45 in the
                // last round (round 7), so the floor of 40 is never reached.
                case 0, 1: // reveal next symbol
                    called = r.nextInt(3);
                    for (ServerPlayer p : ps()) {
                        title(p, tx(SYM[called] + "!", FMT[called]),
                                tx("Stand on a tile: " + SYM[called].substring(2).toLowerCase(), ChatFormatting.WHITE));
                        Sfx.tick(p, 1.5f);
                    }
                    phase = 2;
                    until = t + Math.max(40, 80 - round * 5);
                    break;
                case 2: // drop every wrong tile
                    // Every tile that does not match called becomes air. Matching tiles are filled
                    // in across all nine blocks, so a player standing on any part of the tile is
                    // safe, not just on the symbol's pixels.
                    for (int i = 0; i < N; i++) for (int j = 0; j < N; j++)
                        if (tile[i][j] != called) {
                            for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++)
                                st.air(-10 + i * 3 + dx, 0, -10 + j * 3 + dz);
                        } else {
                            // remaining tiles are filled solid in the symbol's color
                            for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++)
                                st.set(-10 + i * 3 + dx, 0, -10 + j * 3 + dz, COL[called]);
                        }
                    for (ServerPlayer p : ps()) Sfx.play(p, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.4f);
                    phase = 3;
                    until = t + 45;
                    break;
                // A player scores 60 only if they are not in fallen and ry is still at least -1.
                // Everyone else goes through place() before next() runs. next() repaints all 49
                // tiles in the same call, so the holes are closed again.
                default: // judge
                    for (ServerPlayer p : ps()) {
                        if (!fallen.contains(p.getUUID()) && ry(p) >= -1) {
                            add(p, 60);
                            Sfx.good(p);
                        } else {
                            place(p, 0, 0);   // back onto the floor
                        }
                    }
                    next();
            }
        }

        /**
         * round is -1 before start(), and Math.max keeps the HUD from showing round 0.
         */
        @Override String hud(ServerPlayer p) { return "Round " + Math.max(1, round + 1) + "/" + R; }
    }

    // ==================================================================== //
    //  GAME 2 — RED LIGHT, GREEN LIGHT
    //  Run to the gold line on GREEN. Move on RED = back to start.
    // ==================================================================== //
    static final class RedGreen extends MG {
        RedGreen() { super("lampu_merah", "Red Light, Green Light", "Speed & control",
                Items.REDSTONE_LAMP); }
        @Override String goal() { return "Get to the gold finish line, but only move on GREEN."; }
        @Override String[] steps() { return new String[]{
                "GREEN light: run toward the gold finish line!",
                "YELLOW light: get ready to stop.",
                "RED light: freeze! Moving or jumping sends you back to the start."}; }
        @Override String scoring() { return "Finish first for the most points (1st 500, then -40 for each place)"; }
        @Override int secs() { return 100; }

        /**
         * tick() cycles this 0 → 1 → 2 → 0 through go(). Players are checked for movement only
         * while it is 2.
         */
        int state;   // 0 green 1 yellow 2 red
        int until;
        /**
         * Set when red starts. tick() measures its 8-step grace period from this value.
         */
        int redStart;
        /**
         * Holds each player's x, y, z reference point for the current red phase. go(2) clears it,
         * so positions from an earlier red never count.
         */
        final Map<UUID, double[]> snap = new HashMap<>();
        /**
         * Finishers in order. A player's zero-based place in this list is what raceScore receives.
         */
        final List<UUID> fin = new ArrayList<>();

        @Override
        void build() {
            // track from the start line at z=-40 to the gold finish at z>=40
            for (int x = -12; x <= 12; x++)
                for (int z = -43; z <= 43; z++)
                    st.set(x, 0, z, z >= 40 ? Blocks.GOLD_BLOCK
                            : z == -40 ? Blocks.CONCRETE.pick(DyeColor.LIME)
                            : (z & 3) == 0 ? Blocks.CONCRETE.pick(DyeColor.LIGHT_GRAY)
                            : Blocks.CONCRETE.pick(DyeColor.WHITE));
            lights(-12, -42, 12, 38, 0, 6);
            st.walls(-13, 1, -44, 13, 3, 44, Blocks.GLASS);
            lamp(Blocks.CONCRETE.pick(DyeColor.LIME));
            balconyBuild();
        }

        /**
         * The coloured panel at z 46, behind the finish, shows the current light. A black frame
         * one block larger on each side sits at z 47 behind it.
         */
        void lamp(Block b) {
            st.fill(-6, 4, 46, 6, 11, 46, b);
            st.fill(-7, 3, 47, 7, 12, 47, Blocks.CONCRETE.pick(DyeColor.BLACK));
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            grid(p, i, 0.5, 1.0, -40.5, 14, 1.6);
        }

        @Override
        void fell(ServerPlayer p) {
            // Passes index 0 of 1, so a fallen player always gets the first start slot, not their
            // own.
            place(p, 0, 1);
        }

        @Override
        void start() {
            go(0);
        }

        /**
         * Green and red last 25 steps plus a random extra, and yellow always lasts 14. Green and
         * red are announced with a title; yellow only gets a tick sound.
         */
        void go(int s) {
            state = s;
            if (s == 0) {
                lamp(Blocks.CONCRETE.pick(DyeColor.LIME));
                until = t + 25 + r.nextInt(50);
                for (ServerPlayer p : ps()) {
                    title(p, tx("GREEN", ChatFormatting.GREEN), tx("RUN!", ChatFormatting.WHITE));
                    Sfx.ding(p, 1.6f);
                }
            } else if (s == 1) {
                lamp(Blocks.CONCRETE.pick(DyeColor.YELLOW));
                until = t + 14;
                for (ServerPlayer p : ps()) Sfx.tick(p, 1.2f);
            } else {
                lamp(Blocks.CONCRETE.pick(DyeColor.RED));
                until = t + 25 + r.nextInt(30);
                redStart = t;
                snap.clear();
                for (ServerPlayer p : ps()) {
                    title(p, tx("RED", ChatFormatting.RED), tx("FREEZE!", ChatFormatting.WHITE));
                    Sfx.buzz(p);
                }
            }
        }

        @Override
        void tick() {
            // Only one state change can happen per call, and it takes effect before this call's
            // movement checks.
            if (t >= until) go(state == 0 ? 1 : state == 1 ? 2 : 0);
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID();
                if (fin.contains(u)) continue;
                // The value 40 matches the gold blocks laid at z ≥ 40 in build(). A finisher is
                // skipped on every later call because of the fin check.
                if (rz(p) >= 40) {
                    fin.add(u);
                    setScore(p, raceScore(fin.size() - 1));
                    title(p, tx("FINISH #" + fin.size(), ChatFormatting.GOLD),
                            tx("+" + sc(p), ChatFormatting.YELLOW));
                    Sfx.win(p);
                    continue;
                }
                if (state != 2) continue;
                // During the first 8 steps of red the snapshot is overwritten on every call. The
                // reference point is therefore where the player stands when the grace period ends,
                // not where they were when red began.
                if (t - redStart < 8) {   // grace: reaction + snapshot
                    snap.put(u, new double[]{p.getX(), p.getY(), p.getZ()});
                    continue;
                }
                double[] s0 = snap.get(u);
                // A player with no snapshot, for example one just sent back to the start, gets one
                // now and is not judged until the next call.
                if (s0 == null) {
                    snap.put(u, new double[]{p.getX(), p.getY(), p.getZ()});
                    continue;
                }
                double d = Math.hypot(p.getX() - s0[0], p.getZ() - s0[2]);
                // The horizontal distance must stay within 0.45 blocks. Only upward movement
                // beyond 0.5 counts, so landing or dropping down is not punished.
                if (d > 0.45 || p.getY() - s0[1] > 0.5) {
                    place(p, ps().indexOf(p), ps().size());  // back to start
                    // Removing the entry makes the next call take a fresh snapshot at the start
                    // line. Without it, the player would be judged against the spot where they
                    // were caught.
                    snap.remove(u);
                    title(p, tx("CAUGHT!", ChatFormatting.RED), tx("Back to the start 😂", ChatFormatting.GRAY));
                    Sfx.fail(p);
                    Sfx.laugh(ps());
                }
            }
            // The isEmpty check stops an empty player list from ending the game, since 0 >= 0
            // would otherwise be true.
            if (!ps().isEmpty() && fin.size() >= ps().size()) done = true;
        }

        @Override
        void finish() {   // anyone who didn't finish scores by how close they got
            for (ServerPlayer p : ps())
                if (!fin.contains(p.getUUID()))
                    setScore(p, (int) (Math.max(0, Math.min(1, (rz(p) + 40) / 80.0)) * 200));
        }

        @Override
        String hud(ServerPlayer p) {
            // Shows the distance still to cover to the line at 40, clamped so that it never goes
            // below 0.
            return fin.contains(p.getUUID()) ? "FINISH!" : "Distance: " + (int) Math.max(0, 40 - rz(p)) + "m";
        }
    }

    // ==================================================================== //
    //  GAME 3 — SIMON SAYS (Memory)
    //  Pad sequence shows, players run it. Sequence grows each round.
    // ==================================================================== //
    static final class Simon extends MG {
        Simon() { super("panah_simon", "Color Memory", "Memory", Items.SPECTRAL_ARROW); }
        @Override String goal() { return "Remember the order the colored pads light up, then step on them in that order."; }
        @Override String[] steps() { return new String[]{
                "4 colored pads light up one by one. Remember the order!",
                "After GO you are put back in the middle.",
                "Step on the pads in the same order. One wrong pad = this round is over for you."}; }
        @Override String scoring() { return "Points for every round you get right (longer order = more, faster = bonus) · 6 rounds"; }
        @Override int secs() { return 120; }

        // pad bounds: {x1, x2, z1, z2}
        static final int[][] PAD = {{-2, 2, 5, 9}, {-9, -5, -2, 2}, {-2, 2, -9, -5}, {5, 9, -2, 2}};
        /**
         * COL, ARROW and FMT are indexed by pad number, matching the rows of PAD, so all four
         * arrays must keep the same order.
         */
        static final Block[] COL = {Blocks.CONCRETE.pick(DyeColor.BLUE), Blocks.CONCRETE.pick(DyeColor.LIME),
                Blocks.CONCRETE.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.RED)};
        static final String[] ARROW = {"BLUE", "GREEN", "YELLOW", "RED"};
        static final ChatFormatting[] FMT = {ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.YELLOW,
                ChatFormatting.RED};
        static final int ROUNDS = 6;

        /**
         * showI is the index of the next pad to light while the order is shown. inStart is the
         * value of t when input began, which the speed bonus uses.
         */
        int round = -1, phase, until, showI, inStart;
        int[] seq;
        /**
         * prog counts each player's correct steps. last is the pad they stood on at the previous
         * check, so standing still on a pad is counted once.
         */
        final Map<UUID, Integer> prog = new HashMap<>();
        final Map<UUID, Integer> last = new HashMap<>();
        /**
         * ok and bad hold players who are finished for this round. Either one makes tick() skip
         * them until next() clears both.
         */
        final Set<UUID> ok = new HashSet<>();
        final Set<UUID> bad = new HashSet<>();

        @Override
        void build() {
            st.fill(-10, 0, -10, 10, 0, 10, Blocks.CONCRETE.pick(DyeColor.GRAY));
            st.fill(-2, 0, -2, 2, 0, 2, Blocks.CONCRETE.pick(DyeColor.WHITE));
            for (int i = 0; i < 4; i++) pad(i, false);
            st.walls(-11, 1, -11, 11, 3, 11, Blocks.GLASS);
            for (int[] c : new int[][]{{-10, -10}, {10, -10}, {-10, 10}, {10, 10}})
                st.set(c[0], 0, c[1], Blocks.SEA_LANTERN);
            balconyBuild();
        }

        void pad(int i, boolean lit) {
            int[] b = PAD[i];
            st.fill(b[0], 0, b[2], b[1], 0, b[3], lit ? Blocks.SEA_LANTERN : COL[i]);
        }

        /**
         * Returns -1 for the white centre and the grey floor, which tick() treats as "off any
         * pad".
         */
        int padAt(int x, int z) {
            for (int i = 0; i < 4; i++) {
                int[] b = PAD[i];
                if (x >= b[0] && x <= b[1] && z >= b[2] && z <= b[3]) return i;
            }
            return -1;
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            tp(p, -1.5 + r.nextInt(4) + r.nextFloat() * .5, 1.0, -1.5 + r.nextInt(4), 0f);
        }

        @Override
        void start() {
            next();
        }

        void next() {
            round++;
            if (round >= ROUNDS) {
                done = true;
                return;
            }
            // The order grows by one each round, from 3 pads in round 0 to 8 in round 5.
            int len = 3 + round;
            seq = new int[len];
            for (int i = 0; i < len; i++) {
                int c;
                // No pad may repeat back to back. The show step switches the previous pad off and
                // the next one on in the same call, so a repeat would stay lit with no visible
                // change.
                do c = r.nextInt(4); while (i > 0 && c == seq[i - 1]);
                seq[i] = c;
            }
            prog.clear();
            last.clear();
            ok.clear();
            bad.clear();
            // Players are moved back to the centre before the show, and again when input starts.
            for (ServerPlayer p : ps()) place(p, 0, 0);
            phase = 0;
            showI = 0;
            until = t + 20;
            for (ServerPlayer p : ps())
                title(p, tx("Round " + (round + 1) + "/" + ROUNDS, ChatFormatting.GOLD),
                        tx(len + " colors · watch closely!", ChatFormatting.GRAY));
        }

        @Override
        void tick() {
            // The delay between lit pads is max(12, 20 - round): 20 in round 0 and 15 in round 5,
            // so the floor of 12 is not reached within six rounds.
            int gap = Math.max(12, 20 - round);
            if (phase == 0) {
                if (t < until) return;
                // Switches off the pad lit at the previous step. This also runs once after the
                // last pad, in the same call that moves on to input.
                if (showI > 0) pad(seq[showI - 1], false);
                if (showI < seq.length) {
                    int c = seq[showI];
                    pad(c, true);
                    for (ServerPlayer p : ps()) {
                        title(p, tx(ARROW[c], FMT[c]), tx((showI + 1) + "/" + seq.length, ChatFormatting.GRAY));
                        Sfx.play(p, SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 0.8f + c * 0.25f);
                    }
                    showI++;
                    until = t + gap;
                } else {
                    phase = 1;
                    inStart = t;
                    // Input time is 40 + 22 per pad. For example, 3 pads give 106.
                    until = t + 40 + seq.length * 22;
                    last.clear();
                    for (ServerPlayer p : ps()) place(p, 0, 0);
                    for (ServerPlayer p : ps()) {
                        title(p, tx("GO!", ChatFormatting.GREEN), tx("Step on them in order", ChatFormatting.WHITE));
                        Sfx.ding(p, 1.6f);
                    }
                }
                return;
            }
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID();
                if (ok.contains(u) || bad.contains(u)) continue;
                int[] b = standing(p);
                if (b == null) continue;
                int pd = padAt(b[0], b[2]);
                int was = last.getOrDefault(u, -1);
                last.put(u, pd);
                // Standing on the floor stores -1 in last. Stepping off a pad and back on
                // therefore counts as a new press, but staying on it does not.
                if (pd < 0 || pd == was) continue;
                int i = prog.getOrDefault(u, 0);
                if (seq[i] == pd) {
                    prog.put(u, i + 1);
                    Sfx.play(p, SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 0.8f + pd * 0.25f);
                    if (i + 1 >= seq.length) {
                        ok.add(u);
                        // The score is 25 + 8 per pad, plus a speed bonus that falls by 1 for
                        // every 10 steps of t and stops at 0. For example, 5 pads done 60 steps
                        // after GO give 25 + 40 + 14 = 79.
                        int pts = 25 + seq.length * 8 + Math.max(0, 20 - (t - inStart) / 10);
                        add(p, pts);
                        title(p, tx("CORRECT!", ChatFormatting.GREEN), tx("+" + pts, ChatFormatting.YELLOW));
                        Sfx.good(p);
                    }
                } else {
                    // A single wrong pad puts the player in bad, which ends their input for this
                    // round.
                    bad.add(u);
                    title(p, tx("WRONG!", ChatFormatting.RED), tx("It was " + ARROW[seq[i]], FMT[seq[i]]));
                    Sfx.fail(p);
                    Sfx.laugh(ps());
                }
            }
            // Advances when time runs out or when every player is in ok or bad, whichever comes
            // first.
            if (t >= until || ok.size() + bad.size() >= ps().size()) next();
        }

        @Override
        String hud(ServerPlayer p) {
            return phase == 1 && seq != null
                    ? "Step " + prog.getOrDefault(p.getUUID(), 0) + "/" + seq.length
                    : "Watch…";
        }
    }

    // ==================================================================== //
    //  GAME 4 — BALLOON PUMP
    //  Hold sneak to pump. Keep marker in the moving green zone. Full = POP.
    // ==================================================================== //
    static final class Balloon extends MG {
        Balloon() { super("balon", "Balloon Pump", "Precision", Items.DYE.pick(DyeColor.RED)); }
        @Override String goal() { return "Keep your balloon's pressure inside the moving green zone."; }
        @Override String[] steps() { return new String[]{
                "Hold SNEAK (Shift) to pump air in. Let go and it slowly goes down.",
                "Keep the white marker inside the GREEN zone of the bar. The zone moves!",
                "Reach 100% and the balloon POPS: -25 points."}; }
        @Override String scoring() { return "Points for every moment you stay in the green zone · 32 seconds"; }
        @Override int secs() { return 32; }

        /**
         * m holds each player's pressure, 0..100. zone counts each player's in-zone calls over the
         * whole game, never reset.
         */
        final Map<UUID, Float> m = new HashMap<>();
        final Map<UUID, Integer> zone = new HashMap<>();
        /**
         * The zone covers c ± w / 2, which is ±11 with w at 22.
         */
        float c;          // zone center 0..100
        float w = 22;     // zone width

        @Override
        void build() {
            st.fill(-9, 0, -9, 9, 0, 9, Blocks.SMOOTH_STONE);
            lights(-8, -8, 8, 8, 0, 4);
            st.walls(-10, 1, -10, 10, 3, 10, Blocks.GLASS);
            st.fill(-3, 1, 10, 3, 6, 10, Blocks.CONCRETE.pick(DyeColor.LIME));
            balconyBuild();
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            grid(p, i, 0.5, 1.0, 6.5, 7, 2.5);
        }

        @Override
        void tick() {
            // the safe zone drifts up and down over time
            c = 50 + 26 * (float) Math.sin(t * 0.04) + 10 * (float) Math.sin(t * 0.13 + 1);
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID();
                float v = m.getOrDefault(u, 0f);
                // Sneaking adds 1.5 per call and letting go removes 1.1, with a floor of 0. From
                // empty, 67 calls of sneaking reach 100.5 and pop.
                v += p.isShiftKeyDown() ? 1.5f : -1.1f;
                v = Math.max(0, v);
                // A pop empties the balloon to 0 and subtracts 25. The in-zone check below then
                // uses the emptied value.
                if (v >= 100) {
                    v = 0;
                    add(p, -25);
                    Sfx.pop(p);
                    Sfx.laugh(ps());
                    title(p, tx("💥 POP!", ChatFormatting.RED), tx("Too much air 😂 -25", ChatFormatting.GRAY));
                    st.lvl.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 2.2, p.getZ(),
                            1, 0, 0, 0, 0);
                }
                m.put(u, v);
                // +4 for every 5 ticks spent inside the zone
                if (Math.abs(v - c) < w / 2) {
                    // The counter keeps its count when the player leaves the zone, so every fifth
                    // in-zone call over the game pays 4, even if those calls were not in a row.
                    int z = zone.merge(u, 1, Integer::sum);
                    if (z % 5 == 0) add(p, 4);
                }
                // balloon particles grow as it fills
                if (t % 4 == 0 && v > 5) {
                    // Runs on every fourth value of t once the balloon is above 5. Particle size
                    // is 0.6 + v / 50, reaching 2.6 at v = 100, and both the height and the spread
                    // grow with v.
                    float size = 0.6f + v / 50f;
                    st.lvl.sendParticles(new DustParticleOptions(0xFF3B3B, size),
                            p.getX(), p.getY() + 2.3 + v / 80, p.getZ(), 3,
                            0.1 + v / 400, 0.1 + v / 400, 0.1 + v / 400, 0);
                }
            }
        }

        @Override int hudEvery() { return 1; }

        @Override
        String hud(ServerPlayer p) {
            float v = m.getOrDefault(p.getUUID(), 0f);
            // Maps pressure onto the 50 bar cells. For example, v = 50 gives 24.5, which rounds to
            // cell 25.
            int mark = Math.round(v / 100 * 49);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 50; i++) {
                // Cell i stands for i × 100 / 49. The marker takes priority, then the zone, then a
                // separate style for cells 45..49, which cover about 91.8..100.
                float val = i * 100f / 49;
                boolean in = Math.abs(val - c) < w / 2;
                sb.append(i == mark ? "§f§l|§r" : in ? "§a|" : i > 44 ? "§c|" : "§8|");
            }
            return sb + " §e" + (int) v + "%";
        }
    }

    // ==================================================================== //
    //  GAME 5 — QUICK REACTION
    //  Right-click the wall the moment it turns green. Red/yellow = -20.
    // ==================================================================== //
    static final class Reaction extends MG {
        Reaction() { super("reaksi", "Quick Reaction", "Speed", Items.CONCRETE.pick(DyeColor.LIME)); }
        @Override String goal() { return "Right-click the wall the moment it turns green."; }
        @Override String[] steps() { return new String[]{
                "Look at the big wall in front of you. Wait while it is RED.",
                "The moment it turns GREEN: right-click the wall!",
                "Clicking on RED or YELLOW (a trap!) = -20 points."}; }
        @Override String scoring() { return "Faster click = more points, the fastest player gets a bonus · 5 rounds"; }
        @Override int secs() { return 60; }

        /**
         * state is 0 red, 1 yellow trap, 2 green and 3 pause. goT is the value of t when green
         * began. baited allows at most one trap per round.
         */
        int round = -1, state, until, goT, hits;
        final Set<UUID> clicked = new HashSet<>();
        boolean baited;

        @Override
        void build() {
            // a long stone hall with the wall at the far end
            st.fill(-12, 0, -6, 12, 0, 9, Blocks.POLISHED_DEEPSLATE);
            lights(-12, -6, 12, 4, 0, 4);
            st.walls3(-13, 1, -7, 13, 2, 9, Blocks.GLASS);
            wall(Blocks.CONCRETE.pick(DyeColor.GRAY));
            balconyBuild();
        }

        void wall(Block b) {
            // Covers x -10..10 and y 1..8 at z 10, the same box use() checks clicks against.
            st.fill(-10, 1, 10, 10, 8, 10, b);
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            grid(p, i, 0.5, 1.0, 1.5, 12, 1.6);
        }

        @Override
        void start() {
            next();
        }

        void next() {
            round++;
            if (round >= 5) {
                done = true;
                return;
            }
            clicked.clear();
            hits = 0;
            baited = false;
            state = 0;
            wall(Blocks.CONCRETE.pick(DyeColor.RED));
            until = t + 30 + r.nextInt(60);
            for (ServerPlayer p : ps()) {
                title(p, tx("Round " + (round + 1) + "/5", ChatFormatting.GOLD), tx("Wait for GREEN…", ChatFormatting.RED));
                Sfx.tick(p, 0.7f);
            }
        }

        @Override
        void tick() {
            if (t < until) {
                // Once every player has clicked during green, the round moves to the pause early
                // instead of waiting out the 50-step window.
                if (state == 2 && clicked.size() >= ps().size()) {
                    state = 3;
                    until = t + 25;
                }
                return;
            }
            switch (state) {
                case 0: // red over -> maybe a yellow trap first
                    // When red runs out, there is one chance per round, whenever nextInt(3) gives
                    // 0, of a yellow trap first. After the trap, case 1 brings back a shorter red.
                    if (!baited && r.nextInt(3) == 0) {
                        baited = true;
                        state = 1;
                        wall(Blocks.CONCRETE.pick(DyeColor.YELLOW));
                        until = t + 14;
                        for (ServerPlayer p : ps()) Sfx.tick(p, 1.4f);
                    } else {
                        state = 2;
                        goT = t;
                        wall(Blocks.CONCRETE.pick(DyeColor.LIME));
                        until = t + 50;
                        for (ServerPlayer p : ps()) {
                            Sfx.ding(p, 2f);
                            title(p, tx("NOW!", ChatFormatting.GREEN), tx("", ChatFormatting.WHITE));
                        }
                    }
                    break;
                case 1: // trap -> back to red
                    state = 0;
                    wall(Blocks.CONCRETE.pick(DyeColor.RED));
                    until = t + 15 + r.nextInt(30);
                    break;
                case 2: // green time is over
                    state = 3;
                    wall(Blocks.CONCRETE.pick(DyeColor.GRAY));
                    until = t + 25;
                    break;
                default:
                    next();
            }
        }

        @Override
        void use(ServerPlayer p, int x, int y, int z) {
            // Any clicked block outside the wall's face is ignored.
            if (z != 10 || x < -10 || x > 10 || y < 1 || y > 8) return;
            UUID u = p.getUUID();
            if (state == 0 || state == 1) {   // clicked too early
                // The early clicker goes into the same clicked set used for green. Their penalty
                // fires once per round, and they cannot score when green comes.
                if (!clicked.add(u)) return;
                add(p, -20);
                title(p, tx("TOO EARLY!", ChatFormatting.RED), tx("-20 😂", ChatFormatting.GRAY));
                Sfx.fail(p);
                Sfx.laugh(ps());
                return;
            }
            if (state == 2) {   // the right moment
                if (!clicked.add(u)) return;
                hits++;
                // Elapsed steps are converted to ms at 50 each. Points are max(10, 90 - ms / 7),
                // plus 10 when this player is the first to click on green. For example, 6 steps
                // give 300 ms, and 90 - 42 = 48.
                int ms = (t - goT) * 50;
                int pts = Math.max(10, 90 - ms / 7) + (hits == 1 ? 10 : 0);
                add(p, pts);
                title(p, tx(ms + " ms", ChatFormatting.GREEN),
                        tx("+" + pts + (hits == 1 ? " · FASTEST!" : ""), ChatFormatting.YELLOW));
                Sfx.good(p);
            }
        }
    }

    // ==================================================================== //
    //  GAME 6 — COUNT FAST
    //  A color is called and a wall flashes. Count it, stand on the number.
    // ==================================================================== //
    static final class Count extends MG {
        Count() { super("hitung", "Count Fast", "Memory & precision", Items.PAPER); }
        @Override String goal() { return "Count the blocks of one color, then stand on the right number."; }
        @Override String[] steps() { return new String[]{
                "A color is called first, e.g. COUNT RED!",
                "A wall of colored blocks shows for a few seconds. Count only that color.",
                "Number pads appear on the floor. Stand on the right number!"}; }
        @Override String scoring() { return "Right answer = +100 · 5 rounds"; }
        @Override int secs() { return 95; }

        /**
         * C is indexed by the target number, the same index passed to MG.WOOL_NAME and
         * MG.WOOL_FMT, so their orders must match.
         */
        static final Block[] C = {Blocks.CONCRETE.pick(DyeColor.RED), Blocks.CONCRETE.pick(DyeColor.BLUE),
                Blocks.CONCRETE.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.LIME)};
        static final Block[] PADC = {Blocks.CONCRETE.pick(DyeColor.ORANGE), Blocks.CONCRETE.pick(DyeColor.PURPLE),
                Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE), Blocks.CONCRETE.pick(DyeColor.PINK)};
        /**
         * Centres of the four answer pads. Each pad spans x ± 3 and z 5..9, which padAt and padNum
         * rely on.
         */
        static final int[] PX = {12, 4, -4, -12};
        // 3x5 digit glyphs
        static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
                "101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};

        int round = -1, phase, until, target, answer, right;
        int[] opts = new int[4];
        /**
         * Cell i of the 13 × 9 grid goes to x = 6 - i % 13 and y = 2 + i / 13. For example, cell
         * 116 lands at (-6, 10), the far corner of the white board.
         */
        int[] grid = new int[117];   // 13x9 wall grid: 0..3 color, -1 blank white

        @Override
        void build() {
            // floor with the number pads, and a blank board where the wall appears
            st.fill(-16, 0, -4, 16, 0, 10, Blocks.POLISHED_BLACKSTONE);
            lights(-16, -4, 16, 3, 0, 4);
            st.walls3(-17, 1, -5, 17, 2, 11, Blocks.GLASS);
            st.fill(-8, 1, 13, 8, 11, 13, Blocks.CONCRETE.pick(DyeColor.BLACK));   // wall backing
            st.fill(-6, 2, 12, 6, 10, 12, Blocks.CONCRETE.pick(DyeColor.WHITE));
            for (int i = 0; i < 4; i++) st.fill(PX[i] - 3, 0, 5, PX[i] + 3, 0, 9, PADC[i]);
            balconyBuild();
        }

        /**
         * Row r0 goes to z = 9 - r0, so the glyph's top row sits at the far edge of the pad.
         * Column c goes to x = cx + 1 - c, so it runs from cx + 1 down to cx - 1.
         */
        void digit(int cx, int d, int col0) {
            String f = FONT[d];
            for (int r0 = 0; r0 < 5; r0++)
                for (int c = 0; c < 3; c++)
                    if (f.charAt(r0 * 3 + c) == '1')
                        st.set(cx + 1 - (col0 + c), 0, 9 - r0, Blocks.CONCRETE.pick(DyeColor.BLACK));
        }

        void padNum(int i, int n) {
            st.fill(PX[i] - 3, 0, 5, PX[i] + 3, 0, 9, PADC[i]);
            // A two-digit number puts tens at PX + 2 and units at PX - 2. Each glyph is 3 wide, so
            // both fit inside the pad's ± 3 span.
            if (n < 10) digit(PX[i], n, 0);
            else {
                digit(PX[i] + 2, n / 10, 0);
                digit(PX[i] - 2, n % 10, 0);
            }
        }

        int padAt(int x, int z) {
            if (z < 5 || z > 9) return -1;
            for (int i = 0; i < 4; i++) if (x >= PX[i] - 3 && x <= PX[i] + 3) return i;
            return -1;
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            grid(p, i, 0.5, 1.0, 0.5, 16, 1.8);
        }

        @Override
        void start() {
            next();
        }

        void next() {
            round++;
            if (round >= 5) {
                done = true;
                return;
            }
            // Repainting the pads clears last round's digits and the sea-lantern highlight on the
            // right answer.
            for (int i = 0; i < 4; i++) st.fill(PX[i] - 3, 0, 5, PX[i] + 3, 0, 9, PADC[i]);
            target = r.nextInt(4);
            int want = 4 + r.nextInt(6) + round;   // 4..13
            // 13x9 grid: exactly `want` target cells + noise of the other colors
            Arrays.fill(grid, -1);
            List<Integer> cells = new ArrayList<>();
            for (int i = 0; i < grid.length; i++) cells.add(i);
            Collections.shuffle(cells, new Random(r.nextLong()));
            int k = 0;
            // The shuffled cell list holds every cell once, so the target count is exactly want.
            // The noise cells come from the next slots, so they never overwrite a target cell. At
            // most 13 + 24 = 37 slots are used out of 117.
            for (; k < want; k++) grid[cells.get(k)] = target;
            int others = 12 + round * 3;
            for (int j = 0; j < others; j++) {
                int c;
                do c = r.nextInt(4); while (c == target);
                grid[cells.get(k++)] = c;
            }
            answer = want;

            // Until phase 0 ends, the board shows the plain target colour as a cue while the
            // question is on screen.
            st.fill(-6, 2, 12, 6, 10, 12, C[target]);   // solid target color
            String q = "Count " + MG.WOOL_NAME[target].toUpperCase() + "!";
            for (ServerPlayer p : ps()) {
                title(p, tx(q, MG.WOOL_FMT[target]), tx("Round " + (round + 1) + "/5 • the wall shows in a moment", ChatFormatting.GRAY));
                Sfx.ding(p, 1.2f);
            }
            phase = 0;
            until = t + 55;
        }

        @Override
        String hud(ServerPlayer p) {
            return round < 0 || round >= 5 || phase > 2 ? "" : "Count: " + MG.WOOL_NAME[target];
        }

        @Override
        void tick() {
            if (t < until) return;
            if (phase == 0) {   // paint the colored wall
                for (int i = 0; i < grid.length; i++)
                    st.set(6 - i % 13, 2 + i / 13, 12,
                            grid[i] < 0 ? Blocks.CONCRETE.pick(DyeColor.WHITE) : C[grid[i]]);
                for (ServerPlayer p : ps()) Sfx.pop(p);
                phase = 1;
                // The wall stays up for max(70, 100 - 8 × round) steps. For example, round 4 gives
                // 68, raised to 70.
                until = t + Math.max(70, 100 - round * 8);
            } else if (phase == 1) {   // wipe the wall, show options
                st.fill(-6, 2, 12, 6, 10, 12, Blocks.CONCRETE.pick(DyeColor.WHITE));
                right = r.nextInt(4);
                Set<Integer> used = new HashSet<>();
                used.add(answer);
                for (int i = 0; i < 4; i++) {
                    if (i == right) opts[i] = answer;
                    else {
                        int v;
                        // Wrong options are the answer ± 1..3, and the used set keeps all four
                        // values different. Since the answer is at least 4, all six candidates are
                        // positive, so three distinct ones always exist.
                        do v = Math.max(0, answer + (r.nextBoolean() ? 1 : -1) * (1 + r.nextInt(3)));
                        while (!used.add(v));
                        opts[i] = v;
                    }
                }
                for (int i = 0; i < 4; i++) padNum(i, Math.min(99, opts[i]));
                String q = "How many " + MG.WOOL_NAME[target] + "?";
                for (ServerPlayer p : ps()) {
                    title(p, tx(q, MG.WOOL_FMT[target]), tx("Stand on your answer! 5 seconds", ChatFormatting.WHITE));
                    Sfx.tick(p, 1.3f);
                }
                phase = 2;
                until = t + 100;
            } else if (phase == 2) {   // judge
                boolean anyWrong = false;
                for (ServerPlayer p : ps()) {
                    // A result of -1 from padAt, meaning not on any pad, is judged as wrong.
                    int pd = padAt(bx(p), bz(p));
                    if (pd == right) {
                        add(p, 100);
                        title(p, tx("CORRECT! " + answer, ChatFormatting.GREEN), tx("+100", ChatFormatting.YELLOW));
                        Sfx.good(p);
                    } else {
                        anyWrong = true;
                        title(p, tx("WRONG 😂", ChatFormatting.RED), tx("The answer was " + answer, ChatFormatting.WHITE));
                        Sfx.fail(p);
                    }
                }
                if (anyWrong) Sfx.laugh(ps());
                // The right pad is lit up until next() repaints the pads.
                st.fill(PX[right] - 3, 0, 5, PX[right] + 3, 0, 9, Blocks.SEA_LANTERN);
                phase = 3;
                until = t + 35;
            } else {
                next();
            }
        }
    }

    // ==================================================================== //
    //  GAME 7 — PARKOUR SPRINT (Race)
    //  Floating block course with a green emerald finish pad.
    // ==================================================================== //
    static final class Parkour extends MG {
        Parkour() { super("parkour", "Parkour Sprint", "Speed & precision", Items.FEATHER); }
        @Override String goal() { return "Jump from block to block until you reach the green emerald platform."; }
        @Override String[] steps() { return new String[]{
                "Jump across the blocks toward the green emerald platform.",
                "Gold platforms are checkpoints. Fall = back to your last checkpoint.",
                "Gaps are 1-2 blocks. Sprint before the longer jumps!"}; }
        @Override String scoring() { return "Finish first for the most points"; }
        @Override int secs() { return 80; }

        /**
         * idx maps each course block to its jump number 1..20, with 99 for the finish. cps holds
         * checkpoint centres, with index 0 the start platform. cp holds each player's highest
         * checkpoint, and best their furthest jump.
         */
        final Map<Long, Integer> idx = new HashMap<>();
        final List<int[]> cps = new ArrayList<>();
        final Map<UUID, Integer> cp = new HashMap<>();
        final Map<UUID, Integer> best = new HashMap<>();
        final List<UUID> fin = new ArrayList<>();
        int finZ, jumps;

        static long key(int x, int y, int z) {
            // Packs x, y and z, each offset by 512, into 20-bit fields, with z in the lowest. Each
            // offset value must fit in 0..2^20 - 1, or the fields overlap.
            return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (long) (z + 512);
        }

        @Override
        void build() {
            st.fill(-4, 0, -27, 4, 0, -22, Blocks.CONCRETE.pick(DyeColor.LIME)); // start platform
            st.walls(-4, 1, -27, 4, 1, -22, Blocks.GLASS);
            st.fill(-1, 1, -22, 1, 1, -22, Blocks.AIR); // gap in the front fence, the first jump
            cps.add(new int[]{0, 0, -24});
            int x = 0, y = 0, z = -22, n = 0;
            Block[] mats = {Blocks.QUARTZ_BLOCK, Blocks.PRISMARINE_BRICKS, Blocks.PURPUR_BLOCK,
                    Blocks.DYED_TERRACOTTA.pick(DyeColor.WHITE)};
            int J = 20;
            for (int j = 0; j < J; j++) {
                // next two-wide block: 1-2 free cells ahead, sometimes one up or down
                int up = r.nextInt(5) == 0 ? 1 : (r.nextInt(6) == 0 && y > 0) ? -1 : 0;
                int gap = up > 0 ? 1 : (r.nextInt(3) == 0 ? 2 : 1);
                // z grows by gap + 1, so the blocks are 2 or 3 apart. x shifts only on the shorter
                // gaps and is clamped to -6..6, and y stays in 0..6.
                z += gap + 1;
                if (gap == 1) x = Math.max(-6, Math.min(6, x + r.nextInt(3) - 1));
                y = Math.max(0, Math.min(6, y + up));
                Block m = mats[(j / 5) % mats.length];
                // The second block sits on the side towards x = 0; at x = 0 it goes to +1. This
                // keeps the pair inside the ±7 span.
                int x2 = x + (x > 0 ? -1 : 1);
                st.set(x, y, z, m);
                st.set(x2, y, z, m);
                idx.put(key(x, y, z), j + 1);
                idx.put(key(x2, y, z), j + 1);
                // A checkpoint follows every fifth block except the last. With J = 20, they follow
                // jumps 5, 10 and 15, so cps ends with four entries. All nine gold blocks carry
                // the same jump number.
                if ((j + 1) % 5 == 0 && j < J - 1) {   // gold checkpoint platform
                    z += 3;
                    st.fill(x - 1, y, z - 1, x + 1, y, z + 1, Blocks.GOLD_BLOCK);
                    for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                        idx.put(key(x + a, y, z + b), j + 1);
                    cps.add(new int[]{x, y, z});
                }
            }
            z += 2;
            finZ = z;
            // The 5 × 5 emerald finish pad starts two blocks past the last block or checkpoint.
            // Every block on it is tagged 99 so tick() can detect the finish.
            st.fill(x - 2, y, z, x + 2, y, z + 4, Blocks.EMERALD_BLOCK);
            for (int a = -2; a <= 2; a++) for (int b = 0; b <= 4; b++) idx.put(key(x + a, y, z + b), 99);
            jumps = J;
            balconyBuild();
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            // Spawn slots fill 7 columns and cycle over 4 rows. For example, i = 9 gives column 2
            // and row 1.
            tp(p, -3 + (i % 7) + 0.5, 1.0, -26 + (i / 7) % 4 + 0.5, 0f);
        }

        @Override int fallY() { return -4; }

        @Override
        void fell(ServerPlayer p) {
            // With no checkpoint reached, the player goes back to a start slot. Otherwise they
            // return one block above their checkpoint's centre.
            int c = cp.getOrDefault(p.getUUID(), 0);
            if (c == 0) {
                place(p, ps().indexOf(p), ps().size());
                return;
            }
            int[] q = cps.get(c);
            tp(p, q[0] + 0.5, q[1] + 1, q[2] + 0.5, 0f);
            Sfx.boing(p);
        }

        @Override
        void tick() {
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID();
                if (fin.contains(u)) continue;
                int[] b = standing(p);
                if (b == null) continue;
                Integer j = idx.get(key(b[0], b[1], b[2]));
                if (j == null) continue;
                if (j == 99) {
                    fin.add(u);
                    setScore(p, raceScore(fin.size() - 1));
                    title(p, tx("FINISH #" + fin.size(), ChatFormatting.GOLD), tx("+" + sc(p), ChatFormatting.YELLOW));
                    Sfx.win(p);
                    continue;
                }
                best.merge(u, j, Math::max);
                // Scans from the highest checkpoint down. It records one only if the player is on
                // that checkpoint's 3 × 3 at the same height and it is higher than the one they
                // already hold.
                for (int c = cps.size() - 1; c > 0; c--) {   // checkpoint reached?
                    int[] q = cps.get(c);
                    if (b[0] >= q[0] - 1 && b[0] <= q[0] + 1 && b[2] >= q[2] - 1 && b[2] <= q[2] + 1 && b[1] == q[1]
                            && cp.getOrDefault(u, 0) < c) {
                        cp.put(u, c);
                        title(p, tx("✔ Checkpoint " + c, ChatFormatting.GOLD), tx("", ChatFormatting.WHITE));
                        Sfx.ding(p, 1.4f);
                    }
                }
            }
            if (!ps().isEmpty() && fin.size() >= ps().size()) done = true;
        }

        @Override
        void finish() {
            for (ServerPlayer p : ps())
                if (!fin.contains(p.getUUID())) setScore(p, best.getOrDefault(p.getUUID(), 0) * 8);
        }

        @Override
        String hud(ServerPlayer p) {
            return fin.contains(p.getUUID()) ? "FINISH!"
                    : "Jump " + best.getOrDefault(p.getUUID(), 0) + "/" + jumps;
        }
    }

    // ==================================================================== //
    //  GAME 8 — CAKE EATING RACE
    //  Spam right-click your cake. 7 bites = 1 cake.
    // ==================================================================== //
    static final class Cake extends MG {
        Cake() { super("makan_kue", "Cake Eating Race", "Speed (spam click!)", Items.CAKE); }
        @Override String goal() { return "Eat as many cakes as you can in 30 seconds."; }
        @Override String[] steps() { return new String[]{
                "The cake right in front of you is yours.",
                "Spam right-click it as fast as you can! 7 bites = 1 cake.",
                "Finish a cake and a new one appears. Don't eat other players' cakes!"}; }
        @Override String scoring() { return "+15 for every cake · 30 seconds"; }
        @Override int secs() { return 30; }

        /**
         * pos holds each player's cake block, given out in build() to the players present then.
         * eaten counts finished cakes. respawn holds the value of t at which a finished cake
         * returns.
         */
        final Map<UUID, int[]> pos = new HashMap<>();
        final Map<UUID, Integer> eaten = new HashMap<>();
        final Map<UUID, Integer> respawn = new HashMap<>();
        int cols, rows;

        @Override
        void build() {
            List<ServerPlayer> ps = ps();
            int n = Math.max(1, ps.size());
            // Up to 8 cakes per row. For example, 10 players give 8 columns and 2 rows, and the
            // floor is 8 × 3 + 2 = 26 wide and 2 × 5 + 3 = 13 deep.
            cols = Math.min(8, n);
            rows = (n + cols - 1) / cols;
            int w = cols * 3 + 2, d = rows * 5 + 3;
            st.fill(-w / 2 - 1, 0, -4, w / 2 + 1, 0, d, Blocks.SPRUCE_PLANKS);
            lights(-w / 2, -3, w / 2, d - 1, 0, 5);
            for (int i = 0; i < ps.size(); i++) {
                int c = i % cols, rr = i / cols;
                // Columns are 3 blocks apart and centred on x = 0. For example, 3 columns give x =
                // -3, 0 and 3. Each cake sits on a wool block at y 2, one block past z.
                int x = (int) Math.round((c - (cols - 1) / 2.0) * 3);
                int z = rr * 5;
                st.set(x, 1, z + 1, Blocks.WOOL.pick(DyeColor.WHITE));
                st.set(x, 2, z + 1, Blocks.CAKE);
                pos.put(ps.get(i).getUUID(), new int[]{x, 2, z + 1});
            }
            balconyBuild();
        }

        @Override
        void place(ServerPlayer p, int i, int total) {
            int[] c = pos.get(p.getUUID());
            // A player with no cake, for example one who joined after build(), is handed to
            // balcony() instead of a seat.
            if (c == null) { balcony(p); return; }
            // The spawn spot sits one block in front of the player's own cake.
            tp(p, c[0] + 0.5, 1.0, c[2] - 1.0, 0f);
        }

        @Override
        void tick() {
            // Iterates over a copy so that entries can be removed while looping. A cake comes back
            // only if its owner still has a pos entry.
            for (var e : new ArrayList<>(respawn.entrySet()))
                if (t >= e.getValue()) {
                    int[] c = pos.get(e.getKey());
                    if (c != null) st.set(c[0], c[1], c[2], Blocks.CAKE);
                    respawn.remove(e.getKey());
                }
        }

        @Override
        void use(ServerPlayer p, int x, int y, int z) {
            int[] c = pos.get(p.getUUID());
            if (c == null) return;
            if (x == c[0] && y == c[1] && z == c[2]) {
                // Clicks are ignored while the player's cake is waiting to return.
                if (respawn.containsKey(p.getUUID())) return;
                BlockState s = st.get(x, y, z);
                if (!s.is(Blocks.CAKE)) return;
                int bites = s.getValue(CakeBlock.BITES);
                Sfx.play(p, SoundEvents.GENERIC_EAT.value(), 0.8f, 0.8f + r.nextFloat() * .5f);
                // Bites start at 0. Clicks 1 to 6 raise the count to 6, and the seventh click
                // removes the cake, so each cake takes 7 clicks. A new cake returns 6 steps later.
                if (bites < 6) {
                    st.set(x, y, z, s.setValue(CakeBlock.BITES, bites + 1));
                } else {
                    st.air(x, y, z);
                    respawn.put(p.getUUID(), t + 6);
                    int n = eaten.merge(p.getUUID(), 1, Integer::sum);
                    add(p, 15);
                    Sfx.burp(p);
                    fx(ParticleTypes.HAPPY_VILLAGER, x + .5, y + .5, z + .5, 8, .3);
                    p.sendOverlayMessage(tx("🎂 Cake #" + n + "!", ChatFormatting.GOLD));
                }
            } else {   // someone else's cake
                // Clicking another player's cake only shows a warning. It costs no points and
                // changes no block.
                for (int[] o : pos.values())
                    if (o[0] == x && o[1] == y && o[2] == z) {
                        Sfx.huh(p);
                        p.sendOverlayMessage(tx("That is someone else's cake! 😤", ChatFormatting.RED));
                        return;
                    }
            }
        }

        @Override
        String hud(ServerPlayer p) {
            return "🎂 " + eaten.getOrDefault(p.getUUID(), 0) + " cakes";
        }
    }

    static final List<UUID> EMPTY = new ArrayList<>();
}
