// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Where an entity or block entity writes its saved data (TagValueOutput writes NBT).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    /** Writes value with codec; a value the codec cannot write is reported and left out. */
    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void discard(String key);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    boolean isEmpty();

    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }

    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
