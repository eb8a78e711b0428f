// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The fluid in a block space: "empty" or the fluid block's id (water, lava).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    private final String fluid;

    public FluidState(String fluid) { this.fluid = fluid; }

    public boolean isEmpty() { return fluid == null; }
    @Override public String toString() { return fluid == null ? "empty" : fluid; }
}
