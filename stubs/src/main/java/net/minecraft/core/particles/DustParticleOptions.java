// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Redstone-dust particle with an RGB color and a size.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    @Override public String toString() { return getType() + String.format(" #%06X x%.1f", color & 0xFFFFFF, scale); }
}
