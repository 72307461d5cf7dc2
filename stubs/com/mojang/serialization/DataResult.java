// Stand-in for DataFixerUpper's DataResult: a value, or an error with its message (stubs/).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Unlike DataFixerUpper's, an error here holds only its message, with no partial result, and there
 * is no map or flatMap.
 */
public final class DataResult<R> {
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, new Error<>(message)); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() { return Optional.ofNullable(error); }

    public static final class Error<R> {
        private final Supplier<String> message;

        private Error(Supplier<String> message) { this.message = message; }

        public String message() { return message.get(); }
    }
}
