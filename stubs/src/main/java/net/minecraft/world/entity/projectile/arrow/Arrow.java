// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A plain arrow (the minecraft:arrow entity), as a bow or crossbow shoots it.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    public Arrow(Level level, LivingEntity owner, ItemStack weapon) { super(EntityTypes.ARROW, owner, level, weapon); }
}
