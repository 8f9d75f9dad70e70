package it.elsavex.cobweb.api.pack.dependency;

import org.jetbrains.annotations.Nullable;

/**
 * A mod that must be loaded for a pack to load.
 *
 * @param modId    the id of the required mod
 * @param versions the accepted versions of that mod, or null to accept any
 */
public record ModRequirement(String modId, @Nullable VersionRange versions) {
}
