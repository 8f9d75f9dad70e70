package it.elsavex.cobweb.api.pack.dependency;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A pack that must be enabled in the same load for a pack to load. The required pack is then
 * ordered before the requiring one.
 *
 * @param pack     the logical identifier of the required pack
 * @param versions the accepted versions of that pack, or null to accept any; a pack that declares
 *                 no version matches no range
 */
public record PackRequirement(Identifier pack, @Nullable VersionRange versions) {
}
