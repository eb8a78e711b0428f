// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** The owner if it is loaded in the entity's level, else null. */
    LivingEntity getOwner();
}
