// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A rideable flying mob; its flying speed is the FLYING_SPEED attribute. It floats (no gravity).
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class HappyGhast extends PathfinderMob {
    public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }
}
