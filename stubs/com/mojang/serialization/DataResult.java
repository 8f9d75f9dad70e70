// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or an error message when decoding or encoding failed. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return this.error != null ? error(this.error) : success(function.apply(this.value));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return this.error != null ? error(this.error) : function.apply(this.value);
    }

    /** Returns the value, or throws an {@link IllegalStateException} with the error message. */
    public R getOrThrow() {
        if (this.error != null) throw new IllegalStateException(this.error.get());
        return this.value;
    }
}
