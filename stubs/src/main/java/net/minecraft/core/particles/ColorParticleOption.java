// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A tinted particle (e.g. FLASH) with an ARGB color.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
    @Override public String toString() { return type + String.format(" #%08X", color); }
}
