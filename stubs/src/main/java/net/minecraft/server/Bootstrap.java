// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Loads the classes that fill the built-in registries, in order, then freezes the registries.
package net.minecraft.server;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    private static final String[] CLASSES = {
        "net.minecraft.sounds.SoundEvents",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.entity.EntityTypes",
        "net.minecraft.world.effect.MobEffects",
        "net.minecraft.world.entity.ai.attributes.Attributes",
        "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.world.entity.npc.villager.VillagerProfession",
    };

    public static synchronized void bootStrap() {
        if (done) return;
        done = true; // set first: a class loaded below may call bootStrap again
        for (String name : CLASSES) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // optional class (e.g. EntityTypes) not in the stand-in
            }
        }
        for (Registry<?> r : BuiltInRegistries.REGISTRY) ((MappedRegistry<?>) r).freeze();
        BuiltInRegistries.REGISTRY.freeze();
    }
}
