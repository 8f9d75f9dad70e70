// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewDatapackRegistryEvent.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * Posted on each mod bus to collect new data-pack registries. The poster reads them back with
 * {@link #worldRegistries()} and {@link #reloadableRegistries()}.
 */
public final class NewDatapackRegistryEvent extends Event {
    private final List<RegistryDataLoader.RegistryData<?>> worldRegistries = new ArrayList<>();
    private final List<RegistryDataLoader.RegistryData<?>> reloadableRegistries = new ArrayList<>();

    /** A registry loaded with the world. The network codec is accepted but not modelled: nothing is synced here. */
    public <T> void worldRegistry(ResourceKey<Registry<T>> key, Codec<T> codec, @Nullable Codec<T> networkCodec) {
        this.worldRegistries.add(new RegistryDataLoader.RegistryData<>(key, codec));
    }

    /** A registry loaded again on every {@code /reload}. */
    public <T> void reloadableRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) {
        this.reloadableRegistries.add(new RegistryDataLoader.RegistryData<>(key, codec));
    }

    public List<RegistryDataLoader.RegistryData<?>> worldRegistries() {
        return List.copyOf(this.worldRegistries);
    }

    public List<RegistryDataLoader.RegistryData<?>> reloadableRegistries() {
        return List.copyOf(this.reloadableRegistries);
    }
}
