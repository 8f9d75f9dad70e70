/*
 * Creates and tracks registries on behalf of a platform subclass, which supplies the real work
 * through the abstract hooks. Registers made by create and data-pack registries declared by
 * registerDataPackRegistry share one set of claimed identifiers, so each registry key can be
 * claimed once by either path. Data-pack declarations are accepted only until
 * closeDataPackRegistries runs. Reloadable declarations are listed after the loot data types, and
 * on each reload loadReloadableRegistries loads them and merges them into the RELOADABLE layer of
 * the base result. The typed of accessors cast whatever register the abstract key lookup returns,
 * and data components get a cached wrapper when needed.
 */
package it.elsavex.cobweb.platform.services;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;
import it.elsavex.cobweb.api.registry.CobwebEntry;
import it.elsavex.cobweb.api.registry.CobwebRegister;
import it.elsavex.cobweb.api.registry.CobwebRegistry;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.model.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryValidator;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.Validatable;

import org.jetbrains.annotations.Nullable;

public abstract class RegistryHelper<T extends CobwebRegister<?>> {
    /**
     * Message prefix used when a reloadable declaration reuses a key that is already known.
     */
    protected static final String REGISTRY_EXISTS = "Registry already exists: ";
    /**
     * Registers grouped first by namespace, then by registry identifier. Concurrent, because
     * lookups through of(...) are not synchronized. logEntryDeclarations reads this map without
     * holding the monitor.
     */
    protected final Map<String, Map<Identifier, T>> registries = new ConcurrentHashMap<>();
    /**
     * Identifiers claimed by create or registerDataPackRegistry; a plain HashSet, read and written
     * only inside synchronized methods of this class.
     */
    private final Set<Identifier> createdRegistries = new HashSet<>();
    /**
     * Set by closeDataPackRegistries and never cleared, so once closed, every later data-pack
     * declaration throws.
     */
    private boolean dataPackRegistriesClosed;
    /**
     * Reloadable declarations in the order they were added; reloadableRegistries lists them after
     * the loot data types.
     */
    private final List<RegistryDataLoader.RegistryData<?>> reloadableDeclarations = new ArrayList<>();
    /**
     * Per-namespace count of data-pack declarations, kept sorted by namespace for the closing
     * debug line; for example, two declarations in namespace "a" and one in "b" log as {a=2, b=1}.
     */
    private final Map<String, Integer> dataPackDeclarations = new TreeMap<>();
    /**
     * Cache of DataComponents wrappers, keyed by namespace and then by registry identifier.
     */
    private final Map<String, Map<Identifier, CobwebRegister.DataComponents>> componentRegisters = new ConcurrentHashMap<>();

    /**
     * The duplicate check and the claim both run under the monitor, so two concurrent calls for
     * one key cannot both pass. The check ignores namespace: once a key is created for one
     * namespace, a request for it from another namespace also throws.
     */
    public synchronized final <R> CobwebRegister<R> create(ResourceKey<Registry<R>> registryKey, String namespace, CobwebRegistry.Settings settings) {
        Objects.requireNonNull(settings);
        if (this.createdRegistries.contains(registryKey.identifier())) {
            throw new IllegalStateException("Registry already created: " + registryKey.identifier() +
                    " (requested entry namespace " + namespace + ")");
        }
        // The identifier is claimed only after the hook returns, so if createRegistry throws, the
        // key stays free and a later call can retry it.
        CobwebRegister<R> register = this.createRegistry(registryKey, namespace, settings);
        this.createdRegistries.add(registryKey.identifier());
        return register;
    }

    protected abstract <R> CobwebRegister<R> createRegistry(ResourceKey<Registry<R>> registryKey, String namespace, CobwebRegistry.Settings settings);

