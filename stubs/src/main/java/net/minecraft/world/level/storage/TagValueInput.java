// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A ValueInput over a CompoundTag; codec values are read with NbtOps (registry-aware when made
// with a registry context). Unreadable values are reported and read as missing.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag input) {
        this.reporter = reporter;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = input.get(key);
        return t == null ? Optional.empty() : decode(key, codec, t);
    }

    private <T> Optional<T> decode(String key, Codec<T> codec, Tag t) {
        DataResult<T> r = codec.parse(ops, t);
        if (r.isError()) reporter.report(() -> "Failed to decode value '" + t + "' of '" + key + "': " + r.error().get().message());
        return r.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // Children share this reporter unchanged; the game's version scopes the reporter to the
        // child key, so problems in nested values name their field path.
        return input.getCompound(key).map(c -> new TagValueInput(reporter, ops, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(reporter, ops, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> {
            List<ValueInput> out = new ArrayList<>();
            for (Tag t : list) if (t instanceof CompoundTag c) out.add(new TagValueInput(reporter, ops, c));
            return new Children(out);
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new Children(List.of()));
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> {
            List<T> out = new ArrayList<>();
            for (Tag t : list) decode(key, codec, t).ifPresent(out::add);
            return new Typed<>(out);
        });
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> new Typed<>(List.of()));
    }

    @Override public boolean getBooleanOr(String key, boolean def) { return input.getBooleanOr(key, def); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int def) { return input.getIntOr(key, def); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public long getLongOr(String key, long def) { return input.getLongOr(key, def); }
    @Override public float getFloatOr(String key, float def) { return input.getFloatOr(key, def); }
    @Override public double getDoubleOr(String key, double def) { return input.getDoubleOr(key, def); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String def) { return input.getStringOr(key, def); }

    private record Children(List<ValueInput> items) implements ValueInputList {
        @Override public boolean isEmpty() { return items.isEmpty(); }
        @Override public Stream<ValueInput> stream() { return items.stream(); }
        @Override public Iterator<ValueInput> iterator() { return items.iterator(); }
    }

    private record Typed<T>(List<T> items) implements TypedInputList<T> {
        @Override public boolean isEmpty() { return items.isEmpty(); }
        @Override public Stream<T> stream() { return items.stream(); }
        @Override public Iterator<T> iterator() { return items.iterator(); }
    }
}
