/*
 * Tracks Timber and Vein Miner cooldowns per player and per perk in memory, using wall-clock
 * milliseconds. canUse decides whether a perk may fire now and nudges a waiting player. used
 * starts the clock after a firing by storing a ready-at time. The tick handler registered by init
 * clears expired entries once a second and announces them. cooldownSeconds turns the current skill
 * level into a length, using the bounds in Bonuses.
 */
package com.lanvanix.skills;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Timber and Vein Miner cool down after each use; the higher the level, the shorter the cooldown,
 *  until there is none at the perk's full level. In-memory: cooldowns reset on a server restart. */
public final class PerkCooldowns {
    private PerkCooldowns() {}

    /**
     * Ties each perk to the skill whose level sets its cooldown, and to the label used in every
     * chat line about it.
     */
    public enum Perk {
        TIMBER(Skill.WOODCUTTING, "🌲 Timber"),
        VEIN(Skill.MINING, "⛏ Vein Miner");

        final Skill skill;
        final String label;

        Perk(Skill skill, String label) {
            this.skill = skill;
            this.label = label;
        }
    }

    /** When each perk is ready again: absent/past = ready now. */
    private static final Map<UUID, Map<Perk, Long>> READY_AT = new HashMap<>();
    /** Throttle for the "still cooling down" line. */
    private static final Map<UUID, Long> LAST_WARN = new HashMap<>();

    public static void init() {
        // Once a second, announce the perks that are ready again.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Expired entries are removed even when getPlayer returns null, so a player who was
            // offline when the clock ran out gets no announcement later.
            if (server.getTickCount() % 20 != 0) return;
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, Map<Perk, Long>>> it = READY_AT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Map<Perk, Long>> e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                Iterator<Map.Entry<Perk, Long>> perks = e.getValue().entrySet().iterator();
                while (perks.hasNext()) {
                    Map.Entry<Perk, Long> pe = perks.next();
                    // Still cooling: left in place for a later pass.
                    if (pe.getValue() > now) continue;
                    perks.remove();
                    if (p != null) {
                        p.sendSystemMessage(Component.literal("✨ " + pe.getKey().label + " is ready again!")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                        p.level().playSound(null, p.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
                    }
                }
                // Removing the emptied inner map keeps READY_AT from holding one map for every
                // player who ever used a perk.
                if (e.getValue().isEmpty()) it.remove();
            }
        });
    }

    /**
     * Cooldown in seconds at this level: 0 at (and above) the full level, -1 before the trial.
     * Between them it shortens linearly - level 30 gets the slowest cooldown, one below the full level
     * the fastest.
     */
    public static int cooldownSeconds(Perk perk, int level) {
        // Timber: full 70, steps 70-1-30 = 39. Level 30 gives 600s, level 50 gives 600 - 510*20/39
        // ≈ 338s, and level 69 gives 90s. Vein: steps 54, so level 57 gives 600 - 540*0.5 = 330s
        // and level 84 gives 60s.
        int full = perk == Perk.TIMBER ? Bonuses.TIMBER_LEVEL : Bonuses.VEIN_LEVEL;
        int slowest = perk == Perk.TIMBER ? Bonuses.TIMBER_TRIAL_COOLDOWN_MAX : Bonuses.VEIN_TRIAL_COOLDOWN_MAX;
        int fastest = perk == Perk.TIMBER ? Bonuses.TIMBER_TRIAL_COOLDOWN_MIN : Bonuses.VEIN_TRIAL_COOLDOWN_MIN;
        // The full-level check comes first, so any level at or above it returns 0 even if the
        // trial level were set higher.
        if (level >= full) return 0;
        if (level < Bonuses.PERK_TRIAL_LEVEL) return -1;
        // Math.max keeps the divisor at least 1 if full were set within one level of the trial
        // level.
        int steps = Math.max(1, full - 1 - Bonuses.PERK_TRIAL_LEVEL);
        double t = (double) (level - Bonuses.PERK_TRIAL_LEVEL) / steps;
        return (int) Math.round(slowest + (fastest - slowest) * t);
    }

    /** Is this perk ready? If not, it nudges you - but not more than once per 15s. */
    public static boolean canUse(ServerPlayer p, Perk perk) {
        // The level is read fresh each call. A clock that is already running keeps its stored end
        // time if the level rises, but reaching the full level makes cd 0 and returns true at
        // once.
        int level = SkillManager.getLevel(p, perk.skill);
        int cd = cooldownSeconds(perk, level);
        if (cd < 0) return false; // before the trial level the perk is not unlocked
        if (cd == 0) return true; // past the full level: no cooldown
        long left = remainingMs(p, perk);
        if (left <= 0L) return true;
        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(p.getUUID());
        // The timestamp is updated only when a message goes out, so repeated attempts within 15
        // seconds of it stay silent.
        if (last == null || now - last > 15_000L) {
            LAST_WARN.put(p.getUUID(), now);
            p.sendSystemMessage(Component.literal("⏳ " + perk.label + " is cooling down: " + format(left) + " left")
                .withStyle(ChatFormatting.GRAY));
        }
        return false;
    }

    /** A perk just went off: start the clock (no clock at the full level and beyond). */
    public static void used(ServerPlayer p, Perk perk) {
        int cd = cooldownSeconds(perk, SkillManager.getLevel(p, perk.skill));
        if (cd <= 0) return;
        READY_AT.computeIfAbsent(p.getUUID(), u -> new HashMap<>())
            .put(perk, System.currentTimeMillis() + cd * 1000L);
        int full = perk == Perk.TIMBER ? Bonuses.TIMBER_LEVEL : Bonuses.VEIN_LEVEL;
        p.sendSystemMessage(Component.literal(perk.label + " used! Ready again in "
                + format(cd * 1000L) + "  (no cooldown at Lv " + full + ")")
            .withStyle(ChatFormatting.GOLD));
    }

    private static long remainingMs(ServerPlayer p, Perk perk) {
        Map<Perk, Long> m = READY_AT.get(p.getUUID());
        if (m == null) return 0L;
        Long at = m.get(perk);
        // Negative once the ready time has passed, which canUse treats as ready.
        return at == null ? 0L : at - System.currentTimeMillis();
    }

    /** "10m", "1m 30s", "45s" - whole seconds rounded up, at least 1s. */
    public static String format(long ms) {
        // Rounds up: 90000 ms gives 90s, shown as "1m 30s". 600000 gives "10m". 1 ms and 0 ms both
        // become "1s" through the max.
        long s = Math.max(1L, (ms + 999L) / 1000L);
        long m = s / 60L;
        s = s % 60L;
        return m > 0L ? (s > 0L ? m + "m " + s + "s" : m + "m") : s + "s";
    }
}
