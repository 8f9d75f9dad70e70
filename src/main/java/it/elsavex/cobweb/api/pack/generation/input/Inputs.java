package it.elsavex.cobweb.api.pack.generation.input;

import java.util.List;

/**
 * Live or native sources read by a parser.
 *
 * @param values source list
 */
public record Inputs(List<Input> values) {
    public static final Inputs NONE = new Inputs(List.of());

    public Inputs {
        // Immutable copy. It throws on a null list or null elements.
        values = List.copyOf(values);
    }

    public static Inputs of(final Input... values) {
        return new Inputs(List.of(values));
    }
}
