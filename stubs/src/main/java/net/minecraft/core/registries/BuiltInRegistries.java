// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The static registries. They start empty; SoundEvents, Blocks, Items, EntityType, MobEffects, Attributes,
// ParticleTypes ... fill them with Registry.register / registerForHolder when Bootstrap loads them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** The registry of all the registries below, in creation order (RegistryAccess and Bootstrap walk it). */
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = add(Registries.VILLAGER_PROFESSION, "none");

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath));
        REGISTRY.register((ResourceKey) ResourceKey.create(REGISTRY.key(), key.identifier()), r);
        return r;
    }
}
