// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The lore lines shown under an item's name.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.component.ComponentCodecs;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = ComponentCodecs.list(ComponentSerialization.CODEC).xmap(ItemLore::new, ItemLore::lines);

    public ItemLore { lines = List.copyOf(lines); }
}
