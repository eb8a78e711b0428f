// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Something shot or thrown: remembers who shot it (by UUID, looked up in the level).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerId == null || level() == null) return null;
        cachedOwner = level().getEntity(ownerId);
        return cachedOwner;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        if (ownerId != null) out.putString("Owner", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        in.getString("Owner").ifPresent(s -> {
            try { ownerId = UUID.fromString(s); cachedOwner = null; } catch (IllegalArgumentException ignored) { }
        });
    }
}
