/*
 * Lets players sit on bottom stairs and slabs by riding a summoned item display that is placed,
 * mounted and removed entirely through server commands. A block click or /sit leads to sitOnBlock
 * or sit, which teleports the player, summons a uniquely tagged display and mounts them, recording
 * the seat in SEATS only if the mount took. Every server tick, tick walks SEATS and tears a seat
 * down once its player has left it, changed level or disconnected, or its block is gone or
 * unloaded; standUp then moves the player clear. Settings live in static fields that load fills
 * from a properties file, both at init and on /sit reload.
 */
package com.lanvanix.skills.social;

import com.lanvanix.skills.LanvanixSkills;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Sitting on stairs and slabs, implemented with vanilla item displays driven
 * by commands.
 *
 * Use a stair/slab (by default with an empty hand) to sit, or run /sit;
 * sneak to stand up. Seats disappear automatically when the player dismounts,
 * changes dimension, disconnects or the seat block is broken or unloaded. Only
 * bottom-half stairs and slabs are chairs, and only while the space above them
 * is free, so ceiling slabs and upside-down stairs remain normal blocks.
 */
public final class Seats {

    private Seats() {
    }

    /** Session id so leftover seats from a previous run are cleaned up on load. */
    private static final String SESSION = Long.toHexString(System.nanoTime() & 0xffffffL);
    /**
     * Prefix shared by all seat displays; the CustomName is NAME + SESSION for every seat of this
     * run, while the per-seat tag is NAME plus its own suffix, so isSeat matches both kinds.
     */
    private static final String NAME = "zs_seat_";

    // config (reloaded by /sit reload)
    private static boolean enabled = true;
    private static boolean stairs = true;
    private static boolean slabs = true;
    private static boolean emptyHand = true;
    private static boolean sitCommand = true;
    private static double yOffset = 0.0;
    private static double maxDistance = 4.0;

    /**
     * Tag selects this seat's display in kill and ride commands; pos is the block whose breaking
     * or unloading ends the seat; x, y, z are the seat coordinates standUp falls back to.
     */
    private record Seat(String tag, ServerLevel level, BlockPos pos, double x, double y, double z) {
    }

    /**
     * Keyed by player UUID, so a player holds at most one seat; sit removes any earlier one before
     * creating another.
     */
    private static final Map<UUID, Seat> SEATS = new HashMap<>();
    /** Ticks since sitting down, so a fresh seat isn't removed before the mount registers. */
    private static final Map<UUID, Integer> AGE = new HashMap<>();

    /**
     * Must run once at mod start-up; load comes first so the handlers below already see the file's
     * settings.
     */
    public static void init() {
        load();

        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Block use fires once per hand, so only the main hand is handled, which stops a
            // second sit attempt from the off hand.
            if (!(player instanceof ServerPlayer p) || !enabled || hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (p.isShiftKeyDown() || p.isPassenger() || p.isSpectator()) {
                return InteractionResult.PASS; // sneaking = let the block interact normally
            }
            if (emptyHand && !p.getMainHandItem().isEmpty()) {
                return InteractionResult.PASS; // so you can still place blocks on stairs
            }
            BlockPos pos = hit.getBlockPos();
            ServerLevel sl = (ServerLevel) level;
            BlockState st = sl.getBlockState(pos);
            if (!seatable(sl, pos, st)) {
                return InteractionResult.PASS;
            }
            // Compared squared against the block centre to skip a square root; with the default
            // 4.0 the limit is a squared distance of 16.
            if (p.position().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                    > maxDistance * maxDistance) {
                return InteractionResult.PASS;
            }
            // someone already sitting on that block
            if (taken(p, sl, pos)) {
                // SUCCESS still consumes the click, so the occupied stair is not also used or
                // built on.
                return InteractionResult.SUCCESS;
            }
            sitOnBlock(p, sl, pos, st);
            return InteractionResult.SUCCESS; // consume so the placement/use isn't applied
        });

