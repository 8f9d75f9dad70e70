package it.elsavex.cobweb.platform.services;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;
import it.elsavex.cobweb.api.registry.CobwebEntry;
import it.elsavex.cobweb.api.registry.CobwebRegister;
import it.elsavex.cobweb.api.registry.CobwebRegistry;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.model.Platform;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

import org.jetbrains.annotations.Nullable;

/**
 * Base for loader-specific registry creation. It enforces one creation per registry id, and a
 * one-way close of data-pack registry declarations.
 */
public abstract class RegistryHelper<T extends CobwebRegister<?>> {
    /**
     * Outer key is the namespace, inner key the registry id. logEntryDeclarations reads this map
     * without holding the monitor.
     */
    protected final Map<String, Map<Identifier, T>> registries = new ConcurrentHashMap<>();
    /**
     * Ids claimed by either create or registerDataPackRegistry, so one id can't be both a normal
     * and a data-pack registry. Only touched inside synchronized methods.
     */
    private final Set<Identifier> createdRegistries = new HashSet<>();
    private boolean dataPackRegistriesClosed;
    /**
     * Declarations counted per namespace. A TreeMap keeps the close log sorted by namespace.
     */
    private final Map<String, Integer> dataPackDeclarations = new TreeMap<>();
    private final Map<String, Map<Identifier, CobwebRegister.DataComponents>> componentRegisters = new java.util.concurrent.ConcurrentHashMap<>();

    public final synchronized <R> CobwebRegister<R> create(ResourceKey<Registry<R>> registryKey, String namespace, CobwebRegistry.Settings settings) {
        Objects.requireNonNull(settings);
        // The namespace is only in the message. Duplicates are judged by registry id alone.
        if (this.createdRegistries.contains(registryKey.identifier())) {
            throw new IllegalStateException("Registry already created: " + registryKey.identifier() + " (requested entry namespace " + namespace + ")");
        }
        CobwebRegister<R> register = this.createRegistry(registryKey, namespace, settings);
        // Marked only after createRegistry returns. If creation throws, the id stays free for
        // another attempt.
        this.createdRegistries.add(registryKey.identifier());
        return register;
    }

    protected abstract <R> CobwebRegister<R> createRegistry(ResourceKey<Registry<R>> registryKey, String namespace, CobwebRegistry.Settings settings);

    public final synchronized <E> void registerDataPackRegistry(CobwebDataPackRegistry<E> definition, @Nullable Codec<E> networkCodec) {
        Identifier id = definition.key().identifier();
        // Once closed, every later declaration is rejected. The flag is never reset.
        if (this.dataPackRegistriesClosed) {
            throw new IllegalStateException("Data pack registry declarations have closed: " + id);
        }
        if (this.createdRegistries.contains(id)) {
            throw new IllegalStateException("Registry already created: " + id);
        }
        this.addDataPackRegistry(definition, networkCodec);
        this.createdRegistries.add(id);
        // Two declarations under namespace "foo" leave the entry foo=2.
        this.dataPackDeclarations.merge(id.getNamespace(), 1, Integer::sum);
    }

    public final synchronized void closeDataPackRegistries() {
        // Repeated calls are no-ops, so the summary is logged once.
        if (!this.dataPackRegistriesClosed) {
            this.dataPackRegistriesClosed = true;
            Constants.LOGGER.debug("Data-pack registry declarations closed: {}", this.dataPackDeclarations);
        }
    }

    public final void logEntryDeclarations() {
        // Fabric reports entries as registered; every other platform reports them as queued.
        String action = Services.PLATFORM.getPlatformName() == Platform.FABRIC ? "registered" : "queued";
        // The copy sorts namespaces for stable output. Registers with no entries are skipped, and
        // a namespace left with no counts logs nothing.
        new TreeMap<>(this.registries).forEach((namespace, registers) -> {
            TreeMap<Identifier, Integer> counts = new TreeMap<>();
            registers.forEach((key, register) -> {
                int size = register.entries().size();
                if (size != 0) {
                    counts.put(key, size);
                }
            });
            if (!counts.isEmpty()) {
                Constants.LOGGER.debug("Registry entries {} through Cobweb for namespace {}: {}", action, namespace, counts);
            }
        });
    }

