// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Why an entity is being created from saved data, and whether the data is trusted as-is.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean trusted) {
}
