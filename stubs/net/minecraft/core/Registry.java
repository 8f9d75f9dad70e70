// Stand-in for Minecraft's net.minecraft.core.Registry.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagLoader;

import org.jetbrains.annotations.Nullable;

/** The elements of one registry, iterated in registration order. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    boolean containsKey(Identifier id);

    @Nullable T getValue(Identifier id);

    /** Tags loaded for this registry, applied only by {@link PendingTags#apply()}. */
    PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result);

    interface PendingTags<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        /** This registry's elements with the pending tags instead of the bound ones. */
        HolderLookup.RegistryLookup<T> lookup();

        void apply();
    }
}
