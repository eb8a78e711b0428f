/*
 * Static, instance-less preview flag and per-slot strings shared client-wide.
 */
package com.lanvanix.skills.client.gacha;

/** Client-side state for the cosmetic preview. */
public final class SkinPreview {
    private SkinPreview() {}
    public static boolean active;
    public static String wings, sword, head, legs, chest, feet, bow;
}
