package it.elsavex.cobweb.api.pack.generation.output;

/** Lifetime of a registry input or generated output. */
public enum ResourceLifetime {
    /** Useful only at full load. */
    FULL_LOAD,
    /** Compatible with {@code /reload}. */
    RELOADABLE
}
