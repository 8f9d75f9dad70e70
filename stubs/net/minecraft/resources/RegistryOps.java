// Stand-in for Minecraft's net.minecraft.resources.RegistryOps.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

/** Another format's ops with access to registries, for codecs that refer to registry elements. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Stored but never handed out here, whereas the game's ops give codecs registry getters and
     * owners through it.
     */
    private final RegistryInfoLookup lookup;

    private RegistryOps(DynamicOps<T> delegate, RegistryInfoLookup lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryInfoLookup lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    @Override
    public JsonElement toJson(T input) {
        return this.delegate.toJson(input);
    }

    @Override
    public T fromJson(JsonElement json) {
        return this.delegate.fromJson(json);
    }

    public interface RegistryInfoLookup {
        <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    }
}
