/*
 * Schedules and plays the Cupid skin's pink explosions, driven by one shared server tick counter
 * that every delay and cooldown is measured against. The charge, release and ult actions go
 * through event, which queues a Pending burst; the end-of-tick handler fires due bursts at the
 * owner's current facing and queues side aftershocks for ults. Arrows and tridents fired by ops
 * with a cupid skin are tagged in SHOTS when they load, and hit turns a tagged shot into a burst
 * or a small pop. cosmetic shares the same charge and cooldown maps but only plays sounds.
 */
package com.lanvanix.skills.cupid;

import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.skins.Skins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cupid skin skills: delayed pink explosions for the chainsaw and mace
 * (charged release and ult), explosive trident and crossbow shots, and a
 * sound-only cosmetic variant of the charge/release/ult actions.
 */
public final class CupidBoom {
    private CupidBoom() {}

    /**
     * delay is in ticks after the action, ahead is how many blocks in front of the player the
     * centre sits (0 means centred on the player), and radius and damage feed boom.
     */
    private record Move(int delay, double ahead, float radius, float damage) {}

    private static final Map<String, Move> RELEASE = Map.of(
            "cupid_chainsaw", new Move(7, 2.0, 3.5f, 10),
            "cupid_mace", new Move(12, 1.8, 4.0f, 12));
    private static final Map<String, Move> ULT = Map.of(
            "cupid_chainsaw", new Move(32, 0, 5.5f, 16),
            "cupid_mace", new Move(42, 0, 6.0f, 18));

    private static final int ULT_CD = 80;
    private static final int RELEASE_CD = 12;
    private static final int MIN_CHARGE = 4;

    /**
     * at is an absolute tick value; the level is captured when queued, so a burst whose owner has
     * since changed level is dropped rather than fired elsewhere.
     */
    private record Pending(ServerLevel level, UUID owner, Move move, int at, boolean big) {}

    /**
     * Keyed in SHOTS by entity id; set says whether hit treats it as a trident or a crossbow shot.
     */
    private record Shot(UUID owner, String set, boolean ult) {}

