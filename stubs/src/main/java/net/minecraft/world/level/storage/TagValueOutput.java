// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A ValueOutput that builds a CompoundTag; codec values are written with NbtOps (registry-aware
// when made with a registry context).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, NbtOps.INSTANCE, new CompoundTag());
    }

    public CompoundTag buildResult() { return output; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> r = codec.encodeStart(ops, value);
        if (r.isSuccess()) output.put(key, r.getOrThrow());
        else reporter.report(() -> "Failed to encode value " + value + " for key '" + key + "': " + r.error().get().message());
    }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }
    @Override public void discard(String key) { output.remove(key); }
    @Override public boolean isEmpty() { return output.isEmpty(); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        output.put(key, c);
        // Children get this same reporter, so a failed encode under this key is reported without
        // the key's path. The game's TagValueOutput gives each child a reporter scoped to its
        // field.
        return new TagValueOutput(reporter, ops, c);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag c = new CompoundTag();
                list.add(c);
                // List children share the parent's reporter too, with no index or key path. In the
                // game, each element gets its own scoped reporter.
                return new TagValueOutput(reporter, ops, c);
            }

            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                DataResult<Tag> r = codec.encodeStart(ops, value);
                if (r.isSuccess()) list.add(r.getOrThrow());
                else reporter.report(() -> "Failed to encode list element " + value + " of '" + key + "': " + r.error().get().message());
            }

            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }
}