        ServerTickEvents.END_SERVER_TICK.register(Seats::tick);

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Seat s = SEATS.remove(handler.getPlayer().getUUID());
            AGE.remove(handler.getPlayer().getUUID());
            if (s != null) {
                // The display is killed by its unique tag, leaving other players' seats untouched.
                run(s.level, "kill @e[tag=" + s.tag + "]");
            }
        });

        // Remove empty seat displays left behind by a previous run (they keep the old session id).
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Displays that survive a restart carry the old CustomName; only those with no
            // passengers are discarded, and current-run seats are kept by the equality test.
            if (entity.getCustomName() == null) {
                return;
            }
            String n = entity.getCustomName().getString();
            if (n.startsWith(NAME) && !n.equals(NAME + SESSION) && entity.getPassengers().isEmpty()) {
                entity.discard();
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("sit")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            if (!enabled || !sitCommand) {
                                p.sendSystemMessage(Component.literal("/sit is turned off on this server.")
                                        .withStyle(ChatFormatting.GRAY));
                                return 0;
                            }
                            if (p.isPassenger() || !p.onGround()) {
                                p.sendSystemMessage(Component.literal("Stand on the ground first.")
                                        .withStyle(ChatFormatting.GRAY));
                                return 0;
                            }
                            // The position taken is the block containing the player's feet, which
                            // is the slab or stair itself when standing on a bottom half at y +
                            // 0.5.
                            ServerLevel sl = p.level();
                            // the block at the player's feet (e.g. a slab or stair they stand on)
                            BlockPos below = p.blockPosition();
                            BlockState st = sl.getBlockState(below);
                            if (seatable(sl, below, st)) {
                                if (taken(p, sl, below)) return 0;
                                sitOnBlock(p, sl, below, st);
                            } else {
                                // Otherwise the seat is tied to the block beneath, so breaking
                                // that block later ends the sit in tick; this branch does not
                                // consult the occupancy scan the click handler uses.
                                sit(p, sl, p.blockPosition().below(),
                                        p.getX(), p.getY() + yOffset, p.getZ(), p.getYRot());
                            }
                            return 1;
                        })
                        .then(Commands.literal("reload")
                                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(ctx -> {
                                    load();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Lanvanix sit settings reloaded."), false);
                                    return 1;
                                }))));
    }

    /** True for a bottom-half stair or bottom slab with a free block above it. */
    private static boolean seatable(ServerLevel level, BlockPos pos, BlockState st) {
        // Stairs and slabs are tested separately, so either kind can be turned off in config on
        // its own; both require the bottom half.
        boolean ok = false;
        if (stairs && st.is(BlockTags.STAIRS) && st.hasProperty(StairBlock.HALF)
                && st.getValue(StairBlock.HALF) == Half.BOTTOM) {
            ok = true;
        }
        if (slabs && st.is(BlockTags.SLABS) && st.hasProperty(SlabBlock.TYPE)
                && st.getValue(SlabBlock.TYPE) == SlabType.BOTTOM) {
            ok = true;
        }
        if (!ok) {
            return false;
        }
        BlockPos up = pos.above();
        // An empty collision shape above counts as free, so grass or open air pass while a solid
        // block or a top slab there refuses the seat.
        return level.getBlockState(up).getCollisionShape(level, up).isEmpty();
    }

    /** True, after telling the player, when someone already sits on that block. */
    private static boolean taken(ServerPlayer p, ServerLevel level, BlockPos pos) {
        for (Seat s : SEATS.values()) {
            if (s.level == level && s.pos.equals(pos)) {
                p.sendSystemMessage(Component.literal("Someone is already sitting there.")
                        .withStyle(ChatFormatting.GRAY));
                return true;
            }
        }
        return false;
    }

    /** Sit on a specific stair/slab: on a stair, face its open side and sit a touch toward it. */
    private static void sitOnBlock(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState st) {
        // Centre of the block; for slabs this stays unchanged and the player keeps their own yaw.
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        float yaw = p.getYRot();
        if (st.hasProperty(StairBlock.FACING) && st.is(BlockTags.STAIRS)) {
            // facing points to the stair's back, so nudge toward the opposite side and look that way
            Direction front = st.getValue(StairBlock.FACING).getOpposite();
            // Example: a stair whose FACING is north has its front to the south, so z gains 0.12
            // and yaw becomes south's rotation, placing the player slightly toward the open side
            // looking out.
            x += front.getStepX() * 0.12;
            z += front.getStepZ() * 0.12;
            yaw = front.toYRot();
        }
        // seat at half a block height plus the configured offset
        sit(p, level, pos, x, pos.getY() + 0.5 + yOffset, z, yaw);
    }

    private static void sit(ServerPlayer p, ServerLevel level, BlockPos pos,
                            double x, double y, double z, float yaw) {
        // Any existing seat is killed first so a player never owns two displays.
        Seat old = SEATS.remove(p.getUUID());
        if (old != null) {
            run(old.level, "kill @e[tag=" + old.tag + "]");
        }
        // Each seat gets its own tag from the low bits of nanoTime, and all kill and ride commands
        // target that tag.
        String tag = NAME + Long.toHexString(System.nanoTime() & 0xfffffffL);
        String id = p.getUUID().toString();

        // The player is moved onto the seat spot before the display is summoned there; Locale.ROOT
        // keeps a dot as decimal separator, which the command parser requires.
        run(level, String.format(Locale.ROOT, "tp %s %.4f %.4f %.4f %.2f %.2f",
                id, x, y, z, yaw, p.getXRot()));
        // a tagged item display as the mount
        run(level, String.format(Locale.ROOT,
                "summon minecraft:item_display %.4f %.4f %.4f "
                        + "{CustomName:\"%s\",Tags:[\"zs_seat\",\"%s\"],Rotation:[%.2ff,0f]}",
                x, y, z, NAME + SESSION, tag, yaw));
        // limit=1 makes the selector resolve to a single display even if the tag were to match
        // more.
        run(level, "ride " + id + " mount @e[tag=" + tag + ",limit=1]");

        // Commands run at once, so the vehicle can be checked straight away; the seat is recorded
        // only when the ride actually succeeded, otherwise the orphan display is killed.
        if (p.getVehicle() != null && isSeat(p.getVehicle())) {
            SEATS.put(p.getUUID(), new Seat(tag, level, pos.immutable(), x, y, z));
            AGE.put(p.getUUID(), 0);
            p.sendOverlayMessage(Component.literal("\uD83E\uDE91 Sneak (Shift) to stand up.")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            run(level, "kill @e[tag=" + tag + "]");
        }
    }

    private static boolean isSeat(Entity e) {
        // Checks only the name prefix, so displays from earlier sessions count as seats too.
        return e.getCustomName() != null && e.getCustomName().getString().startsWith(NAME);
    }

    private static void tick(MinecraftServer server) {
        // Fast exit keeps the per-tick cost nil when nobody is sitting.
        if (SEATS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Seat>> it = SEATS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Seat> e = it.next();
            Seat s = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Counts ticks per seat: sit stores 0, so the first tick here yields 1; a player not
            // yet shown as riding is spared at ages 1 and 2 and is torn down from age 3.
            int age = AGE.merge(e.getKey(), 1, Integer::sum);

            // A missing player is treated as gone: the display is killed and the entry dropped
            // through the iterator, which is the only way to remove while looping.
            if (p == null) {
                // disconnected
                run(s.level, "kill @e[tag=" + s.tag + "]");
                it.remove();
                continue;
            }
            boolean seated = p.getVehicle() != null && isSeat(p.getVehicle());
            // A level change, an unloaded chunk or a block with no collision shape all count as
            // the chair being gone.
            boolean blockGone = p.level() != s.level || !s.level.isLoaded(s.pos)
                    || free(s.level, s.pos);
            // Kept when seated on an intact block, or when not seated but still inside the grace
            // window; anything else falls through to cleanup.
            if ((seated && !blockGone) || (!seated && age < 3)) {
                continue; // still sitting, or the mount hasn't registered yet
            }
            // player dismounted, changed dimension, or the chair broke or unloaded
            if (seated) {
                // Still riding but the block is gone, so the player is dismounted before the
                // display is removed.
                run(s.level, "ride " + p.getUUID() + " dismount");
            }
            run(s.level, "kill @e[tag=" + s.tag + "]");
            // standUp runs while the seat data is still at hand, before the entry and its age are
            // dropped.
            standUp(p, s);
            it.remove();
            AGE.remove(e.getKey());
        }
    }

    private static void standUp(ServerPlayer p, Seat s) {
        // After a dimension change the seat coordinates belong to another level, so no teleport is
        // done.
        if (p.level() != s.level) {
            return;
        }
        ServerLevel level = s.level;
        BlockState st = level.getBlockState(s.pos);
        BlockPos target = null;
        if (st.is(BlockTags.STAIRS) && st.hasProperty(StairBlock.FACING)) {
            // For a stair, the preferred exit is the block in front of its open side, but only if
            // both that block and the one above are free for the player's body.
            BlockPos front = s.pos.relative(st.getValue(StairBlock.FACING).getOpposite());
            if (free(level, front) && free(level, front.above())) {
                target = front;
            }
        }
        double x;
        double y;
        double z;
        if (target != null) {
            x = target.getX() + 0.5;
            y = target.getY();
            z = target.getZ() + 0.5;
            BlockPos below = target.below();
            if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                y = target.getY();
            }
        } else {
            // aligned with the top of the block they were sitting on
            x = s.x;
            z = s.z;
            double top = level.getBlockState(s.pos).getCollisionShape(level, s.pos).isEmpty()
                    ? 0.0 : level.getBlockState(s.pos).getCollisionShape(level, s.pos).max(Direction.Axis.Y);
            y = s.pos.getY() + Math.max(top, 0.5) + 0.01;
        }
        run(level, String.format(Locale.ROOT, "tp %s %.4f %.4f %.4f", p.getUUID(), x, y, z));
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ---------- config ----------

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("ziellskills").resolve("sit.properties");
    }

    /**
     * A missing file leaves the Properties empty, so every setting drops to its default; an
     * unreadable file leaves the current settings and the file untouched. Otherwise the file is
     * rewritten with the values in effect, adding missing keys and normalising bad ones.
     */
    private static void load() {
        Path f = file();
        Properties p = new Properties();
        try {
            if (Files.exists(f)) {
                try (BufferedReader in = Files.newBufferedReader(f)) {
                    p.load(in);
                }
            }
        } catch (Exception e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: could not read {}: {}", f, e.toString());
            return;
        }
        enabled = bool(p, "enabled", true);
        stairs = bool(p, "stairs", true);
        slabs = bool(p, "slabs", true);
        emptyHand = bool(p, "needEmptyHand", true);
        sitCommand = bool(p, "sitCommand", true);
        yOffset = num(p, "seatHeightOffset", 0.0);
        maxDistance = num(p, "maxDistance", 4.0);
        try {
            Files.createDirectories(f.getParent());
            // Write failures are swallowed; the settings already loaded stay in effect.
            Files.writeString(f, String.join("\n",
                    "# Lanvanix Skills - sitting on stairs and slabs. Reload in game with /sit reload",
                    "enabled=" + enabled,
                    "# which blocks you can sit on (bottom half only)",
                    "stairs=" + stairs,
                    "slabs=" + slabs,
                    "# true = only with an empty hand, so placing blocks on stairs still works",
                    "needEmptyHand=" + emptyHand,
                    "# allow /sit to sit where you stand",
                    "sitCommand=" + sitCommand,
                    "# move the sitting player up (+) or down (-), in blocks, e.g. -0.1",
                    "seatHeightOffset=" + yOffset,
                    "# how far away you can click a seat",
                    "maxDistance=" + maxDistance,
                    ""));
        } catch (Exception ignored) {
        }
    }

    private static boolean bool(Properties p, String k, boolean d) {
        String v = p.getProperty(k);
        // A present key is true only for "true" in any case and with surrounding spaces trimmed;
        // any other text such as "yes" reads as false, not as the default.
        return v == null ? d : v.trim().equalsIgnoreCase("true");
    }

    private static double num(Properties p, String k, double d) {
        try {
            // A missing key parses the default's own text; unparsable text also falls back to the
            // default.
            return Double.parseDouble(p.getProperty(k, "" + d).trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /** Run a command silently at a level. */
    private static void run(ServerLevel level, String cmd) {
        var s = level.getServer();
        // Output is suppressed so players see no command feedback, and withLevel makes selectors
        // and coordinates resolve in the seat's level rather than the default one.
        s.getCommands().performPrefixedCommand(
                s.createCommandSourceStack().withLevel(level).withSuppressedOutput(), cmd);
    }
}
