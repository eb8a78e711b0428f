// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A kind of damage; its key (DamageTypes) is what DamageSource.is compares.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
