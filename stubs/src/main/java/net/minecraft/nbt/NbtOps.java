// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Codecs' view of NBT: numbers, strings, lists and compounds as Tag values.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return new ByteTag(b);
        if (n instanceof Short s) return new ShortTag(s);
        if (n instanceof Integer i) return new IntTag(i);
        if (n instanceof Long l) return new LongTag(l);
        if (n instanceof Float f) return new FloatTag(f);
        return new DoubleTag(n.doubleValue());
    }

    @Override public Tag createByte(byte v) { return new ByteTag(v); }
    @Override public Tag createShort(short v) { return new ShortTag(v); }
    @Override public Tag createInt(int v) { return new IntTag(v); }
    @Override public Tag createLong(long v) { return new LongTag(v); }
    @Override public Tag createFloat(float v) { return new FloatTag(v); }
    @Override public Tag createDouble(double v) { return new DoubleTag(v); }
    @Override public Tag createString(String v) { return new StringTag(v); }

    @Override
    public Tag createList(Stream<Tag> elements) {
        // Always yields a ListTag, even when every element is a byte, int or long, where
        // Minecraft's NbtOps collects such a stream into a ByteArrayTag, IntArrayTag or
        // LongArrayTag.
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(p -> c.put(p.getFirst().asString().orElseThrow(
                () -> new IllegalArgumentException("Map key is not a string: " + p.getFirst())), p.getSecond()));
        return c;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> new ByteTag(b[i])));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::new));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::new));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String k : c.keySet()) out.add(Pair.of(new StringTag(k), c.get(k)));
        return DataResult.success(out.stream());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input.copy();
        if (input instanceof EndTag) return outOps.empty();
        if (input instanceof ByteTag b) return outOps.createByte(b.value());
        if (input instanceof ShortTag s) return outOps.createShort(s.value());
        if (input instanceof IntTag i) return outOps.createInt(i.value());
        if (input instanceof LongTag l) return outOps.createLong(l.value());
        if (input instanceof FloatTag f) return outOps.createFloat(f.value());
        if (input instanceof DoubleTag d) return outOps.createDouble(d.value());
        if (input instanceof StringTag s) return outOps.createString(s.value());
        if (input instanceof CompoundTag c) {
            return outOps.createMap(c.keySet().stream().map(k -> Pair.of(outOps.createString(k), convertTo(outOps, c.get(k)))));
        }
        // Byte, int and long arrays reach the target ops as createList of single numeric values,
        // where Minecraft's NbtOps calls createByteList, createIntList or createLongList, so a
        // target that overrides those methods gets different output here.
        List<U> elements = getStream(input).getOrThrow().map(t -> convertTo(outOps, t)).collect(Collectors.toList());
        return outOps.createList(elements.stream());
    }

    @Override public String toString() { return "NBT"; }
}
