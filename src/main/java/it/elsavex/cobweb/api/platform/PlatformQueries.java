package it.elsavex.cobweb.api.platform;

import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.model.Environment;
import it.elsavex.cobweb.platform.model.Platform;

import java.util.List;
import java.util.Optional;

/**
 * A bridge class meant to provide easy access to various queries about the platform on which Cobweb is running,
 * and on the mods that are run on top of it.
 */
public final class PlatformQueries {
    /**
     * The private constructor keeps this class from being instantiated, so it is only used through
     * its static queries.
     */
    private PlatformQueries() {}

    /**
     * Returns the name of the loader that was used to start the game.
     *
     * @return the name of the mod loader
     */
    public static Platform loader() {
        // Every query here delegates to Services.PLATFORM, so results depend on the
        // loader-specific implementation that Services provides.
        return Services.PLATFORM.getPlatformName();
    }

    /**
     * Returns the environment in which the game is running currently, and its distribution.
     *
     * @return the environment type
     */
    public static Environment environment() {
        return Services.PLATFORM.getEnvironment();
    }

    /**
     * Returns whether the game is running in a development environment or not.
     *
     * @return {@code true} if the environment is a development environment {@code false} otherwise
     */
    public static boolean isDevelopment() {
        return Services.PLATFORM.isDevEnv();
    }

    /**
     * Checks if the mod with the given ID is currently running in the game.
     *
     * @param modId the ID of the mod to check
     * @return {@code true} if a mod with the given ID is loaded, {@code false} otherwise
     */
    public static boolean isModLoaded(String modId) {
        return Services.PLATFORM.isModLoaded(modId);
    }

    /**
     * Returns a list of all the mod IDs that are currently loaded in the game.
     *
     * @return a {@link List} of string containing the ID of all the loaded mods
     */
    public static List<String> loadedModIds() {
        return Services.PLATFORM.loadedModIds();
    }

    /**
     * Returns the currently loaded version of the mod with the given ID, if the specified mod is loaded, otherwise it returns
     * an empty {@link Optional}.
     *
     * @param modId the ID of the mod
     * @return an {@link Optional} containing the version string if the mod is loaded, or an empty {@link Optional} otherwise
     */
    public static Optional<String> modVersion(String modId) {
        // The loaded check runs first, so getModVersion is only called for mods that are present.
        // Optional.of throws a NullPointerException if a loaded mod reports a null version, so
        // such a mod fails here instead of returning an empty Optional.
        return isModLoaded(modId) ?
                Optional.of(Services.PLATFORM.getModVersion(modId)) :
                Optional.empty();
    }
}
