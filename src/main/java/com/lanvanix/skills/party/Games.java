/*
 * Keeps the fixed list of minigame constructors; every lookup builds new instances, so callers
 * never share game state, and list order sets the order of all() and ids().
 *
 * Seven party mini-games, each a nested subclass of MG that supplies its help text and duration,
 * builds its arena through st in arena-relative coordinates, and places players. Each game then
 * advances once per tick in tick() using the shared tick counter t, where 20 ticks make one
 * second. Right-clicks on blocks arrive in use(), points go through add or setScore, and finish()
 * settles scores for players who did not complete. A game ends by setting done, either after its
 * own rounds or when every player has finished. The static fake helper sends a block change that
 * only one player's client sees.
 */
package com.lanvanix.skills.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The registry of every Party Games minigame. */
final class Games {
    private Games() {}

    private static final List<Supplier<MG>> ALL = List.of(
            GamesA.SymbolFloor::new, GamesA.RedGreen::new, GamesA.Simon::new, GamesA.Balloon::new, GamesA.Reaction::new,
            GamesA.Count::new, GamesA.Parkour::new, GamesA.Cake::new, Whack::new, Bridge::new,
            OddOne::new, Collapse::new, Logs::new, Spot::new, Stopwatch::new
    );

    static List<MG> all() {
        List<MG> l = new ArrayList<>();
        for (Supplier<MG> s : ALL) l.add(s.get());
        return l;
    }

    static List<String> ids() {
        List<String> l = new ArrayList<>();
        for (MG g : all()) l.add(g.id);
        return l;
    }

    static MG create(String id) {
        // Builds each game until one matches, returning that fresh instance, or null for an
        // unknown id.
        for (Supplier<MG> s : ALL) { MG g = s.get(); if (g.id.equals(id)) return g; }
        return null;
    }

    /**
     * Sends the update packet to p alone, converting the relative position with g.st.abs, so only
     * that player's client shows block b there while the server's block and every other player's
     * view stay unchanged; OddOne and Spot use this to mark a correct answer without revealing it
     * to others.
     */
    static void fake(MG g, ServerPlayer p, int x, int y, int z, Block b) {
        p.connection.send(new ClientboundBlockUpdatePacket(g.st.abs(x, y, z), b.defaultBlockState()));
    }

    // =========================================================================
    //  PUKUL TIKUS — 40 s. Blocks pop out of the floor at random; click them
    // =========================================================================
    static final class Whack extends MG {
        Whack() { super("pukul_tikus", "Whack-a-Block", "Speed & precision", Items.GOLD_BLOCK); }
        @Override String goal() { return "Hit the blocks that pop out of the floor before anyone else does."; }
        @Override String[] steps() { return new String[]{
                "Blocks pop up out of the holes in the floor.",
                "Right-click them before they go back down. You can reach far!",
                "GOLD +12 · DIAMOND +30 · TNT -20 (don't hit it!)"}; }
        @Override String scoring() { return "Grab them before the other players do · 40 seconds"; }
        @Override int secs() { return 40; }

        /**
         * One entry per occupied hole; the value is {x, z, type, expiry tick}, with type 0 gold, 1
         * diamond and 2 TNT, and the key from key(x, z) keeps at most one mole per hole.
         */
        final Map<Long, int[]> moles = new HashMap<>();   // key → {x,z,type,expiry}
        /**
         * Tick of the next spawn wave; it starts at 0, so the first tick spawns.
         */
        int nextAt;

        /**
         * Packs x and z, each shifted by 512, into one long, with x above bit 20 and z in the low
         * 20 bits; for example (-9, 3) becomes (503 << 20) | 515, distinct for every cell of this
         * arena.
         */
        static long key(int x, int z) { return ((long) (x + 512) << 20) | (z + 512); }

        @Override void build() {
            st.fill(-11, 0, -11, 11, 0, 11, Blocks.DARK_OAK_PLANKS);
            // Marks a 7 by 7 grid of holes every 3 blocks from -9 to 9, the same cells tick()
            // draws spawn positions from.
            for (int x = -9; x <= 9; x += 3) for (int z = -9; z <= 9; z += 3)
                st.set(x, 0, z, Blocks.CONCRETE.pick(DyeColor.BLACK));
            lights(-10, -10, 10, 10, 0, 6);
            st.walls(-12, 1, -12, 12, 2, 12, Blocks.GLASS);
            balconyBuild();
        }
        @Override void place(ServerPlayer p, int i, int n) {
            // Random start inside the hole grid: x is -8..8 plus 0.5, with an extra half-block
            // shift half of the time, and z is -8..8 plus 0.5.
            tp(p, -8 + r.nextInt(17) + 0.5 + (r.nextBoolean() ? 0.5 : 0), 1, -8 + r.nextInt(17) + 0.5, 0);
        }

        @Override void tick() {
            // pop-down timeout
            for (var it = moles.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next(); int[] m = e.getValue();
                if (t >= m[3]) { st.air(m[0], 1, m[1]); it.remove(); }
            }
            // spawn
            if (t >= nextAt) {
                // The wave interval shrinks with time and never goes below 3 ticks: 9 ticks at
                // t=0, 6 at t=450, 4 at t=750.
                int every = Math.max(3, 9 - t / 150); nextAt = t + every;
                // One extra mole per 4 players: 1 to 3 players give 1 per wave, 4 to 7 give 2.
                int burst = 1 + ps().size() / 4;
                for (int k = 0; k < burst; k++) {
                    // Picks one of the 49 holes; an occupied or blocked hole simply wastes that
                    // attempt and is not retried.
                    int x = -9 + 3 * r.nextInt(7), z = -9 + 3 * r.nextInt(7);
                    if (moles.containsKey(key(x, z))) continue;
                    // do not pop where someone stands
                    boolean busy = false;
                    // Skips a hole whose centre lies within 0.9 blocks of a player on both axes,
                    // so a block never appears inside someone.
                    for (ServerPlayer p : ps()) if (Math.abs(rx(p) - (x + 0.5)) < 0.9 && Math.abs(rz(p) - (z + 0.5)) < 0.9) { busy = true; break; }
                    if (busy) continue;
                    int roll = r.nextInt(100);
                    // Rolls 0-69 give gold (70%), 70-81 diamond (12%) and 82-99 TNT (18%).
                    int type = roll < 70 ? 0 : (roll < 82 ? 1 : 2);
                    st.set(x, 1, z, type == 0 ? Blocks.GOLD_BLOCK : type == 1 ? Blocks.DIAMOND_BLOCK : Blocks.TNT);
                    // The lifetime also shrinks and has a floor of 18 ticks: 32 ticks at t=0, 22
                    // at t=600, 18 from t=840.
                    moles.put(key(x, z), new int[]{x, z, type, t + Math.max(18, 32 - t / 60)});
                    fx(ParticleTypes.POOF, x + 0.5, 1.5, z + 0.5, 3, 0.2);
                }
            }
        }

