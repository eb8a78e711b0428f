// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A typed key for an item's data: id like "minecraft:custom_name" plus the codec that saves it (null = not saved).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class DataComponentType<T> {
    private static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    private final String id;
    private final Supplier<Codec<T>> codec;

    DataComponentType(String id, Supplier<Codec<T>> codec) {
        this.id = id;
        this.codec = codec;
        BY_ID.put(id, this);
    }

    /** The codec used to save this component on an item stack, or null when it is never saved. */
    public Codec<T> codec() { return codec == null ? null : codec.get(); }

    /** Stand-in lookup used when a saved stack is read back. */
    public static DataComponentType<?> byId(String id) {
        DataComponents.bootstrap();
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public String id() { return id; }

    @Override public String toString() { return id; }
}
