// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A tameable animal: owner by UUID, looked up in the level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override
    public LivingEntity getOwner() {
        if (owner == null || level() == null) return null;
        return level().getEntity(owner) instanceof LivingEntity l ? l : null;
    }

    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.equals(entity.getUUID()); }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (owner != null) out.putString("Owner", owner.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        in.getString("Owner").ifPresent(s -> { try { owner = UUID.fromString(s); } catch (IllegalArgumentException ignored) { } });
    }
}
