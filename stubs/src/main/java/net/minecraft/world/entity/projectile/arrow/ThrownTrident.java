// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A thrown trident: deals 8 on its one entity hit, then drops back from the target and falls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }

    /** Thrown by owner; the trident stack is its weapon. */
    public ThrownTrident(Level level, LivingEntity owner, ItemStack trident) { super(EntityTypes.TRIDENT, owner, level, trident); }

    @Override
    protected boolean canHitEntities() { return !dealtDamage; }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        dealtDamage = true;
        if (level() instanceof ServerLevel sl) result.getEntity().hurtServer(sl, damageSources().arrow(this, getOwner()), 8.0f);
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