    /**
     * Checks the same identifier set as create, so a key already made by create cannot also be
     * declared as a data-pack registry, and the reverse also holds.
     */
    public synchronized final <E> void registerDataPackRegistry(CobwebDataPackRegistry<E> definition, @Nullable Codec<E> networkCodec) {
        Identifier id = definition.key().identifier();
        if (this.dataPackRegistriesClosed) {
            throw new IllegalStateException("Data pack registry declarations have closed: " + id);
        }
        if (this.createdRegistries.contains(id)) {
            throw new IllegalStateException("Registry already created: " + id);
        }
        this.addDataPackRegistry(definition, networkCodec);
        this.createdRegistries.add(id);
        // The count is updated only after the hook succeeds; merge with Integer::sum starts a new
        // namespace at 1 and adds 1 for each later declaration.
        this.dataPackDeclarations.merge(id.getNamespace(), 1, Integer::sum);
    }

    protected abstract <E> void addDataPackRegistry(CobwebDataPackRegistry<E> definition, @Nullable Codec<E> networkCodec);

    /**
     * Only the first call sets the flag and logs the counts; any later call does nothing.
     */
    public synchronized final void closeDataPackRegistries() {
        if (!this.dataPackRegistriesClosed) {
            this.dataPackRegistriesClosed = true;
            Constants.LOGGER.debug("Data-pack registry declarations closed: {}", this.dataPackDeclarations);
        }
    }

    /**
     * Iterates a sorted copy of the outer map, so namespaces are logged in order. Registries with
     * no entries are left out, and a namespace whose registries are all empty logs nothing. The
     * verb is "registered" on Fabric and "queued" on any other platform.
     */
    public final void logEntryDeclarations() {
        String action = Services.PLATFORM.getPlatformName() == Platform.FABRIC ? "registered" : "queued";
        new TreeMap<>(this.registries).forEach((namespace, registries) -> {
            TreeMap<Identifier, Integer> counts = new TreeMap<>();
            registries.forEach((key, register) -> {
                int size = register.entries().size();
                if (size != 0) {
                    counts.put(key, size);
                }
            });
            if (!counts.isEmpty()) {
                Constants.LOGGER.debug("Registry entries {} through Cobweb for namespace {}: {}", action, namespace,
                        counts);
            }
        });
    }

    public abstract List<RegistryDataLoader.RegistryData<?>> worldRegistries();

    /**
     * Builds a new list on each call: one entry per loot data type, using that type's codec and no
     * validator, then the reloadable declarations in the order they were added.
     */
    public synchronized List<RegistryDataLoader.RegistryData<?>> reloadableRegistries() {
        return Stream.concat(LootDataType.values().map(RegistryHelper::registryData),
                        this.reloadableDeclarations.stream())
                .toList();
    }

    private static <E extends Validatable> RegistryDataLoader.RegistryData<E> registryData(LootDataType<E> type) {
        return new RegistryDataLoader.RegistryData<>(type.registryKey(), type.codec(), RegistryValidator.none());
    }

    protected final <E> void addReloadableRegistry(CobwebDataPackRegistry<E> definition) {
        // A key is rejected if it matches any world registry, any loot data type or any earlier
        // reloadable declaration, with ResourceKey equality used for the comparison.
        if (Stream.concat(this.worldRegistries().stream(), this.reloadableRegistries().stream()).anyMatch(entry ->
                entry.key().equals(definition.key()))) {
            throw new IllegalStateException(REGISTRY_EXISTS + definition.key().identifier());
        }
        this.reloadableDeclarations.add(new RegistryDataLoader.RegistryData<>(definition.key(), definition.codec(),
                RegistryValidator.none()));
    }

