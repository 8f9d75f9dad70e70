// Stand-in for Minecraft's net.minecraft.core.Holder (with NeoForge's holder extension methods).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

import org.jetbrains.annotations.Nullable;

/** A registry element, possibly with its key. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default Holder<T> getDelegate() {
        return this;
    }

    default @Nullable ResourceKey<T> getKey() {
        return this.unwrapKey().orElse(null);
    }

    default HolderLookup.@Nullable RegistryLookup<T> unwrapLookup() {
        return null;
    }

    default @Nullable ResourceKey<T> keyOrNull() {
        return this.getKey();
    }

    /** Data maps are not modelled here: always null. */
    default <A> @Nullable A getData(DataMapType<T, A> type) {
        return null;
    }

    /**
     * A keyed holder. It may be created unbound ({@link #createStandAlone}) and get its value
     * later through {@link #bindValue}; {@link #value()} throws until then.
     */
    class Reference<T> implements Holder<T> {
        private final HolderLookup.@Nullable RegistryLookup<T> owner;
        private final ResourceKey<T> key;
        private volatile @Nullable T value;

        protected Reference(HolderLookup.@Nullable RegistryLookup<T> owner, ResourceKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public static <T> Reference<T> createStandAlone(HolderLookup.@Nullable RegistryLookup<T> owner, ResourceKey<T> key) {
            return new Reference<>(owner, key);
        }

        public void bindValue(T value) {
            this.value = value;
        }

        public ResourceKey<T> key() {
            return this.key;
        }

        @Override
        public T value() {
            T bound = this.value;
            if (bound == null) throw new IllegalStateException("Trying to access unbound value " + this.key);
            return bound;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(this.key);
        }

        @Override
        public HolderLookup.@Nullable RegistryLookup<T> unwrapLookup() {
            return this.owner;
        }

        @Override
        public String toString() {
            return "Reference{" + this.key + "=" + this.value + "}";
        }
    }
}
