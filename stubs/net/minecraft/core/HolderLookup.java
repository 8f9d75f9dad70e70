// Stand-in for Minecraft's net.minecraft.core.HolderLookup.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup {
    /** A set of registry lookups, found by registry key. */
    interface Provider {
        Stream<RegistryLookup<?>> listRegistries();

        @SuppressWarnings("unchecked")
        default <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return this.listRegistries().filter(lookup -> lookup.key().equals(key)).findFirst().map(lookup -> (RegistryLookup<T>) lookup);
        }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            // Lookups sharing a registry key are all kept, with lookup returning the first;
            // Minecraft collects them into a map that rejects duplicates.
            List<RegistryLookup<?>> list = lookups.toList();
            return list::stream;
        }
    }

    /** The elements and tags of one registry. */
    interface RegistryLookup<T> extends HolderGetter<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        Stream<Holder.Reference<T>> listElements();

        Stream<HolderSet.Named<T>> listTags();

        @Override
        default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return this.listElements().filter(holder -> holder.key().equals(key)).findFirst();
        }

        @Override
        default Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return this.listTags().filter(named -> named.key().equals(tag)).findFirst();
        }
    }
}
