// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Fired by LivingEntity.hurtServer (ALLOW_DAMAGE / AFTER_DAMAGE) and on death (ALLOW_DEATH / AFTER_DEATH).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDamage l : listeners) if (!l.allowDamage(entity, source, amount)) return false;
                return true;
            });

    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class,
            listeners -> (entity, source, baseDamage, damageTaken, blocked) -> {
                for (AfterDamage l : listeners) l.afterDamage(entity, source, baseDamage, damageTaken, blocked);
            });

    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
            listeners -> (entity, source, amount) -> {
                for (AllowDeath l : listeners) if (!l.allowDeath(entity, source, amount)) return false;
                return true;
            });

    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
            listeners -> (entity, source) -> { for (AfterDeath l : listeners) l.afterDeath(entity, source); });

    @FunctionalInterface
    public interface AllowDamage { boolean allowDamage(LivingEntity entity, DamageSource source, float amount); }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AllowDeath { boolean allowDeath(LivingEntity entity, DamageSource source, float damageAmount); }

    @FunctionalInterface
    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource source); }
}
