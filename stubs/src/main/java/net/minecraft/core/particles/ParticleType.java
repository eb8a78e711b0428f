// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A kind of particle; registered in BuiltInRegistries.PARTICLE_TYPE by ParticleTypes.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    @Override public String toString() {
        Object id = BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
