/*
 * Turns a sneaking, full-draw bow shot into a delayed area blast. An entity-load listener accepts
 * a fresh crit arrow, charges the shooter's cooldown in READY and queues the shot in FLYING. An
 * end-of-tick listener trails each queued arrow and records its last live position in LAST. It
 * detonates at that point once the arrow is removed, stops moving or outlives its flight limit.
 * blast plays the effects, hurts and pushes the entities that target accepts, then buffs the
 * shooter. All three collections are static, so every player and level shares them.
 */
package com.lanvanix.skills.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Echo Shot — charge a bow (full draw = crit arrow), sneak-fire for a
 * supercharged AoE blast.
 *
 * - Requires a FULL-DRAW crit arrow AND that you are SNEAKING at release
 *   (so normal bow use is untouched).
 * - On impact (or fizzing out) it detonates in a wide ring: big damage +
 *   knockback, a spectacular particle show, and a self-buff.
 * - 20-second cooldown, checked and enforced on the server.
 */
public final class EchoShot {
    private EchoShot() {}

    /**
     * Added to the server tick count when a shot is accepted, so READY holds an absolute tick
     * rather than a countdown.
     */
    private static final int COOLDOWN_TICKS = 400;    // 20s
    private static final float DAMAGE = 8.0f;         // ≈ 4 hearts
    private static final double RADIUS = 4.0;

    /**
     * born is the server tick at acceptance; the tick loop compares it against the 120-tick flight
     * limit.
     */
    private record Shot(AbstractArrow arrow, ServerPlayer owner, long born) {}

    /**
     * Only the load listener adds to this list, and only the tick loop's iterator removes from it,
     * so a shot blasts exactly once.
     */
    private static final List<Shot> FLYING = new ArrayList<>();
    /**
     * Player UUID to the first tick a new shot is allowed; a missing entry reads as 0, so a
     * player's first shot always passes. Entries are overwritten but never removed.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * Keyed by entity id; holds the position from the last tick the arrow was still present, so a
     * removed arrow blasts where it was last seen.
     */
    private static final Map<Integer, Vec3> LAST = new HashMap<>();

