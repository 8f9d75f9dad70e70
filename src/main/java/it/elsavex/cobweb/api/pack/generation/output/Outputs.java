package it.elsavex.cobweb.api.pack.generation.output;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Promised outputs.
 *
 * @param values finite outputs
 * @param rawLifetime lifetime for files outside finite outputs; unknown for {@code null}
 */
public record Outputs(List<Output> values, @Nullable ResourceLifetime rawLifetime) {
    /**
     * Empty values and a null raw lifetime mean nothing is known about the outputs.
     */
    public static final Outputs UNSPECIFIED = new Outputs(List.of(), null);

    public Outputs {
        // Immutable copy. It throws on a null list or null elements.
        values = List.copyOf(values);
    }

    public static Outputs of(final Output... values) {
        // Only the listed outputs are promised. Raw files get no lifetime.
        return new Outputs(List.of(values), null);
    }

    /**
     * Promises no finite outputs, only raw files with this lifetime.
     */
    public static Outputs raw(final ResourceLifetime lifetime) {
        return new Outputs(List.of(), Objects.requireNonNull(lifetime));
    }

    public @Nullable ResourceLifetime rawLifetime() {
        return this.rawLifetime;
    }
}
