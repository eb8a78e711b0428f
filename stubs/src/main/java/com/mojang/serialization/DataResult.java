// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The outcome of an encode or decode: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;        // the result, or the partial result of an error
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message); }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    /** The value when successful; empty on error (even with a partial value). */
    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    /** The error, if any. */
    public Optional<Error<R>> error() {
        return error == null ? Optional.empty() : Optional.of(new Error<>(error, Optional.ofNullable(value)));
    }

    /** The value, or the partial value after reporting the error. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value == null ? null : f.apply(value), error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (value == null) return new DataResult<>(null, error);
        DataResult<T> next = f.apply(value);
        if (error == null) return next;
        Supplier<String> first = error;
        Supplier<String> both = next.error == null ? first : () -> first.get() + "; " + next.error.get();
        return new DataResult<>(next.value, both);
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() { return messageSupplier.get(); }
    }
}
