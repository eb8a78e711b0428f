/*
 * Registers the /spawn, /setspawn, /rtp (with its gamemaster-only range subcommand) and /randomtp
 * commands, plus join and respawn hooks that send players to the basecamp. The basecamp position
 * and the rtp range and cooldown live in the shared GachaStore.Settings. They persist only after
 * GachaStore.saveSettings is called. Each player's last rtp time lives in GachaStore.PlayerData.
 * An empty spawnDim means no basecamp is set. In that case spawn and rtp both fall back to the
 * overworld's vanilla respawn position.
 */
package com.lanvanix.skills.world;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.lanvanix.skills.gacha.GachaStore;

import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

/** Basecamp spawn (where fresh characters drop, /spawn returns, and players with
 *  no bed respawn) and /rtp: a random safe spot out in the world with its own
 *  cooldown. */
public final class Travel {
    private Travel() {}

    /**
     * One shared unseeded generator draws every rtp angle and radius, so repeated calls land in
     * different places.
     */
    private static final Random RNG = new Random();

    public static void init() {
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> {
            // The boolean from spawn is not passed on, so the command result is 1 even when the
            // stored dimension cannot be found.
            d.register(literal("spawn").executes(ctx -> {
                spawn(ctx.getSource().getPlayerOrException(), true);
                return 1;
            }));
            d.register(literal("setspawn")
                    .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                    .executes(ctx -> setSpawn(ctx.getSource())));
            d.register(literal("rtp").executes(ctx -> {
                rtp(ctx.getSource().getPlayerOrException());
                return 1;
            }).then(literal("range")
                    .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                    .then(argument("min", IntegerArgumentType.integer(100, 100000))
                    .then(argument("max", IntegerArgumentType.integer(200, 200000))
                    .then(argument("cooldownSeconds", IntegerArgumentType.integer(0, 86_400))
                    .executes(ctx -> {
                // Brigadier has already clamped the arguments, so only the min/max relation needs
                // fixing here.
                GachaStore.Settings s = GachaStore.settings();
                s.rtpMin = IntegerArgumentType.getInteger(ctx, "min");
                // Max is forced to at least min + 100. For example, min 5000 with max 300 stores
                // max 5100.
                s.rtpMax = Math.max(s.rtpMin + 100, IntegerArgumentType.getInteger(ctx, "max"));
                // A cooldown of 0 makes rtpWait compute a non-positive remainder, so every call is
                // ready.
                s.rtpCooldown = IntegerArgumentType.getInteger(ctx, "cooldownSeconds");
                GachaStore.saveSettings();
                ctx.getSource().sendSuccess(() -> Component.literal("/rtp: " + s.rtpMin + " - "
                        + s.rtpMax + " blocks, every " + s.rtpCooldown + " s"), false);
                return 1;
            }))))));
            d.register(literal("randomtp").executes(ctx -> {
                rtp(ctx.getSource().getPlayerOrException());
                return 1;
            }));
        });

