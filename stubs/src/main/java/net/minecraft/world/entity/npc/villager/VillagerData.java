// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A villager's job and its level (1 novice .. 5 master).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
}
