/*
 * Runs the scythe-skin skills on the server: a hold-to-charge heavy strike driven by client action
 * strings, and right-click ultimates that play out over scheduled ticks. action starts, cancels or
 * releases a charge recorded in CHARGE. tick auto-releases long charges, cancels a charge once the
 * scythe is no longer held, and runs due Task entries that later queued. tryUlt checks the held
 * sword, the constellation level and the cooldown, then calls one per-color routine whose beats
 * deal damage through hurt. All state lives in static maps keyed by player UUID, and forget drops
 * a player's charge, notice and task entries on disconnect.
 */
package com.lanvanix.skills.gacha;

import com.google.gson.JsonObject;
import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.skins.Skins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scythe skin skills (Duskfall): a charged heavy strike and per-color ultimates.
 *
 * <p>The charged strike is driven by client actions ("charge", "release", "cancel");
 * the ultimates ride {@code UseItemCallback} while a sword is held.</p>
 */
public final class ScytheSkills {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ScytheSkills() {
    }

    // Charged strike: released before CHARGE_MIN ticks it cancels; at CHARGE_AUTO it releases itself.
    private static final int CHARGE_MIN = 12, CHARGE_FULL = 40, CHARGE_AUTO = 100, CHARGE_CD = 30;
    // Ultimate cooldown in ticks.
    private static final int ULT_CD = 500, ULT_CD_C6 = 360;

    /**
     * Multiplied by the caster's ATTACK_DAMAGE attribute and the beat's own multiplier in hurt; an
     * attack damage of 4 gives 12 per hit at multiplier 1.
     */
    private static final float ULT_DAMAGE = 3.0F;             // of attack damage per hit
    /**
     * Keyed by caster UUID. Each ultimate cast replaces the set with an empty one, so a target is
     * damaged at most once across all beats of one cast.
     */
    private static final Map<UUID, Set<UUID>> CAST_HIT = new HashMap<>(); // hit dedupe per cast
    private static final Map<UUID, Long> CHARGE = new HashMap<>();        // uuid → charge start
    /**
     * Holds the absolute tick before which a new charge is refused, set to release time plus
     * CHARGE_CD.
     */
    private static final Map<UUID, Long> CHARGE_READY = new HashMap<>();  // uuid → charge cooldown
    /**
     * Holds the absolute tick at which the next ultimate is allowed; a missing entry reads as 0,
     * meaning ready.
     */
    private static final Map<UUID, Long> ULT_READY = new HashMap<>();     // uuid → ult cooldown (ticks)
    /**
     * Holds the earliest tick at which the "ready in" cooldown message may show again, so repeated
     * right-clicks show it at most once per 10 ticks.
     */
    private static final Map<UUID, Long> NOTICE = new HashMap<>();

    /**
     * A scheduled beat: the absolute server tick to run at, the player's UUID, and the action. The
     * player is looked up again by UUID when the task runs, so the action gets the current player
     * object.
     */
    private record Task(long at, UUID who, Consumer<ServerPlayer> run) {}

    /**
     * Pending beats in insertion order; tick drains every entry whose time has come.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Captured lazily by action, tryUlt and every tick, because now() needs it for the tick count.
     */
    private static MinecraftServer server;

    /**
     * Registers the three entry points. The use-item hook always returns PASS, so normal item use
     * continues after an ultimate is tried, and any exception from tryUlt is logged rather than
     * passed on.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(ScytheSkills::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> forget(h.getPlayer().getUUID()));
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND
                    && player instanceof ServerPlayer p) {
                try {
                    tryUlt(p);
                } catch (Exception e) {
                    LanvanixSkills.LOGGER.error("Lanvanix Duskfall ultimate", e);
                }
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Drops a leaving player's charge, charge cooldown, notice throttle and queued beats.
     * ULT_READY and CAST_HIT are left as they are.
     */
    private static void forget(UUID id) {
        CHARGE.remove(id);
        CHARGE_READY.remove(id);
        NOTICE.remove(id);
        TASKS.removeIf(t -> t.who().equals(id));
    }

