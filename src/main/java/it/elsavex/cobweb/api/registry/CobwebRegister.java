package it.elsavex.cobweb.api.registry;

import it.elsavex.cobweb.platform.Services;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A registration handle for a specific registry.
 *
 * @param <R> the type of objects registered in the underlying registry
 */
public interface CobwebRegister<R> {
    /**
     * The current mod ID under which you will register entries.
     *
     * @return the namespace used to register an entry
     */
    String namespace();

    /**
     * The {@link ResourceKey} of the registry associated with this handle.
     *
     * @return the key of this handle's underlying registry
     */
    ResourceKey<? extends Registry<R>> registryKey();

    /**
     * Gets the underlying registry associated with this handle.
     *
     * @return the registry this handle registers into
     */
    Registry<R> registry();

    /**
     * Adds an alias for an existing registry entry, effectively allowing you to look up a registry entry
     * with a different identifier.
     *
     * <p>This creates a secondary identifier mapping for an already registered entry.
     *
     * @param alias the alias identifier to create
     * @param target the existing identifier to alias
     */
    void addAlias(Identifier alias, Identifier target);

    /**
     * Adds an alias for an existing registry entry, effectively allowing you to look up a registry entry
     * with a different identifier.
     *
     * <p>This is a convenience method that constructs identifiers using the current mod namespace.
     *
     * @param alias the alias path to create (without namespace)
     * @param target the target path to alias (without namespace)
     */
    default void addAlias(String alias, String target) {
        // Both identifiers use this register's namespace. With namespace mymod, addAlias("old",
        // "new") maps mymod:old to mymod:new. Use the Identifier overload to alias across
        // namespaces.
        addAlias(Identifier.fromNamespaceAndPath(namespace(), alias), Identifier.fromNamespaceAndPath(namespace(), target));
    }

    /**
     * Returns all the entries that have been registered for this registry.
     *
     * @return a collection of the cobweb entries that has been registered
     */
    Collection<CobwebEntry<? extends R>> entries();

    /**
     * Creates a {@link TagKey} for use within the current register.
     *
     * @param name the path of the tag
     * @return a tag key described by the namespace, property {@code name} and the registry type
     */
    default TagKey<R> createTagKey(String name) {
        // The tag lives in this register's namespace: with namespace mymod, createTagKey("ores")
        // gives the tag mymod:ores for registryKey().
        return createTagKey(Identifier.fromNamespaceAndPath(namespace(), name));
    }

    /**
     * Creates a {@link TagKey} for use within the current register.
     *
     * @param identifier the identifier of the tag without the prefix
     * @return a tag key described by the identifier and the registry type
     */
    default TagKey<R> createTagKey(Identifier identifier) {
        return TagKey.create(registryKey(), identifier);
    }

    /**
     * Registers an entry in a register with a name in the current namespace.
     *
     * @param name the name of the entry
     * @param supplier a supplier of the object to register
     * @return a {@link CobwebEntry} of the registered object
     * @param <T> the type of the object that needs to be registered
     */
    <T extends R> CobwebEntry<T> register(String name, Supplier<? extends T> supplier);