    private static final List<Pending> QUEUE = new ArrayList<>();
    private static final Map<UUID, Integer> CHARGE = new HashMap<>(); // hold start tick
    private static final Map<UUID, Integer> ULT_READY = new HashMap<>();
    private static final Map<UUID, Integer> REL_READY = new HashMap<>();
    private static final Map<UUID, Integer> VOLLEY_READY = new HashMap<>();
    private static final Map<Integer, Shot> SHOTS = new HashMap<>();
    private static int tick;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tick++;
            var it = QUEUE.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                if (tick < p.at) continue;
                it.remove();
                ServerPlayer o = server.getPlayerList().getPlayer(p.owner);
                // An owner who logged out, was removed or changed level loses the burst; the entry
                // is still removed, so it never retries.
                if (o == null || o.isRemoved() || o.level() != p.level) continue;
                Vec3 look = o.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0, look.z);
                // Looking straight up or down leaves almost no horizontal component, so the burst
                // falls back to a fixed +z direction instead of normalising a near-zero vector.
                if (flat.lengthSqr() < 1.0E-4) flat = new Vec3(0, 0, 1);
                Vec3 c = o.position().add(flat.normalize().scale(p.move.ahead));
                boom(p.level, o, c, p.move.radius, p.move.damage, true);
                // moves centred on the player (the ults) get two delayed side aftershocks
                if (p.big && p.move.ahead == 0) {
                    after(p.level, c.add(flat.normalize().yRot(1.4f).scale(2.5)), 5);
                    after(p.level, c.add(flat.normalize().yRot(-1.4f).scale(2.5)), 8);
                }
            }
            // Runs after the burst loop. Aftershocks queued above are at least 5 ticks out, so
            // none fires in the same tick as its burst.
            var afterIt = AFTER.iterator();
            while (afterIt.hasNext()) {
                After f = afterIt.next();
                if (tick < f.at) continue;
                afterIt.remove();
                aftershock(f.level, f.c);
            }
        });
        // tag cupid trident / crossbow shots from ops; crouching marks an ult shot (crossbow on a cooldown)
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!(entity instanceof AbstractArrow a)) return;
            if (!(a.getOwner() instanceof ServerPlayer p) || !Gacha.isOp(p)) return;
            ItemStack w = a.getWeaponItem();
            String set = w == null ? null : Skins.skinOf(w);
            boolean trident = a instanceof ThrownTrident;
            if (!(trident ? "cupid_trident".equals(set) : "cupid_crossbow".equals(set))) return;
            boolean ult = p.isCrouching();
            // Only crossbow ults have a cooldown, of 30 ticks. A crouched shot during that window
            // is still tagged, but as a plain shot, so it pops instead of exploding.
            if (ult && !trident) {
                Integer ready = VOLLEY_READY.get(p.getUUID());
                if (ready != null && tick < ready) ult = false;
                else VOLLEY_READY.put(p.getUUID(), tick + 30);
            }
            SHOTS.put(a.getId(), new Shot(p.getUUID(), set, ult));
        });
        // Drops tags for arrows that unload without a hit, so SHOTS does not keep ids of entities
        // that are gone.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> SHOTS.remove(entity.getId()));
    }

    /**
     * Returns true for charge, cancel and every release, even one that did nothing; it returns
     * false for an ult with no matching move or on cooldown, and for unknown actions.
     */
    public static boolean event(ServerPlayer p, String set, String action) {
        UUID id = p.getUUID();
        switch (action) {
            case "charge" -> {
                CHARGE.put(id, tick);
                return true;
            }
            case "cancel" -> {
                CHARGE.remove(id);
                return true;
            }
            case "release" -> {
                // The hold start is removed before the checks, so a release that is too short
                // still uses up the charge. Example: charge at tick 100, release at 103 gives 3 <
                // MIN_CHARGE and nothing is queued.
                Integer from = CHARGE.remove(id);
                Integer ready = REL_READY.get(id);
                Move m = RELEASE.get(set);
                if (m == null || from == null || tick - from < MIN_CHARGE || (ready != null && tick < ready))
                    return true;
                REL_READY.put(id, tick + RELEASE_CD);
                QUEUE.add(new Pending(p.level(), id, m, tick + m.delay, true));
                return true;
            }
            case "ult" -> {
                Integer ready = ULT_READY.get(id);
                Move m = ULT.get(set);
                if (m == null || (ready != null && tick < ready)) return false;
                ULT_READY.put(id, tick + ULT_CD);
                // Clearing the hold stops a charge that began before the ult from firing a release
                // afterwards.
                CHARGE.remove(id);
                QUEUE.add(new Pending(p.level(), id, m, tick + m.delay, true));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Uses the same CHARGE, REL_READY and ULT_READY maps as event, so cooldowns started by one
     * path also block the other.
     */
    public static boolean cosmetic(ServerPlayer p, String action) {
        UUID id = p.getUUID();
        switch (action) {
            case "charge" -> {
                CHARGE.put(id, tick);
                return true;
            }
            case "cancel" -> {
                CHARGE.remove(id);
                return true;
            }
            case "release" -> {
                Integer from = CHARGE.remove(id);
                Integer ready = REL_READY.get(id);
                if (from == null || tick - from < MIN_CHARGE || (ready != null && tick < ready)) return true;
                REL_READY.put(id, tick + RELEASE_CD);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.8f);
                return true;
            }
            case "ult" -> {
                Integer ready = ULT_READY.get(id);
                if (ready != null && tick < ready) return false;
                ULT_READY.put(id, tick + ULT_CD);
                CHARGE.remove(id);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.TRIDENT_RIPTIDE_3, SoundSource.PLAYERS, 1.0f, 1.3f);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public static void hit(AbstractArrow arrow, HitResult result) {
        // Removing the tag here means each shot can burst at most once, even if hit is called
        // again for the same arrow.
        Shot s = SHOTS.remove(arrow.getId());
        if (s == null || !(arrow.level() instanceof ServerLevel lvl)) return;
        ServerPlayer o = lvl.getServer().getPlayerList().getPlayer(s.owner);
        if (o == null) return;
        Vec3 c = result.getLocation();
        // Trident shots deal 8 damage in 3.2 blocks, or 14 in 5.0 for an ult; crossbow ults deal
        // 12 in 4.5, and plain crossbow shots only pop without damage.
        if ("cupid_trident".equals(s.set))
            boom(lvl, o, c, s.ult ? 5.0f : 3.2f, s.ult ? 14 : 8, true);
        else if (s.ult) boom(lvl, o, c, 4.5f, 12, true);
        else pop(lvl, c);
    }

    // ---- the burst ----

    private static final DustParticleOptions PINK = new DustParticleOptions(0xFF6FB0, 2.6f);
    private static final DustParticleOptions PEARL = new DustParticleOptions(0xFFE3F0, 2.0f);

    /**
     * The particle spreads scale with r so larger bursts look wider; big only changes the
     * explosion volume. A dmg of zero or less plays the visuals and returns before any entity is
     * touched.
     */
    public static void boom(ServerLevel lvl, ServerPlayer owner, Vec3 c, float r, float dmg, boolean big) {
        lvl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.4, c.z, 1, 0, 0, 0, 0);
        lvl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.6, c.z, 6, r * 0.35, 0.4, r * 0.35, 0);
        lvl.sendParticles(PINK, c.x, c.y + 0.6, c.z, 90, r * 0.45, 0.7, r * 0.45, 0.02);
        lvl.sendParticles(PEARL, c.x, c.y + 0.8, c.z, 50, r * 0.40, 0.8, r * 0.40, 0.02);
        lvl.sendParticles(ParticleTypes.HEART, c.x, c.y + 1.2, c.z, 24, r * 0.40, 0.8, r * 0.40, 0.1);
        lvl.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.5, c.z, 40, 0.2, 0.2, 0.2, r * 0.09);
        lvl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS,
                big ? 4.0f : 2.0f, 0.85f + lvl.getRandom().nextFloat() * 0.15f);
        if (dmg <= 0) return;
        for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r), candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator())) {
            if (e instanceof TamableAnimal t && t.isOwnedBy(owner)) continue;
            double d = e.position().distanceTo(c);
            if (d > r) continue;
            // Falloff runs from full damage at the centre to 40% at the edge. Example: r = 4, d =
            // 2 gives k = 0.7, so 12 damage becomes 8.4.
            float k = (float) (1 - 0.6 * d / r);
            // Knockback is applied only when the hurt call reports success, so entities that take
            // no damage are not pushed.
            if (!e.hurtServer(lvl, lvl.damageSources().explosion(owner, owner), dmg * k)) continue;
            Vec3 push = e.position().subtract(c);
            push = new Vec3(push.x, 0, push.z);
            // An entity standing exactly on the centre gets no horizontal push, but still the
            // upward part.
            push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(0.9 * k);
            e.push(push.x, 0.35 * k + 0.15, push.z);
            // Marks the velocity change to be sent to clients.
            e.needsSync = true;
        }
    }

    private record After(ServerLevel level, Vec3 c, int at) {}

    private static final List<After> AFTER = new ArrayList<>();

    /**
     * Converts a relative delay into an absolute tick, read by the end-of-tick loop.
     */
    private static void after(ServerLevel lvl, Vec3 c, int delay) {
        AFTER.add(new After(lvl, c, tick + delay));
    }

    /**
     * Visuals and sound only; aftershocks never deal damage.
     */
    private static void aftershock(ServerLevel lvl, Vec3 c) {
        lvl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.3, c.z, 1, 0, 0, 0, 0);
        lvl.sendParticles(PINK, c.x, c.y + 0.5, c.z, 40, 1.2, 0.5, 1.2, 0.02);
        lvl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS,
                2.5f, 1.05f + lvl.getRandom().nextFloat() * 0.15f);
    }

    /** Small burst for plain (non-ult) crossbow hits. */
    public static void pop(ServerLevel lvl, Vec3 c) {
        lvl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.2, c.z, 1, 0, 0, 0, 0);
        lvl.sendParticles(PINK, c.x, c.y + 0.3, c.z, 16, 0.4, 0.3, 0.4, 0.02);
        lvl.sendParticles(ParticleTypes.HEART, c.x, c.y + 0.6, c.z, 4, 0.4, 0.3, 0.4, 0.05);
        lvl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS, 1.0f, 1.4f);
    }
}
