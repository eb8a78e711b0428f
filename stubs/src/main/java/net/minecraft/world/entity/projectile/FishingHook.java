// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A fishing bobber in water: waits to lure (100-600 ticks), a fish approaches (20-80), then nibbles
// (20-40 ticks) - reeling in during the nibble catches a cod; then it starts over. Floats in place,
// three blocks ahead of the player who cast it, until reeled in or the rod is put away.
package net.minecraft.world.entity.projectile;

import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Projectile {
    private int timeUntilLured, timeUntilHooked, nibble;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
        setNoGravity(true);
        timeUntilLured = 100 + getRandom().nextInt(501);
    }

    /** Cast by the player's rod; the player's fishing field points at it (luck and lure speed are not modelled). */
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityTypes.FISHING_BOBBER, level);
        setOwner(player);
        Vec3 at = player.position().add(player.getViewVector(1.0f).scale(3.0));
        setPos(at.x, at.y, at.z);
        player.fishing = this;
    }

    /** Reels in: a cod comes to the player when a fish is nibbling (returns 1, and counts as a fish caught), else 0; the hook is gone either way. */
    public int retrieve(ItemStack rod) {
        int caught = 0;
        if (getOwner() instanceof Player p) {
            if (nibble > 0) {
                level().addFreshEntity(new ItemEntity(level(), p.getX(), p.getY(), p.getZ(), new ItemStack(Items.COD)));
                caught = 1;
                p.awardStat(Stats.FISH_CAUGHT, 1);
            }
            p.fishing = null;
        }
        discard();
        return caught;
    }

    @Override
    public void tick() {
        super.tick();
        if (getOwner() == null || getOwner().isRemoved()) { discard(); return; }
        if (getOwner() instanceof Player p && !p.getMainHandItem().is(Items.FISHING_ROD) && !p.getOffhandItem().is(Items.FISHING_ROD)) {
            p.fishing = null;   // the rod was put away
            discard();
            return;
        }
        if (nibble > 0) {
            if (--nibble == 0) timeUntilLured = 100 + getRandom().nextInt(501);
        } else if (timeUntilHooked > 0) {
            if (--timeUntilHooked == 0) nibble = 20 + getRandom().nextInt(21);
        } else if (timeUntilLured > 0) {
            if (--timeUntilLured == 0) timeUntilHooked = 20 + getRandom().nextInt(61);
        }
    }
}
