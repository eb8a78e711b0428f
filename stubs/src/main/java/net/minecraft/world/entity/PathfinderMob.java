// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Base of the plain ground mobs (animals, golems); no AI in the stand-in.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