    public final CompletableFuture<ReloadableServerRegistries.LoadResult> loadReloadableRegistries(
            ReloadableServerRegistries.LoadResult base, ResourceManager resourceManager,
            List<Registry.PendingTags<?>> pendingTags, Executor taskExecutor) {
        // With no reloadable declarations, the base result is returned unchanged and the loader is
        // skipped.
        if (this.reloadableDeclarations.isEmpty()) {
            return CompletableFuture.completedFuture(base);
        }
        // Loads a copy of the declarations against the registries of the base lookup, so
        // declarations added while the load is running do not change this batch.
        return this.loadRegistryBatch(resourceManager, base.lookupWithUpdatedTags().listRegistries().toList(),
                        List.copyOf(this.reloadableDeclarations), pendingTags, taskExecutor)
                .thenApply(loaded -> {
                    // The new RELOADABLE layer holds the base layer's registries followed by the
                    // newly loaded ones, and is frozen before use.
                    RegistryAccess.Frozen mergedReloadable =
                            new RegistryAccess.ImmutableRegistryAccess(Stream.concat(
                                    base.layers().getLayer(RegistryLayer.RELOADABLE).registries(),
                                    loaded.registries())).freeze();
                    // Swaps the merged layer in for RELOADABLE and keeps the base's other layers
                    // as they are.
                    LayeredRegistryAccess<RegistryLayer> layers = base.layers().replaceFrom(
                            RegistryLayer.RELOADABLE, mergedReloadable);
                    // The returned lookup lists the base registries, with their updated tags,
                    // together with the loaded registries, so callers can resolve entries from
                    // both.
                    HolderLookup.Provider lookup = HolderLookup.Provider.create(Stream.concat(
                            base.lookupWithUpdatedTags().listRegistries(), loaded.listRegistries()));
                    return new ReloadableServerRegistries.LoadResult(layers, lookup);
                });
    }

    protected CompletableFuture<RegistryAccess.Frozen> loadRegistryBatch(
            ResourceManager resourceManager, List<HolderLookup.RegistryLookup<?>> referenceLookups,
            List<RegistryDataLoader.RegistryData<?>> registryDeclarations, List<Registry.PendingTags<?>> pendingTags,
            Executor taskExecutor) {
        // This default passes the reference lookups through so loaded entries can point into
        // existing registries; pendingTags is not used here.
        return RegistryDataLoader.load(resourceManager, referenceLookups, registryDeclarations, taskExecutor);
    }

    public <R> CobwebRegister<R> of(Registry<R> registry, String namespace) {
        return this.of(registry.key(), namespace);
    }

    public abstract <R> CobwebRegister<R> of(ResourceKey<? extends Registry<R>> registryKey, String namespace);

    public CobwebRegister.Items ofItems(String namespace) {
        // Each of these casts relies on the subclass's key lookup returning the matching
        // specialised register for that key; any other type makes the call throw
        // ClassCastException.
        return (CobwebRegister.Items) this.of(Registries.ITEM, namespace);
    }

    public CobwebRegister.Blocks ofBlocks(String namespace) {
        return (CobwebRegister.Blocks) this.of(Registries.BLOCK, namespace);
    }

    public CobwebRegister.Entities ofEntityTypes(String namespace) {
        return (CobwebRegister.Entities) this.of(Registries.ENTITY_TYPE, namespace);
    }

    public CobwebRegister.DataComponents ofDataComponents(String namespace) {
        return this.ofDataComponents(Registries.DATA_COMPONENT_TYPE, namespace);
    }

    public CobwebRegister.DataComponents ofDataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey,
            String namespace) {
        CobwebRegister<DataComponentType<?>> register = this.of(registryKey, namespace);
        // A register that already implements DataComponents is returned directly and is not
        // cached.
        if (register instanceof CobwebRegister.DataComponents components) {
            return components;
        }
        // Wrappers are cached per namespace and registry identifier, so repeated calls return the
        // same instance. The first register wrapped for a key is kept.
        return this.componentRegisters.computeIfAbsent(namespace, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(registryKey.identifier(), key -> new ComponentRegister(register));
    }

    public CobwebRegister.Potions ofPotions(String namespace) {
        return (CobwebRegister.Potions) this.of(Registries.POTION, namespace);
    }

    public CobwebRegister.CreativeModeTabs ofCreativeModeTabs(String namespace) {
        return (CobwebRegister.CreativeModeTabs) this.of(Registries.CREATIVE_MODE_TAB, namespace);
    }

    public abstract CreativeModeTab.Builder createCreativeModeTabBuilder();

    /**
     * Forwards each CobwebRegister call to the wrapped register, so entries and aliases added
     * through the wrapper go to the delegate.
     */
    private record ComponentRegister(CobwebRegister<DataComponentType<?>> delegate)
            implements CobwebRegister.DataComponents {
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
        public <D extends DataComponentType<?>> CobwebEntry<D> register(String name,
                Supplier<? extends D> entrySupplier) {
            return this.delegate.register(name, entrySupplier);
        }
    }
}
