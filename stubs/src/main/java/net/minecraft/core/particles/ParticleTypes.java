// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The particle types the mod sends, registered in BuiltInRegistries.PARTICLE_TYPE under their vanilla ids.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType BUBBLE_POP = register("bubble_pop", new SimpleParticleType());
    public static final SimpleParticleType CHERRY_LEAVES = register("cherry_leaves", new SimpleParticleType());
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore", new SimpleParticleType());
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType());
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType());
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType());
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType());
    public static final SimpleParticleType FIREWORK = register("firework", new SimpleParticleType());
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType());
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType());
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType());
    public static final SimpleParticleType ITEM_SNOWBALL = register("item_snowball", new SimpleParticleType());
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType());
    public static final SimpleParticleType NOTE = register("note", new SimpleParticleType());
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType());
    public static final SimpleParticleType PORTAL = register("portal", new SimpleParticleType());
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal", new SimpleParticleType());
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul", new SimpleParticleType());
    public static final SimpleParticleType SNOWFLAKE = register("snowflake", new SimpleParticleType());
    public static final SimpleParticleType SONIC_BOOM = register("sonic_boom", new SimpleParticleType());
    public static final SimpleParticleType SOUL = register("soul", new SimpleParticleType());
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType());
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType());
    public static final SimpleParticleType SQUID_INK = register("squid_ink", new SimpleParticleType());
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack", new SimpleParticleType());
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying", new SimpleParticleType());
    public static final SimpleParticleType WAX_OFF = register("wax_off", new SimpleParticleType());
    public static final SimpleParticleType WAX_ON = register("wax_on", new SimpleParticleType());
    public static final ParticleType<ColorParticleOption> FLASH = register("flash", new ParticleType<>());
    /** Type of DustParticleOptions. */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>());

    /**
     * The types are registered with no codec for their options, unlike Minecraft, whose particle
     * types carry a codec and a stream codec so their options can be saved and sent.
     */
    private static <T extends ParticleType<?>> T register(String path, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(path), type);
    }
}
