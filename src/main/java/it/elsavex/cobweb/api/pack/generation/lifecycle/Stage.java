package it.elsavex.cobweb.api.pack.generation.lifecycle;

/** Stage of generated-pack preparation. */
public enum Stage {
    /** Input collection and resolution. */
    PREPARATION,
    /** Resource generation. */
    GENERATION,
    /** Final tree mutation. */
    TRANSFORMATION
}
