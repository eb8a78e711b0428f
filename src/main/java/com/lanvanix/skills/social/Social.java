/*
 * Adds a piggyback ride between players and a self-service height command on a Fabric server. A
 * main-hand, empty-hand click on another player mounts the clicker onto that player through
 * reflection. A per-tick pass then keeps clients in sync and lets a carrier drop riders by holding
 * sneak. The /piggyback and /height commands read and write the same static per-player state as
 * those handlers. Every change to a carrier's passengers is followed by a passenger packet
 * broadcast to the carrier's level, so other clients see the ride start or end.
 */
package com.lanvanix.skills.social;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.lanvanix.skills.LanvanixSkills;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Lanvanix Skills - player social: give someone a piggyback ride with right-click, or shrink /
 * grow your own height.
 *
 * <p>Height uses the {@code scale} attribute. Piggyback only ever mounts a player onto another
 * player who is neither riding nor carrying anyone. The rider is mounted via reflected
 * {@code vehicle} + {@code addPassenger}.
 */
public final class Social {
    private Social() {}

    /**
     * Bounds for the numeric /height argument. Brigadier rejects values outside them before
     * setHeight runs, and the kid, normal and tall presets (0.6, 1.0, 1.2) all lie inside them.
     */
    static final double MIN_SCALE = 0.5;
    static final double MAX_SCALE = 1.3;

    /** Players who turned piggyback off, so nobody can ride them. */
    private static final Set<UUID> NO_RIDE = new HashSet<>();
    /** Sneak ticks accumulated while carrying someone, to dismount after a short hold. */
    private static final Map<UUID, Integer> SNEAK_TICKS = new HashMap<>();
    /** Each player's last-seen passenger count, to catch riders joining/leaving one cheap way. */
    private static final Map<UUID, Integer> LAST_PASSENGERS = new HashMap<>();

    /**
     * Must be called once at startup. It only registers the four hooks, and the static maps above
     * are shared by all of them.
     */
    public static void init() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Only the main-hand call is handled, and only when a player is clicked, so one click
            // is processed at most once and clicks on other entities keep their normal behaviour.
            if (hand != InteractionHand.MAIN_HAND || !(entity instanceof Player target)) {
                return InteractionResult.PASS;
            }
            // Empty hand only: holding anything keeps the normal interaction.
            if (!player.getMainHandItem().isEmpty()) {
                return InteractionResult.PASS;
            }
            // Only server-side players go on. On the server the clicked player is a ServerPlayer
            // too, which the cast below relies on.
            if (!(player instanceof ServerPlayer rider)) {
                return InteractionResult.PASS;
            }
            ServerPlayer carrier = (ServerPlayer) target;

