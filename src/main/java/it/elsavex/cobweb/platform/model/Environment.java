package it.elsavex.cobweb.platform.model;

/**
 * Whether the game runs in a development environment or in production.
 */
public enum Environment {
    DEVELOPMENT,
    PRODUCTION
}
