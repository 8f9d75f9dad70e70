/*
 * Provides Cobweb's registry service on NeoForge. It caches one DeferredRegister wrapper per
 * namespace and registry key, and it queues data-pack registry declarations until NeoForge's event
 * arrives. register must run first: it stores the bus that of needs to attach new wrappers, and it
 * installs the listener that replays and clears the queue. Item, block, entity type, potion,
 * creative tab and component keys get typed wrapper subclasses; other keys get the plain wrapper.
 * Each registered entry is recorded in order and returned as an Entry that forwards to the
 * NeoForge holder.
 */
package it.elsavex.cobweb.platform;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;
import it.elsavex.cobweb.api.registry.CobwebEntry;
import it.elsavex.cobweb.api.registry.CobwebRegister;
import it.elsavex.cobweb.api.registry.CobwebRegistry;
import it.elsavex.cobweb.platform.services.RegistryHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

public final class NeoForgeRegistryHelper extends RegistryHelper<NeoForgeRegistryHelper.Register<?>> {
    private volatile @Nullable IEventBus bus = null;
    /**
     * Declarations queued by addDataPackRegistry; the NewDatapackRegistryEvent listener in
     * register replays them and then clears the list.
     */
    private final List<Consumer<NewDatapackRegistryEvent>> dataPackRegistries = new ArrayList<>();

    @Override
    protected <T> void addDataPackRegistry(CobwebDataPackRegistry<T> definition, @Nullable Codec<T> networkCodec) {
        this.dataPackRegistries.add(event -> {
            ResourceKey<Registry<T>> key = definition.key();
            // Throws if the key is already used by a built-in registry or by any vanilla world,
            // dimension or reloadable data-pack registry.
            if (BuiltInRegistries.REGISTRY.containsKey(key.identifier()) || Stream.of(RegistryDataLoader.WORLD_REGISTRIES, RegistryDataLoader.DIMENSION_REGISTRIES, RegistryDataLoader.RELOADABLE_REGISTRIES).flatMap(Collection::stream).anyMatch(registry -> registry.key().equals(key)))
                throw new IllegalStateException("Registry already exists: " + key.identifier());

            // Reloadable registries take only the codec. World registries also receive the network
            // codec, which may be null.
            if (definition.lifetime() == CobwebDataPackRegistry.Lifetime.RELOADABLE) event.reloadableRegistry(key, definition.codec());
            else event.worldRegistry(key, definition.codec(), networkCodec);
        });
    }

    @Override
    public List<RegistryDataLoader.RegistryData<?>> worldRegistries() {
        return RegistryDataLoader.WORLD_REGISTRIES;
    }

    @Override
    public List<RegistryDataLoader.RegistryData<?>> reloadableRegistries() {
        return RegistryDataLoader.RELOADABLE_REGISTRIES;
    }

    @Override
    protected <R> CobwebRegister<R> createRegistry(ResourceKey<Registry<R>> key, String namespace, CobwebRegistry.Settings settings) {
        // Going through of caches the wrapper and attaches it to the bus; makeRegistry then sets
        // syncing and, only when the settings supply one, a default key.
        Register<R> register = of(key, namespace);
        register.register.makeRegistry(builder -> {
            builder.sync(settings.synced());
            if (settings.defaultKey() != null) builder.defaultKey(settings.defaultKey());
        });
        return register;
    }

    @Override
    public CreativeModeTab.Builder createCreativeModeTabBuilder() {
        return CreativeModeTab.builder();
    }

    @Override
    public <R> Register<R> of(ResourceKey<? extends Registry<R>> registryKey, String namespace) {
        // The cache is keyed first by namespace and then by registry identifier. The same pair
        // returns the same wrapper, cast to the caller's registry type.
        return (Register<R>) this.registries
            .computeIfAbsent(namespace, ignored -> new ConcurrentHashMap<>())
            .computeIfAbsent(registryKey.identifier(), ignored -> {
                IEventBus initializedBus = this.bus;
                // This check runs only when a wrapper is first created.
                if (initializedBus == null) {
                    throw new IllegalStateException("Cannot open registry " + registryKey.identifier() + " for namespace " + namespace
                        + " before Cobweb's NeoForge registry service is ready. Set ordering = \"AFTER\" on the required Cobweb dependency in neoforge.mods.toml.");
                }
                Register<?> register;
                if (registryKey.equals(Registries.ITEM)) register = new Register.Items(namespace);
                else if (registryKey.equals(Registries.BLOCK)) register = new Register.Blocks(namespace);
                else if (registryKey.equals(Registries.ENTITY_TYPE)) register = new Register.Entities(namespace);
                else if (registryKey.equals(Registries.POTION)) register = new Register.Potions(namespace);
                else if (registryKey.equals(Registries.CREATIVE_MODE_TAB)) register = new Register.CreativeModeTabs(namespace);
                else if (registryKey.equals(Registries.DATA_COMPONENT_TYPE) || registryKey.equals(Registries.ENCHANTMENT_EFFECT_COMPONENT_TYPE)) register = new Register.DataComponents(registryKey.equals(Registries.DATA_COMPONENT_TYPE) ? Registries.DATA_COMPONENT_TYPE : Registries.ENCHANTMENT_EFFECT_COMPONENT_TYPE, namespace);
                else register = new Register<>(registryKey, namespace);
                // Attaching here means every cached wrapper is already on the bus when it is
                // returned.
                register.register(initializedBus);
                return register;
            });
    }

