// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A villager job; all vanilla jobs are registered in BuiltInRegistries.VILLAGER_PROFESSION when this class loads.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only the display name is kept. The game's profession also holds its job-site points of interest,
 * requested items, secondary blocks and work sound.
 */
public final class VillagerProfession {
    public static final ResourceKey<VillagerProfession> NONE = register("none");
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit");

    static {
        for (String id : new String[] {"armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                "fletcher", "leatherworker", "librarian", "mason", "shepherd", "toolsmith", "weaponsmith"}) register(id);
    }

    private final Component name;

    private VillagerProfession(Component name) { this.name = name; }

    public Component name() { return name; }

    private static ResourceKey<VillagerProfession> register(String path) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(path));
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key,
                new VillagerProfession(Component.translatable("entity.minecraft.villager." + path)));
        return key;
    }
}