        // Fresh characters drop at the basecamp.
        ServerPlayerEvents.JOIN.register(p -> {
            if (!hasSpawn()) return;
            // PLAY_TIME counts ticks, so under 100 ticks (about five seconds) is treated as a
            // brand-new character.
            int played = p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
            if (played < 100) {
                spawn(p, false);
                p.sendSystemMessage(Component.literal(
                        "\u2726 Welcome to Evanthe! This is the Guild basecamp. Talk to the Guild "
                        + "NPC for your Newcomer Pack, then /rtp to explore.")
                        .withStyle(ChatFormatting.GOLD));
            }
        });
        // Players who died without a bed respawn at the basecamp.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldP, p, alive) -> {
            // Only real deaths (alive false) with no respawn config such as a bed are redirected.
            // A set config keeps vanilla behaviour.
            if (!alive && hasSpawn() && p.getRespawnConfig() == null) {
                spawn(p, false);
            }
        });
    }

    public static boolean hasSpawn() {
        return !GachaStore.settings().spawnDim.isEmpty();
    }

    private static int setSpawn(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        GachaStore.Settings s = GachaStore.settings();
        // The dimension is stored as its identifier string so spawn can rebuild the key with
        // Identifier.parse.
        s.spawnDim = p.level().dimension().identifier().toString();
        s.spawnX = p.getX();
        s.spawnY = p.getY();
        s.spawnZ = p.getZ();
        s.spawnYaw = p.getYRot();
        GachaStore.saveSettings();
        // Also move the vanilla world spawn.
        try {
            // This stores the player's current dimension and block position in the overworld's
            // respawn data, with pitch 0. Any failure is swallowed, so the basecamp is still saved
            // and the message still sent.
            p.level().getServer().overworld().setRespawnData(LevelData.RespawnData.of(
                    p.level().dimension(), p.blockPosition(), p.getYRot(), 0f));
        } catch (Throwable ignored) {}
        // Passing true also broadcasts the change to other operators.
        src.sendSuccess(() -> Component.literal(
                "\u2726 Guild basecamp set here: new players start here, /spawn comes here, "
                + "and players without a bed respawn here.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Teleport to the basecamp (falls back to the world spawn). Returns success. */
    public static boolean spawn(ServerPlayer p, boolean say) {
        GachaStore.Settings s = GachaStore.settings();
        ServerLevel lvl; double x, y, z; float yaw;
        if (hasSpawn()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(s.spawnDim));
            // getLevel yields null when the stored dimension does not exist. The null check below
            // handles that.
            lvl = p.level().getServer().getLevel(key);
            x = s.spawnX; y = s.spawnY; z = s.spawnZ; yaw = s.spawnYaw;
        } else {
            lvl = p.level().getServer().overworld();
            BlockPos bp = lvl.getRespawnData().pos();
            // The fallback centres the player on the block and takes the heightmap height so they
            // land on the surface. The player's current facing is kept.
            x = bp.getX() + 0.5; z = bp.getZ() + 0.5;
            y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.getX(), bp.getZ());
            yaw = p.getYRot();
        }
        // Null can only come from the stored-dimension branch.
        if (lvl == null) return false;
        // An empty relative set makes the coordinates absolute. Resetting fallDistance stops fall
        // damage built up before the teleport from applying on landing.
        p.teleportTo(lvl, x, y, z, Set.of(), yaw, 0f, true);
        p.fallDistance = 0;
        lvl.playSound(null, x, y, z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 1.4f);
        if (say) p.sendOverlayMessage(Component.literal("\u2302 Guild basecamp").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Remaining /rtp cooldown in seconds (0 = ready). */
    public static int rtpWait(ServerPlayer p) {
        // Gamemasters never wait, matching rtp, which never stamps their cooldown.
        if (p.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return 0;
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // rtpLast is in milliseconds, so the cooldown seconds are scaled by 1000. Adding 999
        // rounds up: 1500 ms left reports 2 s.
        long left = d.rtpLast + GachaStore.settings().rtpCooldown * 1000L - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** Random safe surface spot within the configured range of the basecamp.
     *  Returns success. */
    public static boolean rtp(ServerPlayer p) {
        {
            int wait = rtpWait(p);
            if (wait > 0) {
                // Waits of a minute or more split into minutes and seconds. For example, 125
                // becomes "2m 5s".
                p.sendSystemMessage(Component.literal("You can explore again in "
                        + (wait >= 60 ? (wait / 60) + "m " + (wait % 60) + "s" : wait + "s") + ".")
                        .withStyle(ChatFormatting.GRAY));
                return false;
            }
        }
        // Random teleports always target the overworld, whatever dimension the player is in.
        ServerLevel lvl = p.level().getServer().overworld();
        GachaStore.Settings s = GachaStore.settings();
        double cx, cz;
        // The basecamp is the centre only when it is in the overworld. Otherwise the ring is
        // centred on the vanilla respawn position.
        if (hasSpawn() && s.spawnDim.equals(lvl.dimension().identifier().toString())) {
            cx = s.spawnX; cz = s.spawnZ;
        } else {
            BlockPos bp = lvl.getRespawnData().pos();
            cx = bp.getX(); cz = bp.getZ();
        }
        // This keeps a 64-block margin inside the border. A border of size 10000 allows up to 4936
        // blocks from its centre on each axis.
        double border = lvl.getWorldBorder().getSize() / 2 - 64;
        for (int tries = 0; tries < 16; tries++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // The radius is uniform between rtpMin and rtpMax. For example, min 1000 and max 3000
            // gives 1000 to 3000. Math.max keeps the spread at least 1.
            double r = s.rtpMin + RNG.nextDouble() * Math.max(1, s.rtpMax - s.rtpMin);
            // Flooring turns the point into block coordinates, including negative ones.
            int x = (int) Math.floor(cx + Math.cos(a) * r);
            int z = (int) Math.floor(cz + Math.sin(a) * r);
            if (Math.abs(x - lvl.getWorldBorder().getCenterX()) > border
                    || Math.abs(z - lvl.getWorldBorder().getCenterZ()) > border) continue;
            // x >> 4 selects the chunk. Fetching it through the level makes the heightmap usable
            // for a chunk that was not yet loaded.
            ChunkAccess chunk = lvl.getChunk(x >> 4, z >> 4);
            // The heightmap gives the top non-leaf blocking block, so +1 is the feet position. x &
            // 15 is the column within the chunk.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            // A column with nothing in it reports the bottom of the world, so such void spots are
            // skipped.
            if (y <= lvl.getMinY() + 1) continue;
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState g = lvl.getBlockState(ground);
            // The block stood on must be dry, not leaves or a hazard, and have a sturdy top face.
            if (!g.getFluidState().isEmpty() || g.is(BlockTags.LEAVES) || g.is(Blocks.MAGMA_BLOCK)
                    || g.is(Blocks.CACTUS) || g.is(Blocks.POWDER_SNOW)
                    || !g.isFaceSturdy(lvl, ground, Direction.UP)) continue;
            // The feet and head blocks must have no collision shape, and the feet block must hold
            // no fluid.
            if (!lvl.getBlockState(ground.above()).getCollisionShape(lvl, ground.above()).isEmpty()
                    || !lvl.getBlockState(ground.above(2)).getCollisionShape(lvl, ground.above(2)).isEmpty()
                    || !lvl.getBlockState(ground.above()).getFluidState().isEmpty()) continue;
            // The cooldown is stamped only on a successful pick and saved right away for that
            // player.
            if (!p.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                GachaStore.get(p.getUUID()).rtpLast = System.currentTimeMillis();
                GachaStore.save(p.getUUID());
            }
            p.teleportTo(lvl, x + 0.5, y, z + 0.5, Set.of(), p.getYRot(), 0f, true);
            p.fallDistance = 0;
            lvl.playSound(null, x + 0.5, y, z + 0.5, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 0.7f, 0.9f);
            // The reported distance is measured from the ring centre, not from the player's old
            // position.
            int dist = (int) Math.round(Math.hypot(x - cx, z - cz));
            p.sendSystemMessage(Component.literal("\u27b6 Somewhere new: " + x + ", " + y + ", " + z
                    + "  (" + dist + " blocks from the basecamp, /spawn to go back)")
                    .withStyle(ChatFormatting.AQUA));
            return true;
        }
        // All 16 attempts were rejected. No cooldown was stamped, so the player can retry
        // immediately.
        p.sendSystemMessage(Component.literal("Couldn't find a safe spot, try again.")
                .withStyle(ChatFormatting.GRAY));
        return false;
    }
}
