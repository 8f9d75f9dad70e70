package it.elsavex.cobweb.api.pack.generation.input;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Parser input captured from a supplier, pinned to {@link Phase#DATA_RESOURCES}.
 *
 * @param <T> captured data type
 */
public final class CapturedInput<T> implements Input {
    /**
     * Called again on every capture, because no value is kept between captures.
     */
    private final Supplier<? extends T> supplier;

    private CapturedInput(Supplier<? extends T> supplier) {
        // Fails at construction on a null supplier, so a missing supplier is caught when the input
        // is built, not when it is captured.
        this.supplier = Objects.requireNonNull(supplier);
    }

    public static <T> CapturedInput<T> of(Supplier<? extends T> supplier) {
        return new CapturedInput<>(supplier);
    }

    @Override
    public Phase readiness() {
        // Always the first phase, whatever the supplier reads.
        return Phase.DATA_RESOURCES;
    }

    /** Reads the supplier; the value must not be null. */
    @ApiStatus.Internal
    public T capture() {
        return Objects.requireNonNull(this.supplier.get(), "Captured input returned null");
    }
}
