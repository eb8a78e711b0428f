// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One value per dye colour (Items.STAINED_GLASS_PANE, Blocks.CONCRETE ...); pick(color) gives that colour's one.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

public final class ColorCollection<T> {
    private final Map<DyeColor, T> values = new EnumMap<>(DyeColor.class);

    /** Builds one value per colour; the function gets the lower-case colour name (e.g. "light_blue"). */
    public static <T> ColorCollection<T> of(Function<String, T> make) {
        ColorCollection<T> c = new ColorCollection<>();
        for (DyeColor d : DyeColor.values()) c.values.put(d, make.apply(d.name().toLowerCase(java.util.Locale.ROOT)));
        return c;
    }

    public T pick(DyeColor color) { return values.get(color); }

    public void forEach(Consumer<? super T> action) { values.values().forEach(action); }
}