        @Override void use(ServerPlayer p, int x, int y, int z) {
            // Only the popped-up layer y=1 counts, not the floor.
            if (y != 1) return;
            // remove both checks and claims the mole, so the first click wins and later clicks on
            // the same hole or on an empty hole do nothing.
            int[] m = moles.remove(key(x, z)); if (m == null) return;
            st.air(x, 1, z);
            // Gold gives +12, diamond +30 and TNT -20, matching the steps text.
            int pts = m[2] == 0 ? 12 : m[2] == 1 ? 30 : -20;
            add(p, pts);
            if (m[2] == 2) {
                Sfx.play(p, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
                Sfx.fail(p); Sfx.laugh(ps());
                fx(ParticleTypes.EXPLOSION, x + 0.5, 1.5, z + 0.5, 1, 0);
                p.sendOverlayMessage(tx("💥 TNT! -20", ChatFormatting.RED));
            } else {
                Sfx.play(p, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 1f, m[2] == 1 ? 2f : 1.4f);
                fx(m[2] == 1 ? ParticleTypes.END_ROD : ParticleTypes.WAX_ON, x + 0.5, 1.5, z + 0.5, 6, 0.3);
            }
        }
    }

    // =========================================================================
    //  JEMBATAN KACA — 85 s. 3 columns, 12 rows, fixed pattern, fake glass breaks
    // =========================================================================
    static final class Bridge extends MG {
        /**
         * Number of glass rows between the start and finish platforms.
         */
        static final int ROWS = 12;
                Bridge() { super("jembatan_kaca", "Glass Bridge", "Memory", Items.GLASS); }
        @Override String goal() { return "Remember the safe glass, then cross the bridge."; }
        @Override String[] steps() { return new String[]{
                "At the start the strong glass of every row glows GREEN. Memorize it!",
                "Then all the glass turns white. Cross the bridge row by row.",
                "Fake glass breaks and you fall back to the start. The next safe glass is always straight ahead or one column over."}; }
        @Override String scoring() { return "Reach the other side first for the most points"; }
        @Override int secs() { return 85; }

        /**
         * Centre x of the three columns; each tile spans CX-1..CX+1, so tiles cover x -5..-3,
         * -1..1 and 3..5, leaving gaps at x=-2 and x=2.
         */
        static final int[] CX = {-4, 0, 4};
        /**
         * Index 0..2 of the real glass column in each row, fixed for the whole game by build().
         */
        final int[] safe = new int[ROWS];                       // col index per row
        /**
         * Broken fake tiles keyed by row*3+col, mapped to the tick they reappear; for example row
         * 4, column 2 gives 14, decoded as 14/3=4 and 14%3=2.
         */
        final Map<Integer, Integer> broken = new HashMap<>();   // index → expiry
        /**
         * Finishers in arrival order; a player's index gives the rank passed to raceScore.
         */
        final List<UUID> fin = new ArrayList<>();
        /**
         * Highest row reached, stored as row index + 1, so 0 means no row and 12 means the last
         * row.
         */
        final Map<UUID, Integer> best = new HashMap<>();        // highest row reached (0..ROWS)
        /**
         * Set once the green memorize view is replaced by plain white glass.
         */
        boolean shown;

        /**
         * Row 0 starts at z=-16 and row 11 at z=17; each tile covers z0 and z0+1, so one open
         * block separates consecutive rows.
         */
        int z0(int row) { return -16 + row * 3; }

        void tile(int row, int col, Block b) {
            for (int x = CX[col] - 1; x <= CX[col] + 1; x++)
                for (int z = z0(row); z <= z0(row) + 1; z++) st.set(x, 0, z, b);
        }

        @Override void build() {
            st.fill(-6, 0, -22, 6, 0, -18, Blocks.STONE_BRICKS);                // start
            st.fill(-6, 0, 20, 6, 0, 24, Blocks.GOLD_BLOCK);                    // finish
            // start cage — closed until GO
            st.walls(-6, 1, -22, 6, 1, -18, Blocks.GLASS);
            st.fill(-5, 1, -18, 5, 1, -18, Blocks.GLASS);
            st.fill(-5, 2, -18, 5, 2, -18, Blocks.GLASS);
            // safe path: random walk ±1
            for (int i = 0; i < ROWS; i++) {
                // A random walk: row 0 takes any column, and each later row moves -1, 0 or +1 from
                // the previous one, clamped to 0..2 (a previous 2 plus 1 stays 2). This keeps the
                // promise in the steps that the next safe glass is straight ahead or one column
                // over.
                safe[i] = i == 0 ? r.nextInt(3) : Math.max(0, Math.min(2, safe[i - 1] + r.nextInt(3) - 1));
                for (int c = 0; c < 3; c++)
                    tile(i, c, c == safe[i] ? Blocks.STAINED_GLASS.pick(DyeColor.LIME) : Blocks.STAINED_GLASS.pick(DyeColor.WHITE));
            }
            for (int z = -22; z <= 24; z += 4) { st.set(-7, 0, z, Blocks.SEA_LANTERN); st.set(7, 0, z, Blocks.SEA_LANTERN); }
            balconyBuild();
        }
        @Override void place(ServerPlayer p, int i, int n) {
            // Up to 11 players per line across x -5..5, over three lines z -21..-19; index 33
            // wraps back to the first line.
            tp(p, -5 + (i % 11) + 0.5, 1, -21 + ((i / 11) % 3) + 0.5, 0);
        }

        @Override int fallY() { return -4; }
        @Override void fell(ServerPlayer p) {
            // A fallen player is sent back to their own start slot by list index.
            place(p, ps().indexOf(p), ps().size()); Sfx.fail(p); Sfx.laugh(ps());
        }

