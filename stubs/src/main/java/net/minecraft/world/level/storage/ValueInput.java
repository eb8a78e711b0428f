// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Where an entity or block entity reads its saved data back (TagValueInput reads NBT).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;

public interface ValueInput {
    /** The value under key read with codec; empty when missing or unreadable (reported). */
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    Optional<ValueInputList> childrenList(String key);

    ValueInputList childrenListOrEmpty(String key);

    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean def);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int def);

    Optional<Long> getLong(String key);

    long getLongOr(String key, long def);

    float getFloatOr(String key, float def);

    double getDoubleOr(String key, double def);

    Optional<String> getString(String key);

    String getStringOr(String key, String def);

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();

        Stream<ValueInput> stream();
    }

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        Stream<T> stream();
    }
}
