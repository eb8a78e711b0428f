// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// On its first tick it hurts (5) and ignites (8 s) living entities within 3 blocks, then it is gone after 2 ticks.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setCause(ServerPlayer cause) { this.cause = cause; }
    public ServerPlayer getCause() { return cause; }

    @Override protected boolean canMove() { return false; }

    @Override
    public void tick() {
        if (tickCount == 0 && level() instanceof ServerLevel level) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0), LivingEntity::isAlive)) {
                e.igniteForSeconds(8.0f);
                e.hurtServer(level, damageSources().lightningBolt(), 5.0f);
            }
        }
        super.tick();
        if (tickCount >= 2) discard();
    }
}
