// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Entries of one registry under one namespace, queued until the {@link RegisterEvent} for that
 * registry runs on the bus given to {@link #register(IEventBus)}. Then each supplier is called,
 * its value registered and its {@link DeferredHolder} bound. Duplicate names, and entries added
 * after that event, are refused.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<Identifier, Entry<T>> entries = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        Identifier id = Identifier.fromNamespaceAndPath(this.namespace, name);
        if (this.registered) throw new IllegalStateException("Cannot register " + id + ": registration of " + this.registryKey.identifier() + " has already run");
        if (this.entries.containsKey(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(this.registryKey, id));
        this.entries.put(id, new Entry<>(holder, supplier));
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    /** Makes a new registry with this register's key and adds it to {@code BuiltInRegistries.REGISTRY}. */
    public Registry<T> makeRegistry(Consumer<RegistryBuilder<T>> configure) {
        RegistryBuilder<T> builder = new RegistryBuilder<>(this.registryKey);
        configure.accept(builder);
        return builder.create();
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return this.registryKey;
    }

    @SuppressWarnings("unchecked")
    public Supplier<Registry<T>> getRegistry() {
        return () -> (Registry<T>) BuiltInRegistries.REGISTRY.getValue(this.registryKey.identifier());
    }

    /** Makes {@code from} name the entry {@code to} once registration runs. */
    public void addAlias(Identifier from, Identifier to) {
        this.aliases.put(from, to);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(this.registryKey)) return;
        this.registered = true;
        MappedRegistry<T> registry = (MappedRegistry<T>) event.getRegistry();
        this.aliases.forEach(registry::addAlias);
        this.entries.values().forEach(entry -> {
            T value = entry.supplier().get();
            registry.register(entry.holder().key(), value);
            entry.holder().bindValue(value);
        });
    }

    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> supplier) {
    }
}
