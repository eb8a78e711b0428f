// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Frame timing handed to HUD elements; the stand-in renders whole ticks, so the partial tick is fixed.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1f; }
        @Override public float getGameTimeDeltaTicks() { return 1f; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();
}
