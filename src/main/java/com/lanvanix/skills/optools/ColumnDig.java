/*
 * Lets an operator toggle a mode in which breaking a block also clears a square pillar of blocks
 * above it. A command stores a per-player Mode in ON, the block-break callback turns each
 * qualifying break into a queued Job, and the end-of-tick handler drains that queue under fixed
 * removal and scan budgets. A Job that runs out of budget resumes next tick from its saved cursor,
 * and all this state is static and touched only from these server callbacks.
 */
package com.lanvanix.skills.optools;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@code /dig column [width] [height]} — break one block, the whole column
 * (capped at {@link #MAX_WIDTH} wide) above it goes too.
 * OP-only while toggled on; other players mine normally.
 */
public final class ColumnDig {
    private ColumnDig() {}

    /**
     * Width is the side of the square in blocks; height 0 means up to the level's top, any other
     * value how many rows above the broken block are cleared.
     */
    private record Mode(int width, int height) {}

    /**
     * Players who have the mode on, keyed by UUID; entries go on /dig off or on disconnect.
     */
    private static final Map<UUID, Mode> ON = new HashMap<>();

    /** Biggest column you can clear. */
    static final int MAX_WIDTH = 64;

    /** Blocks cleared per tick. */
    private static final int REMOVE_PER_TICK = 12000;
    /** Positions scanned per tick whether anything was there or not. */
    private static final int CHECK_PER_TICK = 150000;

    /** One pending clear: a square pillar, cleared bottom-up. */
    private static final class Job {
        final ServerLevel level;
        /**
         * x0..x1 and z0..z1 are inclusive world bounds, top is the last Y scanned, inclusive, and
         * bx, by, bz is the block the player broke.
         */
        final int x0, z0, x1, z1, top, bx, by, bz;
        /**
         * Scan cursor, kept between ticks so an unfinished job resumes where it stopped.
         */
        int x, y, z;
        Job(ServerLevel level, BlockPos broken, int lo, int hi, int top) {
            this.level = level;
            this.bx = broken.getX(); this.by = broken.getY(); this.bz = broken.getZ();
            this.x0 = bx + lo; this.x1 = bx + hi;
            this.z0 = bz + lo; this.z1 = bz + hi;
            this.top = top;
            // The scan starts at the broken block's own Y, so the bottom row of the square around
            // it is cleared too.
            this.x = x0; this.y = by; this.z = z0;
        }
    }

    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();

    private static boolean op(ServerPlayer p) {
        return p.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static void init() {
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return;
            Mode m = ON.get(sp.getUUID());
            // The operator check is repeated at break time, so a player who loses operator while
            // toggled on breaks blocks normally.
            if (m == null || !op(sp)) return;
            clear(sl, pos, m);
        });
        // The work runs as a per-tick budget so large columns are spread over several ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> work());
        // Dropping the entry here means the mode has to be turned on again after reconnecting.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> ON.remove(h.getPlayer().getUUID()));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            Predicate<CommandSourceStack> op = src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            dispatcher.register(Commands.literal("dig").requires(op)
                    .then(Commands.literal("column")
                            .executes(ctx -> on(ctx.getSource().getPlayerOrException(), 1, 0))
                            .then(Commands.argument("width", IntegerArgumentType.integer(1, MAX_WIDTH))
                                    .executes(ctx -> on(ctx.getSource().getPlayerOrException(),
                                            IntegerArgumentType.getInteger(ctx, "width"), 0))
                                    .then(Commands.argument("height", IntegerArgumentType.integer(1, 384))
                                            .executes(ctx -> on(ctx.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(ctx, "width"),
                                                    IntegerArgumentType.getInteger(ctx, "height"))))))
                    .then(Commands.literal("off").executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        ON.remove(p.getUUID());
                        p.sendSystemMessage(Component.literal("⛏ Column dig OFF").withStyle(ChatFormatting.GRAY));
                        return 1;
                    }))
                    .then(Commands.literal("status").executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        Mode m = ON.get(p.getUUID());
                        p.sendSystemMessage(Component.literal(m == null ? "⛏ Column dig is off"
                                : "⛏ Column dig ON · width " + m.width() + " · "
                                + (m.height() == 0 ? "up to the sky" : m.height() + " blocks up")).withStyle(ChatFormatting.AQUA));
                        return 1;
                    })));
        });
    }

    private static int on(ServerPlayer p, int width, int height) {
        width = Math.max(1, Math.min(MAX_WIDTH, width));
        ON.put(p.getUUID(), new Mode(width, height));
        p.sendSystemMessage(Component.literal("⛏ Column dig ON").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .append(Component.literal("  break a block = everything above it goes too ("
                        + width + "×" + width + ", " + (height == 0 ? "up to the sky" : height + " blocks up")
                        + "). Turn off: /dig off").withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    private static void clear(ServerLevel level, BlockPos pos, Mode m) {
        int lo = -(m.width() - 1) / 2;        // left-biased for even widths: /dig column 4 digs x-1..x+2
        // hi is width / 2, so width 5 gives lo -2 and hi 2, and width 1 gives 0 and 0, just the
        // broken column.
        int hi = m.width() / 2;
        // Height counts rows above the break: breaking at y 60 with height 3 sets top to 63, so
        // rows 60..63 are scanned, never past the level's max Y.
        int top = m.height() == 0 ? level.getMaxY() : Math.min(level.getMaxY(), pos.getY() + m.height());
        JOBS.add(new Job(level, pos, lo, hi, top));
    }

    private static void work() {
        // Both budgets are shared by all queued jobs in one tick, and checked counts every visited
        // position, including air and the skipped one, so a mostly empty pillar still stops at
        // CHECK_PER_TICK.
        int removed = 0, checked = 0;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // Jobs run in the order they were queued; when the inner loop stops on budget, this
        // condition fails too and the head job waits for the next tick.
        while (!JOBS.isEmpty() && removed < REMOVE_PER_TICK && checked < CHECK_PER_TICK) {
            Job j = JOBS.peek();
            // Scan x, then z, then y, within this tick's budget.
            while (j.y <= j.top && removed < REMOVE_PER_TICK && checked < CHECK_PER_TICK) {
                checked++;
                if (j.y == j.by && j.x == j.bx && j.z == j.bz) { advance(j); continue; } // already broken
                q.set(j.x, j.y, j.z);
                BlockState st = j.level.getBlockState(q);
                // Air, bedrock and barrier blocks are left in place, and only real removals count
                // against REMOVE_PER_TICK.
                if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.is(Blocks.BARRIER)) {
                    // Clients are told of the change, but the neighbour-update flag is left out,
                    // so neighbouring blocks are not notified of each removal.
                    j.level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    removed++;
                }
                advance(j);
            }
            // A job leaves the queue only after its last row; otherwise it stays at the head with
            // its cursor intact.
            if (j.y > j.top) JOBS.poll();
        }
    }

    private static void advance(Job j) {
        // Odometer step: x runs x0..x1, then wraps and bumps z; when z wraps past z1 the cursor
        // moves up one row, and a y beyond top ends the job.
        if (++j.x > j.x1) { j.x = j.x0; if (++j.z > j.z1) { j.z = j.z0; j.y++; } }
    }
}
