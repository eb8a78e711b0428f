// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Turns a value into a data tree of any DynamicOps and back. Build new codecs with xmap/comapFlatMap
// from an existing one, or implement encodeStart/parse directly.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = primitive("Boolean", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = numeric("Integer", DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = numeric("Long", DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = numeric("Float", DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = numeric("Double", DynamicOps::createDouble, Number::doubleValue);
    Codec<String> STRING = primitive("String", DynamicOps::createString, DynamicOps::getStringValue);

    /** A map with keys of keyCodec (written as map keys) and values of valueCodec; decodes to an unmodifiable map. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                List<Pair<T, T>> entries = new ArrayList<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> "Key " + e.getKey() + ": " + k.error().get().message());
                    if (v.isError()) return DataResult.error(() -> "Value of " + e.getKey() + ": " + v.error().get().message());
                    entries.add(Pair.of(k.getOrThrow(), v.getOrThrow()));
                }
                return DataResult.success(ops.createMap(entries.stream()));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                DataResult<java.util.stream.Stream<Pair<T, T>>> values = ops.getMapValues(input);
                if (values.isError()) return DataResult.error(values.error().get().messageSupplier());
                Map<K, V> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                values.getOrThrow().forEach(p -> {
                    DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                    DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                    // A key that appears twice keeps its later value in this stub. DFU keeps the
                    // first value and reports a duplicate-entry error for the key.
                    if (k.isSuccess() && v.isSuccess()) out.put(k.getOrThrow(), v.getOrThrow());
                    else errors.add((k.isError() ? k : v).error().get().message());
                });
                Map<K, V> result = Collections.unmodifiableMap(out);
                return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    /** Decoding may fail (to returns an error); encoding always works. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    private static <A> Codec<A> primitive(String name, Creator<A> create, Reader<A> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(create.create(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.read(ops, input);
            }

            @Override
            public String toString() { return name; }
        };
    }

    private static <A extends Number> Codec<A> numeric(String name, Creator<A> create, Function<Number, A> convert) {
        return primitive(name, create, new Reader<>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        });
    }

    /** How a primitive codec writes its value (internal). */
    interface Creator<A> {
        <T> T create(DynamicOps<T> ops, A value);
    }

    /** How a primitive codec reads its value (internal). */
    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }
}
