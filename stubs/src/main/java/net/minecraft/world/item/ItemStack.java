// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A count of one item plus its component changes (the patch) on top of the item's defaults.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    /**
     * Saved as {id: "minecraft:diamond_sword", count: 1, components: {"minecraft:damage": 5, "!minecraft:food": {}}}:
     * only the changes against the item's defaults, "!" marking a removed default. An empty stack can't be saved.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack s) {
            if (s.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            List<Pair<T, T>> comps = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : s.patch.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (e.getValue().isEmpty()) {
                    comps.add(Pair.of(ops.createString("!" + type.id()), ops.createMap(Stream.empty())));
                    continue;
                }
                if (type.codec() == null) continue;
                DataResult<T> r = encodeRaw(type, ops, e.getValue().get());
                if (r.isError()) return DataResult.error(() -> type.id() + ": " + r.error().get().message());
                comps.add(Pair.of(ops.createString(type.id()), r.getOrThrow()));
            }
            List<Pair<T, T>> out = new ArrayList<>();
            out.add(Pair.of(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(s.item).toString())));
            out.add(Pair.of(ops.createString("count"), ops.createInt(s.count)));
            if (!comps.isEmpty()) out.add(Pair.of(ops.createString("components"), ops.createMap(comps.stream())));
            return DataResult.success(ops.createMap(out.stream()));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> fields = fields(ops, input);
            if (fields.isError()) return DataResult.error(fields.error().get().messageSupplier());
            Map<String, T> m = fields.getOrThrow();
            String idText = m.containsKey("id") ? ops.getStringValue(m.get("id")).result().orElse("") : "";
            Identifier id = Identifier.tryParse(idText);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || id.equals(Identifier.withDefaultNamespace("air")))
                return DataResult.error(() -> "Unknown or empty item: " + idText);
            // A saved count is taken as written here, even 0 or more than 99, where Minecraft's
            // codec limits it to 1..99; a count of 0 gives a stack that reads as empty.
            int count = m.containsKey("count") ? ops.getNumberValue(m.get("count")).result().map(Number::intValue).orElse(1) : 1;
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
            if (m.containsKey("components")) {
                DataResult<Map<String, T>> comps = fields(ops, m.get("components"));
                if (comps.isError()) return DataResult.error(comps.error().get().messageSupplier());
                for (Map.Entry<String, T> e : comps.getOrThrow().entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    DataComponentType<?> type = DataComponentType.byId(removed ? e.getKey().substring(1) : e.getKey());
                    // An unknown component id, or one whose type has no codec, is skipped here, so
                    // the rest of the stack still loads, while Minecraft's codec fails the whole
                    // parse on such an entry.
                    if (type == null || (!removed && type.codec() == null)) continue;
                    if (removed) { s.remove(type); continue; }
                    DataResult<?> v = type.codec().parse(ops, e.getValue());
                    if (v.isError()) return DataResult.error(() -> e.getKey() + ": " + v.error().get().message());
                    setRaw(s, type, v.getOrThrow());
                }
            }
            return DataResult.success(s);
        }
    };

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeRaw(DataComponentType<V> type, DynamicOps<T> ops, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T> DataResult<Map<String, T>> fields(DynamicOps<T> ops, T input) {
        DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(input);
        if (entries.isError()) return DataResult.error(() -> "Not a map: " + input);
        Map<String, T> m = new LinkedHashMap<>();
        entries.getOrThrow().forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> m.put(k, p.getSecond())));
        return DataResult.success(m);
    }

    private final Item item;
    private int count;
    /** type -> new value, or Optional.empty() for "removed from the defaults". */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack() {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    // ---- item and count ----

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.patch.putAll(patch);
        return s;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- components ----

    /** The item's defaults, ignoring this stack's changes. */
    public DataComponentMap getPrototype() { return isEmpty() ? DataComponentMap.EMPTY : item.components(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> p = patch.get(type);
        if (p != null) return (T) p.orElse(null);
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a value (null removes it) and returns the previous one. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) return remove(type);
        T old = get(type);
        if (this == EMPTY) return old;
        if (value.equals(item.components().get(type))) patch.remove(type); else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this == EMPTY) return old;
        if (item.components().has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }

    /** Everything this stack has: defaults with the changes applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder().addAll(getPrototype());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) setRaw(b, e.getKey(), e.getValue().orElse(null));
        return b.build();
    }

    /** Only this stack's changes against the item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) setRaw(b, e.getKey(), e.getValue().get()); else b.remove(e.getKey());
        }
        return b.build();
    }

    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : changes.entrySet()) {
            if (e.getValue().isPresent()) setRaw(this, e.getKey(), e.getValue().get()); else remove(e.getKey());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> type, Object value) { b.set(type, (T) value); }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentPatch.Builder b, DataComponentType<T> type, Object value) { b.set(type, (T) value); }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(ItemStack s, DataComponentType<T> type, Object value) { s.set(type, (T) value); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.getComponents(), b.getComponents());
    }

    // ---- name ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        WrittenBookContent book = get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null && !book.title().raw().isEmpty()) return Component.literal(book.title().raw());
        return getItem().getName();
    }

    // ---- durability and enchantments ----

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Wears the item; at full damage one item of the stack breaks. Players with infinite materials take no wear. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, a zero or negative amount does nothing here; Minecraft applies a
        // negative amount, which lowers the damage.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.hasInfiniteMaterials()) return;
        // The full amount is added: this stub rolls no Unbreaking, unlike Minecraft, where that
        // enchantment can cancel some of the wear.
        int damage = getOrDefault(DataComponents.DAMAGE, 0) + amount;
        // The slot argument is never used, so nothing tells the entity its item broke, whereas
        // Minecraft passes the slot to the entity's equipped-item-broken handling.
        if (damage >= getMaxDamage()) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            set(DataComponents.DAMAGE, damage);
        }
    }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