    public static void init() {
        // Catch the crit arrow the moment it spawns: sneaking + full draw.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (!(e instanceof AbstractArrow arrow)) return;
            Entity o = arrow.getOwner();
            if (!(o instanceof ServerPlayer p) || !p.isShiftKeyDown()) return;
            if (!arrow.isCritArrow()) return;                         // full draw gate
            ItemStack w = arrow.getWeaponItem();
            if (w == null || !w.is(Items.BOW)) return;                // bow only
            // ENTITY_LOAD also fires when an existing arrow is loaded again, and such an arrow has
            // a higher tick count, so it is ignored.
            if (arrow.tickCount > 2) return;                          // only fresh shots

            long now = level.getServer().getTickCount();
            long ready = READY.getOrDefault(p.getUUID(), 0L);
            if (now < ready) {
                // Rounds up to whole seconds: 21 ticks left gives (21+19)/20 = 2, and exactly 20
                // gives 1.
                long left = (ready - now + 19) / 20;
                p.sendOverlayMessage(Component.literal("✦ Echo Shot ready in " + left + "s")
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
            // The cooldown is charged when the arrow is fired, not when it lands, so a shot that
            // fizzles still costs the full 400 ticks.
            READY.put(p.getUUID(), now + COOLDOWN_TICKS);
            FLYING.add(new Shot(arrow, p, now));
            arrow.addTag("zs_echo_shot");
            // whoosh cue as it leaves
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        });

        // Trail the flying arrow + watch for impact.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            if (FLYING.isEmpty()) return;
            long now = s.getTickCount();
            Iterator<Shot> it = FLYING.iterator();
            while (it.hasNext()) {
                Shot sh = it.next();
                AbstractArrow a = sh.arrow();
                ServerLevel level = (ServerLevel) a.level();

                // A removed arrow uses LAST; if it vanished before the tick loop ever saw it, no
                // entry exists and its own current position is used instead.
                Vec3 pos = a.isRemoved()
                        ? LAST.getOrDefault(a.getId(), a.position())
                        : a.position();
                // Squared speed under 0.0001 means under 0.01 blocks per tick, which catches an
                // arrow stuck in a block. The tickCount guard stops a just-spawned arrow from
                // counting as landed.
                boolean landed = a.isRemoved()
                        || (a.tickCount > 2 && a.getDeltaMovement().lengthSqr() < 0.0001);

                if (!a.isRemoved()) {
                    // Stored every live tick so that LAST always trails by at most one tick when
                    // removal is detected.
                    LAST.put(a.getId(), a.position());
                    // mystic trail
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            pos.x, pos.y, pos.z, 2, 0.05, 0.05, 0.05, 0.0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            pos.x, pos.y, pos.z, 1, 0.05, 0.05, 0.05, 0.0);
                }

                // Removal goes through the iterator because the list is being walked. A timed-out
                // arrow blasts wherever it currently is, even in mid-air.
                if (landed || now - sh.born() > 120) {           // 6s max flight, else fizzle
                    it.remove();
                    LAST.remove(a.getId());
                    blast(sh.owner(), level, pos);
                }
            }
        });
    }

    private static void blast(ServerPlayer p, ServerLevel level, Vec3 c) {
        // --- spectacle: sky + ground ---
        level.sendParticles(ParticleTypes.SONIC_BOOM,
                c.x, c.y + 0.6, c.z, 1, 0.0, 0.0, 0.0, 0.0);            // expanding shockwave ring
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                c.x, c.y + 0.4, c.z, 1, 0.0, 0.0, 0.0, 0.0);            // ground blast
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFF7FE3EC),
                c.x, c.y + 0.8, c.z, 2, 0.0, 0.0, 0.0, 0.0);            // bright cyan flash
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                c.x, c.y + 0.5, c.z, 40, 0.8, 0.5, 0.8, 0.12);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                c.x, c.y + 0.8, c.z, 50, 1.2, 0.8, 1.2, 0.30);
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                c.x, c.y + 0.5, c.z, 14, 0.6, 0.4, 0.6, 0.06);
        // floor-hugging ring of dust so the radius reads on the ground
        DustParticleOptions teal = new DustParticleOptions(0x7FE3EC, 1.8f);
        for (int i = 0; i < 36; i++) {
            // Spaces 36 points 10 degrees apart; for example, i = 9 gives π/2, which places the
            // dust at c.z + RADIUS on the ring.
            double a = (i * Math.PI * 2) / 36;
            level.sendParticles(teal, c.x + Math.cos(a) * RADIUS, c.y + 0.2,
                    c.z + Math.sin(a) * RADIUS, 1, 0, 0.05, 0, 0.0);
        }
        // --- sound: thump + boom + crackle ---
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.2f, 1.2f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.7f, 1.4f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.6f, 1.6f);

        // --- damage & knockback ---
        int hits = 0;
        // The box reaches RADIUS horizontally and 2.5 vertically from the impact point, making it
        // 8 by 5 by 8. target then trims it to a sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(RADIUS, 2.5, RADIUS),
                x -> target(p, x, c))) {
            // The damage is attributed to the shooter with no arrow entity as the direct source.
            e.hurtServer(level, p.damageSources().arrow(null, p), DAMAGE);
            // Drops the vertical part so the push is purely outward on the ground plane.
            Vec3 away = e.position().subtract(c).multiply(1, 0, 1);
            // Skips normalize for an entity almost exactly at the centre, which leaves it a
            // near-zero horizontal push. Otherwise an entity 3 blocks east becomes (3,0,0), then
            // (0.6,0,0).
            if (away.lengthSqr() > 1.0e-4) away = away.normalize().scale(0.6);
            e.push(away.x, 0.35, away.z);
            // Flags the changed motion to be sent to clients.
            e.needsSync = true;
            hits++;
        }

        // --- reward your own draw: brief speed + regen ---
        if (p.isAlive()) {
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0, true, true));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, true));
            // The hit count is shown only when at least one entity was struck.
            p.sendOverlayMessage(Component.literal("✦ Echo Shot!" + (hits > 0 ? "  " + hits + " hit" : ""))
                    .withStyle(s -> s.withColor(0x7FE3EC)));
        }
    }

    /** Hit mobs near the blast — not yourself, not protected NPCs, not tamed pets, not in blocked regions. */
    private static boolean target(ServerPlayer p, LivingEntity e, Vec3 c) {
        // Rejects any entity that is named by one of the listed types, carries the quest tag, or
        // has any owner at all. It also rejects entities in a region where Regions.blocked is true
        // for this shooter. A squared distance of 17 keeps entities within about 4.12 blocks of
        // the impact point. That is slightly past RADIUS, but the box's 2.5-block height still
        // caps it vertically.
        if (e == p || !e.isAlive() || e.isInvulnerable()) return false;
        if (e instanceof Player) return false;                         // keep the blast at mobs
        EntityType<?> t = e.getType();
        if (t == EntityTypes.VILLAGER || t == EntityTypes.WANDERING_TRADER
                || t == EntityTypes.IRON_GOLEM || t == EntityTypes.ARMOR_STAND
                || t == EntityTypes.MANNEQUIN) return false;            // never harm town/quest NPCs
        if (e.entityTags().contains("lanvanix_quest_npc")) return false;
        if (e instanceof OwnableEntity o && o.getOwner() != null) return false;
        if (Regions.at(e.level(), e.blockPosition()) != null
                && Regions.blocked(p, e.level(), e.blockPosition())) return false;
        return e.position().distanceToSqr(c) <= 17.0;
    }
}
