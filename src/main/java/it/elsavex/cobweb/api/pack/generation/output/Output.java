/*
 * Binds one generated output to the phase by which it must be written and to the lifetime of the
 * files it touches. It can name a registry whose entries it writes, or a custom directory.
 * registryEntries picks the deadline: reloadable entries get WORLD_CONTEXT_READY. Full-load
 * entries get WORLD_REGISTRIES_READY when their key is a vanilla dimension registry, and
 * STATIC_TAGS_READY otherwise. The compact constructor requires deadline and lifetime and leaves
 * the other two fields nullable.
 */
package it.elsavex.cobweb.api.pack.generation.output;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/**
 * Limits one output to both safe mutation phase and lifetimes of touched data.
 *
 * @param deadline phase where the data subsystem mutates
 * @param lifetime lifetime of files affected by the output
 * @param registry entry registry; {@code null} otherwise
 * @param directory custom directory; {@code null} otherwise
 */
public record Output(
        Phase deadline,
        ResourceLifetime lifetime,
        @Nullable ResourceKey<? extends Registry<?>> registry,
        @Nullable String directory
) {
    /**
     * RECIPES, LOOT_TABLES and ADVANCEMENTS are reloadable, so their deadline is
     * WORLD_CONTEXT_READY. ENCHANTMENTS is full-load, so its deadline comes from the dimension
     * check.
     */
    public static final Output RECIPES = registryEntries(Registries.RECIPE, ResourceLifetime.RELOADABLE);
    public static final Output ENCHANTMENTS = registryEntries(Registries.ENCHANTMENT, ResourceLifetime.FULL_LOAD);
    public static final Output LOOT_TABLES = registryEntries(Registries.LOOT_TABLE, ResourceLifetime.RELOADABLE);
    public static final Output ADVANCEMENTS = registryEntries(Registries.ADVANCEMENT, ResourceLifetime.RELOADABLE);

    /**
     * These fixed roots have no registry and no directory; the three-argument constructor sets
     * directory to null.
     */
    public static final Output ASSETS = new Output(Phase.CLIENT_RESOURCES, ResourceLifetime.RELOADABLE, null);
    public static final Output TAGS = new Output(Phase.DATA_RESOURCES, ResourceLifetime.RELOADABLE, null);
    public static final Output STRUCTURES = new Output(Phase.RELOADABLE_REGISTRIES_READY, ResourceLifetime.RELOADABLE, null);

    /**
     * Only deadline and lifetime are checked; registry and directory may be null.
     */
    public Output {
        Objects.requireNonNull(deadline);
        Objects.requireNonNull(lifetime);
    }

    public Output(final Phase deadline, final ResourceLifetime lifetime, final @Nullable ResourceKey<? extends Registry<?>> registry) {
        this(deadline, lifetime, registry, null);
    }

    public static Output registryEntries(final CobwebDataPackRegistry<?> registry) {
        // The WORLD lifetime maps to FULL_LOAD, and any other registry lifetime maps to
        // RELOADABLE.
        return registryEntries(registry.key(), registry.lifetime() == CobwebDataPackRegistry.Lifetime.WORLD
                ? ResourceLifetime.FULL_LOAD
                : ResourceLifetime.RELOADABLE);
    }

    public static Output registryEntries(final ResourceKey<? extends Registry<?>> key, final ResourceLifetime lifetime) {
        Objects.requireNonNull(key);
        // A null lifetime is not caught here. It falls through to the dimension check and is then
        // rejected by the compact constructor.
        if (lifetime == ResourceLifetime.RELOADABLE) return new Output(Phase.WORLD_CONTEXT_READY, lifetime, key);

        final boolean dimensionLoaded = RegistryDataLoader.DIMENSION_REGISTRIES.stream()
                .anyMatch(entry -> entry.key().equals(key));
        // A FULL_LOAD key found among the dimension registries gives WORLD_REGISTRIES_READY; any
        // other FULL_LOAD key gives STATIC_TAGS_READY.
        return new Output(dimensionLoaded ? Phase.WORLD_REGISTRIES_READY : Phase.STATIC_TAGS_READY, lifetime, key);
    }

    public @Nullable String directory() {
        return this.directory;
    }
}
