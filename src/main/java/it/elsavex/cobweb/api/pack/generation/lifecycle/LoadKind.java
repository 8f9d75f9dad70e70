package it.elsavex.cobweb.api.pack.generation.lifecycle;

/** Full or reload. */
public enum LoadKind {
    /** Full load. */
    FULL_LOAD,
    /** /reload. */
    RELOAD
}
