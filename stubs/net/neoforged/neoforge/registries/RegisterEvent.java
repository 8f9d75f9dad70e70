// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Posted on each mod bus once per registry (for example for every entry of
 * {@code BuiltInRegistries.REGISTRY}); {@link DeferredRegister}s of that registry add their entries.
 */
public final class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return this.registry.key();
    }

    public Registry<?> getRegistry() {
        return this.registry;
    }
}
