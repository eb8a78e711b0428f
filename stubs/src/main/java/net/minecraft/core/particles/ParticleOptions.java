// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What a level sends with sendParticles: a particle type (id from BuiltInRegistries.PARTICLE_TYPE) plus its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