        @Override void start() { for (ServerPlayer p : ps()) title(p, tx("MEMORIZE!", ChatFormatting.GREEN), tx("Green glass = safe", ChatFormatting.WHITE)); }
        @Override void tick() {
            // After 90 ticks (4.5 s) the green path is hidden by turning all glass white, and the
            // start cage opens.
            if (!shown && t >= 90) {
                shown = true;
                for (int i = 0; i < ROWS; i++) for (int c = 0; c < 3; c++) tile(i, c, Blocks.STAINED_GLASS.pick(DyeColor.WHITE));
                st.fill(-5, 1, -18, 5, 2, -18, Blocks.AIR);                     // open the start cage
                for (ServerPlayer p : ps()) { title(p, tx("GO!", ChatFormatting.GOLD), tx("Still remember?", ChatFormatting.WHITE)); Sfx.ding(p, 1.6f); }
            }
            // Restores each broken tile to white once its 50-tick timer ends, so the bridge can
            // fail again for later players.
            for (var it = broken.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (t >= e.getValue()) { tile(e.getKey() / 3, e.getKey() % 3, Blocks.STAINED_GLASS.pick(DyeColor.WHITE)); it.remove(); }
            }
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID(); if (fin.contains(u)) continue;
                double z = rz(p);
                // Finishing needs the gold platform (z >= 20) and a height above 0.5, so a player
                // falling past its edge does not count.
                if (z >= 20 && ry(p) > 0.5) {
                    // Rank 0 goes to the first finisher.
                    fin.add(u); setScore(p, raceScore(fin.size() - 1));
                    title(p, tx("MADE IT #" + fin.size(), ChatFormatting.GOLD), tx("+" + sc(p), ChatFormatting.YELLOW)); Sfx.win(p); continue;
                }
                // Only a player whose standing block is at floor level y=0 is checked against the
                // glass.
                int[] b = standing(p); if (b == null || b[1] != 0) continue;
                for (int i = 0; i < ROWS; i++) {
                    // Finds the row whose two-block depth contains the player's block z; a block
                    // in the gap between rows matches none.
                    if (b[2] >= z0(i) && b[2] <= z0(i) + 1) {
                        best.merge(u, i + 1, Math::max);
                        // every overlapped fake column breaks at once and comes back after 50 ticks
                        for (int c = 0; c < 3; c++)
                            if (b[0] >= CX[c] - 1 && b[0] <= CX[c] + 1 && c != safe[i] && !broken.containsKey(i * 3 + c)) {
                                tile(i, c, Blocks.AIR); broken.put(i * 3 + c, t + 50);
                                for (ServerPlayer o2 : ps()) Sfx.play(o2, SoundEvents.GLASS_BREAK, 1f, 0.9f);
                            }
                    }
                }
            }
            // Ends early once everyone has finished; the empty check stops an empty player list
            // from ending the game at once.
            if (!ps().isEmpty() && fin.size() >= ps().size()) done = true;
        }
        @Override void finish() {
            // non-finishers get 15 per row reached
            for (ServerPlayer p : ps()) {
                if (fin.contains(p.getUUID())) continue;
                setScore(p, best.getOrDefault(p.getUUID(), 0) * 15);
            }
        }
        @Override String hud(ServerPlayer p) {
            return fin.contains(p.getUUID()) ? "MADE IT!" : "Row " + best.getOrDefault(p.getUUID(), 0) + "/" + ROWS;
        }
    }

    // =========================================================================
    //  CARI BEDA — 75 s. 5 rounds; click the ODD block in the wall. Wrong = -8
    // =========================================================================
    static final class OddOne extends MG {
        /**
         * 6 glazed terracotta pairs plus 8 pillar pairs; pair() accepts indices 0..13.
         */
        static final int NPAIRS = 14;

        OddOne() { super("cari_beda", "Spot the Odd One", "Precision", Items.SPYGLASS); }
        @Override String goal() { return "Find the one block on the wall that is turned a different way."; }
        @Override String[] steps() { return new String[]{
                "The wall is full of the same block…",
                "…except ONE that is turned a different way.",
                "Right-click the odd block. A wrong click = -8 and a short wait."}; }
        @Override String scoring() { return "The first one to find it gets the most points · 5 rounds"; }
        @Override int secs() { return 75; }