            // A carrier listed in NO_RIDE refuses. SUCCESS still consumes the click, so it does
            // not fall through to other interactions.
            if (NO_RIDE.contains(carrier.getUUID())) {
                msg(rider, carrier.getName().getString() + " doesn't want to be ridden right now.",
                        ChatFormatting.GRAY);
                return InteractionResult.SUCCESS;
            }
            // Ordinary riders only - never chain onto a boat or another vehicle.
            if (rider.isPassenger() || carrier.isPassenger() || !carrier.getPassengers().isEmpty()) {
                return InteractionResult.SUCCESS;
            }
            // The sound and both messages follow only a successful mount. A reflective failure is
            // logged inside mount, and the click is still consumed.
            if (mount(rider, carrier)) {
                rider.level().playSound(null, carrier.blockPosition(), SoundEvents.ITEM_PICKUP,
                        SoundSource.PLAYERS, 0.7f, 1.4f);
                msg(rider, "\uD83D\uDC34 You're riding " + carrier.getName().getString()
                        + "! Sneak to get off.", ChatFormatting.LIGHT_PURPLE);
                msg(carrier, "\uD83D\uDC34 " + rider.getName().getString()
                        + " jumped on your back! Hold sneak to drop them.", ChatFormatting.LIGHT_PURPLE);
            }
            return InteractionResult.SUCCESS;
        });

        // Clean up on disconnect so a passenger/vehicle never gets stuck.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer p = handler.getPlayer();
            // Both directions are undone: a leaving carrier drops its riders, and a leaving rider
            // is taken off its carrier. Each change is broadcast so other clients drop the link.
            if (!p.getPassengers().isEmpty()) {
                p.ejectPassengers();
                sync(p);
            }
            Entity vehicle = p.getVehicle();
            if (vehicle instanceof ServerPlayer carrier) {
                p.stopRiding();
                sync(carrier);
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Broadcast a fresh passenger list whenever a player's passenger count changes.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                int now = p.getPassengers().size();
                // put returns the previous count. A player's first tick (null) sets a baseline
                // without broadcasting, and after that 0 to 1 on a mount or 1 to 0 on an eject
                // triggers a sync.
                Integer before = LAST_PASSENGERS.put(p.getUUID(), now);
                if (before != null && before != now) {
                    sync(p);
                }
            }

            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.getPassengers().isEmpty() && p.isShiftKeyDown()) {
                    // Holding sneak for 20 ticks drops the riders.
                    int t = SNEAK_TICKS.merge(p.getUUID(), 1, Integer::sum);
                    if (t >= 20) {
                        p.ejectPassengers();
                        sync(p);
                        SNEAK_TICKS.remove(p.getUUID());
                    }
                } else {
                    SNEAK_TICKS.remove(p.getUUID());
                }
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(Commands.literal("piggyback")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        msg(p, "\uD83D\uDC34 Right-click a player with an empty hand to ride them. Sneak to get off.",
                                ChatFormatting.LIGHT_PURPLE);
                        // A player absent from NO_RIDE is the default, which shows as CAN.
                        msg(p, "Others " + (NO_RIDE.contains(p.getUUID()) ? "CAN'T" : "CAN")
                                + " ride you.  /piggyback on | off", ChatFormatting.GRAY);
                        return 1;
                    })
                    .then(Commands.literal("on").executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        NO_RIDE.remove(p.getUUID());
                        msg(p, "\uD83D\uDC34 Others can ride you now.", ChatFormatting.GREEN);
                        return 1;
                    }))
                    .then(Commands.literal("off").executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Adding the player blocks future mounts in the click handler. Current
                        // riders are ejected at once, and the next tick's passenger-count check
                        // broadcasts that change.
                        NO_RIDE.add(p.getUUID());
                        p.ejectPassengers();
                        msg(p, "\uD83D\uDC34 Nobody can ride you now.", ChatFormatting.GRAY);
                        return 1;
                    })));

            dispatcher.register(Commands.literal("height")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // The percentage is rounded from the stored base scale, so 0.6 shows as
                        // 60%.
                        msg(p, "\uD83D\uDccF Your height: " + Math.round(scale(p) * 100) + "%", ChatFormatting.AQUA);
                        msg(p, "/height kid (60%)  |  /height normal (100%)  |  /height tall (120%)  |  /height <0.5-1.3>", ChatFormatting.GRAY);
                        return 1;
                    })
                    .then(Commands.literal("kid").executes(ctx -> setHeight(ctx.getSource().getPlayerOrException(), 0.6)))
                    .then(Commands.literal("normal").executes(ctx -> setHeight(ctx.getSource().getPlayerOrException(), 1.0)))
                    .then(Commands.literal("tall").executes(ctx -> setHeight(ctx.getSource().getPlayerOrException(), 1.2)))
                    .then(Commands.argument("size", DoubleArgumentType.doubleArg(MIN_SCALE, MAX_SCALE))
                            .executes(ctx -> setHeight(ctx.getSource().getPlayerOrException(),
                                    DoubleArgumentType.getDouble(ctx, "size")))));
        });
    }

    /**
     * Writes the rider's vehicle field first and then calls addPassenger on the carrier, so both
     * sides of the link are set without going through the normal riding path. Both handles are
     * looked up again on every call. Returns true only when both steps and the broadcast complete.
     * Any reflective or runtime exception is logged and returns false, and the caller then sends
     * no messages.
     */
    private static boolean mount(ServerPlayer rider, ServerPlayer carrier) {
        try {
            Field vehicle = Entity.class.getDeclaredField("vehicle");
            Method add = Entity.class.getDeclaredMethod("addPassenger", Entity.class);
            vehicle.setAccessible(true);
            add.setAccessible(true);
            vehicle.set(rider, carrier);          // rider now treats the player as their vehicle
            add.invoke(carrier, rider);           // carrier adopts them as a passenger
            sync(carrier);
            return true;
        } catch (ReflectiveOperationException e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: piggyback failed: {}", e.toString());
            return false;
        } catch (RuntimeException e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: piggyback failed: {}", e.toString());
            return false;
        }
    }

    /** Broadcast the carrier's passenger list to every player in its level. */
    private static void sync(ServerPlayer carrier) {
        // One packet, built from the carrier's current passengers, is reused for every player in
        // the carrier's level. Players in other levels do not receive it.
        ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(carrier);
        for (ServerPlayer p : carrier.level().players()) {
            p.connection.send(packet);
        }
    }

    private static double scale(ServerPlayer p) {
        AttributeInstance attribute = p.getAttribute(Attributes.SCALE);
        // Reads the base value, which is what setHeight writes, rather than the modified value. A
        // player without the attribute reads as 1.0.
        return attribute == null ? 1.0 : attribute.getBaseValue();
    }

    /** Minimum time between two height changes of one player. */
    static final long HEIGHT_COOLDOWN_MS = 60_000;
    /** Last use per player, for the cooldown. */
    private static final Map<UUID, Long> HEIGHT_USED = new HashMap<>();

    /**
     * Returns 1 on success and 0 when refused, as the command result. A refusal leaves both the
     * scale and the cooldown stamp untouched.
     */
    private static int setHeight(ServerPlayer p, double size) {
        AttributeInstance attribute = p.getAttribute(Attributes.SCALE);
        if (attribute == null) {
            msg(p, "Height can't be changed here.", ChatFormatting.RED);
            return 0;
        }
        // The cooldown uses wall-clock milliseconds per UUID, and the stamp is written only once
        // the change is accepted. For example, a second call 20,000 ms after the first is refused,
        // and a call at 60,000 ms passes.
        long now = System.currentTimeMillis();
        Long last = HEIGHT_USED.get(p.getUUID());
        if (last != null && now - last < HEIGHT_COOLDOWN_MS) {
            // Remaining seconds are rounded up by integer division plus one. With 500 ms elapsed,
            // (60000-500)/1000+1 = 60 s; with 59,999 ms elapsed, 0+1 = 1 s.
            msg(p, "\u23F3 Wait " + ((HEIGHT_COOLDOWN_MS - (now - last)) / 1000 + 1)
                    + "s before changing your height again.", ChatFormatting.GRAY);
            return 0;
        }
        HEIGHT_USED.put(p.getUUID(), now);
        // The base value is replaced outright, so 1.2 to 0.6 is a single step. The chime then
        // plays at pitch 1.6-0.6*0.6 = 1.24 for 0.6, 1.0 for 1.0, and 0.82 for 1.3.
        attribute.setBaseValue(size);
        // Chime pitch falls as the player grows.
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8f, (float) (1.6 - size * 0.6));
        msg(p, "\uD83D\uDccF Your height is now " + Math.round(size * 100) + "%.", ChatFormatting.AQUA);
        return 1;
    }

    /**
     * Sends a system message to this one player only.
     */
    private static void msg(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal(text).withStyle(color));
    }
}