    /**
     * Returns 0 until a server reference has been captured, so early cooldown checks compare
     * against tick 0.
     */
    private static long now() {
        return server == null ? 0 : server.getTickCount();
    }

    /** Color and constellation level of the scythe skin in the main hand — null when not holding one. */
    static Object[] held(ServerPlayer p) {
        ItemStack s = p.getMainHandItem();
        if (s.isEmpty() || !s.is(ItemTags.SWORDS)) {
            return null;
        }
        String color = Constellation.colorOf(Skins.skinOf(s));
        if (color == null) {
            return null;
        }
        int c = Constellation.level(GachaStore.get(p.getUUID()), "sword:scythe_" + color);
        return new Object[]{color, c};
    }

    // ---------- Duskfall — hold to charge, release for the charged heavy strike ---------

    public static void action(ServerPlayer p, String a) {
        if (server == null) {
            server = p.level().getServer();
        }
        // Read before the switch so "release" sees the item held at release time. A swapped item
        // makes release cancel.
        Object[] h = held(p);
        long t = now();
        switch (a) {
            case "charge" -> {
                if (h == null || p.isSpectator() || CHARGE.containsKey(p.getUUID())) {
                    return;
                }
                if (t < CHARGE_READY.getOrDefault(p.getUUID(), 0L)) {
                    return;
                }
                CHARGE.put(p.getUUID(), t);                   // start charging
                broadcast(p, "charge");
                sound(p, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.5F, 1.6F);
            }
            case "release" -> release(p, h);
            case "cancel" -> {
                // Only broadcasts when a charge really existed, so repeated cancel messages send
                // nothing.
                if (CHARGE.remove(p.getUUID()) != null) {
                    broadcast(p, "cancel");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Removing the entry first makes release idempotent: a second call, from the client or from
     * the auto-release in tick, finds no start and returns. A charge shorter than CHARGE_MIN
     * ticks, or one released without a scythe, ends as a cancel with no cooldown.
     */
    private static void release(ServerPlayer p, Object[] h) {
        Long start = CHARGE.remove(p.getUUID());
        if (start == null) {
            return;
        }
        long held = now() - start;
        if (h == null || held < CHARGE_MIN) {
            broadcast(p, "cancel");
            return;
        }
        // 12→40 ticks of charge scale the strike's power.
        broadcast(p, "release");
        // The cooldown starts at release, not when the strike lands, so a new charge is blocked
        // for 30 ticks from now.
        CHARGE_READY.put(p.getUUID(), now() + CHARGE_CD);
        // Linear from CHARGE_MIN to CHARGE_FULL and capped at 1. A hold of 26 ticks gives
        // (26-12)/28 = 0.5; a hold of 40 or more gives 1.0.
        float power = Math.min(1.0F, (held - CHARGE_MIN) / (float) (CHARGE_FULL - CHARGE_MIN));
        String color = (String) h[0];
        int cons = (int) h[1];
        // The strike lands 7 ticks after release. Color, level and power are captured now, so a
        // later item swap does not change them.
        later(p, 7, q -> chargedStrike(q, color, cons, power));
    }

    /**
     * Strikes targets within 4.6 blocks in a forward cone whose dot product with the look direction
     * is at least 0.25, roughly 75 degrees either side, for attack damage times mult. It draws a
     * seven-point arc and records a "charged" stat only when something was in range.
     */
    private static void chargedStrike(ServerPlayer p, String color, int cons, float power) {
        float mult = (1.3F + 0.7F * power) * (cons >= 6 ? 1.25F : 1.0F);
        Vec3 dir = flatLook(p);
        float dmg = (float) p.getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * mult;
        int hits = strike(p, p.position(), 4.6, dir, 0.25, dmg);   // no per-cast hit set
        // A wide arc in the blade's own color.
        ServerLevel level = p.level();
        // Seven points at 0.35 rad steps, from -1.05 to +1.05 rad around the look direction, each
        // 2.6 blocks out and 1 block up.
        for (int i = -3; i <= 3; i++) {
            Vec3 d = rotY(dir, i * 0.35);
            Vec3 at = p.position().add(d.scale(2.6)).add(0, 1.0, 0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1,
                    0, 0, 0, 0);
            level.sendParticles(dust(color, 1.4F), at.x, at.y, at.z, 4, 0.3, 0.3, 0.3, 0.01);
        }
        sound(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F);
        if (hits > 0) {
            sound(p, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.8F);
            GachaStore.get(p.getUUID()).bump("charged", 1);
            GachaStore.save(p.getUUID());
        }
    }

    /**
     * Sends {"e": entity id, "a": action} on channel "scy" to the actor and to every player
     * tracking them. The actor is skipped in the loop so they are not sent the message twice.
     */
    private static void broadcast(ServerPlayer p, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("e", p.getId());
        o.addProperty("a", action);
        String json = o.toString();
        Gacha.send(p, "scy", json);
        for (ServerPlayer other : PlayerLookup.tracking(p)) {
            if (other != p) {
                Gacha.send(other, "scy", json);
            }
        }
    }

    // ---------- tick: charge auto-release + scheduled ult beats ------------------------

    private static void tick(MinecraftServer s) {
        server = s;
        long t = s.getTickCount();
        // A full charge releases itself; a dropped/switched Scythe cancels it.
        var ci = CHARGE.entrySet().iterator();
        // Auto-releases are gathered and run after the loop because release removes from CHARGE,
        // and removing during this iteration other than through ci.remove would break the
        // iterator.
        List<ServerPlayer> auto = new ArrayList<>();
        while (ci.hasNext()) {
            var e = ci.next();
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            // The player is gone, so the charge is dropped silently; nobody is left to notify.
            if (p == null) {
                ci.remove();
            } else if (t - e.getValue() >= CHARGE_AUTO) {
                auto.add(p);
            } else if (held(p) == null) {
                ci.remove();
                broadcast(p, "cancel");
            } else if ((t - e.getValue()) % 6 == 0) {
                Object[] h = held(p);
                p.level().sendParticles(dust((String) h[0], 1.0F),
                        p.getX(), p.getY() + 1.1, p.getZ(), 3, 0.4, 0.4, 0.4, 0.02);
            }
        }
        for (ServerPlayer p : auto) {
            release(p, held(p));    // re-checks CHARGE membership — no double fire
        }
        if (TASKS.isEmpty()) {
            return;
        }
        // Due tasks are removed first and run afterwards, so a task that calls later adds to TASKS
        // without changing the list being iterated.
        List<Task> due = new ArrayList<>();
        Iterator<Task> it = TASKS.iterator();
        while (it.hasNext()) {
            Task k = it.next();
            if (k.at() <= t) {
                due.add(k);
                it.remove();
            }
        }
        for (Task k : due) {
            ServerPlayer p = s.getPlayerList().getPlayer(k.who());
            // Beats for players who are offline or dead are dropped; they have already been
            // removed from TASKS.
            if (p != null && p.isAlive()) {
                try {
                    k.run().accept(p);
                } catch (Exception e) {
                    LanvanixSkills.LOGGER.error("Lanvanix Duskfall skill", e);
                }
            }
        }
    }

    /**
     * Converts a relative delay to an absolute tick. Negative delays are clamped to 0, so the task
     * runs at the next drain of TASKS.
     */
    private static void later(ServerPlayer p, int ticks, Consumer<ServerPlayer> run) {
        TASKS.add(new Task(now() + Math.max(0, ticks), p.getUUID(), run));
    }

    // ---------- ultimates — each plays out over scheduled beats ------------------------

    /**
     * Right-click with a sword in hand → cast an ultimate. Sneaking casts Crescent Cleave
     * with any sword; a scythe skin at constellation 5+ casts its color's ultimate without
     * sneaking. All ultimates share a 500-tick cooldown, 360 ticks at constellation 6.
     */
    private static void tryUlt(ServerPlayer p) {
        if (server == null) {
            server = p.level().getServer();
        }
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty() || !held.is(ItemTags.SWORDS)) {
            return;
        }
        if (p.isSpectator() || p.isPassenger() || p.isFallFlying()) {
            return;
        }
        Object[] h = held(p);
        String color = h == null ? null : (String) h[0];
        int cons = h == null ? 0 : (int) h[1];
        // Styled means a colored scythe skin at constellation 5 or higher. It casts that color's
        // ultimate without sneaking.
        boolean styled = color != null && cons >= 5;
        // Any sword + sneak, or a styled scythe without sneaking.
        if (!styled && !p.isShiftKeyDown()) {
            return;
        }
        long t = now();
        long ready = ULT_READY.getOrDefault(p.getUUID(), 0L);
        if (t < ready) {
            if (t >= NOTICE.getOrDefault(p.getUUID(), 0L)) {
                NOTICE.put(p.getUUID(), t + 10);
                // Rounds the remaining ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2,
                // and 20 ticks gives 1.
                long sec = (ready - t + 19) / 20;
                p.sendOverlayMessage(Component.literal("✦ Ultimate ready in " + sec + "s")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        if (CHARGE.remove(p.getUUID()) != null) {
            broadcast(p, "cancel");  // an ult breaks an input charge
        }
        // The cooldown is committed before any beat runs, so a second right-click in the same tick
        // is refused.
        ULT_READY.put(p.getUUID(), t + (cons >= 6 ? ULT_CD_C6 : ULT_CD));
        // A fresh dedupe set for this cast. Beats still pending from an earlier cast use this same
        // set from now on.
        CAST_HIT.put(p.getUUID(), new HashSet<>());
        if (styled) {
            broadcast(p, "ult");  // styled ultimates are shown to watching players
        }
        GachaStore.get(p.getUUID()).bump("ults", 1);
        GachaStore.save(p.getUUID());

        // Unstyled casts use "moon", which falls to the default branch below. A styled color not
        // listed there also casts moon.
        String c = styled ? color : "moon";
        p.sendOverlayMessage(Component.literal(
                        "✦ " + (styled ? ultName(color) : "Crescent Cleave") + "!")
                .withStyle(st -> st.withColor(colorOf(c))));

        float m = 1.0F;
        switch (c) {
            case "chaos" -> chaos(p, m);
            case "void" -> voidUlt(p, m);
            case "frost" -> frost(p, m);
            case "solar" -> solar(p, m);
            case "jade" -> jade(p, m);
            case "sakura" -> sakura(p, m);
            default -> moon(p, m);
        }
    }

    /** Display name of a color's ultimate. */
    public static String ultName(String color) {
        return switch (color) {
            case "chaos" -> "Crimson Tornado";
            case "void" -> "Abyssal Eclipse";
            case "frost" -> "Glacier Baton";
            case "solar" -> "Falling Sun";
            case "jade" -> "Tidal Somersault";
            case "sakura" -> "Petal Waltz";
            default -> "Lunar Guillotine";
        };
    }

    /** Three spins that advance along the look direction, then a finisher that launches
     *  targets upward. */
    private static void chaos(ServerPlayer p, float m) {
        // The direction and origin are captured at cast time, so the spins move along a fixed line
        // even if the player moves or turns.
        Vec3 dir = flatLook(p);
        Vec3 o = p.position();
        int[] spins = {9, 13, 17};
        for (int i = 0; i < spins.length; i++) {
            // Spins land 0.8, 1.6 and 2.4 blocks ahead at ticks 9, 13 and 17.
            double fwd = 0.8 + i * 0.8;         // each spin lands further forward
            later(p, spins[i], q -> {
                Vec3 c = o.add(dir.scale(fwd));
                hurt(q, c, 3.2, null, 0.0, 0.5F * m, victim -> { });
                ring(q, c.add(0, 0.9, 0), 2.6, dust("chaos", 1.5F), 18);
                sound(q, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 1.3F);
            });
        }
        // The finisher: blown skyward.
        later(p, 26, q -> {
            Vec3 c = o.add(dir.scale(2.5));
            // Riders in hurt run on every target in range, so the upward push reaches targets
            // already damaged by a spin, even though they take no more damage.
            hurt(q, c, 4.5, null, 0.0, 2.0F * m,
                    victim -> victim.push(0.0, 0.9, 0.0));
            burst(q, c.add(0, 0.5, 0), ParticleTypes.CRIT, 30);
            burst(q, c.add(0, 1.5, 0), dust("chaos", 2.0F), 30);
            sound(q, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.6F);
        });
    }

    /** A vortex opens ahead and drags nearby targets in, then collapses with wither. */
    private static void voidUlt(ServerPlayer p, float m) {
        Vec3 dir = flatLook(p);
        Vec3 hole = p.position().add(dir.scale(3.5)).add(0, 1.2, 0);
        // Fourteen pull beats at ticks 6, 8, and so on to 32. Each shoves every target 0.22 toward
        // the hole horizontally, with the vertical part scaled to 0.3 of that.
        for (int k = 6; k <= 32; k += 2) {
            later(p, k, q -> {
                ServerLevel level = q.level();
                for (LivingEntity e : targets(q, hole, 7.5)) {
                    Vec3 pull = hole.subtract(e.position()).normalize().scale(0.22);
                    e.push(pull.x, pull.y * 0.3, pull.z);
                    e.needsSync = true;         // send the pull to clients
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, hole.x, hole.y, hole.z,
                        12, 0.6, 0.6, 0.6, 0.05);
                level.sendParticles(ParticleTypes.SQUID_INK, hole.x, hole.y, hole.z,
                        3, 0.25, 0.25, 0.25, 0.0);
            });
        }
        later(p, 6, q -> sound(q, SoundEvents.PORTAL_TRIGGER, 0.5F, 1.6F));
        later(p, 33, q -> {
            float[] total = {0};
            float dmg = (float) q.getAttributeValue(
                    net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                    * 2.2F * m;
            // The collapse is centred 1.2 blocks lower than the hole's particles, at the height of
            // the cast position.
            hurt(q, hole.subtract(0, 1.2, 0), 5.0, null, 0.0, 2.2F * m, victim -> {
                effect(victim, "wither", 60, 0);
                total[0] += dmg;
            });
            burst(q, hole, ParticleTypes.REVERSE_PORTAL, 80);
            burst(q, hole, dust("void", 2.2F), 40);
            sound(q, SoundEvents.WITHER_BREAK_BLOCK, 0.6F, 1.4F);
        });
    }

    /** A delayed frost shockwave ahead that slows and freezes. */
    private static void frost(ServerPlayer p, float m) {
        Vec3 dir = flatLook(p);
        // The centre is fixed 2 blocks ahead at cast time; the shockwave lands 29 ticks later with
        // a wind-up sound at tick 6.
        Vec3 c = p.position().add(dir.scale(2.0));
        later(p, 6, q -> sound(q, SoundEvents.TRIDENT_RIPTIDE_2.value(), 0.6F, 1.5F));
        later(p, 29, q -> {
            hurt(q, c, 5.0, null, 0.0, 2.0F * m, victim -> {
                effect(victim, "slowness", 100, 2);
                victim.setTicksFrozen(160);
            });
            ring(q, c.add(0, 0.2, 0), 1.5, ParticleTypes.SNOWFLAKE, 20);
            ring(q, c.add(0, 0.2, 0), 3.0, ParticleTypes.SNOWFLAKE, 30);
            ring(q, c.add(0, 0.2, 0), 4.5, dust("frost", 1.8F), 40);
            burst(q, c.add(0, 0.6, 0), ParticleTypes.ITEM_SNOWBALL, 30);
            sound(q, SoundEvents.GLASS_BREAK, 1.0F, 0.7F);
            sound(q, SoundEvents.POWDER_SNOW_BREAK, 1.0F, 0.8F);
        });
    }

    /** A sun descends ahead and explodes, igniting targets. */
    private static void solar(ServerPlayer p, float m) {
        Vec3 dir = flatLook(p);
        Vec3 c = p.position().add(dir.scale(3.5));
        later(p, 10, q -> sound(q, SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.8F));
        // Flame beats at ticks 18, 21, 24, 27, 30 and 33. The loop variable is copied to delay
        // because a lambda can only capture an effectively final local.
        for (int k = 18; k < 34; k += 3) {
            int delay = k;
            later(p, k, q -> {
                ServerLevel level = q.level();
                // Height above the impact point: at delay 18 it is 2 + 16·0.45 = 9.2, and at delay
                // 33 it is 2.45.
                double hgt = 2.0 + (34 - delay) * 0.45;    // the sun descending
                level.sendParticles(ParticleTypes.FLAME, c.x, c.y + hgt, c.z,
                        8, 0.2, 0.2, 0.2, 0.01);
            });
        }
        // Impact: ignite and lift.
        later(p, 34, q -> {
            hurt(q, c, 4.5, null, 0.0, 2.2F * m, victim -> {
                victim.igniteForSeconds(5.0F);
                victim.push(0.0, 0.35, 0.0);
            });
            burst(q, c.add(0, 0.4, 0), ParticleTypes.FLAME, 60);
            burst(q, c.add(0, 0.4, 0), ParticleTypes.LAVA, 14);
            ring(q, c.add(0, 0.2, 0), 4.0, dust("solar", 2.0F), 40);
            sound(q, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.2F);
        });
    }

    /** A splash that lifts targets, then a wider wave that shoves them outward. */
    private static void jade(ServerPlayer p, float m) {
        Vec3 dir = flatLook(p);
        // The centre is fixed 2.5 blocks ahead at cast time. Both the lift at tick 17 and the wave
        // at tick 22 use it.
        Vec3 c = p.position().add(dir.scale(2.5));
        // The blow that lands first: raise it.
        later(p, 17, q -> {
            hurt(q, c, 4.0, null, 0.0, 2.0F * m, victim -> victim.push(0.0, 0.55, 0.0));
            burst(q, c.add(0, 0.3, 0), ParticleTypes.SPLASH, 50);
            sound(q, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 1.0F);
        });
        // The wave: a second, wider ring with a hard shove outward.
        later(p, 22, q -> {
            hurt(q, c, 5.5, null, 0.0, 0.7F * m, victim -> {
                // The shove direction is horizontal, pointing away from the centre. The length
                // check skips a target standing on the centre, where the vector could not be
                // normalized.
                Vec3 away = victim.position().subtract(c).multiply(1, 0, 1);
                if (away.lengthSqr() > 1e-4) {
                    away = away.normalize().scale(0.9);
                    victim.push(away.x, 0.2, away.z);
                }
            });
            ring(q, c.add(0, 0.3, 0), 4.5, ParticleTypes.BUBBLE_POP, 40);
            ring(q, c.add(0, 0.3, 0), 3.0, dust("jade", 1.8F), 30);
            sound(q, SoundEvents.GENERIC_SPLASH, 1.0F, 0.8F);
        });
    }

    /** Cuts around the player that follow them as they move, then a final wider sweep. */
    private static void sakura(ServerPlayer p, float m) {
        // Five cuts around the player's current position, with cherry leaves.
        for (int k = 12; k <= 36; k += 6) {
            // Cuts at ticks 12, 18, 24, 30 and 36. Each reads the player's position when it runs,
            // so the area follows the player.
            later(p, k, q -> {
                hurt(q, q.position(), 4.5, null, 0.0, 0.4F * m, victim -> { });
                ring(q, q.position().add(0, 0.8, 0), 3.0, ParticleTypes.CHERRY_LEAVES, 16);
                sound(q, SoundEvents.CHERRY_LEAVES_BREAK, 0.8F, 1.4F);
            });
        }
        // The final sweep lands wherever the player is now.
        later(p, 45, q -> {
            hurt(q, q.position(), 5.0, null, 0.0, 1.4F * m, victim -> { });
            ring(q, q.position().add(0, 1.0, 0), 4.0, dust("sakura", 1.8F), 36);
            sound(q, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.5F);
        });
    }

    /** A mark above the player, then a crescent cleave ahead that weakens and reveals
     *  targets; the caster gets slow falling. */
    private static void moon(ServerPlayer p, float m) {
        Vec3 dir = flatLook(p);
        Vec3 c = p.position().add(dir.scale(2.0));
        // The mark is placed 3.5 blocks above the player's position at tick 14. The cleave centre
        // was fixed at cast time.
        later(p, 14, q -> {
            burst(q, q.position().add(0, 3.5, 0), ParticleTypes.END_ROD, 30);
            sound(q, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.6F);
        });
        later(p, 30, q -> {
            hurt(q, c, 4.0, null, 0.0, 2.6F * m, victim -> {
                effect(victim, "weakness", 100, 0);
                effect(victim, "glowing", 120, 0);
            });
            ring(q, c.add(0, 0.2, 0), 3.5, ParticleTypes.END_ROD, 30);
            ring(q, c.add(0, 0.2, 0), 2.0, dust("moon", 2.0F), 24);
            // Slow falling is applied to the caster here, not to a victim.
            effect(q, "slow_falling", 40, 0);
            sound(q, SoundEvents.ANVIL_LAND, 0.6F, 1.6F);
        });
    }

    // ---------- helpers ----------------------------------------------------------------

    /** Living targets around a center — players, villagers, traders, iron golems, armor
     *  stands, mannequins, quest NPCs and owned entities excluded. */
    private static List<LivingEntity> targets(ServerPlayer p, Vec3 c, double r) {
        ServerLevel level = p.level();
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, r * 0.7 + 1.0, r),
                e -> e != p && e.isAlive() && !e.isInvulnerable()
                        && !(e instanceof Player)
                        && e.getType() != net.minecraft.world.entity.EntityTypes.VILLAGER
                        && e.getType() != net.minecraft.world.entity.EntityTypes.WANDERING_TRADER
                        && e.getType() != net.minecraft.world.entity.EntityTypes.IRON_GOLEM
                        && e.getType() != net.minecraft.world.entity.EntityTypes.ARMOR_STAND
                        && e.getType() != net.minecraft.world.entity.EntityTypes.MANNEQUIN
                        && !e.entityTags().contains("lanvanix_quest_npc")
                        && !(e instanceof net.minecraft.world.entity.OwnableEntity o
                             && o.getOwner() != null)
                        && e.position().distanceToSqr(c) <= r * r + 1.0);
    }

    /** Damage targets around a center, each at most once per cast. */
    private static int hurt(ServerPlayer p, Vec3 c, double r, Vec3 dir,
                            double minDot, float mult, Consumer<LivingEntity> extra) {
        // Normally present after tryUlt, but created empty if missing so beats never see null.
        Set<UUID> done = CAST_HIT.computeIfAbsent(p.getUUID(), k -> new HashSet<>());
        ServerLevel level = p.level();
        float dmg = (float) p.getAttributeValue(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                * ULT_DAMAGE * mult;
        int n = 0;
        for (LivingEntity e : targets(p, c, r)) {
            if (dir != null) {
                Vec3 to = e.position().subtract(p.position()).multiply(1, 0, 1);
                if (to.lengthSqr() > 0.5 && to.normalize().dot(dir) < minDot) {
                    continue;
                }
            }
            // Set.add returns false for a target already hit this cast, so it takes damage only
            // once.
            if (done.add(e.getUUID())) {
                e.hurtServer(level, p.damageSources().playerAttack(p), dmg);
            }
            // Any exception from a rider is dropped so one failing target does not stop the rest
            // of the beat.
            try {
                extra.accept(e);        // riders fire on every hit, even already-damaged targets
            } catch (Exception ignored) {
            }
            n++;
        }
        return n;
    }

    /** Damage and count targets without touching the per-cast dedupe set. */
    private static int strike(ServerPlayer p, Vec3 c, double r, Vec3 dir, double minDot, float dmg) {
        // Uses the same target filter and cone test as hurt, deals dmg to each target and leaves
        // CAST_HIT untouched.
        int n = 0;
        for (LivingEntity e : targets(p, c, r)) {
            Vec3 to = e.position().subtract(p.position()).multiply(1, 0, 1);
            if (dir != null && to.lengthSqr() > 0.5 && to.normalize().dot(dir) < minDot) {
                continue;
            }
            e.hurtServer(p.level(), p.damageSources().playerAttack(p), dmg);
            n++;
        }
        return n;
    }

    /**
     * Applies a horizontal shove along dir scaled by strength, plus a fixed upward part.
     */
    private static void push(LivingEntity e, Vec3 dir, double strength, double up) {
        e.push(dir.x * strength, up, dir.z * strength);
    }

    /**
     * Horizontal look direction as a unit vector. When looking straight up or down it falls back
     * to +Z, so callers never get a zero vector.
     */
    private static Vec3 flatLook(ServerPlayer p) {
        Vec3 l = p.getLookAngle().multiply(1, 0, 1);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : l.normalize();
    }

    /**
     * Rotates v by a radians around the vertical axis and leaves y unchanged.
     */
    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * Spawns n single particles evenly spaced on a horizontal circle of radius r at height c.y.
     * With n = 20 they sit 18 degrees apart.
     */
    private static void ring(ServerPlayer p, Vec3 c, double r,
                             net.minecraft.core.particles.ParticleOptions opt, int n) {
        ServerLevel level = p.level();
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            level.sendParticles(opt, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r,
                    1, 0.05, 0.05, 0.05, 0.01);
        }
    }

    /**
     * One spread of n particles centred on c, wider horizontally (0.8) than vertically (0.5).
     */
    private static void burst(ServerPlayer p, Vec3 c,
                              net.minecraft.core.particles.ParticleOptions opt, int n) {
        p.level().sendParticles(opt, c.x, c.y, c.z, n, 0.8, 0.5, 0.8, 0.08);
    }

    private static void sound(ServerPlayer p, net.minecraft.sounds.SoundEvent e,
                              float vol, float pitch) {
        // A null player argument lets everyone nearby hear the sound, the caster included.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), e,
                SoundSource.PLAYERS, vol, pitch);
    }

    /** Color id → RGB, for particles and messages. */
    public static int colorOf(String color) {
        return switch (color) {
            case "void" -> 0xB061FF;
            case "frost" -> 0x7FE8FF;
            case "solar" -> 0xFFC23A;
            case "jade" -> 0x45F08A;
            case "sakura" -> 0xFF8CD0;
            case "moon" -> 0xEAF0FF;
            default -> 0xFF3048;
        };
    }

    private static net.minecraft.core.particles.DustParticleOptions dust(String color, float size) {
        return new net.minecraft.core.particles.DustParticleOptions(colorOf(color), size);
    }

    /**
     * Looks up the effect as minecraft:id in the effect registry. An unknown id does nothing. The
     * two true flags mark the effect ambient and show its particles.
     */
    private static void effect(LivingEntity e, String id, int ticks, int amp) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> h =
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.get(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", id))
                        .<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>>map(x -> x)
                        .orElse(null);
        if (h != null) {
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(h, ticks, amp, true, true));
        }
    }
}
