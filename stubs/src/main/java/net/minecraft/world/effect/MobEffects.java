// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The effects the mod names or looks up by id, registered in BuiltInRegistries.MOB_EFFECT when this class loads.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> STRENGTH = register("strength");
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> RESISTANCE = register("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing");
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");
    public static final Holder<MobEffect> POISON = register("poison");
    public static final Holder<MobEffect> WITHER = register("wither");
    public static final Holder<MobEffect> ABSORPTION = register("absorption");
    public static final Holder<MobEffect> GLOWING = register("glowing");
    public static final Holder<MobEffect> LEVITATION = register("levitation");
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling");
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace");

    private static Holder<MobEffect> register(String path) {
        // Each id gets a bare MobEffect with no category, colour or attribute modifiers, while the
        // game registers an effect object that carries them.
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(path), new MobEffect());
    }
}
