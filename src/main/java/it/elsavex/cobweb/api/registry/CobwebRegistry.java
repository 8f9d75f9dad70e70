package it.elsavex.cobweb.api.registry;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.platform.Services;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/**
 * A bridge class through which other mods reach Cobweb's registration service: registers for
 * existing registries, new registries and data-pack registries.
 */
public final class CobwebRegistry {
    /**
     * The private constructor keeps this class from being instantiated, so it is only used through
     * its static methods.
     */
    private CobwebRegistry() {}

    /**
     * Returns the register of the given registry for a namespace.
     *
     * @param registry  the registry to register into
     * @param namespace the namespace of the registered entries
     * @return the register, the same one on every call with the same arguments
     * @param <R> the type of the registry entries
     */
    public static <R> CobwebRegister<R> of(Registry<R> registry, String namespace) {
        // Every call here delegates to Services.REGISTRY, so the behaviour is the loader's.
        return Services.REGISTRY.of(registry, namespace);
    }

    /**
     * Returns the register of the registry with the given key for a namespace.
     *
     * @param registryKey the key of the registry to register into
     * @param namespace   the namespace of the registered entries
     * @return the register, the same one on every call with the same arguments
     * @param <R> the type of the registry entries
     */
    public static <R> CobwebRegister<R> of(ResourceKey<? extends Registry<R>> registryKey, String namespace) {
        return Services.REGISTRY.of(registryKey, namespace);
    }

    /**
     * Returns the item register for a namespace.
     *
     * @param namespace the namespace of the registered items
     * @return the item register
     */
    public static CobwebRegister.Items items(String namespace) {
        return Services.REGISTRY.ofItems(namespace);
    }

    /**
     * Returns the block register for a namespace.
     *
     * @param namespace the namespace of the registered blocks
     * @return the block register
     */
    public static CobwebRegister.Blocks blocks(String namespace) {
        return Services.REGISTRY.ofBlocks(namespace);
    }

    /**
     * Returns the entity type register for a namespace.
     *
     * @param namespace the namespace of the registered entity types
     * @return the entity type register
     */
    public static CobwebRegister.Entities entities(String namespace) {
        return Services.REGISTRY.ofEntityTypes(namespace);
    }

    /**
     * Returns the data component type register for a namespace.
     *
     * @param namespace the namespace of the registered component types
     * @return the data component type register
     */
    public static CobwebRegister.DataComponents ofDataComponents(String namespace) {
        return Services.REGISTRY.ofDataComponents(namespace);
    }

    /**
     * Returns the register of another data component type registry, such as the enchantment
     * effect component types, for a namespace.
     *
     * @param registryKey the key of the component type registry
     * @param namespace   the namespace of the registered component types
     * @return the data component type register
     */
    public static CobwebRegister.DataComponents ofDataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey, String namespace) {
        return Services.REGISTRY.ofDataComponents(registryKey, namespace);
    }

    /**
     * Returns the potion register for a namespace.
     *
     * @param namespace the namespace of the registered potions
     * @return the potion register
     */
    public static CobwebRegister.Potions potions(String namespace) {
        return Services.REGISTRY.ofPotions(namespace);
    }

    /**
     * Returns the creative mode tab register for a namespace.
     *
     * @param namespace the namespace of the registered tabs
     * @return the creative mode tab register
     */
    public static CobwebRegister.CreativeModeTabs creativeModeTabs(String namespace) {
        return Services.REGISTRY.ofCreativeModeTabs(namespace);
    }

    /**
     * Creates a new registry and returns its register for a namespace. A registry id can be
     * created only once.
     *
     * @param registryKey the key of the new registry
     * @param namespace   the namespace of the registered entries
     * @param settings    how the new registry behaves
     * @return the register of the new registry
     * @param <R> the type of the registry entries
     * @throws IllegalStateException if the registry id was already created
     */
    public static <R> CobwebRegister<R> create(ResourceKey<Registry<R>> registryKey, String namespace, Settings settings) {
        return Services.REGISTRY.create(registryKey, namespace, settings);
    }

    /**
     * Declares a registry whose entries are loaded from data packs.
     *
     * @param registryKey  the key of the registry
     * @param codec        the codec that reads the entries from their JSON files
     * @param lifetime     whether the registry is loaded with the world or on every reload
     * @param networkCodec the codec that syncs world registries to clients, or null to not sync;
     *                     reloadable registries are never synced
     * @return the declared registry, to pass to generation inputs and outputs
     * @param <E> the type of the registry entries
     * @throws IllegalStateException if declarations have closed or the id is already taken
     */
    public static <E> CobwebDataPackRegistry<E> registerDataPackRegistry(ResourceKey<Registry<E>> registryKey, Codec<E> codec, CobwebDataPackRegistry.Lifetime lifetime, @Nullable Codec<E> networkCodec) {
        // The lifetime is checked here, since the constructor leaves it unchecked and readers
        // would treat a null lifetime differently.
        CobwebDataPackRegistry<E> definition = new CobwebDataPackRegistry<>(registryKey, codec, Objects.requireNonNull(lifetime));
        Services.REGISTRY.registerDataPackRegistry(definition, networkCodec);
        return definition;
    }

    /**
     * How a registry created through {@link #create} behaves.
     *
     * @param synced     whether the registry is synced to clients
     * @param defaultKey the entry returned for unknown ids, or null for none
     */
    public record Settings(boolean synced, @Nullable Identifier defaultKey) {
    }
}
