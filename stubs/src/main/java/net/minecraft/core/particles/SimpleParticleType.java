// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A particle type without options: it is its own ParticleOptions.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override public SimpleParticleType getType() { return this; }
}
