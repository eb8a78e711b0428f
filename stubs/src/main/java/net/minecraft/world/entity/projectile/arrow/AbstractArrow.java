// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An arrow-like projectile: critical flag and the weapon it was shot from; it flies with gravity and
// stops when it reaches solid ground.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractArrow extends Projectile {
    private boolean critArrow;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    /** The bow/crossbow/trident it was fired from, or null. */
    @Override
    public ItemStack getWeaponItem() { return firedFromWeapon; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("crit", critArrow);
        if (firedFromWeapon != null && !firedFromWeapon.isEmpty()) out.store("weapon", ItemStack.CODEC, firedFromWeapon);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        critArrow = in.getBooleanOr("crit", critArrow);
        in.read("weapon", ItemStack.CODEC).ifPresent(s -> firedFromWeapon = s);
    }
}
