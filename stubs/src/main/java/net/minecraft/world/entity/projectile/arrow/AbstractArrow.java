// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An arrow-like projectile: critical flag and the weapon it was shot from. Each tick it flies along
// its motion (drag 0.99, gravity 0.05); the first living entity (not its owner) or solid block on
// the way is hit through onHit. An entity takes arrow damage and the arrow is gone; a block stops it.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private boolean critArrow;
    private ItemStack firedFromWeapon;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /** Shot by owner from its eyes with the given weapon (bow, crossbow, trident). */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        firedFromWeapon = weapon == null ? null : weapon.copy();
    }

    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    /** The bow/crossbow/trident it was fired from, or null. */
    @Override
    public ItemStack getWeaponItem() { return firedFromWeapon; }

    /** Arrows fly in tick below, not by the plain entity fall. */
    @Override
    protected boolean canMove() { return false; }

    @Override
    public void tick() {
        super.tick();
        if (inGround || isRemoved()) return;
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = clipBlocks(from, to);
        if (hit != null) to = hit.getLocation();
        EntityHitResult e = canHitEntities() ? ProjectileUtil.getEntityHitResult(this, from, to, new AABB(from, to).inflate(1.0),
                t -> t instanceof LivingEntity l && l.isAlive() && !l.isSpectator() && t != getOwner(), Double.MAX_VALUE) : null;
        if (e != null) hit = e;
        if (hit != null) onHit(hit);
        if (isRemoved() || inGround) return;
        Vec3 d = getDeltaMovement();
        if (hit == null) setPos(to.x, to.y, to.z);
        setDeltaMovement(d.scale(0.99).add(0, isNoGravity() ? 0 : -0.05, 0));
    }

    /** False once the projectile may hit no more entities (a trident after its hit). */
    protected boolean canHitEntities() { return true; }

    /** An entity hit: damage grows with speed (2 per block per tick, more when critical), then the arrow is gone. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        float damage = (float) Math.ceil(getDeltaMovement().length() * 2.0) + (critArrow ? 2 : 0);
        if (level() instanceof ServerLevel sl) target.hurtServer(sl, damageSources().arrow(this, getOwner()), damage);
        discard();
    }

    /** A block hit: the arrow sticks where it hit and stops. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    /** The first solid block the segment from..to enters (checked every 0.05 blocks), or null. */
    private BlockHitResult clipBlocks(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int n = Math.max(1, (int) Math.ceil(d.length() / 0.05));
        BlockPos last = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 1; i <= n; i++) {
            Vec3 p = from.add(d.scale((double) i / n));
            BlockPos b = BlockPos.containing(p.x, p.y, p.z);
            if (b.equals(last)) continue;
            BlockState st = level().getBlockState(b);
            if (!st.isAir() && st.getFluidState().isEmpty() && !st.getCollisionShape(level(), b).isEmpty()) {
                Direction face = last.getX() != b.getX() ? (last.getX() < b.getX() ? Direction.WEST : Direction.EAST)
                        : last.getY() != b.getY() ? (last.getY() < b.getY() ? Direction.DOWN : Direction.UP)
                        : (last.getZ() < b.getZ() ? Direction.NORTH : Direction.SOUTH);
                return new BlockHitResult(p, face, b, false);
            }
            last = b;
        }
        return null;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("crit", critArrow);
        out.putBoolean("inGround", inGround);
        if (firedFromWeapon != null && !firedFromWeapon.isEmpty()) out.store("weapon", ItemStack.CODEC, firedFromWeapon);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        critArrow = in.getBooleanOr("crit", critArrow);
        inGround = in.getBooleanOr("inGround", inGround);
        in.read("weapon", ItemStack.CODEC).ifPresent(s -> firedFromWeapon = s);
    }
}
