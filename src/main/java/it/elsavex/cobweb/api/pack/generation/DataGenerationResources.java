package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.Recipe;

/** Exposes registries, tags, completed recipes and structure data during generation. */
public final class DataGenerationResources {
    private final GenerationContext context;

    DataGenerationResources(GenerationContext context) {
        this.context = context;
    }

    /** Returns the enabled feature set being generated for. */
    public FeatureFlagSet features() {
        return this.context.features();
    }

    /** Returns a lookup for a statically known data pack registry. */
    public <T> HolderLookup.RegistryLookup<T> registry(CobwebDataPackRegistry<T> registry) {
        return registry(registry.key());
    }

    /** Returns a lookup for the registry with the given key. */
    public <T> HolderLookup.RegistryLookup<T> registry(ResourceKey<? extends Registry<T>> key) {
        return this.context.registry(key);
    }

    /** Returns the named holder set for a tag from its registry lookup. */
    public <T> Optional<HolderSet.Named<T>> tag(TagKey<T> tag) {
        // Empty when the registry has no such tag.
        return registry(tag.registry()).get(tag);
    }

    /** Returns a prepared preview of a tag's entries. */
    public <T> List<Holder<T>> preparedTag(TagKey<T> tag) {
        return this.context.preparedTag(tag);
    }

    /** Returns a recipe from the sources prepared for this run; only available during WORLD_CONTEXT_READY transformation. */
    public Optional<Recipe<?>> completedRecipe(Identifier recipe) throws IOException {
        this.context.checkOpen();
        // Recipe files are complete only at this phase and stage, so reads are rejected at any
        // other point.
        if (this.context.phase() != Phase.WORLD_CONTEXT_READY || this.context.stage() != Stage.TRANSFORMATION) {
            throw new IllegalStateException("Completed recipe sources require WORLD_CONTEXT_READY transformation");
        }
        // Maps the recipe id to its JSON file path in the recipe registry directory, then decodes
        // it with the direct recipe codec.
        var file = this.context.resources().get(FileToIdConverter.registry(Registries.RECIPE).idToFile(recipe));
        return file.isEmpty() ? Optional.empty() : Optional.of(file.get().decode(Recipe.DIRECT_CODEC));
    }

    /** Reads a structure template's compressed NBT data. */
    public Optional<CompoundTag> structure(Identifier structure, NbtAccounter budget) throws IOException {
        // Structure templates are stored as gzip-compressed NBT. The budget caps how much data the
        // read may take.
        var file = this.context.resources().get(PackPaths.structure(structure));
        if (file.isEmpty()) return Optional.empty();
        try (var input = file.get().open()) {
            return Optional.of(NbtIo.readCompressed(input, budget));
        }
    }
}
