// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One hit: its damage type, the entity that dealt it directly (an arrow) and the one responsible (the shooter).
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /** Types that armor does not reduce. */
    private static final Set<ResourceKey<DamageType>> BYPASSES_ARMOR = Set.of(DamageTypes.FALL, DamageTypes.ON_FIRE,
            DamageTypes.MAGIC, DamageTypes.WITHER, DamageTypes.GENERIC_KILL);

    private final ResourceKey<DamageType> type;
    private final Entity directEntity, causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    /** The responsible entity (the shooter of an arrow). */
    public Entity getEntity() { return causingEntity; }

    /** The entity that touched the victim (the arrow itself). */
    public Entity getDirectEntity() { return directEntity; }

    public String getMsgId() { return type.identifier().getPath(); }

    public boolean bypassesArmor() { return BYPASSES_ARMOR.contains(type); }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
