/*
 * Builds a temporary glowing preview of a set of block positions and states by summoning
 * block_display entities through server commands. show replaces any earlier preview for the player
 * and splits the blocks into hull and interior. It then reduces them to boxes: exact merges at
 * growing sizes, then the hull alone, then coarse cells, and finally truncation. The resulting
 * summon commands go into a per-player queue that the end-of-tick handler registered by init
 * drains under one shared budget. clear drops that queue and kills the player's tagged entities,
 * and nothing queued runs until init has been called.
 */
package com.lanvanix.skills.blueprint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Ghost preview of a structure, built from glowing block_display entities.
 *
 * Blocks are merged into boxes until the count fits under {@link #MAX_GHOSTS}, and the
 * summon commands are queued and run at most {@link #SPAWN_PER_TICK} per server tick.
 */
final class Ghost {
    /**
     * Static-only holder; never instantiated.
     */
    private Ghost() {}

    /** Upper bound on display entities per ghost. */
    static final int MAX_GHOSTS = 12000;

    /** Commands run per server tick, so a big ghost spawns gradually. */
    static final int SPAWN_PER_TICK = 300;

    /** Per-session name so stale boxes from an earlier session can be swept. */
    private static final String SESSION = Long.toHexString(System.nanoTime() & 0xFFFFFFL);
    /**
     * Entities whose name starts with this prefix but ends with a different SESSION suffix are
     * discarded on load by the handler in init.
     */
    private static final String NAME_PREFIX = "zs_ghost_";

    /**
     * Each queued command keeps its own level, so the tick handler runs it in the dimension the
     * preview was shown in.
     */
    private record Pending(ServerLevel level, String command) {}
    /**
     * One command queue per player; show replaces it and clear removes it, so a new preview drops
     * the unsent commands of the old one.
     */
    private static final Map<UUID, ArrayDeque<Pending>> QUEUE = new HashMap<>();
    /**
     * Players who may have preview entities in the world; clear issues a kill only for players
     * listed here.
     */
    private static final java.util.Set<UUID> ACTIVE = new java.util.HashSet<>();
    /**
     * Captured on every end-of-tick so clear can fall back to the overworld when it gets no level;
     * stays null until the first tick after init.
     */
    private static MinecraftServer server;

    /** Glow colour of the ghost boxes. */
    private static final int GLOW = 8382719;

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            server = s;
            // The budget is shared across all players' queues, and HashMap iteration order decides
            // whose queue is drained first.
            int budget = SPAWN_PER_TICK;
            var it = QUEUE.entrySet().iterator();
            while (it.hasNext() && budget > 0) {
                var q = it.next().getValue();
                // budget-- > 0 tests before decrementing, so at most SPAWN_PER_TICK commands run
                // per tick; a 1000-box preview takes four ticks (300, 300, 300, 100).
                while (!q.isEmpty() && budget-- > 0) {
                    var cmd = q.poll();
                    run(cmd.level(), cmd.command());
                }
                // Drained queues are removed through the iterator so the map can change during
                // iteration; a partly drained queue waits for the next tick.
                if (q.isEmpty()) it.remove();
            }
        });
        // Discard ghost entities left over from a previous session.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Only block_display entities are checked, by registry path, so other entity types
            // with a matching name are left alone.
            if (!"block_display".equals(
                    BuiltInRegistries.ENTITY_TYPE
                            .getKey(entity.getType()).getPath())) return;
            if (entity.getCustomName() == null) return;
            String n = entity.getCustomName().getString();
            // Names from the current SESSION survive, and named displays without the prefix are
            // untouched.
            if (n.startsWith(NAME_PREFIX) && !n.equals(NAME_PREFIX + SESSION)) entity.discard();
        });
    }

    /**
     * Per-player tag from the first eight characters of the UUID string; the kill in clear selects
     * entities by it.
     */
    private static String tag(UUID player) {
        return "zsg_" + player.toString().substring(0, 8);
    }

    /**
     * Runs as the server's own command source moved to the given level, with command feedback
     * suppressed.
     */
    private static void run(ServerLevel level, String command) {
        MinecraftServer s = level.getServer();
        s.getCommands().performPrefixedCommand(
                s.createCommandSourceStack().withLevel(level).withSuppressedOutput(), command);
    }

    /**
     * positions and states are parallel lists: states.get(i) belongs to positions.get(i); a
     * duplicate position keeps its last state.
     */
    static void show(UUID player, ServerLevel level, List<BlockPos> positions, List<BlockState> states) {
        // Clearing first drops the old queue and kills the existing preview before the new one is
        // queued.
        clear(player, level);

        // Keyed by packed BlockPos longs, so the neighbour tests below are hash lookups.
        Map<Long, BlockState> all = new HashMap<>();
        for (int i = 0; i < positions.size(); i++)
            all.put(positions.get(i).asLong(), states.get(i));
        // Split into hull blocks (at least one missing neighbour) and interior blocks.
        Map<Long, BlockState> shown = new HashMap<>();
        Map<Long, BlockState> inside = new HashMap<>();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos p = positions.get(i);
            // A block is hull if any of its six face neighbours is missing; a solid 3x3x3 cube
            // gives 26 hull blocks and 1 interior block.
            boolean outer = !all.containsKey(p.above().asLong())
                    || !all.containsKey(p.below().asLong()) || !all.containsKey(p.north().asLong())
                    || !all.containsKey(p.south().asLong()) || !all.containsKey(p.east().asLong())
                    || !all.containsKey(p.west().asLong());
            (outer ? shown : inside).put(p.asLong(), states.get(i));
        }
        // Try the full set first; the hull alone is kept as a fallback.
        Map<Long, BlockState> outerOnly = new HashMap<>(shown);
        // shown now holds every block, while outerOnly still holds only the hull for the fallback.
        shown.putAll(inside);

        List<int[]> boxes = null;
        // Prefer exact boxes: grow the merge size until the fill fits the budget.
        for (int max : new int[]{1, 3, 6, 12, 32, 64}) {
            // max 1 yields one box per block; the first max whose result fits wins, so boxes stay
            // as fine as the budget allows.
            boxes = merge(level, shown, max);
            if (boxes.size() <= MAX_GHOSTS) break;
        }
        // Still too many: drop the interior and retry with the hull alone.
        if (boxes.size() > MAX_GHOSTS && !inside.isEmpty()) {
            // The !inside.isEmpty() check skips this retry when it would only repeat the same
            // input.
            shown = outerOnly;
            for (int max : new int[]{1, 3, 6, 12, 32, 64}) {
                boxes = merge(level, shown, max);
                if (boxes.size() <= MAX_GHOSTS) break;
            }
        }
        // Last resort: coarse downsampling into cells showing their dominant material,
        // keeping only cells on the hull; truncate if even that does not fit.
        Map<Long, BlockState> boxState = new HashMap<>();
        // boxState is filled only in this branch; for merged boxes it stays empty and states come
        // from shown by box corner.
        if (boxes.size() > MAX_GHOSTS) {
            // Cell size grows until the hull cells fit; boxState is cleared each attempt so it
            // holds only the states of the last result.
            for (int c : new int[]{2, 3, 4, 5, 6, 8, 10, 12, 16, 24, 32}) {
                boxState.clear();
                boxes = coarse(level, shown, c, boxState);
                if (boxes.size() <= MAX_GHOSTS) break;
            }
            // Truncation keeps the first MAX_GHOSTS boxes in coarse's bottom-up order, so the
            // highest boxes are the ones left out.
            if (boxes.size() > MAX_GHOSTS)
                boxes = new ArrayList<>(boxes.subList(0, MAX_GHOSTS));
        }

        ArrayDeque<Pending> q = new ArrayDeque<>();
        String tag = tag(player);
        for (int[] b : boxes) {
            // The corner is the lookup key: for merged boxes it is a real block in shown, for
            // coarse boxes a cell corner recorded in boxState.
            long ck = BlockPos.asLong(b[0], b[1], b[2]);
            BlockState st = boxState.containsKey(ck) ? boxState.get(ck) : shown.get(ck);
            // Shrink slightly and offset by half the margin to avoid z-fighting with real blocks.
            final float s = 0.004f;
            float sx = b[3] - s, sy = b[4] - s, sz = b[5] - s;
            // The name drives the load-time sweep of other sessions, and the per-player tag drives
            // the kill in clear.
            q.add(new Pending(level, "summon minecraft:block_display "
                    + b[0] + ".0 " + b[1] + " " + b[2] + ".0"
                    + " {block_state:" + snbt(st)
                    + ",CustomName:\"" + NAME_PREFIX + SESSION + "\",Tags:[\"zs_ghost\",\"" + tag + "\"]"
                    + ",Glowing:1b,glow_color_override:" + GLOW
                    + ",transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f]"
                    + ",translation:[0.002f,0.002f,0.002f],scale:[" + sx + "f," + sy + "f," + sz + "f]}"
                    + ",brightness:{sky:15,block:15},view_range:4f}"));
        }
        // clear already removed any previous queue, so the tick handler starts sending these
        // commands at the next end of tick.
        QUEUE.put(player, q);
        ACTIVE.add(player);
    }

    /**
     * Greedy exact merge: in bottom-up order, grows each box of one full-cube state
     * along x, then z, then y, up to {@code max} per side. Blocks that are not full
     * cubes (or any block when {@code max} is 1) stay single. Returns boxes as
     * {@code [x, y, z, w, h, d]}.
     */
    private static List<int[]> merge(ServerLevel level, Map<Long, BlockState> blocks, int max) {
        // Sorting by y, then z, then x makes each unused block reached the lowest, front-most,
        // left-most corner of the box it starts.
        List<BlockPos> sorted = new ArrayList<>(blocks.size());
        for (long p : blocks.keySet()) sorted.add(BlockPos.of(p));
        sorted.sort((a, b) -> a.getY() != b.getY() ? Integer.compare(a.getY(), b.getY())
                : a.getZ() != b.getZ() ? Integer.compare(a.getZ(), b.getZ())
                : Integer.compare(a.getX(), b.getX()));

        // Covered blocks are marked here so each block ends up in exactly one box.
        Set<Long> used = new HashSet<>();
        // Cache of whether a state's collision shape is a full block.
        Map<BlockState, Boolean> full = new HashMap<>();
        List<int[]> out = new ArrayList<>();
        for (BlockPos p : sorted) {
            long key = p.asLong();
            // add returns false for a block already covered by an earlier box, which is then
            // skipped.
            if (!used.add(key)) continue;
            BlockState st = blocks.get(key);
            int x = p.getX(), y = p.getY(), z = p.getZ();
            // Non-full blocks get their own box so a stretched box never covers empty space.
            boolean cube = max > 1 && full.computeIfAbsent(st,
                    s -> s.isCollisionShapeFullBlock(level, p));
            // The full-block answer is cached per state from the first position seen with it, and
            // later positions of that state reuse it.
            if (!cube) {
                out.add(new int[]{x, y, z, 1, 1, 1});
                continue;
            }

            // Width grows along +x while the next block has the same state and is not yet covered.
            int w = 1;
            while (w < max && free(blocks, used, st, x + w, y, z)) w++;

            int d = 1;
            // Depth grows along +z only while the whole row of width w at the new z matches; the
            // labelled break stops at the first gap.
            grow:
            while (d < max) {
                for (int i = 0; i < w; i++)
                    if (!free(blocks, used, st, x + i, y, z + d)) break grow;
                d++;
            }

            // Height grows along +y only while a full w-by-d layer matches; a 4-wide, 2-high,
            // 3-deep region of one full-cube state with max 6 gives w=4, d=3, h=2.
            int h = 1;
            rows:
            while (h < max) {
                for (int k = 0; k < d; k++)
                    for (int i = 0; i < w; i++)
                        if (!free(blocks, used, st, x + i, y + h, z + k)) break rows;
                h++;
            }

            for (int j = 0; j < h; j++)
                for (int k = 0; k < d; k++)
                    for (int i = 0; i < w; i++)
                        used.add(BlockPos.asLong(x + i, y + j, z + k));
            // Corner x, y, z, then sizes along x, y, z.
            out.add(new int[]{x, y, z, w, h, d});
        }
        return out;
    }

    /**
     * Downsamples to cells of {@code c} blocks per side:
     * <ul>
     *   <li>each cell shows its dominant material, where full cubes count three
     *       times as much as other blocks;</li>
     *   <li>only cells with at least one empty neighbouring cell are kept;</li>
     *   <li>kept cells of the same material are joined into runs along x.</li>
     * </ul>
     * The state of each box is written to {@code stateOut}, keyed by its corner.
     */
    private static List<int[]> coarse(
            ServerLevel level, Map<Long, BlockState> blocks, int c, Map<Long, BlockState> stateOut) {
        // Each cell collects a weight per state; floorDiv maps negative coordinates correctly, so
        // x=-1 with c=4 lands in cell -1, not 0.
        Map<Long, Map<BlockState, Integer>> cells = new HashMap<>();
        Map<BlockState, Boolean> full = new HashMap<>();
        for (var e : blocks.entrySet()) {
            BlockPos p = BlockPos.of(e.getKey());
            long ck = BlockPos.asLong(
                    Math.floorDiv(p.getX(), c), Math.floorDiv(p.getY(), c), Math.floorDiv(p.getZ(), c));
            BlockState st = e.getValue();
            // Two full-cube blocks of one state score 6 and beat five non-full blocks of another
            // state, which score 5.
            int w = full.computeIfAbsent(st, s -> s.isCollisionShapeFullBlock(level, p)) ? 3 : 1;
            cells.computeIfAbsent(ck, k -> new HashMap<>()).merge(st, w, Integer::sum);
        }
        // The material with the highest weight in each cell is the one the cell shows.
        Map<Long, BlockState> best = new HashMap<>();
        // get() cannot fail, because every cell map received at least one entry when it was
        // created.
        for (var e : cells.entrySet())
            best.put(e.getKey(), e.getValue().entrySet().stream()
                    .max(Map.Entry.comparingByValue()).get().getKey());
        // Keep only cells on the hull at cell resolution.
        List<BlockPos> sorted = new ArrayList<>();
        // The same six-neighbour hull test as in show, applied to cells instead of blocks.
        for (long k : best.keySet()) {
            BlockPos q = BlockPos.of(k);
            boolean outer = !best.containsKey(q.above().asLong())
                    || !best.containsKey(q.below().asLong()) || !best.containsKey(q.north().asLong())
                    || !best.containsKey(q.south().asLong()) || !best.containsKey(q.east().asLong())
                    || !best.containsKey(q.west().asLong());
            if (outer) sorted.add(q);
        }
        // Same bottom-up order as the fine pass.
        sorted.sort((a, b) -> a.getY() != b.getY() ? Integer.compare(a.getY(), b.getY())
                : a.getZ() != b.getZ() ? Integer.compare(a.getZ(), b.getZ())
                : Integer.compare(a.getX(), b.getX()));
        // Set of kept cells, so a run can stop at interior or empty cells.
        Set<Long> outerSet = new HashSet<>();
        for (BlockPos q : sorted) outerSet.add(q.asLong());
        // Join runs along x of kept cells with the same material.
        Set<Long> used = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        for (BlockPos q : sorted) {
            if (!used.add(q.asLong())) continue;
            BlockState st = best.get(q.asLong());
            int len = 1;
            while (true) {
                long n = BlockPos.asLong(q.getX() + len, q.getY(), q.getZ());
                // A run extends along +x through kept, unused cells with the same dominant state
                // and stops at the first that differs.
                if (!outerSet.contains(n) || used.contains(n) || !st.equals(best.get(n))) break;
                used.add(n);
                len++;
            }
            // Cell coordinates scale back to blocks: a run of 3 cells from cell (2,0,-1) with c=4
            // becomes box [8,0,-4,12,4,4].
            int[] box = {q.getX() * c, q.getY() * c, q.getZ() * c, len * c, c, c};
            // Stored by corner because the corner block may be absent from the source map that
            // show would otherwise query.
            stateOut.put(BlockPos.asLong(box[0], box[1], box[2]), st);
            out.add(box);
        }
        return out;
    }

    /**
     * Absent positions give false, since st.equals(null) is false, so boxes never grow into empty
     * space.
     */
    private static boolean free(Map<Long, BlockState> blocks, Set<Long> used, BlockState st, int x, int y, int z) {
        long k = BlockPos.asLong(x, y, z);
        return st.equals(blocks.get(k)) && !used.contains(k);
    }

    /**
     * The queue is removed first, so unsent commands are dropped even when no entity has been
     * summoned yet.
     */
    static void clear(UUID player, ServerLevel level) {
        QUEUE.remove(player);
        // Players with no preview are skipped and no kill command runs.
        if (!ACTIVE.remove(player)) return;
        // Falls back to the overworld captured by the tick handler; with neither available, the
        // player leaves ACTIVE but no kill runs.
        ServerLevel l = level != null ? level : (server != null ? server.overworld() : null);
        if (l != null) run(l, "kill @e[type=minecraft:block_display,tag=" + tag(player) + "]");
    }

    /**
     * Builds the block-state compound a block_display reads, such as
     * {Name:"minecraft:oak_stairs",Properties:{facing:"north",half:"bottom"}}; a block without
     * properties gives only the Name.
     */
    private static String snbt(BlockState st) {
        StringBuilder sb = new StringBuilder("{Name:\"")
                .append(BuiltInRegistries.BLOCK.getKey(st.getBlock())).append('"');
        boolean first = true;
        for (var prop : st.getProperties()) {
            sb.append(first ? ",Properties:{" : ",");
            first = false;
            sb.append(prop.getName()).append(":\"").append(value(st, prop)).append('"');
        }
        if (!first) sb.append('}');
        return sb.append('}').toString();
    }

    /**
     * The type parameter ties getValue's result to the property, so Property.getName accepts it
     * without an unchecked cast.
     */
    private static <T extends Comparable<T>> String value(BlockState st, Property<T> prop) {
        return prop.getName(st.getValue(prop));
    }
}
