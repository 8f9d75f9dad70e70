/*
 * Describes the sources a parser reads, each tagged with the phase at which it becomes readable.
 * Native carries that phase, a separate phase for reloads, and whether the source is complete. The
 * constants cover recipes, client assets, static tags, world context and reloadable registries.
 * The registry factories map a registry key and its lifetime to one of these sources.
 */
package it.elsavex.cobweb.api.pack.generation.input;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

/**
 * Live or native source read by a parser.
 */
public sealed interface Input permits CapturedInput, Input.Native {
    /** Complete recipe set. */
    Input COMPLETE_RECIPES = new Native(Phase.WORLD_CONTEXT_READY, Phase.WORLD_CONTEXT_READY, true);
    /** Complete client asset set. */
    Input COMPLETE_ASSETS = new Native(Phase.CLIENT_RESOURCES, Phase.CLIENT_RESOURCES, true);
    /** Native vanilla tag state. */
    Input STATIC_TAGS = new Native(Phase.STATIC_TAGS_READY, Phase.WORLD_CONTEXT_READY, false);
    /** Server world context. */
    Input WORLD_CONTEXT = new Native(Phase.WORLD_CONTEXT_READY, Phase.WORLD_CONTEXT_READY, false);
    /** Raw data of registries loaded with {@code /reload}. */
    Input RELOADABLE_REGISTRIES = new Native(
            Phase.RELOADABLE_REGISTRIES_READY, Phase.RELOADABLE_REGISTRIES_READY, false);

    /**
     * Phase from which this input can be read.
     */
    Phase readiness();

    static Input registry(final CobwebDataPackRegistry<?> registry) {
        // Delegates using the registry's own key and lifetime.
        return registry(registry.key(), registry.lifetime());
    }

    static Input registry(final ResourceKey<? extends Registry<?>> key, final CobwebDataPackRegistry.Lifetime lifetime) {
        Objects.requireNonNull(key);
        // The key is null-checked first, but every reloadable registry then shares one constant
        // whatever its key.
        if (Objects.requireNonNull(lifetime) == CobwebDataPackRegistry.Lifetime.RELOADABLE) return RELOADABLE_REGISTRIES;

        // Compares the key against each vanilla dimension registry entry.
        final boolean dimensionLoaded = RegistryDataLoader.DIMENSION_REGISTRIES.stream()
                .anyMatch(entry -> entry.key().equals(key));
        // A key found in that list gives readiness WORLD_CONTEXT_READY; any other key gives
        // WORLD_REGISTRIES_READY. Both get reload readiness DATA_RESOURCES and completeSource
        // false.
        return new Native(dimensionLoaded ? Phase.WORLD_CONTEXT_READY : Phase.WORLD_REGISTRIES_READY,
                Phase.DATA_RESOURCES, false);
    }

    /**
     * Of the constants above, only COMPLETE_RECIPES and COMPLETE_ASSETS set completeSource.
     */
    record Native(Phase readiness, Phase reloadReadiness, boolean completeSource) implements Input {}
}
