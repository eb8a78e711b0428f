// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Makes the damage sources the game hands out (one instance per level).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public class DamageSources {
    /**
     * The registry access is ignored here; the game's DamageSources looks up each damage type's
     * holder in it.
     */
    public DamageSources(net.minecraft.core.RegistryAccess registryAccess) {}

    private final DamageSource onFire = new DamageSource(DamageTypes.ON_FIRE);
    private final DamageSource lightningBolt = new DamageSource(DamageTypes.LIGHTNING_BOLT);
    private final DamageSource magic = new DamageSource(DamageTypes.MAGIC);
    private final DamageSource wither = new DamageSource(DamageTypes.WITHER);
    private final DamageSource fall = new DamageSource(DamageTypes.FALL);
    private final DamageSource genericKill = new DamageSource(DamageTypes.GENERIC_KILL);

    public DamageSource onFire() { return onFire; }
    public DamageSource lightningBolt() { return lightningBolt; }
    public DamageSource magic() { return magic; }
    public DamageSource wither() { return wither; }
    public DamageSource fall() { return fall; }
    public DamageSource genericKill() { return genericKill; }

    /**
     * This makes a new source on each call, while the game's DamageSources hands back one cached
     * generic source.
     */
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource mobAttack(net.minecraft.world.entity.LivingEntity attacker) { return new DamageSource(DamageTypes.MOB_ATTACK, attacker); }

    public DamageSource playerAttack(Player attacker) { return new DamageSource(DamageTypes.PLAYER_ATTACK, attacker); }

    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return new DamageSource(DamageTypes.ARROW, arrow, owner); }

    public DamageSource explosion(Entity cause, Entity attacker) {
        return new DamageSource(attacker instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, cause, attacker);
    }
}