    protected abstract <E> void addDataPackRegistry(CobwebDataPackRegistry<E> definition, @Nullable Codec<E> networkCodec);

    protected static final String REGISTRY_EXISTS = "Registry already exists: ";

    public abstract List<RegistryDataLoader.RegistryData<?>> worldRegistries();
    public abstract List<RegistryDataLoader.RegistryData<?>> reloadableRegistries();

    public <R> CobwebRegister<R> of(Registry<R> registry, String namespace) {
        return of(registry.key(), namespace);
    }

    public abstract <R> CobwebRegister<R> of(ResourceKey<? extends Registry<R>> registryKey, String namespace);

    public CobwebRegister.Items ofItems(String namespace) {
        // The cast assumes the platform's of returns an Items register for the item registry; any
        // other type throws ClassCastException. The same holds for the sibling typed getters.
        return (CobwebRegister.Items) of(Registries.ITEM, namespace);
    }

    public CobwebRegister.Blocks ofBlocks(String namespace) {
        return (CobwebRegister.Blocks) of(Registries.BLOCK, namespace);
    }

    public CobwebRegister.Entities ofEntityTypes(String namespace) {
        return (CobwebRegister.Entities) of(Registries.ENTITY_TYPE, namespace);
    }

    public CobwebRegister.DataComponents ofDataComponents(String namespace) {
        return this.ofDataComponents(Registries.DATA_COMPONENT_TYPE, namespace);
    }

    public CobwebRegister.DataComponents ofDataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey, String namespace) {
        CobwebRegister<DataComponentType<?>> register = this.of(registryKey, namespace);
        // A platform register that already implements DataComponents is returned as is, with no
        // wrapper.
        if (register instanceof CobwebRegister.DataComponents components) {
            return components;
        }
        // Wrappers are cached per namespace and registry id, so repeated calls return the same
        // instance. The first register wrapped for a key is kept.
        return this.componentRegisters.computeIfAbsent(namespace, key -> new java.util.concurrent.ConcurrentHashMap<>()).computeIfAbsent(registryKey.identifier(), key -> new ComponentRegister(register));
    }

    public CobwebRegister.Potions ofPotions(String namespace) {
        return (CobwebRegister.Potions) of(Registries.POTION, namespace);
    }

    public CobwebRegister.CreativeModeTabs ofCreativeModeTabs(String namespace) {
        return (CobwebRegister.CreativeModeTabs) of(Registries.CREATIVE_MODE_TAB, namespace);
    }

    public abstract CreativeModeTab.Builder createCreativeModeTabBuilder();

    /**
     * Forwards every method to the delegate. It only adds the DataComponents type to a plain
     * register.
     */
    private record ComponentRegister(CobwebRegister<DataComponentType<?>> delegate) implements CobwebRegister.DataComponents {
        @Override
        public String namespace() {
            return this.delegate.namespace();
        }

        @Override
        public ResourceKey<? extends Registry<DataComponentType<?>>> registryKey() {
            return this.delegate.registryKey();
        }

        @Override
        public Registry<DataComponentType<?>> registry() {
            return this.delegate.registry();
        }

        @Override
        public void addAlias(Identifier from, Identifier to) {
            this.delegate.addAlias(from, to);
        }

        @Override
        public Collection<CobwebEntry<? extends DataComponentType<?>>> entries() {
            return this.delegate.entries();
        }

        @Override
        public <D extends DataComponentType<?>> CobwebEntry<D> register(String name, Supplier<? extends D> supplier) {
            return this.delegate.register(name, supplier);
        }
    }
}
