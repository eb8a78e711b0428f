// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The component types items use; each type knows its id and the codec that saves it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", () -> CustomData.CODEC);
    /**
     * MAX_STACK_SIZE, MAX_DAMAGE and DAMAGE accept any int here; Minecraft's codecs limit them to
     * the range 1 to 99, positive values and non-negative values respectively.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", () -> Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", () -> Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", () -> Codec.INT);
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", () -> ComponentCodecs.viaTag(u -> new CompoundTag(), t -> Unit.INSTANCE));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", () -> ComponentSerialization.CODEC);
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", () -> ComponentCodecs.IDENTIFIER);
    public static final DataComponentType<ItemLore> LORE = register("lore", () -> ItemLore.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", () -> ItemEnchantments.CODEC);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", () -> Codec.BOOL);
    public static final DataComponentType<FoodProperties> FOOD = register("food", DataComponents::foodCodec);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", () -> ItemEnchantments.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", () -> WrittenBookContent.CODEC);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", () -> ResolvableProfile.CODEC);
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = register("jukebox_playable", () -> JukeboxPlayable.CODEC);
    /** What a loaded crossbow holds (empty or absent: not loaded). */
    public static final DataComponentType<List<ItemStack>> CHARGED_PROJECTILES = register("charged_projectiles", () -> ComponentCodecs.list(ItemStack.CODEC));

    private static <T> DataComponentType<T> register(String name, Supplier<Codec<T>> codec) {
        return new DataComponentType<>("minecraft:" + name, codec);
    }

    private static Codec<FoodProperties> foodCodec() {
        return ComponentCodecs.viaTag(f -> {
            CompoundTag t = new CompoundTag();
            t.putInt("nutrition", f.nutrition());
            t.putFloat("saturation", f.saturation());
            t.putBoolean("can_always_eat", f.canAlwaysEat());
            return t;
        }, t -> new FoodProperties(t.getIntOr("nutrition", 0), t.getFloatOr("saturation", 0f), t.getBooleanOr("can_always_eat", false)));
    }

    /** Forces the constants above to exist (used by DataComponentType.byId). */
    static void bootstrap() {}
}
