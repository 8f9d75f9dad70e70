// Stand-in for Minecraft's net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

/** A set of registries, each a lookup of the provider. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Stream.empty()).freeze();

    Stream<RegistryEntry<?>> registries();

    @Override
    default Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
        return this.registries().map(RegistryEntry::value);
    }

    /** The registries held by a registry of registries. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(registries.listElements().map(holder -> RegistryEntry.of(holder.value()))).freeze();
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    class ImmutableRegistryAccess implements Frozen {
        private final List<RegistryEntry<?>> registries;

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> registries) {
            // Entries are kept as a list, so two registries with the same key both stay; Minecraft
            // keys them in a map that rejects duplicates.
            this.registries = registries.toList();
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return this.registries.stream();
        }

        public Frozen freeze() {
            return this;
        }
    }
}
