package it.elsavex.cobweb.api.registry;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Describes a datapack-driven registry: its key, the codec used to parse its entries and its {@link Lifetime}.
 *
 * @param <T> the type of the registry entries
 */
public final class CobwebDataPackRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Codec<T> codec;
    private final Lifetime lifetime;

    /**
     * Only classes in this package can construct instances. Key and codec fail fast with a
     * NullPointerException when null, but lifetime is not checked, so lifetime() can return null.
     */
    CobwebDataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec, Lifetime lifetime) {
        this.key = Objects.requireNonNull(key);
        this.codec = Objects.requireNonNull(codec);
        this.lifetime = lifetime;
    }

    /**
     * The {@link ResourceKey} of the registry described by this datapack registry.
     *
     * @return this datapack registry's key
     */
    public ResourceKey<Registry<T>> key() {
        return key;
    }

    /**
     * The codec used to parse this datapack registry's JSON files.
     *
     * @return the elements' codec
     */
    public Codec<T> codec() {
        return codec;
    }

    /**
     * The lifetime of this datapack registry, see {@link Lifetime}.
     *
     * @return the lifetime
     */
    public Lifetime lifetime() {
        return lifetime;
    }

    /**
     * The lifetime of a datapack registry.
     */
    public enum Lifetime {
        WORLD,
        RELOADABLE
    }
}
