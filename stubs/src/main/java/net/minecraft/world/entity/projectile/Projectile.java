// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Something shot or thrown: remembers who shot it (by UUID, looked up in the level); a hit goes
// through onHit, which hands it to onHitEntity or onHitBlock as the game does.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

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

    /** Sets the flight from a rotation (degrees, as the shooter looks) and a speed in blocks per tick; the stand-in shoots straight (no roll, no inaccuracy). */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        Vec3 dir = new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        setDeltaMovement(dir.scale(velocity));
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Something was hit: an entity or a block face. */
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {}

    protected void onHitBlock(BlockHitResult result) {}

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
