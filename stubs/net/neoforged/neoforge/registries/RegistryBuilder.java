// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegistryBuilder.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/** Settings of a new registry. Syncing and the default key are recorded but not modelled. */
public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private boolean sync;
    private @Nullable Identifier defaultKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public RegistryBuilder<T> sync(boolean sync) {
        this.sync = sync;
        return this;
    }

    public RegistryBuilder<T> defaultKey(Identifier key) {
        this.defaultKey = key;
        return this;
    }

    /** Makes the registry and adds it to {@code BuiltInRegistries.REGISTRY}. */
    public Registry<T> create() {
        return BuiltInRegistries.add(this.registryKey);
    }
}
