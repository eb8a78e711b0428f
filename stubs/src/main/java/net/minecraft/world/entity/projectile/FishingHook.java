// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A fishing bobber in water: waits to lure (100-600 ticks), a fish approaches (20-80), then nibbles
// (20-40 ticks) - reeling in during the nibble catches; then it starts over. Floats in place.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private int timeUntilLured, timeUntilHooked, nibble;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
        setNoGravity(true);
        timeUntilLured = 100 + getRandom().nextInt(501);
    }

    @Override
    public void tick() {
        super.tick();
        if (getOwner() == null || getOwner().isRemoved()) { discard(); return; }
        if (nibble > 0) {
            if (--nibble == 0) timeUntilLured = 100 + getRandom().nextInt(501);
        } else if (timeUntilHooked > 0) {
            if (--timeUntilHooked == 0) nibble = 20 + getRandom().nextInt(21);
        } else if (timeUntilLured > 0) {
            if (--timeUntilLured == 0) timeUntilHooked = 20 + getRandom().nextInt(61);
        }
    }
}
