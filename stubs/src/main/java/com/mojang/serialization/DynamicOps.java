// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A data tree format that codecs write to and read from (NbtOps is the one the stand-in has).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) { return createNumeric(v); }

    default T createShort(short v) { return createNumeric(v); }

    default T createInt(int v) { return createNumeric(v); }

    default T createLong(long v) { return createNumeric(v); }

    default T createFloat(float v) { return createNumeric(v); }

    default T createDouble(double v) { return createNumeric(v); }

    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    T createString(String v);

    T createList(Stream<T> elements);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** The same data in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
