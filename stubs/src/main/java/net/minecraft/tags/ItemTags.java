// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Item tags the mod names; each member rule is a test on the item id's path.
package net.minecraft.tags;

import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> SWORDS = tag("swords", p -> p.endsWith("_sword"));
    public static final TagKey<Item> AXES = tag("axes", p -> p.endsWith("_axe"));
    public static final TagKey<Item> PICKAXES = tag("pickaxes", p -> p.endsWith("_pickaxe"));
    public static final TagKey<Item> SHOVELS = tag("shovels", p -> p.endsWith("_shovel"));
    public static final TagKey<Item> HEAD_ARMOR = tag("head_armor", p -> p.endsWith("_helmet"));
    public static final TagKey<Item> CHEST_ARMOR = tag("chest_armor", p -> p.endsWith("_chestplate"));
    public static final TagKey<Item> LEG_ARMOR = tag("leg_armor", p -> p.endsWith("_leggings"));
    public static final TagKey<Item> FOOT_ARMOR = tag("foot_armor", p -> p.endsWith("_boots"));

    private static TagKey<Item> tag(String path, Predicate<String> rule) { return TagKey.of(Registries.ITEM, path, rule); }
}
