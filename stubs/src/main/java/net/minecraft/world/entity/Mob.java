// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A mob: NoAI (then it does not move), persistence, and a look control that turns it toward a point.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    private final LookControl lookControl = new LookControl(this);
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public LookControl getLookControl() { return lookControl; }

    @Override
    protected boolean canMove() { return !noAi; }

    @Override
    public void tick() {
        super.tick();
        if (!noAi) lookControl.tick();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) out.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        persistenceRequired = in.getBooleanOr("PersistenceRequired", persistenceRequired);
        noAi = in.getBooleanOr("NoAI", noAi);
    }
}
