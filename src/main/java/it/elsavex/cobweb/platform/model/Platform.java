package it.elsavex.cobweb.platform.model;

/**
 * The mod loaders Cobweb runs on.
 */
public enum Platform {
    NEOFORGE,
    FABRIC
}
