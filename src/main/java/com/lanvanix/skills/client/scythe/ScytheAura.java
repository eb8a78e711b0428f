/*
 * Maps a scythe skin id to an aura: an RGB color used for dust particles and a secondary particle
 * type. A null skin returns null, and any unlisted scythe skin falls back to a red flame aura.
 */
package com.lanvanix.skills.client.scythe;

import net.minecraft.core.particles.ParticleTypes;

/** Warna dan partikel aura per skin scythe. */
public final class ScytheAura {
    private ScytheAura() {
    }

    /**
     * color is a 0xRRGGBB integer; particle is spawned for the non-dust share of aura particles.
     */
    public record Aura(int color, net.minecraft.core.particles.ParticleOptions particle) {
    }

    public static Aura of(String skin) {
        if (skin == null) return null;
        return switch (skin) {
            case "scythe_void" -> new Aura(0xB060FF, ParticleTypes.REVERSE_PORTAL);
            case "scythe_jade" -> new Aura(0x45F08A, ParticleTypes.HAPPY_VILLAGER);
            case "scythe_frost" -> new Aura(0x7FE8FF, ParticleTypes.SNOWFLAKE);
            case "scythe_solar" -> new Aura(0xFFC23A, ParticleTypes.SMALL_FLAME);
            case "scythe_moon" -> new Aura(0xEAF0FF, ParticleTypes.END_ROD);
            case "scythe_sakura" -> new Aura(0xFF8CD0, ParticleTypes.CHERRY_LEAVES);
            default -> new Aura(0xFF3048, ParticleTypes.FLAME); // skin scythe lain
        };
    }
}
