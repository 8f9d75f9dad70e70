package it.elsavex.cobweb.platform.services;

import it.elsavex.cobweb.api.pack.dependency.VersionRange;
import it.elsavex.cobweb.platform.model.Environment;
import it.elsavex.cobweb.platform.model.Platform;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Loader-specific queries behind one interface, so common code can ask about mods, packs and
 * versions without depending on a particular loader.
 */
public interface PlatformHelper {

    /**
     * Checks if the game is running in a development environment.
     *
     * @return True if in development environment, false otherwise.
     */
    boolean isDevEnv();

    /**
     * Returns the current mod loading environment between development and production.
     *
     * @return Current environment.
     */
    default Environment getEnvironment() {
        // Only two outcomes exist: a development environment maps to DEVELOPMENT, anything else to
        // PRODUCTION.
        return this.isDevEnv() ? Environment.DEVELOPMENT : Environment.PRODUCTION;
    }

    /**
     * Get the current mod loader.
     *
     * @return The current platform.
     */
    Platform getPlatformName();

    /**
     * Checks if a mod with the given id is loaded.
     *
     * @param modId The mod to check if it is loaded.
     * @return True if the mod is loaded, false otherwise.
     */
    boolean isModLoaded(String modId);

    /**
     * Checks if a pack is hidden.
     *
     * @param pack The pack to check.
     * @return True if the pack is hidden, false otherwise.
     */
    boolean isPackHidden(Pack pack);

    /**
     * Returns a list of the IDs of all loaded mods.
     *
     * @return A list of loaded mod IDs.
     */
    List<String> loadedModIds();

    /**
     * Returns the content paths of all loaded mods.
     *
     * @return A list of mods content paths.
     */
    List<Path> modContentPaths();

    /**
     * Get the pack.mcmeta file of this mod.
     *
     * @param modId The mod to get the pack.mcmeta of.
     * @return The pack.mcmeta file of the given mod or null if the mod is not loaded or no such file is present.
     */
    @Nullable
    default ModResource modRootPackMetadata(String modId) {
        // Looks for pack.mcmeta at the root of the mod's resources. The result is null when the
        // mod isn't loaded or has no such file, as modResource specifies.
        return this.modResource(modId, "pack.mcmeta");
    }

    /**
     * Gets a resource for the given mod.
     *
     * @param modId The mod to get the resource of.
     * @param path  The path of the resource to get.
     * @return The resource corresponding to the path in the given mod or null if the mod is not loaded or no such file is present.
     */
    @Nullable
    ModResource modResource(String modId, String path);

    /**
     * Checks if the version of a mod matches the given version range.
     *
     * @param modId        The mod to check the version of.
     * @param versionRange The version range to match.
     * @return True if the mod version matches the given range, false otherwise.
     */
    boolean matchesModVersion(String modId, VersionRange versionRange);

    /**
     * Checks if the version of the given dependency matches the given version range.
     *
     * @param version      The version of the dependency to check.
     * @param versionRange The version range to match.
     * @return True if the version of the dependency matches the provided range, false otherwise.
     */
    boolean matchesVersion(String version, VersionRange versionRange);

    /**
     * Get the version of the given mod.
     *
     * @param id The mod id to get the version of.
     * @return The version of the mod.
     * @throws NoSuchElementException if the mod is not loaded.
     */
    String getModVersion(String id) throws NoSuchElementException;

    /**
     * Creates a dev path to the resources folder of the given mod.
     *
     * @param modId         The mod to get the resources path for.
     * @param modSourceName The name of the source set to use.
     * @return The developer path to the resources folder of the given mod.
     * @throws NoSuchElementException if the path cannot be resolved.
     */
    Path getResourcePath(String modId, String modSourceName) throws NoSuchElementException;

    /**
     * Information about a mod resource: its location and a supplier for its stream.
     *
     * @param location The location URI of the file.
     * @param stream   The input stream of the file.
     */
    record ModResource(URI location, IoSupplier<InputStream> stream) {
    }
}
