/*
 * Plays short sound cues by sending a sound packet to one player's connection at that player's
 * position, so only that player hears it. Every cue funnels into play, which uses the MASTER
 * category and one shared RandomSource for seeds and pitch variation.
 */
package com.lanvanix.skills.party;

import java.util.Collection;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Party Games sound cues, sent straight to each player as sound packets
 * at the player's own position.
 */
final class Sfx {
    private Sfx() {}

    /**
     * Shared by every cue for packet seeds and random pitches.
     */
    private static final RandomSource R = RandomSource.create();

    /** Play one sound directly to one player. */
    static void play(ServerPlayer p, SoundEvent e, float vol, float pitch) {
        // A null player is ignored, so callers can pass a missing player.
        if (p == null) return;
        // Each packet gets a fresh seed from R.
        p.connection.send(new ClientboundSoundPacket(Holder.direct(e), SoundSource.MASTER,
                p.getX(), p.getY(), p.getZ(), vol, pitch, R.nextLong()));
    }
    static void play(ServerPlayer p, Holder<SoundEvent> e, float vol, float pitch) {
        // Unwraps a registered holder and plays its sound the same way.
        play(p, e.value(), vol, pitch);
    }
    static void all(Collection<ServerPlayer> ps, SoundEvent e, float vol, float pitch) {
        for (ServerPlayer p : ps) play(p, e, vol, pitch);
    }

    /** Witch laugh for everyone, one shared pitch — used for eliminations. */
    static void laugh(Collection<ServerPlayer> ps) {
        // Pitch is drawn once, in 0.95..1.30, so everyone hears the same laugh.
        float pitch = 0.95f + R.nextFloat() * 0.35f;
        for (ServerPlayer p : ps) play(p, SoundEvents.WITCH_CELEBRATE, 0.9f, pitch);
    }

    /** A goat scream followed by a bonk. */
    static void fail(ServerPlayer p) {
        // Goat pitch varies in 0.9..1.2, and the anvil clang follows in the same tick.
        play(p, SoundEvents.GOAT_SCREAMING_AMBIENT, 1.0f, 0.9f + R.nextFloat() * 0.3f);
        bonk(p);
    }

    /** Anvil clang. */
    static void bonk(ServerPlayer p) { play(p, SoundEvents.ANVIL_LAND, 0.45f, 1.9f); }

    /** Slime boing. */
    static void boing(ServerPlayer p) { play(p, SoundEvents.SLIME_JUMP, 1.0f, 1.4f); }

    /** Burp with a random pitch. */
    static void burp(ServerPlayer p) { play(p, SoundEvents.PLAYER_BURP, 1.0f, 0.8f + R.nextFloat() * 0.4f); }

    /** Pop: puffer fish blow-out plus a firework blast. */
    static void pop(ServerPlayer p) {
        play(p, SoundEvents.PUFFER_FISH_BLOW_OUT, 1.0f, 1.2f);
        play(p, SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.6f);
    }

    /** Score ding — the XP pickup sound. */
    static void good(ServerPlayer p) {
        // Pitch lands in 1.4..1.7, so repeated dings differ slightly.
        play(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f, 1.4f + R.nextFloat() * 0.3f);
    }

    /** Note block bell at the given pitch. */
    static void ding(ServerPlayer p, float pitch) {
        play(p, SoundEvents.NOTE_BLOCK_BELL, 1.0f, pitch);
    }
    /** Note block hi-hat at the given pitch. */
    static void tick(ServerPlayer p, float pitch) {
        play(p, SoundEvents.NOTE_BLOCK_HAT, 0.8f, pitch);
    }
    /** Low didgeridoo buzzer. */
    static void buzz(ServerPlayer p) {
        play(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 1.0f, 0.6f);
    }
    /** The win chime: toast + villager celebration. */
    static void win(ServerPlayer p) {
        // Both sounds are sent together, so they overlap rather than play in sequence.
        play(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.0f);
        play(p, SoundEvents.VILLAGER_CELEBRATE, 1.0f, 1.1f);
    }
    /** Villager rejection. */
    static void huh(ServerPlayer p) { play(p, SoundEvents.VILLAGER_NO, 1.0f, 1.2f); }
    /** Pillager cheer with a firework twinkle. */
    static void cheer(ServerPlayer p) {
        // As with win, the two sounds overlap.
        play(p, SoundEvents.PILLAGER_CELEBRATE, 0.8f, 1.3f);
        play(p, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.6f, 1.0f);
    }
}
