// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.LootTable;

/** Loads data-pack registries from {@code data/<ns>/<elements dir>/**.json}. */
public class RegistryDataLoader {
    /**
     * Holds only the enchantment registry, whereas the game's list declares many more, such as
     * biomes and dimension types.
     */
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(new RegistryData<>(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC));
    /**
     * Empty here, while the game's list declares the level stem registry.
     */
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of();
    public static final List<RegistryData<?>> RELOADABLE_REGISTRIES = List.of(
        new RegistryData<>(Registries.RECIPE, Recipe.DIRECT_CODEC),
        new RegistryData<>(Registries.LOOT_TABLE, LootTable.DIRECT_CODEC),
        new RegistryData<>(Registries.ADVANCEMENT, Advancement.CODEC));

    private RegistryDataLoader() {
    }

    /** Decodes each declared registry in order; codecs may look up {@code references} and the registries loaded before. */
    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager manager, List<HolderLookup.RegistryLookup<?>> references, List<RegistryData<?>> declarations, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            List<RegistryAccess.RegistryEntry<?>> loaded = new ArrayList<>();
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryOps.RegistryInfoLookup() {
                @Override
                public <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return HolderLookup.Provider.create(Stream.concat(references.stream(), loaded.stream().map(RegistryAccess.RegistryEntry::value))).<T>lookup(key).map(value -> value);
                }
            });
            declarations.forEach(declaration -> loaded.add(declaration.load(manager, ops)));
            return new RegistryAccess.ImmutableRegistryAccess(loaded.stream()).freeze();
        }, executor);
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec, RegistryValidator<T> validator) {
        public RegistryData(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
            this(key, elementCodec, RegistryValidator.none());
        }

        RegistryAccess.RegistryEntry<T> load(ResourceManager manager, RegistryOps<JsonElement> ops) {
            MappedRegistry<T> registry = new MappedRegistry<>(this.key);
            FileToIdConverter files = FileToIdConverter.registry(this.key);
            manager.listResources(Registries.elementsDirPath(this.key), id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    // The first element that fails to read or parse throws at once, while the game
                    // collects every element's error and reports them together after loading.
                    T value = this.elementCodec.parse(ops, JsonParser.parseReader(reader)).getOrThrow();
                    registry.register(ResourceKey.create(this.key, files.fileToId(file)), value);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            });
            this.validator.validate(registry);
            return new RegistryAccess.RegistryEntry<>(this.key, registry);
        }
    }
}