        /**
         * Returns {base, rotated} states of one block: indices 0..5 are glazed terracotta facing
         * north versus east or west, and 6..13 are pillars with axis Y versus X, taken from (i -
         * 6) mod 8.
         */
        static BlockState[] pair(int i) {
            DyeColor[] gl = {DyeColor.MAGENTA, DyeColor.LIGHT_BLUE, DyeColor.ORANGE, DyeColor.LIME, DyeColor.PURPLE, DyeColor.CYAN};
            if (i < gl.length) {
                BlockState b = Blocks.GLAZED_TERRACOTTA.pick(gl[i]).defaultBlockState();
                return new BlockState[]{b.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH),
                                        b.setValue(HorizontalDirectionalBlock.FACING, i % 2 == 0 ? Direction.EAST : Direction.WEST)};
            }
            Block[] pil = {Blocks.DEEPSLATE, Blocks.BASALT, Blocks.QUARTZ_PILLAR, Blocks.PURPUR_PILLAR, Blocks.BONE_BLOCK, Blocks.HAY_BLOCK, Blocks.OAK_LOG, Blocks.MUDDY_MANGROVE_ROOTS};
            Block b = pil[(i - gl.length) % pil.length];
            return new BlockState[]{b.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y),
                                    b.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)};
        }

        /**
         * Points by find order: the first finder gets 100 and the fifth 45; from the sixth onward,
         * use() gives 35.
         */
        static final int[] PTS = {100, 80, 65, 55, 45};
        /**
         * round starts at -1 so the first next() plays round 0; ox and oy locate the odd block,
         * until is the current phase's deadline tick, and phase is 0 while searching and 1 during
         * the reveal pause.
         */
        int round = -1, ox, oy, until, phase;
        final Set<UUID> found = new HashSet<>();
        /**
         * Tick until which a player's clicks are ignored after a wrong guess.
         */
        final Map<UUID, Integer> lock = new HashMap<>();   // wrong-click cooldown
        /**
         * A shuffled permutation of the pair indices, so no pair repeats across the 5 rounds.
         */
        final List<Integer> order = new ArrayList<>();

        @Override void build() {
            st.fill(-10, 0, -6, 10, 0, 9, Blocks.POLISHED_BLACKSTONE_BRICKS);
            lights(-10, -6, 10, 4, 0, 4);
            st.walls3(-11, 1, -7, 11, 2, 9, Blocks.GLASS);
            // Black backing wall at z=11; the puzzle blocks are placed in front of it at z=10.
            st.fill(-8, 0, 11, 8, 9, 11, Blocks.CONCRETE.pick(DyeColor.BLACK));        // the wall
            balconyBuild();
        }
        @Override void place(ServerPlayer p, int i, int n) { grid(p, i, 0.5, 1, 0.5, 12, 1.5); }

        /**
         * Shuffles with a Random seeded from r, so the order follows the game's own generator,
         * then starts round 0.
         */
        @Override void start() { for (int i = 0; i < NPAIRS; i++) order.add(i); Collections.shuffle(order, new Random(r.nextLong())); next(); }

        void next() {
            round++;
            if (round >= 5) { done = true; return; }
            BlockState[] pr = pair(order.get(round));
            // Randomly choosing which orientation fills the wall means the orientation alone never
            // reveals the odd block.
            boolean swap = r.nextBoolean();
            BlockState base = swap ? pr[1] : pr[0], odd = swap ? pr[0] : pr[1];
            // 13 by 7 = 91 blocks, covering x -6..6 and y 1..7.
            st.fill(-6, 1, 10, 6, 7, 10, base);
            // The odd position is drawn from the same x -6..6 and y 1..7 range as the fill, so it
            // always replaces one wall block.
            ox = -6 + r.nextInt(13);
            oy = 1 + r.nextInt(7);
            st.set(ox, oy, 10, odd);
            // Each round gives 240 ticks (12 s) to search and resets the finders and cooldowns.
            found.clear(); lock.clear(); phase = 0; until = t + 240;
            for (ServerPlayer p : ps()) {
                title(p, tx("Round " + (round + 1) + "/5", ChatFormatting.GOLD), tx("Find the odd one!", ChatFormatting.WHITE));
                Sfx.ding(p, 1.2f);
            }
        }

        @Override void tick() {
            // A round closes on timeout or once everyone has found the block; glowstone then marks
            // the spot for 35 ticks before next() builds the following round.
            if (phase == 0 && (t >= until || (!ps().isEmpty() && found.size() >= ps().size()))) {
                st.set(ox, oy, 10, Blocks.GLOWSTONE);
                for (ServerPlayer p : ps()) if (!found.contains(p.getUUID())) {
                    title(p, tx("It was here!", ChatFormatting.YELLOW), tx("Look closer next time 😂", ChatFormatting.GRAY)); Sfx.huh(p);
                }
                phase = 1; until = t + 35;
            } else if (phase == 1 && t >= until) next();
        }

        @Override void use(ServerPlayer p, int x, int y, int z) {
            // Accepts only clicks on the puzzle face while searching.
            if (phase != 0 || z != 10 || x < -6 || x > 6 || y < 1 || y > 7) return;
            UUID u = p.getUUID();
            // Players who already found the block, or who are still locked out, are ignored.
            if (found.contains(u) || t < lock.getOrDefault(u, 0)) return;
            if (x == ox && y == oy) {
                // k is the number of earlier finders, which gives this player's place in PTS.
                int k = found.size(); found.add(u);
                int pts = k < PTS.length ? PTS[k] : 35;
                // The sea lantern is shown only to the finder, so the wall still gives nothing
                // away to the others.
                add(p, pts); fake(this, p, x, y, z, Blocks.SEA_LANTERN);
                title(p, tx("FOUND IT! #" + (k + 1), ChatFormatting.GREEN), tx("+" + pts, ChatFormatting.YELLOW)); Sfx.good(p);
            } else {
                // A wrong block costs 8 and locks the player out for 30 ticks (1.5 s).
                add(p, -8); lock.put(u, t + 30);
                p.sendOverlayMessage(tx("✖ Not that one! -8", ChatFormatting.RED)); Sfx.buzz(p);
            }
        }
    }

    // =========================================================================
    //  LANTAI RUNTUH — 75 s. Stand → it turns orange → red → gone. SURVIVE!
    //  Wrong paths DON'T exist; keep moving among whole blocks.
    // =========================================================================
    static final class Collapse extends MG {
        Collapse() { super("lantai_runtuh", "Falling Floor", "Speed & survival", Items.CONCRETE.pick(DyeColor.ORANGE)); }
        @Override String goal() { return "Keep moving so you don't fall through the floor."; }
        @Override String[] steps() { return new String[]{
                "Every block you step on turns ORANGE, then RED, then disappears.",
                "Keep moving onto whole blocks. There are 3 floors below you.",
                "Fall off the lowest floor = OUT. The first 3 seconds are safe."}; }
        @Override String scoring() { return "Points for every second you survive · the last ones standing get a bonus"; }
        @Override int secs() { return 75; }

        /**
         * Heights of the three stacked floors, 7 blocks apart; each floor uses the matching colour
         * in LB.
         */
        static final int[] LY = {0, -7, -14};
        static final Block[] LB = {Blocks.CONCRETE.pick(DyeColor.LIME), Blocks.CONCRETE.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE)};
        /**
         * Triggered tiles keyed by packed x, y, z, mapped to the tick they vanish, or -1 once they
         * are air; entries are never removed, so a tile triggers only once.
         */
        final Map<Long, Integer> gone = new HashMap<>();     // key → expiry tick (-1 = already void)
        /**
         * Tick at which each player was knocked out; finish() ranks players by it.
         */
        final Map<UUID, Integer> outAt = new HashMap<>();
        /**
         * GRACE ticks pass before the floor reacts. A stepped tile vanishes GONE ticks later and
         * turns red when t reaches the expiry minus (GONE - WARN): stepped at t=100, it is orange
         * until 110, red until 122, then air.
         */
        static final int GRACE = 60, WARN = 10, GONE = 22;

        /**
         * Packs three 20-bit fields, each shifted by 512, that tick() decodes by shifting and
         * masking with 0xFFFFF; for example y=-7 is stored as 505.
         */
        static long key(int x, int y, int z) { return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512); }

        @Override void build() {
            for (int l = 0; l < 3; l++) st.fill(-10, LY[l], -10, 10, LY[l], 10, LB[l]);
            st.walls(-11, -14, -11, 11, 3, 11, Blocks.GLASS);
            balconyBuild();
        }
        @Override void place(ServerPlayer p, int i, int n) { tp(p, -7 + r.nextInt(15) + 0.5, 1, -7 + r.nextInt(15) + 0.5, 0); }

        /**
         * Lies below the lowest floor at -14, so only dropping out of the whole stack counts as
         * falling.
         */
        @Override int fallY() { return -20; }
        @Override void fell(ServerPlayer p) {
            // The first fall records the elimination tick and knocks the player out; a player
            // already out is just sent back to the balcony.
            if (!out.contains(p.getUUID())) { outAt.put(p.getUUID(), t); knockOut(p, "You fell off the bottom floor!"); }
            else balcony(p);
        }

        @Override void start() { for (ServerPlayer p : ps()) title(p, tx("READY...", ChatFormatting.YELLOW), tx("The floor starts falling in 3 seconds. Keep moving!", ChatFormatting.WHITE)); }

        @Override void tick() {
            if (t < GRACE) {
                // Countdown every 20 ticks: t=0 shows 3, t=20 shows 2, t=40 shows 1.
                if (t % 20 == 0) for (ServerPlayer p : ps()) { p.sendOverlayMessage(tx("Floor falls in " + (GRACE - t) / 20 + "...", ChatFormatting.GOLD)); Sfx.tick(p, 1f); }
                return;
            }
            if (t == GRACE) for (ServerPlayer p : ps()) { title(p, tx("KEEP MOVING!", ChatFormatting.GOLD), tx("", ChatFormatting.WHITE)); Sfx.ding(p, 1.5f); }

            for (ServerPlayer p : ps()) {
                if (out.contains(p.getUUID())) continue;
                int[] b = standing(p); if (b == null) continue;
                // Checks the 3 by 3 tiles around the standing block, so a player straddling a tile
                // edge triggers every tile under their feet.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    int x = b[0] + dx, z = b[2] + dz;
                    // Outside ±10 there is no floor.
                    if (Math.abs(x) > 10 || Math.abs(z) > 10) continue;
                    double ex = rx(p) - (x + 0.5), ez = rz(p) - (z + 0.5);
                    // A tile counts only if its centre is within 0.8 of the player on both axes,
                    // which is half a block plus about a player's 0.3 half-width.
                    if (Math.abs(ex) > 0.8 || Math.abs(ez) > 0.8) continue;     // must overlap the tile
                    long k = key(x, b[1], z);
                    // Tiles already counting down, and holes, are skipped so their timers are
                    // never reset.
                    if (gone.containsKey(k) || st.get(x, b[1], z).isAir()) continue;
                    gone.put(k, t + GONE);
                    st.set(x, b[1], z, Blocks.CONCRETE.pick(DyeColor.ORANGE));
                }
            }
            for (var it = gone.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (e.getValue() < 0) continue;
                long k = e.getKey(); int x = (int) ((k >> 40) & 0xFFFFF) - 512, y = (int) ((k >> 20) & 0xFFFFF) - 512, z = (int) (k & 0xFFFFF) - 512;
                // The exact equality makes the red step happen once; a tile skipped here stays
                // orange until it vanishes.
                if (t == e.getValue() - (GONE - WARN)) { st.set(x, y, z, Blocks.CONCRETE.pick(DyeColor.RED)); continue; }
                if (t < e.getValue()) continue;
                // The entry stays at -1 rather than being removed, so the hole is never processed
                // or triggered again.
                st.air(x, y, z); e.setValue(-1);
            }
            // survival points
            if (t % 20 == 0) for (ServerPlayer p : in()) add(p, 6);
            int alive = in().size();
            // Ends when nobody is left, or in a game of two or more when one survivor remains; a
            // solo player plays until they fall or time runs out.
            if (alive == 0 || (ps().size() >= 2 && alive <= 1)) done = true;
        }
        @Override void finish() {
            List<ServerPlayer> l = new ArrayList<>(ps());
            // Sorts by elimination tick, latest first, with players never knocked out treated as
            // Integer.MAX_VALUE so survivors lead; the stable sort keeps list order for ties.
            l.sort((a, b) -> Integer.compare(outAt.getOrDefault(b.getUUID(), Integer.MAX_VALUE), outAt.getOrDefault(a.getUUID(), Integer.MAX_VALUE)));
            int[] bonus = {150, 100, 60};
            for (int i = 0; i < Math.min(3, l.size()); i++)
                if (l.size() >= 2 || i == 0) add(l.get(i), bonus[i]);
            if (!l.isEmpty() && l.size() >= 2) { title(l.get(0), tx("LAST ONE STANDING!", ChatFormatting.GOLD), tx("+150", ChatFormatting.YELLOW)); Sfx.cheer(l.get(0)); }
        }
        @Override String hud(ServerPlayer p) { return out.contains(p.getUUID()) ? "OUT" : "Survive! (" + in().size() + " left)"; }
    }

    // =========================================================================
    //  LORONG GELINDING — 75 s. Logs roll toward you; jump (step-up) or pass the gap.
    //  Hit = pushed back 5 blocks. Reach the gold end = points.
    // =========================================================================
    static final class Logs extends MG {
        Logs() { super("lorong_gelinding", "Rolling Logs", "Reflex", Items.OAK_LOG); }
        @Override String goal() { return "Run down the hallway past the rolling logs."; }
        @Override String[] steps() { return new String[]{
                "Logs roll down the hallway toward you.",
                "Low log: JUMP over it. Tall log: run through the gap.",
                "Get hit = BONK, you are pushed 5 blocks back."}; }
        @Override String scoring() { return "Reach the gold floor first for the most points"; }
        @Override int secs() { return 75; }

        /**
         * One rolling row: z is its current position, h is its height (1 or 2), and gaps holds the
         * x values left open.
         */
        static final class Row { int z, h; Set<Integer> gaps = new HashSet<>(); }
        final List<Row> rows = new ArrayList<>();
        final List<UUID> fin = new ArrayList<>();
        /**
         * Tick until which a player cannot be hit again.
         */
        final Map<UUID, Integer> hitCd = new HashMap<>();
        /**
         * Ticks of the next row spawn and of the next step for all rows.
         */
        int nextSpawn, nextMove;
        /**
         * The log lies along x, across the hallway.
         */
        static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);

        @Override void build() {
            // Builds the floor from z -25 to 27: lime start zone at z <= -21, gold finish at z >=
            // 23, and alternating stripes between them; z & 1 also gives the right parity for
            // negative z.
            for (int z = -25; z <= 27; z++) for (int x = -5; x <= 5; x++)
                st.set(x, 0, z, z <= -21 ? Blocks.CONCRETE.pick(DyeColor.LIME)
                              : z >= 23 ? Blocks.GOLD_BLOCK
                              : ((z & 1) == 0 ? Blocks.STONE_BRICKS : Blocks.POLISHED_ANDESITE));
            st.fill(-6, 1, -25, -6, 4, 27, Blocks.STONE_BRICKS);
            st.fill(6, 1, -25, 6, 4, 27, Blocks.STONE_BRICKS);
            for (int z = -24; z <= 26; z += 5) { st.set(-6, 3, z, Blocks.SEA_LANTERN); st.set(6, 3, z, Blocks.SEA_LANTERN); }
            st.fill(-5, 1, -26, 5, 3, -26, Blocks.GLASS);                       // end walls
            st.fill(-5, 1, 28, 5, 3, 28, Blocks.GLASS);
            balconyBuild();
        }
        /**
         * Up to 9 players per line across x -4..4, over three lines z -24..-22, inside the start
         * zone.
         */
        @Override void place(ServerPlayer p, int i, int n) { tp(p, -4 + (i % 9) + 0.5, 1, -24 + ((i / 9) % 3) + 0.5, 0); }
        @Override void fell(ServerPlayer p) { place(p, ps().indexOf(p), ps().size()); }

        /**
         * Places or clears logs in every non-gap column from y=1 up to the row's height.
         */
        void draw(Row rw, boolean on) {
            for (int x = -5; x <= 5; x++) if (!rw.gaps.contains(x)) for (int y = 1; y <= rw.h; y++)
                if (on) st.set(x, y, rw.z, LOG); else st.air(x, y, rw.z);
        }

        @Override void tick() {
            // Rows step one block every 5 ticks, and every 4 from t=500.
            int moveEvery = t < 500 ? 5 : 4;
            if (t >= nextSpawn) {
                // The spawn interval has a floor of 22 ticks: 36 at t=0, 26 at t=500, 22 from
                // t=700.
                nextSpawn = t + Math.max(22, 36 - t / 50);
                // New rows appear at z=21, just short of the gold floor; one in three is tall.
                Row rw = new Row(); rw.z = 21; rw.h = r.nextInt(3) == 0 ? 2 : 1;
                // Tall rows get 2 gaps of two blocks each (gx and gx+1, clamped to 5, so gx=5
                // gives a single block); low rows get 0 or 1 single-block gap, and gaps may
                // overlap.
                int ng = rw.h == 2 ? 2 : r.nextInt(2);
                for (int g = 0; g < ng; g++) { int gx = -5 + r.nextInt(11); rw.gaps.add(gx); if (rw.h == 2) rw.gaps.add(Math.min(5, gx + 1)); }
                rows.add(rw); draw(rw, true);
            }
            if (t >= nextMove) {
                nextMove = t + moveEvery;
                for (var it = rows.iterator(); it.hasNext(); ) {
                    // The row is erased before z moves so its old blocks do not stay behind; once
                    // it passes z=-20 it is dropped without being drawn, so logs never enter the
                    // start zone.
                    Row rw = it.next(); draw(rw, false); rw.z--;
                    if (rw.z < -20) { it.remove(); continue; }
                    draw(rw, true);
                }
                // The rolling sound plays only on move ticks that are also multiples of 12.
                for (ServerPlayer o : ps()) if (t % 12 == 0) Sfx.play(o, SoundEvents.ARMADILLO_ROLL, 0.4f, 0.7f);
            }
            for (ServerPlayer p : ps()) {
                UUID u = p.getUUID(); if (fin.contains(u)) continue;
                // Reaching the gold floor (z >= 23) records the finish rank and score once.
                if (rz(p) >= 23) { fin.add(u); setScore(p, raceScore(fin.size() - 1)); title(p, tx("FINISH #" + fin.size(), ChatFormatting.GOLD), tx("+" + sc(p), ChatFormatting.YELLOW)); Sfx.win(p); continue; }
                // The 15-tick cooldown stops one log from knocking the same player back several
                // times.
                if (t < hitCd.getOrDefault(u, 0)) continue;
                // Shrinks the player's box slightly so merely touching a log face does not count
                // as a hit.
                AABB bb = p.getBoundingBox().deflate(0.05);
                boolean hit = false;
                for (Row rw : rows) {
                    for (int x = -5; x <= 5 && !hit; x++) {
                        if (rw.gaps.contains(x)) continue;
                        for (int y = 1; y <= rw.h && !hit; y++) {
                            // Box of one full log block at its absolute position.
                            AABB b = new AABB(st.abs(x, y, rw.z));
                            if (bb.intersects(b)) hit = true;
                        }
                    }
                    if (hit) break;
                }
                if (hit) {
                    hitCd.put(u, t + 15);
                    // knockback 5 blocks (clamped to the hallway)
                    tp(p, rx(p), 1, Math.max(-24, rz(p) - 5), 0);
                    title(p, tx("BONK!", ChatFormatting.RED), tx("Hit by a log 😂", ChatFormatting.GRAY));
                    Sfx.fail(p); Sfx.laugh(ps());
                }
            }
            // Ends early once everyone has finished; the empty check stops an empty game from
            // ending at once.
            if (!ps().isEmpty() && fin.size() >= ps().size()) done = true;
        }
        @Override void finish() {
            // partial progress for non-finishers (0–200 by z)
            for (ServerPlayer p : ps()) {
                if (fin.contains(p.getUUID())) continue;
                // Progress runs from z=-24 (0) to z=23 (1); z=0 gives 24/47, about 0.51, so 102
                // points.
                double frac = Math.max(0, Math.min(1, (rz(p) + 24) / 47.0));
                setScore(p, (int) (frac * 200));
            }
        }
        @Override String hud(ServerPlayer p) { return fin.contains(p.getUUID()) ? "FINISH!" : "Distance: " + (int) Math.max(0, 23 - rz(p)) + "m"; }
    }

    // =========================================================================
    //  MATA ELANG — 85 s. Memorize the board, some cells change,
    //  click each cell that CHANGED. Rounds get harder.
    // =========================================================================
    static final class Spot extends MG {
        Spot() { super("mata_elang", "Eagle Eye", "Memory & precision", Items.ENDER_EYE); }
        @Override String goal() { return "Spot which squares on the board changed."; }
        @Override String[] steps() { return new String[]{
                "Memorize the colored squares on the white board (6 seconds).",
                "The board is covered, then shown again with 1-3 squares CHANGED.",
                "Right-click every square that changed. A wrong click = -10."}; }
        @Override String scoring() { return "Points for every square you find, the first finder gets a bonus · 4 rounds"; }
        @Override int secs() { return 85; }

        /**
         * Palette for board cells; index 3 is white, the blank background.
         */
        static final Block[] PAL = {Blocks.CONCRETE.pick(DyeColor.RED), Blocks.CONCRETE.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.BLUE), Blocks.CONCRETE.pick(DyeColor.WHITE), Blocks.CONCRETE.pick(DyeColor.LIME)};
        static final int W = 7, H = 5;            // board
        static final int BG = 3;                  // white = background
        /**
         * Palette index of each cell, row-major with W cells per row.
         */
        final int[] img = new int[W * H];
        /**
         * changed holds the cells altered this round, got the cells each player has found,
         * firstDone the cells someone has already found (the bonus is paid once per cell), and
         * lock the wrong-click cooldowns.
         */
        final Set<Integer> changed = new HashSet<>();
        final Map<UUID, Set<Integer>> got = new HashMap<>();
        final Set<Integer> firstDone = new HashSet<>();
        final Map<UUID, Integer> lock = new HashMap<>();
        /**
         * round starts at -1 so the first next() plays round 0; phase is 0 memorize, 1 covered, 2
         * answering and 3 reveal, each ending at tick until.
         */
        int round = -1, phase, until;

        // board sits flush against the back wall, facing the spawn
        @Override void build() {
            st.fill(-10, 0, -6, 10, 0, 7, Blocks.POLISHED_DEEPSLATE);
            lights(-10, -6, 10, 3, 0, 4);
            st.walls3(-11, 1, -7, 11, 2, 7, Blocks.GLASS);
            // The black wall stands at z=9 and the cells are drawn one block in front of it at
            // z=8.
            st.fill(-6, 0, 9, 6, 9, 9, Blocks.CONCRETE.pick(DyeColor.BLACK));   // board wall
            balconyBuild();
        }
        /**
         * Column i % 7 maps to x 3..-3 and row i / 7 to y 2..6; for example i=9 is column 2, row
         * 1, so x=1, y=3, and use() inverts this back to 9.
         */
        static int px(int i) { return 3 - (i % W); }      // mirrored: +x ↔ leftmost cell (faces players)
        static int py(int i) { return 2 + (i / W); }
        void draw() { for (int i = 0; i < img.length; i++) st.set(px(i), py(i), 8, PAL[img[i]]); }

        @Override void place(ServerPlayer p, int i, int n) { grid(p, i, 0.5, 1, -0.5, 12, 1.5); }
        @Override void start() { next(); }

        void next() {
            round++;
            if (round >= 4) { done = true; return; }
            Arrays.fill(img, BG);
            // Colours 8, 10, 12 and 14 cells in rounds 0-3; the loop draws random cells until that
            // many blank cells receive a non-white colour.
            int colored = 8 + round * 2;
            for (int n = 0; n < colored; ) { int i = r.nextInt(img.length); if (img[i] == BG) { int c; do { c = r.nextInt(PAL.length); } while (c == BG); img[i] = c; n++; } }
            // Blackens x -4..4, y 1..7, which frames the 7 by 5 board before it is drawn.
            st.fill(-4, 1, 8, 4, 7, 8, Blocks.CONCRETE.pick(DyeColor.BLACK));
            draw();
            // Clears the previous round's answers and gives 120 ticks to memorize.
            changed.clear(); got.clear(); firstDone.clear(); lock.clear(); phase = 0; until = t + 120;   // 6 s memorize
            for (ServerPlayer p : ps()) { title(p, tx("Round " + (round + 1) + "/4", ChatFormatting.GOLD), tx("Memorize the board!", ChatFormatting.WHITE)); Sfx.ding(p, 1.1f); }
        }

        @Override void tick() {
            // Phases 0, 1 and 3 just wait for their deadline; phase 2 is checked every tick so it
            // can end early.
            if (t < until && phase != 2) return;
            if (phase == 2) {       // answering
                boolean all = !ps().isEmpty();
                // Answering ends early only when every player has found all changed cells; a
                // player with no entry counts as having found none.
                for (ServerPlayer p : ps()) if (got.getOrDefault(p.getUUID(), Set.of()).size() < changed.size()) { all = false; break; }
                if (!all && t < until) return;
                // reveal answers
                for (int i : changed) st.set(px(i), py(i), 8, Blocks.GLOWSTONE);
                phase = 3; until = t + 40; return;
            }
            if (phase == 0) {       // cover + flip 1-3 cells
                // Greys out exactly the board area x -3..3, y 2..6 for 30 ticks.
                st.fill(-3, 2, 8, 3, 6, 8, Blocks.CONCRETE.pick(DyeColor.GRAY));
                phase = 1; until = t + 30; return;
            }
            if (phase == 1) {
                // One change in round 0, two in rounds 1-2 and three in round 3; the set makes the
                // chosen cells distinct.
                int k = round == 0 ? 1 : round < 3 ? 2 : 3;
                while (changed.size() < k) changed.add(r.nextInt(img.length));
                for (int i : changed) {          // any change — colored OR into/out of blank
                    // A coloured cell has a 1 in 3 chance to become blank, otherwise it takes a
                    // different non-white colour, and a blank cell always gains a colour, so every
                    // chosen cell really changes.
                    if (img[i] != BG && r.nextInt(3) == 0) { img[i] = BG; continue; }
                    int c; do { c = r.nextInt(PAL.length); } while (c == BG || c == img[i]); img[i] = c;
                }
                // Shows the changed board and gives 240 ticks to answer.
                draw(); phase = 2; until = t + 240;
                for (ServerPlayer p : ps()) { title(p, tx("What changed?", ChatFormatting.AQUA), tx(changed.size() + " changed", ChatFormatting.WHITE)); Sfx.tick(p, 1.4f); }
                return;
            }
            // phase 3 — next round
            next();
        }

        @Override void use(ServerPlayer p, int x, int y, int z) {
            // Accepts only clicks on board cells while answering.
            if (phase != 2 || z != 8 || x < -3 || x > 3 || y < 2 || y > 6) return;
            UUID u = p.getUUID();
            if (t < lock.getOrDefault(u, 0)) return;
            // Inverse of px and py: row (y - 2) times 7 plus column (3 - x).
            int i = (y - 2) * W + (3 - x);
            Set<Integer> mine = got.computeIfAbsent(u, k -> new HashSet<>());
            // Clicking a cell you already found is ignored, with no penalty.
            if (mine.contains(i)) return;
            if (changed.contains(i)) {
                mine.add(i);
                // firstDone.add returns true only for the first finder of a cell, who gets 85;
                // later finders get 60.
                int pts = 60 + (firstDone.add(i) ? 25 : 0);
                add(p, pts); fake(this, p, x, y, z, Blocks.SEA_LANTERN);
                p.sendOverlayMessage(tx("✔ Found " + mine.size() + "/" + changed.size() + " · +" + pts, ChatFormatting.GREEN));
                Sfx.good(p);
            } else {
                // A wrong cell costs 10 and locks the player out for 20 ticks (1 s).
                add(p, -10); lock.put(u, t + 20);
                p.sendOverlayMessage(tx("✖ That one did not change! -10", ChatFormatting.RED)); Sfx.buzz(p);
            }
        }
    }

    // =========================================================================
    //  STOP DETIK — 70 s. Target e.g. "10 s". After GO the count shows 1-3, then hides;
    //  right-click when you think the target is hit. Closer = more points.
    // =========================================================================
    static final class Stopwatch extends MG {
        Stopwatch() { super("stop_detik", "Stop the Clock", "Timing", Items.CLOCK); }
        @Override String goal() { return "Right-click the wall exactly when the target time is up."; }
        @Override String[] steps() { return new String[]{
                "A target time is shown, e.g. 10 seconds.",
                "After GO the timer shows 1, 2, 3… then hides. Count in your head!",
                "Right-click the wall exactly at the target second."}; }
        @Override String scoring() { return "The closer you are, the more points · 3 rounds"; }
        @Override int secs() { return 70; }

        /**
         * Target seconds for each round; the number of entries sets the number of rounds.
         */
        static final int[] TARGET = {10, 7, 13};
        /**
         * goT is the tick GO was shown; every click is timed from it.
         */
        int round = -1, phase, until, goT;
        /**
         * A player's absolute error in milliseconds; having an entry also means they already
         * clicked this round.
         */
        final Map<UUID, Integer> err = new HashMap<>();  // error ms

        @Override void build() {
            st.fill(-10, 0, -6, 10, 0, 8, Blocks.SMOOTH_QUARTZ);
            lights(-10, -6, 10, 3, 0, 4);
            st.walls3(-11, 1, -7, 11, 2, 8, Blocks.GLASS);
            wall(Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE));      // the big button wall
            balconyBuild();
        }
        /**
         * The clickable wall covers x -8..8, y 1..7 at z=9, the same area use() accepts.
         */
        void wall(Block b) { st.fill(-8, 1, 9, 8, 7, 9, b); }
        @Override void place(ServerPlayer p, int i, int n) { grid(p, i, 0.5, 1, -0.5, 12, 1.5); }
        @Override void start() { next(); }

        void next() {
            round++;
            if (round >= TARGET.length) { done = true; return; }
            // 50 ticks to get ready, shown on a grey wall.
            err.clear(); phase = 0; until = t + 50;
            wall(Blocks.CONCRETE.pick(DyeColor.GRAY));
            for (ServerPlayer p : ps()) { title(p, tx("Target: " + TARGET[round] + " seconds", ChatFormatting.GOLD), tx("Round " + (round + 1) + "/3 · get ready…", ChatFormatting.WHITE)); Sfx.ding(p, 1f); }
        }

        @Override void tick() {
            if (phase == 0) {
                if (t < until) return;
                // The wall turns blue at GO, and the timing starts from this tick.
                phase = 1; goT = t; wall(Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE));
                for (ServerPlayer p : ps()) { title(p, tx("GO!", ChatFormatting.GREEN), tx("count to " + TARGET[round], ChatFormatting.WHITE)); Sfx.ding(p, 1.6f); }
                return;
            }
            if (phase == 1) {
                int el = t - goT;
                // Shows 1, 2 and 3 at 20, 40 and 60 ticks after GO, then stops counting aloud.
                if (el > 0 && el % 20 == 0 && el <= 60) for (ServerPlayer p : ps()) { title(p, tx(String.valueOf(el / 20), ChatFormatting.AQUA), tx("", ChatFormatting.WHITE)); Sfx.tick(p, 1f); }
                if (el == 70) for (ServerPlayer p : ps()) { title(p, tx("???", ChatFormatting.DARK_GRAY), tx("keep counting…", ChatFormatting.GRAY)); }
                // The round closes when everyone has clicked or 5 s after the target passes; for
                // example a 10 s target closes after 300 ticks.
                if ((!ps().isEmpty() && err.size() >= ps().size()) || el > (TARGET[round] + 5) * 20) {
                    for (ServerPlayer p : ps()) if (!err.containsKey(p.getUUID())) {
                        title(p, tx("Too late!", ChatFormatting.RED), tx("0 points 😂", ChatFormatting.GRAY)); Sfx.huh(p);
                    }
                    UUID best = null;
                    // Picks the smallest error; on a tie, whichever entry the HashMap yields first
                    // wins.
                    for (var e : err.entrySet()) if (best == null || e.getValue() < err.get(best)) best = e.getKey();
                    if (best != null) {
                        // A closest player who is no longer online is shown as "?".
                        ServerPlayer bp = PartyGames.online(best);
                        String who = bp == null ? "?" : bp.getName().getString();
                        // Locale.ROOT keeps the decimal separator a dot.
                        msgAll(PartyGames.prefix().append(tx("⏱ Closest: " + who + " (off by " + String.format(Locale.ROOT, "%.2f", err.get(best) / 1000.0) + "s)", ChatFormatting.AQUA)));
                    }
                    phase = 2; until = t + 40;
                }
                return;
            }
            if (t >= until) next();
        }

        @Override void use(ServerPlayer p, int x, int y, int z) {
            if (phase != 1 || z != 9 || x < -8 || x > 8 || y < 1 || y > 7) return;
            UUID u = p.getUUID();
            if (err.containsKey(u)) return;
            // Ticks are converted at 50 ms each, so timing has 50 ms steps. For example, a click
            // 196 ticks after GO with a 10 s target gives ms=9800, e=200 and 170 - 33 = 137
            // points.
            int ms = (t - goT) * 50;
            int e = Math.abs(ms - TARGET[round] * 1000);
            err.put(u, e);
            // The score drops by 1 per 6 ms of error and reaches 0 at 1020 ms off.
            int pts = Math.max(0, 170 - e / 6);   // 0 pts beyond ~1 s off
            add(p, pts);
            // The lime mark is shown only to the player who clicked.
            fake(this, p, x, y, z, Blocks.CONCRETE.pick(DyeColor.LIME));
            title(p, tx(String.format(Locale.ROOT, "%.2f s", ms / 1000.0), pts > 120 ? ChatFormatting.GREEN : pts > 40 ? ChatFormatting.YELLOW : ChatFormatting.RED),
                     tx("off by " + String.format(Locale.ROOT, "%.2f", e / 1000.0) + "s · +" + pts, ChatFormatting.WHITE));
            if (pts > 150) Sfx.cheer(p); else if (pts < 40) { Sfx.fail(p); Sfx.laugh(ps()); } else Sfx.good(p);
        }
    }

    static final List<UUID> NONE = new ArrayList<>();
}