    /**
     * Registers an entry in a register with a name in the current namespace.
     *
     * @param name the name of the entry
     * @param function a supplier that uses an identifier of the object to register
     * @return a {@link CobwebEntry} of the registered object
     * @param <T> the type of the object that needs to be registered
     */
    default <T extends R> CobwebEntry<T> register(String name, Function<Identifier, ? extends T> function) {
        // The function is otherwise only called inside the deferred supplier, so checking it here
        // makes a null fail at the call site rather than at registration time.
        Objects.requireNonNull(function);
        Identifier identifier = Identifier.fromNamespaceAndPath(namespace(), name);
        // The identifier is computed once from namespace() and name, and that same instance is
        // handed to the function whenever the supplier runs.
        return this.register(name, () -> function.apply(identifier));
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the item registry, it provides a few more
     * register helpers for registering items.
     */
    interface Items extends CobwebRegister<Item> {
        /**
         * Registers an item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link Item.Properties} to construct the object to register
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Item> CobwebEntry<T> registerItem(String name, Function<Item.Properties, ? extends T> constructor) {
            // The constructor reference supplies new default properties for each construction.
            return this.registerItem(name, constructor, Item.Properties::new);
        }

        /**
         * Registers an item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link Item.Properties} to construct the object to register
         * @param properties a supplier of the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Item> CobwebEntry<T> registerItem(String name, Function<Item.Properties, ? extends T> constructor, Supplier<Item.Properties> properties) {
            // The properties are obtained lazily inside the registration supplier. The item key is
            // built from the entry identifier and set on them before the constructor runs, so the
            // constructed item sees its own registry id.
            return this.register(name, identifier -> constructor.apply(properties.get().setId(ResourceKey.create(Registries.ITEM, identifier))));
        }

        /**
         * Registers an item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link Item.Properties} to construct the object to register
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Item> CobwebEntry<T> registerItem(String name, Function<Item.Properties, ? extends T> constructor, UnaryOperator<Item.Properties> properties) {
            // The operator receives a brand-new Properties on every supply, so changes never leak
            // between entries.
            return this.registerItem(name, constructor, () -> properties.apply(new Item.Properties()));
        }

        /**
         * Registers a simple item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Item> registerSimpleItem(String name) {
            return this.registerItem(name, Item::new);
        }

        /**
         * Registers a simple item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Item> registerSimpleItem(String name, Supplier<Item.Properties> properties) {
            return this.registerItem(name, Item::new, properties);
        }

        /**
         * Registers a simple item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Item> registerSimpleItem(String name, UnaryOperator<Item.Properties> properties) {
            return this.registerItem(name, Item::new, properties);
        }

        /**
         * Registers an entry in the current item's register with a name in the current namespace that is a {@link BlockItem}.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param properties the properties to use for the item
         * @param constructor a supplier that uses an {@link Item.Properties} and a block to construct the object to register
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         * @param <B> the type of the block to use
         */
        default <T extends BlockItem, B extends Block> CobwebEntry<T> registerBlockItemLike(String name, Supplier<B> block, Item.Properties properties, BiFunction<B, Item.Properties, T> constructor) {
            // Unlike the other overloads, this one takes properties before constructor. The same
            // Properties instance is returned on every supply and is then changed in place by
            // useBlockDescriptionPrefix and setId further down. Do not share one instance across
            // several registrations.
            return this.registerBlockItemLike(name, block, constructor, () -> properties);
        }

        /**
         * Registers an entry in the current item's register with a name in the current namespace that is a {@link BlockItem}.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param constructor a supplier that uses an {@link Item.Properties} and a block to construct the object to register
         * @param properties a supplier of the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         * @param <B> the type of the block to use
         */
        default <T extends BlockItem, B extends Block> CobwebEntry<T> registerBlockItemLike(String name, Supplier<? extends B> block, BiFunction<B, Item.Properties, ? extends T> constructor, Supplier<Item.Properties> properties) {
            // block.get() runs only when the item is constructed, so the block must be resolvable
            // by then. useBlockDescriptionPrefix is applied after the caller's properties are
            // built, so every block item gets it whatever the caller passed. The registry id is
            // added afterwards by registerItem.
            return this.registerItem(name, itemProperties -> constructor.apply(block.get(), itemProperties), () -> properties.get().useBlockDescriptionPrefix());
        }

        /**
         * Registers an entry in the current item's register with a name in the current namespace that is a {@link BlockItem}.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param constructor a supplier that uses an {@link Item.Properties} and a block to construct the object to register
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         * @param <B> the type of the block to use
         */
        default <T extends BlockItem, B extends Block> CobwebEntry<T> registerBlockItemLike(String name, Supplier<? extends B> block, BiFunction<B, Item.Properties, ? extends T> constructor, UnaryOperator<Item.Properties> properties) {
            // The operator gets a fresh Properties each time, and the block description prefix is
            // still added afterwards.
            return this.registerBlockItemLike(name, block, constructor, () -> properties.apply(new Item.Properties()));
        }

        /**
         * Registers a block item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(String name, Supplier<? extends Block> block, Item.Properties properties) {
            // The given Properties instance is reused as is; see the overload taking
            // Item.Properties before constructor.
            return this.registerBlockItemLike(name, block, properties, BlockItem::new);
        }

        /**
         * Registers a block item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(String name, Supplier<? extends Block> block) {
            // The constructor reference selects the Supplier overload, giving fresh default
            // properties each time.
            return this.registerBlockItem(name, block, Item.Properties::new);
        }

        /**
         * Registers a block item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(String name, Supplier<? extends Block> block, Supplier<Item.Properties> properties) {
            return this.registerBlockItemLike(name, block, BlockItem::new, properties);
        }

        /**
         * Registers a block item in the current item's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param block a supplier of the block to use for the item
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(String name, Supplier<? extends Block> block, UnaryOperator<Item.Properties> properties) {
            return this.registerBlockItemLike(name, block, BlockItem::new, properties);
        }

        /**
         * Registers a block item in the current item's register from a block holder with a name in the current namespace.
         *
         * @param block a block holder holding the block to use for the item
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(Holder<? extends Block> block) {
            // This uses default item properties, and the name is taken from the holder's key path.
            return this.registerBlockItem(block, Item.Properties::new);
        }

        /**
         * Registers a block item in the current item's register from a block holder with a name in the current namespace.
         *
         * @param block a block holder holding the block to use for the item
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(Holder<? extends Block> block, Supplier<Item.Properties> properties) {
            // Only the path of the block's key is kept, and the item is registered in this
            // register's namespace. For example, a holder for minecraft:stone passed to a register
            // with namespace mymod yields the item mymod:stone. A holder with no key throws an
            // IllegalArgumentException at this call, not later. The block value itself is read
            // only when the item is built.
            return this.registerBlockItem(block.unwrapKey().orElseThrow(() -> new IllegalArgumentException("Block holder must have a registry key")).identifier().getPath(), block::value, properties);
        }

        /**
         * Registers a block item in the current item's register from a block holder with a name in the current namespace.
         *
         * @param block a block holder holding the block to use for the item
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<BlockItem> registerBlockItem(Holder<? extends Block> block, UnaryOperator<Item.Properties> properties) {
            // The operator is applied to a new Properties, and the result is passed to the
            // Supplier overload.
            return this.registerBlockItem(block, () -> properties.apply(new Item.Properties()));
        }
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the block registry, it provides a few more
     * register helpers for registering blocks.
     */
    interface Blocks extends CobwebRegister<Block> {
        /**
         * Registers a block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link BlockBehaviour.Properties} to construct the object to register
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Block> CobwebEntry<T> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends T> constructor) {
            // BlockBehaviour.Properties::of supplies fresh default block properties for each
            // construction.
            return registerBlock(name, constructor, BlockBehaviour.Properties::of);
        }

        /**
         * Registers a block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link BlockBehaviour.Properties} to construct the object to register
         * @param properties a supplier of the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Block> CobwebEntry<T> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends T> constructor, Supplier<BlockBehaviour.Properties> properties) {
            // The block key is built from the entry identifier and set on the properties before
            // the constructor runs, so the block is created already knowing its registry id. The
            // properties supplier is only invoked when the entry is constructed.
            return register(name, identifier -> constructor.apply(properties.get().setId(ResourceKey.create(Registries.BLOCK, identifier))));
        }

        /**
         * Registers a block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param constructor a supplier that uses an {@link BlockBehaviour.Properties} to construct the object to register
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         * @param <T> the type of the object that needs to be registered
         */
        default <T extends Block> CobwebEntry<T> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends T> constructor, UnaryOperator<BlockBehaviour.Properties> properties) {
            // The operator receives new default block properties on every supply.
            return registerBlock(name, constructor, () -> properties.apply(BlockBehaviour.Properties.of()));
        }

        /**
         * Registers a simple block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Block> registerSimpleBlock(String name) {
            return registerBlock(name, Block::new);
        }

        /**
         * Registers a simple block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Block> registerSimpleBlock(String name, Supplier<BlockBehaviour.Properties> properties) {
            return registerBlock(name, Block::new, properties);
        }

        /**
         * Registers a simple block in the current block's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param properties the properties to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Block> registerSimpleBlock(String name, UnaryOperator<BlockBehaviour.Properties> properties) {
            return registerBlock(name, Block::new, properties);
        }
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the entity registry, it provides a few more
     * register helpers for registering entity types.
     */
    interface Entities extends CobwebRegister<EntityType<?>> {
        /**
         * Registers an entity type in the current entity type's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param factory a factory to use for creating the entities
         * @param category the category of the entity
         * @return a {@link CobwebEntry} of the registered object
         * @param <E> the type of the object that needs to be registered
         */
        default <E extends Entity> CobwebEntry<EntityType<E>> registerEntityType(String name, EntityType.EntityFactory<E> factory, MobCategory category) {
            // The identity operator leaves the builder exactly as EntityType.Builder.of creates
            // it.
            return this.registerEntityType(name, factory, category, UnaryOperator.identity());
        }

        /**
         * Registers an entity type in the current entity type's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param factory a factory to use for creating the entities
         * @param category the category of the entity
         * @param builder a {@link EntityType.Builder} builder to use for building
         * @return a {@link CobwebEntry} of the registered object
         * @param <E> the type of the object that needs to be registered
         */
        default <E extends Entity> CobwebEntry<EntityType<E>> registerEntityType(String name, EntityType.EntityFactory<E> factory, MobCategory category, UnaryOperator<EntityType.Builder<E>> builder) {
            // The builder is created inside the supplier, so factory and category are only used
            // when the entry is constructed. build receives the entity type key derived from the
            // entry identifier.
            return this.register(name, id -> builder.apply(EntityType.Builder.of(factory, category)).build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        }
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the data component registry, it provides a few more
     * register helpers for registering data component types.
     */
    interface DataComponents extends CobwebRegister<DataComponentType<?>> {
        /**
         * Registers a data component type in the current data component type's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param builder a {@link DataComponentType.Builder} builder to use for building
         * @return a {@link CobwebEntry} of the registered object
         * @param <D> the type of the object that needs to be registered
         */
        default <D> CobwebEntry<DataComponentType<D>> registerComponentType(String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            // A fresh DataComponentType builder is created each time the supplier runs, and the
            // operator must configure it before build.
            return this.register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the potion registry, it provides a few more
     * register helpers for registering potions.
     */
    interface Potions extends CobwebRegister<Potion> {
        /**
         * Registers a potion in the current potion's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param effects a supplier for the {@link MobEffectInstance} array to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Potion> registerPotion(String name, Supplier<MobEffectInstance[]> effects) {
            // The entry name doubles as the translation suffix.
            return registerPotion(name, name, effects);
        }

        /**
         * Registers a potion in the current potion's register with a name in the current namespace.
         *
         * @param name the name of the entry
         * @param translationSuffix the suffix to use for the translation key
         * @param effects a supplier for the {@link MobEffectInstance} array to use
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<Potion> registerPotion(String name, String translationSuffix, Supplier<MobEffectInstance[]> effects) {
            // effects.get() is called only when the potion is constructed, so the effect array can
            // depend on entries registered earlier.
            return this.register(name, () -> new Potion(translationSuffix, effects.get()));
        }
    }

    /**
     * Represents a {@link CobwebRegister} extension that is meant to be used with the creative mode tab registry, it provides a few more
     * register helpers for registering creative mode tabs.
     */
    interface CreativeModeTabs extends CobwebRegister<CreativeModeTab> {
        /**
         * Registers a tab in the current tab's register with a name in the current namespace.
         * The tab title is the translation of {@code itemGroup.<namespace>.<name>}.
         *
         * @param name the name of the entry
         * @param builder an operator applied to a creative mode tab builder
         * @return a {@link CobwebEntry} of the registered object
         */
        default CobwebEntry<CreativeModeTab> registerTab(String name, UnaryOperator<CreativeModeTab.Builder> builder) {
            // The title key comes from the entry identifier: namespace mymod and name tools give
            // itemGroup.mymod.tools. The title is set before the caller's operator runs, so the
            // operator can still replace it.
            return this.register(name, identifier -> builder.apply(Services.REGISTRY.createCreativeModeTabBuilder()
                    .title(Component.translatable("itemGroup." + identifier.getNamespace() + "." + identifier.getPath()))).build());
        }
    }
}