    public void register(IEventBus bus) {
        // Runs before the bus is stored, so of cannot create any wrapper before the hooks class is
        // initialized.
        initializeDataPackRegistryStorage();
        this.bus = bus;
        bus.addListener((NewDatapackRegistryEvent event) -> {
            // closeDataPackRegistries runs before the replay, and the queue is cleared afterwards.
            // Each queued declaration is therefore applied to the event at most once, even if the
            // event fires again.
            closeDataPackRegistries();
            this.dataPackRegistries.forEach(declaration -> declaration.accept(event));
            this.dataPackRegistries.clear();
        });
    }

    // Forces NeoForge's data-pack registry hooks class to initialize before any registry is declared.
    private static void initializeDataPackRegistryStorage() {
        try {
            // ensureInitialized runs the class's static initializer. If this lookup lacks access,
            // the IllegalAccessException is rethrown as IllegalStateException.
            MethodHandles.lookup().ensureInitialized(DataPackRegistriesHooks.class);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot initialize NeoForge data-pack registry storage", failure);
        }
    }

    /**
     * Wraps one DeferredRegister and records, in order, every entry registered through it.
     */
    public static class Register<R> implements CobwebRegister<R> {
        private final List<CobwebEntry<? extends R>> entries = new ArrayList<>();
        /**
         * A read-only view returned by entries(). Callers see later registrations but cannot
         * change the list.
         */
        private final Collection<CobwebEntry<? extends R>> entriesView = Collections.unmodifiableList(this.entries);
        private final DeferredRegister<R> register;
        private final String namespace;

        private Register(ResourceKey<? extends Registry<R>> registryKey, String namespace) {
            this.register = DeferredRegister.create(registryKey, namespace);
            this.namespace = namespace;
        }

        public void register(IEventBus bus) {
            this.register.register(bus);
        }

        @Override
        public String namespace() {
            return this.namespace;
        }

        @Override
        public ResourceKey<? extends Registry<R>> registryKey() {
            return this.register.getRegistryKey();
        }

        @Override
        public Registry<R> registry() {
            return this.register.getRegistry().get();
        }

        @Override
        public void addAlias(Identifier from, Identifier to) {
            this.register.addAlias(from, to);
        }

        @Override
        public Collection<CobwebEntry<? extends R>> entries() {
            return this.entriesView;
        }

        @Override
        public <T extends R> CobwebEntry<T> register(String id, Supplier<? extends T> entry) {
            CobwebEntry<T> registered = new Entry<>((Holder.Reference<T>) (Object) this.register.register(id, entry));
            this.entries.add(registered);
            return registered;
        }

        /**
         * Each typed subclass only fixes the registry key and adds the matching Cobweb interface.
         */
        public static final class Items extends Register<Item> implements CobwebRegister.Items {
            private Items(String namespace) {
                super(Registries.ITEM, namespace);
            }
        }

        public static final class Blocks extends Register<Block> implements CobwebRegister.Blocks {
            private Blocks(String namespace) {
                super(Registries.BLOCK, namespace);
            }
        }

        public static final class Entities extends Register<EntityType<?>> implements CobwebRegister.Entities {
            private Entities(String namespace) {
                super(Registries.ENTITY_TYPE, namespace);
            }
        }

        public static final class Potions extends Register<Potion> implements CobwebRegister.Potions {
            private Potions(String namespace) {
                super(Registries.POTION, namespace);
            }
        }

        public static final class CreativeModeTabs extends Register<CreativeModeTab> implements CobwebRegister.CreativeModeTabs {
            private CreativeModeTabs(String namespace) {
                super(Registries.CREATIVE_MODE_TAB, namespace);
            }
        }

        public static final class DataComponents extends Register<DataComponentType<?>> implements CobwebRegister.DataComponents {
            private DataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey, String namespace) {
                super(registryKey, namespace);
            }
        }
    }

    /**
     * Forwards each holder query to the wrapped holder.
     */
    private static final class Entry<T> extends CobwebEntry<T> {
        private Entry(Holder.Reference<T> holder) {
            super(holder);
        }

        @Override
        public @NonNull Holder<T> getDelegate() {
            return this.holder().getDelegate();
        }

        @Override
        @Nullable
        public ResourceKey<T> getKey() {
            return this.holder().getKey();
        }

        @Override
        public HolderLookup.@Nullable RegistryLookup<T> unwrapLookup() {
            return this.holder().unwrapLookup();
        }

        @Override
        @Nullable
        public ResourceKey<T> keyOrNull() {
            return this.holder().keyOrNull();
        }

        @Override
        @Nullable
        public <A> A getData(@NonNull DataMapType<T, A> type) {
            return this.holder().getData(type);
        }
    }
}
