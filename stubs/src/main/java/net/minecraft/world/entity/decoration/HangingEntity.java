// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Paintings and item frames: fixed to a block, they never move.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }

    @Override protected boolean canMove() { return false; }
}
