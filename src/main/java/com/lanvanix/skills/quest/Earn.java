/*
 * Meters how much Rex and how many tickets a player may receive per day, keeping the running
 * totals and their day key in the player's GachaStore data. Every public method calls roll first,
 * so the counters reset on first use each day rather than on a timer.
 */
package com.lanvanix.skills.quest;

import com.lanvanix.skills.gacha.GachaStore;

/** Daily limits for Rex and tickets, reset when the day changes. */
public final class Earn {
    /** Rex that can be earned through these limits in a single day. */
    public static final int REX_CAP = 90;
    /** Tickets a player can be awarded in a single day. */
    public static final int TICKET_CAP = 1;

    private Earn() {}

    private static void roll(GachaStore.PlayerData d) {
        String day = Quests.today();
        // The first call on a new day resets both counters; a null capDay also triggers the reset.
        if (!day.equals(d.capDay)) {
            d.capDay = day;
            d.capRex = 0;
            d.capTickets = 0;
        }
    }

    /** Adds up to {@link #REX_CAP} worth of Rex for the day. Returns how much was actually awarded. */
    public static int rex(GachaStore.PlayerData d, int n) {
        roll(d);
        // Grants min(n, room left) and never less than zero: with capRex 80 and n 25, ok is 10,
        // and a negative n gives 0.
        int ok = Math.max(0, Math.min(n, REX_CAP - d.capRex));
        d.capRex += ok;
        return ok;
    }

    /** True if a ticket was awarded, false when the daily cap has been used up. */
    public static boolean ticket(GachaStore.PlayerData d) {
        roll(d);
        if (d.capTickets >= TICKET_CAP) return false;
        d.capTickets++;
        return true;
    }

    public static int rexLeft(GachaStore.PlayerData d) {
        roll(d);
        return Math.max(0, REX_CAP - d.capRex);
    }
}
